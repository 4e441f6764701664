/*
 * Wraps a native directory picker, whose title and prompt come from Translations, and returns the
 * chosen folder as a File, or null when the user cancels.
 */
package norravio.client.gui;

import java.io.File;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

class SyncFolderHomeSelector {
  private final DirectoryDialog dirDialog;

  SyncFolderHomeSelector(Shell parent) {
    this.dirDialog = new DirectoryDialog(parent);
    dirDialog.setText(Translations.getString("SyncFolderHomeSelector.others.syncFolder"));
    dirDialog.setMessage(Translations.getString("SyncFolderHomeSelector.others.putSyncFolderAt"));
  }

  public File selectSyncFolderParent() {
    String newDir = dirDialog.open();
    // DirectoryDialog.open returns null when the dialog is cancelled.
    if (newDir == null) {
      return null;
    }
    return new File(newDir);
  }
}
