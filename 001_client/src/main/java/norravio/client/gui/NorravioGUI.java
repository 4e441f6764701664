/*
 * Starts and runs the desktop client. main parses the start parameters and hands them to the
 * singleton's open. open takes a single-instance file lock, builds the tray menu, and then chooses
 * between a stored login, an account picker and the welcome wizard before running the SWT event
 * loop until the hidden root shell is disposed. After a login, startup continues as a chain: a
 * background schema upgrade, then on the UI thread the optional ignore-path and home migration
 * steps, then initFinished, which enables the tray menu and starts the upgrade and sync threads on
 * a background task. The async methods are entry points for other threads: they post work onto the
 * UI thread, skip it once the root shell is disposed, and track each open window in a field that
 * the window's close listener resets to null.
 */
package norravio.client.gui;

import static norravio.client.common.DirectoryUtils.NORRAVIO_DB_FILE;
import static norravio.client.common.DirectoryUtils.NORRAVIO_TMP_DIR;
import static norravio.client.common.DirectoryUtils.deleteUserData;
import static norravio.client.common.DirectoryUtils.getOtherUsers;
import static norravio.client.common.DirectoryUtils.switchFromUser;
import static norravio.client.helper.StartParamsHelper.buildCmdOptions;
import static norravio.client.helper.StartParamsHelper.consumeStartParameters;
import static norravio.client.helper.StartParamsHelper.ParamName.DELAY_LAUNCH;
import static norravio.client.helper.StartParamsHelper.ParamName.PATH_TO_COCOA_SERVER_SOCKET;
import static norravio.client.helper.StartParamsHelper.ParamName.PATH_TO_JAVA_SERVER_SOCKET;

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
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;

import norravio.client.DAO.EventDAO;
import norravio.client.DAO.EventDb;
import norravio.client.DAO.LockedFileDAO;
import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.DAO.NorravioObjectDAO.UpdateSchemaHelper;
import norravio.client.DAO.Property;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.ConfigManager;
import norravio.client.common.DirectoryUtils.UserDataPath;
import norravio.client.common.IOUtils;
import norravio.client.common.IgnorePathList;
import norravio.client.common.LogUtil;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.Platform;
import norravio.client.common.WebACL.ACL;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.EndPointMgr;
import norravio.client.connection.NorravioNetManager;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.RuntimeContext;
import norravio.client.exe.SyncThread;
import norravio.client.gui.PicturesManager.NotifyIconType;
import norravio.client.gui.UploadFilesWindow.UploadFileInfo;
import norravio.client.gui.UploadFilesWindow.UploadFiles;
import norravio.client.gui.UserSelecterDialog.Choice;
import norravio.client.gui.contextmenu.FileHistoryWindow;
import norravio.client.gui.contextmenu.PubByEmailWindow;
import norravio.client.gui.contextmenu.PubByLinkWindow;
import norravio.client.gui.contextmenu.PublishedObjectInfo;
import norravio.client.gui.foldermoved.FolderMovedDetailWindow;
import norravio.client.gui.ui.LoadingDialog;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean;
import norravio.client.helper.NorravioRequestHelper.WebPubObjectBean;
import norravio.client.helper.StartParamsHelper;
import norravio.client.helper.StartParamsHelper.HomeMigrationParam;
import norravio.client.helper.StartParamsHelper.IgnorePathListParam;
import norravio.client.helper.StartParamsHelper.ParamName;
import norravio.client.helper.StartParamsHelper.StartParameters;
import norravio.client.helper.WebUrlHelper;
import norravio.client.helper.webedit.WebEditFileInfo;
import norravio.client.helper.webedit.WebEditFiles;
import norravio.client.nativeos.EDirectoryIcon;
import norravio.client.nativeos.EObjectStatus;
import norravio.client.nativeos.LinuxShellExtServer;
import norravio.client.nativeos.NativeOSHelper;
import norravio.client.nativeos.NativeOSHelper.ObjectState;
import norravio.client.nativeos.OSXShellExtServer;
import norravio.client.nativeos.ShellExtRequestServer;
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
 * Only one instance exists: the constructor is private and the instance comes from instance().
 * Most window fields below are touched only on the UI thread, except the two thread fields, which
 * are guarded by this object's monitor.
 */
public final class NorravioGUI {
  private static final Logger logger_ = Logger.getLogger(NorravioGUI.class);

  /**
   * Name of the file in the temp directory that lockFile locks; holding the OS lock on it is what
   * marks a client as running.
   */
  private static final String LOCK_FILE_NAME = "norravio.flock";
  /**
   * open treats startup as failed when the RESTART count exceeds this value, so a count of 4
   * triggers failure mode and a count of 3 does not.
   */
  private static final int MAX_RESTART_IN_TEN_MINUTES = 3;
  /**
   * Number of events passed to EventDAO.cleanEvents by initDatabase on each start, once the event
   * database has been shown to be readable.
   */
  private static final int MAX_EVENTS_NUM = 5000;

  /**
   * Hidden root shell. It is the parent of every window and dialog opened here and the target for
   * UI-thread posting, and its disposal ends the event loop in open and makes queued async tasks
   * return early.
   */
  private final Shell norravioGUI;
  /**
   * Stays null until initTrayItem runs, and stays null for good when the platform has no system
   * tray; activateTrayItem and refreshTrayItemSync both check for that.
   */
  private TrayItem trayItem;
  private PubByLinkWindow pubByLinkWindow;
  private PubByEmailWindow pubByEmailWindow;
  private ConfigurationWindow configurationWindow;
  private SyncFolderMngWindow syncFolderMngWindow;
  private InviteFriendsSyncFolderWizardWindow inviteFriendsSyncFolderWizardWindow;
  private PrivateSyncFolderWizardWindow privateSyncFolderWizardWindow;
  private GuideWindow guideWindow;
  private FileHistoryWindow fileHistoryWindow;
  private WebEditWindow webEditWindow;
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
  private Menu trayMenu;
  /**
   * Set by startShellExtServer to the macOS or Linux implementation, depending on the platform.
   */
  private ShellExtRequestServer shellExtServer_;

  /**
   * Lazy holder: the instance, and with it the SWT display, is created on the first call to
   * instance(). SWT makes the thread that creates the display its UI thread, so main calls
   * instance() on the thread that later runs the event loop.
   */
  private static final class Holder {
    // There is no synchronization involved, class initialization guarantees safety
    public static final NorravioGUI instance_ = new NorravioGUI();
  }

  public static NorravioGUI instance() {
    return Holder.instance_;
  }

  /**
   * Set by open from the stored credentials, and set to true by initFinished before the sync
   * thread starts; other threads read it through getHasUserlogined.
   */
  private AtomicBoolean hasUserLogined_ = new AtomicBoolean();

  /**
   * Created once by initFinished under this object's monitor; a second creation attempt throws
   * FatalException.
   */
  @GuardedBy("this")
  private SyncThread syncThread_;

  /**
   * Created once by startUpgradeThread, which is synchronized on this object; calling it a second
   * time throws FatalException.
   */
  @GuardedBy("this")
  private UpgradeThread upgradeThread_;

  public boolean getHasUserlogined() {
    return hasUserLogined_.get();
  }

  public void setHasUserLogined(boolean loggedIn) {
    hasUserLogined_.set(loggedIn);
  }

