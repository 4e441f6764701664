/*
 * Shows a modal tip with Create and Cancel buttons and waits for the user's choice. open builds
 * the shell and then runs the display event loop until the shell is disposed, so it blocks the
 * caller. The value it returns is SWT.OK only if Create was pressed; otherwise it is null.
 */
package norravio.client.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class InviteOnDefaultSandboxDialog extends Dialog {

  protected Object result;
  protected Shell shell;
  private Label lblTips;
  private Button btnCreate;
  private Button btnCancel;

  /**
   * Create the dialog.
   */
  public InviteOnDefaultSandboxDialog(Shell parent, int style) {
    // PRIMARY_MODAL is added to whatever style the caller passes.
    super(parent, style | SWT.PRIMARY_MODAL);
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
    // Dispatches events and sleeps when idle, until either button or the window frame closes the
    // shell.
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
    shell.setSize(450, 140);
    shell.setText(Translations.getString("Common.tipsTitle"));

    lblTips = new Label(shell, SWT.NONE);
    lblTips.setBounds(10, 10, 420, 57);
    lblTips.setText(Translations.getString("InviteOnDefaultSandboxDialog.lblTips.text"));
    
    btnCreate = new Button(shell, SWT.NONE);
    btnCreate.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Stored as a boxed Integer, which callers unbox and compare with SWT.OK.
        result = SWT.OK;
        shell.close();
      }
    });
    btnCreate.setBounds(251, 72, 187, 29);
    btnCreate.setText(Translations.getString("InviteOnDefaultSandboxDialog.btnCreate.text"));
    
    btnCancel = new Button(shell, SWT.NONE);
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Leaves result null, the same as closing the window.
        shell.close();
      }
    });
    btnCancel.setBounds(154, 73, 91, 29);
    btnCancel.setText(Translations.getString("InviteOnDefaultSandboxDialog.btnCancel.text"));

  }
}
