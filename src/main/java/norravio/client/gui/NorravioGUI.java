/*
 * Runs the client's tray-resident SWT front end. main() parses the start parameters and may delay.
 * open() then builds the root shell, takes an exclusive file lock so that only one process
 * proceeds, creates the tray menu, chooses between an existing login, a new account and a
 * user-selection dialog, and runs the SWT event loop until the root shell is disposed. After
 * login, schema upgrades and database maintenance run on BackgroundExecutor and hand control back
 * to the UI thread, which enables the tray menu and starts the upgrade and sync threads. The
 * async* methods post their work through GUIHelper.executeInUIThread and mostly skip it once the
 * root shell is disposed, while sync* methods expect to already be on the UI thread.
 */
package norravio.client.gui;

import static norravio.client.helper.StartParamsHelper.buildCmdOptions;
import static norravio.client.helper.StartParamsHelper.consumeStartParameters;
import static norravio.client.helper.StartParamsHelper.notifyRestart;
import static norravio.client.helper.StartParamsHelper.notifySwitchAccount;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.GuardedBy;

import norravio.client.DAO.EventDAO;
import norravio.client.DAO.EventDb;
import norravio.client.DAO.LockedFileDAO;
import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.DAO.Property;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.ConfigManager;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.IgnorePathList;
import norravio.client.common.LogUtil;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.Platform;
import norravio.client.common.SandboxACL;
import norravio.client.common.WebACL;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.EndPointMgr;
import norravio.client.connection.NorravioNetManager;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.RuntimeContext;
import norravio.client.exe.SyncThread;
import norravio.client.gui.contextmenu.FileDownloadWindow;
import norravio.client.gui.contextmenu.FileHistoryWindow;
import norravio.client.gui.contextmenu.PubByEmailWindow;
import norravio.client.gui.contextmenu.PubByLinkWindow;
import norravio.client.gui.contextmenu.PublishedObjectInfo;
import norravio.client.gui.foldermoved.FolderMovedDetailWindow;
import norravio.client.gui.ui.LoadingDialog;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioPathHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean;
import norravio.client.helper.NorravioRequestHelper.WebPubObjectBean;
import norravio.client.helper.StartParamsHelper;
import norravio.client.helper.StartParamsHelper.IgnorePathListParam;
import norravio.client.helper.StartParamsHelper.ParamName;
import norravio.client.helper.StartParamsHelper.StartParameters;
import norravio.client.helper.WebUrlHelper;
import norravio.client.helper.webedit.WebEditFileInfo;
import norravio.client.helper.webedit.WebEditFiles;
import norravio.client.nativeos.EDirectoryIcon;
import norravio.client.nativeos.EObjectStatus;
import norravio.client.nativeos.NativeOSHelper;
import norravio.client.nativeos.NativeOSHelper.NotifierLevel;
import norravio.client.nativeos.OSXShellSimpleExtServer;
import norravio.client.upgrade.UpgradeThread;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * A single instance is reached only through instance(). Window fields keep at most one tracked
 * window of each kind, and each window's shellClosed listener resets its field to null so the next
 * request builds a fresh window.
 */
public final class NorravioGUI {
  private final static Logger logger_ = Logger.getLogger(NorravioGUI.class);
  /**
   * Name of the file under DirectoryUtils.NORRAVIO_TMP_DIR that lockFile() creates and locks;
   * holding that lock marks this process as the running instance.
   */
  private final static String LOCK_FILE_NAME = "norravio.flock";
  /**
   * The maximum count of restarts in last ten minutes. When we exceed this number, we will tell the
   * user to contact with our support
   */
  private final static int MAX_RESTART_IN_TEN_MINUTES = 3;
  
  /**
   * Upper bound passed to EventDAO.cleanEvents by initDatabase, so the event table is trimmed to
   * 5000 events at each successful start.
   */
  private static final int MAX_EVENTS_NUM = 5000;
  
  /**
   * Root shell that parents every dialog and window here; it is not opened by this class. Closing
   * it ends the event loop in open(), and its close listener disposes the shared
   * SWTResourceManager resources.
   */
  private final Shell norravioGUI;
  /**
   * Stays null when the display offers no system tray; activateTrayItem and refreshTrayItemSync
   * then return without doing anything.
   */
  private TrayItem trayItem;
  /**
   * Tracked context-menu window; asyncOpenPubByLinkWindow closes any previous one before opening a
   * new one.
   */
  private PubByLinkWindow pubByLinkWindow;
  private PubByEmailWindow pubByEmailWindow;
  private ConfigurationWindow configurationWindow;
  private SyncFolderMngWindow syncFolderMngWindow;
  private InviteFriendsSyncFolderWizardWindow inviteFriendsSyncFolderWizardWindow;
  private PrivateSyncFolderWizardWindow privateSyncFolderWizardWindow;
  private GuideWindow guideWindow;
  private FileHistoryWindow fileHistoryWindow;
  private WebEditWindow webEditWindow;

  /**
   * initTrayItem creates these items, most of them disabled, and activateTrayItem enables them
   * once initFinished runs; they stay null when there is no system tray.
   */
  private MenuItem menuExitItem;
  private MenuItem menuMainItem;
  private MenuItem menuConfigItem;
  private MenuItem menuSwitchAccountItem;
  private MenuItem menuAccessWebItem;
  private MenuItem menuSyncFolderItem;
  private MenuItem menuSyncFolderManagerItem;
  private MenuItem menuNewPersonalSyncFolderItem;
  private MenuItem menuNewSharedSyncFolderItem;
  private MenuItem menuPauseSyncItem;

  /**
   * Pop-up menu attached to the tray icon; the MenuDetect listener makes it visible.
   */
  private Menu trayMenu;
  /**
   * Only startSimpleShellExtServer and shutdownSimpleShellExtServer write this field, both
   * synchronized on this instance.
   */
  @GuardedBy("this")
  private OSXShellSimpleExtServer simpleShellExtServer_;
  /**
   * Set once under the instance lock in initFinished's background task; a second start attempt
   * throws FatalException.
   */
  @GuardedBy("this")
  private SyncThread syncThread_;
  /**
   * Set once by the synchronized startUpgradeThread; it is null until then.
   */
  @GuardedBy("this")
  private UpgradeThread upgradeThread_;

  /**
   * Read from non-UI threads by asyncRefreshMainWindowSyncStatus and the asyncNotifyMainForm*
   * methods, which copy it to a local first because the close listener can clear it at any moment.
   */
  private MainWindow mainWindow;

  /**
   * The nested holder defers construction until the first instance() call, and
   * class-initialization rules make that construction happen once. main() makes that first call,
   * so the constructor and its Display run on the main thread.
   */
  private static final class Holder {
    public static final NorravioGUI instance_ = new NorravioGUI();
  }

  public static NorravioGUI instance() {
    return Holder.instance_;
  }

