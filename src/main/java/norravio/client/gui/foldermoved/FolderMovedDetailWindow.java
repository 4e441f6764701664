/*
 * Window for a sandbox whose local folder has moved, letting the user choose between two radio
 * options: move, which opens ReSyncWizardDialog, or delete, which opens DeleteSyncFolderDialog. OK
 * stays disabled until one option is picked. On OK the window hides while the chosen dialog runs,
 * reappears if that dialog returns anything but SWT.YES, and closes on YES. Cancel closes it
 * directly.
 */
package norravio.client.gui.foldermoved;

import com.google.common.base.Preconditions;

import norravio.client.common.NSSandbox;
import norravio.client.gui.Translations;
import norravio.client.helper.GUIHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class FolderMovedDetailWindow extends Shell {

  private String name;
  private NSSandbox sandbox;
  private Label label;
  private Canvas picAsk;
  private Button btnDelete;
  private Button btnMove;
  private Button btnOk;
  private Button btnCancel;

  /**
   * Create the shell.
   */
  public FolderMovedDetailWindow(Shell parent, NSSandbox sandbox) {
    super(parent, SWT.CLOSE | SWT.TITLE);
    // createContents runs before sandbox and name are set, so the label is built from the bare
    // template and the name is filled in afterwards.
    createContents();
    this.sandbox = sandbox;
    // The local folder's name is used both in the label text and as the name passed on to
    // DeleteSyncFolderDialog.
    this.name = sandbox.getLocalAbsPath().getName();
    // The translated label text is a String.format template filled with the folder name.
    label.setText(String.format(label.getText(), name));
    // OK starts disabled so it cannot be pressed before either radio option is selected.
    btnOk.setEnabled(false);
    Label lblNewLabel = new Label(this, SWT.NONE);
    lblNewLabel.setBounds(96, 50, 267, 17);
    lblNewLabel.setText(Translations.getString("FolderMovedDetailWindow.lblNewLabel_1.text")); //$NON-NLS-1$
  }

  /**
   * Create contents of the shell.
   */
  protected void createContents() {
    setText(Translations.getString("FolderMovedDetailWindow.this.text_1")); //$NON-NLS-1$
    setSize(386, 220);
    GUIHelper.centerShell(this);

    label = new Label(this, SWT.WRAP);
    label.setBounds(20, 10, 343, 36);
    label.setText(Translations.getString("FolderMovedDetailWindow.lblNewLabel.text")); //$NON-NLS-1$

    picAsk = new Canvas(this, SWT.TRANSPARENT);
    picAsk.setBounds(20, 52, 64, 64);
    picAsk.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        e.gc.drawImage(
          SWTResourceManager.getImage(getClass(), "/norravio/client/gui/pics/folder_ask.png"), 0, 0);
      }
    });

    btnDelete = new Button(this, SWT.RADIO);
    btnDelete.setBounds(95, 103, 268, 24);
    btnDelete.setText(Translations.getString("FolderMovedDetailWindow.btnDelete.text")); //$NON-NLS-1$
    btnDelete.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Selecting either radio option enables OK, and it stays enabled from then on.
        if (!btnOk.getEnabled()) {
          btnOk.setEnabled(true);
        }
      }
    });

    btnMove = new Button(this, SWT.RADIO);
    btnMove.setText(Translations.getString("FolderMovedDetailWindow.btnMove.text")); //$NON-NLS-1$
    btnMove.setBounds(95, 75, 268, 24);
    btnMove.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (!btnOk.getEnabled()) {
          btnOk.setEnabled(true);
        }
      }
    });

    btnOk = new Button(this, SWT.NONE);
    btnOk.setBounds(272, 153, 91, 29);
    btnOk.setText(Translations.getString("FolderMovedDetailWindow.btnOk.text")); //$NON-NLS-1$
    btnOk.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // sandbox is only assigned after createContents, so it is checked here at click time.
        Preconditions.checkNotNull(sandbox);
        // Stays 0 if neither option is selected, which is not SWT.YES, so the window would just
        // reappear.
        int result = 0;
        setVisible(false);
        if (btnMove.getSelection()) {
          result = (Integer) new ReSyncWizardDialog(getShell(), SWT.DIALOG_TRIM, sandbox).open();
        } else if(btnDelete.getSelection()) {
          // DeleteSyncFolderDialog only ever returns SWT.YES or SWT.CANCEL, so this cast always
          // has a value.
          result = (Integer) new DeleteSyncFolderDialog(getShell(), SWT.DIALOG_TRIM, sandbox, name).open();
        }
        if (result != SWT.YES) {
          setVisible(true);
        } else {
          close();
        }
      }
    });

    btnCancel = new Button(this, SWT.NONE);
    btnCancel.setText(Translations.getString("FolderMovedDetailWindow.btnCancel.text")); //$NON-NLS-1$
    btnCancel.setBounds(175, 153, 91, 29);
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        close();
      }
    });
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }
}
