/*
 * Builds a white panel that lists the user's sync folders as clickable rows in a vertical scroll
 * area, above a dotted-border create button that also accepts a dropped folder. On construction
 * and on each syncUpdateSandbox call, folder records are read from the database and wrapped as
 * SandboxInfo objects. When that read returns null, the rows are built from the local sandbox
 * container instead. Each row is a SandboxItem that paints its own icon, name, permission line and
 * hover-only action icons. The row hands clicks back to this panel through four public Listener
 * fields, which then runs the open, settings, invite or sync-to-disk flow, asking the user to sign
 * in again first where needed.
 */
package norravio.client.gui.mainform;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.beans.Beans;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import norravio.client.common.DirectoryUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.Platform;
import norravio.client.common.SandboxACL;
import norravio.client.gui.InviteFriendsSyncFolderWizardWindow;
import norravio.client.gui.InviteOnDefaultSandboxDialog;
import norravio.client.gui.MainWindow;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.PrivateSyncFolderWizardWindow;
import norravio.client.gui.SandboxInfo;
import norravio.client.gui.SigninDialog;
import norravio.client.gui.SyncFolderConfigDialog;
import norravio.client.gui.SyncFolderHomeSettingDialog;
import norravio.client.gui.Translations;
import norravio.client.gui.ui.ExButton;
import norravio.client.helper.AlphanumComparator;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Owns the row area that updateAllSandboxItem rebuilds, and the latest folder list that it reads
 * from.
 */
public class SandboxMgrComposite extends Composite {

  private static final Logger _logger = LogManager
      .getLogger(SandboxMgrComposite.class);

  private ExButton btnCreate;
  private ScrolledComposite scrolledComposite;
  private Composite compositeSandboxList;
  private MainWindow mainWindow;
  /**
   * Null means the database read returned null, and updateAllSandboxItem then falls back to the
   * local sandbox container. Otherwise this is a lazy Guava transform view, so each pass over it
   * builds fresh SandboxInfo objects from the same beans.
   */
  private List<SandboxInfo> allSandboxInfo;
  /**
   * Shared by both sort paths, so database rows and fallback rows are ordered the same way.
   */
  private AlphanumComparator alphanumComparator = new AlphanumComparator();

  /**
   * Create the composite.
   */
  public SandboxMgrComposite(final Composite parent, int style, MainWindow main) {
    super(parent, style);
    this.mainWindow = main;
    // Must run before load, because load attaches a listener to btnCreate, which is still null
    // until createContents builds it.
    createContents();
    load();
  }