  /**
   * fixTrayIconInUbuntu must run before Display.getDefault(), because SWT only applies an
   * application name to a display that is created afterwards.
   */
  private NorravioGUI() {
    fixTrayIconInUbuntu();

    Display display = Display.getDefault();
    norravioGUI = new Shell(display);
    // Disposes the shared images, fonts and colors when the root shell closes, which is how
    // syncExit ends the GUI.
    norravioGUI.addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        SWTResourceManager.dispose();
      }
    });
    logger_.info("current norravio version is " + ConfigManager.instance().getVersion());
  }

  /**
   * Fix the tray icon is not shown in the ubuntu system tray (some WHITE NAME issue).
   */
  private static void fixTrayIconInUbuntu() {
    // The application name is changed only on Linux; other platforms keep the SWT default.
    if (!Platform.isLinux()) {
      return;
    }
    String ubuntuWhiteListName = "JavaEmbeddedFrame";
    Display.setAppName(ubuntuWhiteListName);
  }

  /**
   * Posts syncExit to the UI thread and does nothing if the root shell is already gone;
   * exitPyDaemon is passed unchanged to NativeOSHelper.syncExit.
   */
  public void asyncExit(final boolean exitPyDaemon) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed()) {
          return;
        }
        syncExit(exitPyDaemon);
      }
    });
  }

  /**
   * Must run on the UI thread. It first asks NativeOSHelper to exit, optionally also stopping the
   * daemon, and then closes the root shell, which disposes it and lets the event loop in open()
   * finish.
   */
  void syncExit(boolean exitPyDaemon) {
    NativeOSHelper.instance().syncExit(exitPyDaemon);
    norravioGUI.close();
  }

  /**
   * Start the upgrade process
   */
  private synchronized void startUpgradeThread() {
    // Called from the background task in initFinished and from the failure branch of open(). That
    // branch never reaches initFinished, so each run makes one call; a repeated call throws
    // FatalException instead of starting a second thread.
    if (upgradeThread_ == null) {
      upgradeThread_ = new UpgradeThread();
      upgradeThread_.start();
    } else {
      throw new FatalException("You can not start the upgrade thread twice");
    }
  }

  /**
   * With no system tray, initTrayItem created none of the menu items, so returning here keeps the
   * loop below from touching null items.
   */
  private void activateTrayItem() {
    if (trayItem == null) {
      return;
    }
    // A left click on the tray icon opens the main window or brings it to the front.
    trayItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openMainWindow();
      }
    });

    // Exit and the user-guide item are not listed because they were never disabled. The two
    // submenu items under the sync-folder cascade were also left enabled and become reachable once
    // their parent is enabled here.
    MenuItem[] items = {menuAccessWebItem, menuConfigItem, menuSyncFolderItem, menuPauseSyncItem,
        menuMainItem, menuNewSharedSyncFolderItem, menuSwitchAccountItem};

    for (MenuItem item : items) {
      item.setEnabled(true);
    }
  }

  /**
   * Creates MainWindow only when none is tracked; an existing one is just brought to the front.
   */
  private void openMainWindow() {
    if (mainWindow == null) {
      mainWindow = new MainWindow(norravioGUI);
      mainWindow.addShellListener(new ShellAdapter() {
        @Override
        public void shellClosed(ShellEvent e) {
          mainWindow = null;
        }
      });
      mainWindow.open();
    }
    // Re-checked because the close listener may already have cleared the field by the time open()
    // returns, and forceActive would then be called on null.
    if (mainWindow == null) {
      return;
    }
    mainWindow.forceActive();
  }

  /**
   * Compares the app_version stored in the config table with the running version. On a first run
   * (no property) or any change, for example stored "1.2" against running "1.3", it saves the new
   * version, re-enables auto start and shows an upgrade notifier with a help link. Equal versions
   * do nothing.
   */
  void checkUpgradeState() {
    Property prop = PropertyDAO.get(NorravioDb.instance(), "config", "app_version");
    String ver = ConfigManager.instance().getVersion();
    if (prop == null || !prop.getValue().equals(ver)) {
      PropertyDAO.save(NorravioDb.instance(), "config", "app_version", ver);
      String title = Translations.getString("NorravioGUI.upgradenotify.title");
      String desc = Translations.getString("NorravioGUI.upgradenotify.desc");
      String url = "http://help.client-docs.example/?p=1419";

      NativeOSHelper.instance().enableAutoStart();
      NativeOSHelper.instance().asyncShowNotifier(title, desc, NotifierLevel.NORMAL, url, 10);
    }
  }

  /**
   * Runs on the UI thread, either from processStartParamAndStart or from the migration completion
   * callback. It enables the tray first. The rest runs on BackgroundExecutor in a fixed order:
   * version check, database maintenance, proxy settings loaded from the database, then the upgrade
   * thread, the sync thread, tray refreshing and finally reopening pending uploads. Any throwable
   * inside the try block is logged as fatal and ends the process with status -1.
   */
  void initFinished() {
    activateTrayItem();
    Runnable task = new Runnable() {
      @Override
      public void run() {
        checkUpgradeState();
        try {
          initDatabase();
          NorravioNetManager.initProxyFromDB();
          startUpgradeThread();
          // Synchronized because syncThread_ is guarded by this instance; a second call of
          // initFinished would throw here, after already having tried to start the upgrade thread
          // again.
          synchronized (NorravioGUI.this) {
            if (syncThread_ != null) {
              throw new FatalException("You can not start the synchronize thread twice");
            }
            syncThread_ = new SyncThread();
            syncThread_.start();
          }
          // Starts only after the sync thread exists, so the tray refresher can reflect its state
          // from the beginning.
          TrayItemRefresh.start();
          resumeUploadFiles();
        } catch (Throwable e) {
          logger_.fatal(LogUtil.throwableToString("Unexpected exception", e));
          System.exit(-1);
        }
      }
    };

    BackgroundExecutor.instance().execute(task);
  }

  /**
   * 恢复上传文件列表
   */
  private void resumeUploadFiles() {
    // Each saved upload whose source path still exists reopens an UploadFilesWindow on the UI
    // thread. Entries whose file or folder is gone are logged and skipped, but they are not
    // removed from the saved list here.
    List<UploadFilesWindow.UploadFileInfo> files = UploadFilesWindow.UploadFiles.getInstance().getAll();
    for (final UploadFilesWindow.UploadFileInfo fileToUpload : files) {
      Path path = Paths.get(fileToUpload.srcPath);
      if (!Files.exists(path)) {
        logger_.info("file or dir not found, abort to upload: " + fileToUpload.srcPath);
        continue;
      }
      GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
        @Override
        public void run() {
          if (norravioGUI.isDisposed()) {
            return;
          }
          new UploadFilesWindow(norravioGUI, fileToUpload).open();
        }
      });
    }
  }

  /**
   * Vacuums the main database when it asks for it, then probes the event database with getMaxId.
   * If the probe throws, the event database is overwritten and the method returns at once,
   * skipping the trim and vacuum a fresh file does not need. Otherwise old events beyond
   * MAX_EVENTS_NUM are removed and the event database is vacuumed if it asks for it.
   */
  private void initDatabase() {
    if (NorravioDb.instance().shouldVacuum()) {
      NorravioDb.instance().vacuumDBFile();
    }
    try {
      EventDAO.getMaxId();
    } catch (Exception e) {
      logger_.warn("The event db is corrupted?  Let's rebuild it", e);
      EventDb.instance().overwriteDatabase();
      return;
    }
    EventDAO.cleanEvents(MAX_EVENTS_NUM);
    if (EventDb.instance().shouldVacuum()) {
      EventDb.instance().vacuumDBFile();
    }
  }

  /**
   * Called on the UI thread: the tray shows the migrating state and Exit is disabled before the
   * move starts. MigrateNorravioHome runs on BackgroundExecutor and calls completeCB when done;
   * the callback hops back to the UI thread to restore the tray and Exit item and only then calls
   * initFinished, so syncing never starts during a migration.
   */
  private void migrateNorravioHome(StartParamsHelper.HomeMigrationParam param) {
    NSSandbox sandbox = new NSSandbox(param.getSandbox());
    String newRoot = param.getNewRootDir();
    notifyMigrationStart();

    Runnable completeCB = new Runnable() {
      @Override
      public void run() {
        GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
          @Override
          public void run() {
            if (norravioGUI.isDisposed()) {
              return;
            }
            try {
              notifyMigrationComplete();
              initFinished();
            } catch (Throwable e) {
              logger_.fatal(LogUtil.throwableToString("Unexpected exception", e));
              System.exit(-1);
            }
          }
        });
      }
    };

    MigrateNorravioHome task = new MigrateNorravioHome(sandbox, new File(newRoot),
        param.getCaps(), param.getIsPrivate(), completeCB);
    BackgroundExecutor.instance().execute(task);
  }

  /**
   * A RESTART parameter carries the number of recent restarts, and only a count above
   * MAX_RESTART_IN_TEN_MINUTES counts as failure: 3 gives false, 4 gives true. Without the
   * parameter the result is false.
   */
  private boolean meetsFailure(StartParameters params) {
    if (params.hasParam(ParamName.RESTART)) {
      long num = params.getRestart();
      if (num > MAX_RESTART_IN_TEN_MINUTES) {
        logger_.error("We have restarted " + num + " in last ten minutes. "
            + "Report the error to user");
        return true;
      }
    }
    return false;
  }

  /**
   * The order matters. GUIHelper is initialised with the retina and dark-bar flags before any
   * widget exists. The title is set, then the single-instance lock is taken, and a second process
   * closes its shell and returns before the event loop. The tray is built before the failure check
   * so that notifyFailure has an icon to update.
   */
  private void open(final StartParameters params) {
    GUIHelper.init(params.hasParam(ParamName.RETINA), params.hasParam(ParamName.DARK_SYSTEM_BAR));
    createContents();

    if (!singleInstance()) {
      norravioGUI.close();
      return;
    }

    initTrayItem();

    // In the failure branch only the proxy and the upgrade thread are started. No sync thread
    // starts and the tray menu stays disabled, but the event loop below still runs so the crash
    // guide dialog and upgrades can proceed.
    if (meetsFailure(params)) {
      notifyFailure();
      try {
        NorravioNetManager.initProxyFromDB();
        startUpgradeThread();
      } catch (Throwable e) {
        logger_.error("The application meets unrecoverable error, "
            + "and the ugprade thread can not be started", e);
      }
    } else {
      // The parameter holds an encoded user data path, which is decoded and made current before
      // the login check below reads the database.
      if (params.hasParam(ParamName.SWITCH_ACCOUNT)) {
        DirectoryUtils.UserDataPath dataPath =
            DirectoryUtils.UserDataPath.fromEncodedName(params.getSwitchAccountParam());
        DirectoryUtils.switchFromUser(dataPath);
      }
      // Pending web-edit files are resumed before account selection, regardless of which branch
      // follows.
      WebEditFiles.instance().resumeWebEditFiles();
      final UserSelecterDialog.Choice result;
      boolean hasSelectUser = false;
      // Three outcomes. A stored login means Selected. No other stored users means New. Otherwise
      // the current database and user data are deleted and the user picks an account in
      // UserSelecterDialog, which can also return Cancel.
      if (hasUserLogined()) {
        result = UserSelecterDialog.Choice.Selected;
      } else {
        List<DirectoryUtils.UserDataPath> userDataPaths = DirectoryUtils.getOtherUsers();
        if (userDataPaths.isEmpty()) {
          result = UserSelecterDialog.Choice.New;
        } else {
          // The current user's database and data are removed before the dialog, so whichever
          // account is chosen starts from a clean data directory.
          if (DirectoryUtils.NORRAVIO_DB_FILE.exists()) {
            NorravioDb.instance().deleteNorravioDatabase();
          }
          DirectoryUtils.deleteUserData();
          hasSelectUser = true;
          result = new UserSelecterDialog(norravioGUI, SWT.DIALOG_TRIM, userDataPaths).open();

        }
      }

      switch (result) {
        case Selected:
          // A build that is not the enterprise edition refuses to run against a private server: it
          // shows a message and exits, stopping the daemon too.
          if (!ConfigManager.instance().isEnterprise() && EndPointMgr.instance().isPrivateServer()) {

            GUIHelper.messageBox(norravioGUI,
                Translations.getString("NorravioGUI.others.cannotUseInPublicRelease"));
            syncExit(true);
            return;
          }
          // The runtime context is initialised before the schema upgrade task, which runs in the
          // background and later resumes start-up on the UI thread through
          // processStartParamAndStart.
          RuntimeContext.getContext().init();
          upgradeDBSchemaBeforeStart(params);
          logger_.info("Current logged-in account is: "
              + RuntimeContext.getContext().getUserName());
          // hasSelectUser is set only when the selection dialog was shown, so a normal start with
          // a stored login shows no switch-success notifier.
          if (hasSelectUser) {
            NativeOSHelper.instance().asyncShowNotifier(
                Translations.getString("NorravioGUI.others.switchAccountSuccess.title"),
                String.format(Translations.getString("NorravioGUI.others.switchAccountSuccess.msg"),
                    RuntimeContext.getContext().getUserName()),
                NotifierLevel.NORMAL, null, 10);
          }
          break;
        case New:
          // A new account gets a fresh main database only if no file exists yet. The
          // shell-extension server starts (it does something only on OS X), and the welcome wizard
          // opens; initFinished is not called on this path.
          if (!DirectoryUtils.NORRAVIO_DB_FILE.exists()) {
            NorravioDb.instance().overwriteDatabase();
          }
          startSimpleShellExtServer();

          final WelcomeWizardPage welcomePage = new WelcomeWizardPage(norravioGUI);
          welcomePage.open();
          welcomePage.layout();
          welcomePage.setActive();
          break;
        case Cancel:
          syncExit(true);
          return;
        default:
          // Guards against a Choice value that this switch does not handle.
          throw new IllegalStateException("unhandled result: " + result);
      }
    }

    // Standard SWT loop: dispatch pending events and sleep when there are none, until syncExit or
    // another close disposes the root shell.
    Display display = norravioGUI.getDisplay();
    while (!norravioGUI.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  /**
   * Runs both schema upgrades on BackgroundExecutor, each only when its DAO reports it is needed,
   * then posts processStartParamAndStart to the UI thread. Start-up therefore waits for the
   * upgrades, and is skipped if the shell has been disposed meanwhile.
   */
  private void upgradeDBSchemaBeforeStart(final StartParameters params) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        if (NorravioObjectDAO.shouldUpgradeSchema()) {
          upgradeNorravioObjectDAO();
        }
        if (LockedFileDAO.shouldUpgradeSchema()) {
          LockedFileDAO.upgradeSchema();
        }
        GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
          @Override
          public void run() {
            if (norravioGUI.isDisposed()) {
              return;
            }
            processStartParamAndStart(params);
          }
        });
      }

      // The upgrade needs the default sandbox for the local root, so this helper keeps asking the
      // server until it answers. Connection failures retry every 5 seconds. An unauthorized reply
      // opens the sign-in dialog and waits 12 hours before asking again. Any other request failure
      // is rethrown, and a reply without a default sandbox throws FatalException.
      private void upgradeNorravioObjectDAO() {
        NorravioObjectDAO.upgradeSchema(new NorravioObjectDAO.UpdateSchemaHelper() {
          @Override
          public NSSandbox getDefaultSandbox(File localRootPath) {
            while (true) {
              try {
                NorravioRequestHelper.UserInfoBean userInfo = NorravioRequestHelper.getUserInfo();
                for (UserInfoBean.SandboxInfoBean info : userInfo.sandboxes) {
                  if (info.isDefault) {
                    return new NSSandbox(info.sandboxId, info.magic, localRootPath);
                  }
                }
                throw new FatalException("No default sync folder is returned by the server?");
              } catch (RemoteException e) {
                logger_.info("Connection problem when try to query the default sandbox info", e);
                try {
                  // An interrupt only ends the wait early; the loop then asks again.
                  Thread.sleep(TimeUnit.SECONDS.toMillis(5));
                } catch (InterruptedException e1) {
                  // just ignore it
                }
              } catch (RequestException e) {
                logger_.info("Request exception", e);
                if (e.isUnauthorized()) {
                  // The sign-in dialog is posted to the UI thread while this worker keeps
                  // blocking, so the schema upgrade stays pending until the next attempt after the
                  // wait.
                  instance().asyncOpenSigninDialog();
                  try {
                    Thread.sleep(TimeUnit.HOURS.toMillis(12));
                  } catch (InterruptedException e1) {
                    // just ignore it
                  }
                } else {
                  throw e;
                }
              }
            }
          }
        });
      }
    };
    BackgroundExecutor.instance().execute(task);
  }

  /**
   * Ignore paths are applied before migration or initFinished so that neither sees records for
   * ignored paths; a migration request replaces the direct call to initFinished.
   */
  private void processStartParamAndStart(final StartParameters params) {
    if (params.hasParam(ParamName.IGNORE_PATH)) {
      setIgnorePath(params.getIgnorePathParam());
    }
    if (params.hasParam(ParamName.MIGRATE_HOME)) {
      migrateNorravioHome(params.getHomeMigrationParam());
    } else {
      initFinished();
    }
  }

  /**
   * The sandbox named in the list must already be registered, or getOrThrow throws. The list is
   * saved first, then every stored object record under each ignored path is deleted recursively,
   * and finally the sandbox's eventid_checkpoint property is removed from its config table.
   */
  private void setIgnorePath(IgnorePathListParam param) {
    IgnorePathList list = param.toIgnorePath();
    NSSandboxContext cxt = NSSandboxContainer.instance().getOrThrow(list.getSandbox());
    cxt.getIgnorePathList().save(list);
    for (NorravioPath nsPath : list.getPaths()) {
      NorravioObjectDAO.deleteRecursively(nsPath);
    }
    PropertyDAO.delete(NorravioDb.instance(), cxt.getConfigTableName(),
        "eventid_checkpoint");
  }

  private void initTrayItem() {
    if (trayItem != null) {
      logger_.warn("Tray item has been started. You should not start it twice");
    }

    Tray tray = norravioGUI.getDisplay().getSystemTray();
    // Without a system tray none of the menu fields are created, which is why later code checks
    // trayItem for null before using them.
    if (tray == null) {
      logger_.warn("There is no system tray, we will not create the "
          + "tray item");
      return;
    }
    trayItem = new TrayItem(tray, SWT.NONE);
    trayItem.setImage(PicturesManager.getNotifyIcon(PicturesManager.NotifyIconType.NORMAL));
    trayMenu = new Menu(norravioGUI, SWT.POP_UP);
    // The pop-up appears on the platform's menu gesture on the tray icon.
    trayItem.addListener(SWT.MenuDetect, new Listener() {
      @Override
      public void handleEvent(Event event) {
        trayMenu.setVisible(true);
      }
    });

    // Exit is left enabled from the start so the user can quit before initialisation finishes; it
    // also stops the daemon.
    menuExitItem = new MenuItem(trayMenu, SWT.PUSH);
    menuExitItem.setText(Translations.getString("NorravioGUI.others.exit"));
    menuExitItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        syncExit(true);
      }
    });

    menuMainItem = new MenuItem(trayMenu, SWT.PUSH);
    menuMainItem.setText(Translations.getString("NorravioGUI.others.openMainPanel"));
    menuMainItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        openMainWindow();
      }
    });
    // The main panel, like the other disabled items below, is enabled only by activateTrayItem.
    menuMainItem.setEnabled(false);

    new MenuItem(trayMenu, SWT.SEPARATOR);

    menuSyncFolderItem = new MenuItem(trayMenu, SWT.CASCADE);
    menuSyncFolderItem.setText(Translations.getString("NorravioGUI.others.syncFolders"));
    menuSyncFolderItem.setEnabled(false);

    // Items in this submenu are not disabled themselves; they are hidden behind the disabled
    // cascade item until activation.
    final Menu syncFolderMenu = new Menu(trayMenu);
    menuSyncFolderItem.setMenu(syncFolderMenu);

    menuNewPersonalSyncFolderItem = new MenuItem(syncFolderMenu, SWT.PUSH);
    menuNewPersonalSyncFolderItem
        .setText(Translations.getString("NorravioGUI.others.newPersonalSyncFolder"));
    menuNewPersonalSyncFolderItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // A null path with dragAndDrop true opens the private-folder wizard in drag-and-drop mode.
        syncCreatePrivateSyncFolder(null, true);
      }
    });

    menuSyncFolderManagerItem = new MenuItem(syncFolderMenu, SWT.PUSH);
    menuSyncFolderManagerItem
        .setText(Translations.getString("NorravioGUI.others.syncFolderManager"));
    menuSyncFolderManagerItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        syncOpenSyncFolderMngWindow(/* selectAll */-1);
      }
    });

    menuNewSharedSyncFolderItem = new MenuItem(trayMenu, SWT.PUSH);
    menuNewSharedSyncFolderItem.setEnabled(false);
    menuNewSharedSyncFolderItem
        .setText(Translations.getString("NorravioGUI.others.newSharedSyncFolder"));
    menuNewSharedSyncFolderItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Both nulls with dragAndDrop true open the shared-folder wizard in drag-and-drop mode.
        syncInviteFriendsToSync(null, null, true);
      }
    });

    menuPauseSyncItem = new MenuItem(trayMenu, SWT.PUSH);
    menuPauseSyncItem.setText(Translations.getString("NorravioGUI.others.pauseSync"));
    menuPauseSyncItem.setEnabled(false);
    menuPauseSyncItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Toggles: a paused context resumes, a running one pauses, and a notifier is shown either
        // way.
        asyncPauseSync(!RuntimeContext.getContext().isPaused());
      }
    });

    new MenuItem(trayMenu, SWT.SEPARATOR);

    menuConfigItem = new MenuItem(trayMenu, SWT.PUSH);
    menuConfigItem.setText(Translations.getString("NorravioGUI.others.preferences"));
    menuConfigItem.setEnabled(false);
    menuConfigItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        syncOpenConfigWindow();
      }
    });

    menuSwitchAccountItem = new MenuItem(trayMenu, SWT.PUSH);
    menuSwitchAccountItem.setText(Translations.getString("NorravioGUI.others.switchAccount"));
    menuSwitchAccountItem.setEnabled(false);
    menuSwitchAccountItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        syncSwitchAccount();
      }
    });

    new MenuItem(trayMenu, SWT.SEPARATOR);

    menuAccessWebItem = new MenuItem(trayMenu, SWT.PUSH);
    menuAccessWebItem.setText(Translations.getString("NorravioGUI.others.openWebsite"));
    menuAccessWebItem.setEnabled(false);
    menuAccessWebItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The browse URL comes from WebUrlHelper and is opened by NativeOSHelper without blocking
        // the UI thread.
        NativeOSHelper.instance().asyncOpenFileOrURL(WebUrlHelper.getBrowseFileUrl());
      }
    });

    // Kept in a local only: it is never disabled or re-enabled, so no field is needed.
    MenuItem userGuideItem = new MenuItem(trayMenu, SWT.PUSH);
    userGuideItem.setText(Translations.getString("NorravioGUI.others.userGuide"));
    userGuideItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        syncOpenUserGuide();
      }
    });
  }

  /**
   * Gives the root shell a fixed size and its translated title.
   */
  protected void createContents() {
    norravioGUI.setSize(450, 300);
    norravioGUI.setText(Translations.getString("NorravioGUI.others.norravioClient"));
  }

  /**
   * A login counts only when the database file exists and user_name, token and machine_name are
   * all stored. If reading them throws, the database is overwritten and false is returned, so
   * open() falls through to the new-user or user-selection path.
   */
  private boolean hasUserLogined() {
    File dbFile = DirectoryUtils.NORRAVIO_DB_FILE;
    if (!dbFile.exists()) {
      return false;
    }
    try {
      Property userName = PropertyDAO.get(NorravioDb.instance(), "config", "user_name");
      Property token = PropertyDAO.get(NorravioDb.instance(), "config", "token");
      Property machineName = PropertyDAO.get(NorravioDb.instance(), "config", "machine_name");
      boolean hasUser = (userName != null) && (token != null) && (machineName != null);
      return hasUser;
    } catch (Exception e) {
      logger_.error("The norravio db is corrupted?  Let's rebuild it", e);
      NorravioDb.instance().overwriteDatabase();
    }
    return false;
  }

  /**
   * Keeps the FileLock reachable from the shutdown hook, which releases it and closes its channel
   * at exit.
   */
  private static final class FileLockRecord {
    FileLock lock_;

    public FileLockRecord(FileLock lock) {
      lock_ = lock;
    }
  }

  /*
   * If we can not lock the lock file, we close it. On success the file stays open, since closing
   * it would release the lock.
   *
   * If the lock file is already hold by other processes, this function will return null. If locking
   * the file is successful, this function will return a FileLock object.
   *
   * Please NOTE: we should not close the returned FileLock object. You are responsible to release
   * the objects by FileLock.release() OR FileLock.chennl().close()
   */
  private FileLockRecord lockFile() {
    // Returns a record only on success and null when the lock is held elsewhere: tryLock gives
    // null when another process holds it, and OverlappingFileLockException is thrown when this JVM
    // already holds it. Other I/O failures become FatalException.
    File file = new File(DirectoryUtils.NORRAVIO_TMP_DIR, LOCK_FILE_NAME);
    FileOutputStream oStream = null;
    FileLockRecord record = null;
    try {
      oStream = new FileOutputStream(file);
      FileChannel fc = oStream.getChannel();
      FileLock lock = fc.tryLock();
      if (lock == null) {
        return null;
      } else {
        record = new FileLockRecord(lock);
        return record;
      }
    } catch (FileNotFoundException e) {
      throw new FatalException("Why not create the lock file", e);
    } catch (OverlappingFileLockException e) {
      return null;
    } catch (IOException e) {
      throw new FatalException("Exception when we are going to lock the file", e);
    } finally {
      // The stream is closed only when no record was made; on success it stays open, because
      // closing the channel would drop the lock.
      if (oStream != null && record == null) {
        try {
          oStream.close();
        } catch (IOException e) {
          throw new FatalException("Exception when we are going to close the file", e);
        }
      }
    }
  }

  /**
   * Takes the process-wide lock once. When it succeeds, a shutdown hook releases the lock and
   * closes its channel when the JVM exits; when it fails, false tells open() to close the shell.
   */
  private boolean singleInstance() {
    final FileLockRecord fileLock = lockFile();
    if (null == fileLock) {
      logger_.fatal("There is another instance is up");
      return false;
    }

    Thread shutDownHook = new Thread() {
      @Override
      public void run() {
        FileChannel channel = fileLock.lock_.channel();
        try {
          // If release throws, the early return still runs the finally block, so the channel is
          // closed in every case.
          fileLock.lock_.release();
        } catch (IOException e) {
          // do nothing here
          return;
        } finally {
          IOUtils.closeQuietly(channel);
        }
      }
    };

    Runtime.getRuntime().addShutdownHook(shutDownHook);
    return true;
  }

  /**
   * Shows the problem text and balloon with the OOPS icon, then posts the crash guide dialog.
   */
  private void notifyFailure() {
    String balloonMsg = Translations.getString("NorravioGUI.others.hasProblemHint");
    String textMsg = Translations.getString("NorravioGUI.others.hasProblem");
    refreshTrayItemAsync(balloonMsg, textMsg,
        PicturesManager.getNotifyIcon(PicturesManager.NotifyIconType.OOPS));

    asyncOpenCrashGuideDialog();
  }

  /**
   * Only the tray is updated, with the OOPS icon and SSL messages; no dialog is opened.
   */
  public void notifySSLError() {
    String balloonMsg = Translations.getString("NorravioGUI.others.sslErrorMsg");
    String textMsg = Translations.getString("NorravioGUI.others.sslErrorTitle");
    refreshTrayItemAsync(balloonMsg, textMsg,
        PicturesManager.getNotifyIcon(PicturesManager.NotifyIconType.OOPS));
  }

  /**
   * Must run on the UI thread because it touches menuExitItem directly. Exit is disabled so the
   * user cannot quit in the middle of a home-directory migration.
   */
  private void notifyMigrationStart() {
    String balloonMsg = Translations.getString("NorravioGUI.others.migratingHint");
    String textMsg = Translations.getString("NorravioGUI.others.migrating");
    refreshTrayItemAsync(balloonMsg, textMsg,
        PicturesManager.getNotifyIcon(PicturesManager.NotifyIconType.NORMAL));
    assert menuExitItem != null;
    menuExitItem.setEnabled(false);
  }

  /**
   * Re-enables Exit, which notifyMigrationStart disabled.
   */
  private void notifyMigrationComplete() {
    String balloonMsg = Translations.getString("NorravioGUI.others.migratedHint");
    String textMsg = Translations.getString("NorravioGUI.others.migrateCompleted");
    refreshTrayItemAsync(balloonMsg, textMsg,
        PicturesManager.getNotifyIcon(PicturesManager.NotifyIconType.NORMAL));
    assert menuExitItem != null;
    menuExitItem.setEnabled(true);
  }

  /**
   * Must run on the UI thread. msg and icon are required, and a null balloonMsg leaves the current
   * balloon alone. Only parts that changed are touched: the icon is compared by reference, the
   * tooltip by text. A new balloon replaces the old one only when its message differs, and the old
   * one is disposed after the new one is shown.
   */
  private void refreshTrayItemSync(String balloonMsg, String msg, Image icon) {
    Preconditions.checkNotNull(msg);
    Preconditions.checkNotNull(icon);

    if (trayItem == null || trayItem.isDisposed()) {
      return;
    }

    /*
     * update image if changed
     */
    Image currentImage = trayItem.getImage();
    if (currentImage != icon) {
      trayItem.setImage(icon);
    }

    /*
     * update message if changed
     */
    String currentMsg = trayItem.getToolTipText();
    if (currentMsg == null || !msg.equals(currentMsg)) {
      trayItem.setToolTipText(msg);
    }

    /*
     * update tipText if changed
     */
    if (balloonMsg != null) {
      ToolTip currentTip = trayItem.getToolTip();
      if (currentTip == null || !balloonMsg.equals(currentTip.getMessage())) {
        ToolTip newtip = new ToolTip(norravioGUI, SWT.ICON_INFORMATION | SWT.BALLOON);
        newtip.setMessage(balloonMsg);
        newtip.setText(Translations.getString("NorravioGUI.others.info"));
        trayItem.setToolTip(newtip);
        newtip.setVisible(true);
        if (currentTip != null) {
          currentTip.dispose();
        }
      }
    }
  }

  /**
   * Thread-safe entry point for tray updates; it is dropped once the root shell is disposed.
   */
  public void refreshTrayItemAsync(final String balloonMsg, final String msg, final Image icon) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed()) {
          return;
        }
        refreshTrayItemSync(balloonMsg, msg, icon);
      }
    });
  }

  /**
   * Prints the usage text of the command-line options built by StartParamsHelper; main calls it
   * after a parse error.
   */
  private static void printHelpMessage() {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("Norravio java client application", buildCmdOptions());
  }

  /**
   * The Norravio path is resolved on the calling thread, and getOrThrow throws for a file outside
   * every known sandbox. On a private server with the native mail client preferred, the file is
   * published with a PUBLIC ACL inside a LoadingDialog and the mail client opens with a body
   * holding the file name and its link. Otherwise the PubByEmailWindow opens.
   */
  public void asyncOpenPubByEmailWindow(File absolutePath) {
    final NorravioPath path =
        NorravioPath.fromAbsolutePath(NSSandboxContainer.instance().getOrThrow(absolutePath)
            .getName(), absolutePath);
    if (EndPointMgr.instance().isPrivateServer()
        && RuntimeContext.getContext().getPreferNativeEmailClient()) {
      GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
        @Override
        public void run() {
          LoadingDialog dialog = new LoadingDialog(norravioGUI);
          dialog.setWorkListener(new Listener() {
            @Override
            public void handleEvent(Event event) {
              Preconditions.checkNotNull(path);
              try {
                PublishedObjectInfo pubObjInfo = new PublishedObjectInfo(WebACL.ACL.PUBLIC);
                // The work listener passes either the publish result or the exception to the
                // completion listener through event.data.
                event.data = NorravioRequestHelper.publishObject(path, pubObjInfo);
              } catch (Exception e) {
                event.data = e;
              }
            }
          });

          dialog.setCompletedListener(new Listener() {
            @Override
            public void handleEvent(Event event) {
              if (norravioGUI.isDisposed()) {
                return;
              }
              Object data = event.data;
              if (data instanceof Exception) {
                // Network failures show a message box; any other exception is turned into
                // FatalException.
                if (data instanceof RemoteException || data instanceof RequestException) {
                  logger_.info("publish object failed", (Exception) data);
                  GUIHelper.messageBox(norravioGUI,
                      Translations.getString("Common.failedToConnectServer"));
                } else {
                  throw new FatalException((Exception) data);
                }
                return;
              }
              PublishedObjectInfo info = (PublishedObjectInfo) data;
              String body =
                  String.format(
                      Translations.getString("PubByEmailWindow.others.emailClientBody"),
                      path.getName(), info.getUrl());
              NativeOSHelper.instance().asyncOpenEmailClient(body);
            }
          });

          dialog.run(null);
        }
      });

      return;
    }

    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed()) {
          return;
        }
        // Only one e-mail sharing window is kept: an existing one is closed and forgotten before
        // the new one is built.
        if (pubByEmailWindow != null) {
          pubByEmailWindow.close();
          pubByEmailWindow = null;
        }

        pubByEmailWindow = new PubByEmailWindow(norravioGUI, path);
        pubByEmailWindow.addShellListener(new ShellAdapter() {
          public void shellClosed(ShellEvent e) {
            pubByEmailWindow = null;
          }
        });
        pubByEmailWindow.open();
        // Re-checked because the close listener can clear the field while open() runs.
        if (pubByEmailWindow == null) {
          return;
        }
        pubByEmailWindow.layout();
        pubByEmailWindow.forceActive();
      }
    });
  }

  /**
   * Same flow as the e-mail window minus the native-client branch: resolve the path on the caller
   * thread, then replace any open link window on the UI thread.
   */
  public void asyncOpenPubByLinkWindow(File absolutePath) {
    final NorravioPath path =
        NorravioPath.fromAbsolutePath(NSSandboxContainer.instance().getOrThrow(absolutePath)
            .getName(), absolutePath);
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed()) {
          return;
        }
        if (pubByLinkWindow != null) {
          pubByLinkWindow.close();
          pubByLinkWindow = null;
        }

        pubByLinkWindow = new PubByLinkWindow(norravioGUI, path);
        pubByLinkWindow.addShellListener(new ShellAdapter() {
          public void shellClosed(ShellEvent e) {
            pubByLinkWindow = null;
          }
        });
        pubByLinkWindow.open();
        if (pubByLinkWindow == null) {
          return;
        }
        pubByLinkWindow.layout();
        pubByLinkWindow.forceActive();
      }
    });
  }

  /**
   * The sandbox context is looked up on the calling thread; a null result means the path lies in
   * no known sandbox. On the UI thread re-authentication comes first, and a cancelled sign-in
   * stops everything. A path outside every sandbox opens the new shared-folder wizard for it.
   * Otherwise the sandbox's info is looked up in the background and decides among the
   * default-folder dialog, the permission message, the folder config dialog and the update wizard.
   */
  public void asyncInviteFriendsToSync(final File absPath, final boolean dragAndDrop) {
    final NSSandboxContext context = NSSandboxContainer.instance().get(absPath);
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (SigninDialog.needReAuth()
            && new SigninDialog(norravioGUI, SigninDialog.OpenMode.Reauth).open() != SWT.OK) {
          return;
        }

        if (context == null) {
          syncInviteFriendsToSync(null, absPath, dragAndDrop);
          return;
        }
        LoadingDialog dialog = new LoadingDialog(norravioGUI);
        dialog.setWorkListener(new Listener() {
          @Override
          public void handleEvent(Event event) {
            // A null list or a sandbox without a matching entry leaves event.data null, and the
            // completion listener then does nothing.
            List<SandboxInfoBean> list = NSSandboxHelper.readAllSandboxInfoFromDbOrNull();
            if (list == null) {
              return;
            }
            NSSandbox sandbox = context.getName();
            for (SandboxInfoBean bean : list) {
              // Both id and magic must match, so a sandbox with the same id but a different magic
              // is not accepted.
              if (bean.sandboxId == sandbox.getId() && bean.magic == sandbox.getMagic()) {
                event.data = new SandboxInfo(bean);
                return;
              }
            }
          }
        });
        Listener completedListener = new Listener() {
          @Override
          public void handleEvent(Event event) {
            SandboxInfo sandboxInfo = (SandboxInfo) event.data;
            if (sandboxInfo != null) {
              if (sandboxInfo.isDefaultSyncFolder()) {
                Object result = new InviteOnDefaultSandboxDialog(norravioGUI, SWT.DIALOG_TRIM)
                    .open();
                // A null result means the dialog closed without a button choice; only OK leads on
                // to the drag-and-drop wizard.
                if (result != null && (int) result == SWT.OK) {
                  InviteFriendsSyncFolderWizardWindow.newForDragAndDrop(norravioGUI).open();
                }
                return;
              }
              sandboxInfo.loadLocalSandbox();
              NorravioPath nsPath = NorravioPath.fromAbsolutePath(sandboxInfo.getSandbox(), absPath);
              int caps = NorravioPathHelper.getPathCaps(nsPath.toNorravioPath(),
                  sandboxInfo.getPathPerms());
              // Changing sharing requires the manage capability computed for this exact path from
              // the sandbox's path permissions.
              if (!SandboxACL.Caps.hasManageCap(caps)) {
                GUIHelper.messageBox(
                    norravioGUI,
                    Translations.getString("Common.tipsTitle"),
                    Translations
                        .getString("NorravioGUI.others.onlyOwnerAndAdminCanSetSharePermissions"),
                    SWT.OK);
                return;
              }
              // A shared sandbox, or any subfolder, goes to the folder config dialog; only the
              // root of a private sandbox opens the wizard to turn it into a shared folder.
              if (!sandboxInfo.isPrivate() || !nsPath.isRoot()) {
                syncOpenSyncFolderConfigDialog(sandboxInfo, absPath);
              } else {
                syncInviteFriendsToSync(sandboxInfo, absPath, dragAndDrop);
              }
            }
          }
        };
        dialog.setCompletedListener(completedListener);
        dialog.run(null);
      }
    });
  }

  /**
   * Must run on the UI thread. dragAndDrop wins over a given sandbox; with neither, the wizard
   * starts a new shared folder for absPath. A wizard already disposed after construction is
   * discarded and nothing opens.
   */
  public void syncInviteFriendsToSync(SandboxInfo sandbox, File absPath, boolean dragAndDrop) {
    if (norravioGUI.isDisposed()) {
      return;
    }

    if (inviteFriendsSyncFolderWizardWindow != null) {
      // Closing fires the old window's close listener, which clears the field before it is
      // reassigned below.
      inviteFriendsSyncFolderWizardWindow.close();
    }

    if (dragAndDrop) {
      inviteFriendsSyncFolderWizardWindow = InviteFriendsSyncFolderWizardWindow
          .newForDragAndDrop(norravioGUI);
    } else if (sandbox != null) {
      inviteFriendsSyncFolderWizardWindow = InviteFriendsSyncFolderWizardWindow
          .updateExistSandbox(norravioGUI, sandbox, absPath);
    } else {
      inviteFriendsSyncFolderWizardWindow = InviteFriendsSyncFolderWizardWindow
          .newForSelectedPath(norravioGUI, absPath);
    }

    if (inviteFriendsSyncFolderWizardWindow.isDisposed()) {
      inviteFriendsSyncFolderWizardWindow = null;
      return;
    }

    inviteFriendsSyncFolderWizardWindow.addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        inviteFriendsSyncFolderWizardWindow = null;
      }
    });
    inviteFriendsSyncFolderWizardWindow.open();
    inviteFriendsSyncFolderWizardWindow.layout();
    inviteFriendsSyncFolderWizardWindow.forceActive();
  }

  /**
   * A null syncFolderPath passes a null Norravio path to the dialog; otherwise the path is
   * resolved inside the given sandbox.
   */
  public void syncOpenSyncFolderConfigDialog(SandboxInfo sandboxInfo, File syncFolderPath) {
    NorravioPath nsPath = null;
    if (syncFolderPath != null) {
      nsPath = NorravioPath.fromAbsolutePath(sandboxInfo.getSandbox(), syncFolderPath);
    }
    SyncFolderConfigDialog dialog = new SyncFolderConfigDialog(norravioGUI, sandboxInfo, nsPath);
    dialog.open(true);
  }

  public void asyncCreatePrivateSyncFolder(final File absPath, final boolean dragAndDrop) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed()) {
          return;
        }
        syncCreatePrivateSyncFolder(absPath, dragAndDrop);
      }
    });
  }

  public void asyncUploadFiles(final String absPath) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed()) {
          return;
        }
        UploadFilesWindow window = new UploadFilesWindow(norravioGUI, absPath);
        window.open();
      }
    });
  }

  /**
   * Must run on the UI thread. It replaces any open private-folder wizard; a wizard already
   * disposed after construction is dropped and nothing opens.
   */
  public void syncCreatePrivateSyncFolder(File abusolutePath, boolean dragAndDrop) {
    if (privateSyncFolderWizardWindow != null) {
      privateSyncFolderWizardWindow.close();
    }

    if (dragAndDrop) {
      privateSyncFolderWizardWindow = PrivateSyncFolderWizardWindow.newForDragAndDrop(norravioGUI);
    } else {
      privateSyncFolderWizardWindow = PrivateSyncFolderWizardWindow.newForSelectedPath(norravioGUI,
          abusolutePath);
    }

    if (privateSyncFolderWizardWindow.isDisposed()) {
      privateSyncFolderWizardWindow = null;
      return;
    }

    privateSyncFolderWizardWindow.addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        privateSyncFolderWizardWindow = null;
      }
    });
    privateSyncFolderWizardWindow.open();
    privateSyncFolderWizardWindow.layout();
    privateSyncFolderWizardWindow.forceActive();
  }

  /**
   * The sync state is read on the calling thread. Only SYNCED or LOCKED files have a history to
   * show; anything else gets a message box instead.
   */
  public void asyncOpenBrowseFileHistory(final File absolutePath) {
    NativeOSHelper.ObjectState state = NativeOSHelper.getObjectStat(absolutePath);

    NorravioPath tmp = null;
    if (EObjectStatus.SYNCED != state.stat && EObjectStatus.LOCKED != state.stat) {
      GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
        public void run() {
          GUIHelper.messageBox(norravioGUI, Translations.getString("Common.tipsTitle"),
              Translations.getString("FileHistoryWindow.other.fileIsNotSynced"));
        }
      });
      return;
    }

    NSSandbox sandbox = NSSandboxContainer.instance().getOrThrow(absolutePath).getName();
    tmp = NorravioPath.fromAbsolutePath(sandbox, absolutePath);
    final NorravioPath nsPath = tmp;
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      public void run() {
        if (norravioGUI.isDisposed()) {
          return;
        }
        if (fileHistoryWindow != null) {
          fileHistoryWindow.close();
        }
        fileHistoryWindow = new FileHistoryWindow(norravioGUI, nsPath);
        fileHistoryWindow.addShellListener(new ShellAdapter() {
          public void shellClosed(ShellEvent e) {
            fileHistoryWindow = null;
          }
        });
        fileHistoryWindow.open();
        fileHistoryWindow.forceActive();
      }
    });
  }

  /**
   * Returns "" when either the property or its value is null, so callers never see null.
   */
  public String getNotNullValue(Property property) {
    return null != property && null != property.getValue() ? property.getValue() : "";
  }

  /**
   * A tracked guide window is restored and focused instead of opening a second one.
   */
  private void syncOpenUserGuide() {
    if (guideWindow != null) {
      guideWindow.setMinimized(false);
      guideWindow.forceActive();
    } else {
      guideWindow = new GuideWindow(norravioGUI);
      guideWindow.addShellListener(new ShellAdapter() {
        @Override
        public void shellClosed(ShellEvent e) {
          guideWindow = null;
        }
      });
      guideWindow.open();
      guideWindow.layout();
      guideWindow.forceActive();
    }
  }

  /**
   * The current settings are read on each call and passed to a new window; the enable_safe_guard
   * property defaults to false when absent.
   */
  private void syncOpenConfigWindow() {
    boolean isExperimental = RuntimeContext.getContext().useExperimentalApp();
    boolean enableLANSync = RuntimeContext.getContext().isLANSyncEnabled();
    boolean notifyOnFilesUpdated = RuntimeContext.getContext().shouldNotifyOnFilesUpdated();
    boolean enableSafeGuard = PropertyDAO.get(NorravioDb.instance(), "config",
        "enable_safe_guard", false);

    if (configurationWindow != null) {
      configurationWindow.setMinimized(false);
      configurationWindow.forceActive();
    } else {
      configurationWindow = new ConfigurationWindow(norravioGUI, isExperimental, enableLANSync,
          notifyOnFilesUpdated, enableSafeGuard);
      configurationWindow.addShellListener(new ShellAdapter() {
        @Override
        public void shellClosed(ShellEvent e) {
          configurationWindow = null;
        }
      });
      configurationWindow.open();
      configurationWindow.layout();
      configurationWindow.forceActive();
    }
  }

  /**
   * Reuses an open manager window, and then firstSelectionId is ignored; the tray passes -1.
   */
  void syncOpenSyncFolderMngWindow(long firstSelectionId) {
    if (syncFolderMngWindow != null) {
      syncFolderMngWindow.setMinimized(false);
      syncFolderMngWindow.forceActive();
    } else {
      syncFolderMngWindow = new SyncFolderMngWindow(norravioGUI, firstSelectionId);
      syncFolderMngWindow.addShellListener(new ShellAdapter() {
        @Override
        public void shellClosed(ShellEvent e) {
          syncFolderMngWindow = null;
        }
      });
      syncFolderMngWindow.open();
      syncFolderMngWindow.layout();
      syncFolderMngWindow.forceActive();
    }
  }

  /**
   * Both web-edit variants share one field, so whichever window is open is brought forward and
   * this call's file and data path are ignored.
   */
  private void syncOpenWebEditWindow(WebEditFileInfo fileInfo, String dataPath) {
    if (webEditWindow != null) {
      webEditWindow.setMinimized(false);
      webEditWindow.forceActive();
    } else {
      webEditWindow = new WebEditWindow(norravioGUI, fileInfo, dataPath);
      webEditWindow.addShellListener(new ShellAdapter() {
        @Override
        public void shellClosed(ShellEvent e) {
          webEditWindow = null;
        }
      });
      webEditWindow.open();
      webEditWindow.layout();
      webEditWindow.forceActive();
    }
  }

  /**
   * Same reuse rule as the file variant: an open web-edit window wins over the given URL.
   */
  private void syncOpenWebEditWindow(String url) {
    if (webEditWindow != null) {
      webEditWindow.setMinimized(false);
      webEditWindow.forceActive();
    } else {
      webEditWindow = new WebEditWindow(norravioGUI, url);
      webEditWindow.addShellListener(new ShellAdapter() {
        @Override
        public void shellClosed(ShellEvent shellEvent) {
          webEditWindow = null;
        }
      });
      webEditWindow.open();
      webEditWindow.layout();
      webEditWindow.forceActive();
    }
  }

  /**
   * Must run on the UI thread; unlike the async variant it does not check disposal.
   */
  public void syncOpenCrashGuideDialog() {
    CrashGuideDialog dialog = new CrashGuideDialog(norravioGUI);
    dialog.open();
  }

  public void asyncOpenCrashGuideDialog() {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed()) {
          return;
        }
        CrashGuideDialog dialog = new CrashGuideDialog(norravioGUI);
        dialog.open();
      }
    });
  }

  public void asyncOpenConfigurationWindow() {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed()) {
          return;
        }
        syncOpenConfigWindow();
      }
    });
  }

  /**
   * The state check runs on the calling thread and throws IllegalStateException when a web-edit
   * window is already tracked, before anything is posted.
   */
  public void asyncOpenWebEditWindow(final WebEditFileInfo fileInfo, final String dataPath) {
    Preconditions.checkState(this.webEditWindow == null);
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed()) {
          return;
        }
        syncOpenWebEditWindow(fileInfo, dataPath);
      }
    });
  }

  public void asyncOpenWebEditWindow(final String url) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed()) {
          return;
        }
        syncOpenWebEditWindow(url);
      }
    });
  }

  /**
   * No disposal check here; openMainWindow always builds a window on the root shell.
   */
  public void asyncOpenMainWindow() {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        openMainWindow();
      }
    });
  }

  public void asyncOpenSyncFolderMngWindow(final long firstSelectionId) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed()) {
          return;
        }
        syncOpenSyncFolderMngWindow(firstSelectionId);
      }
    });
  }

  /**
   * The list must be non-null and non-empty. A notifier is raised for every new sandbox before the
   * disposal check, then one notify window is opened per sandbox while the shell is alive.
   */
  public void asyncOpenNewSyncFolderNotifyWindow(final List<SandboxInfo> newSandboxInfos) {
    Preconditions.checkNotNull(newSandboxInfos);
    Preconditions.checkArgument(!newSandboxInfos.isEmpty());

    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        // 发出系统通知
        for (SandboxInfo info : newSandboxInfos) {
          String name = info.getName();
          String title = Translations.getString("Common.tipsTitle");
          String msg =
              String.format(Translations.getString("NorravioGUI.others.newSyncFolderNotifyDesc"),
                  name);

          NativeOSHelper.instance().asyncShowNotifier(title, msg, NotifierLevel.NORMAL, null, 10);
        }

        if (norravioGUI.isDisposed()) {
          return;
        }

        for (SandboxInfo info : newSandboxInfos) {
          NewSyncFolderNotifyWindow newSyncFolderWin =
              new NewSyncFolderNotifyWindow(norravioGUI, info);
          newSyncFolderWin.open();
          newSyncFolderWin.layout();
          newSyncFolderWin.forceActive();
        }
      }
    });
  }

  /**
   * Opened in Resignin mode without a disposal check; the schema-upgrade worker calls it when the
   * server rejects the stored token.
   */
  public void asyncOpenSigninDialog() {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        SigninDialog signinDialog = new SigninDialog(norravioGUI, SigninDialog.OpenMode.Resignin);
        signinDialog.open();
      }
    });
  }

  /**
   * The title uses the folder name and the message its full local path. The critical notifier is
   * followed by a separately posted detail window.
   */
  public void asyncShowFolderMovedNotify(final NSSandbox sandbox) {
    Preconditions.checkNotNull(sandbox);

    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {

        String name = sandbox.getLocalAbsPath().getName();
        String path = sandbox.getLocalAbsPath().getAbsolutePath();
        String title =
            String.format(Translations.getString("NorravioGUI.others.folderMovedTitle"), name);
        String msg = String.format(Translations.getString("NorravioGUI.others.folderMovedMsg"), path);

        NativeOSHelper.instance().asyncShowNotifier(title, msg, NotifierLevel.CRITICAL, null, 10);
        asyncShowFolderMovedDetailDialog(sandbox);
      }
    });
  }

  /**
   * The task is posted through the main window itself, and it rechecks disposal because the window
   * may close before the task runs.
   */
  public void asyncRefreshMainWindowSyncStatus(final PicturesManager.NotifyIconType type,
      final String msg) {
    final MainWindow window = this.mainWindow;
    if (window != null) {
      GUIHelper.executeInUIThread(window, new Runnable() {
        @Override
        public void run() {
          if (window.isDisposed()) {
            return;
          }
          window.refreshWindowSyncStatus(type, msg);
        }
      });
    }
  }

  private void asyncShowFolderMovedDetailDialog(final NSSandbox sandbox) {
    Preconditions.checkNotNull(sandbox);

    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        FolderMovedDetailWindow window = new FolderMovedDetailWindow(norravioGUI, sandbox);
        window.open();
        window.forceActive();
      }
    });
  }

  /**
   * Needs the user to confirm. Every sandbox folder icon is reset to NORMAL, and the daemon is
   * told which account data to switch to and to restart. The || stops early, so a failed switch
   * notice skips the restart notice. The GUI then exits without stopping the daemon.
   */
  public void syncSwitchAccount() {
    String title = Translations.getString("Common.tipsTitle");
    String msg = Translations.getString("NorravioGUI.others.switchAccountMsg");
    int result = GUIHelper.messageBox(norravioGUI, title, msg, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
    if (result != SWT.OK) {
      return;
    }
    List<NSSandbox> allSandbox = NSSandboxContainer.instance().getAllSandboxeNames();
    for (NSSandbox sandbox : allSandbox) {
      NativeOSHelper.instance().asyncSetDirectoryIcon(EDirectoryIcon.NORMAL, sandbox.getLocalAbsPath());
    }
    DirectoryUtils.UserDataPath dataPath =
        DirectoryUtils.UserDataPath.fromAccount(RuntimeContext.getContext().getUserName(),
            EndPointMgr.instance().isPrivateServer());

    if (!notifySwitchAccount(dataPath) || !notifyRestart()) {
      logger_.warn("can't notify daemon");
    }
    syncExit(false);
  }

  /**
   * The unread count is queried on the calling thread; only the display update goes through the
   * main window's async method.
   */
  public void asyncNotifyMainFormUpdateRecentList() {
    final MainWindow tmp = mainWindow;
    if (tmp != null) {
      tmp.asyncUpdateEventCount(EventDAO.getUnreadCount());
    }
  }

  public void asyncNotifyMainFormUpdateSandbox() {
    final MainWindow tmp = mainWindow;
    if (tmp != null) {
      tmp.asyncUpdateSandbox();
    }
  }

  /**
   * Must run on the UI thread. The menu label switches to the opposite action, and the tray shows
   * the paused or syncing icon with a null balloon, so any current balloon stays. A critical
   * notifier is shown only when requested.
   */
  private void syncPauseSync(boolean isPause, boolean isShowNotify) {
    if (isPause) {
      menuPauseSyncItem.setText(Translations.getString("NorravioGUI.others.resumeSync"));
      refreshTrayItemAsync(null,
          Translations.getString("TrayItemRefresh.title.syncIsPausing"),
          PicturesManager.getNotifyIcon(PicturesManager.NotifyIconType.PAUSED));
      if (isShowNotify) {
        NativeOSHelper.instance().asyncShowNotifier(Translations.getString("TrayItemRefresh.title.syncIsPausing"),
            Translations.getString("TrayItemRefresh.msg.syncIsPausing"),
            NotifierLevel.CRITICAL, null, 10);
      }
      logger_.info("pause sync");
    } else {
      menuPauseSyncItem.setText(Translations.getString("NorravioGUI.others.pauseSync"));
      refreshTrayItemAsync(null,
          Translations.getString("TrayItemRefresh.title.syncIsResuming"),
          PicturesManager.getNotifyIcon(PicturesManager.NotifyIconType.SYNCING));
      if (isShowNotify) {
        NativeOSHelper.instance().asyncShowNotifier(Translations.getString("TrayItemRefresh.title.syncIsResuming"),
            Translations.getString("TrayItemRefresh.msg.syncIsResuming"),
            NotifierLevel.CRITICAL, null, 10);
      }
      logger_.info("resume sync");
    }
  }

  /**
   * The paused flag is set on the calling thread at once, so the sync side sees the change before
   * the UI catches up.
   */
  public void asyncPauseSync(final boolean isPause, final boolean isShowNotify) {
    RuntimeContext.getContext().setPaused(isPause);
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        syncPauseSync(isPause, isShowNotify);
      }
    });
  }

  public void asyncPauseSync(final boolean isPause) {
    asyncPauseSync(isPause, true);
  }

  public void asyncNotifyCannotMonitorSandbox(final List<String> notMonitoredRoots) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        // The message lists one unmonitored sandbox root per line after the translated heading.
        StringBuilder sb = new StringBuilder(
            Translations.getString("NorravioGUI.others.syncFoldersCannotMonitor")).append(
            System.lineSeparator());
        for (String root : notMonitoredRoots) {
          sb.append(root).append(System.lineSeparator());
        }
        GUIHelper.messageBox(norravioGUI, Translations.getString("Common.tipsTitle"), sb.toString());
      }
    });
  }

  public void asyncShowMessageBox(final String errMsg) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        GUIHelper.messageBox(norravioGUI, Translations.getString("Common.tipsTitle"), errMsg);
      }
    });
  }

  /**
   * Pause the synchronization thread and open the sync exception dialog
   */
  public void asyncPauseSyncAndShowSyncExceptionDialog(final String dir,
      final SyncExceptionDialog.SyncExceptionType etype) {
    // Sync is paused without waiting for the UI update, and the exception dialog opens on top of
    // the root shell.
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed()) {
          return;
        }
        asyncPauseSync(true);
        SyncExceptionDialog dialog = new SyncExceptionDialog(norravioGUI, dir, etype);
        dialog.open();
      }
    });
  }

  public void asyncOpenFileDownloadDialog(final NorravioPath nsPath, final String savePath,
      final long ver, final long size, final boolean openAfterDownload,
      final boolean byNsSyncShortcut) {
    // The window opens only when load() succeeds, so a failed load shows nothing here.
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed()) {
          return;
        }
        FileDownloadWindow dialog = new FileDownloadWindow(norravioGUI, nsPath, savePath, ver,
            size, openAfterDownload, byNsSyncShortcut);
        if (dialog.load()) {
          dialog.open();
          dialog.forceActive();
        }
      }
    });
  }

  /**
   * Logging starts first so that the uncaught-exception handler can log; any thread that dies
   * without catching an error ends the process with status -1. VERSION prints the version and
   * exits without creating any UI. Socket paths are stored in ConfigManager before the GUI starts.
   * A parse error prints the reason and the usage text, then exits with -1.
   */
  public static void main(String[] args) {
    LogUtil.init();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        logger_.fatal(LogUtil.throwableToString("Uncaught exception", e));
        System.exit(-1);
      }
    });
    try {
      StartParameters params = consumeStartParameters(args);
      if (params.hasParam(ParamName.VERSION)) {
        System.out.println(ConfigManager.instance().getVersion());
        return;
      }
      if (params.hasParam(ParamName.PATH_TO_JAVA_SERVER_SOCKET)) {
        ConfigManager.instance().setParam("osx.java.unixdomain.path",
            params.getJavaServerSocketPath());
      }
      if (params.hasParam(ParamName.PATH_TO_COCOA_SERVER_SOCKET)) {
        ConfigManager.instance().setParam("osx.cocoa.unixdomain.path",
            params.getCocoaServerSocketPath());
      }
      if (params.hasParam(ParamName.DELAY_LAUNCH)) {
        // The delay is given in seconds: 30 sleeps 30000 ms. Zero or negative values skip the
        // wait.
        long num = params.getLaunchDelayParam();
        if (num > 0) {
          logger_.info("Delay launch : " + num + " seconds");
          try {
            Thread.sleep(num * 1000);
          } catch (InterruptedException e1) {
            // ignore it
          }
        }
      }
      // The first instance() call builds the singleton, whose Display is created on this thread,
      // so the main thread becomes the SWT UI thread and stays inside open() until exit.
      instance().open(params);
    } catch (ParseException e) {
      System.err.println("Parsing failed.  Reason: " + LogUtil.throwableToString(e));
      printHelpMessage();
      System.exit(-1);
    }
  }

  /**
   * The error box must be dismissed first; then the help page opens and the client exits, stopping
   * the daemon too.
   */
  public void asyncShowNotifyWatchLimitMsgAndExit() {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        GUIHelper.messageBox(
            norravioGUI,
            Translations.getString("Common.tipsTitle"),
            Translations.getString("NorravioGUI.others.inotifyWatchesLimit"),
            SWT.OK | SWT.ICON_ERROR);
        asyncOpenUrlAndExit("http://help.client-docs.example/?p=3070");
      }
    });
  }

  /**
   * Runs off the UI thread so that the synchronous URL open does not block events, and exit is
   * requested only after the open call returns.
   */
  private void asyncOpenUrlAndExit(final String fileOrURL) {
    Runnable task = new Runnable() {

      @Override
      public void run() {
        NativeOSHelper.instance().syncOpenFileOrURL(fileOrURL);
        NorravioGUI.this.asyncExit(true);
      }
    };
    BackgroundExecutor.instance().execute(task);
  }

  /**
   * Resolves the share key to its sandbox id, magic and path in a LoadingDialog. Network failures
   * show a message box, and other errors become FatalException. The relative path is appended to
   * the object's path before openLocalFile runs with alerts on.
   */
  public void asyncOpenLocalFile(final String pubKey, final String relPath) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        LoadingDialog loadingDialog = new LoadingDialog(norravioGUI);
        loadingDialog.setWorkListener(new Listener() {
          @Override
          public void handleEvent(Event event) {
            try {
              event.data = NorravioRequestHelper.getWebPubObjectByKey(pubKey);
            } catch (Exception e) {
              event.data = e;
            }
          }
        });
        loadingDialog.setCompletedListener(new Listener() {
          @Override
          public void handleEvent(Event event) {
            if (norravioGUI.isDisposed()) {
              return;
            }
            Object data = event.data;
            if (data instanceof Exception) {
              if (data instanceof RemoteException || data instanceof RequestException) {
                logger_.info("open local file failed", (Exception) data);
                GUIHelper.messageBox(norravioGUI,
                    Translations.getString("Common.failedToConnectServer"));
              } else {
                throw new FatalException((Exception) data);
              }
              return;
            }
            WebPubObjectBean pubObject = (WebPubObjectBean) data;
            File fulPath = new File(pubObject.path, relPath);
            openLocalFile(pubObject.id, pubObject.magic, fulPath.getPath(), true);
          }
        });
        loadingDialog.run(null);
      }
    });
  }

  /**
   * Returns false, optionally after a message box, when the sandbox is not registered locally or
   * its magic differs. A target that does not exist, or that is neither a file nor a folder, opens
   * its parent folder instead. Both opening cases return true.
   */
  public boolean openLocalFile(long id, long magic, String path, boolean showAlert) {
    NSSandboxContext sandboxCtx = NSSandboxContainer.instance().getByID(id);
    if (sandboxCtx == null || sandboxCtx.getName().getMagic() != magic) {
      if (showAlert) {
        GUIHelper.messageBox(norravioGUI, Translations.getString("Common.tipsTitle"),
            Translations.getString("NorravioGUI.others.syncFolderNotSyncedToYourDisk"),
            SWT.OK);
      }
      return false;
    }

    NorravioPath nsPath = NorravioPath.fromNorravioPath(sandboxCtx.getName(), path);
    File file = nsPath.toAbsolutePath();
    if (!file.exists() || (!file.isFile() && !file.isDirectory())) {
      logger_.info("file not exist, open containing folder instead " + file.getPath());
      NativeOSHelper.instance().asyncOpenFileOrURL(file.getParent());
    } else {
      NativeOSHelper.instance().asyncOpenFileWithApp(file.getAbsolutePath());
    }
    return true;
  }

  /**
   * Safe to call repeatedly: a running server is kept. On OS X it listens on the configured
   * unix-domain path, Linux needs nothing, and any other platform throws FatalException.
   */
  private synchronized void startSimpleShellExtServer() {
    if (simpleShellExtServer_ != null) {
      return;
    }
    if (Platform.isOSX()) {
      simpleShellExtServer_ =
          new OSXShellSimpleExtServer(ConfigManager.instance().getOsxJavaUnixDomainPath());
      simpleShellExtServer_.start();
    } else if (Platform.isLinux()) {
      // nothing to start on Linux
    } else {
      throw new FatalException("We didn't implement ShellExtRequestServer on other platforms");
    }
  }

  /**
   * Stops the server if one was started and clears the field, so a later startSimpleShellExtServer
   * can create a new one.
   */
  public synchronized void shutdownSimpleShellExtServer() {
    if (simpleShellExtServer_ != null) {
      simpleShellExtServer_.shutdownServer();
      simpleShellExtServer_ = null;
    }
  }
}
