/*
 * Fills the drag-and-drop wizard with the share-via-link title, texts and picture, and answers a
 * drop by opening a PubByLinkWindow for the dropped sandbox path.
 */
package norravio.client.gui.dragdropwizard;

import norravio.client.common.NorravioPath;
import norravio.client.gui.PicturesManager;
import norravio.client.gui.Translations;
import norravio.client.gui.contextmenu.PubByLinkWindow;

import org.eclipse.swt.widgets.Shell;

public class ShareViaLinkWizard extends DragDropWizard {

  public ShareViaLinkWizard(Shell parent) {
    super(parent);
    this.shell.setText(Translations.getString("DragDropWizard.shareViaLink.title")); //$NON-NLS-1$
    this.label1.setText(Translations.getString("DragDropWizard.shareViaLink.label1")); //$NON-NLS-1$
    this.label2.setText(Translations.getString("DragDropWizard.shareViaLink.label2")); //$NON-NLS-1$
    this.picTips.setBackgroundImage(PicturesManager.getImage("dragdropwizard/get_share_link.png")); //$NON-NLS-1$
  }

  @Override
  protected Shell selectComplete(final NorravioPath nsPath) {
    // The wizard shell is the parent; it is hidden but not yet disposed while this window runs.
    return new PubByLinkWindow(shell, nsPath);
  }

}
