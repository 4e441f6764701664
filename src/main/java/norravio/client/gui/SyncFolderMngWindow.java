/*
 * Builds and runs the window that lists the user's sync folders and lets the user bind, unbind,
 * relocate, share or leave each one. When the shell is shown, a background task fetches the folder
 * list from the server, sorts it by name and loads local state, then fills the table on the UI
 * thread. Each row holds a SandboxInfo as its data, and every handler reads the selected row's
 * SandboxInfo from there. onSelect then switches the lower group between its three layouts.
 * Changes to the ignore list and to folder location are not applied here: they are recorded
 * through StartParamsHelper and the application is asked to restart.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Future;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.SandboxACL;
import norravio.client.common.SandboxACL.Caps;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.gui.SigninDialog.OpenMode;
import norravio.client.helper.AlphanumComparator;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean;
import norravio.client.helper.StartParamsHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Lays out its widgets with absolute bounds. Several widgets share a position, and onSelect
 * chooses which of them are visible.
 */
public class SyncFolderMngWindow extends Shell {
  private static final Logger logger_ = Logger.getLogger(SyncFolderMngWindow.class);
  private Table table;
  private Label lblDiskLocationTip;
  private Label lblNotSyncInDisk;
  private Text txtLocalLocation;
  private Button btnSyncNow;
  private Button btnChange;
  private Text txtShareLink;
  private Label lblShareAddress;
  private Button btnCopy;
  private Composite compositeSyncFolder;
  private Label lblClickTip;
  private Label lblLoadingTip;
  private Link linkInviteFriends;
  /**
   * The pending load or leave-folder task. A new request is dropped while this one is still
   * running, so at most one of them runs at a time.
   */
  private Future<?> bgRequest_;
  /**
   * Id of the row to select once loading ends. A negative value turns preselection off.
   */
  private final long firstSelectionId_;

  /**
   * Create the shell
   */
  public SyncFolderMngWindow(Shell parent, long firstSelectionId) {
    // Without SWT.RESIZE or SWT.MIN the shell cannot be resized, which the fixed bounds below rely
    // on.
    super(parent, SWT.CLOSE | SWT.TITLE);
    firstSelectionId_ = firstSelectionId;
    createContents();
  }

  @Override
  protected void checkSubclass() {
    /*
     * Disable the check that prevents subclassing of SWT components
     */
  }

