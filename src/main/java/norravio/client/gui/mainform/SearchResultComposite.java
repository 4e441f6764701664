/*
 * Shows either the results of a search or the list of recent search terms, inside a vertically
 * scrolling white panel under a status label. The constructor loads the term list from the config
 * store as JSON, and a dispose listener writes it back, so the list survives across sessions.
 * updateResult clears the panel, splits results into folders then files, and stacks a separator
 * plus fixed-height rows for each group at absolute offsets. It then resizes the panel so the
 * scroller knows its extent. Clicking a result row opens its path through the native OS helper,
 * and clicking a history row puts the term back into the search bar.
 */
package norravio.client.gui.mainform;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.beans.Beans;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.NorravioObjectDAO.SearchResult;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.IOUtils;
import norravio.client.common.NorravioPath;
import norravio.client.common.Platform;
import norravio.client.common.exceptions.FatalException;
import norravio.client.gui.MainWindow;
import norravio.client.gui.Translations;
import norravio.client.gui.ui.ExButton;
import norravio.client.nativeos.NativeOSHelper;

import org.codehaus.jackson.type.TypeReference;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.wb.swt.SWTResourceManager;

public class SearchResultComposite extends Composite {
  /**
   * Upper bound on remembered search terms; addSearchHistory trims the list to this many, newest
   * first, and only that many are saved on dispose.
   */
  private static final int MAX_SEARCH_HISTORY_ITEM = 20;

  private SearchBarComposite searchBar;
  private List<String> searchHistory;
  /**
   * Query of the last shown result set; each new SearchResultItem receives it to decide which
   * parts of its name to highlight.
   */
  private String queryText;

  private Label lblCount;
  private ScrolledComposite scrolledComposite;
  private Composite compositeSearchResult;

