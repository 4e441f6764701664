/*
 * Opens a primary-modal dialog that holds an AccountInfoComposite and a close button, and runs its
 * own event loop until the shell is disposed.
 */
package norravio.client.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AccountInfoDialog extends Dialog {
  protected Object result;
  protected Shell shlAccountInfo;
  private AccountInfoComposite accountInfoComposite;
  private Button btnClose;

  /**
   * Create the dialog.
   */
  public AccountInfoDialog(Shell parent, int style) {
    // PRIMARY_MODAL is added to whatever style the caller passes, so the parent shell is blocked
    // while the dialog is open.
    super(parent, style | SWT.PRIMARY_MODAL);
  }

  /**
   * Open the dialog.
   *
   * @return the result
   */
  public Object open() {
    createContents();
    // The composite is created hidden and is made visible here so that it gets a Show event, which
    // starts its account fetch.
    accountInfoComposite.setVisible(true);
    shlAccountInfo.open();
    shlAccountInfo.layout();

    Display display = getParent().getDisplay();
    // Blocks the caller by dispatching events, sleeping when none are queued, until the close
    // button or the window frame closes the shell.
    while (!shlAccountInfo.isDisposed()) {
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
    shlAccountInfo = new Shell(getParent(), getStyle());
    shlAccountInfo.setSize(450, 300);
    shlAccountInfo.setText(Translations.getString("AccountInfoDialog.shlAccountInfo.text"));

    accountInfoComposite = new AccountInfoComposite(shlAccountInfo, SWT.NONE);
    accountInfoComposite.setBounds(34, 27, 390, 200);
    accountInfoComposite.setVisible(false);

    btnClose = new Button(shlAccountInfo, SWT.NONE);
    btnClose.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        shlAccountInfo.close();
      }
    });
    btnClose.setBounds(347, 232, 91, 29);
    btnClose.setText(Translations.getString("AccountInfoDialog.btnClose.text"));
  }
}
