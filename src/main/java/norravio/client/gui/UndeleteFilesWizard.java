/*
 * Shows a modal, fixed-size white dialog with a wrapped tip, a picture and a link that hands the
 * web root URL to the OS helper. open builds the contents, runs the SWT event loop until the shell
 * is disposed, and then returns result.
 */
package norravio.client.gui;

import norravio.client.helper.WebUrlHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class UndeleteFilesWizard extends Dialog {

  protected Object result;
  protected Shell shell;
  private Label lblTips;
  private Composite picTips;
  private Link link;
  /**
   * Create the dialog.
   */
  public UndeleteFilesWizard(Shell parent) {
    super(parent, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
  }

  /**
   * Open the dialog.
   * @return the result
   */
  public Object open() {
    createContents();
    shell.open();
    shell.layout();
    Display display = getParent().getDisplay();
    while (!shell.isDisposed()) {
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
    shell = new Shell(getParent(), getStyle());
    shell.setText(Translations.getString("UndeleteFilesWizard.shell.text")); //$NON-NLS-1$
    shell.setSize(453, 250);
    shell.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    // INHERIT_FORCE makes the label, the picture composite and the link all draw on the shell's
    // white background.
    shell.setBackgroundMode(SWT.INHERIT_FORCE);

    // WRAP lets the tip text break into lines inside the fixed 392-pixel width.
    lblTips = new Label(shell, SWT.WRAP);
    lblTips.setBounds(25, 25, 392, 44);
    lblTips.setText(Translations.getString("UndeleteFilesWizard.lblTips.text")); //$NON-NLS-1$

    picTips = new Composite(shell, SWT.NONE);
    picTips.setBounds(27, 72, 390, 89);
    picTips.setBackgroundImage(PicturesManager.getImage("restore_file_pic.png")); //$NON-NLS-1$

    link = new Link(shell, SWT.NONE);
    link.setLocation(25, 190);
    link.setText(Translations.getString("UndeleteFilesWizard.link.text")); //$NON-NLS-1$
    // The size is computed from the text after setText so the whole link fits; computing it
    // earlier would measure empty text.
    link.setSize(link.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    link.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        NativeOSHelper.instance().asyncOpenFileOrURL(WebUrlHelper.getWebRoot());
      }
    });
  }
}
