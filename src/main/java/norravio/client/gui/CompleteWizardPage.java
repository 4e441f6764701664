/*
 * Final setup wizard window that gives each readable sandbox, except those marked DoNotSync, a
 * local sync folder, then creates those folders and initializes the sandboxes. The constructor
 * keeps only readable sandboxes, sorts them and gives them folder names under the default
 * location; exactly one entry with a sandbox puts the window into single-folder mode, where the
 * browse and detail buttons act on that one folder instead of on all folders. Those handlers
 * change the shared sandboxInfoList_ and the mode flags, which complete() reads to decide which
 * checks to run before it creates folders, saves sandbox state and closes. Closing the window
 * before completion is turned into a press of the no-guide button.
 */
package norravio.client.gui;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import norravio.client.DAO.NSSandboxDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.SandboxACL;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Shell subclass, so SWT's subclass check is disabled at the bottom of the class.
 */
public class CompleteWizardPage extends Shell {

    private static final Logger logger_ = Logger
            .getLogger(CompleteWizardPage.class);

    private Text txtLocation;

    private Button btnForDetail;

    private Label lblNorravioHomeFolder;

    private Button btnBrowse;
    private SyncFolderHomeSelector homeSelector;
    private Button btnNoGuide;

    /**
     * Becomes true only at the end of a successful complete(); until then the close handler blocks
     * closing the window.
     */
    private boolean bCompleted_;
    /**
     * True when exactly one readable sandbox with a non-null sandbox exists; it picks the label
     * texts and which handler each button runs.
     */
    private boolean singleSyncFolder_;
    /**
     * Parent directory last passed to bindAllSyncFolder; in multi-folder mode it is the initial
     * read-only text of txtLocation.
     */
    private File currentParentPath_;
    /**
     * Set once the detailed dialog is accepted; after that the location controls are hidden, batch
     * browsing is disallowed and complete() skips its duplicate and existing-folder checks.
     */
    private boolean detailSyncFolderSettingComplete_;
    /**
     * Set by bindAllSyncFolder on any name collision; rebinding never clears it, only complete()
     * does, after it sends the user to the detailed dialog.
     */
    private boolean hasDuplicatedSyncFolderName_;
    private List<SandboxInfo> sandboxInfoList_;

    public CompleteWizardPage(Shell parent,
            List<SandboxInfo> sandboxInfoList) {
        super(parent, SWT.TITLE | SWT.CLOSE | SWT.MIN);

        setText(Translations.getString("CompleteWizardPage.this.text"));
        // A null list throws NullPointerException here; the copy below keeps only entries whose
        // caps include read access.
        Preconditions.checkNotNull(sandboxInfoList);
        sandboxInfoList_ = new ArrayList<>(sandboxInfoList.size());

        for (SandboxInfo info : sandboxInfoList) {
            if (SandboxACL.Caps.hasReadCap(info.getCaps())) {
                sandboxInfoList_.add(info);
            }
        }
        // Throws IllegalStateException when no readable sandbox remains, so later code may assume
        // index 0 exists.
        Preconditions.checkState(sandboxInfoList_.size() > 0);
        // Sorting uses SandboxInfo's natural order, which decides which of several same-named
        // folders keeps the plain name and which get numbered suffixes.
        Collections.sort(sandboxInfoList_);
        bindAllSyncFolder(DirectoryUtils.DEFAULT_SYNC_FOLDER_LOCATION);
        // Single-folder mode requires that lone entry to be the default sync folder; otherwise
        // construction fails with IllegalStateException.
        if (sandboxInfoList_.size() == 1
                && sandboxInfoList_.get(0).getSandbox() != null) {
            Preconditions.checkState(sandboxInfoList_.get(0)
                    .isDefaultSyncFolder());
            singleSyncFolder_ = true;
        }
        // Must run after the mode flag and currentParentPath_ are set, because the widgets are
        // built from them.
        createContents();
    }