  private void load() {
    // Highlights the create button's text while the pointer is over it and restores the default
    // colour on exit.
    btnCreate.addMouseTrackListener(new MouseTrackAdapter() {
      @Override
      public void mouseExit(MouseEvent e) {
        btnCreate.setForeground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_FOREGROUND));
      }

      @Override
      public void mouseEnter(MouseEvent e) {
        btnCreate.setForeground(MainWindow.COLOR_ACTIVE);
      }
    });

    // Inside a GUI designer the method stops here, so the layout can render without reading the
    // database or the sandbox container.
    if (Beans.isDesignTime()) {
      return;
    }
    updateSandboxInfo(NSSandboxHelper.readAllSandboxInfoFromDbOrNull());
    updateAllSandboxItem();
  }

  /**
   * A null list is passed through as null, which is the signal that selects the container fallback
   * when the rows are built.
   */
  private void
      updateSandboxInfo(List<NorravioRequestHelper.UserInfoBean.SandboxInfoBean> beans) {
    if (beans == null) {
      this.allSandboxInfo = null;
      return;
    }

    // Lists.transform does not copy: apply runs again on every access, so the SandboxInfo objects
    // are recreated on each iteration.
    this.allSandboxInfo = Lists.transform(beans,
        new Function<NorravioRequestHelper.UserInfoBean.SandboxInfoBean, SandboxInfo>() {

          @Override
          public SandboxInfo
              apply(NorravioRequestHelper.UserInfoBean.SandboxInfoBean input) {
            return new SandboxInfo(input);
          }
        });
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

  /**
   * Create contents of the composite.
   */
  private void createContents() {
    setSize(479, 583);
    setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    // INHERIT_FORCE makes every child, including each row, paint on this white background.
    setBackgroundMode(SWT.INHERIT_FORCE);
    setLayout(new FormLayout());

    // The style value is passed to ExButton as it stands.
    btnCreate = new ExButton(this, 8388608);
    btnCreate.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        PrivateSyncFolderWizardWindow.newForDragAndDrop(mainWindow).open();
      }
    });
    // Pins the button 8 px from the bottom, left and right edges at a fixed height of 52 px, the
    // same as SandboxItem.ITEM_HEIGHT.
    FormData fd_btnCreate = new FormData();
    fd_btnCreate.height = 52;
    fd_btnCreate.bottom = new FormAttachment(100, -8);
    fd_btnCreate.right = new FormAttachment(100, -8);
    fd_btnCreate.left = new FormAttachment(0, 8);
    btnCreate.setLayoutData(fd_btnCreate);
    btnCreate.setText(Translations.getString("SandboxMgrComposite.btnCreate.text"));
    btnCreate.setToolTipText(Translations
        .getString("SandboxMgrComposite.btnCreate.tooltips"));
    // Redraws the dotted border on every paint, in the shared border colour, at the button's
    // current size.
    btnCreate.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        GC gc = e.gc;
        gc.setForeground(MainWindow.COLOR_BORDER);
        GUIHelper.drawDottedBorder(gc, btnCreate.getSize());
      }
    });

    // Must come after btnCreate is created, because the drop target is attached to that button.
    addDropTarget();

    // The scroll area starts at the top edge and ends at the top edge of btnCreate, through the
    // bottom attachment below, so the list never overlaps the button.
    scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
    // With both expand flags set, the content stretches to the viewport. The vertical scrollbar
    // appears only once the viewport is smaller than the minimum size set in updateAllSandboxItem.
    scrolledComposite.setExpandVertical(true);
    scrolledComposite.setExpandHorizontal(true);
    scrolledComposite.setLayout(new FormLayout());

    FormData fd_scrolledComposite = new FormData();
    fd_scrolledComposite.top = new FormAttachment();
    fd_scrolledComposite.left = new FormAttachment(0, 8);
    fd_scrolledComposite.right = new FormAttachment(100, -8);
    fd_scrolledComposite.bottom = new FormAttachment(btnCreate, 0);
    scrolledComposite.setLayoutData(fd_scrolledComposite);

    // Rows and the separator are placed in this composite at absolute top offsets computed while
    // the list is rebuilt.
    compositeSandboxList = new Composite(scrolledComposite, SWT.NONE);
    compositeSandboxList.setLayout(new FormLayout());
    FormData fd_compositeSandboxList = new FormData();
    fd_compositeSandboxList.top = new FormAttachment();
    fd_compositeSandboxList.left = new FormAttachment();
    fd_compositeSandboxList.right = new FormAttachment(100);
    fd_compositeSandboxList.bottom = new FormAttachment(100);
    compositeSandboxList.setLayoutData(fd_compositeSandboxList);

    scrolledComposite.setContent(compositeSandboxList);
  }

  private void addDropTarget() {
    // The button accepts default and link drop operations. dragEnter below forces link, or none.
    DropTarget dropTarget = new DropTarget(btnCreate, DND.DROP_DEFAULT | DND.DROP_LINK);

    // accept dropped files only
    dropTarget.setTransfer(new Transfer[] { FileTransfer.getInstance() });

    dropTarget.addDropListener(new DropTargetAdapter() {
      @Override
      public void dragEnter(DropTargetEvent event) {
        // Shows a link cursor and the active colour only when the drag carries files. Anything
        // else is refused with DROP_NONE.
        if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
          event.detail = DND.DROP_LINK;
          btnCreate.setForeground(MainWindow.COLOR_ACTIVE);
        } else {
          event.detail = DND.DROP_NONE;
          btnCreate.setForeground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_FOREGROUND));
        }
      }

      @Override
      public void drop(DropTargetEvent event) {
        // FileTransfer delivers the dropped paths as a String array.
        String[] tmp = (String[]) event.data;
        // A null or empty drop does nothing.
        if (tmp == null || tmp.length < 1) {
          return;
        }

        // Only the first dropped path is used, and it must be a directory. Extra paths and plain
        // files are ignored.
        File file = new File(tmp[0]);
        if (!file.isDirectory()) {
          return;
        }

        Event ev = new Event();
        ev.data = tmp[0];
        // Creation runs asynchronously, and nothing here rebuilds the list.
        NorravioGUI.instance().asyncCreatePrivateSyncFolder(file, false);
      }

      @Override
      public void dragLeave(DropTargetEvent event) {
        // Restores the default text colour when the drag leaves without dropping.
        btnCreate.setForeground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_FOREGROUND));
      }
    });
  }

  private void updateAllSandboxItem() {
    // Drawing is switched off while rows are disposed and rebuilt, and switched back on at the
    // end, so the list does not flicker through partial states.
    compositeSandboxList.setRedraw(false);
    // Disposes every child, separators included, so each rebuild starts from an empty list.
    for (Control control : compositeSandboxList.getChildren()) {
      control.dispose();
    }

    // Running y offset for the next row. Each row adds 52, so rows start at 4, 56, 108 and so on.
    int top = 4;
    if (allSandboxInfo != null) {
      List<SandboxInfo> allSandboxes = Lists.newArrayList();
      for (SandboxInfo sandboxInfo : allSandboxInfo) {

        // Loads the local sandbox before isPrivate and isDefaultSyncFolder are tested.
        sandboxInfo.loadLocalSandbox();
        // Private default folders go first, in database order and unsorted. Every other folder is
        // collected here to be sorted afterwards.
        if (sandboxInfo.isPrivate() && sandboxInfo.isDefaultSyncFolder()) {
          SandboxItem defaultItem = new SandboxItem(sandboxInfo, compositeSandboxList,
              SWT.NONE);
          addSandboxItemToComposite(defaultItem, top);

          // add stick or default sandbox
          top += SandboxItem.ITEM_HEIGHT;
        } else {
          // add others
          allSandboxes.add(sandboxInfo);
        }
      }

      // Receives the plain ArrayList built above, never the lazy view, so sorting it in place is
      // allowed.
      top = addSandboxInfoToComposite(allSandboxes, top);
    } else {
      // Fallback used when the database read returned null. Rows then carry only local data and no
      // SandboxInfo.
      List<NSSandbox> privateSandboxes = NSSandboxContainer.instance()
          .getAllSandboxeNames();
      top = addPrivateSandboxesToComposite(privateSandboxes, top);
    }

    // Both arguments are SWT.DEFAULT, so the FormLayout returns its preferred size. Using that
    // size as the scroll minimum makes the scrollbar appear once the rows are taller than the
    // viewport.
    Point preferredSize = compositeSandboxList.computeSize(-1, -1);
    compositeSandboxList.setSize(preferredSize);
    scrolledComposite.setMinSize(preferredSize);

    compositeSandboxList.setRedraw(true);
  }

  /**
   * With no other folders, a separator is placed instead of rows and its height is added. This
   * also happens when only the default folder exists. The method returns the next free y offset.
   */
  private int addSandboxInfoToComposite(List<SandboxInfo> sandboxes, int top) {
    if (sandboxes.size() <= 0) {
      SandboxListSeparator separator = addSeparatorToComposite(top);
      top += separator.getSize().y;
      return top;
    } else {
      // Sorts the list in place by getName through alphanumComparator.
      Collections.sort(sandboxes, new Comparator<SandboxInfo>() {

        @Override
        public int compare(SandboxInfo o1, SandboxInfo o2) {
          return alphanumComparator.compare(o1.getName(), o2.getName());
        }
      });

      for (SandboxInfo sInfo : sandboxes) {
        // Runs before the row is built, because the SandboxItem constructor copies getSandbox from
        // the info.
        sInfo.loadLocalSandbox();
        SandboxItem item = new SandboxItem(sInfo, compositeSandboxList, SWT.NONE);
        addSandboxItemToComposite(item, top);
        // add others
        top += SandboxItem.ITEM_HEIGHT;
      }
      return top;
    }
  }

  /**
   * Same rules as addSandboxInfoToComposite, but for container sandboxes. These are sorted in
   * place by the last path component of each local folder.
   */
  private int addPrivateSandboxesToComposite(List<NSSandbox> sandboxes, int top) {
    if (sandboxes.size() <= 0) {
      SandboxListSeparator separator = addSeparatorToComposite(top);
      top += separator.getSize().y;
      return top;
    } else {
      Collections.sort(sandboxes, new Comparator<NSSandbox>() {

        @Override
        public int compare(NSSandbox o1, NSSandbox o2) {
          return alphanumComparator.compare(o1.getLocalAbsPath().getName(),
              o2.getLocalAbsPath().getName());
        }
      });

      for (NSSandbox sInfo : sandboxes) {
        // A row whose construction throws is logged and skipped. top is not advanced for it, so
        // the rows that follow leave no gap.
        try {
          SandboxItem item = new SandboxItem(sInfo, compositeSandboxList, SWT.NONE);
          addSandboxItemToComposite(item, top);
          // add others
          top += SandboxItem.ITEM_HEIGHT;
        } catch (Exception ex) {
          _logger.info("create sandbox item failed", ex);
        }
      }
      return top;
    }
  }

  /**
   * Spans the full width at the given offset. The caller reads the separator's size to advance its
   * offset.
   */
  private SandboxListSeparator addSeparatorToComposite(int top) {
    SandboxListSeparator separator = new SandboxListSeparator(compositeSandboxList,
        SWT.NONE);
    FormData fd_separator = new FormData();
    fd_separator.top = new FormAttachment(0, top);
    fd_separator.left = new FormAttachment();
    fd_separator.right = new FormAttachment(100);
    separator.setLayoutData(fd_separator);
    return separator;
  }

  private void addSandboxItemToComposite(SandboxItem item, int top) {
    // Fixed top offset and a height of 52 px, stretched across the full width of the list.
    FormData fd_item = new FormData();
    fd_item.top = new FormAttachment(0, top);
    fd_item.left = new FormAttachment();
    fd_item.right = new FormAttachment(100);
    fd_item.height = SandboxItem.ITEM_HEIGHT;
    item.setLayoutData(fd_item);

    // Routes each row action back to this panel. event.data carries the row itself, as set in
    // SandboxItem.onClick.
    item.Config = new Listener() {

      @Override
      public void handleEvent(Event event) {
        item_Config((SandboxItem) event.data);
      }
    };
    item.Invite = new Listener() {
      @Override
      public void handleEvent(Event event) {
        item_Invite((SandboxItem) event.data);
      }
    };
    item.Open = new Listener() {
      @Override
      public void handleEvent(Event event) {
        item_Open((SandboxItem) event.data);
      }
    };
    item.Sync = new Listener() {
      @Override
      public void handleEvent(Event event) {
        item_Sync((SandboxItem) event.data);
      }
    };
  }

  /**
   * Re-reads the database and rebuilds every row. Since it disposes and creates widgets, it must
   * run on the SWT UI thread.
   */
  public void syncUpdateSandbox() {
    updateSandboxInfo(NSSandboxHelper.readAllSandboxInfoFromDbOrNull());
    updateAllSandboxItem();
  }

  private void item_Open(SandboxItem item) {
    // A row without a local sandbox opens its web access URL. Otherwise the local folder path is
    // opened.
    NativeOSHelper.instance().asyncOpenFileOrURL(
        item.getSandbox() == null ? item.sandboxInfo.getWebAccessUrl() : item
            .getSandbox().getLocalAbsPath().getAbsolutePath());
  }

  private void item_Config(SandboxItem item) {
    // Expects the row to have a local sandbox, because getSandbox is dereferenced without a check.
    NorravioGUI.instance().asyncOpenSyncFolderMngWindow(item.getSandbox().getId());
  }

  private void item_Invite(SandboxItem item) {
    // Rows built on the container fallback have no SandboxInfo, so inviting shows the
    // read-permission-failed notice instead.
    if (item.sandboxInfo == null) {
      GUIHelper.messageBox(getShell(),
          Translations.getString("Common.tipsTitle"),
          Translations.getString("SandboxMgrComposite.others.readPermissionFailed"),
          SWT.ICON_INFORMATION);
      return;
    }

    // If sign-in is needed and the user does not confirm the dialog with OK, the invite is
    // abandoned.
    if (SigninDialog.needReAuth()) {
      if (new SigninDialog(getShell(), SigninDialog.OpenMode.Reauth).open() != SWT.OK) {
        return;
      }
    }

    inviteOnSandbox(item.sandboxInfo);
  }

  /**
   * Sync buttons exist only on rows built from a SandboxInfo with isSyncToDisk false, so info is
   * expected to be non-null. checkNotNull throws otherwise.
   */
  private void item_Sync(SandboxItem item) {
    if (SigninDialog.needReAuth()) {
      if (new SigninDialog(getShell(), SigninDialog.OpenMode.Reauth).open() != SWT.OK) {
        return;
      }
    }

    SandboxInfo info = item.getSyncFolderInfo();
    Preconditions.checkNotNull(info);

    // Without read permission the folder cannot be synced to disk, and only a notice is shown.
    if (!SandboxACL.Caps.hasReadCap(info.getCaps())) {
      GUIHelper.messageBox(getShell(),
          Translations.getString("Common.tipsTitle"),
          Translations.getString("SandboxMgrComposite.others.youDoNotHaveReadPermission"),
          SWT.ICON_INFORMATION);
      return;
    }

    // Proposes a folder named after the sync folder inside the default sync location. The list of
    // existing sandboxes is passed to the dialog as well.
    SyncFolderHomeSettingDialog pathDialog = new SyncFolderHomeSettingDialog(
        getShell(), info.getName(),
        new File(DirectoryUtils.DEFAULT_SYNC_FOLDER_LOCATION, info.getName()),
        NSSandboxContainer.instance().getAllSandboxeNames());
    if (pathDialog.open() == SWT.OK) {
      // Only on OK does the method record the chosen path and bind the sandbox. The list is not
      // rebuilt here.
      info.setSyncLocation(pathDialog.getPath());
      NSSandboxHelper.bindSandbox(info.getSandbox(), info.getSandboxInfoBean());
    }
  }

  private void inviteOnSandbox(SandboxInfo info) {
    // The default folder gets a chooser dialog first. Its Object result is treated as OK only when
    // it is non-null and equals SWT.OK.
    if (info.isDefaultSyncFolder()) {
      // open self root folder or sharing to friends
      Object result = new InviteOnDefaultSandboxDialog(getShell(), SWT.DIALOG_TRIM).open();
      if (result != null && (Integer) result == SWT.OK) {
        InviteFriendsSyncFolderWizardWindow.newForDragAndDrop(getShell()).open();
      }
    } else {
      // Any other folder requires manage permission. The notice fills the owner's display name
      // into the translated text.
      if (!SandboxACL.Caps.hasManageCap(info.getCaps())) {
        GUIHelper.messageBox(
            getShell(),
            Translations.getString("Common.tipsTitle"),
            String.format(
                Translations
                    .getString("SandboxMgrComposite.others.youAreNotTheOwner"),
                info.getDisplayOwnerName()));
        return;
      }
      SyncFolderConfigDialog configDialog = new SyncFolderConfigDialog(getShell(),
          info);
      // On OK the rows are rebuilt from the cached folder list without re-reading the database.
      // Because that list is a lazy view, fresh SandboxInfo objects are built from the cached
      // beans.
      if (configDialog.open(true) == SWT.OK) {
        updateAllSandboxItem();
      }
    }
  }

  /**
   * One folder row. It paints everything itself and turns mouse positions into one of four
   * actions, which go to the public listeners.
   */
  public static class SandboxItem extends ExButton {
    public static final int ITEM_HEIGHT = 52;

    private enum Action {
      Open, Invite, Config, Sync
    }

    private static final Color COLOR_SUB_TEXT = MainWindow.COLOR_INACTIVE;
    /**
     * Icon drawn at x 5 with a 48 px box. The name and permission text then start at x 59, which
     * is 5 + 48 + 6.
     */
    private static final Rectangle SANDBOX_ICON_AREA = new Rectangle(5, 2, 48, 48);
    private static final Rectangle SANDBOX_CLOUD_AREA = new Rectangle(29, 32, 26, 16);
    /**
     * Private rows have no permission line, so their name sits lower, at 20 on macOS or 18
     * elsewhere. Shared rows put the name at 10 or 9 and the permission line at 32 or 28.
     */
    private static final int SANDBOX_NAME_POS_Y = Platform.isOSX() ? 20 : 18;
    private static final Point SANDBOX_NAME_POS_SHARED = new Point(
        SANDBOX_ICON_AREA.x + SANDBOX_ICON_AREA.width + 6, Platform.isOSX() ? 10 : 9);
    private static final Point SANDBOX_PERM_POS = new Point(SANDBOX_NAME_POS_SHARED.x,
        Platform.isOSX() ? 32 : 28);
    private static final Point ACTION_ICON_SIZE = new Point(24, 24);
    private static final int ACTION_MARGIN = 4;
    private static final int ACTION_PADDING = 5;

    private NSSandbox sandbox;
    private SandboxInfo sandboxInfo;
    public Listener Open;
    public Listener Invite;
    public Listener Config;
    public Listener Sync;
    private boolean isPrivate;
    /**
     * When this is false, a cloud badge is drawn over the icon and a Sync button replaces the
     * settings button.
     */
    private boolean isSyncToDisk;

    /**
     * Kept in right-to-left order after the constructors reverse it. The first element sits at the
     * right edge and the last is the leftmost button.
     */
    private List<ActionButton> buttons;

    /**
     * Stays 0 for rows built from an NSSandbox, which getPermText treats as an unknown permission.
     */
    private int caps;

    /**
     * One listener serves all action buttons. event.data holds the Action that
     * ActionButton.OnClick puts there.
     */
    private final Listener buttonListener = new Listener() {

      @Override
      public void handleEvent(Event event) {
        onClick((Action) event.data);
      }
    };

    /**
     * Create contents of the composite.
     */
    private void createContents() {
      setHoverColor(MainWindow.COLOR_HOVER);
      setPressColor(MainWindow.COLOR_BORDER);

      addPaintListener(new PaintListener() {
        @Override
        public void paintControl(PaintEvent e) {
          SandboxItem_Paint(e.gc);
        }
      });
      // The buttons are right-aligned, so their positions must be recomputed whenever the row
      // width changes.
      addControlListener(new ControlAdapter() {
        @Override
        public void controlResized(ControlEvent e) {
          updateButtonsPos();
        }
      });
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseUp(MouseEvent e) {
          SandboxItem_MouseClick(e);
        }
      });
      addMouseMoveListener(new MouseMoveListener() {
        @Override
        public void mouseMove(MouseEvent e) {
          sandboxItem_MouseMove(e.x, e.y);
        }
      });
    }

    private SandboxItem(Composite parent, int style) {
      // The extra style flags are passed to ExButton as they stand.
      super(parent, style | 0x20000000 | 0x40000 | 0x800000);
      createContents();

      buttons = Lists.newArrayList();

      // Assigns the inherited HoverMouse and NormalMouse listeners, which switch the row's
      // foreground between the active and default colours.
      HoverMouse = new Listener() {
        @Override
        public void handleEvent(Event event) {
          setForeground(MainWindow.COLOR_ACTIVE);
        }
      };
      NormalMouse = new Listener() {
        @Override
        public void handleEvent(Event event) {
          setForeground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_FOREGROUND));
        }
      };
    }

    public SandboxItem(NSSandbox sandbox, Composite parent, int style) {
      this(parent, style);
      Preconditions.checkNotNull(sandbox);

      this.sandbox = sandbox;
      this.isPrivate = false; // no folder info yet: getPermText says the permission is unknown
      this.isSyncToDisk = true;

      // Container rows always get Invite and Settings buttons, whatever their sync state.
      ActionButton button = new ActionButton(Action.Invite,
          "invite_friends_icon.png", "invite_friends_hover_icon.png",
          ACTION_ICON_SIZE, Translations
              .getString("SyncFolderMngWindow.others.inviteFriends"));
      button.Click = buttonListener;
      buttons.add(button);

      button = new ActionButton(Action.Config, "settings_icon.png",
          "settings_hover_icon.png", ACTION_ICON_SIZE,
          Translations.getString("NorravioGUI.others.syncFolderManager"));
      button.Click = buttonListener;
      buttons.add(button);

      // After reversing, the last added button is first in the list, so updateButtonsPos puts it
      // at the right edge. On a 400 px row, Settings lands at x 362 and Invite at x 324.
      Collections.reverse(buttons);
    }

    public SandboxItem(SandboxInfo sandboxInfo, Composite parent, int style) {
      this(parent, style);
      Preconditions.checkNotNull(sandboxInfo);

      this.sandboxInfo = sandboxInfo;
      this.sandbox = sandboxInfo.getSandbox();
      this.isSyncToDisk = sandboxInfo.isSyncToDisk();
      this.caps = sandboxInfo.getCaps();
      this.isPrivate = sandboxInfo.isPrivate();

      ActionButton button = new ActionButton(Action.Invite,
          "invite_friends_icon.png", "invite_friends_hover_icon.png",
          ACTION_ICON_SIZE, Translations
              .getString("SyncFolderMngWindow.others.inviteFriends"));
      button.Click = buttonListener;
      buttons.add(button);

      // A row gets either Settings or Sync, never both, beside the Invite button it always has.
      if (isSyncToDisk) {
        button = new ActionButton(Action.Config, "settings_icon.png",
            "settings_hover_icon.png", ACTION_ICON_SIZE,
            Translations.getString("NorravioGUI.others.syncFolderManager"));
        button.Click = buttonListener;
        buttons.add(button);
      } else {
        button = new ActionButton(Action.Sync, "sync_to_disk_icon.png",
            "sync_to_disk_hover_icon.png", ACTION_ICON_SIZE, Translations
                .getString("NewSyncFolderNotifyWindow.btn_SyncToDisk.text"));
        button.Click = buttonListener;
        buttons.add(button);
      }

      Collections.reverse(buttons);
    }

    private void sandboxItem_MouseMove(int x, int y) {
      // Every hover flag is cleared first, then at most one is set. The row is redrawn only if a
      // flag was cleared or set, and the tooltip becomes null when the pointer leaves the buttons.
      boolean needRedraw = false;
      String tips = null;
      for (ActionButton button : buttons) {
        if (button.isHover) {
          needRedraw = true;
          button.isHover = false;
        }
      }
      for (ActionButton button : buttons) {
        Rectangle rect = button.rect;
        // Works on a copy so the stored button rectangle is never changed. Padding of 5 px on each
        // side turns the 24x24 icon into a 34x34 hit area.
        rect = new Rectangle(rect.x, rect.y, rect.width, rect.height);
        rect.x -= ACTION_PADDING;
        rect.y -= ACTION_PADDING;
        rect.width += ACTION_PADDING * 2;
        rect.height += ACTION_PADDING * 2;
        if (rect.contains(x, y)) {
          needRedraw = true;
          button.isHover = true;
          tips = button.toolTips;
          break;
        }
      }
      if (needRedraw) {
        redraw();
        setToolTipText(tips);
      }
    }

    public NSSandbox getSandbox() {
      return sandbox;
    }

    private void SandboxItem_MouseClick(MouseEvent e) {
      if (e.button != 1) {
        // only react to the left mouse button
        return;
      }
      // A click on a padded button area runs that button. Any other left click opens the folder
      // only if it lands left of the buttons.
      for (ActionButton button : buttons) {
        Rectangle rect = button.rect;
        rect = new Rectangle(rect.x, rect.y, rect.width, rect.height);
        rect.x -= ACTION_PADDING;
        rect.y -= ACTION_PADDING;
        rect.width += ACTION_PADDING * 2;
        rect.height += ACTION_PADDING * 2;
        if (rect.contains(e.x, e.y)) {
          button.OnClick();
          return;
        }
      }

      if (e.x < getButtonsLeft()) {
        onClick(Action.Open);
      }
    }

    private int getButtonsLeft() {
      // Both constructors add at least one button, so the list is never empty here. With the
      // leftmost button at x 324, this returns 338, which is 324 + 4 + 10.
      return buttons.get(buttons.size() - 1).rect.x + ACTION_MARGIN + ACTION_PADDING * 2;
    }

    private void updateButtonsPos() {
      // Centres the icons vertically: (52 - 24) / 2 = 14. Each button takes a 38 px slot, which is
      // 24 + 4 + 10, counted from the right edge.
      int actionPosY = (getSize().y - ACTION_ICON_SIZE.y) / 2;
      int index = 0;
      for (ActionButton button : buttons) {
        index++;
        int actionPosX = getSize().x
            - (ACTION_ICON_SIZE.x + ACTION_MARGIN + ACTION_PADDING * 2) * index;
        button.rect.x = actionPosX;
        button.rect.y = actionPosY;
      }
    }

    private String getTitle() {
      // Uses the local folder's last path component when a local sandbox exists, and otherwise the
      // name from the folder info.
      return sandbox == null ? sandboxInfo.getName() : sandbox.getLocalAbsPath()
          .getName();
    }

    private String getPermText() {
      // Only shared rows show a permission line. Calling this for a private row throws
      // IllegalStateException.
      Preconditions.checkState(!isPrivate);

      boolean readable = SandboxACL.Caps.hasReadCap(caps);
      boolean writable = SandboxACL.Caps.hasWriteCap(caps);
      if (readable && writable) {
        return Translations.getString("SyncFolderACLComposite.others.readwrite");
      } else if (readable) {
        return Translations.getString("SyncFolderACLComposite.others.readonly");
      } else if (writable) {
        return Translations.getString("SyncFolderACLComposite.others.writeonly");
      } else {
        // With neither read nor write permission, rows with no info or zero caps get the fallback
        // text and a log line. Any other caps value throws during painting.
        if (sandboxInfo == null || caps == 0) {
          _logger.info("permission may not saved in db right now: " + sandbox);
          return Translations
              .getString("SandboxMgrComposite.others.readPermissionFailed");
        } else {
          throw new IllegalStateException("unknown caps: " + caps);
        }
      }
    }

    private void SandboxItem_Paint(GC gc) {
      // Any state other than Normal counts as hover, pressed included.
      final boolean isHover = getHoverState() != HoverState.Normal;

      // draw sandbox icon
      String sandboxIconName = isPrivate ? "own_sandbox.png" : "others_sandbox.png";
      GUIHelper.drawRetinaImage(gc, sandboxIconName, SANDBOX_ICON_AREA.x,
          SANDBOX_ICON_AREA.y);

      if (!isSyncToDisk) {
        // draw cloud icon
        GUIHelper.drawRetinaImage(gc, "sandbox_cloud.png", SANDBOX_CLOUD_AREA.x,
            SANDBOX_CLOUD_AREA.y);
      }

      gc.setForeground(isHover ? MainWindow.COLOR_ACTIVE
          : SWTResourceManager.getColor(SWT.COLOR_WIDGET_FOREGROUND));
      String name = getTitle();
      gc.drawText(name, SANDBOX_NAME_POS_SHARED.x, isPrivate ? SANDBOX_NAME_POS_Y
          : SANDBOX_NAME_POS_SHARED.y);

      if (!isPrivate) {
        // draw tips
        String permText = getPermText();
        gc.setForeground(COLOR_SUB_TEXT);
        gc.drawText(permText, SANDBOX_PERM_POS.x, SANDBOX_PERM_POS.y);
      }

      // Action icons are drawn only while the row is hovered. Clicks on their areas are handled
      // whether or not they are drawn.
      if (!isHover) {
        return;
      }

      for (ActionButton button : buttons) {
        Rectangle rect = button.rect;
        GUIHelper.drawRetinaImage(gc, button.getImageName(), rect.x, rect.y);
      }
    }

    /**
     * @return the syncFolderInfo
     */
    public SandboxInfo getSyncFolderInfo() {
      return sandboxInfo;
    }

    /**
     * Maps the action to the listener the outer panel assigned. If that listener is still null,
     * nothing happens.
     */
    private void onClick(Action type) {
      Listener action = null;
      switch (type) {
      case Open:
        action = Open;
        break;
      case Invite:
        action = Invite;
        break;
      case Config:
        action = Config;
        break;
      case Sync:
        action = Sync;
        break;
      default:
        throw new IllegalArgumentException("unknown action type " + type);
      }
      if (action != null) {
        Event ev = new Event();
        // Passes the row itself, which the panel's listeners cast back to SandboxItem.
        ev.data = this;
        action.handleEvent(ev);
      }
    }

    /**
     * An inner class, so each button belongs to its row. Its size is fixed at creation, and its
     * position stays at 0,0 until the first resize runs updateButtonsPos.
     */
    private class ActionButton {

      private Action type;
      private String imgName;
      private String hoverImgName;
      private Rectangle rect;
      private boolean isHover;
      private String toolTips;

      public Listener Click;

      public ActionButton(Action type, String img, String hoverImg, Point size, String toolTips) {
        this.type = type;
        this.imgName = img;
        this.hoverImgName = hoverImg;
        this.rect = new Rectangle(0, 0, size.x, size.y);
        this.toolTips = toolTips;
      }

      public void OnClick() {
        Listener tmp = Click;
        if (tmp != null) {
          Event ev = new Event();
          // Passes the action type, which the row's shared buttonListener casts back to Action.
          ev.data = type;
          tmp.handleEvent(ev);
        }
      }

      public String getImageName() {
        // The hover image is used while sandboxItem_MouseMove has set isHover for this button.
        return isHover ? hoverImgName : imgName;
      }
    }
  }
}
