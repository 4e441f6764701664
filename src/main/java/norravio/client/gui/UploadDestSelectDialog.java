/*
 * Modal SWT dialog that shows the user's sandboxes as a folder tree and lets them pick a directory
 * they can write to as an upload destination. open() fills the top level from sandbox info read
 * from the local database, then runs the event loop until the shell is disposed and returns SWT.OK
 * or SWT.CANCEL. Each node carries a NodeData and a placeholder child so it can be expanded. On
 * first expansion a background worker lists that directory's subdirectories remotely, and its
 * completion replaces the placeholder with real nodes and marks the item initialized. While a
 * listing is pending, the tree is hidden behind a notification label, and only one listing runs at
 * a time.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import net.jcip.annotations.GuardedBy;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.NSSandbox;
import norravio.client.common.SandboxACL;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioPathHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.wb.swt.SWTResourceManager;

public class UploadDestSelectDialog extends Dialog {
  private static final Logger logger_ =
      Logger.getLogger(UploadDestSelectDialog.class);

  /**
   * Key under which every TreeItem built by makeNode stores its NodeData, read back on selection
   * and expansion.
   */
  private static final String NODE_DATA_KEY = "node_data_key";

  protected Shell shlDirSelect;
  private Tree treeNorravioDir;
  private Label lblPathTitle;
  private Label lblDirSelectTip;
  private Label lblNotification;
  private Label lblPath;
  private Button btnAdd;

  /**
   * Items whose children have already been fetched; every access goes through the two synchronized
   * helpers below. Items are only added, never removed.
   */
  @GuardedBy("itself")
  private final Set<TreeItem> itemsInited_;
  /**
   * Latest background listing. While it is not done, further expansions are ignored, and the
   * ignored item stays uninitialized so a later expansion retries it.
   */
  private Future<?> bgRequest_;
  /**
   * The result of the modal dialog
   */
  protected int result_;
  /**
   * Last item clicked in the tree, including greyed ones; null until the first click, which
   * selected() reports as an error.
   */
  private NodeData selectedNode;

  /**
   * Create the dialog
   * @param parent parent shell
   */
  public UploadDestSelectDialog(Shell parent) {
    super(parent);
    createContents();
    itemsInited_ = Sets.newHashSet();
  }

  private boolean isItemInitialized(TreeItem item) {
    synchronized (itemsInited_) {
      return itemsInited_.contains(item);
    }
  }

  private void setItemInitialized(TreeItem item) {
    synchronized (itemsInited_) {
      itemsInited_.add(item);
    }
  }

  /**
   * @return the dialog result, SWT.OK or SWT.CANCEL
   */
  public int open() {
    // Default, so closing through the title bar's close button also reports CANCEL.
    result_ = SWT.CANCEL;
    load();
    shlDirSelect.open();
    shlDirSelect.layout();
    Display display = getParent().getDisplay();

    while (!shlDirSelect.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return result_;
  }

  private void load() {
    List<NorravioRequestHelper.UserInfoBean.SandboxInfoBean> sandboxes =
        NSSandboxHelper.readAllSandboxInfoFromDbOrNull();
    // A null read is treated as no sandboxes, so the dialog opens with an empty tree instead of
    // failing.
    if (sandboxes == null) {
      sandboxes = new ArrayList<NorravioRequestHelper.UserInfoBean.SandboxInfoBean>();
    }

    for (NorravioRequestHelper.UserInfoBean.SandboxInfoBean sandbox : sandboxes) {
      // Each sandbox gets one root node at path "/", labelled with the sandbox name.
      makeNode(treeNorravioDir, new SandboxInfo(sandbox), "/");
    }
    // The tree starts hidden (see createContents), so it has to be revealed here and Add enabled.
    displayTree();
    lblPath.setText("");
    treeNorravioDir.deselectAll();
  }

  /**
   * Builds one folder node under a Tree or TreeItem. Root paths take the sandbox name and other
   * paths take their last component. The node's capabilities come from the path and the sandbox's
   * path permissions.
   */
  private TreeItem makeNode(Widget parent, SandboxInfo info, String path) {
    boolean isRoot = NorravioPathHelper.isRootPath(path);
    final String name =
        isRoot ? info.getName() : NorravioPathHelper.getName(path);
    int caps = NorravioPathHelper.getPathCaps(path, info.getPathPerms());

    // An empty name would give an unlabelled node and a broken path in the selection label, so it
    // fails fast instead.
    Preconditions.checkState(!Strings.isNullOrEmpty(name), "name is null or empty");

    TreeItem item;
    if (parent instanceof Tree) {
      item = new TreeItem((Tree) parent, SWT.NONE);
    } else if (parent instanceof TreeItem) {
      item = new TreeItem((TreeItem) parent, SWT.NONE);
    } else {
      throw new FatalException("unknown parent");
    }

    item.setText(name);
    item.setImage(SWTResourceManager.getImage(UploadDestSelectDialog.class,
        "/norravio/client/gui/pics/16px/Folder_Icon_16px.png"));
    // Non-writable folders are only greyed, not disabled; they stay selectable, and selected()
    // refuses them.
    if (!SandboxACL.Caps.hasWriteCap(caps)) {
      item.setForeground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
    }

    item.setData(NODE_DATA_KEY, new NodeData(info, path, caps));
    /*
     * The "..." is to make a TreeItem an non-leaf item.
     */
    new TreeItem(item, SWT.NONE).setText("...");
    return item;
  }

  /**
   * Create contents of the dialog
   */
  private void createContents() {
    // PRIMARY_MODAL blocks input to the parent shell while this dialog is open.
    shlDirSelect =
        new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.CLOSE | SWT.TITLE
            | GUIHelper.getOnTopFlag());
    shlDirSelect.setImage(SWTResourceManager.getImage(
        UploadDestSelectDialog.class, "/norravio/client/gui/pics/norravio.png"));
    shlDirSelect.setSize(430, 310);
    shlDirSelect.setText(Translations
        .getString("UploadDestSelectDialog.shlDirSelect.text"));
    GUIHelper.centerShell(shlDirSelect);

    lblDirSelectTip = new Label(shlDirSelect, SWT.NONE);
    lblDirSelectTip.setVisible(true);
    lblDirSelectTip.setBounds(20, 20, 270, 17);
    lblDirSelectTip.setText(Translations
        .getString("UploadDestSelectDialog.lblDirSelectTip.text"));

    treeNorravioDir = new Tree(shlDirSelect, SWT.BORDER);
    // Expanding a node is what triggers the lazy load of its children.
    treeNorravioDir.addTreeListener(new TreeAdapter() {
      @Override
      public void treeExpanded(TreeEvent e) {
        treeItemExpanded((TreeItem) e.item);
      }
    });
    // Kept hidden until load() or a finished listing calls displayTree().
    treeNorravioDir.setVisible(false);
    treeNorravioDir.setBounds(20, 43, 390, 167);
    treeNorravioDir.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        TreeItem item = (TreeItem) e.item;
        treeNorravioDir.setSelection(item);

        // Joins item texts up to the root with the platform separator; e.g. sandbox "Work" >
        // "docs" > "a" gives "Work/docs/a" on Unix. The root text is the sandbox name, not "/".
        String selectedPath = item.getText();
        TreeItem parent = item.getParentItem();
        while (parent != null) {
          selectedPath = parent.getText() + File.separator + selectedPath;
          parent = parent.getParentItem();
        }
        lblPath.setText(selectedPath);
        selectedNode = (NodeData) item.getData(NODE_DATA_KEY);
      }
    });
    treeNorravioDir.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDoubleClick(MouseEvent e) {
        // Double-click toggles expansion. The load is triggered explicitly because calling
        // setExpanded from code does not raise the tree's expand event.
        TreeItem[] items = treeNorravioDir.getSelection();
        if (items.length != 1) {
          return;
        }

        TreeItem item = items[0];
        treeItemExpanded(item);
        item.setExpanded(!item.getExpanded());
      }
    });

    Button btnCancel = new Button(shlDirSelect, SWT.NONE);
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        result_ = SWT.CANCEL;
        shlDirSelect.close();
      }
    });
    btnCancel.setBounds(244, 248, 80, 27);
    btnCancel.setText(Translations
        .getString("NorravioDirSelectDialog.btnCancel.text"));

    btnAdd = new Button(shlDirSelect, SWT.NONE);
    btnAdd.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        selected();
      }
    });
    btnAdd.setVisible(true);
    btnAdd.setBounds(330, 248, 80, 27);
    btnAdd.setText(Translations
        .getString("NorravioDirSelectDialog.btnAdd.text"));
    // Pressing Enter triggers Add.
    shlDirSelect.setDefaultButton(btnAdd);

    lblPathTitle = new Label(shlDirSelect, SWT.NONE);
    lblPathTitle.setVisible(true);
    lblPathTitle.setBounds(18, 220, 80, 17);
    lblPathTitle.setText(Translations
        .getString("NorravioDirSelectDialog.lblPathTitle.text"));
    lblPathTitle.setVisible(false);

    lblNotification = new Label(shlDirSelect, SWT.CENTER);
    lblNotification.setText(Translations
        .getString("NorravioDirSelectDialog.lblNotification.text"));
    // Shares the tree's area; displayNotification and displayTree toggle which of the two is
    // visible.
    lblNotification.setBounds(18, 112, 387, 27);

    lblPath = new Label(shlDirSelect, SWT.NONE);
    lblPath.setText("");
    lblPath.setBounds(104, 220, 301, 17);
    lblPath.setVisible(false);
  }

  /**
   * Already-initialized items keep their existing children, so each directory is listed at most
   * once per dialog.
   */
  private void treeItemExpanded(TreeItem item) {
    if (isItemInitialized(item)) {
      return;
    }

    NodeData data = (NodeData) item.getData(NODE_DATA_KEY);
    getAndDisplayRemoteDir(data.sandbox, data.path, item);
  }

  /**
   * Closes with OK only when a node is selected and has write capability; otherwise it shows a
   * message and leaves the dialog open.
   */
  private void selected() {
    if (selectedNode == null) {
      MessageBox info =
          new MessageBox(shlDirSelect, SWT.ICON_ERROR | SWT.OK);
      info.setMessage(Translations
          .getString("NorravioDirSelectDialog.others.notSelectedPath"));
      info.setText(Translations
          .getString("NorravioDirSelectDialog.others.pathSelectionError"));
      info.open();
      return;
    }

    if (!SandboxACL.Caps.hasWriteCap(selectedNode.caps)) {
      GUIHelper.messageBox(shlDirSelect, Translations
          .getString("UploadDestSelectDialog.others.doNotHavePermToUpload"));
      return;
    }

    result_ = SWT.OK;
    shlDirSelect.close();
  }

  private void showNotification(String text, Color color) {
    lblNotification.setText(text);
    lblNotification.setForeground(color);
    displayNotification();
  }

  /**
   * Hides the tree and disables Add, so nothing can be chosen while a request is pending or after
   * an error.
   */
  private void displayNotification() {
    lblNotification.setVisible(true);
    treeNorravioDir.setVisible(false);
    btnAdd.setEnabled(false);
  }

  private void displayTree() {
    lblNotification.setVisible(false);
    treeNorravioDir.setVisible(true);
    btnAdd.setEnabled(true);
  }

  private void getAndDisplayRemoteDir(final SandboxInfo sandbox,
      final String path, final TreeItem item) {
    // One listing at a time; a second request is dropped, not queued.
    if (bgRequest_ != null && !bgRequest_.isDone()) {
      return;
    }
    showNotification(Translations
        .getString("UploadDestSelectDialog.others.connecting"), SWTResourceManager
        .getColor(SWT.COLOR_WIDGET_FOREGROUND));
    BackgroundExecutor.BackgroundWorker<ListDirRequest, ListDirResult> worker =
        new BackgroundExecutor.BackgroundWorker<ListDirRequest, ListDirResult>() {

          @Override
          public ListDirResult doWork(
              BackgroundExecutor.BackgroundWorker.WorkEvent event,
              ListDirRequest request) throws Exception {
            String parentDir = request.dirPath;
            SandboxInfo info = request.info;
            NSSandbox.Identifier identifier = info.getIdentifier();

            // Deduplicates the returned paths and then sorts them by full path string; e.g. ["/b",
            // "/a", "/b"] becomes ["/a", "/b"].
            Set<String> dirPathSet = new HashSet<String>();
            List<String> subDirs =
                NorravioRequestHelper.listDir(identifier, parentDir, "directory");

            for (String nsPath : subDirs) {
              if (!dirPathSet.contains(nsPath)) {
                dirPathSet.add(nsPath);
              }
            }

            subDirs = Lists.newArrayListWithCapacity(dirPathSet.size());
            for (String nsPath : dirPathSet) {
              subDirs.add(nsPath);
            }

            Collections.sort(subDirs);
            // Carries the expanded item through, so the result attaches to the node that asked for
            // it.
            return new ListDirResult(subDirs, info, request.item);
          }

          @Override
          public void completed(
              norravio.client.common.BackgroundExecutor.BackgroundWorker.CompletedEvent<ListDirResult> event) {
            // Request and remote errors become a red notification, leaving the tree hidden and the
            // item uninitialized. Any other error is rethrown as FatalException.
            if (event.error != null) {
              if (event.error instanceof RequestException) {
                handleRequestException((RequestException) event.error);
              } else if (event.error instanceof RemoteException) {
                handleRemoteException((RemoteException) event.error);
              } else {
                throw new FatalException(event.error);
              }
              return;
            }
            addDirPathAsTreeNodes(event.result);
          }
        };
    bgRequest_ = BackgroundExecutor.instance().submit(shlDirSelect, worker,
        new ListDirRequest(path, sandbox, item));
  }

  /**
   * New children are appended before the old ones (the "..." placeholder) are disposed. The
   * snapshot taken first ensures only the old ones are removed. An empty listing leaves the item
   * with no children, so it shows as a leaf.
   */
  private void addDirPathAsTreeNodes(ListDirResult result) {
    TreeItem item = result.item;
    List<String> subDirs = result.subDirs;
    SandboxInfo info = result.info;

    TreeItem[] oldItems = item.getItems();
    for (String path : subDirs) {
      makeNode(item, info, path);
    }

    for (TreeItem oldItem : oldItems) {
      oldItem.dispose();
    }
    // Marked only after a successful listing; failures never reach here.
    setItemInitialized(item);
    displayTree();
  }

  private void handleRemoteException(RemoteException e) {
    if (logger_.isInfoEnabled()) {
      logger_.info("Can not establish connection to the server", e);
    }
    showNotification(Translations
        .getString("NorravioDirSelectDialog.others.connectFailed"),
        shlDirSelect.getDisplay().getSystemColor(SWT.COLOR_RED));
  }

  private void handleRequestException(RequestException e) {
    int httpStatus = e.getHttpStatus();
    if (logger_.isInfoEnabled()) {
      logger_.info("Request exception", e);
    }
    String msg;
    // Status 500 and above is shown as a connection failure and unauthorized as invalid
    // credentials. Any other request error propagates to the caller.
    if (httpStatus >= 500) {
      msg =
          Translations.getString("NorravioDirSelectDialog.others.connectFailed");
    } else if (e.isUnthorized()) {
      msg =
          Translations
              .getString("NorravioDirSelectDialog.others.invalidEmailPassword");
    } else {
      throw e;
    }
    showNotification(msg, SWTResourceManager.getColor(SWT.COLOR_RED));
  }

  /**
   * Returns the last clicked node however the dialog closed, so callers check open()'s result
   * first.
   */
  public NodeData getSelected() {
    return selectedNode;
  }

  /**
   * Per-node payload: the sandbox, the path within it ("/" for a root), and the capability value
   * tested with SandboxACL.Caps.
   */
  public static class NodeData {

    public SandboxInfo sandbox;
    public String path;
    public int caps;

    public NodeData(SandboxInfo sandbox, String path, int caps) {
      this.sandbox = sandbox;
      this.path = path;
      this.caps = caps;
    }
  }

  /**
   * Input to the background worker: the directory to list, its sandbox, and the tree item to fill.
   */
  private static class ListDirRequest {

    public final String dirPath;
    public final SandboxInfo info;
    public final TreeItem item;

    public ListDirRequest(String dirPath, SandboxInfo info, TreeItem item) {
      this.dirPath = dirPath;
      this.info = info;
      this.item = item;
    }
  }

  /**
   * Worker output handed to addDirPathAsTreeNodes: the sorted, distinct subdirectory paths and the
   * item they belong under.
   */
  private static class ListDirResult {

    public final List<String> subDirs;
    public final TreeItem item;
    public final SandboxInfo info;

    public ListDirResult(List<String> subDirs, SandboxInfo info, TreeItem item) {
      this.subDirs = subDirs;
      this.info = info;
      this.item = item;
    }
  }
}
