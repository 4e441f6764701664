/*
 * Runs a web-edit session for one remote file in an SWT window. Built from an info URL, it fetches
 * the file's info, downloads the file into a fresh temp directory, opens it in the local
 * application and hands it to WebEditFiles. Built from an existing edit record and local path, it
 * uploads the edited file back instead. Every step runs on one reused BackgroundWorker whose
 * doWork and completed both switch on the shared action field, so each step sets action before
 * submitting, and its completion handler picks the next step. Closing asks for confirmation unless
 * isFinished is set, then cancels the pending future and calls markFileUploadFinish.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.CountingInputStream;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.BackgroundExecutor.BackgroundWorker;
import norravio.client.common.BasicUtils;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.LogUtil;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.webedit.WebEditFileInfo;
import norravio.client.helper.webedit.WebEditFiles;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Subclasses Shell directly; the empty checkSubclass override below is what lets SWT accept that.
 */
public class WebEditWindow extends Shell {
  private static final Logger  logger_       = Logger.getLogger(WebEditWindow.class);
  /**
   * Remote file description. It is null until GetInfo completes when built from a URL, and is
   * given directly when built from an edit record.
   */
  private NorravioRequestHelper.WebEditInfo fileInfo;
  private String               infoUrl;
  /**
   * Local copy of the file. It is assigned in getFileInfoCompleted for a download, or passed to
   * the constructor for an upload.
   */
  private String                dataPath;
  /**
   * While false, closing the shell prompts the user; close(true) and a finished upload set it so
   * the window closes silently.
   */
  private Boolean              isFinished    = false;
  private String                fileName;
  private Date                 startTime;
  /**
   * Selects the branch that doWork and completed run. Because one worker is reused, it must be set
   * before every submit.
   */
  private BackgroundWorkerAction       action;
  private BackgroundWorker<Void, Void> bgWorker;
  private Future<?>            future;
  /**
   * Set when an upload starts and cleared on success. On a failed upload the local file is deleted
   * only while this is false.
   */
  private boolean              uploadInProgress;

  private static enum  BackgroundWorkerAction {GetInfo, Download, Edit, Upload};

  /**
   * Shared base constructor; SHELL_TRIM gives a titled, closable, resizable top-level window.
   */
  private WebEditWindow(Shell parent) {
    super(parent, SWT.SHELL_TRIM); 
  }

  /**
   * Session that starts with GetInfo on infoUrl, then downloads and opens the file.
   */
  public WebEditWindow(Shell parent, String infoUrl) {
    this(parent);
    this.infoUrl = infoUrl;
  }

  /**
   * Session for a file already edited locally; load() goes straight to the upload step.
   */
  public WebEditWindow(Shell parent, WebEditFileInfo webInfo, String dataPath) {
    this(parent);
    this.fileInfo = webInfo.Info;
    this.dataPath = dataPath;

  }

  @Override
  public void open() {
    super.open();
    // The worker and widgets must exist before load, which writes to the labels and may submit the
    // worker at once.
    initBgWorker();
    createContents();
    load();
    if (isDisposed()) return;
  }

  /**
   * Entry step, also reused by handleException to retry GetInfo. With no info it fetches it in the
   * background; otherwise it starts the upload of dataPath.
   */
  public void load() {
    if (fileInfo == null) {
      lblFileName.setText(Translations
          .getString("WebEditWindow.others.gettingInfo"));
      lblSize.setText("");
      lblSpeed.setText("");
      lblStatus.setText(Translations.getString("WebEditWindow.others.connecting"));
      action = BackgroundWorkerAction.GetInfo;
      future = BackgroundExecutor.instance().submit(this, bgWorker, null);
    } else {
      updateFileSizeInUI(fileInfo.size);
      updateFileName();
      readyForUplaod();
    }
  }
  
