/*
 * Shows a modal SWT window where the user picks which sandboxes from a supplied list sync to disk,
 * where each one syncs, and which paths it ignores. The dialog edits clones of the caller's
 * entries, not the entries themselves. open() builds the widgets and runs the event loop until the
 * shell is disposed, then returns SWT.OK or SWT.CANCEL; the caller then reads the edited entries
 * through getSyncFolderInfoList(). Table rows are filled by a background task that hands the
 * widget work back to the UI thread once the shell is shown. Each editing action changes a
 * SandboxInfo, redraws its row with drawTableItem and calls onSelect to refresh the detail group.
 */
package norravio.client.gui;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.NSSandbox;
import norravio.client.common.StringUtils;
import norravio.client.helper.GUIHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class WizardSyncFolderConfigDialog extends Dialog {

  protected Shell                        shlSyncFolderConfiguration;

  private Table                          table;
  private Text                           txtSyncPath;
  private Label                          lblSyncPath;
  private Composite                      compositeSelectedSyncFolder;
  private Button                         btnSyncThisFolder;
  private Button                         btnDontSyncOn;
  private Link                           linkSelectiveSync;
  private Button                         btnChange;
  private Button                         btnCancel;
  private Button                         btnOk;

  /**
   * Value returned by open(). The constructor sets it to SWT.CANCEL, so closing the window with
   * its close box counts as a cancel; only onOKClick sets SWT.OK.
   */
  private int                            result_;
  /**
   * Holds the objects returned by clone() for each caller entry, in the caller's order; every
   * handler reads and edits these objects.
   */
  private List<SandboxInfo>              infoList_;
  /**
   * Sandboxes already synced elsewhere; may be null. When present they are added to the in-use
   * list passed to SyncFolderHomeSettingDialog.
   */
  private List<NSSandbox>                syncedSandboxes;

  /**
   * Last table-fill task submitted; showSyncFolderInfo submits no new one while this one is still
   * pending.
   */
  private Future<?>                      bgRequest_;
  /**
   * Read by both createContents and onSelect, so the flag takes effect whether
   * disableSelectiveSync() is called before or after open().
   */
  private boolean                        disableSelectiveSync;

  public WizardSyncFolderConfigDialog(Shell parent, List<SandboxInfo> infoList) {
    this(parent, infoList, null);
  }

  /**
   * Throws NullPointerException for a null list and IllegalArgumentException for an empty one.
   * Lists.newArrayList walks the lazy transformed view at once, so clone() runs exactly once per
   * entry, here in the constructor.
   */
  public WizardSyncFolderConfigDialog(Shell parent, List<SandboxInfo> infoList,
      List<NSSandbox> syncedSandboxes) {
    super(parent);
    Preconditions.checkNotNull(infoList);
    Preconditions.checkArgument(infoList.size() > 0);
    infoList_ = Lists.newArrayList(Iterables.transform(infoList,
        new Function<SandboxInfo, SandboxInfo>() {
          @Override
          public SandboxInfo apply(SandboxInfo input) {
            return input.clone();
          }
        }));
    result_ = SWT.CANCEL;
    this.syncedSandboxes = syncedSandboxes;
  }

  /**
   * Before open() the link does not exist yet, so only the flag is set and createContents applies
   * it later; after open() the link is also hidden right away.
   */
  public void disableSelectiveSync() {
    if (linkSelectiveSync != null) {
      linkSelectiveSync.setVisible(false);
    }
    this.disableSelectiveSync = true;
  }

  /**
   * Blocks the caller by pumping the parent display's events until the shell is disposed, which
   * happens when Cancel, OK or the close box closes it.
   */
  public int open() {
    createContents();
    shlSyncFolderConfiguration.open();
    shlSyncFolderConfiguration.layout();
    Display display = getParent().getDisplay();
    while (!shlSyncFolderConfiguration.isDisposed()) {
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
    shlSyncFolderConfiguration = new Shell(getParent(), SWT.CLOSE | SWT.BORDER | SWT.PRIMARY_MODAL);
    shlSyncFolderConfiguration.setSize(492, 374);
    shlSyncFolderConfiguration.setText(Translations
        .getString("WizardSyncFolderConfigDialog.shlSyncFolderConfiguration.text")); //$NON-NLS-1$
    GUIHelper.centerShell(shlSyncFolderConfiguration);

    table = new Table(shlSyncFolderConfiguration, SWT.BORDER | SWT.FULL_SELECTION);
    table.setBounds(20, 20, 452, 176);
    table.setHeaderVisible(true);

    // Forces every row to 26 pixels high so the 24-pixel icons drawn in the PaintItem handler fit.
    table.addListener(SWT.MeasureItem, new Listener() {
      @Override
      public void handleEvent(Event event) {
        event.height = 26;
      }
    });

    // Column 0 has no text; its icon is painted here on each paint event and reflects the row's
    // current isSyncToDisk state.
    table.addListener(SWT.PaintItem, new Listener() {
      @Override
      public void handleEvent(Event event) {
        TableItem item = (TableItem) event.item;
        SandboxInfo info = (SandboxInfo) item.getData();
        if (event.index == 0) {
          Image icon = SWTResourceManager.getImage(
              WizardSyncFolderConfigDialog.class,
              info.isSyncToDisk() ? "/norravio/client/gui/pics/SyncFolderOnDisk24px.png" //$NON-NLS-1$
                  : "/norravio/client/gui/pics/SyncFolder24px.png"); //$NON-NLS-1$
          event.gc.drawImage(icon, 1, event.y);
        }
      }
    });

    table.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        TableItem item = (TableItem) e.item;
        onSelect(item);
      }
    });

    // Icon-only column, sized to the 26-pixel row height; all columns are fixed-width to match the
    // table width.
    TableColumn tblclmnNewColumn = new TableColumn(table, SWT.NONE);
    tblclmnNewColumn.setResizable(false);
    tblclmnNewColumn.setWidth(26);

    TableColumn tblclmnNewColumn_1 = new TableColumn(table, SWT.LEFT);
    tblclmnNewColumn_1.setResizable(false);
    tblclmnNewColumn_1.setWidth(205);
    tblclmnNewColumn_1.setText(Translations
        .getString("WizardSyncFolderConfigDialog.tblclmnNewColumn_1.text")); //$NON-NLS-1$

    TableColumn tblclmnNewColumn_2 = new TableColumn(table, SWT.NONE);
    tblclmnNewColumn_2.setResizable(false);
    tblclmnNewColumn_2.setWidth(148);
    tblclmnNewColumn_2.setText(Translations
        .getString("WizardSyncFolderConfigDialog.tblclmnNewColumn_2.text")); //$NON-NLS-1$

    TableColumn tblclmnNewColumn_3 = new TableColumn(table, SWT.CENTER);
    tblclmnNewColumn_3.setResizable(false);
    tblclmnNewColumn_3.setWidth(53);
    tblclmnNewColumn_3.setText(Translations
        .getString("WizardSyncFolderConfigDialog.tblclmnNewColumn_3.text")); //$NON-NLS-1$

    // Hidden at first because every button inside acts on table.getSelection()[0]; onSelect makes
    // it visible only once a row is selected.
    compositeSelectedSyncFolder = new Group(shlSyncFolderConfiguration, SWT.NONE);
    compositeSelectedSyncFolder.setBounds(20, 202, 452, 104);
    compositeSelectedSyncFolder.setVisible(false);

    lblSyncPath = new Label(compositeSelectedSyncFolder, SWT.WRAP);
    lblSyncPath.setBounds(20, 20, 78, 17);
    lblSyncPath.setText(Translations
        .getString("WizardSyncFolderConfigDialog.lblSyncPath.text")); //$NON-NLS-1$

    txtSyncPath = new Text(compositeSelectedSyncFolder, SWT.BORDER);
    txtSyncPath.setEditable(false);
    txtSyncPath.setBounds(104, 17, 228, 23);

    btnChange = new Button(compositeSelectedSyncFolder, SWT.NONE);
    btnChange.setBounds(338, 16, 90, 27);
    btnChange.setText(Translations
        .getString("WizardSyncFolderConfigDialog.btnChange.text")); //$NON-NLS-1$
    btnChange.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Indexing [0] relies on a selected row, which the group's visibility guarantees.
        setSyncPath(table.getSelection()[0]);
      }
    });

    // Shares its bounds with btnSyncThisFolder; onSelect shows exactly one of the two according to
    // the row's sync state.
    btnDontSyncOn = new Button(compositeSelectedSyncFolder, SWT.NONE);
    btnDontSyncOn.setBounds(338, 55, 90, 27);
    btnDontSyncOn.setText(Translations
        .getString("WizardSyncFolderConfigDialog.btnDontSyncOn.text")); //$NON-NLS-1$
    btnDontSyncOn.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Turns syncing off for the selected row, then redraws the row and refreshes the panel,
        // which now offers btnSyncThisFolder instead.
        TableItem item = table.getSelection()[0];
        SandboxInfo info = (SandboxInfo) item.getData();
        info.unsetSyncToDisk();
        drawTableItem(item);
        onSelect(item);
      }
    });

    linkSelectiveSync = new Link(compositeSelectedSyncFolder, SWT.NONE);
    linkSelectiveSync.setBounds(20, 59, 141, 17);
    linkSelectiveSync.setVisible(!disableSelectiveSync);
    linkSelectiveSync.setText(Translations
        .getString("WizardSyncFolderConfigDialog.linkSelectiveSync.text")); //$NON-NLS-1$
    linkSelectiveSync.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        setSelectiveSync(table.getSelection()[0]);
      }
    });

    btnSyncThisFolder = new Button(compositeSelectedSyncFolder, SWT.NONE);
    btnSyncThisFolder.setBounds(338, 55, 90, 27);
    btnSyncThisFolder.setText(Translations
        .getString("WizardSyncFolderConfigDialog.btnSyncThisFolder.text")); //$NON-NLS-1$
    btnSyncThisFolder.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        TableItem item = table.getSelection()[0];
        SandboxInfo info = (SandboxInfo) item.getData();
        // If the row already has a location, syncing is simply switched back on. Otherwise the
        // user must pick a path first, avoiding locations held by rows that already sync and by
        // syncedSandboxes. The selected row itself is not syncing here, so it never counts itself.
        if (info.isSyncLocationSet()) {
          info.setSyncToDisk();
        } else {
          List<NSSandbox> existingSandboxes = Lists
              .newArrayListWithExpectedSize(infoList_.size());
          for (SandboxInfo existSyncFolder : infoList_) {
            if (existSyncFolder.isSyncToDisk()) {
              existingSandboxes.add(existSyncFolder.getSandbox());
            }
          }
          if (null != syncedSandboxes) {
            existingSandboxes.addAll(syncedSandboxes);
          }
          SyncFolderHomeSettingDialog pathDialog =
              new SyncFolderHomeSettingDialog(shlSyncFolderConfiguration, info.getName(), null,
                  existingSandboxes);
          // Cancelling the path dialog leaves the row unchanged and skips the redraw.
          if (pathDialog.open() != SWT.OK) {
            return;
          }
          info.setSyncLocation(pathDialog.getPath());
        }
        drawTableItem(item);
        onSelect(item);
      }
    });

    // Cancel sets result_ explicitly before closing; the constructor's initial value would give
    // the same result.
    btnCancel = new Button(shlSyncFolderConfiguration, SWT.NONE);
    btnCancel.setBounds(306, 312, 80, 27);
    btnCancel.setText(Translations
        .getString("WizardSyncFolderConfigDialog.btnCancel.text")); //$NON-NLS-1$
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        result_ = SWT.CANCEL;
        shlSyncFolderConfiguration.close();
      }
    });

    btnOk = new Button(shlSyncFolderConfiguration, SWT.NONE);
    btnOk.setBounds(392, 312, 80, 27);
    btnOk.setText(Translations
        .getString("WizardSyncFolderConfigDialog.btnOk.text")); //$NON-NLS-1$
    btnOk.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        onOKClick();
      }
    });
    // Makes Enter trigger onOKClick, so the at-least-one-synced check also applies to keyboard
    // confirmation.
    shlSyncFolderConfiguration.setDefaultButton(btnOk);

    // Rows are created only when the shell is shown, not while the widgets are built.
    shlSyncFolderConfiguration.addListener(SWT.Show, new Listener() {
      @Override
      public void handleEvent(Event event) {
        showSyncFolderInfo();
      }
    });
  }

  /**
   * Fills the table from a background task. The task itself only schedules UI-thread work, because
   * SWT widgets may only be touched on the display thread.
   */
  private void showSyncFolderInfo() {
    if (null != bgRequest_ && !bgRequest_.isDone()) {
      return;
    }
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        GUIHelper.executeInUIThread(shlSyncFolderConfiguration, new Runnable() {
          @Override
          public void run() {
            // The shell may have been closed before the scheduled work runs; creating rows on a
            // disposed table would fail.
            if (shlSyncFolderConfiguration.isDisposed()) {
              return;
            }
            for (SandboxInfo info : infoList_) {
              TableItem item = new TableItem(table, SWT.NONE);
              // Column 3 uses a bold version of the system font, taking its name and height from
              // the first FontData entry.
              item.setFont(3, SWTResourceManager.getFont(
                  Display.getDefault().getSystemFont().getFontData()[0].getName(),
                  Display.getDefault().getSystemFont().getFontData()[0].getHeight(), SWT.BOLD));
              // The SandboxInfo stored as item data is what every handler and drawTableItem read
              // back through getData().
              item.setData(info);
              drawTableItem(item);
            }
          }
        });
      }
    };
    bgRequest_ = BackgroundExecutor.instance().submitNoExceptionCatch(runnable);
  }

  /**
   * Opens SyncFolderHomeSettingDialog with the row's current local path as its starting value.
   * Locations already in use are every other syncing row plus syncedSandboxes; the row itself is
   * excluded so its own current path is not treated as taken. Nothing changes unless the dialog
   * returns SWT.OK.
   */
  private void setSyncPath(TableItem item) {
    SandboxInfo info = (SandboxInfo) item.getData();
    File oldHome = info.getSandbox().getLocalAbsPath();
    List<NSSandbox> existingSandboxes = Lists.newArrayList();
    for (SandboxInfo existSyncFolder : infoList_) {
      if (existSyncFolder != info && existSyncFolder.isSyncToDisk()) {
        existingSandboxes.add(existSyncFolder.getSandbox());
      }
    }
    if (null != syncedSandboxes) {
      existingSandboxes.addAll(syncedSandboxes);
    }
    SyncFolderHomeSettingDialog homeSettingDialog = new SyncFolderHomeSettingDialog(
        shlSyncFolderConfiguration,
        info.getName(),
        oldHome,
        existingSandboxes);
    if (homeSettingDialog.open() == SWT.OK) {
      File newHome = homeSettingDialog.getPath();
      info.setSyncLocation(newHome);
      drawTableItem(item);
      onSelect(item);
    }
  }

  /**
   * Sets the text columns from the item's SandboxInfo: name in column 1, display owner name in
   * column 2, and in column 3 a fixed UTF-8 status mark. The mark is green (RGB 98, 185, 2) for a
   * syncing row and uses another color when the row does not sync. Column 0 is left to the
   * PaintItem handler.
   */
  private void drawTableItem(TableItem item) {
    SandboxInfo info = (SandboxInfo) item.getData();
    item.setText(1, info.getName());
    item.setText(2, info.getDisplayOwnerName());
    if (info.isSyncToDisk()) {
      item.setForeground(3, SWTResourceManager.getColor(98, 185, 2));
      item.setText(3, StringUtils.utf8BytesToString(new byte[] { (byte) 0xe2, (byte) 0x88,
          (byte) 0x9a }));
    } else {
      item.setForeground(3, SWTResourceManager.getColor(3));
      item.setText(3, StringUtils.utf8BytesToString(new byte[] { (byte) 0xc3, (byte) 0x97 }));
    }
  }

  /**
   * Passes the row's current ignore list to SelectiveSyncSettingDialog and replaces it only when
   * that dialog returns SWT.OK.
   */
  private void setSelectiveSync(TableItem item) {
    SandboxInfo info = (SandboxInfo) item.getData();
    SelectiveSyncSettingDialog selectiveSyncSettingDialog = new SelectiveSyncSettingDialog(
        shlSyncFolderConfiguration, info.getIgnoreList());
    if (SWT.OK == selectiveSyncSettingDialog.open()) {
      info.setIgnoreList(selectiveSyncSettingDialog.getIgnorePathList());
    }
  }

  /**
   * Closes with SWT.OK as soon as any entry syncs to disk. For example, with three entries and
   * none syncing, the loop finds nothing, a warning box opens, the dialog stays open and result_
   * keeps its previous value.
   */
  private void onOKClick() {
    for (SandboxInfo info : infoList_) {
      if (info.isSyncToDisk()) {
        result_ = SWT.OK;
        shlSyncFolderConfiguration.close();
        return;
      }
    }
    MessageBox mb = new MessageBox(shlSyncFolderConfiguration, SWT.OK | SWT.ICON_WARNING);
    mb.setText(Translations
        .getString("WizardSyncFolderConfigDialog.others.noFolder")); //$NON-NLS-1$
    mb.setMessage(Translations
        .getString("WizardSyncFolderConfigDialog.others.selectAtLeastOneHint")); //$NON-NLS-1$
    mb.open();
  }

  /**
   * Shows the detail group and swaps its controls by sync state. A syncing row gets the path box,
   * Change, Don't-sync and (unless disabled) the selective-sync link; a non-syncing row gets only
   * btnSyncThisFolder and an explanatory label.
   */
  private void onSelect(TableItem item) {
    SandboxInfo info = (SandboxInfo) item.getData();
    compositeSelectedSyncFolder.setVisible(true);
    if (info.isSyncToDisk()) {
      lblSyncPath.setText(Translations
          .getString("WizardSyncFolderConfigDialog.others.syncPath")); //$NON-NLS-1$
      lblSyncPath.pack(); // call pack() as the label text length might vary
      
      txtSyncPath.setVisible(true);
      // The displayed path is read from the sandbox's local absolute path, the same value
      // setSyncPath offers as the starting location.
      txtSyncPath.setText(info.getSandbox().getLocalAbsPath().getAbsolutePath());
      
      btnChange.setVisible(true);
      btnDontSyncOn.setVisible(true);
      btnSyncThisFolder.setVisible(false);
      
      // show selectively sync as it will only be set with sync to disk option
      if(!disableSelectiveSync) {
        linkSelectiveSync.setVisible(true);
      }
    } else {
      lblSyncPath.setText(Translations
          .getString("WizardSyncFolderConfigDialog.others.willNotBeSynced")); //$NON-NLS-1$
      lblSyncPath.pack(); // call pack() as the label text length might vary
      txtSyncPath.setVisible(false);
      btnChange.setVisible(false);
      btnDontSyncOn.setVisible(false);
      btnSyncThisFolder.setVisible(true);

      // since the sync to disk option is not on, we shall not show
      // selectively sync
      if (!disableSelectiveSync) {
        linkSelectiveSync.setVisible(false);
      }
    }
  }

  /**
   * Returns the dialog's own list object, so it holds the edits made while the dialog was open
   * even when open() returned SWT.CANCEL; check the result before using it.
   */
  public List<SandboxInfo> getSyncFolderInfoList() {
    return infoList_;
  }
}
