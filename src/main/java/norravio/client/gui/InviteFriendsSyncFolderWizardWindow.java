/*
 * Runs a wizard for sharing a sync folder with others, using five pages that occupy the same area
 * below a fixed header, with only one visible at a time. Three static factories choose the entry
 * point: an existing sandbox opens straight on the ACL settings page, a chosen path opens on the
 * confirm page and is checked at once, and a drag-and-drop start shows the drop page.
 * checkInvitationPath decides what happens to a path. A folder in no local sandbox goes to the
 * base class create check. A folder inside another sandbox goes to the nested page. Otherwise the
 * server's sandbox list is fetched in a LoadingDialog. The right button on the ACL page creates or
 * updates the sandbox, and the overridden success callbacks then move to the next page.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.List;

import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.SandboxACL;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.gui.ui.LoadingDialog;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.WebUrlHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * 创建分享同步目录向导界面
 */
public class InviteFriendsSyncFolderWizardWindow extends AbstractSyncFolderWizardWindow {
  private static final Logger logger_ = Logger.getLogger(InviteFriendsSyncFolderWizardWindow.class);

  private Composite compositeConfirmSync;
  private SyncFolderACLComposite syncFolderACLComposite;
  private FolderDragDropComposite folderDragDropComposite;
  private SyncFolderCreateSuccessComposite syncFolderSuccessComposite;
  private SyncFolderNestedComposite syncFolderNestedComposite;

  private Text txtFolderPath;

  private Text txtFocusHidden;
  /**
   * Set only by goToPage; the left and right button handlers switch on it to decide what a click
   * does.
   */
  private WizardPage currentPage_;

  /**
   * Each value maps to one composite, and goToPage shows that composite alone.
   */
  private enum WizardPage {
    DRAG_AND_DROP,
    CONFIRM,
    ACL_SETTINGS,
    SUCCESS,
    NESTED,
  }

  /**
   * Non-null means the ACL page updates this sandbox instead of creating one; it also makes
   * checkInvitationPath skip the nested-folder test.
   */
  private SandboxInfo existSyncFolder_;

  /**
   * sandboxInfo must not be null, but syncFolderPath may be, in which case no root flag is set and
   * the update later passes a null path.
   */
  public static InviteFriendsSyncFolderWizardWindow updateExistSandbox(Shell parent,
                                                                       SandboxInfo sandboxInfo,
                                                                       File syncFolderPath) {
    Preconditions.checkNotNull(sandboxInfo);
    InviteFriendsSyncFolderWizardWindow window = new InviteFriendsSyncFolderWizardWindow(parent);
    window.syncFolderPath_ = syncFolderPath;
    window.existSyncFolder_ = sandboxInfo;
    // Tells the ACL composite whether the chosen folder is the sandbox's own root or a folder
    // inside it.
    if (syncFolderPath != null) {
      NorravioPath nsPath = NorravioPath.fromAbsolutePath(sandboxInfo.getSandbox(), syncFolderPath);
      window.syncFolderACLComposite.setRootPath(nsPath.isRoot());
    }
    window.goToPage(WizardPage.ACL_SETTINGS);
    return window;
  }

  public static InviteFriendsSyncFolderWizardWindow newForSelectedPath(Shell parent,
      File syncFolderPath) {
    // The path is stored before goToPage(CONFIRM) because that page reads its absolute path;
    // checkInvitationPath may then switch pages at once or after the server lookup.
    Preconditions.checkArgument(syncFolderPath != null);
    InviteFriendsSyncFolderWizardWindow window = new InviteFriendsSyncFolderWizardWindow(parent);
    window.syncFolderPath_ = syncFolderPath;
    window.goToPage(WizardPage.CONFIRM);
    window.checkInvitationPath();
    return window;
  }

  public static InviteFriendsSyncFolderWizardWindow newForDragAndDrop(Shell parent) {
    InviteFriendsSyncFolderWizardWindow window = new InviteFriendsSyncFolderWizardWindow(parent);
    // Remembered so the ACL page can show a Previous button that leads back to the drop page.
    window.dragAndDrop_ = true;
    window.goToPage(WizardPage.DRAG_AND_DROP);
    return window;
  }

  private InviteFriendsSyncFolderWizardWindow(Shell parent) {
    super(parent);
    // Every page composite is built here, before any factory calls goToPage, which touches all of
    // them.
    createContents();
  }