  /**
   * Left empty so SWT does not throw when Shell is subclassed.
   */
  @Override
  protected void checkSubclass () {
  }
  /**
   * Create contents of the window.
   */
  protected void createContents() {
    setImage(SWTResourceManager.getImage("/norravio/client/gui/pics/norravio.png"));
    setText(Translations.getString("WebEditWindow.this.text"));
    // All widgets below use absolute bounds inside this fixed size.
    setSize(496, 187);

    progressBar = new ProgressBar(this, SWT.NONE);
    progressBar.setBounds(24, 60, 436, 17);

    lblFileName = new Label(this, SWT.NONE);
    lblFileName.setBounds(24, 14, 188, 17);

    lblSize = new Label(this, SWT.NONE);
    lblSize.setBounds(24, 37, 79, 17);

    lblStatus = new Label(this, SWT.NONE);
    lblStatus.setBounds(24, 83, 372, 17);

    lblSpeed = new Label(this, SWT.NONE);
    lblSpeed.setAlignment(SWT.RIGHT);
    lblSpeed.setBounds(402, 83, 58, 17);
    
    btnCancel = new Button(this, SWT.NONE);
    btnCancel.setBounds(402, 121, 61, 17);
    btnCancel.setText(Translations.getString("WebEditWindow.btnCancel.text"));
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent selectionEvent) {
        // Routes through the shell listener, so the confirmation rules there apply to the button
        // too.
        close();
      }
    });
    GUIHelper.centerShell(this);
    
    addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        // An unfinished session asks first; any answer but Yes vetoes the close through doit.
        if (!isFinished) {
          if (GUIHelper.messageBox(WebEditWindow.this, 
              Translations.getString("Common.tipsTitle"), 
              Translations.getString("WebEditWindow.others.confirmCancelWebEdit"), 
              SWT.YES | SWT.NO) != SWT.YES) {
            e.doit = false;
            return;
          }
          isFinished = true;
        }
        if (future != null) {
          // cancel(false) stops a task that has not started but does not interrupt a running
          // transfer.
          future.cancel(false);
        }
        if (isFinished) {
          WebEditFiles.instance().markFileUploadFinish();
        }
      }
    });
  }
  
  private void updateFileName() {
    // Example: a path "docs/plan.txt" gives fileName "plan.txt".
    Preconditions.checkState(fileInfo != null);
    Path filepath = Paths.get(fileInfo.path);
    fileName = filepath.getFileName().toString();
    lblFileName.setText(fileName);
  }

  /**
   * init background worker
   */
  private void initBgWorker() {
    // Single worker for all steps. doWork runs the transfer for the current action, and completed
    // updates the window and chains the next step.
    bgWorker = new BackgroundWorker<Void, Void>() {
      @Override
      public Void doWork(WorkEvent event, Void args) throws Exception {
        switch (action) {
          case Upload:
            uploadFile();
            break;
          case Edit:
            // Only launches the external app asynchronously; the edit itself goes on outside this
            // window.
            NativeOSHelper.instance().asyncOpenFileWithApp(dataPath);
            break;
          case Download:
            downloadFile();
            break;
          case GetInfo:
            getFileInfo();
            break;
          default:
            throw new UnsupportedOperationException(
                "Not support action: " + action);
        }
        return null;
      }

      @Override
      public void completed(CompletedEvent<Void> event) {
        // The window may already be closed when a background step ends.
        if (isDisposed()) return; 
       
        boolean cancelled = event.cancelled;
        if (cancelled) {
          // A cancelled step closes without asking again.
          close(true);
          return;
        }
        
        boolean hasError = event.error != null;
        switch (action) {
          case Upload:
            if (hasError) {
              handleException(event.error);
              if (!uploadInProgress) {
                new File(dataPath).delete();
              }
            } else 
              uploadFileCompleted();
            break;
          case Edit:
            // After the editor is launched, watching of the edit directory begins and the window
            // closes; the session continues without it.
            WebEditFiles.instance().startWatchWebEditDir();
            close(true);
            break;
          case Download:
            if (hasError) handleException(event.error);
            else downloadFileCompleted();
            break;
          case GetInfo:
            if (hasError) handleException(event.error);
            else getFileInfoCompleted();
            break;
          default:
            throw new UnsupportedOperationException(
                "not support action: " + action);
        }
      }
    };
  }

  private void getFileInfo() {
    fileInfo = NorravioRequestHelper.getWebEditInfo(infoUrl);
  }

  private void getFileInfoCompleted() {
    updateFileSizeInUI(fileInfo.size);
    updateFileName();
    // When openLocalFile returns true, the file is opened locally and no download happens.
    if (NorravioGUI.instance().openLocalFile(fileInfo.sandboxId,
        fileInfo.sandboxMagic, fileInfo.path, false)) {
      close(true);
      return;
    }
    File tmpFile;
    try {
      // A nanoTime subdirectory keeps same-named files apart, for example
      // TMP/8123456789/report.docx.
      Path path = Paths.get(DirectoryUtils.NORRAVIO_WEBEDIT_TMP_DIR
          .getAbsolutePath(), Long.toString(System.nanoTime()), fileName);
      tmpFile = path.toFile();
      tmpFile.getParentFile().mkdirs();
      tmpFile.createNewFile();
    } catch (IOException e) {
      // On failure the step ends here, leaving the window open with its current status.
      logger_.warn(LogUtil.throwableToString("failed to create webEdit temp file", e));
      return;
    }
    this.dataPath = tmpFile.getPath();
    lblStatus.setText(Translations.getString("WebEditWindow.others.downloadingFile"));
    NativeOSHelper.instance()
        .asyncShowNotifier(Translations.getString("Common.tipsTitle"), 
            Translations.getString("WebEditWindow.others.openingFile", fileName),
          NativeOSHelper.NotifierLevel.NORMAL, null, 10);
    // Start of the transfer; updateProgress measures speed from it.
    startTime = new Date();
    action = BackgroundWorkerAction.Download;
    future = BackgroundExecutor.instance().submit(this, bgWorker, null);
  }
  
  private void updateProgress(final long curPos, final long totalLength) {
    // Skips zero totals, which would otherwise divide by zero in the percentage.
    if (totalLength == 0) return;
    GUIHelper.executeInUIThread(WebEditWindow.this, new Runnable() {
      @Override
      public void run() {
        if (isDisposed()) return;
        Date now = new Date();
        // Example: 5,000,000 bytes after 10 seconds shows 500,000 bytes per second; in the first
        // second no speed is shown.
        int elapsedSeconds = (int) ((now.getTime() - startTime.getTime()) / 1000);
        // Computed in long before the int cast; 2,048 of 8,192 bytes gives 25.
        progressBar.setSelection((int) (curPos * 100 / totalLength));
        if (elapsedSeconds > 0) {
          lblSpeed.setText(BasicUtils.toShortFormatStorageSize(curPos / elapsedSeconds) + "/s");
        }
      }
    });
  }
  
  private void uploadFileCompleted() {
    // Runs on success. It fills the bar, sets isFinished so the close below does not prompt, and
    // deletes the local copy.
    progressBar.setSelection(progressBar.getMaximum());
    lblSpeed.setText("");
    lblStatus.setText(Translations.getString("WebEditWindow.others.finish"));
    btnCancel.setText(Translations.getString("WebEditWindow.others.close"));
    isFinished = true;
    String title = Translations.getString("Common.tipsTitle");
    String desc = Translations.getString("WebEditWindow.others.fileUploaded", fileName);
    NativeOSHelper.instance().asyncShowNotifier(title,
        desc, NativeOSHelper.NotifierLevel.NORMAL, null, 10);
    uploadInProgress = false;
    new File(dataPath).delete();
    close();
  }

  /**
   * Copies in 4,096-byte chunks until read reports no more data. Progress is posted at most about
   * once per second, not once per chunk.
   */
  private void streamCopy(InputStream inStream, FileOutputStream outStream, long totalLength) throws IOException {
    long curPos = 0;
    int readLength = 0;
    byte[] buf = new byte[4096];
    Date lastTime = new Date();
    
    while ((readLength = inStream.read(buf, 0, buf.length)) > 0) {
      outStream.write(buf, 0, readLength);
      curPos += readLength;
      
      Date now = new Date();
      // Throttles UI updates, since each one queues work on the UI thread.
      if ((now.getTime() - lastTime.getTime()) > 1000) {
        updateProgress(curPos, totalLength);
        lastTime = now;
      }
    }
  }

  private void updateFileSizeInUI(long size) {
    lblSize.setText(BasicUtils.toShortFormatStorageSize(size));
  }
  
  /**
   * Errors are logged and rethrown so completed sees event.error and handleException can offer a
   * retry. Both streams are closed in finally on every path.
   */
  private void downloadFile() throws IOException {
    InputStream inStream = null;
    FileOutputStream fos = null;
    try {
      inStream = NorravioRequestHelper.downloadWebEditFile(fileInfo.url);
      File tempFile = new File(dataPath);
      fos = new FileOutputStream(tempFile);
      streamCopy(inStream, fos, fileInfo.size);
    } catch (FileNotFoundException e) {
      logger_.warn(String.format("web edit temp file not found: %s",
          dataPath), e);
      throw e;
    } catch (IOException e) {
      logger_.warn("IOException when download web edit temp file", e);
      throw e;
    } finally {
      IOUtils.closeQuietly(inStream);
      IOUtils.closeQuietly(fos);
    }
  }

  private void downloadFileCompleted() {
    File file = new File(dataPath);
    // Records the local path, its modification time and the remote info with WebEditFiles.
    WebEditFiles.instance().add(dataPath, file.lastModified(), fileInfo);

    // Switches the window into an idle "editing" state while the external app has the file.
    setMinimized(true);
    progressBar.setVisible(false);
    lblSpeed.setVisible(false);
    lblStatus.setText(Translations.getString("WebEditWindow.others.webEditing"));
    
    String title = Translations.getString("Common.tipsTitle");
    String desc = Translations.getString("WebEditWindow.others.editingFile", fileName);
    
    NativeOSHelper.instance().asyncShowNotifier(title, desc,
      NativeOSHelper.NotifierLevel.NORMAL, null, 10);
    action = BackgroundWorkerAction.Edit;
    future = BackgroundExecutor.instance().submit(this, bgWorker, null);
  }

  private void uploadFile() throws IOException {
    Preconditions.checkNotNull(dataPath);

    FileInputStream fis = new FileInputStream(dataPath);
    try {
      // Length is taken from available() before the first read and passed to the server as the
      // upload size.
      long length = fis.available();
      CountingInputStream cis = new CountingInputStream(fis);
      // The meter starts before the upload so progress is reported while uploadWebEditFile reads
      // from the counting stream.
      initMeterTimer(cis);
      NorravioRequestHelper.uploadWebEditFile(fileInfo.url, cis, length);
    } finally {
      IOUtils.closeQuietly(fis);
    }
  }

  /**
   * Daemon timer firing every 1000 ms from time zero. It posts the byte count of the counting
   * stream and cancels itself once the count reaches the starting available() value; for example
   * 300 of 1,200 bytes shows 25.
   */
  private void initMeterTimer(final CountingInputStream stream) throws IOException {
    final long totoalLength = stream.available();
    final Timer timer = new Timer(true);
    TimerTask updateTask = new TimerTask() {
      @Override
      public void run() {
        long curPos = stream.getCount();
        if (stream.getCount() >= totoalLength) {
          timer.cancel();
          return;
        }
        updateProgress(curPos, totoalLength);
      }
    };
    timer.scheduleAtFixedRate(updateTask, 0, 1000);
  }

  /**
   * With true, closes without the confirmation prompt.
   */
  private void close(Boolean dontAsk) {
    if (dontAsk) isFinished = true;
    close();
  }

  /**
   * Starts an upload of dataPath unless the file exceeds fileInfo.maxSize. In that case Yes offers
   * a local export through the save dialog and any other answer closes the window.
   */
  private void readyForUplaod() {
    if (isDisposed()) return;
    uploadInProgress = true;
    long length = new File(dataPath).length();
    if (length > fileInfo.maxSize) {
      setActive();      
      if (GUIHelper.messageBox(WebEditWindow.this, 
          Translations.getString("Common.tipsTitle"), 
          Translations.getString("WebEditWindow.others.fileTooLarge"),
          SWT.YES | SWT.NO) != SWT.YES) {
        close(true);
      } else {
        showSaveAsDialog();
      }
      return;
    }
    // Resets the widgets that downloadFileCompleted hid or cleared.
    progressBar.setSelection(progressBar.getMinimum());
    lblSpeed.setText("");
    progressBar.setVisible(true);
    lblSpeed.setVisible(true);
    lblStatus.setText(Translations.getString("WebEditWindow.others.uploadFileForWebEdit"));
    updateFileSizeInUI(length);
    String title = Translations.getString("Common.tipsTitle");
    String desc = Translations.getString("WebEditWindow.others.uploadingFile", fileName);
    NativeOSHelper.instance().asyncShowNotifier(title, 
        desc, NativeOSHelper.NotifierLevel.NORMAL, null, 10);
    startTime = new Date();
    action = BackgroundWorkerAction.Upload;
    future = BackgroundExecutor.instance().submit(this, bgWorker, null);
  }
  
  private void showSaveAsDialog() {
    // Export loop. A failed copy can be retried to the same path; an empty or null path, which the
    // dialog returns on cancel, can reopen the dialog with OK. Every exit ends by closing the
    // window without a prompt.
    FileDialog dialog = new FileDialog(this, SWT.SAVE | SWT.APPLICATION_MODAL);
    dialog.setFileName(fileName);
    dialog.setOverwrite(true);
    String savePath = dialog.open();
    while (true) {
      if (!Strings.isNullOrEmpty(savePath)) {
        File file = new File(dataPath);
        try {
          Files.copy(file, new File(savePath));
        } catch (IOException e) {
          logger_.warn(LogUtil.throwableToString("Export web edit file failed", e));
          if (GUIHelper.messageBox(this, 
              Translations.getString("Common.tipsTitle"),
              Translations.getString("WebEditWindow.others.exportFailed"),
              SWT.RETRY | SWT.CANCEL) == SWT.RETRY) {
            // Retries the copy with the same savePath.
            continue;
          }
          break;
        }
        GUIHelper.messageBox(this, 
            Translations.getString("Common.tipsTitle"),
            Translations.getString("WebEditWindow.others.exportCompleted"),
            SWT.OK);
      } else {
        if (GUIHelper.messageBox(this, 
            Translations.getString("Common.tipsTitle"), 
            Translations.getString("WebEditWindow.others.confirmAbortExport"), 
            SWT.OK | SWT.CANCEL) == SWT.OK) {
          savePath = dialog.open();
          continue;
        }
      }
      break;
    }
    close(true);
  }

  /**
   * Maps a failure to a message and a retry flag. Auth failures, expired links and plain IO errors
   * cannot be retried. Other RequestException codes are rethrown, and unknown exception types
   * become FatalException.
   */
  private void handleException(Exception e) {
    logger_.info(LogUtil.throwableToString("Web edit upload error ", e));
    boolean retry = true;
    String errMsg;
    if (e instanceof RequestException) {
      RequestException ex = (RequestException) e;
      if (ex.isInternalError()) {
        logger_.warn(e);
        errMsg = Translations.getString("Common.failedToConnectServer");
      } else if (ex.isUnthorized()){
        errMsg = Translations.getString("WebEditWindow.others.authFailed");
        retry = false;
      } else if (ex.getErrorCode().equals("URIExpired")) {
        errMsg = Translations.getString("WebEditWindow.others.webEditExpired");
        retry = false;
      } else if (ex.getErrorCode().equals("FileBeingLocked")) {
        errMsg = Translations.getString("WebEditWindow.others.webEditLockedOnServer");
      } else
        throw ex; 
    } else if (e instanceof RemoteException) {
      RemoteException ex = (RemoteException) e;
      logger_.warn(ex);
      errMsg = Translations.getString("Common.failedToConnectServer");
    } else if (e instanceof IOException) {
      errMsg = Translations.getString("IO_Failed");
      retry = false;
    } else throw new FatalException(e);
    
    Preconditions.checkNotNull(errMsg);
    forceActive();
    if (retry && GUIHelper.messageBox(this, 
        Translations.getString("Common.norravio"), errMsg, 
        SWT.RETRY | SWT.CANCEL) == SWT.RETRY) {
      // Retry re-runs the failed step; any action other than GetInfo and Download goes back
      // through the upload path.
      if (action == BackgroundWorkerAction.GetInfo) {
        load();
      } else if (action == BackgroundWorkerAction.Download) {
        startTime = new Date();
        // Resubmits the download with the same action and dataPath; FileOutputStream truncates the
        // earlier partial copy.
        future = BackgroundExecutor.instance().submit(this, bgWorker, null);
      } else {
        readyForUplaod();
      }
    } else {
      // Shown after Cancel or for non-retryable errors, before closing without a prompt.
      GUIHelper.messageBox(this, Translations.getString("Common.norravio"),
          errMsg, SWT.OK);
      close(true);
    }
  }

  /**
   * Widgets are created in createContents and are null before open runs.
   */
  private ProgressBar progressBar;
  private Label       lblFileName;
  private Label       lblSize;
  private Label       lblStatus;
  private Label       lblSpeed;
  private Button      btnCancel;
}
