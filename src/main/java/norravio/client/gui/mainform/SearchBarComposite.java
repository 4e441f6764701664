/*
 * Implements a search bar with a text field that shows placeholder tips text, a search/clear icon
 * button and a history button that stays hidden at run time until the field is focused. Typing
 * starts a 300 ms debounced auto query limited to a few results; Enter or setQueryText runs a
 * larger query at once. Each query runs on a background executor, which matches sandbox names and
 * then files through NorravioObjectDAO and posts the results to the SearchResultComposite on the
 * UI thread. If the requested text changed while a query ran, the query is rerun with the latest
 * text. setSearchResultComposite must be called before any search, and the public SearchBegin,
 * SearchEnd and ShowHistory listeners let the owner react.
 */
package norravio.client.gui.mainform;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.primitives.Longs;

import java.beans.Beans;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.DAO.NorravioObjectDAO.SearchResult;
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NorravioPath;
import norravio.client.common.Platform;
import norravio.client.gui.MainWindow;
import norravio.client.gui.PicturesManager;
import norravio.client.gui.Translations;
import norravio.client.gui.ui.ExButton;
import norravio.client.gui.ui.PicButton;
import norravio.client.helper.GUIHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SearchBarComposite extends Composite {
	public static final int MAX_AUTO_QUERY_ITEM_COUNT = 15;
	public static final int MAX_QUERY_ITEM_COUNT = 100;
	/**
	 * Delay in milliseconds passed to Timer.schedule; each keystroke restarts it.
	 */
	private static final int AUTO_QUERY_DELAY = 300;

	/**
	 * Text of the last query whose background work finished, even if its results were discarded;
	 * isSubset compares new text against it.
	 */
	private String prevQueryText;
	/**
	 * Latest text and mode the user asked for; each finished query compares itself to these to
	 * decide whether to rerun.
	 */
	private String curQueryText;
	private boolean curIsGetAll;
	/**
	 * True while the field holds the placeholder tips text; edits are then ignored by
	 * txtQuery_TextChanged.
	 */
	private boolean isShowTips;
	/**
	 * Sandboxes that matched the previous query; reused when the new text extends it, so fewer
	 * sandboxes are searched.
	 */
	private List<NSSandbox> validSandboxes;
	/**
	 * Handle of the running query; the timer task and manualQuery only start a new one once
	 * isDone() is true.
	 */
	private Future<?> bgWorker;
	private Timer timer_AutoQuery;
	private boolean isSearch;
	public Listener SearchBegin;
	public Listener SearchEnd;
	public Listener ShowHistory;

	/**
	 * Create the composite.
	 */
	public SearchBarComposite(Composite parent, int style) {
		super(parent, style);
		createContents();
		this.validSandboxes = new ArrayList<NSSandbox>();
		this.isShowTips = true;
		// Draws only top and bottom border lines; the minus one keeps them inside the control,
		// e.g. height 28 puts the bottom line at y 27.
		this.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				gc.setForeground(MainWindow.COLOR_BORDER);
				int w = SearchBarComposite.this.getSize().x - 1;
				int h = SearchBarComposite.this.getSize().y - 1;
				gc.drawLine(0, 0, w, 0);
				gc.drawLine(0, h, w, h);
			}
		});
		// Cancelling Escape traversal on the parent while the field has focus keeps the key from
		// moving focus, so it reaches txtQuery_KeyUp as a normal key event.
		this.getParent().addListener(SWT.Traverse, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE
						&& SearchBarComposite.this.txtQuery.isFocusControl()) {
					e.doit = false;
				}
			}
		});
	}

	private SearchResultComposite searchResultComposite;

	public void setSearchResultComposite(SearchResultComposite searchResultComposite) {
		// The result view may be attached only once; a second call throws IllegalStateException.
		Preconditions.checkState(this.searchResultComposite == null);
		this.searchResultComposite = searchResultComposite;
	}

	private Text txtQuery;
	private PicButton btnClearAll;
	private PicButton btnShowHistory;

	/**
	 * Create contents of the composite.
	 */
	private void createContents() {
		this.setLayout(new FormLayout());
		this.setBackground(MainWindow.COLOR_BG);
		this.setBackgroundMode(SWT.INHERIT_FORCE);
		this.setSize(325, 28);

		this.btnClearAll = new PicButton(this, SWT.NONE);
		this.btnClearAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SearchBarComposite.this.btnClearAll_Click();
			}
		});
		this.btnClearAll.setText("ClearAll");
		FormData fd_btnClearall = new FormData();
		fd_btnClearall.top = new FormAttachment(0, 6);
		fd_btnClearall.right = new FormAttachment(100, -6);
		fd_btnClearall.height = 16;
		fd_btnClearall.width = 16;
		btnClearAll.setLayoutData(fd_btnClearall);
		btnClearAll.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				String picName = null;
				// Shows the search icon outside search mode, and the clear icon with hover
				// variants while searching.
				if (!isSearch) {
					picName = "search_icon.png";
				} else {
					if (btnClearAll.getHoverState() == ExButton.HoverState.Normal) {
						picName = "clear_search_icon.png";
					} else {
						picName = "clear_search_hover_icon.png";
					}
				}
				GUIHelper.drawRetinaImage(e.gc, picName, 0, 0);
			}
		});

		this.txtQuery = new Text(this, SWT.NONE);
		this.txtQuery.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		this.txtQuery.setBackground(MainWindow.COLOR_BG);
		this.txtQuery.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				SearchBarComposite.this.txtQuery_TextChanged();
			}
		});
		FormData fd_txtQuery = new FormData();
		fd_txtQuery.top = new FormAttachment(0, Platform.isOSX() ? 6 : 4);
		fd_txtQuery.right = new FormAttachment(this.btnClearAll, -20);
		fd_txtQuery.left = new FormAttachment(0, 10);
		fd_txtQuery.height = 16;
		txtQuery.setLayoutData(fd_txtQuery);
		// The modify event from this happens before the constructor sets isShowTips, so the
		// equality check in txtQuery_TextChanged is what keeps it from starting a search.
		this.txtQuery.setText(Translations.getString("SearchBarComposite.others.tips")); //$NON-NLS-1$
		this.txtQuery.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				SearchBarComposite.this.txtQuery_Enter();
			}
		});
		this.txtQuery.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				SearchBarComposite.this.txtQuery_KeyUp(e);
			}
		});

		this.btnShowHistory = new PicButton(this, SWT.NONE);
		FormData fd_btnShowHistory = new FormData();
		fd_btnShowHistory.top = new FormAttachment(this.txtQuery, 0, SWT.TOP);
		fd_btnShowHistory.bottom = new FormAttachment(this.txtQuery, 0, SWT.BOTTOM);
		fd_btnShowHistory.left = new FormAttachment(this.txtQuery);
		fd_btnShowHistory.width = 16;
		this.btnShowHistory.setLayoutData(fd_btnShowHistory);
		// keep the button visible only in the GUI designer
		if ( !Beans.isDesignTime()) {
			btnShowHistory.setVisible(false);
		}
		this.btnShowHistory.setNormalImage(PicturesManager.getImage("search_history_icon.png"));
		this.btnShowHistory.setHoverImage(PicturesManager.getImage("search_history_hover_icon.png"));
		// Moves the button to the top of the z-order so it paints over the text field it is
		// attached to.
		btnShowHistory.moveAbove(null);
		this.btnShowHistory.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SearchBarComposite.this.onShowHistory();
			}
		});
	}

	@Override
	protected void checkSubclass() {
	}

	/**
	 * Empty text ends the search but keeps focus; whitespace-only text fires SearchBegin without
	 * scheduling a query; other text schedules an auto query. curIsGetAll is reset so the next
	 * auto query uses the smaller limit.
	 */
	protected void txtQuery_TextChanged() {
		if (this.isShowTips
				|| this.txtQuery.getText().equals(Translations.getString("SearchBarComposite.others.tips"))) { //$NON-NLS-1$
			return;
		}
		this.curQueryText = this.txtQuery.getText();
		this.curIsGetAll = false;
		if (Strings.isNullOrEmpty(curQueryText)) {
			btnShowHistory.setVisible(true);
			this.onSearchEnd(true);
		} else {
			btnShowHistory.setVisible(false);
			this.onSearchBegin();
			if (Strings.isNullOrEmpty(this.curQueryText.trim())) {
				return;
			}
			this.startAutoQueryTimer();
		}
	}

	/**
	 * setFocus runs txtQuery_Enter first, clearing the tips so the following setText is not
	 * ignored; the timer that setText starts is then cancelled by manualQuery.
	 */
	public void setQueryText(String text) {
		this.txtQuery.setFocus();
		this.txtQuery.setText(text);
		this.txtQuery.setSelection(text.length());
		this.manualQuery();
	}

	protected void onSearchBegin() {
		if (SearchBegin != null) {
			SearchBegin.handleEvent(null);
		}
	}

	protected void onSearchEnd(boolean stillFocused) {
		if (SearchEnd != null) {
			Event ev = new Event();
			ev.data = stillFocused;
			SearchEnd.handleEvent(ev);
		}
	}

	protected void onShowHistory() {
		if (ShowHistory != null) {
			ShowHistory.handleEvent(null);
		}
	}

	public void focusTextQuery() {
		this.txtQuery.setFocus();
	}

	protected void txtQuery_KeyUp(KeyEvent e) {
		// Escape on an empty query ends the search and restores the tips; otherwise it only clears
		// the text, which through txtQuery_TextChanged ends the search with focus kept.
		if (e.keyCode == SWT.ESC) {
			e.doit = false;
			if (Strings.isNullOrEmpty(curQueryText)) {
				onSearchEnd(false);
				this.txtQuery_Leave();
			} else {
				txtQuery.setText(""); //$NON-NLS-1$
			}
			return;
		}
		// 13 is the carriage return sent by Enter.
		if (e.character != 13) {
			return;
		}
		e.doit = false;
		this.manualQuery();

	}

	/**
	 * Cancels any pending auto query. If a query is still running, setting curIsGetAll makes its
	 * completion handler rerun as a full query, because curIsGetAll is true and the finished
	 * task's isGetAll is false.
	 */
	private void manualQuery() {
		if (this.timer_AutoQuery != null) {
			this.timer_AutoQuery.cancel();
			this.timer_AutoQuery = null;
		}

		if (this.bgWorker != null && !this.bgWorker.isDone()) {
			this.curIsGetAll = true;
			return;
		}
		SearchTaskInfo info = new SearchTaskInfo();
		info.query = this.txtQuery.getText();
		info.isGetAll = true;
		this.runSearchTask(info);
	}

	private void startAutoQueryTimer() {
		// Cancelling the previous Timer means only the last keystroke within the delay fires a
		// query.
		if (this.timer_AutoQuery != null) {
			this.timer_AutoQuery.cancel();
		}
		this.timer_AutoQuery = new Timer("SearchBar_AutoQuery", true); //$NON-NLS-1$
		this.timer_AutoQuery.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread; if a query is busy it does nothing, relying on that
				// query's completion check to pick up curQueryText.
				if (SearchBarComposite.this.bgWorker != null
						&& !SearchBarComposite.this.bgWorker.isDone()) {
					return;
				}
				timer_AutoQuery = null;
				SearchTaskInfo info = new SearchTaskInfo();
				info.query = SearchBarComposite.this.curQueryText;
				info.isGetAll = SearchBarComposite.this.curIsGetAll;
				runSearchTask(info);
			}
		}, AUTO_QUERY_DELAY);
	}

	/**
	 * For example, if the user types "ab" then "abc" while "ab" runs, the "abc" timer returns
	 * early; when "ab" finishes, "ab" differs from curQueryText, so a task for "abc" starts and
	 * the "ab" results are never shown.
	 */
	private void runSearchTask(final SearchTaskInfo info) {
		this.bgWorker = BackgroundExecutor.instance().submitNoExceptionCatch(new Runnable() {
			@Override
			public void run() {
				final String text = info.query;
				// Blank text ends the task before notifyBeginSearch, so the result view is not
				// told about it.
				if (Strings.isNullOrEmpty(text) || text.trim().length() == 0) {
					return;
				}
				GUIHelper.executeInUIThread(searchResultComposite, new Runnable() {
					@Override
					public void run() {
						if (searchResultComposite.isDisposed()) {
							return;
						}
						searchResultComposite.notifyBeginSearch();
					}
				});
				info.results = getResult(text, info.isGetAll);
				GUIHelper.executeInUIThread(searchResultComposite, new Runnable() {
					@Override
					public void run() {
						if (searchResultComposite.isDisposed()) {
							return;
						}
						prevQueryText = text;
						if ( !text.equals(curQueryText) || (curIsGetAll && !info.isGetAll)) {
							SearchTaskInfo tmp = new SearchTaskInfo();
							tmp.query = curQueryText;
							tmp.isGetAll = curIsGetAll;
							runSearchTask(tmp);
						} else {
							searchResultComposite.updateResult(info);
						}
					}
				});
			}
		});
	}

	/**
	 * With 2 matching sandbox names and the auto limit of 15, 13 file results remain to be
	 * requested, and each DAO call asks only for what is still needed.
	 */
	private List<SearchResult> getResult(String queryText, boolean isGetAll) {
		List<NSSandbox> allSandboxes = NSSandboxContainer.instance().getAllSandboxeNames();
		List<NSSandbox> usedSandboxes;
		// A narrowed set is used only for auto queries whose text contains the previous text; a
		// full query or unrelated text searches every sandbox.
		if (isGetAll || !isSubset(queryText)) {
			usedSandboxes = allSandboxes;
		} else {
			usedSandboxes = this.validSandboxes;
		}
		// Copying matters when usedSandboxes is validSandboxes itself: the removals below would
		// otherwise change the list being iterated.
		this.validSandboxes = new ArrayList<NSSandbox>(usedSandboxes);

		int needCount = isGetAll ? MAX_QUERY_ITEM_COUNT : MAX_AUTO_QUERY_ITEM_COUNT;
		// find dir
		String[] queries = queryText.split("\\s+"); //$NON-NLS-1$
		List<SearchResult> sandboxResult = new ArrayList<SearchResult>();
		List<NSSandbox> matchedSandboxes = new ArrayList<NSSandbox>();
		for (NSSandbox sandbox : usedSandboxes) {
			boolean isMatch = true;
			String name = sandbox.getLocalAbsPath().getName();
			for (String query : queries) {
				// A sandbox name matches only if it contains every term, ignoring case.
				if ( !name.toLowerCase().contains(query.toLowerCase())) {
					isMatch = false;
					break;
				}
			}
			if (isMatch) {
				SearchResult sr = new SearchResult();
				sr.nsPath = NorravioPath.getRoot(sandbox);
				matchedSandboxes.add(sandbox);
				sr.isDir = true;
				// Sandbox results come before all file results in the returned list, so their time
				// of 0 does not affect ordering.
				sr.time = 0;
				sandboxResult.add(sr);
			}
		}
		needCount -= sandboxResult.size();

		// find file
		List<SearchResult> filesResults = new ArrayList<SearchResult>();
		for (NSSandbox sandbox : usedSandboxes) {
			// Once the limit is reached, later sandboxes are neither searched nor removed from
			// validSandboxes.
			if (needCount <= 0) {
				break;
			}
			List<SearchResult> tmp = NorravioObjectDAO.findObject(sandbox, queries, needCount);
			if (tmp.size() == 0) {
				// A sandbox with neither a name match nor a file match is dropped, so later
				// queries that extend this one skip it.
				if ( !matchedSandboxes.contains(sandbox)) {
					this.validSandboxes.remove(sandbox);
				}
				continue;
			}
			filesResults.addAll(tmp);
			needCount -= tmp.size();
		}

		Collections.sort(filesResults, new Comparator<NorravioObjectDAO.SearchResult>() {
			@Override
			public int compare(SearchResult o1, SearchResult o2) {
				// Newest first, with ties ordered by path in descending order.
				int diff = Longs.compare(o2.time, o1.time);
				if (diff != 0) {
					return diff;
				}
				return o2.nsPath.compareTo(o1.nsPath);
			}
		});
		sandboxResult.addAll(filesResults);
		return sandboxResult;
	}

	private boolean isSubset(String text) {
		// For example, a previous "rep" and new text "report" give true; no previous text gives
		// false.
		return !Strings.isNullOrEmpty(this.prevQueryText) && text.contains(this.prevQueryText);
	}

	/**
	 * While tips are shown the button acts as a search icon and only focuses the field. Otherwise
	 * non-blank text is saved to history before clearing. SearchEnd fires from the cleared text,
	 * from this method and from txtQuery_Leave.
	 */
	protected void btnClearAll_Click() {
		if (this.isShowTips) {
			this.txtQuery.setFocus();
			return;
		}
		String queryText = this.txtQuery.getText();
		if ( !Strings.isNullOrEmpty(queryText.trim())) {
			this.searchResultComposite.addSearchHistory(queryText);
		}
		this.txtQuery.setText(""); //$NON-NLS-1$
		this.onSearchEnd(false);
		this.txtQuery_Leave();
	}

	private void setSearchMode(boolean isSearch) {
		this.isSearch = isSearch;
		this.btnClearAll.redraw();
	}

	private void txtQuery_Enter() {
		if (this.isShowTips) {
			this.txtQuery.setText(""); //$NON-NLS-1$
			this.txtQuery.setForeground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_FOREGROUND));
			this.btnShowHistory.setVisible(true);
			this.setSearchMode(true);
			// isShowTips is cleared last so the setText above is still ignored by
			// txtQuery_TextChanged.
			this.isShowTips = false;
		}
	}

	private void txtQuery_Leave() {
		if (Strings.isNullOrEmpty(txtQuery.getText())) {
			txtQuery.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
			// This modify event is ignored because the text equals the tips string, even though
			// isShowTips is still false.
			txtQuery.setText(Translations.getString("SearchBarComposite.others.tips")); //$NON-NLS-1$
			this.setSearchMode(false);
			this.btnShowHistory.setVisible(false);
			this.isShowTips = true;
			this.onSearchEnd(false);
		}
	}

	/**
	 * Carries one query's input to the background task; results is filled there and then passed to
	 * updateResult.
	 */
	public static class SearchTaskInfo {
		public String query;
		public boolean isGetAll;
		public List<SearchResult> results;
	}
}
