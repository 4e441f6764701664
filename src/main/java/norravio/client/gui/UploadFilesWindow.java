/*
 * Uploads a local file or directory tree into a sync folder on a background thread while a small
 * window shows progress. open() asks for the destination when the info has none and records the
 * info in UploadFiles, then shows the window and starts the worker, which walks the tree depth
 * first, creating directories and overwriting files on the server and posting each step to the UI
 * thread. isCancel_ and isFinished_ pass state between the UI thread and the worker. The entry is
 * removed from UploadFiles on success, on a refused request or conflict, and on cancel, and kept
 * after a connection failure.
 */
package norravio.client.gui;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.BackgroundExecutor;
import norravio.client.common.IOUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.common.exceptions.ConflictException;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.exe.upstream.UpstreamOverwriteFileProcessor;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioPathHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;
import org.codehaus.jackson.type.TypeReference;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Uploads a local file or directory into a sync folder chosen by the user. The upload is remembered
 * in {@link UploadFiles} until it is done, so that it can be resumed at the next start.
 */
public class UploadFilesWindow extends Shell {
  private static final Logger logger_ = Logger.getLogger(UploadFilesWindow.class);

  /**
   * This very instance is the entry held by UploadFiles, so removal must pass it and not a copy.
   */
  private final UploadFileInfo info_;
  private final AtomicBoolean isFinished_ = new AtomicBoolean(false);
  /**
   * Set on the UI thread once the user confirms cancelling; the worker checks it before each file
   * or directory, so a file already being sent is finished first.
   */
  private final AtomicBoolean isCancel_ = new AtomicBoolean(false);
  private Label lblDest;
  private Label lblFilename;
  private ProgressBar progressBar;
  private Label lblStatus;
  private Button btnCancel;

  public UploadFilesWindow(Shell parent, String absPath) {
    this(parent, new UploadFileInfo(absPath));
  }

  public UploadFilesWindow(Shell parent, UploadFileInfo info) {
    super(parent, SWT.TITLE | SWT.CLOSE | SWT.MIN);
    // An info read back from UploadFiles.getAll already has destPath and skips the destination
    // dialog.
    info_ = info;
    createContents();
  }

  @Override
  protected void checkSubclass() {
  }

