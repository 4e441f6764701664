/*
 * Shows a modal SWT dialog for editing a sync folder's name, description and access-control list,
 * either for the whole folder or for one path inside it. The constructors copy the sandbox
 * identity out of a SandboxInfo. open builds the widgets and blocks in an event loop until the
 * shell is disposed. Showing the shell starts a background load, whose UI-thread callback fills
 * the two tab composites and enables OK. OK validates the input and submits a background save,
 * which closes the dialog with SWT.OK on success. The shared bgRequest_ future keeps a load and a
 * save from overlapping, and isOwner with isRootPath picks between the whole-folder requests and
 * the per-path ACL requests.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.concurrent.Future;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.NorravioPath;
import norravio.client.common.SandboxACL;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class SyncFolderConfigDialog extends Dialog {
  private static final Logger logger_ = Logger
      .getLogger(SyncFolderConfigDialog.class);
  /**
   * Upper bound on description length, checked in onOKClicked; the name limit there is a separate
   * literal 30.
   */
  private static final int MAX_SYNC_FOLDER_DESC_LENGTH = 300;
  /**
   * Created in createContents; its disposal ends the event loop in open.
   */
  protected Shell shlSyncFolderConfiguration;
  private SyncFolderDescComposite syncFolderDescComposite;
  private SyncFolderACLComposite syncFolderACLComposite;
  private Button btnCancel;
  private Button btnOK;
  private TabFolder tabFolder;
  private Label lblNotification;
  private TabItem tbtmAccessRight;

  /**
   * Taken from SandboxInfo in the constructor and sent with every whole-folder load and save to
   * identify the sync folder.
   */
  private final long sandboxId_;
  private final long sandboxMagic_;
  /**
   * Null means the whole sync folder; the constructor allows null only when the user is the owner.
   */
  private final NorravioPath nsPath_;
  private final boolean defaultSandbox_;
  /**
   * Future of the latest background load or save; both submit paths skip starting a new request
   * while it is not done.
   */
  private Future<?> bgRequest_;
  /**
   * Starts as CANCEL and becomes OK only after a successful save, so Cancel or the window close
   * button makes open return CANCEL.
   */
  private int result_ = SWT.CANCEL;
  /**
   * Together with isRootPath, chooses the request route: owner at the root uses the sync folder
   * detail and settings calls, every other case uses the path ACL calls.
   */
  private boolean isOwner;
  private boolean isRootPath;

  private SandboxInfo origSandboxInfo;
  /**
   * Written by the background thread only after an owner-at-root save; it stays null for path-ACL
   * saves.
   */
  private NorravioRequestHelper.UserInfoBean.SandboxInfoBean updateResult_;

  /**
   * 
   * @wbp.parser.entryPoint
   */
  public SyncFolderConfigDialog(Shell parent, SandboxInfo sandboxInfo) {
    // Targets the sandbox root "/"; when getSandbox is null the path is null, which the other
    // constructor accepts only for owners.
    this(parent, sandboxInfo, sandboxInfo.getSandbox() == null ? null : NorravioPath.fromNorravioPath(
            sandboxInfo.getSandbox(), "/"));
  }

  public SyncFolderConfigDialog(Shell parent, SandboxInfo sandboxInfo,
      NorravioPath nsPath) {
    super(parent);
    this.origSandboxInfo = sandboxInfo;
    this.sandboxId_ = sandboxInfo.getSandboxId();
    this.sandboxMagic_ = sandboxInfo.getSandboxMagic();
    this.defaultSandbox_ = sandboxInfo.isDefaultSyncFolder();
    this.isOwner = sandboxInfo.isOwner();

    this.nsPath_ = nsPath;
    if (nsPath == null) {
      // A non-owner with no path fails here with IllegalArgumentException before any widget
      // exists.
      Preconditions.checkArgument(isOwner, "User must be the owner");
      isRootPath = true;
    } else {
      // The path must belong to this same sandbox; whether it is the root then decides the request
      // route.
      Preconditions.checkArgument(nsPath.getSandbox().getId() == sandboxId_);
      isRootPath = nsPath.isRoot();
    }
  }

  /**
   * Blocks the caller until the dialog closes and returns result_. createContents must run first,
   * because focusACLSettings and setRootPath use widgets it creates.
   */
  public int open(boolean focusACL) {
    createContents();

    if (focusACL) {
      focusACLSettings();
    }
    // With a null path this is skipped and the ACL composite keeps its own default.
    if (nsPath_ != null) {
      syncFolderACLComposite.setRootPath(nsPath_.isRoot());
    }
    shlSyncFolderConfiguration.open();
    shlSyncFolderConfiguration.layout();
    Display display = getParent().getDisplay();
    // Nested SWT loop: dispatches events until the shell is disposed, sleeping when the queue is
    // empty.
    while (!shlSyncFolderConfiguration.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return result_;
  }

  /**
   * Create contents of the dialog.
   */
  private void createContents() {
    // Fixed size, because every child below is placed with absolute bounds.
    shlSyncFolderConfiguration = new Shell(getParent(), SWT.CLOSE | SWT.BORDER | SWT.PRIMARY_MODAL);
    shlSyncFolderConfiguration.setSize(500, 410);
    shlSyncFolderConfiguration.setText(Translations
        .getString("SyncFolderConfigDialog.shlSyncFolderConfiguration.text")); //$NON-NLS-1$
    GUIHelper.centerShell(shlSyncFolderConfiguration);

    tabFolder = new TabFolder(shlSyncFolderConfiguration, SWT.NONE);
    // The tabs stay hidden and the notification label shows until a load succeeds, so nothing can
    // be edited before the current settings arrive.
    tabFolder.setVisible(false);

    TabItem tbtmGeneral = new TabItem(tabFolder, SWT.NONE);
    tbtmGeneral.setText(Translations
        .getString("SyncFolderConfigDialog.tbtmGeneral.text")); //$NON-NLS-1$

    tbtmAccessRight = new TabItem(tabFolder, SWT.NONE);
    tbtmAccessRight.setText(Translations
        .getString("SyncFolderConfigDialog.tbtmAccessRight.text")); //$NON-NLS-1$

    syncFolderDescComposite = new SyncFolderDescComposite(tabFolder);
    syncFolderDescComposite.setDefaultSandbox(defaultSandbox_);
    tbtmGeneral.setControl(syncFolderDescComposite);

    syncFolderACLComposite = new SyncFolderACLComposite(tabFolder);
    tbtmAccessRight.setControl(syncFolderACLComposite);
    tabFolder.setBounds(15, 15, 470, 327);

    btnCancel = new Button(shlSyncFolderConfiguration, SWT.NONE);
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        shlSyncFolderConfiguration.close();
      }
    });
    btnCancel.setBounds(314, 345, 80, 27);
    btnCancel.setText(Translations
        .getString("SyncFolderConfigDialog.btnCancel.text")); //$NON-NLS-1$

    btnOK = new Button(shlSyncFolderConfiguration, SWT.NONE);
    btnOK.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        onOKClicked();
      }
    });
    // OK stays disabled until a load succeeds, so defaults cannot be saved over the server's
    // settings.
    btnOK.setEnabled(false);
    btnOK.setBounds(400, 345, 80, 27);
    btnOK.setText(Translations.getString("SyncFolderConfigDialog.btnOK.text")); //$NON-NLS-1$

    lblNotification = new Label(shlSyncFolderConfiguration, SWT.NONE);
    lblNotification.setAlignment(SWT.CENTER);
    lblNotification.setText(Translations
        .getString("SyncFolderConfigDialog.lblNotification.text")); //$NON-NLS-1$
    // Sits over the middle of the tab area; it is hidden once the tabs appear.
    lblNotification.setBounds(0, 160, 476, 17);
    // Loading on Show starts the request only once the window is up; the guard in
    // loadSyncFolderInfo stops a duplicate if Show fires again.
    shlSyncFolderConfiguration.addListener(SWT.Show, new Listener() {
      @Override
      public void handleEvent(Event event) {
        loadSyncFolderInfo();
      }
    });
  }

  /**
   * Runs the server call on a background thread and sends each widget update through
   * executeInUIThread, checking isDisposed first because the user may close the dialog while the
   * request is pending.
   */
  private void loadSyncFolderInfo() {
    if (bgRequest_ != null && !bgRequest_.isDone()) {
      return;
    }
    Runnable r = new Runnable() {

      @Override
      public void run() {
        try {
          if (isOwner && isRootPath) {
            final NorravioRequestHelper.SyncFolderDetailBean detail = NorravioRequestHelper
                .getSyncFolderDetail(sandboxId_, sandboxMagic_);
            GUIHelper.executeInUIThread(shlSyncFolderConfiguration,
                new Runnable() {

                  @Override
                  public void run() {
                    if (shlSyncFolderConfiguration.isDisposed()) {
                      return;
                    }
                    lblNotification.setVisible(false);
                    syncFolderDescComposite.setSyncFolderName(detail.name);
                    syncFolderDescComposite.setSyncFolderDesc(detail.desc);
                    SandboxACL acl = null;
                    // For a path, the entry whose path string equals nsPath_ exactly is used; if
                    // "/docs" is not in pathAcls, the tab shows NO_RIGHT.
                    if(null != nsPath_) {
                      // ACL of the configured path
                      for(SandboxACL.NsPathAclBean singlePathAcl : detail.pathAcls) {
                          if(singlePathAcl.path.equals(nsPath_.toNorravioPath())) {
                              acl = singlePathAcl.acl.toSandboxACL();
                              break;
                          }
                      }
                      if(acl == null) {
                          acl = new SandboxACL(SandboxACL.SandboxPermission.NO_RIGHT);
                      }
                    }
                    else {
                      // ACL of the whole sync folder
                      acl = detail.acl.toSandboxACL();
                    }
                    // Passes true because this branch runs only for owners; the other branch
                    // passes isOwner instead.
                    syncFolderACLComposite.loadACL(acl, true);
                    tabFolder.setVisible(true);
                    btnOK.setEnabled(true);
                  }
                });
          } else {
            final NorravioRequestHelper.SubPathAcl result = NorravioRequestHelper.getPathAcl(nsPath_);
            GUIHelper.executeInUIThread(shlSyncFolderConfiguration, // @formatter:off
                new Runnable() {
                  public void run() {
                    if (shlSyncFolderConfiguration.isDisposed()) return;
                    lblNotification.setVisible(false);
                    syncFolderACLComposite.setRootPath(isRootPath);
                    // Name and description here come from the local SandboxInfo, because the path
                    // ACL reply carries only an ACL.
                    syncFolderDescComposite.setSyncFolderName(origSandboxInfo.getName());
                    syncFolderDescComposite.setSyncFolderDesc(origSandboxInfo.getDesc());
                    syncFolderACLComposite.loadACL(result.acl.toSandboxACL(), isOwner);
                    tabFolder.setVisible(true);
                    btnOK.setEnabled(true);
                  }
                });
          }
        } catch (RemoteException e) {
          GUIHelper.executeInUIThread(shlSyncFolderConfiguration, // @formatter:off
              new Runnable() {
                public void run() {
                  if (logger_.isInfoEnabled())
                    logger_.info("Can not establish connection to the server", e);
                  if (shlSyncFolderConfiguration.isDisposed()) return;
                  lblNotification
                      .setText(Translations
                          .getString("SyncFolderConfigDialog.others.connectFailedHint"));
                }
              });
        } catch (final RequestException e) {
          GUIHelper.executeInUIThread(shlSyncFolderConfiguration, // @formatter:off
              new Runnable() {
                public void run() {
                  int httpStatus = e.getHttpStatus();
                  if (logger_.isInfoEnabled()) logger_.info("Request exception", e);
                  if (shlSyncFolderConfiguration.isDisposed()) return;
                  // Status 500 or above shows the connection message, and an unauthorized status
                  // shows the credentials message. Any other error is logged and rethrown inside
                  // the UI-thread runnable, not in the background task.
                  if (httpStatus >= 500) { 
                    lblNotification.setText(Translations
                        .getString("SyncFolderConfigDialog.others.connectFailed"));
                  }else if(e.isUnthorized()) { 
                      lblNotification.setText(Translations
                          .getString("SyncFolderConfigDialog.others.invalidEmailOrPassword"));
                  } else {
                    logger_.error("Uncaught request exception", e);
                    throw e;
                  }
                }
              });
        }
      }
    };
    // Kept so the next load or save can see whether this request is still running.
    bgRequest_ = BackgroundExecutor.instance().submitNoExceptionCatch(r);
  }

  /**
   * Checks that FinishSetup accepts the ACL input, then checks the name and description lengths.
   * It then switches the UI to a sending state and saves on a background thread.
   */
  private void onOKClicked() {
    if (!syncFolderACLComposite.FinishSetup()) {
      return;
    }

    final String newName = syncFolderDescComposite.getSyncFolderName();
    final String newDesc = syncFolderDescComposite.getSyncFolderDesc();
    // A 31-character name is refused with a warning and a 30-character one passes; the same 30
    // fills the hint's format argument.
    if (newName.length() > 30) {
      MessageBox mb = new MessageBox(getParent(), SWT.ICON_WARNING | SWT.OK);
      mb.setText(Translations
          .getString("SyncFolderConfigDialog.others.nameTooLong"));
      mb.setMessage(String
          .format(Translations
              .getString("SyncFolderConfigDialog.others.nameTooLongHint"),
              30));
      mb.open();
      return;
    }
    if (newDesc.length() > MAX_SYNC_FOLDER_DESC_LENGTH) {
      MessageBox mb = new MessageBox(getParent(), SWT.ICON_WARNING | SWT.OK);
      mb.setText(Translations
          .getString("SyncFolderConfigDialog.others.descTooLong"));
      mb.setMessage(String
          .format(Translations
              .getString("SyncFolderConfigDialog.others.descTooLongHint"),
              MAX_SYNC_FOLDER_DESC_LENGTH));
      mb.open();
      return;
    }
    // Hides the tabs and disables OK before the pending-request check, so a second click cannot
    // start another save while this one runs.
    tabFolder.setVisible(false);
    btnOK.setEnabled(false);
    lblNotification.setVisible(true);
    lblNotification.setText(Translations
        .getString("SyncFolderConfigDialog.others.sendingRequest"));
    if (bgRequest_ != null && !bgRequest_.isDone()) {
      return;
    }
    Runnable r = new Runnable() {

      public void run() {
        try {
          // Null when the whole sync folder is being configured; otherwise the path is sent along
          // with the owner's settings update.
          String path = nsPath_ == null ? null : nsPath_.toNorravioPath(); 
          if (isOwner && isRootPath) {
            updateResult_ = NorravioRequestHelper.updateSyncFolderSettings(
                sandboxId_,
                sandboxMagic_,
                newName,
                newDesc,
                syncFolderACLComposite.getSandboxACL(),
                path);
          } else {
            // Only the ACL is sent on this route; name and description edits are not saved, and
            // updateResult_ stays null.
            NorravioRequestHelper.updatePathAcl(nsPath_,
                syncFolderACLComposite.getSandboxACL());
          }
          GUIHelper.executeInUIThread(shlSyncFolderConfiguration, // @formatter:off
              new Runnable() {
                public void run() {
                  if (shlSyncFolderConfiguration.isDisposed()) return;
                  // Tells the user invitation mails will go out before the dialog closes.
                  if (syncFolderACLComposite.hasNewInvitees()) {
                    MessageBox mb = new MessageBox(
                        shlSyncFolderConfiguration, SWT.ICON_INFORMATION | SWT.OK);
                    mb.setText(Translations
                        .getString("SyncFolderConfigDialog.others.mailNotify"));
                    mb.setMessage(Translations
                        .getString("SyncFolderConfigDialog.others.weWillSendEmailToInvitee"));
                    mb.open();
                  }
                  // Set before close, because close disposes the shell and ends the loop in open,
                  // which then returns this value.
                  result_ = SWT.OK;
                  shlSyncFolderConfiguration.close();
                }
              });
        } catch (final RemoteException e) {
          GUIHelper.executeInUIThread(shlSyncFolderConfiguration, // @formatter:off
              new Runnable() {
                public void run() {
                  if (logger_.isInfoEnabled())
                    logger_.info("Can not establish connection to the server", e);
                  if (shlSyncFolderConfiguration.isDisposed()) return;
                  MessageBox mb =
                      new MessageBox(shlSyncFolderConfiguration, SWT.ICON_WARNING | SWT.OK);
                  mb.setText(Translations
                      .getString("SyncFolderConfigDialog.others.connectionError"));
                  mb.setMessage(Translations
                      .getString("SyncFolderConfigDialog.others.connectFailedHint"));
                  mb.open();
                  // Restores the editable state after the warning so the user can retry or cancel.
                  lblNotification.setVisible(false);
                  tabFolder.setVisible(true);
                  btnOK.setEnabled(true);
                }
              });
        } catch (final RequestException e) {
          GUIHelper.executeInUIThread(shlSyncFolderConfiguration, // @formatter:off
              new Runnable() {
                public void run() {
                  int httpStatus = e.getHttpStatus();
                  if (logger_.isInfoEnabled()) logger_.info("Request exception", e);
                  if (shlSyncFolderConfiguration.isDisposed()) return;
                  // The editable state is restored before the message box, so it is back even when
                  // an unrecognized error is rethrown below.
                  lblNotification.setVisible(false);
                  tabFolder.setVisible(true);
                  btnOK.setEnabled(true);
                  MessageBox mb =
                      new MessageBox(shlSyncFolderConfiguration, SWT.ICON_WARNING | SWT.OK);
                  mb.setText(Translations
                      .getString("SyncFolderConfigDialog.others.failed"));
                  // Status 500 or above is checked before unauthorized and before the server error
                  // codes.
                  if (httpStatus >= 500) { 
                    mb.setMessage(Translations
                        .getString("SyncFolderConfigDialog.others.connectFailedHint"));
                  }else if(e.isUnthorized()){ 
                      mb.setMessage(Translations
                          .getString("SyncFolderConfigDialog.others.invalidEmailOrPassword"));
                  }else if ("TooManyCollaborators".equals(e.getErrorCode())) {
                    String errMsg = "";
                    // Payload "AllSandboxes" selects the account-wide collaborator-limit message;
                    // a null, empty or other payload selects the per-folder invite hint.
                    if (Strings.isNullOrEmpty(e.getPayload())
                        || !e.getPayload().equals("AllSandboxes")) {
                      errMsg =
                          Translations
                              .getString("SyncFolderConfigDialog.others.inviteLimitHint");
                    } else {
                      errMsg = Translations
                          .getString("SyncFolderConfigDialog.others.exceedCollaboratorsLimit");
                    }                  
                    mb.setMessage(errMsg);
                  } else if ("DisabledByTeamAdmin".equals(e.getErrorCode())) {
                    mb
                        .setMessage(Translations
                            .getString("SyncFolderConfigDialog.others.disabledByTeamAdmin"));
                  } else {
                    // An error not matched above is logged and rethrown, so no message box opens
                    // for it.
                    logger_.error("Uncaught request exception", e);
                    throw e;
                  }
                  mb.open();
                }
              });
        }
      }
    };
    bgRequest_ = BackgroundExecutor.instance().submitNoExceptionCatch(r);
  }

  /**
   * Needs the tab item from createContents, which open calls first.
   */
  private void focusACLSettings() {
    tabFolder.setSelection(tbtmAccessRight);
  }

  /**
   * Null unless an owner-at-root save has succeeded; call it after open returns SWT.OK.
   */
  public NorravioRequestHelper.UserInfoBean.SandboxInfoBean getUpdateResult() {
    return updateResult_;
  }
}
