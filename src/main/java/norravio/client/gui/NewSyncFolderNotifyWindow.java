/*
 * Tells the user about newly available sync folders and lets them choose which ones to sync to
 * disk. The constructor builds two layouts and shows one of them: a centered icon-and-label panel
 * when exactly one folder is passed, or a checkbox table when there are several. On "sync to
 * disk", syncToDisk first asks for sign-in again if needed. It then rebuilds sandboxInfos from the
 * checked rows and recomputes singleSyncFolder. One folder goes to a path dialog and is bound
 * directly, and several go to a parent-folder dialog. The window closes only when the chosen
 * dialog returns OK.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import norravio.client.common.NSSandboxContainer;
import norravio.client.common.SandboxACL;
import norravio.client.common.StringUtils;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NSSandboxHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * This window notifies the user about new sync folders and lets the user choose to sync them to disk.
 */
public class NewSyncFolderNotifyWindow extends Shell {
  /**
   * Drawing offsets inside the picSandbox composite; the "new" badge is drawn at (37, 24), over
   * the lower right of the sandbox icon.
   */
  private static final Point   POS_ICON_SANDBOX = new Point(5, 0);

  private static final Point   POS_ICON_NEW     = new Point(32 + 5, 24);

  /**
   * Set in the constructor from the argument count and recomputed in syncToDisk from the checked
   * rows; the paint listener reads it to decide whether to draw the badge.
   */
  private boolean              singleSyncFolder;

  /**
   * Mutable copy of the constructor arguments; in table mode syncToDisk replaces its contents with
   * the checked rows.
   */
  private List<SandboxInfo>    sandboxInfos;

  /**
   * Assigned only in single mode and read by the picSandbox paint listener.
   */
  private String               sandboxIconName;

  private Label                lblName;

  private Composite            compositeSingle;

  private Label                lblPerm;

  private Label                lblMessage;

  private Composite            compositeInfo;

  private Composite            compositeMulti;

  private Button               btnSyncToDisk;

  private Button               btnDontSync;

  private Table                table;

  private TableColumn          tblclmnName;

  private TableColumn          tblclmnOwner;

  private TableColumn          tblclmnPerm;

  public NewSyncFolderNotifyWindow(Shell parent,
                                   SandboxInfo... sandboxInfos) {
    super(parent, SWT.CLOSE | SWT.TITLE);
    // Throws IllegalArgumentException for an empty argument list, so sandboxInfos.get(0) and the
    // single-mode branch always have an element.
    Preconditions.checkArgument(sandboxInfos.length > 0, "don't have params");
    this.sandboxInfos = Lists.newArrayList(sandboxInfos);
    singleSyncFolder = sandboxInfos.length == 1;
    createContents();

    if (singleSyncFolder) {
      compositeMulti.setVisible(false);
      SandboxInfo info = sandboxInfos[0];
      boolean isWritable = SandboxACL.Caps.hasReadWriteCap(info.getCaps());

      String name = info.getName();
      if (info.isOwner()) {
        lblMessage.setText(Translations.getString("NewSyncFolderNotifyWindow.others.hasNewSyncFolder"));
        sandboxIconName = "own_sandbox.png";
        lblPerm.setVisible(false);
        Point namePos = lblName.getLocation();
        // The owner case has no permission line, so the name is centered vertically in the
        // 48-pixel info panel: with a 17-pixel label, y = (48 - 17) / 2 = 15.
        namePos.y = (compositeInfo.getSize().y - lblName.getSize().y) / 2;
        lblName.setLocation(namePos);
      } else {
        lblMessage.setText(String.format(Translations.getString("NewSyncFolderNotifyWindow.others.inviteYouToSync"), info.getDisplayOwnerName()));
        sandboxIconName = "others_sandbox.png";
        if (!isWritable) {
          name = name + Translations.getString("NewSyncFolderNotifyWindow.others.readOnlySyncFolderPofix");
        }
        lblPerm.setText(Translations.getString("NewSyncFolderNotifyWindow.others.yourPerm")
            + Translations.getString("SyncFolderACLComposite.others."
                + (isWritable ? "readwrite" : "readonly")));
      }
      lblName.setText(StringUtils.shortenString(name, 20));
      // Fits the label width to the shortened text while keeping its existing height.
      lblName.setSize(lblName.computeSize(SWT.DEFAULT, lblName.getSize().y));
      lblPerm.setSize(lblPerm.computeSize(SWT.DEFAULT, SWT.DEFAULT));

      Point infoSize = compositeInfo.getSize();
      // Shrinks the info panel to the rightmost label edge so it can be centered. For example, a
      // name label at x 66 with width 120 and a permission label at x 66 with width 70 give a
      // width of max(186, 136) = 186.
      infoSize.x = getRightPos();
      compositeInfo.setSize(infoSize);
      layout();
      GUIHelper.centerControl(compositeInfo);
    } else {
      compositeSingle.setVisible(false);
      table.setRedraw(false);
      for (SandboxInfo info : sandboxInfos) {
        addItemToTable(info);
      }
      table.setRedraw(true);
      layout();
    }
    // The shell takes the size of the visible composite after layout: full width and 175 high for
    // one folder, or 344 high for the table.
    setSize(singleSyncFolder ? compositeSingle.getSize() : compositeMulti.getSize());
  }

