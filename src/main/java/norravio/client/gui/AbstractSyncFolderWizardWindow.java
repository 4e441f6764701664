/*
 * Provides the shared base of the sync folder wizard windows: a fixed-size white shell with two
 * buttons whose clicks go to subclass hooks, plus three server operations that subclasses call.
 * Each operation disables both buttons and runs its work through a LoadingDialog. The work
 * listener leaves either a result or the caught exception in event.data. The completed listener
 * then reads that value, shows errors through handleRemoteException or handleRequestException, and
 * on success calls onCheckSyncFolderSuccess or onCreateOrUpdateSyncFolderSuccess. syncFolderPath_
 * must be set before checkSyncFolderForCreate or createSyncDir runs, because both read its name.
 */
package norravio.client.gui;

import java.io.File;
import java.util.List;

import norravio.client.DAO.NSSandboxDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.SandboxACL;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.gui.ui.LoadingDialog;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Subclasses supply the button handlers and success callbacks; createContents must be called
 * before any operation, because every operation enables and disables btnLeft and btnRight.
 */
public abstract class AbstractSyncFolderWizardWindow extends Shell {

  private static final Logger logger_ = Logger.getLogger(AbstractSyncFolderWizardWindow.class);

  protected Button btnRight;
  protected Button btnLeft;

  /**
   * Local folder the wizard works on; its last path element (getName) is used as the sync folder
   * name, both for the duplicate check and when creating the folder.
   */
  protected File syncFolderPath_;
  protected boolean dragAndDrop_;

  public AbstractSyncFolderWizardWindow(Shell parent) {
    // The style has a title bar and close box but no SWT.RESIZE flag, which suits the fixed button
    // bounds set in createContents.
    super(parent, SWT.CLOSE |
        SWT.TITLE);
  }