    /**
     * Gives every syncable entry a folder under parentPath, adding " (n)" on name clashes.
     * Example, case-insensitive: "Docs", "docs", "Docs" become "Docs", "docs (1)" and "Docs (2)",
     * because the third entry clashes with "docs" and then with "docs (1)".
     */
    private void bindAllSyncFolder(File parentPath) {
        currentParentPath_ = parentPath;
        Set<String> folderNameSet = Sets.newHashSetWithExpectedSize(sandboxInfoList_.size());
        for (SandboxInfo info : sandboxInfoList_) {
            if (info.DoNotSync())
                continue;
            String folderName = info.getName();
            int suffix = 0;
            // Without case sensitivity the lowercase form is the set key, so names that differ
            // only in case count as the same folder.
            String folderNameToCheck = DirectoryUtils.CASE_SENSITIVE ? folderName : folderName.toLowerCase();
            while (folderNameSet.contains(folderNameToCheck)) {
                suffix++;
                folderNameToCheck = getFolderNameWithNumber(folderName, suffix);
                if (!DirectoryUtils.CASE_SENSITIVE) {
                    folderNameToCheck = folderNameToCheck.toLowerCase();
                }
                hasDuplicatedSyncFolderName_ = true;
            }
            if (suffix != 0) {
                folderName = getFolderNameWithNumber(folderName, suffix);
            }
            File syncFolderPath = new File(parentPath, folderName);
            // Only a valid path reserves its name and is assigned; an invalid one leaves the
            // entry's previous location in place and does not block that name for later entries.
            if (DirectoryUtils.isDirPathValidAndNormalized(syncFolderPath)) {
                folderNameSet.add(folderNameToCheck);
                info.setSyncLocation(syncFolderPath);
            }
        }
    }

    /**
     * For example ("Docs", 2) gives "Docs (2)".
     */
    private static String getFolderNameWithNumber(String name, int number) {
        return String.format("%s (%d)", name, number);
    }