  /**
   * Adds one table row with name, owner and permission columns. The SandboxInfo is stored as item
   * data so syncToDisk can map checked rows back to folders.
   */
  private void addItemToTable(SandboxInfo info) {
    String title = info.getName();
    String owner = info.getDisplayOwnerName();
    String perm = Translations.getString("SyncFolderACLComposite.others."
        + (SandboxACL.Caps.hasReadWriteCap(info.getCaps()) ? "readwrite" : "readonly"));

    TableItem item = new TableItem(table, SWT.NONE);
    item.setData(info);
    item.setImage(PicturesManager.getImage(info.isOwner()
        ? "own_sandbox_small.png"
        : "others_sandbox_small.png"));
    item.setText(0, title);
    item.setText(1, owner);
    item.setText(2, perm);
  }

  /**
   * Returns the x coordinate of the farther right edge of the name and permission labels, in
   * info-panel coordinates.
   */
  private int getRightPos() {
    Rectangle rectName = lblName.getBounds();
    Rectangle rectPerm = lblPerm.getBounds();
    return Math.max((rectName.x + rectName.width), (rectPerm.x + rectPerm.width));
  }

  /**
   * Create contents of the window.
   */
  protected void createContents() {
    // Both composites are attached to the top, left and right of the shell with fixed heights, and
    // both are always built. The constructor hides one of them, and syncToDisk tells the modes
    // apart by compositeMulti's visibility.
    setImage(SWTResourceManager.getImage(SyncFolderSelectWindow.class, "/norravio/client/gui/pics/norravio.png"));
    setSize(450, 495);
    setText(Translations.getString("NewSyncFolderNotifyWindow.this.text"));
    setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    setBackgroundMode(SWT.INHERIT_FORCE);
    GUIHelper.centerShell(this);
    setLayout(new FormLayout());

    btnSyncToDisk = new Button(this, SWT.NONE);
    FormData fd_btnSyncToDisk = new FormData();
    // Anchors the sync button 10 pixels above the bottom edge, with its right edge at a fixed x of
    // 328.
    fd_btnSyncToDisk.bottom = new FormAttachment(100, -10);
    fd_btnSyncToDisk.right = new FormAttachment(0, 328);
    fd_btnSyncToDisk.width = 100;
    btnSyncToDisk.setLayoutData(fd_btnSyncToDisk);
    btnSyncToDisk.setSelection(true);
    btnSyncToDisk.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        syncToDisk();
      }
    });
    btnSyncToDisk.setText(Translations.getString("NewSyncFolderNotifyWindow.btn_SyncToDisk.text"));

    btnDontSync = new Button(this, SWT.NONE);
    FormData fd_btnDontSync = new FormData();
    // Keeps "don't sync" bottom-aligned with the sync button and 6 pixels to its left.
    fd_btnDontSync.bottom = new FormAttachment(btnSyncToDisk, 0, SWT.BOTTOM);
    fd_btnDontSync.right = new FormAttachment(btnSyncToDisk, -6, SWT.LEFT);
    fd_btnDontSync.width = 100;
    btnDontSync.setLayoutData(fd_btnDontSync);
    btnDontSync.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        close();
      }
    });
    btnDontSync.setText(Translations.getString("NewSyncFolderNotifyWindow.btnDontSync.text"));
    btnDontSync.setSelection(true);

    compositeSingle = new Composite(this, SWT.NONE);
    FormData fd_compositeSingle = new FormData();
    fd_compositeSingle.top = new FormAttachment(0);
    fd_compositeSingle.left = new FormAttachment(0);
    fd_compositeSingle.height = 175;
    fd_compositeSingle.right = new FormAttachment(100);
    compositeSingle.setLayoutData(fd_compositeSingle);

    lblMessage = new Label(compositeSingle, SWT.NONE);
    lblMessage.setBounds(0, 8, 450, 17);
    lblMessage.setAlignment(SWT.CENTER);
    lblMessage.setText("Title");
    lblMessage.setFont(getFont());

    compositeInfo = new Composite(compositeSingle, SWT.NONE);
    compositeInfo.setBounds(90, 44, 271, 48);

    Composite picSandbox = new Composite(compositeInfo, SWT.NONE);
    picSandbox.setBounds(0, 0, 58, 48);
    picSandbox.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        GC gc = e.gc;
        GUIHelper.drawRetinaImage(gc, sandboxIconName, POS_ICON_SANDBOX.x, POS_ICON_SANDBOX.y);
        if (singleSyncFolder) GUIHelper.drawRetinaImage(gc, "new.png",
            POS_ICON_NEW.x, POS_ICON_NEW.y);
      }
    });

    lblName = new Label(compositeInfo, SWT.WRAP);
    lblName.setLocation(66, 6);
    lblName.setSize(185, 17);
    lblName.setFont(getFont());
    // Placeholder text; the constructor replaces it in single mode, and in table mode this panel
    // stays hidden.
    lblName.setText("012345678901234567890123456789");

    lblPerm = new Label(compositeInfo, SWT.NONE);
    lblPerm.setBounds(66, 28, 70, 17);
    lblPerm.setText("XX");

    compositeMulti = new Composite(this, SWT.NONE);
    FormData fd_compositeMulti = new FormData();
    fd_compositeMulti.right = new FormAttachment(100);
    fd_compositeMulti.top = new FormAttachment(0);
    fd_compositeMulti.left = new FormAttachment(0);
    fd_compositeMulti.height = 344;
    compositeMulti.setLayoutData(fd_compositeMulti);

    // CHECK gives every row a checkbox, and syncToDisk reads it to decide which folders to sync.
    table = new Table(compositeMulti, SWT.CHECK | SWT.BORDER
        | SWT.FULL_SELECTION);
    table.setBounds(12, 12, 424, 259);
    table.setHeaderVisible(true);
    table.setLinesVisible(true);

    tblclmnName = new TableColumn(table, SWT.NONE);
    tblclmnName.setWidth(180);
    tblclmnName.setText(Translations.getString("NewSyncFolderNotifyWindow.tblclmnName.text"));

    tblclmnOwner = new TableColumn(table, SWT.NONE);
    tblclmnOwner.setWidth(130);
    tblclmnOwner.setText(Translations.getString("NewSyncFolderNotifyWindow.tblclmnOwner.text"));

    tblclmnPerm = new TableColumn(table, SWT.NONE);
    tblclmnPerm.setWidth(100);
    tblclmnPerm.setText(Translations.getString("NewSyncFolderNotifyWindow.tblclmnPerm.text"));
    // Fixes every row at 24 pixels high, which makes room for the small sandbox icons.
    table.addListener(SWT.MeasureItem, new Listener() {
      @Override
      public void handleEvent(Event event) {
        event.height = 24;
      }
    });
  }

  /**
   * Runs when "sync to disk" is pressed. If the reauthentication or a follow-up dialog is not
   * confirmed, it returns and leaves this window open so the user can try again.
   */
  private void syncToDisk() {
    if (SigninDialog.needReAuth()) {
      if (new SigninDialog(getShell(), SigninDialog.OpenMode.Reauth).open() != SWT.OK) {
        //reauth failed.
        return;
      }
    }

    // Table mode: the list is rebuilt from the checked rows on every press. A single checked row
    // is then handled like the single-folder case, and with no rows checked the empty list goes to
    // the parent-folder dialog.
    if (compositeMulti.getVisible()) {
      sandboxInfos.clear();
      for (TableItem item : table.getItems()) {
        if (item.getChecked()) sandboxInfos.add((SandboxInfo) item.getData());
      }
      singleSyncFolder = sandboxInfos.size() == 1;
    }

    if (singleSyncFolder) {
      SandboxInfo info = sandboxInfos.get(0);
      // Asks for a local location for this one folder, passing its name and all existing sandbox
      // names.
      SyncFolderHomeSettingDialog pathDialog = new SyncFolderHomeSettingDialog(this,
          info.getName(), null,
          NSSandboxContainer.instance().getAllSandboxeNames());
      if (pathDialog.open() != SWT.OK) return;
      // The sync location must be set on the info before binding, since binding receives the
      // info's sandbox and bean.
      info.setSyncLocation(pathDialog.getPath());
      NSSandboxHelper.bindSandbox(info.getSandbox(), info.getSandboxInfoBean());
      // Read-only folders get an extra notice after binding, before the window closes.
      if (!SandboxACL.Caps.hasReadWriteCap(info.getCaps())) {
        GUIHelper.messageBox(this,
            Translations.getString("NewSyncFolderNotifyWindow.others.readonlyFolder"),
            Translations.getString("NewSyncFolderNotifyWindow.others.readonlyFolderHint"),
            SWT.ICON_WORKING | SWT.OK);
      }
      close();
    } else {
      if (new SyncFolderParentSettingDialog(this, sandboxInfos).open() != SWT.OK) return;
      close();
    }
  }

  /**
   * SWT throws when Shell is subclassed unless checkSubclass is overridden; this empty override
   * permits the subclass.
   */
  @Override
  protected void checkSubclass() {

  }
}
