/*
 * Builds the client's main window: a header with the account name, a search bar, three tool
 * buttons with drop-down menus that open wizards, a tab area holding the sync-folder and
 * recent-update panels, a search-result panel overlaid on the tabs, and a sync-status strip at the
 * bottom. The constructor lays out every widget first and then fills them from RuntimeContext,
 * EventDAO and TrayItemRefresh. Search bar listeners swap the results and the tabs in the same
 * space. asyncUpdateEventCount and asyncUpdateSandbox may be called from any thread: they hop to
 * the UI thread and do nothing once the window is disposed. The window's bounds are written to the
 * config table when it closes.
 */
package norravio.client.gui;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import norravio.client.DAO.EventDAO;
import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.IOUtils;
import norravio.client.context.RuntimeContext;
import norravio.client.gui.dragdropwizard.ShareViaLinkWizard;
import norravio.client.gui.dragdropwizard.ShareViewEmailWizard;
import norravio.client.gui.dragdropwizard.ViewFileHistoryWizard;
import norravio.client.gui.mainform.HeaderComposite;
import norravio.client.gui.mainform.RecentUpdateComposite;
import norravio.client.gui.mainform.SandboxMgrComposite;
import norravio.client.gui.mainform.SearchBarComposite;
import norravio.client.gui.mainform.SearchResultComposite;
import norravio.client.gui.mainform.SyncStatusComposite;
import norravio.client.gui.mainform.UserAccountComposite;
import norravio.client.gui.ui.PicButton;
import norravio.client.gui.ui.TabComposite;
import norravio.client.helper.GUIHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class MainWindow extends Shell {
  private static final Logger logger_ = Logger.getLogger(MainWindow.class);

  /**
   * Public palette for the main form's panels, obtained through SWTResourceManager rather than
   * built with new Color.
   */
  public static final Color COLOR_BG = SWTResourceManager.getColor(250, 250, 250);
  public static final Color COLOR_BORDER = SWTResourceManager.getColor(229, 229, 229);
  public static final Color COLOR_SEPARATOR_LINE = SWTResourceManager.getColor(238, 238, 238);
  public static final Color COLOR_ACTIVE = SWTResourceManager.getColor(0x3A, 0xA1, 0xD5);
  public static final Color COLOR_HOVER = SWTResourceManager.getColor(0xEF, 0xFA, 0xFF);
  public static final Color COLOR_INACTIVE = SWTResourceManager.getColor(169, 169, 169);

  /**
   * Keys naming the two tabs inside TabComposite; the recent-updates tab is looked up by its key
   * to change its label and to test whether it is selected.
   */
  private static final String TAB_SYNC_FOLDERS = "syncFolders";
  private static final String TAB_RECENT_UPDATES = "recentUpdates";

  private SearchBarComposite searchBar;
  private SearchResultComposite searchResult;
  private TabComposite tabComposite;
  private SandboxMgrComposite sandboxMgr;
  private RecentUpdateComposite recentUpdate;
  private SyncStatusComposite syncStatus;
  private UserAccountComposite userAccount;

  /**
   * Create the shell.
   */
  public MainWindow(Shell parent) {
    // Close and minimize only, with no resize border, so the size set in createContents stays
    // fixed.
    super(parent, SWT.CLOSE | SWT.TITLE | SWT.MIN);
    // load() reads userAccount, tabComposite and syncStatus, so the widgets must exist first.
    createContents();
    load();
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

  /**
   * Create contents of the shell.
   */
  protected void createContents() {
    setImage(SWTResourceManager.getImage(MainWindow.class, PicturesManager.NORRAVIO_PIC));
    setText(Translations.getString("NorravioGUI.others.norravioClient"));
    setSize(480, 640);
    setBackground(COLOR_BG);
    // Children without their own background show the shell's COLOR_BG.
    setBackgroundMode(SWT.INHERIT_DEFAULT);
    setLayout(new FormLayout());
    GUIHelper.centerShell(this);

    HeaderComposite header = new HeaderComposite(this, SWT.NONE);
    FormData fd_header = new FormData();
    fd_header.top = new FormAttachment(0);
    fd_header.left = new FormAttachment(0);
    fd_header.right = new FormAttachment(100);
    fd_header.height = 48;
    header.setLayoutData(fd_header);

    userAccount = new UserAccountComposite(this, SWT.NONE);
    FormData fd_userAccount = new FormData();
    fd_userAccount.top = new FormAttachment(0, 14);
    fd_userAccount.right = new FormAttachment(100, -8);
    userAccount.setLayoutData(fd_userAccount);
    // The account widget sits 14 pixels from the top, inside the header's area, so it is raised
    // above the header in drawing order to stay visible.
    userAccount.moveAbove(header);

    searchBar = new SearchBarComposite(this, SWT.NONE);
    FormData fd_searchBar = new FormData();
    fd_searchBar.top = new FormAttachment(header, 4);
    fd_searchBar.left = new FormAttachment(0, 8);
    fd_searchBar.width = 325;
    fd_searchBar.height = 28;
    searchBar.setLayoutData(fd_searchBar);

    // The tool buttons are chained from the right edge: devices first, 12 pixels from the edge,
    // then restore and share each 14 pixels left of the previous one.
    PicButton btnDevices = createToolButton(PicturesManager.DEVICE_ICON,
        PicturesManager.DEVICE_HOVER_ICON,
        Translations.getString("MainWindow.btnDevices.toolTipText"), null);
    // Items go onto the menu that createToolButton attached, so they can only be added after the
    // button exists.
    addMenuItem(btnDevices, Translations.getString("SyncToOtherDevicesWizard.others.syncWithPC"),
        new Runnable() {
      @Override
      public void run() {
        new SyncToOtherDevicesWizard(MainWindow.this, true).open();
      }
    });
    addMenuItem(btnDevices,
        Translations.getString("SyncToOtherDevicesWizard.others.syncWithMobile"),
        new Runnable() {
      @Override
      public void run() {
        new SyncToOtherDevicesWizard(MainWindow.this, false).open();
      }
    });

    PicButton btnRestore = createToolButton(PicturesManager.RESTORE_ICON,
        PicturesManager.RESTORE_HOVER_ICON,
        Translations.getString("MainWindow.btnRestore.toolTipText"), btnDevices);
    addMenuItem(btnRestore, Translations.getString("UndeleteFilesWizard.shell.text"),
        new Runnable() {
      @Override
      public void run() {
        new UndeleteFilesWizard(MainWindow.this).open();
      }
    });
    addMenuItem(btnRestore, Translations.getString("DragDropWizard.viewFileHistory.title"),
        new Runnable() {
      @Override
      public void run() {
        new ViewFileHistoryWizard(MainWindow.this).open();
      }
    });

    PicButton btnShare = createToolButton(PicturesManager.SHARE_ICON,
        PicturesManager.SHARE_HOVER_ICON,
        Translations.getString("MainWindow.btnShare.toolTipText"), btnRestore);
    addMenuItem(btnShare, Translations.getString("DragDropWizard.shareViaLink.title"),
        new Runnable() {
      @Override
      public void run() {
        new ShareViaLinkWizard(MainWindow.this).open();
      }
    });
    addMenuItem(btnShare, Translations.getString("DragDropWizard.shareViaEmail.title"),
        new Runnable() {
      @Override
      public void run() {
        new ShareViewEmailWizard(MainWindow.this).open();
      }
    });

    syncStatus = new SyncStatusComposite(this, SWT.NONE);
    FormData fd_syncStatus = new FormData();
    fd_syncStatus.bottom = new FormAttachment(100);
    fd_syncStatus.left = new FormAttachment(0);
    fd_syncStatus.right = new FormAttachment(100);
    fd_syncStatus.height = 33;
    syncStatus.setLayoutData(fd_syncStatus);

    tabComposite = new TabComposite(this, SWT.NONE);
    tabComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    tabComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
    FormData fd_tabComposite = new FormData();
    // Fills the space from 8 pixels below the search bar down to the status strip.
    fd_tabComposite.top = new FormAttachment(searchBar, 8);
    fd_tabComposite.left = new FormAttachment(0);
    fd_tabComposite.right = new FormAttachment(100);
    fd_tabComposite.bottom = new FormAttachment(syncStatus);
    tabComposite.setLayoutData(fd_tabComposite);

    sandboxMgr = new SandboxMgrComposite(tabComposite, SWT.NONE, this);
    tabComposite.Add(TAB_SYNC_FOLDERS, Translations.getString("MainWindow.tabSyncFolders.text"),
        sandboxMgr);
    recentUpdate = new RecentUpdateComposite(tabComposite, SWT.NONE);
    tabComposite.Add(TAB_RECENT_UPDATES,
        Translations.getString("MainWindow.tabRecentUpdates.text"), recentUpdate);
    // Showing the recent-updates panel counts its events as seen, so EventDAO's unread count and
    // the tab's number are reset together.
    recentUpdate.addListener(SWT.Show, new Listener() {
      @Override
      public void handleEvent(Event event) {
        EventDAO.clearUnreadCount();
        updateEventCount(0);
      }
    });

    searchResult = new SearchResultComposite(this, SWT.NONE, searchBar);
    FormData fd_searchResult = new FormData();
    // Covers the tab panel's area from the search bar's left edge; it starts hidden and is raised
    // above the tabs so it draws on top when shown.
    fd_searchResult.top = new FormAttachment(searchBar);
    fd_searchResult.left = new FormAttachment(searchBar, 0, SWT.LEFT);
    fd_searchResult.right = new FormAttachment(100, -8);
    fd_searchResult.bottom = new FormAttachment(syncStatus);
    searchResult.setLayoutData(fd_searchResult);
    searchResult.setVisible(false);
    searchResult.moveAbove(tabComposite);

    searchBar.setSearchResultComposite(searchResult);
    searchBar.SearchBegin = new Listener() {
      @Override
      public void handleEvent(Event event) {
        showSearchResult(true);
      }
    };
    searchBar.SearchEnd = new Listener() {
      @Override
      public void handleEvent(Event event) {
        showSearchResult(false);
        if (!(Boolean) event.data) {
          // leave the query box so that it shows its tips again
          tabComposite.setFocus();
        }
      }
    };
    searchBar.ShowHistory = new Listener() {
      @Override
      public void handleEvent(Event event) {
        // The history list reuses the search-result panel, so it is brought up the same way as
        // results.
        searchResult.showSearchHistory();
        showSearchResult(true);
      }
    };

    addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        // Runs before the shell is disposed, while getBounds still gives the window's position and
        // size.
        saveClientRectangle();
      }
    });
    CommandKeyListener.attachListener(this, false);
    searchBar.layout(); // the shell does not resize it, so it would not lay its children out
  }

  private PicButton createToolButton(String img, String hoverImg, String toolTipText,
      Control rightOf) {
    final PicButton btn = new PicButton(this, SWT.NONE);
    btn.setNormalImage(PicturesManager.getImage(img));
    btn.setHoverImage(PicturesManager.getImage(hoverImg));
    btn.setToolTipText(toolTipText);
    FormData fd_btn = new FormData();
    // Each button's top is 2 pixels below the search bar's top, centring the 24-pixel icon on the
    // 28-pixel bar.
    fd_btn.top = new FormAttachment(searchBar, 2, SWT.TOP);
    fd_btn.right = rightOf == null
        ? new FormAttachment(100, -12)
        : new FormAttachment(rightOf, -14);
    fd_btn.width = 24;
    fd_btn.height = 24;
    btn.setLayoutData(fd_btn);

    final Menu menu = new Menu(btn);
    btn.setMenu(menu);
    btn.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The menu opens at the button's bottom-left corner, converted to screen coordinates as
        // Menu.setLocation needs.
        menu.setLocation(btn.toDisplay(0, btn.getSize().y));
        menu.setVisible(true);
      }
    });
    return btn;
  }

  private void addMenuItem(PicButton btn, String text, final Runnable action) {
    MenuItem item = new MenuItem(btn.getMenu(), SWT.NONE);
    item.setText(text);
    item.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        action.run();
      }
    });
  }

  private void load() {
    RuntimeContext cxt = RuntimeContext.getContext();
    String nickName = cxt.getUserNickName();
    // A missing or empty nick name falls back to the user name.
    userAccount.setName(Strings.isNullOrEmpty(nickName) ? cxt.getUserName() : nickName);
    updateEventCount(EventDAO.getUnreadCount());

    TrayItemRefresh.TrayItemInfo info = TrayItemRefresh.getTrayItemInfo();
    // The strip starts with whatever TrayItemRefresh last recorded, so it matches the tray icon
    // when the window opens.
    syncStatus.refresh(info.type, info.msg);
  }

  private void showSearchResult(boolean show) {
    searchResult.setVisible(show);
    // Exactly one of the two panels is visible at a time.
    tabComposite.setVisible(!show);
  }

  private void updateEventCount(int count) {
    // A count above zero is formatted into the label, e.g. 3 fills the recentUpdatesWithCount text
    // with 3; zero or less restores the plain tab name.
    tabComposite.getTabHeader(TAB_RECENT_UPDATES).setText(count > 0
        ? Translations.getString("MainWindow.others.recentUpdatesWithCount", count)
        : Translations.getString("MainWindow.tabRecentUpdates.text"));
  }

  private void saveClientRectangle() {
    Rectangle rect = getBounds();
    try {
      // Stored as a json object of four strings, x, y, width and height, under
      // config/main_form_client_rectangle.
      String json = IOUtils.toJson(ImmutableMap.of("x", Integer.toString(rect.x),
          "y", Integer.toString(rect.y), "width", Integer.toString(rect.width),
          "height", Integer.toString(rect.height)));
      PropertyDAO.save(NorravioDb.instance(), "config", "main_form_client_rectangle", json);
    } catch (IOException e) {
      // A failed save is only logged; the window still closes.
      logger_.warn("save main form client rectangle failed", e);
    }
  }

  public void refreshWindowSyncStatus(PicturesManager.NotifyIconType type, String msg) {
    // Touches a widget directly, so callers must be on the UI thread, unlike the async methods
    // below.
    syncStatus.refresh(type, msg);
  }

  public void asyncUpdateEventCount(final int count) {
    GUIHelper.executeInUIThread(this, new Runnable() {
      @Override
      public void run() {
        // The window may have been closed between the call and the moment the UI thread runs this.
        if (isDisposed()) {
          return;
        }
        // With the recent-updates tab already showing, the new events count as seen, so the count
        // is cleared instead of displayed.
        if (tabComposite.isSelectTab(TAB_RECENT_UPDATES)) {
          // the new events are already in sight
          EventDAO.clearUnreadCount();
          updateEventCount(0);
        } else {
          updateEventCount(count);
        }
      }
    });
  }

  public void asyncUpdateSandbox() {
    GUIHelper.executeInUIThread(this, new Runnable() {
      @Override
      public void run() {
        if (isDisposed()) {
          return;
        }
        // Refreshes the sync-folder list, then the sandbox choices of the recent-update panel.
        sandboxMgr.syncUpdateSandbox();
        recentUpdate.updateSandboxesCombo();
      }
    });
  }
}
