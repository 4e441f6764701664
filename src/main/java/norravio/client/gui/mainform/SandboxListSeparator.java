/*
 * Separator row in the sandbox list. It paints a one-pixel line across its top edge and holds a
 * translated link. Selecting the link opens the window built by
 * InviteFriendsSyncFolderWizardWindow.newForDragAndDrop for this control's shell.
 */
package norravio.client.gui.mainform;

import norravio.client.gui.InviteFriendsSyncFolderWizardWindow;
import norravio.client.gui.MainWindow;
import norravio.client.gui.Translations;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

public class SandboxListSeparator extends Composite {
  private Link linkCreate;

  public SandboxListSeparator(Composite parent, int style) {
    super(parent, style);
    createContents();
    addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        GC gc = e.gc;
        gc.setForeground(MainWindow.COLOR_SEPARATOR_LINE);
        // The line spans the current width at y = 0, so each repaint after a resize covers the new
        // width.
        gc.drawLine(0, 0, getSize().x, 0);
      }
    });
  }

  private void createContents() {
    setSize(434, 30);
    setLayout(new FormLayout());

    linkCreate = new Link(this, SWT.NONE);
    linkCreate.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // A new wizard window is created and opened each time the link is selected.
        InviteFriendsSyncFolderWizardWindow.newForDragAndDrop(getShell()).open();
      }
    });
    // The link sits 6 pixels below the top line, 7 pixels from the left and 10 from the right, and
    // stretches with the separator's width.
    FormData fd_linkCreate = new FormData();
    fd_linkCreate.top = new FormAttachment(0, 6);
    fd_linkCreate.right = new FormAttachment(100, -10);
    fd_linkCreate.left = new FormAttachment(0, 7);
    linkCreate.setLayoutData(fd_linkCreate);
    linkCreate.setForeground(MainWindow.COLOR_INACTIVE);
    // Takes the separator's font at creation time, so the link text matches this composite's font.
    linkCreate.setFont(getFont());
    linkCreate.setText(Translations.getString("SandboxListSeparator.linkCreate.text"));

  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }
}