    /**
     * Create contents of the dialog.
     */
    protected void createContents() {

        this.setImage(SWTResourceManager
                .getImage(CompleteWizardPage.class,
                        "/norravio/client/gui/pics/norravio.png"));
        // Every container uses a null layout, so all widgets below are placed by absolute pixel
        // bounds within this 584x489 shell.
        setSize(584, 489);
        GUIHelper.centerShell(this);

        this.addShellListener(new ShellAdapter() {
            @Override
            public void shellClosed(ShellEvent e) {
                // Vetoes the close and runs complete(false) instead; if complete() returns early
                // on a failed check, the window stays open.
                if (!bCompleted_) {
                    e.doit = false;
                    btnNoGuide.notifyListeners(SWT.Selection, new Event());
                }
            }

        });

        final Canvas sideBar = new Canvas(this, SWT.NONE);
        sideBar.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                Image image = SWTResourceManager
                        .getImage(CompleteWizardPage.class,
                                "/norravio/client/gui/pics/NorravioSideBar.png");
                e.gc.drawImage(image, 0, 0);
            }
        });
        sideBar.setLayout(null);
        sideBar.setBounds(20, 36, 205, 379);

        Composite composite = new Composite(this, SWT.BORDER);
        composite.setLayout(null);
        composite.setBounds(237, 36, 324, 379);

        Label lblCompletion = new Label(composite, SWT.NONE);
        lblCompletion.setText(Translations.getString("CompleteWizardPage.lblCompletion.text"));

        // Uses the family name of the system font at 14 points.
        lblCompletion
                .setFont(SWTResourceManager.getFont(Display.getDefault()
                        .getSystemFont().getFontData()[0].getName(), 14,
                        SWT.NORMAL));
        lblCompletion.setAlignment(SWT.CENTER);
        lblCompletion.setBounds(61, 10, 198, 30);

        lblNorravioHomeFolder = new Label(composite, SWT.NONE);
        lblNorravioHomeFolder.setBounds(20, 275, 188, 17);
        if (singleSyncFolder_) {
            lblNorravioHomeFolder.setText(Translations.getString("CompleteWizardPage.others.homeFolder"));
        } else {
            lblNorravioHomeFolder.setText(Translations.getString("CompleteWizardPage.others.rootParent"));
        }

        txtLocation = new Text(composite, SWT.BORDER);
        txtLocation.setBounds(20, 304, 282, 27);
        // In single mode the field is editable and shows the sandbox's current path, which
        // complete() reads back; in multi mode it is read-only and changes only through the browse
        // button.
        if (singleSyncFolder_) {
            txtLocation.setText(sandboxInfoList_.get(0).getSandbox().getLocalAbsPath().getAbsolutePath());
        } else {
            txtLocation.setEditable(false);
            txtLocation.setText(currentParentPath_.getAbsolutePath());
        }

        btnForDetail = new Button(composite, SWT.NONE);
        btnForDetail.setBounds(181, 337, 121, 27);
        if (singleSyncFolder_) {
            btnForDetail.setText(Translations.getString("CompleteWizardPage.others.linkSelectiveSync"));
        } else {
            btnForDetail.setText(Translations.getString("CompleteWizardPage.others.linkDetailSettings"));
        }
        btnForDetail.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (singleSyncFolder_) {
                    selectiveSyncForDefaultDir();
                } else {
                    configSyncFolderInDetail();
                }
            }
        });

        btnBrowse = new Button(composite, SWT.NONE);
        btnBrowse.setBounds(214, 269, 88, 27);
        btnBrowse.setText(Translations.getString("CompleteWizardPage.btnBrowse.text"));
        btnBrowse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (singleSyncFolder_) {
                    changeDefaultSyncFolderHome();
                } else {
                    batchChangeSyncFolderHome();
                }
            }
        });

        Label lblIgnoreBelow = new Label(composite, SWT.WRAP);
        lblIgnoreBelow.setText(Translations.getString("CompleteWizardPage.lblIgnoreBelow.text"));
        lblIgnoreBelow.setBounds(20, 46, 271, 
            38);
        // Also the default button, so pressing Enter finishes the wizard and opens the guide.
        Button btnViewUserGuide = new Button(this, SWT.NONE);
        btnViewUserGuide.setBounds(455, 421, 106, 27);
        btnViewUserGuide.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                complete(true);
            }
        });
        btnViewUserGuide.setText(Translations.getString("CompleteWizardPage.btnViewUserGuide.text"));

        btnNoGuide = new Button(this, SWT.NONE);
        btnNoGuide.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                complete(false);
            }
        });
        btnNoGuide.setBounds(279, 421, 170, 27);
        btnNoGuide.setText(Translations.getString("CompleteWizardPage.btnNoGuide.text"));

        setDefaultButton(btnViewUserGuide);
    }

    /**
     * Puts a folder named after the default sandbox under the chosen parent; a null result from
     * the selector leaves everything unchanged. The selector is created on first use and reused.
     */
    private void changeDefaultSyncFolderHome() {
        Preconditions.checkState(singleSyncFolder_);
        SandboxInfo defaultSyncFolder = sandboxInfoList_.get(0);
        if (null == homeSelector) {
            homeSelector = new SyncFolderHomeSelector(this);
        }
        File parentPath = homeSelector.selectSyncFolderParent();
        if (parentPath != null) {
            File newHome = new File(parentPath, defaultSyncFolder.getName());
            txtLocation.setText(newHome.getAbsolutePath());
            defaultSyncFolder.setSyncLocation(newHome);
        }
    }

    /**
     * Only valid before detailed configuration, since accepting that dialog hides the browse
     * button; a chosen parent rebinds every folder under it.
     */
    private void batchChangeSyncFolderHome() {
        Preconditions.checkState(!singleSyncFolder_ && !detailSyncFolderSettingComplete_);
        if (null == homeSelector) {
            homeSelector = new SyncFolderHomeSelector(this);
        }
        File parent = homeSelector.selectSyncFolderParent();
        if (null != parent) {
            txtLocation.setText(parent.getAbsolutePath());
            bindAllSyncFolder(parent);
        }
    }

    /**
     * The ignore list is replaced only when the dialog returns SWT.OK; any other result keeps the
     * existing list.
     */
    private void selectiveSyncForDefaultDir() {
        Preconditions.checkState(singleSyncFolder_);
        SandboxInfo defaultSyncFolder = sandboxInfoList_.get(0);
        SelectiveSyncSettingDialog selfDialog =
                new SelectiveSyncSettingDialog(this, defaultSyncFolder.getIgnoreList());
        if (SWT.OK == selfDialog.open()) {
            defaultSyncFolder.setIgnoreList(selfDialog.getIgnorePathList());
        }
    }

    /**
     * On OK the dialog's list replaces sandboxInfoList_ and the location controls are hidden,
     * because each folder now has its own location from the dialog.
     */
    private void configSyncFolderInDetail() {
        Preconditions.checkState(!singleSyncFolder_);
        WizardSyncFolderConfigDialog dlg = new WizardSyncFolderConfigDialog(
                this, sandboxInfoList_);
        if (dlg.open() == SWT.OK) {
            this.sandboxInfoList_ = dlg.getSyncFolderInfoList();
            detailSyncFolderSettingComplete_ = true;
            lblNorravioHomeFolder.setVisible(false);
            btnBrowse.setVisible(false);
            txtLocation.setVisible(false);
        }
    }

    /**
     * Validates the chosen folders, creates them, initializes and saves each bound sandbox,
     * enables autostart and closes; any failed check returns early and leaves the wizard open.
     */
    private void complete(boolean startGuide) {
        String defaultFolderPath = null;
        if (singleSyncFolder_) {
            File syncFolderPath = new File(txtLocation.getText());
            if (NSSandboxHelper.checkForbiddenSyncFolder(this, syncFolderPath, null, true)
                    != NSSandboxHelper.CheckFolderResult.Ok) {
                // bad sync folder
                return;
            }
            // The text field is the source of truth in single mode, so a hand-typed path overrides
            // any earlier browse choice.
            sandboxInfoList_.get(0).setSyncLocation(syncFolderPath);
        }

        // OK opens the detailed dialog and returns, so the user must press finish again; Cancel
        // goes on with the suffixed names. The flag is cleared either way, so this warning appears
        // at most once.
        if (!detailSyncFolderSettingComplete_
                && hasDuplicatedSyncFolderName_) {
            MessageBox dialog = new MessageBox(this,
                    SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
            dialog.setText(Translations.getString("CompleteWizardPage.others.folderConflict"));
            dialog.setMessage(Translations.getString("CompleteWizardPage.others.sameFolderNameHint"));
            if (dialog.open() == SWT.OK) {
                configSyncFolderInDetail();
                hasDuplicatedSyncFolderName_ = false;
                return;
            }
        }

        List<SandboxInfo> boundSyncFolders = Lists.newArrayList(
                Iterables.filter(sandboxInfoList_, new Predicate<SandboxInfo>() {
            @Override
            public boolean apply(SandboxInfo input) {
                return input.isSyncToDisk();
            }
        }));
        // At least one entry must sync to disk, which also guarantees index 0 for the guide-folder
        // fallback below.
        Preconditions.checkState(boundSyncFolders.size() > 0);

        // warn about sync folders that already exist
        if (singleSyncFolder_ || !detailSyncFolderSettingComplete_) {
            File newPath = new File(txtLocation.getText());
            // Throws IllegalStateException if the field holds a relative path.
            Preconditions.checkState(newPath.isAbsolute());
            for (SandboxInfo info : boundSyncFolders) {
                File dest = info.getSandbox().getLocalAbsPath();
                // Declining the warning for any folder aborts before any directory is created.
                if (!NSSandboxHelper.checkSyncFolderExistsAndWarn(this, dest, info.getName(), true)) {
                    return;
                }
            }
        }

        for (SandboxInfo info : boundSyncFolders) {
            File homeDir = info.getSandbox().getLocalAbsPath();
            // The first default sync folder in list order supplies the path handed to the guide.
            if (Strings.isNullOrEmpty(defaultFolderPath) && info.isDefaultSyncFolder()) {
               defaultFolderPath = homeDir.getAbsolutePath(); 
            }
            Preconditions.checkState(homeDir.isAbsolute(),
                    "%s is not an absolute path", homeDir);
            boolean homeDirCreated = false;
            // An existing directory is accepted as it is, without changing its permissions; mkdir
            // creates only the last path component, so a missing parent counts as failure.
            if (homeDir.isDirectory()) {
                homeDirCreated = true;
            } else {
                homeDirCreated = homeDir.mkdir();
                if (homeDirCreated) {
                    try {
                        DirectoryUtils.chmod(homeDir, "rwx------");
                    } catch (IOException e) {
                        logger_.warn("chmod dir failed: " + homeDir, e);
                        // A created folder whose permissions could not be set to owner-only counts
                        // as a failure too.
                        homeDirCreated = false;
                    }
                }
            }

            // Stops at the first failure; folders already created in earlier iterations are left
            // in place.
            if (!homeDirCreated) {
                MessageBox mb = new MessageBox(this);
                mb.setText(Translations.getString("CompleteWizardPage.others.warning"));
                mb.setMessage(String.format(
                        Translations.getString("CompleteWizardPage.others.createDirFailed"),
                        homeDir.getAbsolutePath()));
                mb.open();
                return;
            }
        }

        // Runs only after every folder exists, so no sandbox is initialized unless all directories
        // were ready.
        for (SandboxInfo info : boundSyncFolders) {
            NSSandboxDAO.initSandbox(info.getSandbox(),
                    info.getCaps(), info.getPathPerms(), false);
            info.getIgnoreList().save();
        }

        // Do necessary post-configure initialization
        NSSandboxContainer.instance().loadFromDB();
        // Snapshots every entry in sandboxInfoList_, including ones not synced to disk, after the
        // container reloads from the database.
        NSSandboxHelper.snapshotSandboxes(Lists.transform(sandboxInfoList_,
                new Function<SandboxInfo, Long>() {
                    @Override
                    public Long apply(SandboxInfo input) {
                        return input.getSandboxId();
                    }
                }));

        NativeOSHelper.instance().enableAutoStart();
        // Set before close() so the close handler lets this close through.
        bCompleted_ = true;
        // Falls back to the first bound folder when no default folder was found; that entry exists
        // because of the earlier size check.
        if (Strings.isNullOrEmpty(defaultFolderPath)) {
            // no default sync folder
            defaultFolderPath =
                    boundSyncFolders.get(0).getSandbox().getLocalAbsPath().getAbsolutePath();
        }
        NorravioGUI.instance().initFinished();
        if (startGuide) {
            // The guide's parent is this wizard's parent because the wizard closes right after.
            GuideWindow guideWindow = new GuideWindow((Shell) getParent(), defaultFolderPath);
            guideWindow.open();
            guideWindow.layout();
        }

        close();
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
}
