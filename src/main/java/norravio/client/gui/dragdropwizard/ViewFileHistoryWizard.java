/*
 * Fills the drag-and-drop wizard with the file-history title, texts and picture, and answers a
 * drop by opening a FileHistoryWindow for the dropped path.
 */
package norravio.client.gui.dragdropwizard;

import norravio.client.common.NorravioPath;
import norravio.client.gui.PicturesManager;
import norravio.client.gui.Translations;
import norravio.client.gui.contextmenu.FileHistoryWindow;

import org.eclipse.swt.widgets.Shell;

public class ViewFileHistoryWizard extends DragDropWizard {

  public ViewFileHistoryWizard(Shell parent) {
    super(parent);
    this.shell.setText(Translations.getString("DragDropWizard.viewFileHistory.title")); //$NON-NLS-1$
    this.label1.setText(Translations.getString("DragDropWizard.viewFileHistory.label1")); //$NON-NLS-1$
    this.label2.setText(Translations.getString("DragDropWizard.viewFileHistory.label2")); //$NON-NLS-1$
    this.picTips.setBackgroundImage(PicturesManager.getImage("dragdropwizard/view_file_history.png")); //$NON-NLS-1$
  }

  @Override
  protected Shell selectComplete(final NorravioPath nsPath) {
    // Returning null for a dropped folder makes the base class close the wizard without opening
    // any window.
    if (!nsPath.toAbsolutePath().isFile()) {
      // history is only shown for files
      return null;
    }
    return new FileHistoryWindow(shell, nsPath);
  }
}
