/*
 * Shows a modal dialog telling the user that a folder is already synced, with the folder name in
 * the message. The user can cancel or jump to the sync folder manager. The constructor stores the
 * name and creates the shell. open() builds the widgets and then blocks in an event loop until the
 * shell is disposed by either button or by the window's close control.
 */
package norravio.client.gui;

import norravio.client.common.Platform;
import norravio.client.helper.GUIHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class DuplicatedSyncFolderDialog extends Dialog {

  private String duplicatedFolderName_;
  protected Shell shell_;

  public DuplicatedSyncFolderDialog(Shell parent, String duplicatedFolderName) {
    super(parent);
    duplicatedFolderName_ = duplicatedFolderName;

    shell_ = new Shell(getParent(), Platform.isOSX() ? SWT.CLOSE | SWT.BORDER | SWT.PRIMARY_MODAL | SWT.ON_TOP : SWT.CLOSE | SWT.BORDER | SWT.PRIMARY_MODAL);
    shell_.setText(Translations.getString("DuplicatedSyncFolderDialog.shlTitle"));
  }

  /**
   * Open the dialog.
   */
  public void open() {
    createContents();
    shell_.open();
    shell_.layout();
    Display display = getParent().getDisplay();
    // Blocks the caller until the shell is disposed; this dialog returns no result.
    while (!shell_.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  public Shell getShell() {
    return shell_;
  }

  private void createContents() {
    shell_.setImage(SWTResourceManager.getImage(SyncFolderMngWindow.class, "/norravio/client/gui/pics/norravio.png"));
    shell_.setSize(423, 161);
    GUIHelper.centerShell(shell_);

    Label label = new Label(shell_, SWT.WRAP);
    label.setBounds(20, 20, 361, 66);
    // The translated message is a format string filled with the duplicated folder name; SWT.WRAP
    // lets long names spill onto further lines within the 66-pixel-high label.
    label.setText(String.format(Translations.getString("DuplicatedSyncFolderDialog.label.text"), duplicatedFolderName_));

    Button btnCancel = new Button(shell_, SWT.NONE);
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        shell_.close();
      }
    });
    btnCancel.setBounds(100, 96, 102, 27);
    btnCancel.setText(Translations.getString("DuplicatedSyncFolderDialog.btnCancel.text"));

    Button btnOpenSyncFolderManager = new Button(shell_, SWT.NONE);
    btnOpenSyncFolderManager.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The manager is opened first and this dialog is closed afterwards, which ends the event
        // loop in open().
        NorravioGUI.instance().syncOpenSyncFolderMngWindow(-1l);
        shell_.close();
      }
    });
    btnOpenSyncFolderManager.setBounds(208, 96, 199, 27);
    btnOpenSyncFolderManager.setText(Translations.getString("DuplicatedSyncFolderDialog.btnOpenManager.text"));

  }

}
