/*
 * Fills the drag-and-drop wizard with the share-via-email title, texts and picture, and answers a
 * drop by opening a PubByEmailWindow for the dropped sandbox path.
 */
package norravio.client.gui.dragdropwizard;

import norravio.client.common.NorravioPath;
import norravio.client.gui.PicturesManager;
import norravio.client.gui.Translations;
import norravio.client.gui.contextmenu.PubByEmailWindow;

import org.eclipse.swt.widgets.Shell;

public class ShareViewEmailWizard extends DragDropWizard {

  public ShareViewEmailWizard(Shell parent) {
    super(parent);
    this.shell.setText(Translations.getString("DragDropWizard.shareViaEmail.title")); //$NON-NLS-1$
    this.label1.setText(Translations.getString("DragDropWizard.shareViaEmail.label1")); //$NON-NLS-1$
    this.label2.setText(Translations.getString("DragDropWizard.shareViaEmail.label2")); //$NON-NLS-1$
    this.picTips.setBackgroundImage(PicturesManager.getImage("dragdropwizard/send_by_email.png")); //$NON-NLS-1$
  }

  @Override
  protected Shell selectComplete(final NorravioPath nsPath) {
    // The wizard shell is the parent; it stays hidden but undisposed until this window is closed.
    return new PubByEmailWindow(shell, nsPath);
  }

}