  public SearchResultComposite(Composite parent, int style, SearchBarComposite searchBar) {
    super(parent, style);
    // Widgets are built first so that lblCount already exists when its text is set below.
    createContents();
    Preconditions.checkNotNull(searchBar, "search bar can't be null");
    this.searchBar = searchBar;
    // In a GUI designer the database is never touched and searchHistory stays null, so the history
    // methods are only usable in the running application.
    if (Beans.isDesignTime()) return;

    lblCount.setText(Translations.getString("SearchResultComposite.others.searching"));

    // read search history
    String json = PropertyDAO.get(NorravioDb.instance(), "config", "search_history", null);
    // No stored value means starting with an empty history; otherwise the stored JSON array of
    // strings is parsed, and a parse failure is treated as fatal.
    if (Strings.isNullOrEmpty(json)) {
      searchHistory = new ArrayList<String>();
    } else
      try {
        searchHistory = IOUtils.fromJson(json, new TypeReference<List<String>>() {
        });
      } catch (IOException fex) {
        throw new FatalException("read search history failed", fex);
      }
    // On dispose the current list, at most 20 entries, is serialized back to the same config key
    // it was read from.
    addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        String json = null;
        try {
          json = IOUtils.toJson(searchHistory);
        } catch (IOException fex) {
          throw new FatalException("save search history failed", fex);
        }
        PropertyDAO.save(NorravioDb.instance(), "config", "search_history", json);
      }
    });
  }

  /**
   * Create contents of the composite.
   */
  private void createContents() {
    setLayout(new FormLayout());
    setBackground(SWTResourceManager.getColor(255, 248, 235));
    setSize(457, 496);

    lblCount = new Label(this, SWT.NONE);
    lblCount.setForeground(SWTResourceManager.getColor(216, 161, 79));
    lblCount.setText("lbl_Count");
    FormData fd_lblLblcount = new FormData();
    fd_lblLblcount.right = new FormAttachment(100);
    fd_lblLblcount.top = new FormAttachment(0, 4);
    fd_lblLblcount.left = new FormAttachment(0, 10);
    lblCount.setLayoutData(fd_lblLblcount);
    lblCount.setFont(getFont());

    // Only vertical scrolling; expanding horizontally keeps rows as wide as the viewport, while
    // setMinSize in the update methods sets the scroll height.
    scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
    scrolledComposite.setExpandVertical(true);
    scrolledComposite.setExpandHorizontal(true);
    scrolledComposite.setLayout(new FormLayout());
    FormData fd_scrolledComposite = new FormData();
    fd_scrolledComposite.top = new FormAttachment(lblCount, 4);
    fd_scrolledComposite.left = new FormAttachment();
    fd_scrolledComposite.right = new FormAttachment(100);
    fd_scrolledComposite.bottom = new FormAttachment(100);
    scrolledComposite.setLayoutData(fd_scrolledComposite);

    compositeSearchResult = new Composite(scrolledComposite, SWT.NONE);
    compositeSearchResult.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    compositeSearchResult.setLayout(new FormLayout());
    FormData fd_compositeSearchResult = new FormData();
    fd_compositeSearchResult.top = new FormAttachment();
    fd_compositeSearchResult.left = new FormAttachment();
    fd_compositeSearchResult.right = new FormAttachment(100);
    fd_compositeSearchResult.bottom = new FormAttachment(100);
    compositeSearchResult.setLayoutData(fd_compositeSearchResult);
    scrolledComposite.setContent(compositeSearchResult);
  }

  @Override
  protected void checkSubclass() {
  }

  public void updateResult(SearchBarComposite.SearchTaskInfo info) {
    // Every previous row and separator is disposed before rebuilding, so results never accumulate
    // across searches.
    for (Control c : compositeSearchResult.getChildren()) c.dispose(); // clear child

    List<SearchResult> results = info.results;
    Preconditions.checkNotNull(results, "result can't be null");

    // Redraw is suspended while many rows are created and turned back on at the end, so the panel
    // repaints once.
    compositeSearchResult.setRedraw(false);
    int top = 2;
    setResultCount(results.size(), info.isGetAll);
    queryText = info.query;

    // Only full (get-all) searches are recorded in history, not partial result sets.
    if (info.isGetAll)
      addSearchHistory(queryText);

    // Folders are listed before files, each group keeping the order it had in results.
    List<SearchResult> folders = new ArrayList<SearchResult>();
    List<SearchResult> files = new ArrayList<SearchResult>();
    for (SearchResult sr : results) {
      if (sr.isDir)
        folders.add(sr);
      else
        files.add(sr);
    }
    // top is a running y offset in pixels: starting at 2, a folder group of 3 adds 25 + 3*52 =
    // 181, so the file separator starts at 183.
    top = addResultsToComposite(folders, true, top);
    addResultsToComposite(files, false, top);

    // Preferred size of the stacked rows; giving it to both the content and the scroller's minimum
    // size sets the scrollbar range.
    Point preferredSize = compositeSearchResult.computeSize(-1, -1);
    compositeSearchResult.setSize(preferredSize);
    scrolledComposite.setMinSize(preferredSize);
    compositeSearchResult.setRedraw(true);
  }

  /**
   * Moves a term to the front; an equal entry is removed first, so history [b, a] plus a gives [a,
   * b] with no duplicate. A 21st entry pushes the oldest one off the end.
   */
  public void addSearchHistory(String text) {
    searchHistory.remove(text);
    searchHistory.add(0, text);
    if (searchHistory.size() > MAX_SEARCH_HISTORY_ITEM) {
      searchHistory = searchHistory.subList(0, MAX_SEARCH_HISTORY_ITEM);
    }
  }

  /**
   * Replaces whatever the panel shows with one clickable row per remembered term, most recent at
   * the top.
   */
  public void showSearchHistory() {
    lblCount.setText(Translations.getString("SearchResultComposite.others.recentlySearchedKeyword"));
    for (Control c : compositeSearchResult.getChildren()) c.dispose(); // clear child
    compositeSearchResult.setRedraw(false);
    addHistoryItemToComposite(searchHistory);

    Point preferredSize = compositeSearchResult.computeSize(-1, -1);
    compositeSearchResult.setSize(preferredSize);
    scrolledComposite.setMinSize(preferredSize);
    compositeSearchResult.setRedraw(true);
  }

  private void addHistoryItemToComposite(List<String> history) {
    // History rows are 30 pixels tall and placed at offsets 0, 30, 60 and so on from the top.
    final int ITEM_HEIGHT = 30;
    int top = 0;
    for (String text : history) {
      final ExButton item = new ExButton(compositeSearchResult, 8388608);
      item.setHoverColor(MainWindow.COLOR_HOVER);
      item.setPressColor(MainWindow.COLOR_BORDER);
      FormData fd_item = new FormData();
      fd_item.top = new FormAttachment(0, top);
      fd_item.left = new FormAttachment();
      fd_item.right = new FormAttachment(100);
      fd_item.height = ITEM_HEIGHT;
      item.setLayoutData(fd_item);
      // The term is stored as widget data so the shared paint and click handlers can read it back
      // from the button.
      item.setData(text);
      item.addPaintListener(new PaintListener() {
        @Override
        public void paintControl(PaintEvent e) {
          historyItem_Paint((ExButton) e.widget, e.gc);
        }
      });
      item.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          historyItem_Click((ExButton) e.widget);
        }
      });
      top += ITEM_HEIGHT;
    }
  }

  private void historyItem_Paint(ExButton button, GC gc) {
    // The text is drawn directly at a fixed offset of 5,9 inside the 30-pixel row instead of
    // through a label.
    Point pos = new Point(5, 9);
    String text = (String) button.getData();
    gc.drawString(text, pos.x, pos.y);
  }

  private void historyItem_Click(ExButton button) {
    String text = (String) button.getData();
    // Feeds the term back to the search bar; whatever follows is decided by SearchBarComposite.
    searchBar.setQueryText(text);
  }

  /**
   * Lays out one group as a separator followed by one row per result, and returns the y offset
   * just below the last row so the next group can continue. An empty group adds nothing and
   * returns top unchanged.
   */
  private int addResultsToComposite(List<SearchResult> results, boolean isDir, int top) {
    if (results.size() <= 0) return top;

    addSeparatorToComposite(isDir, results.size(), top);
    top += SearchResultSeparator.ITEM_HEIGHT;
    for (SearchResult sr : results) {
      SearchResultItem item = new SearchResultItem(compositeSearchResult, SWT.NONE, sr, queryText);
      addItemToComposite(item, top);
      top += SearchResultItem.ITEM_HEIGHT;
    }
    return top;
  }

  private void addItemToComposite(SearchResultItem item, int top) {
    FormData fd_item = new FormData();
    fd_item.top = new FormAttachment(0, top);
    fd_item.left = new FormAttachment();
    fd_item.right = new FormAttachment(100);
    fd_item.height = SearchResultItem.ITEM_HEIGHT;
    item.setLayoutData(fd_item);
    // A clicked row opens its file or folder at the absolute path asynchronously; item_Click
    // passes the SearchResult in the event data.
    item.Open = new Listener() {
      @Override
      public void handleEvent(Event event) {
        SearchResult sr = (SearchResult) event.data;
        NativeOSHelper.instance().asyncOpenFileOrURL(sr.nsPath.toAbsolutePath().getAbsolutePath());
      }
    };
  }


  private void addSeparatorToComposite(boolean isDir, int num, int top) {
    SearchResultSeparator separator = new SearchResultSeparator(compositeSearchResult, SWT.NONE, isDir);
    FormData fd_separator = new FormData();
    fd_separator.top = new FormAttachment(0, top);
    fd_separator.left = new FormAttachment();
    fd_separator.right = new FormAttachment(100);
    fd_separator.height = SearchResultSeparator.ITEM_HEIGHT;
    separator.setLayoutData(fd_separator);
  }

  public void notifyBeginSearch() {
    lblCount.setText(Translations.getString("SearchResultComposite.others.searching"));
  }

  /**
   * Chooses the status text: no results, the cap of 100 on a full search, or a plain count. The
   * code treats exactly 15 on a partial search as a list that hit its limit, so it appends a hint
   * to press Enter to show all.
   */
  private void setResultCount(int count, boolean isGetAll) {
    if (count == 0) {
      lblCount.setText(Translations.getString("SearchResultComposite.others.hasNotLocalResult"));
      return;
    }
    if (isGetAll && count == 100) {
      lblCount.setText(String.format(Translations.getString("SearchResultComposite.others.reachedTheLimitOfSearchResult"),
              100));
    } else {
      String text = String.format(Translations.getString("SearchResultComposite.others.totalHasNResult"), count);
      if (!isGetAll && count == 15) {
        text += Translations.getString("Common.comma")
                + Translations.getString("SearchResultComposite.others.pressEnterToShowAll");
      }
      lblCount.setText(text);
    }
  }

  /**
   * One 52-pixel result row: the name on top with query words highlighted, the parent path below
   * in grey, and the full path as tooltip.
   */
  public static class SearchResultItem extends ExButton {
    public final static int ITEM_HEIGHT = 52;
    private final static Color COLOR_SUB_TITLE = SWTResourceManager.getColor(196, 196, 196);
    private final static Color COLOR_HIGHLIGHT = SWTResourceManager.getColor(252, 205, 140);
    private final static Point POS_TITLE = new Point(8, 5);
    private final static Point POS_SUB_TEXT = new Point(POS_TITLE.x, 30);

    /**
     * Public callback set by the owner; while it is null, clicks do nothing.
     */
    public Listener Open;
    private SearchResult result;
    private String queryText;

    public SearchResultItem(Composite parent, int style, SearchResult sr, String queryText) {
      super(parent, style | 0x800000);
      this.queryText = queryText;
      this.result = sr;
      createContents();
    }

    private void createContents() {
      setHoverColor(MainWindow.COLOR_HOVER);
      setPressColor(MainWindow.COLOR_BORDER);
      this.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          item_Click();
        }
      });
      this.addPaintListener(new PaintListener() {
        @Override
        public void paintControl(PaintEvent e) {
          item_Paint(e.gc);
        }
      });
      this.setToolTipText(result.nsPath.toAbsolutePath().toString());
    }

    private void item_Click() {
      // Read into a local once so the null check and the call use the same listener.
      Listener tmp = Open;
      if (tmp != null) {
        Event ev = new Event();
        ev.data = result;
        tmp.handleEvent(ev);
      }
    }

    private void item_Paint(GC gc) {
      NorravioPath nsPath = result.nsPath;
      // A root path has no parent, so both lines come from its absolute path; otherwise the title
      // is the last element and the sub-text is the parent's absolute path.
      String name = nsPath.isRoot() ? nsPath.toAbsolutePath().getName() : nsPath.getName();
      String path = nsPath.isRoot() ? nsPath.toAbsolutePath().toString() : nsPath.getParent().toAbsolutePath().toString();

      // The query is split on runs of whitespace and each word gets a start/length pair in poss,
      // matched case-insensitively; query "foo bar" on name "Bar foo.txt" gives [4,3,0,3].
      String[] queries = queryText.split("\\s+");
      int[] poss = new int[queries.length * 2];

      int index = 0;
      for (String query : queries) {
        int start = name.toLowerCase().indexOf(query.toLowerCase());
        int length = query.length();
        poss[index++] = start;
        poss[index++] = length;
      }

      // high light
      index = 0;
      // Highlight boxes are filled before the text, and the text is drawn transparently (the true
      // flag), so the boxes show behind the title.
      gc.setBackground(COLOR_HIGHLIGHT);
      while (index < poss.length) {
        int POS_Y_FIX = 1;
        // Pairs are consumed two at a time; each box is moved to the title origin and one pixel
        // lower.
        Rectangle rect = getTextRegion(gc, name, poss[index++], poss[index++]);
        rect.x += POS_TITLE.x;
        rect.y += POS_TITLE.y + POS_Y_FIX;
        gc.fillRectangle(rect);
      }

      // Add a space to the end of the strings on OSX.
      if (Platform.isOSX()) {
        name = name + " ";
        path = path + " ";
      }

      // title
      gc.drawString(name, POS_TITLE.x, POS_TITLE.y, true);

      //subTitle
      gc.setForeground(COLOR_SUB_TITLE);
      // The sub-text is drawn in grey and transparently, so the highlight background set earlier
      // paints nothing here.
      gc.drawString(path, POS_SUB_TEXT.x, POS_SUB_TEXT.y, true);
    }

    /**
     * A substring's box is the difference of two prefix widths; if "Bar " measures 28 and "Bar
     * foo" measures 50, the box is x=28, width 22. The height is the line height of sample text.
     */
    private static Rectangle getTextRegion(GC gc, String str, int start, int length) {
      int height = gc.textExtent("Holder").y;
      int startPos = gc.textExtent(str.substring(0, start)).x;
      int endPos = gc.textExtent(str.substring(0, start + length)).x;
      Preconditions.checkState(endPos >= startPos, "why start pos after end pos");
      return new Rectangle(startPos, 0, endPos - startPos, height);
    }
  }
}
