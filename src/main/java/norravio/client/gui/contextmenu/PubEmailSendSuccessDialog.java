/*
 * Shows a small modal notice with a picture, a message, an OK button and a "do not show again"
 * check box. Choosing OK with the box ticked saves a config flag named no_email_pub_success_dialog
 * in the local database. open() runs its own event loop and returns only after the shell is
 * disposed.
 */
package norravio.client.gui.contextmenu;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.gui.Translations;
import norravio.client.helper.GUIHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class PubEmailSendSuccessDialog extends Dialog {
  protected Shell shell;
  /**
   * Set to SWT.CANCEL in the constructor and returned by open().
   */
  protected int   result_;
  private Button checkBoxDoNotShowAgain;
  private Composite picEmailSuccess;

  /**
   * Create the dialog.
   */
  public PubEmailSendSuccessDialog(Shell parent) {
    super(parent);
    // Builds the shell and its controls now, so the dialog is fully laid out before open is
    // called.
    createContents();
    result_ = SWT.CANCEL;
  }

  /**
   * Open the dialog.
   *
   * @return the result
   */
  public int open() {
    shell.open();
    shell.layout();
    Display display = shell.getDisplay();
    // Blocks the caller by dispatching events until the shell is disposed, which happens when OK
    // closes it or the window is closed.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return result_;
  }

  /**
   * Create contents of the dialog.
   */
  private void createContents() {
    shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
    shell.setSize(431, 161);
    shell.setImage(SWTResourceManager.getImage(PubEmailSendSuccessDialog.class,
        "/norravio/client/gui/pics/norravio.png"));
    GUIHelper.centerShell(shell);
    shell.setText(Translations.getString("PublishObjectAdvancedConfigDialog.shlACLSetting.text"));

    Button btnOK = new Button(shell, SWT.NONE);
    btnOK.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The flag is written only when the box is ticked. Leaving it unticked writes nothing.
        if (checkBoxDoNotShowAgain.getSelection()) {
          /* User has asked not to show this dialog again in future */
          PropertyDAO.save(NorravioDb.instance(), "config",
              "no_email_pub_success_dialog", true);
        }

        shell.close();
      }
    });
    btnOK.setBounds(335, 96, 80, 27);
    btnOK.setText(Translations.getString("PubEmailSendSuccessDialog.btnNewButton.text"));

    picEmailSuccess = new Composite(shell, SWT.NONE);
    picEmailSuccess.setBounds(27, 23, 83, 58);
    picEmailSuccess.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        // The image is drawn at the composite's origin on every paint, not set once as a
        // background.
        e.gc.drawImage(SWTResourceManager.getImage(getClass(),
            "/norravio/client/gui/pics/email_success_s.png"), 0, 0);
      }
    });

    Label lblNewLabel = new Label(shell, SWT.NONE);
    lblNewLabel.setFont(SWTResourceManager.getFont(Display.getDefault().getSystemFont()
        .getFontData()[0].getName(), 12, SWT.NORMAL));
    lblNewLabel.setBounds(131, 32, 270, 27);
    lblNewLabel.setText(Translations.getString("PubEmailSendSuccessDialog.lblNewLabel.text"));

    checkBoxDoNotShowAgain = new Button(shell, SWT.CHECK);
    checkBoxDoNotShowAgain.setBounds(131, 65, 267, 17);
    checkBoxDoNotShowAgain.setText(Translations.getString("PubEmailSendSuccessDialog.btnCheckButton.text"));
  }
}