  @Override
  protected void createContents() {
    setText(Translations.getString("InviteFriendsSyncFolderWizardWindow.this.text"));
    setImage(SWTResourceManager.getImage(SyncFolderSelectWindow.class,
        "/norravio/client/gui/pics/norravio.png"));
    super.createContents();

    compositeConfirmSync = new Composite(this, SWT.NONE);
    compositeConfirmSync.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    // Each page composite uses these same bounds, 450 by 280 starting 71 pixels down under the
    // header, so visibility alone decides which page shows.
    compositeConfirmSync.setBounds(0, 71, 450, 280);
    compositeConfirmSync.setVisible(true);

    Label lblFolder = new Label(compositeConfirmSync, SWT.NONE);
    lblFolder.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblFolder.setBounds(28, 30, 84, 17);
    lblFolder.setText(Translations.getString("SyncFolderWizardWindow.others.folderPath"));

    txtFolderPath = new Text(compositeConfirmSync, SWT.BORDER | SWT.READ_ONLY);
    txtFolderPath.setBounds(118, 25, 307, 27);

    folderDragDropComposite = new FolderDragDropComposite(this);
    folderDragDropComposite.setBounds(0, 71, 450, 280);
    folderDragDropComposite.setVisible(false);
    folderDragDropComposite.setSyncMode(FolderDragDropComposite.SyncMode.Share);
    folderDragDropComposite.setFolderSelectedListener(new Listener() {
      @Override
      public void handleEvent(Event e) {
        // The event carries the dropped directory as a String; the check that follows picks the
        // next page.
        String dirPath = (String) e.data;
        syncFolderPath_ = new File(dirPath);
        checkInvitationPath();
      }
    });

    syncFolderACLComposite = new SyncFolderACLComposite(this);
    syncFolderACLComposite.loadACL(syncFolderACLComposite.getSandboxACL(), true);
    syncFolderACLComposite.setBounds(0, 71, 450, 280);
    syncFolderACLComposite.setVisible(false);

    syncFolderSuccessComposite = new SyncFolderCreateSuccessComposite(this, SWT.NONE);
    syncFolderSuccessComposite.setBounds(0, 71, 450, 280);

    syncFolderNestedComposite = new SyncFolderNestedComposite(this, SWT.NONE);
    syncFolderNestedComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    syncFolderNestedComposite.setBounds(0, 71, 450, 280);

    Composite compositeHeader = new Composite(this, SWT.BORDER);
    compositeHeader.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    compositeHeader.setBounds(0, 0, 456, 71);
    // The header image is stored as widget data so the paint listener below can fetch it from the
    // event and draw it at (9, 2), skipping the draw when it is null.
    compositeHeader.setData(SWTResourceManager.getImage(
        SyncFolderMngWindow.class, "/norravio/client/gui/pics/ShareSyncFolder64px.png"));
    compositeHeader.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        Image img = (Image) e.widget.getData();
        if (img == null) {
          return;
        }
        e.gc.drawImage(img, 9, 2);
      }
    });

    Label lblTitle = new Label(compositeHeader, SWT.NONE);
    lblTitle.setText(Translations.getString("InviteFriendsSyncFolderWizardWindow.lblTitle.text"));
    // The title uses the system font's name at 14 points, bold.
    lblTitle.setFont(SWTResourceManager.getFont(Display.getDefault().getSystemFont().getFontData()[0].getName(), 14, SWT.BOLD));
    lblTitle.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblTitle.setBounds(86, 12, 224, 26);

    Label lblSubtitle = new Label(compositeHeader, SWT.NONE);
    lblSubtitle.setText(Translations.getString("InviteFriendsSyncFolderWizardWindow.lblSubtitle.text"));
    lblSubtitle.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblSubtitle.setBounds(87, 40, 360, 17);

    Label label = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
    label.setBounds(0, 349, 450, 2);

    txtFocusHidden = new Text(this, SWT.NONE);
    txtFocusHidden.setFocus();

  }

  /**
   * Example: /a/Share that is itself a sandbox's local path triggers the server lookup, while
   * /a/Share/sub with no existing sandbox set goes to NESTED.
   */
  private void checkInvitationPath() {
    NSSandboxContext sandboxContext = NSSandboxContainer.instance().get(syncFolderPath_);
    // A null context means the folder belongs to no local sandbox, so the base class checks it for
    // creating a new one.
    if (sandboxContext == null) {
      checkSyncFolderForCreate();
    } else if (existSyncFolder_ == null
               && !sandboxContext.getName().getLocalAbsPath().equals(syncFolderPath_)) {
      // folder nested
      goToPage(WizardPage.NESTED);
    } else {
      final long sandboxId = sandboxContext.getName().getId();
      LoadingDialog loadingDialog = new LoadingDialog(InviteFriendsSyncFolderWizardWindow.this, null);
      loadingDialog.setWorkListener(new Listener() {
        @Override
        public void handleEvent(Event event) {
          // Runs in the loading dialog's work step; the outcome goes back through event.data as an
          // Exception, a SandboxInfo, or null when no id matches.
          List<NorravioRequestHelper.UserInfoBean.SandboxInfoBean> sandboxes = null;
          try {
            sandboxes = NorravioRequestHelper.getUserInfo().sandboxes;
          } catch (Exception e) {
            event.data = e;
            return;
          }
          SandboxInfo info = null;
          // Linear search by id; the first match wins.
          for (NorravioRequestHelper.UserInfoBean.SandboxInfoBean sndInfo : sandboxes) {
            if (sndInfo.sandboxId == sandboxId) {
              info = new SandboxInfo(sndInfo);
              break;
            }
          }
          event.data = info;
        }
      });
      loadingDialog.setCompletedListener(new Listener() {
        @Override
        public void handleEvent(Event event) {
          // The window may already be closed by the time the lookup completes.
          if (isDisposed()) {
            return;
          }
          // Remote and request failures are shown through the base handlers and the wizard closes;
          // any other exception is wrapped in FatalException and rethrown.
          if (event.data instanceof Exception) {
            Exception e = (Exception) event.data;
            logger_.info(e);
            if (e instanceof RemoteException) {
              handleRemoteException((RemoteException) e);
            } else if (e instanceof RequestException) {
              handleRequestException((RequestException) e);
            } else {
              throw new FatalException(e);
            }
            close();
            return;
          }
          SandboxInfo sandboxInfo = (SandboxInfo) event.data;
          // A sandbox found locally but missing from the server's list fails here with a
          // NullPointerException.
          Preconditions.checkNotNull(sandboxInfo,
              "This sandbox is in local disk, why not in remote server?");
          // Without manage rights the wizard stops with an error. A default sync folder offers to
          // start a fresh drag-and-drop wizard on the parent shell and closes either way. A
          // non-private sandbox hands over to the config dialog. Only a private one continues to
          // the ACL page.
          if (!SandboxACL.Caps.hasManageCap(sandboxInfo.getCaps())) {
            GUIHelper.messageBox(InviteFriendsSyncFolderWizardWindow.this,
                Translations.getString("Common.norravio"),
                Translations.getString("NorravioGUI.others.onlyOwnerCanChangeACL"),
                SWT.ICON_ERROR | SWT.OK);
            close();
            return;
          } else if (sandboxInfo.isDefaultSyncFolder()) {
            Object result = new InviteOnDefaultSandboxDialog(getShell(), SWT.DIALOG_TRIM | SWT.MODELESS).open();
            if (result != null) {
              if ((Integer) result == SWT.OK) {
                newForDragAndDrop(getParent().getShell()).open();
              }
            }
            close();
            return;
          } else if (!sandboxInfo.isPrivate()) {
            // This wizard closes before the local sandbox is loaded and the config dialog is
            // opened for it.
            close();
            sandboxInfo.loadLocalSandbox();
            NorravioGUI.instance().syncOpenSyncFolderConfigDialog(sandboxInfo, syncFolderPath_);
          } else {
            existSyncFolder_ = sandboxInfo;
            goToPage(WizardPage.ACL_SETTINGS);
          }
        }
      });
      loadingDialog.run(sandboxContext.getName().getId());
    }
  }

  /**
   * Hides all five composites first, then shows the chosen one and sets the two buttons' text,
   * visibility and enabled state for that page.
   */
  public void goToPage(WizardPage page) {
    currentPage_ = page;
    compositeConfirmSync.setVisible(false);
    syncFolderACLComposite.setVisible(false);
    syncFolderSuccessComposite.setVisible(false);
    syncFolderNestedComposite.setVisible(false);
    folderDragDropComposite.setVisible(false);
    switch (page) {
      case DRAG_AND_DROP:
        folderDragDropComposite.setVisible(true);
        btnLeft.setVisible(false);
        btnLeft.setEnabled(false);
        btnRight.setVisible(true);
        btnRight.setEnabled(true);
        btnRight.setText(Translations.getString("SyncFolderWizardWindow.others.cancel"));
        break;
      case CONFIRM:
        compositeConfirmSync.setVisible(true);
        // Requires syncFolderPath_ to be set, or this throws.
        txtFolderPath.setText(syncFolderPath_.getAbsolutePath());
        btnRight.setText(Translations.getString("SyncFolderWizardWindow.others.ok"));
        if (dragAndDrop_) {
          btnLeft.setText(Translations.getString("SyncFolderWizardWindow.others.previous"));
          btnLeft.setVisible(true);
          btnLeft.setEnabled(true);
        } else {
          btnLeft.setVisible(false);
        }
        // This overrides the text set a few lines above, so the right button reads the syncNow
        // string.
        btnRight.setText(Translations.getString("SyncFolderWizardWindow.others.syncNow"));
        break;
      case ACL_SETTINGS:
        syncFolderACLComposite.setVisible(true);
        btnLeft.setText(Translations.getString("SyncFolderWizardWindow.others.previous"));
        btnRight.setText(Translations.getString("SyncFolderWizardWindow.others.next"));
        // Previous is shown only when the wizard began on the drop page.
        btnLeft.setVisible(dragAndDrop_);
        btnRight.setVisible(true);
        btnRight.setEnabled(true);
        break;
      case SUCCESS:
        // The success page's mode follows the ACL composite's email-share flag.
        syncFolderSuccessComposite.Init(syncFolderACLComposite.isEmailShare()
            ? SyncFolderCreateSuccessComposite.Mode.EmailShare
            : SyncFolderCreateSuccessComposite.Mode.LinkShare);
        syncFolderSuccessComposite.setVisible(true);
        btnRight.setText(Translations.getString("SyncFolderWizardWindow.others.finish"));
        btnRight.setEnabled(true);
        btnLeft.setVisible(false);
        break;
      case NESTED: {
        Preconditions.checkState(syncFolderPath_ != null);
        // getOrThrow requires the path to lie inside a local sandbox; the page shows the directory
        // name of that enclosing sync folder.
        NSSandbox sandbox = NSSandboxContainer.instance().getOrThrow(syncFolderPath_).getName();
        syncFolderNestedComposite.setFolderName(sandbox.getLocalAbsPath().getName());
        syncFolderNestedComposite.setVisible(true);
        btnLeft.setVisible(false);
        btnRight.setVisible(true);
        btnRight.setText(Translations.getString("SyncFolderWizardWindow.others.ok"));
        break;
      }
    }
  }

  @Override
  protected void onLeftBtnClicked() {
    // Only the ACL page has a working left action, and it requires the drag-and-drop entry; every
    // other page throws.
    switch (currentPage_) {
      case DRAG_AND_DROP:
        throw new FatalException("Left button is invisible in select page, why it is clicked.");
      case ACL_SETTINGS:
        Preconditions.checkState(dragAndDrop_);
        goToPage(WizardPage.DRAG_AND_DROP);
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  @Override
  protected void onRightBtnClicked() {
    switch (currentPage_) {
      case DRAG_AND_DROP:
        close();
        break;
      case ACL_SETTINGS:
        // An ACL that is still private is rejected with a warning, and the wizard stays on this
        // page.
        if (syncFolderACLComposite.getSandboxACL().isPrivate()) {
          MessageBox mb = new MessageBox(this, SWT.ICON_WARNING | SWT.OK);
          mb.setText(Translations.getString("SyncFolderWizardWindow.others.invalidSetting"));
          mb.setMessage(Translations
              .getString("SyncFolderWizardWindow.others.inviteOneHint"));
          mb.open();
        } else {
          // Once FinishSetup accepts the settings, the composite is disabled so the ACL cannot
          // change while the request runs.
          if (syncFolderACLComposite.FinishSetup()) {
            syncFolderACLComposite.setEnabled(false);
            if (existSyncFolder_ != null) {
              // The path is sent relative to the sandbox, or null when the update was started
              // without one.
              String nsPath = syncFolderPath_ == null? null
                  : NorravioPath.fromAbsolutePath(existSyncFolder_.getSandbox(),
                                                  syncFolderPath_).toNorravioPath();
              updateSyncFolder(existSyncFolder_.getSandboxId(),
                               existSyncFolder_.getSandboxMagic(),
                               existSyncFolder_.getName(),
                               existSyncFolder_.getDesc(),
                               syncFolderACLComposite.getSandboxACL(),
                               nsPath);
            } else {
              createSyncDir(syncFolderACLComposite.getSandboxACL());
            }
          }
        }
        break;
      case SUCCESS:
        close();
        break;
      case NESTED:
        close();
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  @Override
  protected void onCreateOrUpdateSyncFolderSuccess(long sandboxId, long sandboxMagic) {
    // The public page link is built from the sandbox id and magic, then shown on the success page.
    String url = WebUrlHelper.getSyncFolderPubPageUrl(sandboxId, sandboxMagic);
    syncFolderSuccessComposite.setShareLink(url);
    goToPage(WizardPage.SUCCESS);
  }

  @Override
  protected void onCheckSyncFolderSuccess() {
    goToPage(WizardPage.ACL_SETTINGS);
  }
}
