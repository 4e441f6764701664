/*
 * Shows a modal dialog warning that a target directory already exists for a sandbox and asks
 * whether to change the path or merge. open() builds a fresh shell, puts the path and sandbox name
 * into the notice text and runs an event loop until the shell closes. It then returns result:
 * SWT.YES for Change Path, and SWT.NO for Merge or for any other way of closing. Both pictures are
 * drawn by one shared paint listener that reads the image from each composite's widget data.
 */
package norravio.client.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class FolderExistsNoticeDialog extends Dialog {

  protected Object result;
  protected Shell shlNotice;
  private String sandboxName;
  private String dirPath;

  private Composite picAlarm;
  private Label lblNotice;
  private Composite picNotice;
  private Button btnChangePath;
  private Button btnMerge;
  
  /**
   * Create the dialog.
   * @param parent
   */
  public FolderExistsNoticeDialog(Shell parent, String dirPath, String sandboxName) {
    super(parent, SWT.DIALOG_TRIM);
    setText(Translations.getString("FolderExistsNoticeDialog.shlNotice.text"));
    this.dirPath = dirPath;
    this.sandboxName = sandboxName;
    // NO is the default, so closing the window through its trim counts the same as pressing Merge.
    result = SWT.NO;
  }

  /**
   * Open the dialog.
   * @return the result
   */
  public Object open() {
    createContents();
    // Must run after createContents(), which loads the translated format string into the label;
    // the directory path and sandbox name are passed to it, in that order.
    lblNotice.setText(String.format(lblNotice.getText(), this.dirPath, this.sandboxName));
    shlNotice.open();
    shlNotice.layout();
    Display display = getParent().getDisplay();
    while (!shlNotice.isDisposed()) {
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
    // The shell is built here rather than in the constructor, so each open() call creates a new
    // shell using the style given to super.
    shlNotice = new Shell(getParent(), getStyle());
    shlNotice.setSize(450, 350);
    shlNotice.setText(getText());

    PaintListener paintListener = new PaintListener() {
      public void paintControl(final PaintEvent e) {
        // Each picture composite carries its own image as widget data, which lets this single
        // listener paint both pictures at their top-left corners.
        Image img = (Image) e.widget.getData();
        e.gc.drawImage(img, 0, 0);
      }
    };
    
    picAlarm = new Composite(shlNotice, SWT.NONE);
    picAlarm.setBounds(20, 45, 32, 32);
    picAlarm.setData(SWTResourceManager.getImage(this.getClass(), "/norravio/client/gui/pics/alarm.png"));
    picAlarm.addPaintListener(paintListener);

    lblNotice = new Label(shlNotice, SWT.WRAP);
    lblNotice.setBounds(68, 32, 360, 60);
    lblNotice.setText(Translations.getString("FolderExistsNoticeDialog.lblNotice.text"));

    picNotice = new Composite(shlNotice, SWT.NONE);
    picNotice.setBounds(125, 130, 197, 122);
    picNotice.setData(SWTResourceManager.getImage(this.getClass(), "/norravio/client/gui/pics/folder_exists_notice.png"));
    picNotice.addPaintListener(paintListener);

    btnChangePath = new Button(shlNotice, SWT.NONE);
    btnChangePath.setBounds(338, 282, 100, 29);
    btnChangePath.setText(Translations.getString("FolderExistsNoticeDialog.btnChangePath.text"));
    btnChangePath.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The result is set before close() so that open() returns it once the loop sees the shell
        // disposed.
        result = SWT.YES;
        shlNotice.close();
      }
    });

    btnMerge = new Button(shlNotice, SWT.NONE);
    btnMerge.setText(Translations.getString("FolderExistsNoticeDialog.btnMerge.text"));
    btnMerge.setBounds(232, 282, 100, 29);
    btnMerge.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        result = SWT.NO;
        shlNotice.close();
      }
    });

  }
}
