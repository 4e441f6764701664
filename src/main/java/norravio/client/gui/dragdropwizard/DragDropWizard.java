/*
 * Builds a modal dialog with two wrapping labels, a picture area and a dashed drop zone, then
 * turns a single file or folder dropped onto that zone into a sandbox-relative path. The path goes
 * to the subclass's selectComplete, and any window it returns runs in a nested event loop while
 * the wizard is hidden. The wizard closes afterwards in every case that reaches selectComplete.
 * The constructor must call createContents before wiring the drop target, because the target
 * attaches to the drop zone that createContents creates. Subclasses set the title, texts and
 * picture only after super returns.
 */
package norravio.client.gui.dragdropwizard;

import java.io.File;

import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.gui.MainWindow;
import norravio.client.gui.Translations;
import norravio.client.helper.GUIHelper;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Subclasses supply the action through selectComplete and use the protected shell, label1, label2
 * and picTips to fill in their texts and picture once the base constructor has built them.
 */
public abstract class DragDropWizard extends Dialog {

  private static final Logger logger = LogManager.getLogger(DragDropWizard.class);

  protected Label  label1;
  protected Label  label2;
  protected Composite picTips;
  private Composite compositeDragDrop;

  protected Object result;
  protected Shell shell;

  /**
   * Returns the window to open for the dropped path, or null to open nothing; either way the
   * wizard then closes.
   */
  protected abstract Shell selectComplete(final NorravioPath nsPath);

  public DragDropWizard(Shell parent) {
    super(parent, SWT.DIALOG_TRIM | SWT.MIN | SWT.PRIMARY_MODAL);
    this.createContents();
    // Only file-list drops are registered, and they are accepted as a link rather than a copy or
    // move, so the dropped files themselves are not touched.
    DropTarget dt = new DropTarget(this.compositeDragDrop, DND.DROP_LINK | DND.DROP_DEFAULT);
    dt.setTransfer(new Transfer[] { FileTransfer.getInstance() });
    dt.addDropListener(new DropTargetAdapter() {
      public void dragEnter(DropTargetEvent event) {
        // Setting DROP_NONE for other data types makes the drop zone refuse them while the cursor
        // is over it.
        if (!FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
          event.detail = DND.DROP_NONE;
          return;
        }
        event.detail = DND.DROP_LINK;
      }

      public void drop(DropTargetEvent event) {
        String tmp[] = (String []) event.data;
        // Exactly one dropped item is handled; an empty drop or a drop of several items is ignored
        // and the wizard stays open.
        if (tmp == null || tmp.length != 1) {
          return;
        }

        File path = new File(tmp[0]);
        // A null context means the dropped path lies outside every sandbox the container knows, so
        // the drop is ignored.
        NSSandboxContext context = NSSandboxContainer.instance().get(path);
        if (context == null) {
          if (logger.isTraceEnabled()) {
            logger.trace("path is not in sandbox: " + path);
          }
          return;
        }
        NorravioPath nsPath = NorravioPath.fromAbsolutePath(context.getName(), path);
        // Dropping the sandbox folder itself yields a root path, which is refused, and the wizard
        // stays open.
        if (nsPath.isRoot()) {
          if (logger.isTraceEnabled()) {
            logger.trace("can't select sandbox root" + nsPath);
          }
          return;
        }
        Shell win = selectComplete(nsPath);
        if (win != null) {
          // Hides the wizard and pumps events until the action window is disposed, so the drop
          // handler only returns once the user is done with that window.
          shell.setVisible(false);
          win.open();
          Display display = win.getDisplay();
          while (!win.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
          }
        }
        // Also reached when selectComplete returns null, so an accepted drop always ends the
        // wizard.
        shell.close();
      }
    });
  }

  /**
   * Create contents of the dialog.
   */
  protected void createContents() {
    shell = new Shell(getParent(), getStyle());
    shell.setSize(506, 450);
    shell.setImage(SWTResourceManager.getImage(DragDropWizard.class, "/norravio/client/gui/pics/norravio.png"));
    shell.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    // INHERIT_FORCE makes the white background carry into every child control as well.
    shell.setBackgroundMode(SWT.INHERIT_FORCE);

    label1 = new Label(shell, SWT.WRAP);
    label1.setBounds(25, 25, 454, 47);
    label1.setText("Place Holder");

    picTips = new Composite(shell, SWT.NONE);
    picTips.setBounds(25, 75, 452, 186);

    label2 = new Label(shell, SWT.WRAP);
    label2.setBounds(25, 274, 454, 17);
    label2.setText("Place Holder");

    compositeDragDrop = new Composite(shell, SWT.NONE);
    compositeDragDrop.setBounds(27, 300, 452, 100);
    compositeDragDrop.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(final PaintEvent e) {
    	compositeDragDrop_Paint(e.gc);
	    }
	    });
  }
  
  private void compositeDragDrop_Paint(final GC gc){
	    gc.setForeground(MainWindow.COLOR_BORDER);
	    GUIHelper.drawDottedBorder(gc, compositeDragDrop.getSize());
	    
	    final String text = Translations.getString("DragDropWizard.others.dragFilesToHere");
	    final Point textSize = gc.textExtent(text);

	    final Point compositeSize =compositeDragDrop.getSize();
	   
	    gc.setForeground(MainWindow.COLOR_INACTIVE);
	    // Centers the hint text with integer division, e.g. a 452x100 zone and a 120x15 text give
	    // x=(452-120)/2=166 and y=(100-15)/2=42.
	    gc.drawString(text, (compositeSize.x - textSize.x) / 2, (compositeSize.y - textSize.y) / 2);
  }

  /**
   * Open the dialog.
   * @return the result
   */
  public Object open() {
    // Blocks in its own event loop until the shell is disposed, either after a drop is handled or
    // by the title-bar close.
    shell.open();
    shell.layout();
    Display display = shell.getDisplay();
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) display.sleep();
    }
    return result;
  }
}
