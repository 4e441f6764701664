/*
 * Modal SWT dialog that shows the sandbox's directory tree and lets the user pick one folder,
 * returning SWT.OK or SWT.CANCEL from open(). Children are loaded lazily. The Show event and each
 * first expansion take subdirectories from a shared cache or start a background listing that
 * merges the server's entries with local subdirectories, caches the result and fills the tree on
 * the UI thread. Every node that may have children gets a placeholder child so it can be expanded.
 * The placeholder is replaced when real children arrive. The cache starts from the caller's map
 * and can be read back with getDirTreeCache.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import net.jcip.annotations.GuardedBy;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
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
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class IgnoreDirSelectDialog extends Dialog {
  private static final Logger logger_ = Logger
      .getLogger(IgnoreDirSelectDialog.class);
  private static final String DIR_PATH_KEY = "dir_path_key";

  protected Shell shlDirSelect;

  private Tree treeNorravioDir;
  private Label lblPathTitle;
  private Label lblDirSelectTip;
  private Label lblNotification;
  private Label lblPath;
  private Button btnAdd;

  /**
   * Maps a directory to its sorted subdirectories; written from the background listing thread and
   * read on the UI thread, hence the synchronized accessors.
   */
  @GuardedBy("itself")
  private final Map<NorravioPath, ImmutableList<NorravioPath>> dirTreeCache_;
  /**
   * Tree items whose real children are already in place, so later expansions skip reloading.
   */
  @GuardedBy("itself")
  private final Set<TreeItem> itemsInited_;

  private final NSSandbox sandbox_;

  /**
   * The latest background listing; listDir uses it to allow only one listing at a time.
   */
  private Future<?> bgRequest_;

  protected int result_;
  private SelectiveSyncSettingDialog.PathDisplayItem selectedPath_;

  public IgnoreDirSelectDialog(Shell parent, NSSandbox sandbox, Map<NorravioPath, ImmutableList<NorravioPath>> dirPaths) {
    super(parent);
    Preconditions.checkNotNull(dirPaths);
    Preconditions.checkNotNull(sandbox);
    // The listeners created here read sandbox_ and the cache only when events fire, which happens
    // after the constructor finishes assigning those fields.
    createContents();

    sandbox_ = sandbox;
    // A copy of the caller's map, so entries added while browsing go into this dialog's map and
    // not the argument.
    dirTreeCache_ = Maps.newHashMap(dirPaths);
    itemsInited_ = new HashSet<TreeItem>();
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

  private ImmutableList<NorravioPath> getCachedSubDirs(NorravioPath dir) {
    synchronized (dirTreeCache_) {
      return dirTreeCache_.get(dir);
    }
  }

  private void addCachedSubDirs(NorravioPath dir,
      ImmutableList<NorravioPath> subDirs) {
    synchronized (dirTreeCache_) {
      dirTreeCache_.put(dir, subDirs);
    }
  }

  public int open() {
    // The default covers closing the window through its title-bar close control, where neither
    // button handler runs.
    result_ = SWT.CANCEL;

    shlDirSelect.open();
    shlDirSelect.layout();
    Display display = getParent().getDisplay();
    // Runs the SWT event loop until a button handler or the window control disposes the shell.
    while (!shlDirSelect.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return result_;
  }

  private void createContents() {
    shlDirSelect = new Shell(getParent(), SWT.CLOSE | SWT.TITLE | SWT.PRIMARY_MODAL);
    shlDirSelect.setSize(430, 310);
    shlDirSelect.setText(Translations
        .getString("NorravioDirSelectDialog.shlDirSelect.text"));
    GUIHelper.centerShell(shlDirSelect);
    lblDirSelectTip = new Label(shlDirSelect, SWT.NONE);
    lblDirSelectTip.setVisible(true);
    lblDirSelectTip.setBounds(20, 20, 270, 17);
    lblDirSelectTip.setText(Translations
        .getString("NorravioDirSelectDialog.lblDirSelectTip.text"));

    treeNorravioDir = new Tree(shlDirSelect, SWT.BORDER);
    treeNorravioDir.addTreeListener(new TreeAdapter() {
      @Override
      public void treeExpanded(TreeEvent e) {
        TreeItem currentItem = (TreeItem) e.item;
        // A second expansion of an already filled item keeps its children as they are.
        if (isItemInitialized(currentItem)) {
          return;
        }

        NorravioPath path = (NorravioPath) currentItem
            .getData(DIR_PATH_KEY);
        Preconditions.checkState(path != null);

        // A cached list, even an empty one, is used directly; only an unknown directory triggers a
        // server request.
        List<NorravioPath> subDirs = getCachedSubDirs(path);
        if (subDirs == null) {
          listDir(currentItem, path);
        } else {
          addDirPathAsTreeNodes(currentItem, subDirs);
        }
      }
    });

    treeNorravioDir.setVisible(false);
    treeNorravioDir.setBounds(20, 43, 390, 167);
    treeNorravioDir.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        TreeItem[] selection = treeNorravioDir.getSelection();
        assert (selection.length == 1);
        // Builds the display path from item texts up to the top level; selecting "a" under "docs"
        // yields "docs" + separator + "a".
        String selectedPath = selection[0].getText();
        TreeItem parent = selection[0].getParentItem();
        while (parent != null) {
          selectedPath = parent.getText() + File.separator + selectedPath;
          parent = parent.getParentItem();
        }
        lblPath.setText(selectedPath);
        lblPath.setVisible(true);
        lblPathTitle.setVisible(true);
        NorravioPath path = (NorravioPath) selection[0]
            .getData(DIR_PATH_KEY);
        Preconditions.checkNotNull(path);
        // The Add handler reads the NorravioPath from the label, so data left unset there means
        // nothing has been selected yet.
        lblPath.setData(DIR_PATH_KEY, path);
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
        NorravioPath path = (NorravioPath) lblPath
            .getData(DIR_PATH_KEY);
        if (path == null) {
          MessageBox info = new MessageBox(shlDirSelect, SWT.ICON_ERROR | SWT.OK);
          info.setMessage(Translations
              .getString("NorravioDirSelectDialog.others.notSelectedPath"));
          info.setText(Translations
              .getString("NorravioDirSelectDialog.others.pathSelectionError"));
          info.open();
          return;
        }
        // The result is built from the label's display text, not from the stored NorravioPath.
        selectedPath_ = new SelectiveSyncSettingDialog.PathDisplayItem(lblPath.getText());
        result_ = SWT.OK;
        shlDirSelect.close();
      }

    });
    btnAdd.setVisible(true);
    btnAdd.setBounds(330, 248, 80, 27);
    btnAdd.setText(Translations
        .getString("NorravioDirSelectDialog.btnAdd.text"));
    // Pressing Enter in the dialog triggers Add.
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
    lblNotification.setBounds(18, 112, 387, 27);

    lblPath = new Label(shlDirSelect, SWT.NONE);
    lblPath.setText("");
    lblPath.setBounds(104, 220, 301, 17);
    lblPath.setVisible(false);
    shlDirSelect.addListener(SWT.Show, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // Fills the top level when the shell is first shown, using the same cache-or-fetch rule as
        // tree expansion.
        NorravioPath root = NorravioPath
            .getRoot(sandbox_);
        List<NorravioPath> subDirs = getCachedSubDirs(root);
        if (subDirs == null) {
          listDir(null, root);
        } else {
          addDirPathAsTreeNodes(null, subDirs);
        }
      }
    });
  }

  /**
   * Hides the tree and disables Add while a listing runs or after an error, so no selection can be
   * confirmed.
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

  /**
   * Call server to get the folder information, and add the fetched result to
   * tree item
   * 
   * @param parentItem
   * @param dirPath
   *          the path will be requested
   * 
   * @see #addDirPathAsTreeNodes(TreeItem, List)
   */
  private void listDir(final TreeItem parentItem, final NorravioPath dirPath) {
    // Already have one background thread in running
    if (bgRequest_ != null && !bgRequest_.isDone()) {
      // The requested item stays unmarked, so expanding it again after the running listing ends
      // retries the load.
      return;
    }
    // The tree stays hidden until the UI-thread callback calls addDirPathAsTreeNodes or shows an
    // error.
    displayNotification();
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        List<NorravioPath> subDirs = Lists.newArrayList();
        Set<String> subDirsSet = new HashSet<String>();
        List<DownstreamObjectCommand> commands;
        try {
          commands = NorravioRequestHelper.listDir(dirPath,
                                                   "directory");
        } catch (final RemoteException e) {
          // SWT widgets may only be touched on the UI thread, and the dialog may already be closed
          // by the time the request fails.
          GUIHelper.executeInUIThread(shlDirSelect, new Runnable() {
            @Override
            public void run() {
              if (shlDirSelect.isDisposed()) {
                return;
              }

              handleRemoteException(e);
            }
          });
          return;
        } catch (final RequestException e) {
          GUIHelper.executeInUIThread(shlDirSelect, new Runnable() {
            @Override
            public void run() {
              if (shlDirSelect.isDisposed()) {
                return;
              }

              handleRequestException(e);
            }
          });
          return;
        }

        // Server entries are deduplicated by absolute path string, and the same set later filters
        // local directories.
        for (DownstreamCommand command : commands) {
          NorravioPath path = command.getNorravioPath();
          if (!subDirsSet.contains(path.toAbsolutePath().getAbsolutePath())) {
            subDirs.add(path);
            subDirsSet.add(path.toAbsolutePath().getAbsolutePath());
          }
        }

        // Also include local subdirectories that the server listing
        // does not contain.
        File rootPath = dirPath.toAbsolutePath();
        // Local directories missing from the server listing are added too; listFiles returns null
        // when the directory does not exist locally, which is skipped.
        File[] localSubDirs = rootPath.listFiles(new FileFilter() {
          @Override
          public boolean accept(File file) {
            return file.isDirectory();
          }
        });
        if (localSubDirs != null) {
          NSSandbox sandbox = dirPath.getSandbox();
          for (File localSubDir : localSubDirs) {
            String absPath = localSubDir.getAbsolutePath();
            if (!subDirsSet.contains(absPath)) {
              subDirs.add(NorravioPath.fromAbsolutePath(sandbox, localSubDir));
              subDirsSet.add(absPath);
            }
          }
        }
        // Sorted by NorravioPath's natural order, so the tree shows a stable order that does not
        // depend on where each entry came from.
        Collections.sort(subDirs);
        final ImmutableList<NorravioPath> immutableSubDirs = ImmutableList
            .copyOf(subDirs);
        // Cached before the UI update, so the result is kept even if the dialog closes before the
        // callback runs.
        addCachedSubDirs(dirPath, immutableSubDirs);
        GUIHelper.executeInUIThread(shlDirSelect, new Runnable() {
          @Override
          public void run() {
            if (shlDirSelect.isDisposed()) {
              return;
            }

            // An empty sandbox root leaves the tree hidden and shows a message; an empty
            // subdirectory simply loses its placeholder.
            if (parentItem == null && immutableSubDirs.isEmpty()) {
              lblNotification
                  .setText(Translations
                      .getString("NorravioDirSelectDialog.others.emptySyncFolder"));
              displayNotification();
            } else {
              addDirPathAsTreeNodes(parentItem, immutableSubDirs);
            }
          }
        });
      }
    };
    // Stored so the next listDir call can see whether this listing is still running.
    bgRequest_ = BackgroundExecutor.instance().submitNoExceptionCatch(runnable);
  }

  /**
   * Add the fetched dirs to treeItem as its children. They are only the
   * childern of the first level
   * 
   * @param parentItem
   * @param subDirs
   */
  private void addDirPathAsTreeNodes(TreeItem parentItem, List<NorravioPath> subDirs) {
    // Children already present, normally the single placeholder, are counted before the new ones
    // are appended after them.
    int currentItemCount = 0;
    if (parentItem != null) {
      currentItemCount = parentItem.getItemCount();
    }
    for (NorravioPath path : subDirs) {
      TreeItem item;
      if (parentItem == null) {
        item = new TreeItem(treeNorravioDir, SWT.NONE);
      } else {
        item = new TreeItem(parentItem, SWT.NONE);
      }
      String name = path.getName();
      Preconditions.checkNotNull(name);
      item.setText(name);
      item.setImage(SWTResourceManager.getImage(IgnoreDirSelectDialog.class,
          "/norravio/client/gui/pics/16px/Folder_Icon_16px.png"));
      item.setData(DIR_PATH_KEY, path);
      List<NorravioPath> moreItems = getCachedSubDirs(path);
      // A placeholder is skipped only when the cache knows the directory has no subdirectories;
      // unknown or non-empty directories get one so they show an expand control.
      if (moreItems != null && moreItems.isEmpty()) {
        continue;
      }
      item = new TreeItem(item, SWT.NONE);
      item.setText(Translations
          .getString("NorravioDirSelectDialog.others.placeholder"));
      item.setImage(SWTResourceManager.getImage(IgnoreDirSelectDialog.class,
          "/norravio/client/gui/pics/16px/Folder_Icon_16px.png"));
    }
    if (parentItem != null) {
      setItemInitialized(parentItem);
      // Old children sit at the front, so disposing index 0 this many times removes exactly them.
      // With one placeholder and three new items, four exist and one dispose leaves the three.
      for (int i = 0; i < currentItemCount; i++) {
        TreeItem item = parentItem.getItem(0);
        item.dispose();
      }
    }
    displayTree();
  }

  private void handleRemoteException(RemoteException e) {
    if (logger_.isInfoEnabled()) {
      logger_.info("Can not establish connection to the server", e);
    }
    lblNotification
        .setText(Translations
            .getString("NorravioDirSelectDialog.others.connectFailed"));
    lblNotification.setForeground(shlDirSelect.getDisplay()
        .getSystemColor(SWT.COLOR_RED));
    displayNotification();
  }

  private void handleRequestException(RequestException e) {
    int httpStatus = e.getHttpStatus();
    if (logger_.isInfoEnabled()) {
      logger_.info("Request exception", e);
    }
    // Server-side errors (status 500 and above) show the same message as a failed connection.
    if (httpStatus >= 500) {
      lblNotification
          .setText(Translations
              .getString("NorravioDirSelectDialog.others.connectFailed"));
    } else if (e.isUnthorized()) {
      lblNotification
          .setText(Translations
              .getString("NorravioDirSelectDialog.others.invalidEmailPassword"));
    } else {
      // Any other status propagates out of the UI-thread runnable that called this handler.
      throw e; // Should not happen
    }
    lblNotification.setForeground(shlDirSelect.getDisplay()
        .getSystemColor(SWT.COLOR_RED));
    displayNotification();
  }

  public SelectiveSyncSettingDialog.PathDisplayItem getSelectedPath() {
    // Null unless the dialog ended through Add with a selected path.
    return selectedPath_;
  }

  public Map<NorravioPath, ImmutableList<NorravioPath>> getDirTreeCache() {
    // Returns the live map that listings write into, not a copy, so the caller can reuse the
    // fetched listings.
    return dirTreeCache_;
  }
}
