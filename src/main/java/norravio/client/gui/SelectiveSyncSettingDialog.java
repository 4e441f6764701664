/*
 * Shows a modal SWT dialog with a checkbox tree of a sandbox's directories, letting the user
 * choose which directories selective sync should skip. The tree loads lazily: the root level is
 * listed when the shell is shown, and each folder is listed the first time it is expanded. Listing
 * runs through a BackgroundWorker that merges remote and local subdirectories, and its completion
 * callback fills in tree nodes or shows an error label. Check and uncheck events keep ignoredPaths
 * in step with the tree, and OK turns that list into a new IgnorePathList that callers read after
 * open() returns.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import net.jcip.annotations.GuardedBy;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.BackgroundExecutor.BackgroundWorker;
import norravio.client.common.IgnorePathList;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Call open() once, then getIgnorePathList(); the list only changes when OK was pressed, which
 * open() reports as SWT.OK.
 */
public class SelectiveSyncSettingDialog extends Dialog {
  private static final Logger logger_ = Logger
      .getLogger(SelectiveSyncSettingDialog.class);

  /**
   * Holds tree items whose children have already been fetched and added; the root level is
   * recorded as a null entry.
   */
  @GuardedBy("itself")
  private final Set<TreeItem>        itemsInited_;

  private BackgroundWorker<ListDirRequest, ListDirResult> worker;
  /**
   * Latest submitted listing task, used by Cancel and by asyncListDirs to skip overlapping root
   * requests.
   */
  private Future<?>                  bgRequest_;
  private int                        result_;
  private IgnorePathList             ignorePathList_;
  /**
   * Working set of excluded paths, edited as boxes are ticked; buildResult requires that no entry
   * is an ancestor of another.
   */
  private List<NorravioPath>         ignoredPaths;
  protected Shell                    shlSelectiveSyncSetting;
  private Tree                       treeNorravioDir;
  private Label                      lblDirSelectTip;
  private Label                      lblNotification;
  private Button                     btnOk;
  private Button                     btnCancel;

  public SelectiveSyncSettingDialog(Shell parent, IgnorePathList ignorePathList) {
    super(parent);
    Preconditions.checkNotNull(ignorePathList);
    // Stays CANCEL unless the OK handler runs, so closing the window by any other route reports a
    // cancel.
    result_ = SWT.CANCEL;
    this.ignorePathList_ = ignorePathList;
    this.itemsInited_ = new HashSet<TreeItem>();
    // A new ArrayList, so edits here leave the caller's IgnorePathList untouched until OK builds a
    // fresh one.
    this.ignoredPaths = new ArrayList<NorravioPath>(ignorePathList.getPaths());
    initBackgroundWorker();
  }

  private void initBackgroundWorker() {
    worker = new BackgroundWorker<ListDirRequest, ListDirResult>() {
      @Override
      public ListDirResult doWork(BackgroundWorker.WorkEvent event, ListDirRequest request)
          throws Exception {
        // Runs the remote and local directory listing off the dialog's own thread; the tree item
        // rides along so the result knows where to attach.
        return getRemoteDirs(request.getParentPath(), request.getParentItem());
      }

      @Override
      public void completed(BackgroundWorker.CompletedEvent<ListDirResult> event) {
        // A closed dialog or a cancelled request produces no UI update; only errors and non-null
        // results change the tree.
        if (event.shell.isDisposed()) {
          return;
        } else if (event.cancelled) {
          return;
        } else if (event.error != null) {
          SelectiveSyncSettingDialog.this.displayErrorNotification(event.error);
        } else {
          if (event.result != null) {
            ListDirResult result = event.result;
            addDirPathAsTreeNodes(result.parentItem, result.subDirs);
          }
        }
      }
    };
  }

  /**
   * Access to itemsInited_ is synchronized on the set itself, matching its GuardedBy annotation.
   */
  private boolean isItemInitialized(TreeItem item) {
    synchronized (itemsInited_) {
      return itemsInited_.contains(item);
    }
  }

  private void setItemsInited(TreeItem item) {
    synchronized (itemsInited_) {
      itemsInited_.add(item);
    }
  }

