/*
 * Dialog shown when sync for a moved folder is to be stopped, offering Finish, Back, or deleting
 * the folder on the server through ConfirmDeleteOnServerDialog. open builds the widgets, fills the
 * folder name into the first label, and loops until the shell is disposed. It returns SWT.YES
 * after Finish or a confirmed server delete, and SWT.CANCEL after Back or a title-bar close.
 */
package norravio.client.gui.foldermoved;

import norravio.client.common.NSSandbox;
import norravio.client.gui.Translations;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DeleteSyncFolderDialog extends Dialog {

  private String name;
  private NSSandbox sandbox;

  /**
   * Starting at CANCEL makes a title-bar close report the same as Back.
   */
  protected Object result = SWT.CANCEL;
  protected Shell shlStopSync;
  private Label lblNewLabel;
  private Label lblNewLabel_1;
  private Button btnDeleteOnServer;
  private Button btnFinish;
  private Button btnBack;

  /**
   * Create the dialog.
   * @param parent
   * @param style
   */
  public DeleteSyncFolderDialog(Shell parent, int style, NSSandbox sandbox, String name) {
    super(parent, style);
    setText(Translations.getString("DeleteSyncFolderDialog.this.text")); //$NON-NLS-1$
    this.sandbox = sandbox;
    this.name = name;
  }

  /**
   * Open the dialog.
   * @return the result
   */
  public Object open() {
    createContents();
    btnFinish.setFocus();
    // The translated label text is used as a String.format template with the folder name as its
    // one argument, so this must run after createContents has set that text.
    lblNewLabel.setText(String.format(lblNewLabel.getText(), name));
    shlStopSync.open();
    shlStopSync.layout();
    Display display = getParent().getDisplay();
    while (!shlStopSync.isDisposed()) {
      if (!display.readAndDispatch()) display.sleep();
    }
    return result;
  }

  /**
   * Create contents of the dialog.
   */
  private void createContents() {
    shlStopSync = new Shell(getParent(), getStyle());
    shlStopSync.setSize(472, 190);
    shlStopSync.setText(Translations.getString("DeleteSyncFolderDialog.shlStopSync.text")); //$NON-NLS-1$

    lblNewLabel = new Label(shlStopSync, SWT.WRAP);
    lblNewLabel.setBounds(21, 10, 421, 34);
    lblNewLabel.setText(Translations.getString("DeleteSyncFolderDialog.lblNewLabel.text")); //$NON-NLS-1$

    lblNewLabel_1 = new Label(shlStopSync, SWT.WRAP);
    lblNewLabel_1.setBounds(22, 50, 420, 34);
    lblNewLabel_1.setText(Translations.getString("DeleteSyncFolderDialog.lblNewLabel_1.text")); //$NON-NLS-1$

    btnDeleteOnServer = new Button(shlStopSync, SWT.NONE);
    btnDeleteOnServer.setBounds(21, 90, 140, 29);
    btnDeleteOnServer.setText(Translations.getString("DeleteSyncFolderDialog.btnDeleteOnServer.text")); //$NON-NLS-1$
    btnDeleteOnServer.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        ConfirmDeleteOnServerDialog dialog = new ConfirmDeleteOnServerDialog(shlStopSync, getStyle(), sandbox);
        // the result stays null when the dialog is closed from its title bar
        Object tmp = dialog.open();
        // The instanceof check also guards the null result; only YES closes this dialog, while NO
        // or a failed delete (CANCEL) leave it open so the user can choose again.
        if (tmp instanceof Integer && (Integer) tmp == SWT.YES) {
          result = SWT.YES;
          shlStopSync.close();
        }
      }
    });

    btnFinish = new Button(shlStopSync, SWT.NONE);
    btnFinish.setBounds(369, 120, 91, 29);
    btnFinish.setText(Translations.getString("DeleteSyncFolderDialog.btnFinish.text")); //$NON-NLS-1$
    btnFinish.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Finish reports YES without any server deletion.
        result = SWT.YES;
        shlStopSync.close();
      }
    });

    btnBack = new Button(shlStopSync, SWT.NONE);
    btnBack.setText(Translations.getString("DeleteSyncFolderDialog.btnBack.text")); //$NON-NLS-1$
    btnBack.setBounds(272, 120, 91, 29);
    btnBack.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Back sets CANCEL explicitly even though that is the starting value, so it overrides
        // nothing set earlier.
        result = SWT.CANCEL;
        shlStopSync.close();
      }
    });
  }
}