  /**
   * Create contents of the shell
   */
  protected void createContents() {
    setImage(SWTResourceManager.getImage(SyncFolderMngWindow.class,
        "/norravio/client/gui/pics/norravio.png"));
    // The width matches the 530-pixel header composite, so the header spans the whole window.
    setSize(530, 440);
    setText(Translations.getString("SyncFolderMngWindow.this.text")); //$NON-NLS-1$
    GUIHelper.centerShell(this);

    Composite compositeHeader = new Composite(this, SWT.BORDER);
    compositeHeader.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    compositeHeader.setBounds(0, 0, 530, 71);
    // Redraws the 64-pixel header icon at (9, 2) on each paint. The title starts at x 86 so it
    // clears the icon.
    compositeHeader.addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent e) {
        e.gc.drawImage(SWTResourceManager.getImage(SyncFolderMngWindow.class,
            "/norravio/client/gui/pics/SyncFolderSetting64px.png"), 9, 2);
      }
    });

    Label lblTitle = new Label(compositeHeader, SWT.NONE);
    lblTitle.setFont(SWTResourceManager.getFont(Display.getDefault().getSystemFont()
        .getFontData()[0].getName(), 14, SWT.BOLD));
    lblTitle.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    lblTitle.setBounds(86, 12, 224, 26);
    lblTitle.setText(Translations.getString("SyncFolderMngWindow.lblTitle.text")); //$NON-NLS-1$

    Label lblTitleTip = new Label(compositeHeader, SWT.WRAP);
    lblTitleTip.setBackground(SWTResourceManager.getColor(1));
    lblTitleTip.setBounds(89, 40, 427, 17);
    lblTitleTip.setText(Translations.getString("SyncFolderMngWindow.lblTitleTip.text")); //$NON-NLS-1$
    lblTitleTip.pack();

    // Sits where the table will appear and stays visible until loading succeeds. On failure, the
    // error handlers reuse it for red error text.
    lblLoadingTip = new Label(this, SWT.CENTER);
    lblLoadingTip.setBounds(10, 205, 478, 17);
    lblLoadingTip.setText(Translations.getString("SyncFolderMngWindow.lblLoadingTip.text")); //$NON-NLS-1$

    lblClickTip = new Label(this, SWT.NONE);
    lblClickTip.setVisible(false);
    lblClickTip.setBounds(20, 79, 384, 17);
    lblClickTip.setText(Translations.getString("SyncFolderMngWindow.lblClickTip.text")); //$NON-NLS-1$

    // Hidden until a row is selected; onSelect is what makes it visible.
    compositeSyncFolder = new Group(this, SWT.NONE);
    compositeSyncFolder.setBounds(20, 292, 490, 106);
    compositeSyncFolder.setVisible(false);

    /**
     * When sync folder isn't synced to disk.
     */
    {
      // Has the same bounds as btnChange. onSelect shows at most one of the two: this one for a
      // readable folder not yet on disk.
      btnSyncNow = new Button(compositeSyncFolder, SWT.NONE);
      btnSyncNow.setVisible(true);
      btnSyncNow.setBounds(377, 20, 90, 27);
      btnSyncNow.setText(Translations.getString("SyncFolderMngWindow.btnSyncNow.text")); //$NON-NLS-1$
      btnSyncNow.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // The button is only visible after onSelect has run for a selected row, so index 0
          // exists.
          bindSyncFolder(table.getSelection()[0]);
        }
      });
    }

    /**
     * Disk location, sharing and invitation widgets.
     */
    {
      // Shares its position with lblNotSyncInDisk. onSelect also reuses this label for the
      // no-read-permission text.
      lblDiskLocationTip = new Label(compositeSyncFolder, SWT.WRAP);
      lblDiskLocationTip.setBounds(20, 25, 75, 17);
      lblDiskLocationTip.setText(Translations.getString("SyncFolderMngWindow.lblDiskLocationTip.text")); //$NON-NLS-1$
      lblDiskLocationTip.pack();

      
      // Occupies the same row as the share address widgets. onSelect shows this link only for
      // private folders and hides the share row for them.
      linkInviteFriends = new Link(compositeSyncFolder, SWT.NONE);
      linkInviteFriends.setBounds(20, 60, 193, 17);
      linkInviteFriends.setText(Translations.getString("SyncFolderMngWindow.linkInviteFriends.text"));
      linkInviteFriends.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent e) {
            // Because of the short-circuit, the sign-in dialog opens only when re-authentication
            // is needed. The invite goes ahead only if it is not needed or the dialog returns OK.
            if (!SigninDialog.needReAuth()
                || new SigninDialog(SyncFolderMngWindow.this, OpenMode.Reauth).open() == SWT.OK) {
              TableItem item = table.getSelection()[0];
              SandboxInfo info = (SandboxInfo) item.getData();
              inviteFriend(info);
            }
          }
        });
      
      // Read-only. onSelect fills it with the absolute local path of a folder that is synced to
      // disk.
      txtLocalLocation = new Text(compositeSyncFolder, SWT.BORDER);
      txtLocalLocation.setVisible(true);
      txtLocalLocation.setEditable(false);
      txtLocalLocation.setBounds(101, 22, 269, 23);

      btnChange = new Button(compositeSyncFolder, SWT.NONE);
      btnChange.setBounds(377, 20, 90, 27);
      btnChange.setText(Translations.getString("SyncFolderMngWindow.btnChange.text")); //$NON-NLS-1$
      btnChange.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // Only reachable for rows synced to disk, because onSelect shows btnChange only in that
          // case; migrateSyncFolder checks that the sandbox is non-null.
          migrateSyncFolder((SandboxInfo) table.getSelection()[0].getData());
        }
      });

      lblNotSyncInDisk = new Label(compositeSyncFolder, SWT.NONE);
      lblNotSyncInDisk.setVisible(true);
      lblNotSyncInDisk.setBounds(20, 25, 322, 17);
      lblNotSyncInDisk.setText(Translations.getString("SyncFolderMngWindow.lblNotSyncInDisk.text")); //$NON-NLS-1$

      lblShareAddress = new Label(compositeSyncFolder, SWT.WRAP);
      lblShareAddress.setBounds(20, 62, 79, 17);
      lblShareAddress.setText(Translations.getString("SyncFolderMngWindow.lblShareAddress.text")); //$NON-NLS-1$
      lblShareAddress.pack();

      txtShareLink = new Text(compositeSyncFolder, SWT.BORDER);
      txtShareLink.setEditable(false);
      txtShareLink.setBounds(101, 58, 269, 23);

      btnCopy = new Button(compositeSyncFolder, SWT.NONE);
      btnCopy.setBounds(376, 58, 90, 27);
      btnCopy.setText(Translations.getString("SyncFolderMngWindow.btnCopy.text")); //$NON-NLS-1$
      btnCopy.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // A fresh Clipboard is made for each click and disposed in the finally block. This
          // releases its native resource whether the copy succeeds or fails.
          Clipboard clipboard = new Clipboard(getDisplay());
          TextTransfer textTransfer = TextTransfer.getInstance();
          try {
            clipboard.setContents(new Object[] { txtShareLink.getText() },
                new Transfer[] { textTransfer });
          } catch (SWTError ex) {
            // A locked clipboard is only logged and the click has no effect, so the user can press
            // Copy again. Any other SWTError is rethrown.
            if (ex.code == DND.ERROR_CANNOT_SET_CLIPBOARD) {
              if (logger_.isInfoEnabled()) {
                logger_.info("Clipboard is locked, retry it"); //$NON-NLS-1$
              }
            } else {
              throw ex;
            }
          } finally {
            clipboard.dispose();
          }
        }
      });
    }

    // Stays hidden until the background load has added its rows.
    table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
    table.setHeaderVisible(true);
    table.setBounds(20, 102, 490, 177);
    table.setVisible(false);

    // An untitled 26-pixel column that holds no text. The PaintItem listener draws the 24-pixel
    // status icon into it.
    TableColumn tblclmnNewColumn = new TableColumn(table, SWT.NONE);
    tblclmnNewColumn.setWidth(26);

    TableColumn tblclmnNewColumn_1 = new TableColumn(table, SWT.NONE);
    tblclmnNewColumn_1.setWidth(265);
    tblclmnNewColumn_1
        .setText(Translations.getString("SyncFolderMngWindow.tblclmnNewColumn_1.text")); //$NON-NLS-1$

    TableColumn tblclmnNewColumn_2 = new TableColumn(table, SWT.NONE);
    tblclmnNewColumn_2.setWidth(165);
    tblclmnNewColumn_2
        .setText(Translations.getString("SyncFolderMngWindow.tblclmnNewColumn_2.text")); //$NON-NLS-1$

    table.addListener(SWT.MeasureItem, new Listener() {
      public void handleEvent(Event event) {
        // A fixed 26-pixel row height, tall enough for the 24-pixel icons.
        event.height = 26;
      }
    });
    table.addListener(SWT.PaintItem, new Listener() {
      public void handleEvent(Event event) {
        TableItem item = (TableItem) event.item;
        SandboxInfo sandboxInfo = (SandboxInfo) item.getData();
        // Only column 0 is custom-painted. It shows the on-disk icon when the folder is synced to
        // disk and the plain folder icon otherwise, drawn at x 1 and the row's y.
        if (event.index == 0) {
          Image icon;
          if (sandboxInfo.isSyncToDisk()) {
            icon = SWTResourceManager.getImage(SyncFolderMngWindow.class,
                "/norravio/client/gui/pics/SyncFolderOnDisk24px.png");
          } else {
            icon = SWTResourceManager.getImage(SyncFolderMngWindow.class,
                "/norravio/client/gui/pics/SyncFolder24px.png");
          }
          event.gc.drawImage(icon, 1, event.y);
        }
      }
    });
    table.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        TableItem item = (TableItem) e.item;
        // Every selection, by mouse or keyboard, refreshes the lower group for the new row.
        onSelect(item);
      }
    });

    /** Menu for binded sync folder */
    final Menu bindedSyncFolderMenu = new Menu(this);
    {
      MenuItem openItem = new MenuItem(bindedSyncFolderMenu, SWT.NONE);
      openItem.setText(Translations.getString("SyncFolderMngWindow.openItem.text")); //$NON-NLS-1$
      openItem.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          TableItem item = table.getSelection()[0];
          SandboxInfo info = (SandboxInfo) item.getData();
          // This menu is only shown for rows synced to disk, and this check fails fast if such a
          // row has no sandbox.
          Preconditions.checkNotNull(info.getSandbox());
          NativeOSHelper.instance().asyncOpenFileOrURL(
              info.getSandbox().getLocalAbsPath().getAbsolutePath());
        }
      });

      MenuItem webAccessItem = new MenuItem(bindedSyncFolderMenu, SWT.NONE);
      webAccessItem.setText(Translations.getString("SyncFolderMngWindow.webAccessItem.text")); //$NON-NLS-1$
      webAccessItem.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          TableItem item = table.getSelection()[0];
          SandboxInfo info = (SandboxInfo) item.getData();
          NativeOSHelper.instance().asyncOpenFileOrURL(info.getWebAccessUrl());
        }
      });

      // Separators count as menu items, so they shift the indexes that the MenuDetect listener
      // uses.
      new MenuItem(bindedSyncFolderMenu, SWT.SEPARATOR);
      MenuItem customizedSyncItem = new MenuItem(bindedSyncFolderMenu, SWT.NONE);
      customizedSyncItem
          .setText(Translations.getString("SyncFolderMngWindow.customizedSyncItem.text")); //$NON-NLS-1$
      customizedSyncItem.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          TableItem item = table.getSelection()[0];
          SandboxInfo info = (SandboxInfo) item.getData();
          Preconditions.checkNotNull(info.getSandbox());
          setSelectiveSync(info);
        }
      });

      MenuItem propertiesItem = new MenuItem(bindedSyncFolderMenu, SWT.NONE);
      propertiesItem.setText(Translations.getString("SyncFolderMngWindow.propertiesItem.text")); //$NON-NLS-1$
      propertiesItem.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          final TableItem item = table.getSelection()[0];
          onInviteOrConfigClicked(item);
        }
      });

      new MenuItem(bindedSyncFolderMenu, SWT.SEPARATOR);
      MenuItem cancelSyncInLocalItem = new MenuItem(bindedSyncFolderMenu, SWT.NONE);
      cancelSyncInLocalItem.setText(Translations
          .getString("SyncFolderMngWindow.cancelSyncInLocalItem.text")); //$NON-NLS-1$
      cancelSyncInLocalItem.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          TableItem item = table.getSelection()[0];
          unbindSyncFolder(item);
        }
      });
      // Appended last, because the MenuDetect listener enables the cancel-join item by taking the
      // last index of each menu.
      addCancelJoinMenuItem(bindedSyncFolderMenu);
    }

    /** Menu for not binded sync folder */
    final Menu notBindedSyncFolderMenu = new Menu(this);
    {
      // Item 0 of this menu. MenuDetect enables it only when the folder grants read capability,
      // which matches the check in bindSyncFolder.
      MenuItem syncInLocalItem = new MenuItem(notBindedSyncFolderMenu, SWT.NONE);
      syncInLocalItem.setText(Translations.getString("SyncFolderMngWindow.syncInLocalItem.text")); //$NON-NLS-1$
      syncInLocalItem.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          bindSyncFolder(table.getSelection()[0]);
        }
      });

      MenuItem webAccessItem = new MenuItem(notBindedSyncFolderMenu, SWT.NONE);
      webAccessItem.setText(Translations.getString("SyncFolderMngWindow.webAccessItem.text")); //$NON-NLS-1$
      webAccessItem.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          TableItem item = table.getSelection()[0];
          SandboxInfo info = (SandboxInfo) item.getData();
          NativeOSHelper.instance().asyncOpenFileOrURL(info.getWebAccessUrl());
        }
      });
      new MenuItem(notBindedSyncFolderMenu, SWT.SEPARATOR);

      MenuItem propertiesItem = new MenuItem(notBindedSyncFolderMenu, SWT.NONE);
      propertiesItem.setText(Translations.getString("SyncFolderMngWindow.propertiesItem.text")); //$NON-NLS-1$
      propertiesItem.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          final TableItem item = table.getSelection()[0];
          onInviteOrConfigClicked(item);
        }
      });

      addCancelJoinMenuItem(notBindedSyncFolderMenu);
    }

    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDoubleClick(MouseEvent e) {
        // Reacts only to a left-button double click.
        if (e.button != 1 || e.count != 2) {
          return;
        }
        TableItem item = table.getSelection()[0];
        SandboxInfo info = (SandboxInfo) item.getData();
        // A folder with a local sandbox opens its folder on disk. Otherwise its web access URL
        // opens instead.
        if (info.getSandbox() != null) {
          NativeOSHelper.instance().asyncOpenFileOrURL(
              info.getSandbox().getLocalAbsPath().getAbsolutePath());
        } else {
          NativeOSHelper.instance().asyncOpenFileOrURL(info.getWebAccessUrl());
        }
      }
    });

    table.addListener(SWT.MenuDetect, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // The event holds display coordinates. Mapping from the display (source null) into table
        // coordinates lets getItem find the row under the pointer, and no menu appears over empty
        // space.
        Point p = table.getDisplay().map(null, table, event.x, event.y);
        TableItem target = table.getItem(p);
        if (target == null) {
          return;
        }
        SandboxInfo info = (SandboxInfo) target.getData();
        if (info.isSyncToDisk()) {
          // Items in the bound-folder menu are open 0, web access 1, separator 2, customized sync
          // 3, properties 4, separator 5, stop local sync 6 and cancel join 7, so index 4 is the
          // properties item whose label changes here.
          int itemIndex = 4;
          if (info.isPrivate()) {
            bindedSyncFolderMenu.getItem(itemIndex)
                .setText(Translations.getString("SyncFolderMngWindow.others.inviteFriends")); //$NON-NLS-1$
          } else {
            bindedSyncFolderMenu.getItem(itemIndex)
                .setText(Translations.getString("SyncFolderMngWindow.others.shareOptions")); //$NON-NLS-1$
          }
          // Inviting and share options are enabled only for an owner, and never for the default
          // sync folder. This matches the manage-capability check in onInviteOrConfigClicked.
          bindedSyncFolderMenu.getItem(itemIndex).setEnabled(
              !info.isDefaultSyncFolder() && info.isOwner());
          // Only a non-owner may leave a folder, so the last item, cancel join, is disabled for
          // owners.
          bindedSyncFolderMenu.getItem(bindedSyncFolderMenu.getItemCount() - 1).setEnabled(!info.isOwner());
          bindedSyncFolderMenu.setLocation(Display.getDefault().getCursorLocation());
          bindedSyncFolderMenu.setVisible(true);
        } else {
          // Items in this menu are sync locally 0, web access 1, separator 2, properties 3 and
          // cancel join 4, so index 3 is the properties item.
          int itemIndex = 3;
          notBindedSyncFolderMenu.getItem(0).setEnabled(Caps.hasReadCap(info.getCaps()));
          if (info.isPrivate()) {
            notBindedSyncFolderMenu.getItem(itemIndex)
                .setText(Translations.getString("SyncFolderMngWindow.others.inviteFriends")); //$NON-NLS-1$
          } else {
            notBindedSyncFolderMenu.getItem(itemIndex)
                .setText(Translations.getString("SyncFolderMngWindow.others.shareOptions")); //$NON-NLS-1$
          }
          notBindedSyncFolderMenu.getItem(itemIndex).setEnabled(
              !info.isDefaultSyncFolder() && info.isOwner());
          notBindedSyncFolderMenu.getItem(notBindedSyncFolderMenu.getItemCount() - 1).setEnabled(!info.isOwner());
          notBindedSyncFolderMenu.setLocation(Display.getDefault().getCursorLocation());
          notBindedSyncFolderMenu.setVisible(true);
        }
      }
    });

    addListener(SWT.Show, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // Runs on every Show event. The guard in requestSyncFolderInfo drops the call while an
        // earlier load is still pending.
        requestSyncFolderInfo();
      }
    });
  }

  /**
   * Builds the menu item that leaves a folder owned by someone else. Both context menus share it,
   * and it must stay the last item of each menu.
   */
  private void addCancelJoinMenuItem(Menu menu) {
    MenuItem cancelJoinItem = new MenuItem(menu, SWT.NONE);
    cancelJoinItem.setText(Translations.getString("SyncFolderMngWindow.cancelJoinItem.text")); //$NON-NLS-1$
    cancelJoinItem.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent selectionEvent) {
        TableItem item = table.getSelection()[0];
        SandboxInfo info = (SandboxInfo) item.getData();
        // Owners cannot leave their own folder, whatever the menu state, so nothing happens for
        // them or for a row without data.
        if (info == null || info.isOwner()) {
          return;
        }
        cancelJoin(table.getSelectionIndex(), info.getIdentifier());
      }
    });
  }

  /**
   * Loads the folder list off the UI thread and posts the result back, so the window stays
   * responsive while the server call runs.
   */
  private void requestSyncFolderInfo() {
    // Returns without doing anything while a load or leave request is still pending.
    if (bgRequest_ != null && bgRequest_.isDone() == false) {
      return;
    }
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        List<SandboxInfo> infoList;
        try {
          UserInfoBean userInfo = NorravioRequestHelper.getUserInfo();
          infoList = Lists.newArrayListWithCapacity(userInfo.sandboxes.size());
          for (UserInfoBean.SandboxInfoBean bean : userInfo.sandboxes) {
            infoList.add(new SandboxInfo(bean));
          }
        } catch (RemoteException e) {
          // Failures are reported through the error handlers and the table stays hidden, so the
          // loading label becomes the error message.
          handleRemoteException(e);
          return;
        } catch (RequestException e) {
          handleRequestException(e);
          return;
        }

        // Sorting here, before the rows are created, keeps list index i equal to table row i. The
        // preselection below relies on that when it calls table.select(i).
        Collections.sort(infoList, new Comparator<SandboxInfo>() {
          @Override
          public int compare(SandboxInfo o1, SandboxInfo o2) {
            return new AlphanumComparator().compare(o1.getName(), o2.getName());
          }
        });

        for (SandboxInfo info : infoList) {
          // Local sandbox state is loaded on the background thread so that any disk work stays off
          // the UI thread.
          info.loadLocalSandbox();
        }

        GUIHelper.executeInUIThread(SyncFolderMngWindow.this, new Runnable() {
          @Override
          public void run() {
            // The user may close the window while the request runs. Touching a disposed widget
            // would throw, so the update is skipped.
            if (isDisposed()) {
              return;
            }
            lblLoadingTip.setVisible(false);
            lblClickTip.setVisible(true);
            table.setVisible(true);
            for (int i = 0; i < infoList.size(); i++) {
              SandboxInfo info = infoList.get(i);
              TableItem item = new TableItem(table, SWT.NONE);
              item.setData(info);
              drawTableItem(item);
              // Selects the row whose sandbox id matches firstSelectionId_ and calls onSelect
              // directly. select does not fire a selection event, so the lower group would
              // otherwise stay hidden.
              if (firstSelectionId_ >= 0 && info.getSandboxId() == firstSelectionId_) {
                table.select(i);
                onSelect(item);
              }
            }
          }
        });
      }
    };

    // Stores the future so later calls can tell whether this task is still running.
    bgRequest_ = BackgroundExecutor.instance().submitNoExceptionCatch(runnable);
  }

  /**
   * Asks the server to remove the user from a joined folder, identified by its id and magic. On
   * success it deletes the row at the index that was selected when the menu item was chosen.
   */
  private void cancelJoin(final int selectionIndex, final NSSandbox.Identifier sndIdentifier) {
    if (bgRequest_ != null && bgRequest_.isDone() == false) {
      return;
    }
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        boolean isCanceled = false;
        try {
          NorravioRequestHelper.deleteSyncFolder(sndIdentifier.getId(), sndIdentifier.getMagic());
          isCanceled = true;
        } catch (RemoteException e) {
          handleRemoteException(e);
        } catch (RequestException e) {
          handleRequestException(e);
        }

        // Copied to a final local so the anonymous UI runnable can read the outcome.
        final boolean bSucceed = isCanceled;
        GUIHelper.executeInUIThread(SyncFolderMngWindow.this, new Runnable() {
          @Override
          public void run() {
            if (isDisposed()) {
              return;
            }
            if (bSucceed) {
              table.remove(selectionIndex);
            }
          }
        });
      }
    };

    bgRequest_ = BackgroundExecutor.instance().submitNoExceptionCatch(runnable);
  }

  /**
   * Logs the failure and turns the loading label into a red connection-failed message on the UI
   * thread. The log line is written even if the window has since been disposed.
   */
  private void handleRemoteException(final RemoteException e) {
    GUIHelper.executeInUIThread(this, new Runnable() {
      @Override
      public void run() {
        if (logger_.isInfoEnabled()) {
          logger_.info("Can not establish connection to the server", e); //$NON-NLS-1$
        }
        if (isDisposed()) {
          return;
        }
        lblLoadingTip.setVisible(true);
        lblLoadingTip.setText(Translations.getString("SyncFolderMngWindow.others.connectFailed")); //$NON-NLS-1$
        lblLoadingTip.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
      }
    });
  }

  private void handleRequestException(final RequestException e) {
    GUIHelper.executeInUIThread(this, new Runnable() {
      @Override
      public void run() {
        int httpStatus = e.getHttpStatus();
        if (logger_.isInfoEnabled()) {
          logger_.info("Request exception", e); //$NON-NLS-1$
        }
        if (isDisposed()) {
          return;
        }
        lblLoadingTip.setVisible(true);
        // Server-side errors (status 500 and up) show the same message as a connection failure. An
        // unauthorized response shows the invalid email or password message.
        if (httpStatus >= 500) {
          lblLoadingTip.setText(Translations.getString("SyncFolderMngWindow.others.connectFailed")); //$NON-NLS-1$
        } else if (e.isUnthorized()) {
          lblLoadingTip
              .setText(Translations.getString("SyncFolderMngWindow.others.invalidEmailPassword")); //$NON-NLS-1$
        } else {
          logger_.error(e);
          // Any other request failure is logged and rethrown from inside the UI runnable. The red
          // colour below is then not applied, and the label keeps its previous text.
          throw e;
        }
        lblLoadingTip.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
      }
    });
  }

  /**
   * Serves the properties menu item. A private folder goes to the invite wizard, and any other
   * folder opens the config dialog, whose result is copied back into the row's info.
   */
  private void onInviteOrConfigClicked(TableItem item) {
    if (!SigninDialog.needReAuth()
        || new SigninDialog(this, OpenMode.Reauth).open() == SWT.OK) {
      SandboxInfo info = (SandboxInfo) item.getData();
      // Throws IllegalStateException if the folder lacks manage capability. MenuDetect already
      // disables this item for non-owners and for the default folder.
      Preconditions.checkState(SandboxACL.Caps.hasManageCap(info.getCaps()));
      if (info.isPrivate()) {
        inviteFriend(info);
      } else {
        SyncFolderConfigDialog configDialog = new SyncFolderConfigDialog(this, info);
        if (configDialog.open(true) == SWT.OK) {
          final NorravioRequestHelper.UserInfoBean.SandboxInfoBean bean = configDialog
              .getUpdateResult();
          info.setName(bean.name);
          info.setDesc(bean.desc);
          info.setCaps(bean.caps);
        }
        // The row and lower group are redrawn even when the dialog is cancelled. The info is then
        // unchanged, so the redraw shows the same values.
        drawTableItem(item);
        onSelect(item);
      }
    }
  }

  /**
   * Opens the invite wizard for an existing folder with this window's parent as its owner, then
   * closes this window.
   */
  private void inviteFriend(SandboxInfo info) {
    InviteFriendsSyncFolderWizardWindow wizard = InviteFriendsSyncFolderWizardWindow
        .updateExistSandbox((Shell) getParent(), info, null);
    wizard.open();
    close();
  }

  private void setSelectiveSync(SandboxInfo info) {
    if (SigninDialog.needReAuth()
        && new SigninDialog(SyncFolderMngWindow.this, OpenMode.Reauth).open() != SWT.OK) {
      return;
    }

    SelectiveSyncSettingDialog selectiveSyncDialog = new SelectiveSyncSettingDialog(this,
        info.getIgnoreList());
    if (SWT.OK == selectiveSyncDialog.open()) {
      // The new ignore list is only passed on through StartParamsHelper. It takes effect after the
      // restart requested next.
      StartParamsHelper.notifyIgnorePathChanged(selectiveSyncDialog.getIgnorePathList());
      restartApp();
    }
  }

  /**
   * Asks for confirmation, then tells the sync thread to unbind the sandbox. The row is marked not
   * synced and redrawn right away, without waiting for the sync thread.
   */
  private void unbindSyncFolder(TableItem item) {
    SandboxInfo info = (SandboxInfo) item.getData();
    Preconditions.checkNotNull(info.getSandbox());

    MessageBox mb = new MessageBox(this, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
    mb.setMessage(Translations.getString("SyncFolderMngWindow.others.cancelSyncHint")); //$NON-NLS-1$
    mb.setText(Translations.getString("SyncFolderMngWindow.others.willCancelSync")); //$NON-NLS-1$

    if (mb.open() == SWT.OK) {
      NSSandboxHelper.notifySyncThreadToUnbindSandbox(info.getSandbox());
      info.unsetSyncToDisk();
      drawTableItem(item);
      onSelect(item);
    }
  }

  /**
   * Lets the user choose a local folder for a folder that is not yet on disk, then binds its
   * sandbox and refreshes the row. A read-only folder then gets an extra notice.
   */
  private void bindSyncFolder(TableItem item) {
    if (SigninDialog.needReAuth()
        && new SigninDialog(getShell(), OpenMode.Reauth).open() != SWT.OK) {
      return;
    }

    SandboxInfo info = (SandboxInfo) item.getData();
    // Throws IllegalArgumentException without read capability. onSelect hides btnSyncNow and
    // MenuDetect disables the menu entry in that case.
    Preconditions.checkArgument(Caps.hasReadCap(info.getCaps()));
    // Passes null as the current location, because the folder has none yet. The existing sandbox
    // names are passed to the dialog as well.
    SyncFolderHomeSettingDialog pathDialog = new SyncFolderHomeSettingDialog(this, info.getName(),
        null, NSSandboxContainer.instance().getAllSandboxeNames());

    if (pathDialog.open() == SWT.OK) {
      // Sets the location on the info first, so bindSandbox receives the info only after its
      // location is updated.
      info.setSyncLocation(pathDialog.getPath());
      NSSandboxHelper.bindSandbox(info.getSandbox(), info.getSandboxInfoBean());

      drawTableItem(item);
      onSelect(item);
      
      if (SandboxACL.Caps.isReadonlyCaps(info.getCaps())) {
        MessageBox mb = new MessageBox(this, SWT.ICON_WORKING | SWT.OK);
        mb.setMessage(Translations.getString("NewSyncFolderNotifyWindow.others.readonlyFolderHint")); //$NON-NLS-1$
        mb.setText(Translations.getString("NewSyncFolderNotifyWindow.others.readonlyFolder")); //$NON-NLS-1$
        mb.open();
      }
    }
  }

  /**
   * Lets the user pick a new home for a folder already on disk. The dialog starts from its current
   * path.
   */
  private void migrateSyncFolder(SandboxInfo info) {
    Preconditions.checkNotNull(info.getSandbox());
    List<NSSandbox> existsSandboxs = NSSandboxContainer.instance().getAllSandboxeNames();

    SyncFolderHomeSettingDialog pathDialog = new SyncFolderHomeSettingDialog(this, info.getName(),
        info.getSandbox().getLocalAbsPath(), existsSandboxs);
    if (pathDialog.open() == SWT.OK) {
      File newHome = pathDialog.getPath();
      // Only records the migration, with the new absolute path, capabilities and private flag. The
      // move itself is left to the restart requested next.
      StartParamsHelper.notifyHomeMigration(info.getSandbox(), newHome.getAbsolutePath(),
          info.getCaps(), info.isPrivate());
      restartApp();
    }
  }

  /**
   * Requests a restart through StartParamsHelper. If that succeeds, it tells the user and exits
   * the GUI; if it fails, it only logs a warning and the window stays open.
   */
  private void restartApp() {
    if (StartParamsHelper.notifyRestart()) {
      MessageBox info = new MessageBox(this, SWT.ICON_INFORMATION | SWT.OK);
      info.setMessage(Translations.getString("SyncFolderMngWindow.others.willRestartHint")); //$NON-NLS-1$
      info.setText(Translations.getString("SyncFolderMngWindow.others.willRestart")); //$NON-NLS-1$
      info.open();
      NorravioGUI.instance().syncExit(false);
    } else {
      logger_.warn("Can not notify the python deamon to restart the java application"); //$NON-NLS-1$
    }
  }

  /**
   * Writes only the name and owner columns. Column 0 gets its icon from the PaintItem listener, so
   * a sync state change appears on the next repaint.
   */
  private void drawTableItem(TableItem item) {
    SandboxInfo info = (SandboxInfo) item.getData();
    item.setText(1, info.getName());
    item.setText(2, info.getDisplayOwnerName());
  }

  /**
   * Change the text content and visibility of the widgets.
   */
  private void onSelect(TableItem item) {
    SandboxInfo info = (SandboxInfo) item.getData();
    compositeSyncFolder.setVisible(true);

    // The first matching case wins. No read capability shows only the permission message, a folder
    // on disk shows its path with the change button, and otherwise the not-synced label with the
    // sync-now button appears.
    if (!Caps.hasReadCap(info.getCaps())) {
      lblDiskLocationTip.setVisible(true);
      lblDiskLocationTip.setText(Translations.getString("SyncFolderMngWindow.others.noReadPermission")); //$NON-NLS-1$
      lblDiskLocationTip.pack();
      
      txtLocalLocation.setVisible(false);
      
      btnChange.setVisible(false);
      lblNotSyncInDisk.setVisible(false);
      btnSyncNow.setVisible(false);
    } else if (info.isSyncToDisk()) {
      lblDiskLocationTip.setVisible(true);
      lblDiskLocationTip.setText(Translations.getString("SyncFolderMngWindow.lblDiskLocationTip.text")); //$NON-NLS-1$
      lblDiskLocationTip.pack();
      
      txtLocalLocation.setVisible(true);
      txtLocalLocation.setText(info.getSandbox().getLocalAbsPath().getAbsolutePath());
      
      btnChange.setVisible(true);

      lblNotSyncInDisk.setVisible(false);
      btnSyncNow.setVisible(false);
    } else {
      lblDiskLocationTip.setVisible(false);
      
      txtLocalLocation.setVisible(false);
      
      btnChange.setVisible(false);

      lblNotSyncInDisk.setVisible(true);
      btnSyncNow.setVisible(true);
    }

    // Private folders hide the share row and show the invite link, except for the default sync
    // folder. Other folders show their share URL with the copy button in that row instead.
    if (info.isPrivate()) {
      lblShareAddress.setVisible(false);
      txtShareLink.setVisible(false);
      btnCopy.setVisible(false);
      linkInviteFriends.setVisible(!info.isDefaultSyncFolder());
    } else {
      lblShareAddress.setVisible(true);
      txtShareLink.setVisible(true);
      txtShareLink.setText(info.getShareUrl());
      btnCopy.setVisible(true);
      linkInviteFriends.setVisible(false);
    }
  }
}