  /**
   * Iterates over an array snapshot because entries are removed from ignoredPaths inside the loop.
   */
  private void removeDescendentsAndSelf(NorravioPath ancestorNSPath) {
    NorravioPath[] ignoredPathsArray = ignoredPaths.toArray(new NorravioPath[ignoredPaths
        .size()]);
    for (NorravioPath nsPath : ignoredPathsArray) {
      // Any ignored path that ancestorNSPath.isAncestorOf reports is dropped, so a newly ticked or
      // newly ignored folder leaves no stale entries below it.
      if (ancestorNSPath.isAncestorOf(nsPath)) {
        ignoredPaths.remove(nsPath);
      }
    }
  }

  /**
   * Recursively apply state to all its descendents
   * 
   * @param item certain item in dir tree
   * 
   * @param check is item being checked.
   */
  private void applyStateDownRecursively(TreeItem item, boolean check) {
    if (item.getChecked() != check) {
      item.setChecked(check);
    }
    // Unexpanded items only hold a placeholder child, so recursion stops here; real children
    // created later copy their parent's check state.
    if (!isItemInitialized(item)) // do not retrieve data unless user insist to
      return;
    for (TreeItem childItem : item.getItems()) {
      applyStateDownRecursively(childItem, check);
    }
  }

  /**
   * Example: A is ignored and has children B and C, all unchecked. Ticking B removes B, then ticks
   * A, drops A from ignoredPaths and adds C, leaving ignoredPaths = [C].
   */
  private void recursiveCheck(TreeItem treeItem, boolean check) {
    NorravioPath treeItemNSPath = (NorravioPath) treeItem.getData();

    if (check) {
      removeDescendentsAndSelf(treeItemNSPath);

      // mark ancestors as ACCEPTED if user check certain directory
      TreeItem parent = treeItem.getParentItem();

      while (parent != null) {
        // The walk up stops at the first checked ancestor, since everything above it is already
        // included.
        if (parent.getChecked()) { // ancestors all already checked ? break
          break;
        }
        parent.setChecked(true);
        NorravioPath parentNSPath = (NorravioPath) parent.getData();
        ignoredPaths.remove(parentNSPath);
        // Ticking a parent would include all of its children, so every unchecked sibling is added
        // as ignored to keep it excluded. The clicked item is skipped by path.
        for (TreeItem brother : parent.getItems()) {
          NorravioPath brotherNSPath = (NorravioPath) brother.getData();
          if (!brother.getChecked()
              && !brotherNSPath.equals(treeItemNSPath)
              && !ignoredPaths.contains(brotherNSPath)) {
            ignoredPaths.add(brotherNSPath);
          }
        }
        parent = parent.getParentItem();
      }
    } else {
      // ancestors need no operation if a descendent has been unchecked.
      removeDescendentsAndSelf(treeItemNSPath);
      // Unticking replaces any ignored descendants with the item itself, so one entry covers the
      // whole subtree.
      ignoredPaths.add(treeItemNSPath);
    }
    applyStateDownRecursively(treeItem, check);
  }