  /**
   * Prevent outside instantiation.
   */
  private NorravioGUI() {
    // The app name has to be set before Display.getDefault creates the display, so this call must
    // stay ahead of the display and shell creation.
    fixTrayIconInUbuntu();
    Display display = Display.getDefault();
    norravioGUI = new Shell(display);
    // Closing the root shell also releases the images, fonts and colors cached by
    // SWTResourceManager, since the whole UI is ending.
    norravioGUI.addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        SWTResourceManager.dispose();
      }
    });
    logger_.info("current norravio version is " + ConfigManager.instance().getVersion());
  }

  private static void fixTrayIconInUbuntu() {
    // Only Linux gets the fixed display app name; on the other platforms the default name is kept.
    if (!Platform.isLinux()) {
      return;
    }
    String ubuntuWhiteListName = "JavaEmbeddedFrame";
    Display.setAppName(ubuntuWhiteListName);
  }

  /**
   * Callable from any thread: it posts syncExit to the UI thread and does nothing when the root
   * shell is already disposed. The flag passes straight through to NativeOSHelper and says whether
   * the daemon should stop too.
   */
  public void asyncExit(boolean exitPyDaemon) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed())
          return;

        syncExit(exitPyDaemon);
      }
    });
  }

  /**
   * Must run on the UI thread. The native helper is told to exit first, and then the root shell is
   * closed, which disposes it and lets the event loop in open finish. Switching accounts passes
   * false so that the daemon keeps running.
   */
  void syncExit(boolean exitPyDaemon) {
    NativeOSHelper.instance().syncExit(exitPyDaemon);
    norravioGUI.close();
  }

  /**
   * Shares its monitor with the sync-thread block in initFinished. The null check and the
   * assignment happen together under that lock, so only the first call starts a thread.
   */
  private synchronized void startUpgradeThread() {
    if (upgradeThread_ == null) {
      upgradeThread_ = new UpgradeThread();
      upgradeThread_.start();
    } else {
      throw new FatalException("You can not start the upgrade thread twice");
    }
  }

  /**
   * Runs on the UI thread when the UI becomes usable. It makes a click on the tray icon open the
   * main window and enables the items that initTrayItem created disabled. Without a tray, none of
   * those menu items were created, so the early return also keeps the loop off null items.
   */
  private void activateTrayItem() {
    if (trayItem == null) {
      return;
    }
    trayItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        openMainWindow();
      }
    });

    // Exit and User guide are enabled from the start and are not listed here. The two sync-folder
    // sub-items are reached only through menuSyncFolderItem's cascade.
    for (MenuItem item : new MenuItem[] { menuAccessWebItem, menuConfigItem, menuSyncFolderItem,
        menuPauseSyncItem, menuMainItem, menuNewSharedSyncFolderItem, menuSwitchAccountItem }) {
      item.setEnabled(true);
    }
  }

  private MainWindow mainWindow;

  /**
   * Builds the main window on the first call and afterwards only brings it forward. The close
   * listener clears the field, so the next call after a close builds a fresh window.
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

    // If the window was already closed by the time open returned, its close listener has reset the
    // field, and forceActive is skipped.
    if (mainWindow == null)
      return;

    mainWindow.forceActive();
  }

  /**
   * Runs on the background task started by initFinished. It compares the version stored under
   * config/app_version with the running version. When nothing is stored or the two differ, it
   * saves the running version, re-enables auto start and shows an upgrade notice, so the notice
   * appears once per version change. For example, a stored "2.0" with a running "2.1" saves "2.1"
   * and notifies, and the next start with "2.1" does nothing.
   */
  void checkUpgradeState() {
    Property prop = PropertyDAO.get(NorravioDb.instance(), "config", "app_version");
    String ver = ConfigManager.instance().getVersion();
    if (prop == null || !prop.getValue().equals(ver)) {
      PropertyDAO.save(NorravioDb.instance(), "config", "app_version", ver);

      String title = Translations.getString("NorravioGUI.upgradenotify.title");
      String desc = Translations.getString("NorravioGUI.upgradenotify.desc");
      String url = "http://help.example/?p=1419";
      NativeOSHelper.instance().enableAutoStart();
      NativeOSHelper.instance().asyncShowNotifier(title, desc, NativeOSHelper.NotifierLevel.NORMAL,
          url, 10);
    }
  }

  /**
   * Called on the UI thread, either from processStartParamAndStart or from the migration
   * completion callback, so that activateTrayItem can touch widgets. The remaining steps run in
   * order on the background executor: version check, login flag, database maintenance, proxy,
   * upgrade thread, sync thread, tray refresher, and resumed uploads.
   */
  void initFinished() {
    // Now the UI is usable
    activateTrayItem();

    Runnable task = new Runnable() {

      @Override
      public void run() {
        checkUpgradeState();

        try {
          // setHasUserLogined(true) should occur before starting the synchronization thread
          setHasUserLogined(true);
          // Database maintenance and proxy loading finish before either worker thread is started.
          initDatabase();
          NorravioNetManager.initProxyFromDB();
          startUpgradeThread();

          // The sync thread is created inside the same monitor that startUpgradeThread uses, so
          // the check and the creation are atomic and a second initFinished run throws instead of
          // starting another thread.
          synchronized (NorravioGUI.this) {
            if (syncThread_ != null) {
              throw new FatalException("You can not start the synchronize thread twice");
            }
            syncThread_ = new SyncThread();
            syncThread_.start();
          }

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
   * Runs on the background task. For each recorded upload whose source path still exists, it posts
   * a separate UploadFilesWindow to the UI thread. Entries whose source is gone are logged and
   * skipped.
   */
  private void resumeUploadFiles() {
    UploadFiles files = UploadFilesWindow.UploadFiles.getInstance();

    for (final UploadFileInfo fileToUpload : files.getAll()) {
      Path path = Paths.get(fileToUpload.srcPath);
      if (!Files.exists(path)) {
        logger_.info("file or dir not found, abort to upload: " + fileToUpload.srcPath);
        continue;
      }
      GUIHelper.executeInUIThread(norravioGUI, new Runnable() {

        @Override
        public void run() {
          if (norravioGUI.isDisposed())
            return;

          (new UploadFilesWindow(norravioGUI, fileToUpload)).open();
        }
      });
    }
  }

  /**
   * The main database is vacuumed first if it asks for it. Reading the maximum event id is used as
   * a probe of the event database: any exception there overwrites that database and returns early,
   * skipping cleanup and vacuum. Otherwise the events are trimmed to MAX_EVENTS_NUM before the
   * vacuum check, so that the vacuum can reclaim the space the deletions freed.
   */
  private void initDatabase() {
    if (NorravioDb.instance().shouldVacuum()) {
      NorravioDb.instance().vacuumDBFile();
    }

    try {
      EventDAO.getMaxId();
    } catch (Exception e) {
      logger_.warn("The event db is corrupted? let's rebuild it", e);
      EventDb.instance().overwriteDatabase();
      return;
    }
    EventDAO.cleanEvents(MAX_EVENTS_NUM);
    if (EventDb.instance().shouldVacuum()) {
      EventDb.instance().vacuumDBFile();
    }
  }

  /**
   * Runs on the UI thread. The tray shows the migrating state and Exit is disabled, then
   * MigrateNorravioHome runs on the background executor. Its callback hops back to the UI thread
   * to restore Exit and call initFinished, so syncing starts only after the migration has
   * completed.
   */
  private void migrateNorravioHome(HomeMigrationParam param) {
    final NSSandbox sandbox = new NSSandbox(param.getSandbox());
    final String newRoot = param.getNewRootDir();

    notifyMigrationStart();
    Runnable completeCB = new Runnable() {
      @Override
      public void run() {
        // Called once the migration has completed
        GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
          @Override
          public void run() {
            if (norravioGUI.isDisposed())
              return;

            try {
              notifyMigrationComplete();
              initFinished();
            } catch (Throwable e) {
              // A failure while restoring the tray or running initFinished after migration ends
              // the process, the same way as a failure inside initFinished itself.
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
   * Return true if the client has restarted more than MAX_RESTART_IN_TEN_MINUTES times.
   */
  private boolean meetsFailure(StartParameters params) {
    // Failure mode applies only when a RESTART count was passed in; without the parameter the
    // method always returns false.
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
   * Runs on the thread that created the display and blocks in the event loop at the end until the
   * root shell is disposed. Several branches return early after syncExit or after the root shell
   * has been closed.
   */
  private void open(final StartParameters params) {
    GUIHelper.init(params.hasParam(ParamName.RETINA), params.hasParam(ParamName.DARK_SYSTEM_BAR));
    createContents();
    // Another process holds the lock. Closing the root shell here means main returns without a
    // tray, a server or any login work.
    if (singleInstance() == false) {
      // ensure we exit smoothly
      norravioGUI.close();
      return;
    }
    // The tray is built before the failure check so that failure mode can show its state in the
    // tray icon.
    initTrayItem();

    // In failure mode the tray shows the problem and the crash guide opens. Only the proxy and the
    // upgrade thread start; login, the shell-extension server and syncing are skipped, and the
    // event loop keeps the tray alive. Errors here are logged rather than ending the process.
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
      if (params.hasParam(ParamName.SWITCH_ACCOUNT)) {
        // The account being switched away from is decoded from the start parameter. The switch
        // happens before hasUserLogined below reads the database file.
        UserDataPath dataPath = UserDataPath.fromEncodedName(params.getSwitchAccountParam());
        switchFromUser(dataPath);
      }

      // The shell-extension server starts before the login decision, so it also runs while the
      // picker or the welcome wizard is showing. On platforms other than macOS and Linux this
      // throws FatalException.
      startShellExtServer();
      WebEditFiles.instance().resumeWebEditFiles();

      // True only when the account came from the picker; it triggers the switch-success notice in
      // the Selected branch.
      boolean hasSelectUser = false;
      Choice result;
      // read user login info from database
      if (hasUserLogined()) {
        setHasUserLogined(true);
        result = Choice.Selected;
      } else {
        setHasUserLogined(false);

        // With no complete stored login, the data of other accounts decides the path. If there is
        // none, a new login is needed. Otherwise the current database and user data are deleted,
        // and the picker's choice becomes the result.
        List<UserDataPath> otherUsers = getOtherUsers();
        if (otherUsers.isEmpty()) {
          // there is no logged-in account
          result = Choice.New;
        } else {
          if (NORRAVIO_DB_FILE.exists()) {
            NorravioDb.instance().deleteNorravioDatabase();
          }
          deleteUserData();

          hasSelectUser = true;
          // there are logged-in account, one of them will be selected
          result = (new UserSelecterDialog(norravioGUI, SWT.DIALOG_TRIM, otherUsers)).open();
        }
      }

      // Selected continues startup with the stored account, New opens the welcome wizard, and
      // Cancel exits and stops the daemon as well.
      switch (result) {
      case Selected: {
        // Builds that are not enterprise builds refuse a private server: after the message the
        // client exits with the daemon, and the return skips the event loop because the root shell
        // is already closed.
        if (!ConfigManager.instance().isEnterprise() && EndPointMgr.instance().isPrivateServer()) {
          GUIHelper.messageBox(norravioGUI,
              Translations.getString("NorravioGUI.others.cannotUseInPublicRelease"));
          syncExit(true);
          return;
        }
        RuntimeContext.getContext().init();
        // Returns at once. The schema upgrade and the rest of startup continue on a background
        // thread while the event loop below starts.
        upgradeDBSchemaBeforeStart(params);
        logger_.info("Current logged-in account is: "
            + RuntimeContext.getContext().getUserName());
        if (hasSelectUser) {
          NativeOSHelper.instance().asyncShowNotifier(
              Translations.getString("NorravioGUI.others.switchAccountSuccess.title"),
              String.format(
                  Translations.getString("NorravioGUI.others.switchAccountSuccess.msg"),
                  RuntimeContext.getContext().getUserName()),
              NativeOSHelper.NotifierLevel.NORMAL, null,
              10);
        }
        break;
      }
      case New:
        // A database is created only when the file is missing, so an existing file is left in
        // place before the welcome wizard opens.
        if (!NORRAVIO_DB_FILE.exists()) {
          NorravioDb.instance().overwriteDatabase();
        }
        WelcomeWizardPage welcomePage = new WelcomeWizardPage(norravioGUI);
        {
          welcomePage.open();
          welcomePage.layout();
          welcomePage.setActive();
        }
        break;
      case Cancel:
        syncExit(true);
        return;
      default:
        // Guards against Choice values that this switch does not handle.
        throw new IllegalStateException("unhandled result: " + result);
      }
    }

    // Standard SWT loop: it dispatches pending events, sleeps when there are none, and ends once
    // syncExit or a duplicate-instance close disposes the root shell.
    Display display = norravioGUI.getDisplay();
    while (!norravioGUI.isDisposed()) {
      if (!display.readAndDispatch())
        display.sleep();
    }
  }

  /**
   * Runs schema upgrades off the UI thread, object table first, then the locked-file table. When
   * both are done it posts processStartParamAndStart to the UI thread, unless the root shell was
   * disposed meanwhile.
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
            if (norravioGUI.isDisposed())
              return;
            processStartParamAndStart(params);
          }
        });
      }

      // The object-table upgrade asks this helper for the default sync folder, built for the given
      // local root; the helper keeps querying the server until it gets one.
      private void upgradeNorravioObjectDAO() {
        NorravioObjectDAO.upgradeSchema(new UpdateSchemaHelper() {
          @Override
          public NSSandbox getDefaultSandbox(File localRootPath) {
            // Retry loop that returns only with a default sandbox. A RemoteException waits 5
            // seconds and retries. An unauthorized request opens sign-in and waits 12 hours, or
            // less if interrupted, before retrying. Any other RequestException is rethrown, and a
            // server answer with no sandbox marked default throws FatalException.
            while (true) {
              try {
                UserInfoBean userInfo = NorravioRequestHelper.getUserInfo();
                for (SandboxInfoBean info : userInfo.sandboxes) {
                  if (info.isDefault) {
                    return new NSSandbox(info.sandboxId, info.magic, localRootPath);
                  }
                }
                throw new FatalException("No default sync folder is returned by the server?");
              } catch (RemoteException e) {
                logger_
                    .info("Connection problem when try to query the default sandbox info", e);
                try {
                  // An interrupt only cuts the 5-second wait short; sleep clears the interrupt
                  // status when it throws, so the next attempt proceeds normally.
                  Thread.sleep(TimeUnit.SECONDS.toMillis(5));
                } catch (InterruptedException e1) {
                  // Just continue
                }
              } catch (RequestException e) {
                logger_.info("Request exception", e);
                if (e.isUnthorized()) {
                  // The sign-in dialog opens asynchronously on the UI thread while this background
                  // thread sleeps for TimeUnit.HOURS.toMillis(12), which is 43,200,000 ms, before
                  // asking the server again.
                  NorravioGUI.instance().asyncOpenSigninDialog();
                  try {
                    Thread.sleep(TimeUnit.HOURS.toMillis(12));
                    continue;
                  } catch (InterruptedException e1) {
                    // Just continue
                    continue;
                  }
                }
                // Unknown request exception
                throw e;
              }
            }

          }
        });
      }
    };
    BackgroundExecutor.instance().execute(task);
  }

  /**
   * Runs on the UI thread. Ignore paths are stored before migration or syncing begins. Then
   * exactly one of the two paths runs: migration, which calls initFinished from its callback, or
   * initFinished directly.
   */
  private void processStartParamAndStart(StartParameters params) {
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
   * The sandbox context is looked up by the list's sandbox and throws if it is not registered. The
   * list is saved, every ignored path's records are deleted recursively, and the sandbox's stored
   * eventid_checkpoint property is removed.
   */
  private void setIgnorePath(IgnorePathListParam param) {
    IgnorePathList list = param.toIgnorePath();
    NSSandboxContext cxt = NSSandboxContainer.instance().getOrThrow(list.getSandbox());
    cxt.getIgnorePathList().save(list);

    for (NorravioPath nsPath : list.getPaths()) {
      NorravioObjectDAO.deleteRecursively(nsPath);
    }

    PropertyDAO.delete(NorravioDb.instance(), cxt.getConfigTableName(), "eventid_checkpoint");
  }

  /**
   * Builds the tray icon and popup menu in this order: Exit, Open main panel, sync-folder cascade
   * (new personal folder, manager), new shared folder, pause, Preferences, Switch account,
   * website, and User guide, with separators between groups. Most items start disabled until
   * activateTrayItem runs. Without a system tray the method returns and every item field stays
   * null.
   */
  private void initTrayItem() {
    if (trayItem != null) {
      logger_.warn("Tray item has been started. You should not start it twice");
    }
    final Tray tray = norravioGUI.getDisplay().getSystemTray();
    if (tray == null) {
      logger_.warn("There is no system tray, we will not create the tray item");
      return;
    }

    trayItem = new TrayItem(tray, SWT.NONE);
    trayItem.setImage(PicturesManager.getNotifyIcon(PicturesManager.NotifyIconType.NORMAL));
    trayMenu = new Menu(norravioGUI, SWT.POP_UP);
    // A single popup menu is reused; each MenuDetect event on the tray icon only makes it visible.
    trayItem.addListener(SWT.MenuDetect, new Listener() {
      @Override
      public void handleEvent(Event event) {
        trayMenu.setVisible(true);
      }
    });

    // exit
    menuExitItem = new MenuItem(trayMenu, SWT.PUSH);
    menuExitItem.setText(Translations.getString("NorravioGUI.others.exit"));
    menuExitItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // We will stop the python daemon when we exit
        syncExit(true);
      }

    });

    // main panel
    menuMainItem = new MenuItem(trayMenu, SWT.PUSH);
    menuMainItem.setText(Translations.getString("NorravioGUI.others.openMainPanel"));
    menuMainItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        openMainWindow();
      }
    });
    menuMainItem.setEnabled(false);

    new MenuItem(trayMenu, SWT.SEPARATOR);

    // synchronize folder
    menuSyncFolderItem = new MenuItem(trayMenu, SWT.CASCADE);
    menuSyncFolderItem.setText(Translations.getString("NorravioGUI.others.syncFolders"));
    menuSyncFolderItem.setEnabled(false);
    {
      Menu syncFolderMenu = new Menu(trayMenu);
      menuSyncFolderItem.setMenu(syncFolderMenu);

      menuNewPersonalSyncFolderItem = new MenuItem(syncFolderMenu, SWT.PUSH);
      menuNewPersonalSyncFolderItem.setText(Translations
          .getString("NorravioGUI.others.newPersonalSyncFolder"));
      menuNewPersonalSyncFolderItem.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          // A null path with drag-and-drop set opens the private-folder wizard in drag-and-drop
          // mode.
          syncCreatePrivateSyncFolder(null, true);
        }
      });

      menuSyncFolderManagerItem = new MenuItem(syncFolderMenu, SWT.PUSH);
      menuSyncFolderManagerItem.setText(Translations
          .getString("NorravioGUI.others.syncFolderManager"));
      menuSyncFolderManagerItem.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          syncOpenSyncFolderMngWindow(-1);
        }
      });
    }

    menuNewSharedSyncFolderItem = new MenuItem(trayMenu, SWT.PUSH);
    menuNewSharedSyncFolderItem.setEnabled(false);
    menuNewSharedSyncFolderItem.setText(Translations
        .getString("NorravioGUI.others.newSharedSyncFolder"));
    menuNewSharedSyncFolderItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // No sandbox and no path, with drag-and-drop set, so syncInviteFriendsToSync builds the
        // drag-and-drop wizard.
        syncInviteFriendsToSync(null, null, true);
      }
    });

    // pause synchronization
    menuPauseSyncItem = new MenuItem(trayMenu, SWT.PUSH);
    menuPauseSyncItem.setText(Translations.getString("NorravioGUI.others.pauseSync"));
    menuPauseSyncItem.setEnabled(false);
    menuPauseSyncItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Reads the current pause state and requests its opposite, so the same item both pauses
        // and resumes; asyncPauseSync also swaps the item's label.
        asyncPauseSync(!RuntimeContext.getContext().isPaused());
      }
    });

    new MenuItem(trayMenu, SWT.SEPARATOR);

    // configuration
    menuConfigItem = new MenuItem(trayMenu, SWT.PUSH);
    menuConfigItem.setText(Translations.getString("NorravioGUI.others.preferences"));
    menuConfigItem.setEnabled(false);
    menuConfigItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        syncOpenConfigWindow();
      }
    });

    // switch account
    menuSwitchAccountItem = new MenuItem(trayMenu, SWT.PUSH);
    menuSwitchAccountItem.setText(Translations.getString("NorravioGUI.others.switchAccount"));
    menuSwitchAccountItem.setEnabled(false);
    menuSwitchAccountItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        syncSwitchAccount();
      }
    });

    new MenuItem(trayMenu, SWT.SEPARATOR);

    // open web
    menuAccessWebItem = new MenuItem(trayMenu, SWT.PUSH);
    menuAccessWebItem.setText(Translations.getString("NorravioGUI.others.openWebsite"));
    menuAccessWebItem.setEnabled(false);
    menuAccessWebItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        NativeOSHelper.instance().asyncOpenFileOrURL(WebUrlHelper.getBrowseFileUrl());
      }
    });

    // user guide
    MenuItem userGuideItem = new MenuItem(trayMenu, SWT.PUSH);
    userGuideItem.setText(Translations.getString("NorravioGUI.others.userGuide"));
    userGuideItem.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        syncOpenUserGuide();
      }
    });
  }

  /**
   * Create contents of the GUI.
   * 
   */
  protected void createContents() {
    // Size and title of the root shell. This class never calls open on it, so the shell serves
    // only as a parent and posting target.
    norravioGUI.setSize(450, 300);
    norravioGUI.setText(Translations.getString("NorravioGUI.others.norravioClient"));
  }

  /**
   * A login counts as stored only when the database file exists and config holds user_name, token
   * and machine_name. If any of the three is missing, the result is false and open falls through
   * to the picker or a new login. Any exception while reading overwrites the database and also
   * returns false.
   */
  private boolean hasUserLogined() {
    File dbFile = NORRAVIO_DB_FILE;
    if (!dbFile.exists()) {
      return false;
    }

    try {
      Property userName = PropertyDAO.get(NorravioDb.instance(), "config", "user_name");
      Property token = PropertyDAO.get(NorravioDb.instance(), "config", "token");
      Property machineName = PropertyDAO.get(NorravioDb.instance(), "config", "machine_name");
      boolean hasUser = (userName != null && token != null && machineName != null);
      return hasUser;
    } catch (Exception e) {
      logger_.error("The sqlite DB is corrupted? Let's rebuild it", e);
      NorravioDb.instance().overwriteDatabase();
    }
    return false;
  }

  /**
   * Keeps the acquired lock so that the shutdown hook in singleInstance can release it and close
   * its channel.
   */
  private static final class FileLockRecord {
    FileLock lock_;

    public FileLockRecord(FileLock lock) {
      lock_ = lock;
    }
  }

  /**
   * Opens the lock file through a FileOutputStream and tries a non-blocking lock. A null from
   * tryLock means another process holds the lock. OverlappingFileLockException means this JVM
   * already holds one. Both cases return null, and open reads that as another instance running.
   * Failing to create or lock the file throws FatalException.
   */
  private FileLockRecord lockFile() {
    File file = new File(NORRAVIO_TMP_DIR, LOCK_FILE_NAME);

    FileOutputStream oStream = null;
    try {
      oStream = new FileOutputStream(file);
      FileChannel fc = oStream.getChannel();
      FileLock lock = fc.tryLock();
      if (lock == null) {
        return null;
      }

      // keep the stream open, closing it would release the lock
      oStream = null;
      return new FileLockRecord(lock);
    } catch (FileNotFoundException e) {
      throw new FatalException("Why not create the lock file", e);
    } catch (OverlappingFileLockException e) {
      return null;
    } catch (IOException e) {
      throw new FatalException("Exception when we are going to lock the file", e);
    } finally {
      // The stream is still non-null only on paths that return null or throw, so a successful lock
      // is never closed here.
      if (oStream != null) {
        try {
          oStream.close();
        } catch (IOException e) {
          throw new FatalException("Exception when we are going to close the file", e);
        }
      }
    }
  }

  /**
   * On success, a shutdown hook releases the lock and closes its channel when the JVM exits, and
   * true is returned. A null record means another instance holds the lock, and the result is
   * false.
   */
  private boolean singleInstance() {
    final FileLockRecord fileLock = lockFile();
    if (fileLock != null) {
      Thread shutDownHook = new Thread() {
        @Override
        public void run() {
          FileChannel channel = fileLock.lock_.channel();
          try {
            fileLock.lock_.release();
          } catch (IOException e) {
          } finally {
            IOUtils.closeQuietly(channel);
          }
        }
      };
      Runtime.getRuntime().addShutdownHook(shutDownHook);
      return true;
    } else {
      logger_.fatal("There is another instance is up");
      return false;
    }
  }

  /**
   * Puts the OOPS icon with the problem hint on the tray, then queues the crash guide dialog.
   */
  private void notifyFailure() {
    String balloonMsg = Translations.getString("NorravioGUI.others.hasProblemHint");
    String textMsg = Translations.getString("NorravioGUI.others.hasProblem");
    refreshTrayItemAsync(balloonMsg, textMsg,
        PicturesManager.getNotifyIcon(PicturesManager.NotifyIconType.OOPS));
    asyncOpenCrashGuideDialog();
  }

  /**
   * Callable from any thread. Only the tray icon, tooltip and balloon change; no dialog is opened.
   */
  public void notifySSLError() {
    String balloonMsg = Translations.getString("NorravioGUI.others.sslErrorMsg");
    String textMsg = Translations.getString("NorravioGUI.others.sslErrorTitle");
    refreshTrayItemAsync(balloonMsg, textMsg,
        PicturesManager.getNotifyIcon(PicturesManager.NotifyIconType.OOPS));
  }

  /**
   * Must run on the UI thread because it sets menuExitItem directly. Exit stays disabled until
   * notifyMigrationComplete enables it again.
   */
  private void notifyMigrationStart() {
    String balloonMsg = Translations.getString("NorravioGUI.others.migratingHint");
    String textMsg = Translations.getString("NorravioGUI.others.migrating");
    refreshTrayItemAsync(balloonMsg, textMsg,
        PicturesManager.getNotifyIcon(PicturesManager.NotifyIconType.NORMAL));
    assert menuExitItem != null;
    menuExitItem.setEnabled(false);
  }

  private void notifyMigrationComplete() {
    String balloonMsg = Translations.getString("NorravioGUI.others.migratedHint");
    String textMsg = Translations.getString("NorravioGUI.others.migrateCompleted");
    refreshTrayItemAsync(balloonMsg, textMsg,
        PicturesManager.getNotifyIcon(PicturesManager.NotifyIconType.NORMAL));
    assert menuExitItem != null;
    menuExitItem.setEnabled(true);
  }

  /**
   * UI thread only. msg and icon must not be null, and the method does nothing without a live tray
   * item. It writes only what changed: the image is compared by identity, the tooltip by text, and
   * the balloon is replaced only for a different message. A null balloonMsg leaves the current
   * balloon alone.
   */
  private void refreshTrayItemSync(String balloonMsg, String msg, Image icon) {
    Preconditions.checkNotNull(msg);
    Preconditions.checkNotNull(icon);
    if (trayItem == null || trayItem.isDisposed()) {
      return;
    }

    Image currentImage = trayItem.getImage();
    if (currentImage != icon) {
      trayItem.setImage(icon);
    }
    String currentMsg = trayItem.getToolTipText();
    if (currentMsg == null || !msg.equals(currentMsg)) {
      trayItem.setToolTipText(msg);
    }
    if (balloonMsg != null) {
      ToolTip currentTip = trayItem.getToolTip();
      if (currentTip == null || !balloonMsg.equals(currentTip.getMessage())) {
        // The new balloon is installed and shown before the old one is disposed, so the tray item
        // never points at a disposed tooltip.
        ToolTip newtip = new ToolTip(norravioGUI, SWT.BALLOON | SWT.ICON_INFORMATION);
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
   * Thread-safe entry to refreshTrayItemSync: the work is posted to the UI thread and skipped once
   * the root shell is disposed.
   */
  public void refreshTrayItemAsync(final String balloonMsg, final String msg, final Image icon) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed())
          return;
        refreshTrayItemSync(balloonMsg, msg, icon);
      }
    });
  }

  /**
   * Prints usage for the options built by buildCmdOptions; main calls it after a parse failure.
   */
  private static void printHelpMessage() {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp("Norravio java client application", buildCmdOptions());
  }

  /**
   * Resolving the path runs on the calling thread and throws if the file is outside every
   * registered sync folder. A private server combined with a preference for the native email
   * client publishes the object as public and opens the email client. Every other case opens
   * PubByEmailWindow.
   */
  public void asyncOpenPubByEmailWindow(File absolutePath) {
    NSSandbox sandbox = NSSandboxContainer.instance().getOrThrow(absolutePath).getName();
    final NorravioPath path = NorravioPath.fromAbsolutePath(sandbox, absolutePath);
    if (EndPointMgr.instance().isPrivateServer()
        && RuntimeContext.getContext().getPreferNativeEmailClient()) {
      GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
        @Override
        public void run() {
          LoadingDialog dialog = new LoadingDialog(norravioGUI);
          // LoadingDialog hands the work listener's event.data to the completed listener.
          // Exceptions are stored there as data rather than thrown, so they reach the UI side.
          dialog.setWorkListener(new Listener() {
            @Override
            public void handleEvent(Event event) {
              Preconditions.checkNotNull(path);
              try {
                PublishedObjectInfo pubObjInfo = new PublishedObjectInfo(ACL.PUBLIC);
                event.data = NorravioRequestHelper.publishObject(path, pubObjInfo);
              } catch (Exception e) {
                event.data = e;
              }
            }
          });
          dialog.setCompletedListener(new Listener() {
            @Override
            public void handleEvent(Event event) {
              if (norravioGUI.isDisposed())
                return;

              Object data = event.data;
              // Connection and request failures show a message. Any other exception is rethrown as
              // FatalException from the completion listener.
              if (data instanceof Exception) {
                if (data instanceof RemoteException || data instanceof RequestException) {
                  logger_.info("publish object failed", (Exception) data);
                  GUIHelper.messageBox(norravioGUI,
                      Translations.getString("Common.failedToConnectServer"));
                } else {
                  throw new FatalException((Exception) data);
                }
              } else {
                PublishedObjectInfo info = (PublishedObjectInfo) data;
                // The email body template receives the object's name and the published URL, in
                // that order.
                String body = String.format(
                    Translations.getString("PubByEmailWindow.others.emailClientBody"),
                    path.getName(), info.getUrl());
                NativeOSHelper.instance().asyncOpenEmailClient(body);
              }
            }
          });
          dialog.run(null);
        }
      });
    } else {
      GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
        @Override
        public void run() {
          if (norravioGUI.isDisposed())
            return;
          // A window that is already open is closed and replaced, so the newly requested path is
          // always the one shown.
          if (pubByEmailWindow != null) {
            pubByEmailWindow.close();
            pubByEmailWindow = null;
          }

          pubByEmailWindow = new PubByEmailWindow(norravioGUI, path);
          pubByEmailWindow.addShellListener(new ShellAdapter() {
            @Override
            public void shellClosed(ShellEvent e) {
              pubByEmailWindow = null;
            }
          });
          pubByEmailWindow.open();
          // The field can already be null here if the window closed during open, which fired the
          // close listener.
          if (pubByEmailWindow == null)
            return;
          pubByEmailWindow.layout();
          pubByEmailWindow.forceActive();
        }
      });
    }
  }

  public void asyncOpenPubByLinkWindow(File absolutePath) {
    NSSandbox sandbox = NSSandboxContainer.instance().getOrThrow(absolutePath).getName();
    final NorravioPath path = NorravioPath.fromAbsolutePath(sandbox, absolutePath);
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed())
          return;
        // Replaces any open link window in the same way as the email window above, so only the
        // latest path is shown.
        if (pubByLinkWindow != null) {
          pubByLinkWindow.close();
          pubByLinkWindow = null;
        }

        pubByLinkWindow = new PubByLinkWindow(norravioGUI, path);
        pubByLinkWindow.addShellListener(new ShellAdapter() {
          @Override
          public void shellClosed(ShellEvent e) {
            pubByLinkWindow = null;
          }
        });
        pubByLinkWindow.open();
        if (pubByLinkWindow == null)
          return;
        pubByLinkWindow.layout();
        pubByLinkWindow.forceActive();
      }
    });
  }

  /**
   * The sandbox context is looked up on the calling thread and is null when the path lies outside
   * every sync folder. On the UI thread, a needed re-authentication comes first, and cancelling it
   * aborts the whole invite.
   */
  public void asyncInviteFriendsToSync(final File absPath, final boolean dragAndDrop) {
    final NSSandboxContext context = NSSandboxContainer.instance().get(absPath);
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (SigninDialog.needReAuth()) {
          if (new SigninDialog(norravioGUI, SigninDialog.OpenMode.Reauth).open() != SWT.OK) {
            return;
          }
        }
        // A path outside any sync folder goes straight to the wizard with no sandbox info.
        if (context == null) {
          syncInviteFriendsToSync(null, absPath, dragAndDrop);
        } else {
          LoadingDialog dialog = new LoadingDialog(norravioGUI);
          dialog.setWorkListener(new Listener() {
            @Override
            public void handleEvent(Event event) {
              // Runs inside the loading dialog. It looks for the stored sandbox info whose id and
              // magic both match this context, and leaves event.data null when the list is null or
              // nothing matches.
              List<SandboxInfoBean> list = NSSandboxHelper.readAllSandboxInfoFromDbOrNull();
              if (list != null) {
                NSSandbox sandbox = context.getName();
                for (SandboxInfoBean bean : list) {
                  if (bean.sandboxId == sandbox.getId() && bean.magic == sandbox.getMagic()) {
                    event.data = new SandboxInfo(bean);
                    break;
                  }
                }
              }
            }
          });
          Listener completedListener = new Listener() {

            @Override
            public void handleEvent(Event event) {
              SandboxInfo sandboxInfo = (SandboxInfo) event.data;
              if (sandboxInfo != null) {
                // The default sync folder cannot be shared directly. An explanation dialog opens,
                // and only an OK answer opens the drag-and-drop invite wizard.
                if (sandboxInfo.isDefaultSyncFolder()) {
                  Object result = (new InviteOnDefaultSandboxDialog(norravioGUI,
                      SWT.DIALOG_TRIM)).open();
                  if (result != null && ((Integer) result).intValue() == SWT.OK)
                    InviteFriendsSyncFolderWizardWindow.newForDragAndDrop(norravioGUI).open();
                  return;
                }

                sandboxInfo.loadLocalSandbox();
                // For another folder, a path below its root opens the config dialog instead of the
                // wizard. For example, root /home/u/Docs and path /home/u/Docs/Project differ, so
                // the config dialog opens for that subpath.
                if (!sandboxInfo.getSandbox().getLocalAbsPath().equals(absPath)) {
                  syncOpenSyncFolderConfigDialog(sandboxInfo, absPath);
                  return;
                }
              }
              syncInviteFriendsToSync(sandboxInfo, absPath, dragAndDrop);
            }
          };
          dialog.setCompletedListener(completedListener);
          dialog.run(null);
        }
      }
    });
  }

  /**
   * UI thread only. The wizard factory is chosen in this order: drag-and-drop first, then updating
   * an existing sandbox, then a new folder for the selected path. A factory can return an already
   * disposed window, in which case the field is cleared and nothing opens.
   */
  public void syncInviteFriendsToSync(SandboxInfo sandbox, File absPath, boolean dragAndDrop) {
    if (norravioGUI.isDisposed())
      return;
    if (inviteFriendsSyncFolderWizardWindow != null) {
      // Closing fires the old window's close listener, which nulls the field; the new window is
      // assigned right after.
      inviteFriendsSyncFolderWizardWindow.close();
    }
    if (dragAndDrop) {
      inviteFriendsSyncFolderWizardWindow = InviteFriendsSyncFolderWizardWindow
          .newForDragAndDrop(norravioGUI);
    } else {
      if (sandbox != null) {
        inviteFriendsSyncFolderWizardWindow = InviteFriendsSyncFolderWizardWindow
            .updateExistSandbox(norravioGUI, sandbox, absPath);
      } else {
        inviteFriendsSyncFolderWizardWindow = InviteFriendsSyncFolderWizardWindow
            .newForSelectedPath(norravioGUI, absPath);
      }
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
   * UI thread only. The dialog receives a null path when no folder path is given; otherwise the
   * file is converted relative to the sandbox in sandboxInfo.
   */
  public void syncOpenSyncFolderConfigDialog(SandboxInfo sandboxInfo, File syncFolderPath) {
    NorravioPath nsPath = null;
    if (syncFolderPath != null) {
      nsPath = NorravioPath.fromAbsolutePath(sandboxInfo.getSandbox(), syncFolderPath);
    }
    SyncFolderConfigDialog dialog = new SyncFolderConfigDialog(norravioGUI, sandboxInfo, nsPath);
    dialog.open(true);
  }

  /**
   * Thread-safe wrapper that runs syncCreatePrivateSyncFolder on the UI thread unless the root
   * shell is disposed.
   */
  public void asyncCreatePrivateSyncFolder(final File absPath, final boolean dragAndDrop) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed())
          return;
        syncCreatePrivateSyncFolder(absPath, dragAndDrop);
      }
    });
  }

  /**
   * Each call opens a new upload window for the given path; unlike the tracked windows, earlier
   * ones are not closed.
   */
  public void asyncUploadFiles(final String absPath) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed())
          return;
        UploadFilesWindow window = new UploadFilesWindow(norravioGUI, absPath);
        window.open();
      }
    });
  }

  /**
   * UI thread only. Works like syncInviteFriendsToSync: any previous wizard is closed,
   * drag-and-drop mode ignores the path, and a wizard that the factory returns already disposed is
   * dropped.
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
   * The sync status is checked on the calling thread. Only SYNCED or LOCKED files have a history
   * to show; for any other status a tip is posted and the method returns before the sandbox
   * lookup, which would otherwise throw.
   */
  public void asyncOpenBrowseFileHistory(File absolutePath) {
    final NorravioPath tmp;
    ObjectState state = NativeOSHelper.getObjectStat(absolutePath);
    if (state.stat != EObjectStatus.SYNCED && state.stat != EObjectStatus.LOCKED) {
      GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
        @Override
        public void run() {
          GUIHelper.messageBox(norravioGUI, Translations.getString("Common.tipsTitle"),
              Translations.getString("FileHistoryWindow.other.fileIsNotSynced"));
        }
      });
      return;
    }

    NSSandbox sandbox = NSSandboxContainer.instance().getOrThrow(absolutePath).getName();
    tmp = NorravioPath.fromAbsolutePath(sandbox, absolutePath);
    // Final copy of the resolved path for the anonymous Runnable below.
    final NorravioPath nsPath = tmp;
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed())
          return;
        // Any history window that is already open is closed so that the new one shows the
        // requested file.
        if (fileHistoryWindow != null) {
          fileHistoryWindow.close();
        }

        fileHistoryWindow = new FileHistoryWindow(norravioGUI, nsPath);
        fileHistoryWindow.addShellListener(new ShellAdapter() {
          @Override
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
   * Returns "" when either the property or its value is null, so callers never receive null.
   */
  public String getNotNullValue(Property property) {
    return (null == property || null == property.getValue()) ? "" : property.getValue();
  }

  /**
   * Unlike the replacing pattern above, an open guide window is reused: it is restored from
   * minimized and focused.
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
   * The settings are read on every call, but they are passed on only when a new window is built;
   * an existing window is just restored and focused.
   */
  private void syncOpenConfigWindow() {
    boolean isExperimental = RuntimeContext.getContext().useExperimentalApp();
    boolean enableLANSync = RuntimeContext.getContext().isLANSyncEnabled();
    boolean notifyOnFilesUpdated = RuntimeContext.getContext().shouldNotifyOnFilesUpdated();
    // Reads as false when enable_safe_guard is not stored.
    boolean enableSafeGuard = PropertyDAO.get(NorravioDb.instance(),
        "config",
        "enable_safe_guard",
        false);

    if (configurationWindow != null) {
      configurationWindow.setMinimized(false);
      configurationWindow.forceActive();
    } else {
      configurationWindow = new ConfigurationWindow(norravioGUI, isExperimental,
          enableLANSync, notifyOnFilesUpdated, enableSafeGuard);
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
   * The selection id is used only when a new window is built; an already open manager keeps its
   * current selection and is only brought forward.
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
   * An open web-edit window is reused and the new file info and data path are ignored;
   * asyncOpenWebEditWindow with file info checks for this case before posting.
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
   * Same reuse rule as the other overload: the URL is applied only when no web-edit window is
   * open.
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
   * UI thread only; the asynchronous variant below can be called from any thread.
   */
  public void syncOpenCrashGuideDialog() {
    CrashGuideDialog dialog = new CrashGuideDialog(norravioGUI);
    dialog.open();
  }

  public void asyncOpenCrashGuideDialog() {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed())
          return;
        CrashGuideDialog dialog = new CrashGuideDialog(norravioGUI);
        dialog.open();
      }
    });
  }

  public void asyncOpenConfigurationWindow() {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed())
          return;
        syncOpenConfigWindow();
      }
    });
  }

  public void asyncOpenWebEditWindow(final WebEditFileInfo fileInfo, final String dataPath) {
    // Throws IllegalStateException on the calling thread when a web-edit window is already open.
    // The URL overload has no such check and relies on reuse instead.
    Preconditions.checkState(null == webEditWindow);
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed())
          return;
        syncOpenWebEditWindow(fileInfo, dataPath);
      }
    });
  }

  public void asyncOpenWebEditWindow(final String url) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed())
          return;
        syncOpenWebEditWindow(url);
      }
    });
  }

  /**
   * No disposal check here; openMainWindow builds the window with the root shell as its parent.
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
        if (norravioGUI.isDisposed())
          return;
        syncOpenSyncFolderMngWindow(firstSelectionId);
      }
    });
  }

  /**
   * The list must be non-null and non-empty. One notify window opens per new sync folder, each on
   * its own.
   */
  public void asyncOpenNewSyncFolderNotifyWindow(final List<SandboxInfo> newSandboxInfos) {
    Preconditions.checkNotNull(newSandboxInfos);
    Preconditions.checkArgument(!newSandboxInfos.isEmpty());
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        if (norravioGUI.isDisposed())
          return;
        for (SandboxInfo info : newSandboxInfos) {
          (new NewSyncFolderNotifyWindow(norravioGUI, info)).open();
        }
      }
    });
  }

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
   * Shows a critical notifier with the folder's name in the title and its full path in the
   * message, then queues the detail window as a separate UI task.
   */
  public void asyncShowFolderMovedNotify(final NSSandbox sandbox) {
    Preconditions.checkNotNull(sandbox);
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {
      @Override
      public void run() {
        String name = sandbox.getLocalAbsPath().getName();
        String path = sandbox.getLocalAbsPath().getAbsolutePath();
        String title = String.format(
            Translations.getString("NorravioGUI.others.folderMovedTitle"),
            name);
        String msg = String.format(
            Translations.getString("NorravioGUI.others.folderMovedMsg"),
            path);
        NativeOSHelper.instance().asyncShowNotifier(title, msg, NativeOSHelper.NotifierLevel.CRITICAL,
            null, 10);
        asyncShowFolderMovedDetailDialog(sandbox);
      }
    });
  }

  /**
   * Callable from any thread. The window is captured once so that the posted task updates the same
   * window the null check saw, and the task is posted through that window rather than the root
   * shell.
   */
  public void asyncRefreshMainWindowSyncStatus(NotifyIconType type, String msg) {
    final MainWindow window = mainWindow;
    if (window != null) {
      GUIHelper.executeInUIThread(window, new Runnable() {
        @Override
        public void run() {
          if (window.isDisposed())
            return;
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
   * UI thread only. After confirmation, every sync folder's icon is reset to normal and the daemon
   * is told about the switch and asked to restart. Because of the ||, a failed switch notice skips
   * the restart notice, and either failure only logs a warning. The client then exits while the
   * daemon keeps running.
   */
  public void syncSwitchAccount() {
    if (GUIHelper.messageBox(norravioGUI, Translations.getString("Common.tipsTitle"),
        Translations.getString("NorravioGUI.others.switchAccountMsg"),
        SWT.ICON_WARNING | SWT.OK | SWT.CANCEL) != SWT.OK)
      return;
    List<NSSandbox> allSandbox = NSSandboxContainer.instance().getAllSandboxeNames();
    for (NSSandbox sandbox : allSandbox) {
      NativeOSHelper.instance().asyncSetDirectoryIcon(EDirectoryIcon.NORMAL, sandbox.getLocalAbsPath());
    }

    UserDataPath dataPath = UserDataPath.fromAccount(RuntimeContext.getContext().getUserName(),
        EndPointMgr.instance().isPrivateServer());
    if (!StartParamsHelper.notifySwitchAccount(dataPath) ||
        !StartParamsHelper.notifyRestart()) {
      logger_.warn("can't notify daemon");
    }

    // exit the client but leave the python daemon running
    syncExit(false);
  }

  /**
   * The unread count is read on the calling thread and handed to the main window, which updates
   * asynchronously; nothing happens when no main window is open.
   */
  public void asyncNotifyMainFormUpdateRecentList() {
    final MainWindow tmp = mainWindow;
    if (tmp != null) {
      tmp.asyncUpdateEventCount(EventDAO.getUnreadCount());
    }
  }

  /**
   * Does nothing when no main window is open; otherwise the main window reloads its sync-folder
   * view asynchronously.
   */
  public void asyncNotifyMainFormUpdateSandbox() {
    final MainWindow tmp = mainWindow;
    if (tmp != null) {
      tmp.asyncUpdateSandbox();
    }
  }

  /**
   * Runs on the UI thread because it changes the pause item's label. It sets the paused state in
   * the runtime context, then updates the label, the tray icon and tooltip, and shows a critical
   * notifier for pausing or resuming.
   */
  public void asyncPauseSync(final boolean isPause) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {

      @Override
      public void run() {
        RuntimeContext.getContext().setPaused(isPause);
        if (isPause) {
          menuPauseSyncItem.setText(Translations.getString("NorravioGUI.others.resumeSync"));
          refreshTrayItemAsync(null, Translations.getString("TrayItemRefresh.title.syncIsPausing"),
              PicturesManager.getNotifyIcon(PicturesManager.NotifyIconType.PAUSED));
          NativeOSHelper.instance().asyncShowNotifier(
              Translations.getString("TrayItemRefresh.title.syncIsPausing"),
              Translations.getString("TrayItemRefresh.msg.syncIsPausing"),
              NativeOSHelper.NotifierLevel.CRITICAL, null, 10);
          logger_.info("pause sync");
        } else {
          menuPauseSyncItem.setText(Translations.getString("NorravioGUI.others.pauseSync"));
          refreshTrayItemAsync(null,
              Translations.getString("TrayItemRefresh.title.syncIsResuming"),
              PicturesManager.getNotifyIcon(PicturesManager.NotifyIconType.SYNCING));
          NativeOSHelper.instance().asyncShowNotifier(
              Translations.getString("TrayItemRefresh.title.syncIsResuming"),
              Translations.getString("TrayItemRefresh.msg.syncIsResuming"),
              NativeOSHelper.NotifierLevel.CRITICAL, null, 10);
          logger_.info("resume sync");
        }
      }
    });
  }

  /**
   * Builds one message with a heading line followed by each unmonitored root on its own line,
   * using the platform line separator.
   */
  public void asyncNotifyCannotMonitorSandbox(final List<String> notMonitoredRoots) {
    GUIHelper.executeInUIThread(norravioGUI, new Runnable() {

      @Override
      public void run() {
        final StringBuilder sb = new StringBuilder(
            Translations.getString("NorravioGUI.others.syncFoldersCannotMonitor"))
            .append(System.lineSeparator());

        for (String root : notMonitoredRoots) {
          sb.append(root).append(System.lineSeparator());
        }

        GUIHelper.messageBox(norravioGUI, Translations.getString("Common.tipsTitle"),
            sb.toString());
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
   * Logging is set up first so that the uncaught-exception handler and parse errors can be logged.
   * The handler ends the process with -1 on an uncaught exception in any thread. The socket paths
   * are stored in ConfigManager before open, since startShellExtServer reads the Java path on
   * macOS.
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
      // The version request prints and returns before instance() is called, so no display or
      // window is created.
      if (params.hasParam(ParamName.VERSION)) {
        System.out.println(ConfigManager.instance().getVersion());
        return;
      }

      if (params.hasParam(PATH_TO_JAVA_SERVER_SOCKET)) {
        ConfigManager.instance().setParam("osx.java.unixdomain.path",
            params.getJavaServerSocketPath());
      }
      if (params.hasParam(PATH_TO_COCOA_SERVER_SOCKET)) {
        ConfigManager.instance().setParam("osx.cocoa.unixdomain.path",
            params.getCocoaServerSocketPath());
      }

      // The delay is given in seconds. For example, 30 sleeps 30 * 1000 = 30,000 ms, while zero or
      // a negative value skips the sleep. An interrupt only ends the wait early.
      if (params.hasParam(DELAY_LAUNCH)) {
        long num = params.getLaunchDelayParam();
        if (num > 0) {
          logger_.info("Delay launch : " + num + " seconds");
          try {
            Thread.sleep(num * 1000);
          } catch (InterruptedException e) {
          }
        }
      }
      // The first instance() call creates the display on this thread, which then runs the event
      // loop inside open until exit.
      NorravioGUI.instance().open(params);
    } catch (ParseException e1) {
      // oops, something went wrong
      System.err.println("Parsing failed.  Reason: " + LogUtil.throwableToString(e1));
      // On a parse error the reason goes to stderr, then the usage is printed, and the process
      // exits with -1.
      printHelpMessage();
      System.exit(-1);
    }
  }

  /**
   * Callable from any thread. A loading dialog fetches the published object for the key off the UI
   * thread. Connection errors show a message, other exceptions are rethrown as FatalException, and
   * a successful result is passed to openLocalFile with alerts on.
   */
  public void asyncOpenLocalFile(final String pubKey) {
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
            if (norravioGUI.isDisposed())
              return;
            Object data = event.data;
            if (data instanceof Exception) {
              if (data instanceof RemoteException || data instanceof RequestException) {
                logger_.info("open local file failed", (Exception) data);
                GUIHelper.messageBox(norravioGUI,
                    Translations.getString("Common.failedToConnectServer"));
              } else {
                throw new FatalException((Exception) data);
              }
            } else {
              WebPubObjectBean pubObject = (WebPubObjectBean) data;
              openLocalFile(pubObject.id, pubObject.magic, pubObject.path, true);
            }
          }
        });
        loadingDialog.run(null);
      }
    });
  }

  /**
   * Open local file by the given sync folder id, magic and norravio path.
   * 
   * @param id The id of the sync folder
   * @param magic The magic of the sync folder
   * @param path The norravio path
   * @param showAlert If true, will show a dialog when the sync folder is not synced to local disk
   * @return true if the sync folder is found locally, false otherwise
   */
  public boolean openLocalFile(long id, long magic, String path, boolean showAlert) {
    // The sync folder must exist locally with the same id and magic. If either test fails, false
    // is returned, with an alert only when showAlert is set.
    NSSandboxContext sandboxCtx = NSSandboxContainer.instance().getByID(id);
    if (sandboxCtx == null || sandboxCtx.getName().getMagic() != magic) {
      if (showAlert) {
        GUIHelper.messageBox(norravioGUI,
            Translations.getString("Common.tipsTitle"),
            Translations.getString("NorravioGUI.others.syncFolderNotSyncedToYourDisk"),
            SWT.OK);
      }
      return false;
    }
    NorravioPath nsPath = NorravioPath.fromNorravioPath(sandboxCtx.getName(), path);
    File file = nsPath.toAbsolutePath();
    // A regular file opens in its associated application. Anything else, such as a directory or a
    // missing path, opens the parent folder instead, and the method still returns true.
    if (file.isFile() && file.exists()) {
      NativeOSHelper.instance().asyncOpenFileWithApp(file.getAbsolutePath());
    } else {
      logger_.info("file not exist, open containing folder instead " + file.getPath());
      NativeOSHelper.instance().asyncOpenFileOrURL(file.getParent());
    }
    return true;
  }

  /**
   * The macOS server uses the Unix domain socket path from ConfigManager, which main may have set
   * from a start parameter. Linux uses its own server, and any other platform throws
   * FatalException before start is called.
   */
  private void startShellExtServer() {
    if (Platform.isOSX()) {
      shellExtServer_ = new OSXShellExtServer(ConfigManager.instance().getOsxJavaUnixDomainPath());
    } else if (Platform.isLinux()) {
      shellExtServer_ = new LinuxShellExtServer();
    } else {
      throw new FatalException(
          "We didn't implement ShellExtRequestServer on other platforms");
    }

    shellExtServer_.start();
  }

}
