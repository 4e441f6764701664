/*
 * A modal dialog that lets the user choose where the sync folder named syncFolderName_ will be
 * created. open builds the shell, pumps events until it is disposed, then returns result_, which
 * the buttons set to SWT.OK or SWT.CANCEL and which stays 0 if the window is closed another way.
 * Browse appends the folder name to the picked parent. OK runs three NSSandboxHelper checks in
 * turn and keeps the dialog open at the first one that fails. After an OK result, getPath returns
 * the accepted folder.
 */
package norravio.client.gui;

import java.io.File;
import java.util.List;

import norravio.client.common.DirectoryUtils;
import norravio.client.common.NSSandbox;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NSSandboxHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SyncFolderHomeSettingDialog extends Dialog {

  protected Shell shell;
  private Text txtPath;

  private SyncFolderHomeSelector syncFolderHomeSelector;

  /**
   * Stays 0 until Cancel or OK sets it.
   */
  private int result_;
  private final String syncFolderName_;
  private final File defaultPath_;
  /**
   * Null until ok() accepts a path, and set only after every check passes.
   */
  private File path_;
  private List<NSSandbox> existingSandboxes_;

  public SyncFolderHomeSettingDialog(Shell parent,
      String syncFolderName,
      File defaultPath,
      List<NSSandbox> existingSandboxes) {
    super(parent);
    // A null default falls back to a folder named syncFolderName inside
    // DirectoryUtils.DEFAULT_SYNC_FOLDER_LOCATION.
    if (defaultPath == null) {
      defaultPath_ = new File(DirectoryUtils.DEFAULT_SYNC_FOLDER_LOCATION, syncFolderName);
    } else {
      defaultPath_ = defaultPath;
    }

    syncFolderName_ = syncFolderName;
    existingSandboxes_ = existingSandboxes;
  }

  /**
   * Open the dialog.
   * 
   * @return the result
   */
  public int open() {
    createContents();
    shell.open();
    shell.layout();
    Display display = getParent().getDisplay();
    // Blocks the caller by dispatching events until the shell is closed by Cancel, OK or the
    // window's close box.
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
    // PRIMARY_MODAL blocks input to the parent shell while this dialog is open.
    shell = new Shell(getParent(), SWT.CLOSE | SWT.BORDER | SWT.PRIMARY_MODAL);
    shell.setSize(450, 183);
    shell.setText(Translations.getString("SyncFolderHomeSettingDialog.location" +
                                         ".text") +
                  syncFolderName_);
    GUIHelper.centerShell(shell);

    txtPath = new Text(shell, SWT.BORDER);
    txtPath.setBounds(20, 55, 323, 23);
    txtPath.setText(defaultPath_.getAbsolutePath());

    Button btnBrowse = new Button(shell, SWT.NONE);
    btnBrowse.setBounds(350, 53, 80, 27);
    btnBrowse.setText(Translations.getString("SyncFolderHomeSettingDialog" +
        ".btnBrowse" +
        ".text"));
    btnBrowse.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        browse();
      }
    });

    Button btnCancel = new Button(shell, SWT.NONE);
    btnCancel.setBounds(263, 118, 80, 27);
    btnCancel.setText(Translations.getString("SyncFolderHomeSettingDialog.btnCancel.text"));
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        result_ = SWT.CANCEL;
        shell.close();
      }
    });

    Button btnOK = new Button(shell, SWT.NONE);
    btnOK.setBounds(350, 118, 80, 27);
    btnOK.setText(Translations.getString("SyncFolderHomeSettingDialog.btnOK.text"));
    btnOK.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        ok();
      }
    });
    // Pressing Enter in the dialog runs ok().
    shell.setDefaultButton(btnOK);

    Label lblPutYourSync = new Label(shell, SWT.NONE);
    lblPutYourSync.setBounds(20, 20, 338, 17);
    lblPutYourSync.setText(Translations.getString("SyncFolderHomeSettingDialog" +
        ".lblPutYourSync" +
        ".text"));
  }

  private void browse() {
    // The selector is created on first use and then reused for later Browse clicks.
    if (syncFolderHomeSelector == null) {
      syncFolderHomeSelector = new SyncFolderHomeSelector(shell);
    }
    File parentPath = syncFolderHomeSelector.selectSyncFolderParent();
    if (parentPath != null) {
      String path = null;
      // A picked folder that already carries the sync folder's name is used as is rather than
      // nested. For example, with name Docs, picking /home/u/Docs gives /home/u/Docs, and picking
      // /home/u gives /home/u/Docs.
      if (syncFolderName_.equals(parentPath.getName())) {
        path = parentPath.getAbsolutePath();
      } else {
        path = new File(parentPath, syncFolderName_).getAbsolutePath();
      }
      txtPath.setText(path);
    }
  }

  private void ok() {
    File path = new File(txtPath.getText());
    // A path equal to the default always counts as changed, so it is always validated. Any other
    // path counts as unchanged only when it equals path_ from an earlier accepted OK; while path_
    // is still null, equals returns false, so the path is validated too.
    boolean hasChanged = path.equals(defaultPath_) ? true : !path.equals(path_);
    if (!hasChanged) {
      result_ = SWT.CANCEL;
      shell.close();
      return;
    }
    // The checks run in order: a forbidden location or clash with existing sandboxes, then the
    // user-directory check, then whether the folder already exists. Each failure returns focus to
    // the path field and leaves the dialog open.
    if (NSSandboxHelper.checkForbiddenSyncFolder(shell, path, existingSandboxes_, true) != NSSandboxHelper.CheckFolderResult.Ok) {
      txtPath.forceFocus();
      return;
    }
    if (!NSSandboxHelper.checkSyncFolderInUserDirAndWarn(shell, path)) {
      txtPath.forceFocus();
      return;
    }
    if (!NSSandboxHelper.checkSyncFolderExistsAndWarn(shell, path, syncFolderName_, true)) {
      txtPath.forceFocus();
      return;
    }

    path_ = path;
    result_ = SWT.OK;
    shell.close();
  }

  public File getPath() {
    return path_;
  }
}