  /**
   * Open the dialog.
   * 
   * @return the result
   */
  public int open() {
    createContents();
    shlSelectiveSyncSetting.open();
    shlSelectiveSyncSetting.layout();
    Display display = getParent().getDisplay();
    // Standard SWT modal loop: blocks until the shell is disposed by Cancel, OK or the close box.
    while (!shlSelectiveSyncSetting.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return result_;
  }

  /**
   * Create contents of the window.
   */
  private void createContents() {
    shlSelectiveSyncSetting = new Shell(getParent(), SWT.CLOSE | SWT.BORDER
        | SWT.PRIMARY_MODAL);
    shlSelectiveSyncSetting.setSize(447, 375);
    shlSelectiveSyncSetting.setText(Translations
        .getString("SelectiveSyncSettingDialog.others.selectiveSync")
        + ignorePathList_.getSandbox().getLocalAbsPath().getName());
    GUIHelper.centerShell(shlSelectiveSyncSetting);

    lblDirSelectTip = new Label(shlSelectiveSyncSetting, SWT.NONE);
    lblDirSelectTip.setVisible(true);
    lblDirSelectTip.setBounds(20, 20, 407, 37);
    lblDirSelectTip.setText(Translations
        .getString("NorravioDirSelectDialog.lblDirSelectTip.text"));

    lblNotification = new Label(shlSelectiveSyncSetting, SWT.CENTER);
    lblNotification.setText(Translations
        .getString("NorravioDirSelectDialog.lblNotification.text"));
    lblNotification.setBounds(18, 112, 387, 47);

    treeNorravioDir = new Tree(shlSelectiveSyncSetting, SWT.BORDER | SWT.CHECK
        | SWT.H_SCROLL | SWT.V_SCROLL);
    treeNorravioDir.setBounds(20, 43, 407, 261);

    // Only checkbox clicks (detail == SWT.CHECK) change state; plain row selection is ignored.
    treeNorravioDir.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent selectionEvent) {
        if (selectionEvent.detail == SWT.CHECK) {
          TreeItem item = (TreeItem) selectionEvent.item;
          recursiveCheck(item, item.getChecked());
        }
      }
    });

    treeNorravioDir.addListener(SWT.Expand, new Listener() {
      public void handleEvent(Event event) {
        TreeItem item = (TreeItem) event.item;
        // Already listed items need no fetch; their children were built on the first expand.
        if (item == null || isItemInitialized(item)) {
          return;
        }
        NorravioPath nsPath = (NorravioPath) item.getData();
        ListDirRequest request = new ListDirRequest(nsPath, item);
        // Shows a wait cursor while the listing runs; displayTree resets it to an arrow once nodes
        // are added.
        Cursor c = new Cursor(shlSelectiveSyncSetting.getDisplay(),
            SWT.CURSOR_WAIT);
        treeNorravioDir.setCursor(c);
        // Unlike asyncListDirs, this submits without checking whether bgRequest_ is still running;
        // addDirPathAsTreeNodes then drops a second result for the same item.
        bgRequest_ = BackgroundExecutor.instance().submit(
            shlSelectiveSyncSetting, worker, request);
      }
    });

    btnCancel = new Button(shlSelectiveSyncSetting, SWT.NONE);
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // if norravio request is still going to run, terminate it
        // first.
        bgRequest_.cancel(true);
        shlSelectiveSyncSetting.close();
      }
    });
    btnCancel.setBounds(259, 312, 80, 27);
    btnCancel.setText(Translations
        .getString("SelectiveSyncSettingDialog.others.cancel"));

    btnOk = new Button(shlSelectiveSyncSetting, SWT.NONE);
    btnOk.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // buildResult runs before result_ is set, so if its overlap check throws, the dialog stays
        // open and no OK result is reported.
        buildResult();
        result_ = SWT.OK;
        shlSelectiveSyncSetting.close();
      }
    });
    // OK remains disabled until the first listing succeeds, so an unloaded tree can't be
    // confirmed.
    btnOk.setEnabled(false);
    btnOk.setBounds(345, 312, 80, 27);
    btnOk.setText(Translations
        .getString("SelectiveSyncSettingDialog.others.ok"));
    shlSelectiveSyncSetting.setDefaultButton(btnOk);

    shlSelectiveSyncSetting.addListener(SWT.Show, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // The loading label is shown and the tree hidden while the top level is fetched; a null
        // parent item means children go directly under the Tree.
        displayNotification();
        NorravioPath rootNSPath = NorravioPath.getRoot(ignorePathList_
            .getSandbox());
        asyncListDirs(rootNSPath, null);
      }
    });
  }

  /**
   * Used both as the initial loading state and, after the label text is changed, as the error
   * state.
   */
  private void displayNotification() {
    lblNotification.setVisible(true);
    treeNorravioDir.setVisible(false);
    btnOk.setEnabled(false);
  }

  private void displayErrorNotification(Exception exception) {
    logger_.info("Exception occurs", exception);
    if (!shlSelectiveSyncSetting.isDisposed()) {
      if (exception instanceof RequestException) {
        handleRequestException((RequestException) exception);
      } else if (exception instanceof RemoteException) {
        handleRemoteException((RemoteException) exception);
      } else {
        // Only RequestException and RemoteException get a message in the dialog; anything else
        // propagates as a FatalException.
        throw new FatalException("", exception);
      }
    }
  }

  private void displayTree() {
    lblNotification.setVisible(false);
    treeNorravioDir.setVisible(true);
    Cursor c = new Cursor(shlSelectiveSyncSetting.getDisplay(), SWT.CURSOR_ARROW);
    treeNorravioDir.setCursor(c);
    btnOk.setEnabled(true);
  }

  private ListDirResult getRemoteDirs(NorravioPath parentNSPath,
      TreeItem parentItem) {
    // The list keeps the order of first discovery and the set filters duplicates, so a folder that
    // exists both remotely and locally appears once.
    List<NorravioPath> subDirs = new ArrayList<NorravioPath>();
    Set<NorravioPath> subDirSet = new HashSet<NorravioPath>();

    // Asks the remote side only for entries of type directory under the parent.
    List<DownstreamObjectCommand> remoteDirs = NorravioRequestHelper.listDir(
        parentNSPath, "directory");
    for (DownstreamCommand cmd : remoteDirs) {
      NorravioPath nsPath = cmd.getNorravioPath();
      if (!subDirSet.contains(nsPath)) {
        subDirs.add(nsPath);
        subDirSet.add(nsPath);
      }
    }

    File rootAbsPath = parentNSPath.toAbsolutePath();
    // File.listFiles returns null when the path isn't a readable directory, so a missing local
    // folder just contributes no entries.
    File[] dirFiles = rootAbsPath.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return pathname.isDirectory();
      }
    });
    if (dirFiles != null) {
      NSSandbox sandbox = parentNSPath.getSandbox();
      for (File dirFile : dirFiles) {
        NorravioPath nsPath = NorravioPath.fromAbsolutePath(sandbox, dirFile);
        if (!subDirSet.contains(nsPath)) {
          subDirs.add(nsPath);
          subDirSet.add(nsPath);
        }
      }
    }

    // Sorting uses NorravioPath's natural order, so remote and local entries come out interleaved,
    // not grouped by source.
    Collections.sort(subDirs);
    ImmutableList<NorravioPath> subDirsImmutable = ImmutableList.copyOf(subDirs);
    return new ListDirResult(subDirsImmutable, parentItem);
  }

  private void asyncListDirs(NorravioPath parentNSPath, TreeItem parentItem) {
    // Skips the request if an earlier one has not finished, so repeated Show events don't start
    // parallel root listings.
    if (bgRequest_ != null && !bgRequest_.isDone()) {
      return;
    }
    ListDirRequest request = new ListDirRequest(parentNSPath, parentItem);
    bgRequest_ = BackgroundExecutor.instance().submit(
        shlSelectiveSyncSetting, worker, request);
  }

  private void addDirPathAsTreeNodes(TreeItem parentItem,
      List<NorravioPath> subDirs) {
    // Guards against a second result for the same item. For the root (null) there is no guard, and
    // each result adds another set of top-level items.
    if (parentItem != null && isItemInitialized(parentItem)) {
      return; // listed already by an earlier expand
    }
    if (parentItem != null) {
      // An expanded item always has exactly one placeholder child until it is listed, and
      // getItem(0) removes it before the real children are added.
      TreeItem placeholderItem = parentItem.getItem(0);
      placeholderItem.dispose();
    }

    for (NorravioPath nsPath : subDirs) {
      TreeItem child;
      if (parentItem == null) {
        child = new TreeItem(treeNorravioDir, SWT.NONE);
      } else {
        child = new TreeItem(parentItem, SWT.NONE);
      }
      child.setText(nsPath.getName());
      child.setChecked(child.getChecked());
      child.setData(nsPath);

      child.setImage(SWTResourceManager.getImage(
          SelectiveSyncSettingDialog.class,
          "/norravio/client/gui/pics/16px/Folder_Icon_16px.png"));

      // Initial check state: explicitly ignored paths start unchecked, others copy their parent,
      // and top-level items default to checked. A child of a checked folder, not in ignoredPaths,
      // therefore starts checked.
      if (ignoredPaths.contains(nsPath)) {
        child.setChecked(false);
      } else if (child.getParentItem() != null) {
        child.setChecked(child.getParentItem().getChecked());
      } else {
        child.setChecked(true);
      }

      // placeHolder node
      TreeItem placeHolder = new TreeItem(child, SWT.NONE);
      placeHolder.setText("PlaceHolder");
      placeHolder.setImage(SWTResourceManager.getImage(
          SelectiveSyncSettingDialog.class,
          "/norravio/client/gui/pics/16px/Folder_Icon_16px.png"));
    }

    // Marks the parent as listed, or records null for the root, and then reveals the tree and
    // enables OK.
    setItemsInited(parentItem);
    displayTree();
  }

  private void buildResult(){
    List<NorravioPath> result = new ArrayList<NorravioPath>();
    for (NorravioPath newIgnored : ignoredPaths) {
      // Each path is compared with every earlier one, quadratic in the list size. An overlap makes
      // checkState throw IllegalStateException before the new list is built.
      for (NorravioPath accepted : result) {
        Preconditions.checkState(!accepted.isAncestorOf(newIgnored)
            && !newIgnored.isAncestorOf(accepted),
            "ignore list has overlapped paths {0}", ignoredPaths);
      }
      result.add(newIgnored);
    }
    // A new IgnorePathList on the same sandbox replaces the field, so the instance passed to the
    // constructor is not modified.
    this.ignorePathList_ = new IgnorePathList(ignorePathList_.getSandbox(),
        result);
  }
  
  /**
   * Retrieve IgnorePathlist
   * 
   * @return the ignore path list
   */
  public IgnorePathList getIgnorePathList() {
    return ignorePathList_;
  }

  /*
   * Handle Exception Occurs.
   */
  private void handleRemoteException(RemoteException e) {
    lblNotification.setText(Translations
        .getString("NorravioDirSelectDialog.others.connectFailed"));
    lblNotification.setForeground(shlSelectiveSyncSetting.getDisplay()
        .getSystemColor(SWT.COLOR_RED));
    displayNotification();
  }

  private void handleRequestException(RequestException requestException) {
    int code = requestException.getHttpStatus();
    // Any status of 500 or more is shown as a connection failure, and unauthorized as bad
    // credentials. Every other status is rethrown to the caller.
    if (code >= 500) {
      lblNotification.setText(Translations
          .getString("NorravioDirSelectDialg.others.connectFailed"));
    } else if (requestException.isUnthorized()) {
      lblNotification
          .setText(Translations
              .getString("NorravioDirSelectDialog.others.invalidEmailPassword"));
    } else {
      throw requestException;
    }
    lblNotification.setForeground(shlSelectiveSyncSetting.getDisplay()
        .getSystemColor(SWT.COLOR_RED));
    displayNotification();
  }

  // == class define
  /**
   * A directory chosen by the user, as it is shown to him.
   */
  public static class PathDisplayItem {
    private final String displayPath_;

    public PathDisplayItem(String displayPath) {
      displayPath_ = displayPath;
    }

    @Override
    public String toString() {
      return displayPath_;
    }
  }

  /**
   * Carries the directory to list and the tree item whose children it fills; a null item stands
   * for the tree's top level.
   */
  private class ListDirRequest {
    private final NorravioPath parentPath;
    private final TreeItem     parentItem;

    public ListDirRequest(NorravioPath parentPath, TreeItem parentItem) {
      this.parentPath = parentPath;
      this.parentItem = parentItem;
    }

    public NorravioPath getParentPath() {
      return parentPath;
    }

    public TreeItem getParentItem() {
      return parentItem;
    }
  }

  /**
   * Immutable sorted subdirectories plus the target item, handed from the worker to its completion
   * callback.
   */
  private class ListDirResult {
    private final List<NorravioPath> subDirs;
    private final TreeItem           parentItem;

    public ListDirResult(List<NorravioPath> subDirs, TreeItem parentItem) {
      this.subDirs = subDirs;
      this.parentItem = parentItem;
    }
  }
}
