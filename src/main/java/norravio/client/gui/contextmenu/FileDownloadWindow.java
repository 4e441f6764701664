/*
 * Downloads one version of a remote file into a local save path while showing progress in this
 * window. load() settles the path, asking with a save dialog when none was passed, and checks that
 * it can be written. Showing the window then runs download() on a background thread, which streams
 * the data into a ".tmp" sibling while updateProgress posts percent and time left to the UI
 * thread. downloadCompleted runs after every download attempt: it deletes the temp file on error
 * or cancel, and otherwise renames it over the save path. isCancel_ is shared by both threads and
 * is false only while a download is active.
 */
package norravio.client.gui.contextmenu;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.BasicUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.NSSyncShortcut;
import norravio.client.common.NorravioPath;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.gui.CommandKeyListener;
import norravio.client.gui.Translations;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class FileDownloadWindow extends Shell {
  private Logger logger_ = Logger.getLogger(FileDownloadWindow.class);
  private Label lblFilename;
  private Label lblSaveLocation;
  private ProgressBar progressBar;
  private Label lblStatus;
  private Label lblDownloadstatus;
  private Button btnCancel;
  private NorravioPath nsPath_;
  private long ver_;
  private long size_;
  private String savePath_;
  /**
   * Shared cancel flag, read by the download loop and set by the UI thread; true means no active
   * download, so closing the window needs no confirmation.
   */
  private AtomicBoolean isCancel_;
  private FormData fd_lblFilename;
  private Button btnOpenFolder;
  private boolean openAfterDownload_;
  private boolean removeSyncShortcut_;

  /**
   * Create the shell.
   */
  public FileDownloadWindow(final Shell display, NorravioPath nsPath,
      long ver,
      long size) {
    super(display, SWT.TITLE | SWT.CLOSE
        | SWT.MIN);
    createContents();
    nsPath_ = nsPath;
    ver_ = ver;
    size_ = size;
    // Starts true so closing the window before load succeeds asks nothing.
    isCancel_ = new AtomicBoolean(true);
    openAfterDownload_ = false;
    removeSyncShortcut_ = false;
  }

  public FileDownloadWindow(final Shell display,
      NorravioPath nsPath,
      String savePath,
      long ver,
      long size,
      boolean openAfterDownload,
      boolean byNsSyncShortcut) {
    // Presets savePath_ so that load() skips the save dialog and only checks that the path can be
    // written.
    this(display, nsPath, ver, size);
    savePath_ = savePath;
    openAfterDownload_ = openAfterDownload;
    removeSyncShortcut_ = byNsSyncShortcut;
  }

  /**
   * Temp file beside the target, e.g. "/dl/a.pdf" gives "/dl/a.pdf.tmp"; only meaningful once
   * savePath_ is set.
   */
  private String getTmpPath() {
    return new StringBuilder().append(savePath_).append(".tmp")
        .toString();
  }

  /**
   * Create contents of the shell.
   */
  protected void createContents() {
    this.setText(Translations.getString("FileDownloadWindow.text")); //$NON-NLS-1$
    setSize(400, 175);
    this.setLayout(new FormLayout());
    lblFilename = new Label(this, SWT.NONE);
    fd_lblFilename = new FormData();
    fd_lblFilename.top = new FormAttachment(0, 10);
    fd_lblFilename.left = new FormAttachment(0, 10);
    lblFilename.setLayoutData(fd_lblFilename);
    lblFilename.setText(Translations.getString("FileDownloadWindow.lblFilename.text")); //$NON-NLS-1$

    lblSaveLocation = new Label(this, SWT.NONE);
    FormData fd_lblSaveLocation = new FormData();
    fd_lblSaveLocation.right = new FormAttachment(100, -10);
    fd_lblSaveLocation.top = new FormAttachment(lblFilename, 10);
    fd_lblSaveLocation.left = new FormAttachment(0, 10);
    lblSaveLocation.setLayoutData(fd_lblSaveLocation);
    lblSaveLocation.setText(Translations.getString("FileDownloadWindow.lblSaveLocation.text")); //$NON-NLS-1$

    progressBar = new ProgressBar(this, SWT.NONE);
    // Attached here rather than above because the progress bar must exist first; the filename
    // label's right edge follows the bar's right edge.
    fd_lblFilename.right = new FormAttachment(progressBar, 0, SWT.RIGHT);
    FormData fd_progressBar = new FormData();
    fd_progressBar.top = new FormAttachment(lblSaveLocation, 10);
    fd_progressBar.left = new FormAttachment(0, 10);
    fd_progressBar.right = new FormAttachment(100, -10);
    progressBar.setLayoutData(fd_progressBar);

    lblStatus = new Label(this, SWT.NONE);
    FormData fd_lblStatus = new FormData();
    fd_lblStatus.top = new FormAttachment(progressBar, 10);
    fd_lblStatus.left = new FormAttachment(0, 10);
    lblStatus.setLayoutData(fd_lblStatus);
    lblStatus.setText(Translations.getString("FileDownloadWindow.lblStatus.text")); //$NON-NLS-1$

    lblDownloadstatus = new Label(this, SWT.NONE);
    FormData fd_lblDownloadstatus = new FormData();
    // Aligns with the filename label's right edge, which in turn follows the progress bar.
    fd_lblDownloadstatus.right = new FormAttachment(lblFilename, 0, SWT.RIGHT);
    fd_lblDownloadstatus.top = new FormAttachment(lblStatus, 0, SWT.TOP);
    fd_lblDownloadstatus.left = new FormAttachment(lblStatus, 10);
    lblDownloadstatus.setLayoutData(fd_lblDownloadstatus);
    lblDownloadstatus.setText(Translations.getString("FileDownloadWindow.lblDownloadstatus.text")); //$NON-NLS-1$
    
    btnCancel = new Button(this, SWT.NONE);
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // close() raises SWT.Close, so the listener below can still veto closing while a download
        // is active.
        close();
      }
    });
    FormData fd_btnCancel = new FormData();
    fd_btnCancel.bottom = new FormAttachment(100, -10);
    fd_btnCancel.right = new FormAttachment(100, -10);
    btnCancel.setLayoutData(fd_btnCancel);
    btnCancel.setText(Translations.getString("FileDownloadWindow.btnCancel.text")); //$NON-NLS-1$

    btnOpenFolder = new Button(this, SWT.NONE);
    btnOpenFolder.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Opens savePath_ through the native OS helper; this button is shown only after a
        // successful download.
        NativeOSHelper.instance().asyncOpenFileOrURL(savePath_);
        close();
      }
    });
    FormData fd_btnOpenFolder = new FormData();
    fd_btnOpenFolder.bottom = new FormAttachment(100, -10);
    fd_btnOpenFolder.right = new FormAttachment(btnCancel, -10);
    btnOpenFolder.setLayoutData(fd_btnOpenFolder);
    btnOpenFolder.setText(Translations.getString("FileDownloadWindow.btnOpenFolder.text")); //$NON-NLS-1$
    btnOpenFolder.setVisible(false);
    // Showing the window is what starts the download, so load() must have returned true before
    // open().
    this.addListener(SWT.Show, new Listener() {
      @Override
      public void handleEvent(Event event) {
        formShow();
      }
    });
    this.addListener(SWT.Close, new Listener() {
      @Override
      public void handleEvent(Event event) {
        MessageBox msgBox = new MessageBox(FileDownloadWindow.this, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
        msgBox.setMessage(Translations.getString("FileDownloadWindow.other.confirm")); //$NON-NLS-1$
        // Confirmation is asked only while a download is active; otherwise the window closes
        // without asking.
        if (!isCancel_.get()) {
          if (msgBox.open() == SWT.YES) {
            // The worker loop sees this flag and stops, and downloadCompleted then deletes the
            // temp file.
            isCancel_.set(true);
          } else {
            // Vetoes the close, so the window stays open and the download keeps running.
            event.doit = false;
          }
        }
      }
    });

    CommandKeyListener.attachListener(this, false);
  }

  @Override
  protected void checkSubclass() {
  }

  /**
   * Returns false and closes the window when the user cancels the dialog or the path fails the
   * write checks. On success it appends the file name and full path to the labels' existing text,
   * so a second call would append them again.
   */
  public boolean load() {
    if (savePath_ == null) {
      String orgFileName = nsPath_.getName();
      // Builds the suggested name from the translated pattern, passing the name with its extension
      // cut off by length, the extension, and the version number.
      String saveFileName = String.format(Translations.getString("FileDownloadWindow.other.fileSaveName"),
          orgFileName.substring(0, orgFileName.length() - nsPath_.getExtension().length()),
          nsPath_.getExtension(),
          Long.toString(ver_));

      Preconditions.checkNotNull(saveFileName);
      FileDialog dialog = new FileDialog(FileDownloadWindow.this, SWT.SAVE | SWT.APPLICATION_MODAL);
      dialog.setFileName(saveFileName);
      // Makes the SWT dialog ask for confirmation before the user picks an existing file.
      dialog.setOverwrite(true);
      // Returns null if the user cancels the dialog, which the next check handles.
      savePath_ = dialog.open();
    }
    if (savePath_ == null) {
      FileDownloadWindow.this.close();
      return false;
    } else {
      if (!ensureCanWriteAndAlert()) {
        // Cleared so that formShow's precondition fails if the window is shown anyway.
        savePath_ = null;
        FileDownloadWindow.this.close();
        return false;
      } else {
        lblFilename.setText(lblFilename.getText() + new File(savePath_).getName());
        lblSaveLocation.setText(lblSaveLocation.getText() + new File(savePath_).getPath());
        // From here on, closing asks for confirmation and can cancel the download.
        isCancel_.set(false);
      }
    }
    return true;
  }

  private void formShow() {
    // Guards the order of calls: load() must have set the path before the window is shown.
    Preconditions.checkNotNull(savePath_,
        "must call load let user select save path before open"); //$NON-NLS-1$
    // Runs off the UI thread so the window stays responsive; every widget access below goes
    // through executeInUIThread.
    BackgroundExecutor.instance().submitNoExceptionCatch(new Runnable() {
      @Override
      public void run() {
        boolean hasError = false;
        try {
          download();
        } catch (final Exception e) {
          hasError = true;
          String errMsg = null;
          // Known request failures become a user message. Other ones are logged and rethrown, and
          // the finally block still deletes the temp file because hasError is already set.
          if (e instanceof RequestException) {
            RequestException ex = (RequestException) e;
            if (ex.isInternalError()) {
              errMsg = Translations.getString("FileDownloadWindow.other.failedToConnectServer"); //$NON-NLS-1$
            } else if (ex.isUnauthorized()) {
              errMsg = Translations.getString("FileDownloadWindow.other.authFailed"); //$NON-NLS-1$
            } else if ("TrafficRateExhausted".equals(ex.getErrorCode())) { //$NON-NLS-1$
              errMsg = Translations.getString("FileDownloadWindow.other.trafficRateExhausted"); //$NON-NLS-1$
            } else {
              logger_.error("Uncaught exception", ex); //$NON-NLS-1$
              throw ex;
            }
          } else if (e instanceof RemoteException) {
            RemoteException ex = (RemoteException) e;
            if (logger_.isDebugEnabled())
              logger_.debug("Can not establish connection to the server", ex); //$NON-NLS-1$
            errMsg = Translations.getString("FileDownloadWindow.other.failedToConnectServer"); //$NON-NLS-1$
          } else if (e instanceof IOException) {
            logger_.error(e);
            // An IOException here is reported with the "file is downloading" message.
            errMsg = Translations.getString("FileDownloadWindow.other.fileIsDownloading"); //$NON-NLS-1$
          } else {
            logger_.error("Uncaught exception", e); //$NON-NLS-1$
            throw new FatalException(e);
          }

          Preconditions.checkNotNull(errMsg);
          final String errMsg2 = errMsg;
          // Marshals to the UI thread; isDisposed is checked because the window may have closed
          // while the worker ran.
          GUIHelper.executeInUIThread(FileDownloadWindow.this, new Runnable() {
            @Override
            public void run() {
              if (isDisposed())
                return;
              MessageBox msgBox = new MessageBox(FileDownloadWindow.this);
              msgBox.setMessage(errMsg2);
              msgBox.open();
              close();
            }
          });

          // The finally block still runs downloadCompleted(true) after this return.
          return;
        } finally {
          downloadCompleted(hasError);
        }
      }
    });
  }

  private void download() throws IOException, RequestException {
    InputStream is = null;
    FileOutputStream fos = null;
    // Requests the full content from offset 0 rather than a delta stream.
    boolean acceptDeltaStream = false;
    try {
      NorravioRequestHelper.DownloadFileResult ret =
          NorravioRequestHelper.downloadFile(nsPath_, 0, ver_,
              acceptDeltaStream, null);
      is = ret.stream;
      int bufferSize = 4096;
      // Opened in append mode, but ensureCanWriteAndAlert has already deleted any leftover temp
      // file, so writing starts from an empty file.
      fos = new FileOutputStream(getTmpPath(), true);
      long curPos = 0;
      byte[] buf = new byte[bufferSize];
      int length = 0;
      long startMillis = System.currentTimeMillis();
      long lastUpdateMillis = startMillis;
      // Cancel is checked after each read, so a chunk read after cancelling is discarded rather
      // than written.
      while ((length = is.read(buf)) > 0) {
        if (isCancel_.get()) {
          break;
        }
        fos.write(buf, 0, length);
        curPos += length;
        long curTimeMillis = System.currentTimeMillis();
        // toSeconds truncates, so an update fires only once at least 2 full seconds have passed:
        // 1999 ms gives 1 and is skipped, 2000 ms gives 2.
        if (TimeUnit.MILLISECONDS.toSeconds(curTimeMillis - lastUpdateMillis) > 1) {
          lastUpdateMillis = curTimeMillis;
          long elapsedMillis = lastUpdateMillis - startMillis;
          // Percent is computed in long arithmetic, e.g. 5,000,000 of 20,000,000 bytes gives 25.
          updateProgress(
              (int) (curPos * 100 / size_),
              TimeUnit.MILLISECONDS.toSeconds(elapsedMillis));
        }
      }
    } catch (RequestException e) {
      throw e;
    } catch (IOException e1) {
      throw e1;
    } catch (Exception e2) {
      throw e2;
    } finally {
      // Both streams are closed whether the loop finished, broke on cancel or threw.
      IOUtils.closeQuietly(is);
      IOUtils.closeQuietly(fos);
    }
  }

  private void updateProgress(final int value, long elapsedSeconds) {
    // A value of 0 is skipped because it is the divisor of the estimate below.
    if (value == 0)
      return;
    // Linear estimate from elapsed time: 25% done after 30 s gives 30 * 75 / 25 = 90 s left.
    final long remainSeconds = elapsedSeconds * (100 - value) / value;
    String timeStr;
    // At one second or less, the "completing" text replaces a countdown.
    if (remainSeconds <= 1) {
      timeStr = Translations.getString("FileDownloadWindow.other.downloadIsCompleting"); //$NON-NLS-1$
    } else {
      timeStr = new StringBuilder().append(Translations.getString("FileDownloadWindow.other.remaining")) //$NON-NLS-1$
          .append(BasicUtils.toShortFormatTime(remainSeconds)).toString();
    }
    final String tipString = String.format(Translations.getString("FileDownloadWindow.other.hasBeenDownloaded"), //$NON-NLS-1$
        Integer.toString(value),
        timeStr);
    GUIHelper.executeInUIThread(FileDownloadWindow.this, new Runnable() {

      @Override
      public void run() {
        if (isDisposed())
          return;
        progressBar.setSelection(value);
        lblDownloadstatus.setText(tipString);
        // The window title mirrors the status text, so progress stays visible while the window is
        // minimized.
        setText(tipString);
      }
    });
  }

  private void downloadCompleted(boolean hasError) {
    // On error or cancel the partial temp file is removed and the target file is left untouched.
    if (hasError || isCancel_.get()) {
      IOUtils.deleteFileQuietly(getTmpPath());
    } else {
      // Marks the download as finished so that closing the window from now on asks no
      // confirmation.
      isCancel_.set(true);
      File file = new File(getTmpPath());
      try {
        // The existing target is deleted first because File.renameTo onto an existing file behaves
        // differently on different platforms.
        if (new File(savePath_).exists() && !new File(savePath_).delete())
          throw new IOException("delete file failed"); //$NON-NLS-1$
        if (!file.renameTo(new File(savePath_)))
          throw new IOException("rename file failed"); //$NON-NLS-1$
      } catch (IOException e) {
        logger_.info("file save failurd", e); //$NON-NLS-1$
        GUIHelper.executeInUIThread(FileDownloadWindow.this, new Runnable() {
          @Override
          public void run() {
            if (isDisposed())
              return;
            MessageBox msgBox = new MessageBox(FileDownloadWindow.this);
            msgBox.setMessage(Translations.getString("FileDownloadWindow.other.fileSaveFailed")); //$NON-NLS-1$
            msgBox.open();
            close();
          }
        });
        // Skips the success UI below; the message box has already closed the window.
        return;
      }
      GUIHelper.executeInUIThread(FileDownloadWindow.this, new Runnable() {
        @Override
        public void run() {
          if (isDisposed())
            return;
          // Set only by the constructor's byNsSyncShortcut argument; the saved path is then passed
          // to NSSyncShortcut.replaceExtensionAndDelete.
          if (removeSyncShortcut_) {
            NSSyncShortcut.replaceExtensionAndDelete(savePath_);
          }
          if (openAfterDownload_) {
            NativeOSHelper.instance().asyncOpenFileWithApp(savePath_);
            close();
          } else {
            // Switches to the finished state: the bar is full, Cancel reads Close, and the open
            // button appears.
            progressBar.setSelection(progressBar.getMaximum());
            lblDownloadstatus.setText(Translations.getString("FileDownloadWindow.other.downloadCompleted")); //$NON-NLS-1$
            btnCancel.setText(Translations.getString("FileDownloadWindow.other.close")); //$NON-NLS-1$
            btnOpenFolder.setVisible(true);
            setText(Translations.getString("FileDownloadWindow.other.downloadCompleted")); //$NON-NLS-1$
          }

        }
      });
    }
  }

  /**
   * Runs before the download on the UI thread. It removes a leftover temp file, and fails with a
   * message if that delete fails or an existing target is not writable. A target that does not
   * exist yet passes without a check.
   */
  private boolean ensureCanWriteAndAlert() {
    File file = new File(getTmpPath());
    if (file.exists()) {
      try {
        // If this delete fails, the temp file is taken to belong to another download in progress,
        // matching the message shown.
        if (!file.delete()) {
          throw new IOException("delete temp file failed");
        }
      } catch (Exception e) {
        logger_.info("delete temp file failed", e);
        MessageBox msgBox = new MessageBox(this);
        msgBox.setMessage(Translations.getString("FileDownloadWindow.other.fileIsDownloading"));
        msgBox.open();
        return false;
      }
    }

    file = new File(savePath_);
    if (file.exists()) {
      try {
        if (!file.canWrite()) {
          throw new IOException("file can not be written");
        }
      } catch (Exception e) {
        logger_.info("file can not be written", e);
        MessageBox msgBox = new MessageBox(this);
        msgBox.setMessage(Translations.getString("FileDownloadWindow.other.fileCantWrite"));
        msgBox.open();
        return false;
      }
    }
    return true;
  }
}
