/*
 * A drop target that accepts file drags and passes a dropped directory's path to a registered
 * listener. Only the first dropped item is checked, and it must be a directory. setSyncMode picks
 * the background image for a given mode. setFolderSelectedListener must be called before any drop,
 * because drop calls the listener without a null check.
 */
package norravio.client.gui;

import com.google.common.base.Strings;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.wb.swt.SWTResourceManager;

public class FolderDragDropComposite extends Composite {

  private Listener folderSelectedListener;

  public FolderDragDropComposite(Composite parent) {
    super(parent, SWT.NONE);

    DropTarget dt = new DropTarget(this, DND.DROP_LINK | DND.DROP_DEFAULT);
    dt.setTransfer(new Transfer[] { FileTransfer.getInstance() });
    dt.addDropListener(new DropTargetAdapter() {

			@Override
			public void dragEnter(DropTargetEvent event) {
				// Drags that do not carry file data are refused by setting detail to 0; file drags
				// get a fixed nonzero detail so the drop is allowed.
				if (FileTransfer.getInstance().isSupportedType(
						event.currentDataType) == false) {
					event.detail = 0;
					return;
				} else {
					event.detail = 4;
				}
			}

      @Override
      public void drop(DropTargetEvent event) {
        String[] tmp = (String[]) event.data;

        if (tmp == null || tmp.length < 1) {
          return;
        }

        // Only the first path counts: further items are ignored, and a first item that is not a
        // directory ends the drop without notifying anyone.
        File file = new File(tmp[0]);
        if (!file.isDirectory()) {
          return;
        }

        Event ev = new Event();
        // The listener receives the path as a String in the event's data field.
        ev.data = tmp[0];
        folderSelectedListener.handleEvent(ev);
      }

    });
  }

  public void setFolderSelectedListener(Listener listener) {
    folderSelectedListener = listener;
  }

  /**
   * Empty override so SWT's subclassing check does not reject this Composite subclass.
   */
  @Override
  protected void checkSubclass() {

  }

  public enum SyncMode {
    Private, Share, Resync
  }

  public void setSyncMode(SyncMode mode) {
    // When the manager returns null or an empty path, the current background is left unchanged.
    String imgPath = PicturesManager.getDragAndDropImage(mode);
    if (!Strings.isNullOrEmpty(imgPath))
      this.setBackgroundImage(SWTResourceManager.getImage(this.getClass(), imgPath));
  }
}
