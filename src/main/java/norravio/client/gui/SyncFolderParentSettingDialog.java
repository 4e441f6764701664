/*
 * A modal SWT dialog that takes one parent directory and places a sync folder for each sandbox in
 * the given list beneath it, named after the sandbox. OK and the detail link both validate the
 * path and then walk the list: each entry's sync-to-disk flag is unset, a unique folder name is
 * chosen, and a location is set only when the existence and forbidden-folder checks accept it. The
 * detail link always opens WizardSyncFolderConfigDialog, while OK opens it only after an existence
 * check fails. On success every entry still marked sync-to-disk is bound, and the dialog closes
 * with SWT.OK, which open() returns.
 */
package norravio.client.gui;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import norravio.client.common.DirectoryUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NSSandboxHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SyncFolderParentSettingDialog extends Dialog {
    protected Shell shell;
    private Text txtPath;
    private SyncFolderHomeSelector syncFolderHomeSelector; // instance create in browse()
    /**
     * Set to SWT.OK after binding and to SWT.CANCEL by Cancel; it stays 0 when the shell is closed
     * with its close box.
     */
    private int result_;

    /**
     * Replaced by the list the detail dialog returns on OK, so bindAllSandbox works on the edited
     * entries rather than the caller's list.
     */
    private List<SandboxInfo> toSyncSandboxes;
    private Link linkDetailSetting;

    /**
     * Create the dialog.
     *
     * @param parent
     * @param toSyncSandboxes
     */
    public SyncFolderParentSettingDialog(Shell parent,
                                         List<SandboxInfo> toSyncSandboxes) {
        super(parent);
        this.toSyncSandboxes = toSyncSandboxes;
        this.setText(Translations.getString("NorravioGUI.others.syncFolders"));
    }

    /**
     * Open the dialog.
     * 
     * @return the result
     */
    public int open() {
        // The shell is built here, so this must run before it is opened.
        createContents();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        // Nested event loop: open() blocks until one of the handlers or the close box disposes the
        // shell.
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
        shell = new Shell(getParent(), SWT.CLOSE | SWT.BORDER | SWT.PRIMARY_MODAL);
        shell.setSize(450, 183);
        GUIHelper.centerShell(shell);

        txtPath = new Text(shell, SWT.BORDER);
        txtPath.setBounds(20, 55, 323, 23);
        // Prefilled with the default location, so OK works without browsing first.
        txtPath.setText(DirectoryUtils.DEFAULT_SYNC_FOLDER_LOCATION.getAbsolutePath());

        Button btnBrowse = new Button(shell, SWT.NONE);
        btnBrowse.setBounds(350, 53, 80, 27);
        btnBrowse.setText(Translations.getString("SyncFolderHomeSettingDialog.btnBrowse.text"));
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
        shell.setDefaultButton(btnOK);

        Label lblPutYourSync = new Label(shell, SWT.NONE);
        lblPutYourSync.setBounds(20, 20, 338, 17);
        lblPutYourSync.setText(Translations
                .getString("SyncFolderParentSettingDialog.lblPutYourSync.text"));

        this.linkDetailSetting = new Link(shell, SWT.NONE);
        linkDetailSetting.setText(Translations
                .getString("SyncFolderParentSettingDialog.linkDetailSetting.text"));
        // The link gets its preferred size and is right-aligned with the Browse button's right
        // edge: 350 + 80 = 430, so x = 430 minus the link's width, at y 90.
        Point size = linkDetailSetting.computeSize(-1, -1);
        linkDetailSetting.setSize(size);
        int right = btnBrowse.getLocation().x + btnBrowse.getSize().x;
        linkDetailSetting.setLocation(right - size.x, 90);
        linkDetailSetting.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                linkDetailSetting_Click();
            }
        });
    }

    /**
     * Show the detailed dialog to adjust the sync folder of each sandbox.
     */
    protected void linkDetailSetting_Click() {
        // The path is validated before any entry is changed; on an invalid path the entries stay
        // untouched.
        File parentPath = new File(txtPath.getText());
        if (!DirectoryUtils.isDirPathValidAndNormalized(parentPath)) {
            GUIHelper.messageBox(shell,
                                 Translations.getString("SyncFolderHomeSelector.others.invalidPath"),
                                 Translations.getString("SyncFolderHomeSelector.others.error"),
                                 SWT.ICON_ERROR | SWT.OK);
            return;
        }

        // Holds the names already given out, lower-cased when the file system is case-insensitive.
        // A name is added only once its folder is accepted, so a rejected name can be reused by a
        // later entry.
        Set<String> folderNameSet = new HashSet<String>(toSyncSandboxes.size());
        loop: for (SandboxInfo info : toSyncSandboxes) {
            info.unsetSyncToDisk(); // explicitly unset sync to disk
            String folderName = info.getName();

            // avoid duplicate name in the same parent folder
            int suffix = 0;
            String folderNameToCheck = DirectoryUtils.CASE_SENSITIVE ? folderName
                    : folderName.toLowerCase();
            // Example with three sandboxes named "Docs": the first keeps "Docs", the second gets
            // "Docs (1)", and the third finds "Docs" and "Docs (1)" taken and gets "Docs (2)".
            while (folderNameSet.contains(folderNameToCheck)) {
                suffix++;
                folderNameToCheck = getFolderNameWithNumber(folderName, suffix);
                if (!DirectoryUtils.CASE_SENSITIVE) {
                    folderNameToCheck = folderNameToCheck.toLowerCase();
                }
            }
            // The checked name may be lower-cased, so the real name is rebuilt from the
            // original-case sandbox name.
            if (suffix != 0) {
                folderName = getFolderNameWithNumber(folderName, suffix);
            }
            File absPath = new File(parentPath, folderName);

            // An entry that fails either check is skipped with no location set, so it is left for
            // the detail dialog that always follows in this path.
            if (NSSandboxHelper.checkSyncFolderExistsAndWarn(shell, absPath, folderName, false)) {
                if (NSSandboxHelper.checkForbiddenSyncFolder(shell, absPath,
                                                             NSSandboxContainer.instance()
                                                                     .getAllSandboxeNames(), false) == NSSandboxHelper.CheckFolderResult.Ok) {
                    folderNameSet.add(folderNameToCheck);
                    info.setSyncLocation(absPath);
                } else {
                    continue loop;
                }
            } else {
                continue loop;
            }
        }

        // If the detail dialog is not confirmed, this dialog stays open so the user can change the
        // path or cancel.
        if (onDetailSetting() != SWT.OK) {
            // do nothing if the dialog is closed in the "canceled" state
            return;
        }
        bindAllSandbox();
        this.result_ = SWT.OK;
        shell.close();
    }

    /**
     * For example ("Docs", 2) gives "Docs (2)".
     */
    private static String getFolderNameWithNumber(String name, int number) {
        return String.format("%s (%d)", name, number);
    }

    /**
     * The selector is created on first use and reused afterwards; a null result, meaning no
     * choice, leaves the text unchanged.
     */
    private void browse() {
        if (syncFolderHomeSelector == null) {
            syncFolderHomeSelector = new SyncFolderHomeSelector(shell);
        }
        File parentPath = syncFolderHomeSelector.selectSyncFolderParent();
        if (parentPath != null) {
            txtPath.setText(parentPath.getAbsolutePath());
        }
    }

    private void ok() {
        File parentPath = new File(txtPath.getText());
        if (!DirectoryUtils.isDirPathValidAndNormalized(parentPath)) {
            GUIHelper.messageBox(shell,
                                 Translations.getString("SyncFolderHomeSelector.others.invalidPath"),
                                 Translations.getString("SyncFolderHomeSelector.others.error"),
                                 SWT.ICON_ERROR | SWT.OK);
            return;
        }

        // Becomes true at the first failed existence check. From then on the existence check is
        // called with false instead of true, and later forbidden-folder failures are deferred
        // instead of aborting.
        boolean showDetailConfig = false;
        Set<String> folderNameSet = new HashSet<String>(toSyncSandboxes.size());
        loop: for (SandboxInfo info : toSyncSandboxes) {
            info.unsetSyncToDisk(); // explicitly unset sync to disk
            String folderName = info.getName();

            // avoid duplicate name in the same parent folder
            int suffix = 0;
            String folderNameToCheck = DirectoryUtils.CASE_SENSITIVE ? folderName
                    : folderName.toLowerCase();
            while (folderNameSet.contains(folderNameToCheck)) {
                suffix++;
                folderNameToCheck = getFolderNameWithNumber(folderName, suffix);
                if (!DirectoryUtils.CASE_SENSITIVE) {
                    folderNameToCheck = folderNameToCheck.toLowerCase();
                }
            }
            if (suffix != 0) {
                folderName = getFolderNameWithNumber(folderName, suffix);
            }
            File absPath = new File(parentPath, folderName);

            // The last argument is true only until some earlier entry has failed this check.
            if (NSSandboxHelper.checkSyncFolderExistsAndWarn(shell, absPath, folderName,
                                                             !showDetailConfig)) {
                NSSandboxHelper.CheckFolderResult checkResult = NSSandboxHelper
                        .checkForbiddenSyncFolder(shell, absPath, NSSandboxContainer.instance()
                                .getAllSandboxeNames(), false);
                if (checkResult == NSSandboxHelper.CheckFolderResult.Ok) {
                    folderNameSet.add(folderNameToCheck);
                    info.setSyncLocation(absPath);
                } else {
                    // leave it to the detail setting dialog if that will be shown anyway
                    if (showDetailConfig) {
                        continue loop;
                    } else {
                        // Before any existence failure, a forbidden-folder result aborts OK and
                        // leaves the dialog open; locations already set on earlier entries stay as
                        // they are.
                        return;
                    }
                }
            } else {
                // A folder that fails the existence check defers this entry, and turns on the
                // detail dialog for the whole batch.
                showDetailConfig = true;
                continue loop;
            }
        }

        // When every entry passed, binding happens directly and the detail dialog is never shown.
        if (showDetailConfig) {
            if (onDetailSetting() != SWT.OK) {
                // do nothing if the dialog is closed in the "canceled" state
                return;
            }
        }
        // Must come after onDetailSetting, because that call may replace toSyncSandboxes with the
        // edited list.
        bindAllSandbox();
        this.result_ = SWT.OK;
        shell.close();
    }

    /**
     * Only entries whose sync-to-disk flag is set, through setSyncLocation or the detail dialog,
     * are bound; entries that were skipped are ignored.
     */
    private void bindAllSandbox() {
        for (SandboxInfo info : toSyncSandboxes) {
            if (info.isSyncToDisk()) {
                NSSandboxHelper.bindSandbox(info.getSandbox(), info.getSandboxInfoBean());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private int onDetailSetting() {
        List<NSSandbox> allSandboxes = NSSandboxContainer.instance().getAllSandboxeNames();
        WizardSyncFolderConfigDialog dialog = new WizardSyncFolderConfigDialog(shell,
                toSyncSandboxes, allSandboxes);
        dialog.disableSelectiveSync();
        int result = dialog.open();
        if (result == SWT.OK) {
            // toSyncSandboxes must be updated because new list is returned
            toSyncSandboxes = dialog.getSyncFolderInfoList();
        }
        return result;
    }
}