  protected void createContents() {
    setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    setSize(450, 422);
    GUIHelper.centerShell(this);

    // The right button sits at x 346 with width 90, so it ends at 436 inside the 450 wide shell;
    // its click goes to the subclass hook.
    btnRight = new Button(this, SWT.NONE);
    btnRight.setBounds(346, 360, 90, 27);
    btnRight.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        onRightBtnClicked();
      }
    });

    btnLeft = new Button(this, SWT.NONE);
    btnLeft.setBounds(250, 360, 90, 27);
    // The left button starts hidden; a subclass has to make it visible when a step needs it.
    btnLeft.setVisible(false);
    btnLeft.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        onLeftBtnClicked();
      }
    });

  }

  protected abstract void onRightBtnClicked();

  protected abstract void onLeftBtnClicked();

  protected abstract void onCreateOrUpdateSyncFolderSuccess(long sandboxId, long sandboxMagic);

  protected abstract void onCheckSyncFolderSuccess();

  /**
   * Validates syncFolderPath_ before creation. Local checks come first and close the whole wizard
   * if the folder is forbidden or if checkSyncFolderInUserDirAndWarn returns false. A remote name
   * check and a recursive scan follow.
   */
  protected void checkSyncFolderForCreate() {

    List<NSSandbox> sandboxList = NSSandboxContainer.instance().getAllSandboxeNames();
    if (NSSandboxHelper.checkForbiddenSyncFolder(this,
        syncFolderPath_,
        sandboxList, true) != NSSandboxHelper.CheckFolderResult.Ok) {
      close();
      return;
    }

    // check location of folder
    if (!NSSandboxHelper.checkSyncFolderInUserDirAndWarn(this, syncFolderPath_)) {
      close();
      return;
    }

    // Both buttons stay disabled while the work runs, so a second click cannot start another
    // request; the completed listener re-enables them unless it closed the window.
    btnLeft.setEnabled(false);
    btnRight.setEnabled(false);
    LoadingDialog loadingDialog = new LoadingDialog(this, null);
    loadingDialog.setWorkListener(new Listener() {
      @Override
      public void handleEvent(Event event) {
        // Any failure fetching the account's sandboxes is stored as the exception itself. A server
        // sandbox whose name equals the folder name (equals, so case-sensitive) yields
        // DUPLICATE_NAME, and only otherwise is the folder scanned. For example, a local folder
        // Photos clashes with a server sandbox Photos but not with photos.
        String syncFolderName = syncFolderPath_.getName();
        List<NorravioRequestHelper.UserInfoBean.SandboxInfoBean> sandboxes;
        try {
          sandboxes = NorravioRequestHelper.getUserInfo().sandboxes;
        } catch (Exception e) {
          event.data = e;
          return;
        }

        for (NorravioRequestHelper.UserInfoBean.SandboxInfoBean sandbox : sandboxes) {
          if (sandbox.name.equals(syncFolderName)) {
            event.data = DirectoryUtils.CheckSyncFolderResult.DUPLICATE_NAME;
            return;
          }
        }
        event.data = DirectoryUtils.scanRecursively(syncFolderPath_);
      }
    });
    loadingDialog.setCompletedListener(new Listener() {
      @Override
      public void handleEvent(Event event) {
        // The wizard may have been closed while the work ran, and touching its disposed widgets
        // would fail, so nothing more is done.
        if (isDisposed()) {
          return;
        }
        // Remote and request failures become message boxes and the wizard stays open; any other
        // exception is wrapped in FatalException.
        if (event.data instanceof Exception) {
          Exception e = (Exception) event.data;
          if (logger_.isInfoEnabled()) {
            logger_.info("Exception", e);
          }
          if (e instanceof RemoteException) {
            handleRemoteException((RemoteException) e);
          } else if (e instanceof RequestException) {
            handleRequestException((RequestException) e);
          } else {
            throw new FatalException(e);
          }
        } else {
          DirectoryUtils.CheckSyncFolderResult result = (DirectoryUtils.CheckSyncFolderResult) event.data;
          // A duplicate name closes the wizard after its dialog. Too big or too many files only
          // warn: OK there continues just like a clean OK result, while Cancel closes the wizard.
          // Returns that close the wizard skip the button re-enabling below.
          switch (result) {
            case DUPLICATE_NAME:
              DuplicatedSyncFolderDialog dialog =
                  new DuplicatedSyncFolderDialog(AbstractSyncFolderWizardWindow.this,
                      syncFolderPath_.getName());
              dialog.open();
              close();
              return;
            case DIR_SIZE_TOO_BIG:
              MessageBox info =
                  new MessageBox(AbstractSyncFolderWizardWindow.this, SWT.ICON_INFORMATION
                      | SWT.OK | SWT.CANCEL);
              info.setMessage(Translations
                  .getString("SyncFolderWizardWindow.others.folderTooBig"));
              info.setText(Translations.getString("Common.tipsTitle"));
              if (info.open() != SWT.OK) {
                close();
                return;
              }
              onCheckSyncFolderSuccess();
              break;

            case TOO_MANY_FILES:
              info = new MessageBox(AbstractSyncFolderWizardWindow.this, SWT.ICON_INFORMATION
                  | SWT.OK | SWT.CANCEL);
              info.setMessage(Translations
                  .getString("SyncFolderWizardWindow.others.tooManyFilesInFolder"));
              info.setText(Translations.getString("Common.tipsTitle"));
              if (info.open() != SWT.OK) {
                close();
                return;
              }
              onCheckSyncFolderSuccess();
              break;
            case OK:
              onCheckSyncFolderSuccess();
              break;
            default:
              throw new FatalException("Unknown result: " + result);
          }
        }
        btnLeft.setEnabled(true);
        btnRight.setEnabled(true);
      }
    });
    loadingDialog.run(null);
  }

  /**
   * Creates the sync folder on the server under the local folder's name, with an empty description
   * and the given ACL, then binds a local NSSandbox for syncFolderPath_ to the returned info. The
   * work step hands back id and magic as a two-element long array, read in the same order on
   * completion.
   */
  protected void createSyncDir(final SandboxACL acl) {
    btnLeft.setEnabled(false);
    btnRight.setEnabled(false);
    LoadingDialog loadingDialog = new LoadingDialog(this, null);
    loadingDialog.setWorkListener(new Listener() {
      @Override
      public void handleEvent(Event event) {
        try {
          SandboxInfo sndInfo = NorravioRequestHelper.createSyncFolder(syncFolderPath_.getName(),
              "",
              acl);

          long sandboxId = sndInfo.getSandboxId();
          long sandboxMagic = sndInfo.getSandboxMagic();

          NSSandbox newSandbox = new NSSandbox(sandboxId, sandboxMagic,
              syncFolderPath_);
          NSSandboxHelper.bindSandbox(newSandbox, sndInfo.getSandboxInfoBean());

          event.data = new long[] {
              newSandbox.getId(), newSandbox.getMagic()
          };
        } catch (Exception e) {
          event.data = e;
        }
      }
    });
    loadingDialog.setCompletedListener(new Listener() {
      @Override
      public void handleEvent(Event event) {
        if (isDisposed()) {
          return; // force exit
        }
        if (event.data instanceof Exception) {
          Exception e = (Exception) event.data;
          if (logger_.isInfoEnabled()) {
            logger_.info("Exception", e);
          }
          if (e instanceof RemoteException) {
            handleRemoteException((RemoteException) e);
          } else if (e instanceof RequestException) {
            handleRequestException((RequestException) e);
          } else {
            throw new FatalException(e);
          }
        } else {
          long[] tmp = (long[]) event.data;
          onCreateOrUpdateSyncFolderSuccess(tmp[0], tmp[1]);
        }
        btnLeft.setEnabled(true);
        btnRight.setEnabled(true);
      }
    });
    loadingDialog.run(null);
  }

  /**
   * Sends the new name, description, ACL and aclPath for an existing sandbox identified by id and
   * magic; the sandbox info the server returns becomes the success value.
   */
  protected void updateSyncFolder(final long sandboxId,
      final long sandboxMagic, final String syncFolderName, final String syncFolderDesc,
      final SandboxACL acl, final String aclPath) {

    btnLeft.setEnabled(false);
    btnRight.setEnabled(false);
    LoadingDialog loadingDialog = new LoadingDialog(this, null);
    loadingDialog.setWorkListener(new Listener() {
      @Override
      public void handleEvent(Event event) {
        try {
          event.data = NorravioRequestHelper.updateSyncFolderSettings(
              sandboxId, sandboxMagic, syncFolderName, syncFolderDesc, acl, aclPath);
        } catch (Exception e) {
          event.data = e;
        }
      }
    });
    loadingDialog.setCompletedListener(new Listener() {
      @Override
      public void handleEvent(Event event) {
        if (isDisposed()) {
          return; // force exit
        }
        if (event.data instanceof Exception) {
          Exception e = (Exception) event.data;
          if (logger_.isInfoEnabled()) {
            logger_.info("Exception", e);
          }
          if (e instanceof RemoteException) {
            handleRemoteException((RemoteException) e);
          } else if (e instanceof RequestException) {
            handleRequestException((RequestException) e);
          } else {
            throw new FatalException(e);
          }
        } else {
          NorravioRequestHelper.UserInfoBean.SandboxInfoBean tmp =
              (NorravioRequestHelper.UserInfoBean.SandboxInfoBean) event.data;
          // The returned bean is wrapped and linked to its local sandbox. Path permissions are
          // stored locally only when the sandbox syncs to disk, and the main form is asked to
          // refresh before the subclass callback runs.
          SandboxInfo info = new SandboxInfo(tmp);
          info.loadLocalSandbox();
          if (info.isSyncToDisk()) {
            NSSandboxDAO.putPathPerms(info.getSandbox(), info.getPathPerms());
          }

          NorravioGUI.instance().asyncNotifyMainFormUpdateSandbox();
          onCreateOrUpdateSyncFolderSuccess(info.getSandboxId(),
              info.getSandboxMagic());
        }

        btnLeft.setEnabled(true);
        btnRight.setEnabled(true);
      }
    });
    loadingDialog.run(null);
  }

  /**
   * The exception's details are not used; every remote failure gets the same cannot-connect
   * warning.
   */
  protected void handleRemoteException(RemoteException e) {
    MessageBox msgBox = new MessageBox(this, SWT.ICON_WARNING | SWT.OK);
    msgBox.setText(Translations.getString("Common.norravio"));
    msgBox.setMessage(Translations.getString("Common.failedToConnectServer"));
    msgBox.open();
  }

  /**
   * Maps a failed request to one warning, checked in order. Any status of 500 or more (e.g. 503)
   * means the server failed, even if an error code is also set; unauthorized comes next, then the
   * known error codes.
   */
  protected void handleRequestException(RequestException e) {
    MessageBox msgBox = new MessageBox(this, SWT.ICON_WARNING | SWT.OK);
    msgBox.setText(Translations.getString("Common.norravio"));
    int httpStatus = e.getHttpStatus();
    if (httpStatus >= 500) {
      msgBox.setMessage(Translations.getString("Common.failedToConnectServer"));
    } else if (e.isUnthorized()) {
      msgBox.setMessage(Translations
          .getString("SyncFolderWizardWindow.others.invalidUserAccount"));
    } else if ("TooManyObjects".equals(e.getErrorCode())) {
      msgBox.setMessage(Translations
          .getString("SyncFolderWizardWindow.others.tooManySyncFolder"));
    } else if ("TooManyCollaborators".equals(e.getErrorCode())) {
      // A missing payload is treated like SingleSandbox; an unrecognised payload ends in
      // FatalException before any box opens.
      if ("SingleSandbox".equals(e.getPayload())
          || e.getPayload() == null) {
        msgBox.setMessage(Translations
            .getString("SyncFolderWizardWindow.others.tooManyFriendsError"));
      } else if ("AllSandboxes".equals(e.getPayload())) {
        msgBox.setMessage(Translations
            .getString("SyncFolderWizardWindow.others.exceedCollaboratorsLimits"));
      } else {
        throw new FatalException("unknown payload: " + e.getPayload());
      }
    } else if ("GroupSharingDenied".equals((e.getErrorCode()))) {
      msgBox.setMessage(Translations.getString("SyncFolderWizardWindow.others.groupSharingDenied",
          e.getPayload()));
    } else if ("DisabledByTeamAdmin".equals((e.getErrorCode()))) {
      msgBox.setMessage(Translations
          .getString("SyncFolderConfigDialog.others.disabledByTeamAdmin"));
    } else {
      // Unknown codes open no message box; the exception is logged and rethrown to the caller,
      // which here is a completed listener.
      logger_.error("Uncaught exception", e);
      throw e;
    }
    msgBox.open();
  }

  // allow subclassing of the SWT Shell
  protected void checkSubclass() {
  }

}