  /**
   * Create contents of the shell.
   */
  protected void createContents() {
    setImage(SWTResourceManager.getImage(UploadFilesWindow.class, PicturesManager.NORRAVIO_PIC));
    setText(Translations.getString("UploadFilesWindow.this.text"));
    setSize(400, 175);
    GUIHelper.centerShell(this);
    setLayout(new FormLayout());

    lblDest = new Label(this, SWT.NONE);
    layoutRow(lblDest, null);
    lblFilename = new Label(this, SWT.NONE);
    layoutRow(lblFilename, lblDest);
    progressBar = new ProgressBar(this, SWT.NONE);
    layoutRow(progressBar, lblFilename);
    lblStatus = new Label(this, SWT.NONE);
    layoutRow(lblStatus, progressBar);

    btnCancel = new Button(this, SWT.NONE);
    FormData fd_btnCancel = new FormData();
    fd_btnCancel.bottom = new FormAttachment(100, -10);
    fd_btnCancel.right = new FormAttachment(100, -10);
    btnCancel.setLayoutData(fd_btnCancel);
    btnCancel.setText(Translations.getString("UploadFilesWindow.btnCancel.text"));
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        close();
      }
    });

    addListener(SWT.Close, new Listener() {
      @Override
      public void handleEvent(Event event) {
        // Once the upload has ended, the window closes without asking.
        if (isFinished_.get()) {
          return;
        }
        MessageBox msgBox = new MessageBox(UploadFilesWindow.this,
            SWT.ICON_QUESTION | SWT.YES | SWT.NO);
        msgBox.setMessage(Translations.getString("UploadFilesWindow.others.confirmCancel"));
        if (msgBox.open() == SWT.YES) {
          // Removed here because the worker skips its own removal when isCancel_ is set.
          isCancel_.set(true);
          UploadFiles.getInstance().remove(info_);
        } else {
          // Answering no vetoes the close and the upload goes on.
          event.doit = false;
        }
      }
    });
    CommandKeyListener.attachListener(this, false);
  }

  private static void layoutRow(Control control, Control above) {
    FormData fd_control = new FormData();
    // Rows stack from the top, each 10 pixels below the one above and 10 pixels in from both
    // sides.
    fd_control.top = above == null ? new FormAttachment(0, 10) : new FormAttachment(above, 10);
    fd_control.left = new FormAttachment(0, 10);
    fd_control.right = new FormAttachment(100, -10);
    control.setLayoutData(fd_control);
  }

  @Override
  public void open() {
    // A cancelled destination dialog disposes the window unshown, and nothing is added to
    // UploadFiles.
    if (info_.destPath == null && !selectDestination()) {
      dispose();
      return;
    }
    lblDest.setText(Translations.getString("UploadFilesWindow.others.destination",
        info_.sandboxName + (NorravioPathHelper.isRootPath(info_.destPath) ? "" : info_.destPath)));
    super.open();
    startUpload();
  }

  private boolean selectDestination() {
    UploadDestSelectDialog dialog = new UploadDestSelectDialog(this);
    if (dialog.open() != SWT.OK) {
      return false;
    }
    UploadDestSelectDialog.NodeData node = dialog.getSelected();
    info_.sandboxId = node.sandbox.getSandboxId();
    info_.sandboxMagic = node.sandbox.getSandboxMagic();
    info_.sandboxName = node.sandbox.getName();
    info_.destPath = node.path;
    // Saved before the upload starts, so an interrupted upload stays listed.
    UploadFiles.getInstance().add(info_);
    return true;
  }

  private void startUpload() {
    final File src = new File(info_.srcPath);
    // The total counts the source itself plus, for a directory, every nested entry.
    progressBar.setMaximum(countObjects(src));
    BackgroundExecutor.instance().submitNoExceptionCatch(new Runnable() {
      @Override
      public void run() {
        String errMsg = null;
        try {
          NSSandbox.Identifier identifier =
              new NSSandbox.Identifier(info_.sandboxId, info_.sandboxMagic);
          // The source keeps its own name in the destination: "a.txt" into "/docs" becomes
          // "/docs/a.txt".
          upload(identifier, src, childPath(info_.destPath, src.getName()));
        } catch (RemoteException e) {
          // keep the upload, it is resumed at the next start
          logger_.info("Can not establish connection to the server", e);
          errMsg = Translations.getString("Common.failedToConnectServer");
        } catch (RequestException | ConflictException e) {
          logger_.info("upload failed: " + info_.srcPath, e);
          UploadFiles.getInstance().remove(info_);
          errMsg = Translations.getString("UploadFilesWindow.others.uploadFailed", e.getMessage());
        }
        // Success removes the entry; after a cancel the close listener has already removed it, and
        // a connection error leaves it.
        if (errMsg == null && !isCancel_.get()) {
          UploadFiles.getInstance().remove(info_);
        }
        uploadCompleted(errMsg);
      }
    });
  }

  private static String childPath(String dir, String name) {
    // A root directory gives "/name" rather than "//name".
    return NorravioPathHelper.isRootPath(dir) ? "/" + name : dir + "/" + name;
  }

  private static int countObjects(File file) {
    int count = 1;
    // listFiles returns null for a plain file or an unreadable directory, which then counts as one
    // object.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        count += countObjects(child);
      }
    }
    return count;
  }

  private void upload(NSSandbox.Identifier identifier, File file, String nsPath) {
    if (isCancel_.get()) {
      return;
    }
    // The bar advances once for every object visited, including ones then skipped as ignored.
    updateProgress(file.getName());
    NorravioPath path =
        NorravioPath.fromObjectNotSynced(identifier, file.getAbsolutePath(), nsPath);
    if (NorravioPathHelper.isIgnoredFSObject(path)) {
      logger_.info("ignored, not uploaded: " + file);
      // An ignored directory is not descended, so its contents never advance the bar.
      return;
    }
    if (file.isDirectory()) {
      // The directory is created on the server before its children are sent into it.
      NorravioRequestHelper.createDirectory(identifier, nsPath, null);
      File[] children = file.listFiles();
      if (children != null) {
        for (File child : children) {
          upload(identifier, child, childPath(nsPath, child.getName()));
        }
      }
    } else {
      new UpstreamOverwriteFileProcessor().process(path);
    }
  }

  private void updateProgress(final String fileName) {
    GUIHelper.executeInUIThread(this, new Runnable() {
      @Override
      public void run() {
        if (isDisposed())
          return;
        lblFilename.setText(fileName);
        lblStatus.setText(Translations.getString("UploadFilesWindow.others.uploading"));
        progressBar.setSelection(progressBar.getSelection() + 1);
      }
    });
  }

  private void uploadCompleted(final String errMsg) {
    // Set before the UI update is queued, so from here on a close request closes without the
    // question.
    isFinished_.set(true);
    GUIHelper.executeInUIThread(this, new Runnable() {
      @Override
      public void run() {
        if (isDisposed())
          return;
        if (errMsg != null) {
          lblStatus.setText(errMsg);
          lblStatus.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
        } else {
          // Filled to the maximum since skipped contents never advanced the bar.
          progressBar.setSelection(progressBar.getMaximum());
          lblStatus.setText(Translations.getString("UploadFilesWindow.others.uploadCompleted"));
        }
        btnCancel.setText(Translations.getString("UploadFilesWindow.others.close"));
        layout(true);
      }
    });
  }

  /**
   * An upload in progress: the local source and the destination directory in a sync folder.
   */
  public static class UploadFileInfo {
    /**
     * Public fields for the json mapping in UploadFiles; sandboxId and sandboxMagic identify the
     * sync folder, destPath is the directory inside it.
     */
    public String srcPath;
    public long sandboxId;
    public long sandboxMagic;
    public String sandboxName;
    public String destPath;

    public UploadFileInfo() {
    }

    public UploadFileInfo(String srcPath) {
      this.srcPath = srcPath;
    }
  }

  /**
   * The uploads not done yet, kept as json in the config table.
   */
  public static class UploadFiles {
    private static final String PROPERTY_KEY = "upload_files";
    /**
     * Guarded by this object's lock, since the UI thread and the worker both change it; each
     * change is written to the database at once.
     */
    private final List<UploadFileInfo> files_;

    private static final class Holder {
      private static final UploadFiles instance_ = new UploadFiles();
    }

    public static UploadFiles getInstance() {
      return Holder.instance_;
    }

    private UploadFiles() {
      files_ = Lists.newArrayList();
      // An unreadable stored list is logged and treated as empty, so the next save overwrites it.
      String json = PropertyDAO.get(NorravioDb.instance(), "config", PROPERTY_KEY, null);
      if (!Strings.isNullOrEmpty(json)) {
        try {
          files_.addAll(IOUtils.<List<UploadFileInfo>> fromJson(json,
              new TypeReference<List<UploadFileInfo>>() {
              }));
        } catch (IOException e) {
          logger_.warn("read the files to upload failed", e);
        }
      }
    }

    public synchronized List<UploadFileInfo> getAll() {
      // A copy of the list, so callers can iterate while others add or remove; the entries
      // themselves are shared.
      return Lists.newArrayList(files_);
    }

    public synchronized void add(UploadFileInfo info) {
      files_.add(info);
      save();
    }

    public synchronized void remove(UploadFileInfo info) {
      // List.remove uses equals, which UploadFileInfo leaves as identity, so only the instance
      // that was added is found; an unknown entry writes nothing.
      if (files_.remove(info)) {
        save();
      }
    }

    private void save() {
      try {
        PropertyDAO.save(NorravioDb.instance(), "config", PROPERTY_KEY, IOUtils.toJson(files_));
      } catch (IOException e) {
        // A failed write is raised as FatalException.
        throw new FatalException("save the files to upload failed", e);
      }
    }
  }
}
