/*
 * Shows a wizard that creates a private sync folder, either for a path chosen beforehand or for a
 * folder dropped onto a drag-and-drop panel. Three panels share one area below the header, and
 * goToPage shows one of them and relabels the inherited left and right buttons. In drag-and-drop
 * mode the drop listener stores the path and runs the inherited folder check. The check's success
 * callback moves to the confirm page, the right button there creates the folder with a NO_RIGHT
 * SandboxACL, and the create-success callback moves to the success page. syncFolderPath_ and
 * dragAndDrop_ are inherited fields shared with the base class.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;

import java.io.File;

import norravio.client.common.SandboxACL;
import norravio.client.common.exceptions.FatalException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class PrivateSyncFolderWizardWindow extends AbstractSyncFolderWizardWindow {
  /**
   * Pages of the wizard; currentPage_ holds the shown one and both button handlers dispatch on it.
   */
  private enum WizardPage {
    DRAG_AND_DROPG, CONFIRM, SUCCESS
  }
  
  private Composite compositeConfirmSync;
  private FolderDragDropComposite folderDragDropComposite;
  private SyncFolderCreateSuccessComposite syncFolderSuccessComposite; 
  private Text txtFolderPath;
  
  /**
   * Written only by goToPage, so it stays null until the constructor's first goToPage call.
   */
  private WizardPage currentPage_;
  
  /**
   * Used when the folder is already chosen: the wizard opens on the confirm page and checks that
   * folder at once.
   */
  public static PrivateSyncFolderWizardWindow newForSelectedPath(Shell parent, File syncFolderPath) {
    return new PrivateSyncFolderWizardWindow(parent, syncFolderPath, false);
  }
  
  /**
   * Used when no folder is chosen yet: the wizard opens on the drop page and the path arrives
   * later through the drop listener.
   */
  public static PrivateSyncFolderWizardWindow newForDragAndDrop(Shell parent) {
    return new PrivateSyncFolderWizardWindow(parent, null, true);
  }
  
  private PrivateSyncFolderWizardWindow(Shell parent, File syncFolderPath, boolean dragAndDrop) {
    super(parent);
    
    // At least one of drag-and-drop mode or a non-null path is required, because the confirm page
    // reads syncFolderPath_.getAbsolutePath(); a null path without drag-and-drop throws
    // IllegalArgumentException here.
    Preconditions.checkArgument(dragAndDrop || syncFolderPath != null);
    syncFolderPath_ = syncFolderPath;
    dragAndDrop_ = dragAndDrop;
    
    // Must run before goToPage, which touches the panels and txtFolderPath created there.
    createContents();
    
    if (dragAndDrop) {
      goToPage(WizardPage.DRAG_AND_DROPG);
    } else {
      // The confirm page is shown before the check, and a successful check re-enters it through
      // onCheckSyncFolderSuccess.
      goToPage(WizardPage.CONFIRM);
      checkSyncFolderForCreate();
    }
  }
  
  @Override
  protected void createContents() {
    setText(Translations.getString("PrivateSyncFolderWizardWindow.this.text"));
    setImage(SWTResourceManager.getImage(SyncFolderSelectWindow.class, "/norravio/client/gui/pics/norravio.png"));
    
    super.createContents();
    
    // Starts hidden; only goToPage(DRAG_AND_DROPG) makes it visible.
    folderDragDropComposite = new FolderDragDropComposite(this);
    folderDragDropComposite.setBounds(0, 71, 450, 280);
    folderDragDropComposite.setVisible(false);
    folderDragDropComposite.setSyncMode(FolderDragDropComposite.SyncMode.Private);
    // The dropped directory arrives as a String in e.data; it replaces syncFolderPath_ and the
    // inherited check runs, whose success callback advances to the confirm page.
    folderDragDropComposite.setFolderSelectedListener(new Listener() {
      @Override
      public void handleEvent(Event e) {
        String dirPath = (String) e.data;
        syncFolderPath_ = new File(dirPath);
        checkSyncFolderForCreate();
      }
    });
    
    // All three panels use the same bounds, 450x280 at y=71 just under the 71-pixel header, so
    // only goToPage's hide-all-then-show-one keeps them from covering each other.
    syncFolderSuccessComposite = new SyncFolderCreateSuccessComposite(this, SWT.NONE);
    syncFolderSuccessComposite.setBounds(0, 71, 450, 280);
    syncFolderSuccessComposite.Init(SyncFolderCreateSuccessComposite.Mode.Private);
    
    compositeConfirmSync = new Composite(this, SWT.NONE);
    compositeConfirmSync.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    compositeConfirmSync.setBounds(0, 71, 450, 280);
    compositeConfirmSync.setVisible(true);
    Label lblNotificationTop = new Label(compositeConfirmSync, SWT.CENTER | SWT.WRAP);
    lblNotificationTop.setText(Translations.getString("PrivateSyncFolderWizardWindow.lblNotificationTop.text")); //$NON-NLS-1$
    lblNotificationTop.setAlignment(SWT.LEFT);
    lblNotificationTop.setBounds(28, 67, 397, 89);
    lblNotificationTop.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    
    final Composite compositeHeader = new Composite(this, SWT.BORDER);
    compositeHeader.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    compositeHeader.setBounds(0, 0, 456, 71);
    // The image is stored as the header's widget data so the paint listener can fetch it from
    // e.widget.
    compositeHeader.setData(SWTResourceManager
        .getImage(SyncFolderMngWindow.class, "/norravio/client/gui/pics/SyncFolder64px.png"));
    compositeHeader.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        Image img = (Image) e.widget.getData();
        // If the image could not be loaded nothing is drawn, so the header stays plain white.
        if (img == null) {
          return;
        }
        // Drawn at x=9, left of the title label, which starts at x=86.
        e.gc.drawImage(img, 9, 2);
      }
    });
    
    Label lblTitle = new Label(compositeHeader, SWT.NONE);
    lblTitle.setText(Translations.getString("PrivateSyncFolderWizardWindow.lblTitle.text"));
    // Takes the family name of the platform's system font and uses it at 14 points, bold.
    lblTitle.setFont(SWTResourceManager.getFont(Display.getDefault().getSystemFont()
        .getFontData()[0].getName(), 14, SWT.BOLD));
    lblTitle.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblTitle.setBounds(86, 12, 224, 26);
    
    Label lblSubtitle = new Label(compositeHeader, SWT.NONE);
    lblSubtitle.setText(Translations.getString("PrivateSyncFolderWizardWindow.lblSubtitle.text"));
    lblSubtitle.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblSubtitle.setBounds(87, 40, 360, 17);
    
    Label label = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
    // Sits at the bottom edge of the panels, which end at 71+280=351.
    label.setBounds(0, 349, 450, 2);
    
    Label lblFolder = new Label(compositeConfirmSync, SWT.NONE);
    lblFolder.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblFolder.setBounds(28, 30, 84, 17);
    lblFolder.setText(Translations.getString("SyncFolderWizardWindow.others.folderPath"));
    
    // Read-only; goToPage(CONFIRM) fills it from syncFolderPath_.
    txtFolderPath = new Text(compositeConfirmSync, SWT.BORDER | SWT.READ_ONLY);
    txtFolderPath.setBounds(118, 25, 307, 27);
  }
  
  /**
   * Hides all three panels, then shows the one for page and sets button labels and states; a
   * button this case does not touch keeps whatever state the previous page left.
   */
  public void goToPage(WizardPage page) {
    currentPage_= page;
    
    folderDragDropComposite.setVisible(false);
    syncFolderSuccessComposite.setVisible(false);
    compositeConfirmSync.setVisible(false);
    
    switch (page) {
    case DRAG_AND_DROPG:
      folderDragDropComposite.setVisible(true);
      btnLeft.setVisible(false);
      btnLeft.setEnabled(false);
      btnRight.setVisible(true);
      btnRight.setEnabled(true);
      btnRight.setText(Translations.getString("SyncFolderWizardWindow.others.cancel"));
      break;
      
    case CONFIRM:
      compositeConfirmSync.setVisible(true);
      txtFolderPath.setText(syncFolderPath_.getAbsolutePath());
      btnRight.setText(Translations.getString("SyncFolderWizardWindow.others.ok"));

      // Previous is offered only in drag-and-drop mode so the user can go back and drop another
      // folder; with a preselected path there is nothing to go back to.
      if (dragAndDrop_) {
        btnLeft.setText(Translations.getString("SyncFolderWizardWindow.others.previous"));
        btnLeft.setVisible(true);
        btnLeft.setEnabled(true);
      } else {
        btnLeft.setVisible(false);
      }
      
      // Set after the left button, so the syncNow string is the right button's final label on this
      // page.
      btnRight.setText(Translations.getString("SyncFolderWizardWindow.others.syncNow"));
      break;
      
    // Only the right button remains, and onRightBtnClicked closes the window from here.
    case SUCCESS:
      syncFolderSuccessComposite.setVisible(true);
      btnRight.setText(Translations.getString("SyncFolderWizardWindow.others.finish"));
      btnRight.setEnabled(true);
      btnLeft.setVisible(false);
      break;
    }
  }
  
  @Override
  protected void onLeftBtnClicked() {
    // The left button is usable only on the confirm page in drag-and-drop mode; checkState repeats
    // that rule and any other page throws.
    switch (currentPage_) {
    case CONFIRM:
      Preconditions.checkState(dragAndDrop_);
      goToPage(WizardPage.DRAG_AND_DROPG);
      break;
      
    case DRAG_AND_DROPG:
      throw new FatalException("Left button is invisible in select page, why it is clicked.");
      
    default:
      throw new IllegalArgumentException();
    }
  }
  
  @Override
  protected void onRightBtnClicked() {
    switch (currentPage_) {
    case CONFIRM:
      // Creates the folder with no sandbox rights; the base class reports success through
      // onCreateOrUpdateSyncFolderSuccess, which moves to the success page.
      createSyncDir(new SandboxACL(SandboxACL.SandboxPermission.NO_RIGHT));
      break;
      
    case DRAG_AND_DROPG:
      // Here the right button is labelled cancel, and on SUCCESS it is labelled finish; both close
      // the window.
      close();
      break;

    case SUCCESS:
      close();
      break;

    default:
      throw new IllegalArgumentException();
    }
  }

  @Override
  protected void onCheckSyncFolderSuccess() {
    goToPage(WizardPage.CONFIRM);
  }
  
  @Override
  protected void onCreateOrUpdateSyncFolderSuccess(long sandboxId, long sandboxMagic) {
    goToPage(WizardPage.SUCCESS);
  }
}
