/*
 * Runs a modal SWT wizard that points an existing sandbox at a new local folder. Picking a folder
 * on the drag-and-drop page validates it, shows the confirm page and starts a background load of
 * the sandbox's server info. When that load finishes, the Next button turns into OK. Pressing OK
 * runs resync(), which may rename the folder on the server, binds the sandbox to the new path and
 * closes the dialog with SWT.CLOSE. The UI thread and the background tasks share the page,
 * sandboxInfo, syncFolderPath and bgWorker fields.
 */
package norravio.client.gui.foldermoved;

import static norravio.client.helper.NorravioRequestHelper.getSyncFolderDetail;
import static norravio.client.helper.NorravioRequestHelper.getUserInfo;
import static norravio.client.helper.NorravioRequestHelper.updateSyncFolderSettings;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.SandboxACL;
import norravio.client.common.SandboxACL.Caps;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.gui.FolderDragDropComposite;
import norravio.client.gui.FolderDragDropComposite.SyncMode;
import norravio.client.gui.SandboxInfo;
import norravio.client.gui.Translations;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NSSandboxHelper.CheckFolderResult;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.NorravioRequestHelper.SyncFolderDetailBean;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ReSyncWizardDialog extends Dialog {
  /**
   * Finish is never displayed; switching to it records the result and closes the shell.
   */
  private static enum Page {
    DragAndDrop,
    Confirm,
    Finish,
  }

  private final static Logger logger = Logger.getLogger(ReSyncWizardDialog.class);

  /**
   * Current page; left() and right() use it to decide what a button press does.
   */
  private Page page;
  /**
   * Written only by the background loader after a successful lookup; resync() reads it, and OK is
   * enabled only after it is set.
   */
  private NorravioRequestHelper.UserInfoBean.SandboxInfoBean sandboxInfo;
  private NSSandbox sandbox;
  /**
   * Pending sandbox-info load, kept so that picking a folder again does not start a second load
   * while one is still running.
   */
  private Future<?> bgWorker;
  /**
   * Path from the folder-selected event, later read by resync() on a background thread.
   */
  private String syncFolderPath;

  /**
   * Returned by open(); it stays CANCEL unless the Finish page is reached.
   */
  protected Object result = SWT.CANCEL;
  protected Shell shlRestartSync;

  private FolderDragDropComposite syncFolderCreateComposite;

  private Button btnNext;
  private Button btnPrev;
  private Composite compositeConfirm;
  private Label lblConfirm;
  private Text txtPath;

  public ReSyncWizardDialog(Shell parent, int style, NSSandbox sandbox) {
    super(parent, style);
    this.sandbox = sandbox;
  }

  /**
   * Cannot call the method in the UI thread
   */
  private UserInfoBean.SandboxInfoBean loadSandboxInfo(long sandboxId) {
    List<UserInfoBean.SandboxInfoBean> sandboxs = getUserInfo().sandboxes;
    UserInfoBean.SandboxInfoBean sndInfo = null;
    for (UserInfoBean.SandboxInfoBean sinfo : sandboxs) {
      if (sinfo.sandboxId == sandboxId) {
        sndInfo = sinfo;
        break;
      }
    }
    return sndInfo;
  }

  /**
   * Open the dialog.
   *
   * @return the result
   */
  public Object open() {
    // Builds the widgets first, because the code below uses their fields.
    createContents();
    // The confirm composite is created below the visible area and moved here, so both pages share
    // the same rectangle; gotoPage() only toggles their visibility.
    compositeConfirm.setLocation(syncFolderCreateComposite.getLocation());
    syncFolderCreateComposite.setFolderSelectedListener(new Listener() {
      @Override
      public void handleEvent(Event event) {
        ReSyncWizardDialog.this.syncFolderPath = (String) event.data;

        // If the folder is rejected, the dialog stays on the drag-and-drop page and no load
        // starts.
        CheckFolderResult chkResult = NSSandboxHelper.checkForbiddenSyncFolder(
            shlRestartSync,
            new File(syncFolderPath),
            NSSandboxContainer.instance().getAllSandboxeNames(),
            true);
        if (chkResult != CheckFolderResult.Ok) {
          return;
        }

        txtPath.setText(syncFolderPath);
        gotoPage(Page.Confirm);

        // When a load is still running, no new one is started; the running load will re-enable the
        // button that gotoPage(Confirm) just disabled.
        if (bgWorker == null || bgWorker.isDone()) {
          bgWorker = BackgroundExecutor.instance().submitNoExceptionCatch(new Runnable() {
            @Override
            public void run() {
              UserInfoBean.SandboxInfoBean sndInfo = null;
              try {
                sndInfo = loadSandboxInfo(sandbox.getId());
              } catch (final Exception e) {
                GUIHelper.executeInUIThread(shlRestartSync, new Runnable() {
                  @Override
                  public void run() {
                    // The user may close the shell before this queued runnable runs, so every UI
                    // callback checks for disposal first.
                    if (shlRestartSync.isDisposed()) {
                      return;
                    }
                    String errMsg = null;
                    if (e instanceof RequestException || e instanceof RemoteException) {
                      if (logger.isDebugEnabled()) {
                        logger.debug("get sandbox info failed", e);
                      }
                      errMsg = Translations.getString("Common.failedToConnectServer");

                    } else {
                      logger.warn("get sandbox info failed", e);
                    }

                    if (errMsg != null) {
                      MessageBox msgBox = new MessageBox(shlRestartSync, SWT.ICON_ERROR
                          | SWT.OK);
                      msgBox.setText(Translations.getString("Common.norravio"));
                      msgBox.setMessage(errMsg);
                      msgBox.open();
                    }
                    shlRestartSync.close();
                  }
                });
                return;
              }

              // The sandbox is no longer in the user's list, so the dialog shows an error and
              // closes.
              if (sndInfo == null) {
                GUIHelper.executeInUIThread(shlRestartSync, new Runnable() {
                  @Override
                  public void run() {
                    if (shlRestartSync.isDisposed()) {
                      return;
                    }
                    logger.info("can not found sandbox " + sandbox);
                    MessageBox msgBox = new MessageBox(shlRestartSync, SWT.ICON_ERROR
                        | SWT.OK);
                    msgBox.setText(Translations.getString("Common.norravio"));
                    msgBox.setMessage(Translations.getString("ReSyncWizardDialog.others.cannotFoundTheSyncFolder"));
                    msgBox.open();
                    shlRestartSync.close();
                  }
                });
                return;
              }

              // Set before the UI update is posted, so sandboxInfo is already filled when OK
              // becomes clickable.
              sandboxInfo = sndInfo;
              GUIHelper.executeInUIThread(shlRestartSync, new Runnable() {
                @Override
                public void run() {
                  if (shlRestartSync.isDisposed()) {
                    return;
                  }
                  // On the Confirm page, pressing the relabeled button calls resync() through
                  // right().
                  btnNext.setText(Translations.getString("ReSyncWizardDialog.others.ok"));
                  btnNext.setEnabled(true);
                }
              });
            }
          });
        }
      }
    });

    // After the first page is shown, the event loop blocks until the shell is disposed, which
    // makes open() modal.
    gotoPage(Page.DragAndDrop);
    shlRestartSync.open();
    shlRestartSync.layout();
    Display display = getParent().getDisplay();
    while (!shlRestartSync.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return result;
  }

  /**
   * Create contents of the dialog.
   */
  private void createContents() {
    // All controls use fixed absolute bounds inside this shell.
    shlRestartSync = new Shell(getParent(), getStyle());
    shlRestartSync.setSize(511, 345);
    shlRestartSync.setText(Translations.getString("ReSyncWizardDialog.shlRestartSync.text"));
    shlRestartSync.setBackground(shlRestartSync.getDisplay()
        .getSystemColor(SWT.COLOR_WHITE));

    syncFolderCreateComposite = new FolderDragDropComposite(shlRestartSync);
    syncFolderCreateComposite.setBounds(10, 10, 484, 255);
    syncFolderCreateComposite.setSyncMode(SyncMode.Resync);

    btnNext = new Button(shlRestartSync, SWT.NONE);
    btnNext.setText(Translations.getString("ReSyncWizardDialog.btnNext.text"));
    btnNext.setBounds(405, 275, 91, 29);
    btnNext.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        right();
      }
    });

    btnPrev = new Button(shlRestartSync, SWT.NONE);
    btnPrev.setText(Translations.getString("ReSyncWizardDialog.btnPrev.text"));
    btnPrev.setBounds(305, 275, 91, 29);
    btnPrev.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        left();
      }
    });

    compositeConfirm = new Composite(shlRestartSync, SWT.NONE);
    // y=340 places the composite past the shell's 345-pixel height; open() moves it into view.
    compositeConfirm.setBounds(10, 340, 484, 255);
    compositeConfirm.setBackground(shlRestartSync.getDisplay()
        .getSystemColor(SWT.COLOR_WHITE));

    lblConfirm = new Label(compositeConfirm, SWT.NONE);
    lblConfirm.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblConfirm.setBounds(53, 98, 310, 17);
    lblConfirm.setText(Translations.getString("ReSyncWizardDialog.lblConfirm.text"));

    txtPath = new Text(compositeConfirm, SWT.BORDER);
    txtPath.setText("");
    txtPath.setBounds(53, 121, 377, 27);
  }

  /**
   * Only valid on Confirm, the only page where btnPrev is visible; any other page throws.
   */
  private void left() {
    if (!page.equals(Page.Confirm)) {
      throw new IllegalStateException();
    }
    gotoPage(Page.DragAndDrop);
  }

  /**
   * On DragAndDrop the Next button reads "back" and cancels the dialog. On Confirm it starts the
   * resync. Finish never gets here because reaching it closes the shell.
   */
  private void right() {
    switch (page) {
      case DragAndDrop:
        result = SWT.CANCEL;
        shlRestartSync.close();
        break;
      case Confirm:
        resync();
        break;
      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Hides all four switchable controls, then shows only the ones the new page needs.
   */
  private void gotoPage(Page newPage) {
    page = newPage;
    // invisible all
    for (Control c : new Control[] {
        syncFolderCreateComposite, compositeConfirm,
        btnPrev, btnNext,
    }) {
      // Skips setVisible on controls that are already hidden.
      if (c.getVisible()) {
        c.setVisible(false);
      }
    }

    switch (newPage) {
      case DragAndDrop:
        btnNext.setText(Translations.getString("ReSyncWizardDialog.others.back"));
        btnNext.setVisible(true);
        syncFolderCreateComposite.setVisible(true);
        break;
      case Confirm:
        btnPrev.setText(Translations.getString("ReSyncWizardDialog.btnPrev.text"));
        btnNext.setText(Translations.getString("ReSyncWizardDialog.others.loading"));
        // Stays disabled until the background sandbox-info load enables it.
        btnNext.setEnabled(false);
        btnPrev.setVisible(true);
        btnNext.setVisible(true);
        compositeConfirm.setVisible(true);
        break;
      case Finish:
        this.result = SWT.CLOSE;
        shlRestartSync.close();
        break;
      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Hides the wizard and does the work on a background thread. Owners of a non-default sandbox
   * have the server-side folder renamed first. The sandbox is then bound to the chosen path, and
   * back on the UI thread the user is warned about read-only access before the dialog finishes.
   */
  private void resync() {
    // Throws IllegalArgumentException when the sandbox lacks the read capability.
    Preconditions.checkArgument(Caps.hasReadCap(sandboxInfo.caps));
    shlRestartSync.setVisible(false);
    BackgroundExecutor.instance().submitNoExceptionCatch(new Runnable() {
      @Override
      public void run() {
        File path = new File(syncFolderPath);
        SandboxInfo info = null;

        // For example, choosing /home/u/Photos2 sends "Photos2" as the new sync folder name,
        // together with the existing description.
        if (sandboxInfo.isOwner && !sandboxInfo.isDefault) {
          // modify the sync folder name
          try {
            // The current ACL is fetched so that the settings update sends the sandbox's existing
            // access list.
            SyncFolderDetailBean bean = getSyncFolderDetail(sandbox.getId(),
                sandbox.getMagic());
            SandboxACL acl = bean.acl.toSandboxACL();
            UserInfoBean.SandboxInfoBean tmp = updateSyncFolderSettings(
                sandbox.getId(),
                sandbox.getMagic(),
                path.getName(),
                sandboxInfo.desc, acl,
                null);
            info = new SandboxInfo(tmp);
          } catch (Exception e) {
            // A failed rename is only logged; the resync still continues with the locally known
            // sandbox info.
            logger.warn("update sandbox settings failed", e);
          }
        }

        // Used when the rename was skipped or failed.
        if (info == null) {
          info = new SandboxInfo(sandboxInfo);
        }

        info.setSyncLocation(path);
        NSSandboxHelper.bindSandbox(info.getSandbox(), info.getSandboxInfoBean());

        // Computed on the background thread and captured as final for the UI runnable.
        final boolean isReadonly = Caps.isReadonlyCaps(info.getCaps());

        GUIHelper.executeInUIThread(shlRestartSync, new Runnable() {
          @Override
          public void run() {
            if (isReadonly) {
              GUIHelper.messageBox(shlRestartSync,
                  Translations.getString("NewSyncFolderNotifyWindow.others.readonlyFolder"),
                  Translations.getString("NewSyncFolderNotifyWindow.others.readonlyFolderHint"), SWT.ICON_WORKING | SWT.OK);
            }
            // Sets the result to CLOSE and closes the shell, which ends the event loop in open().
            gotoPage(Page.Finish);
          }
        });
      }
    });
  }
}
