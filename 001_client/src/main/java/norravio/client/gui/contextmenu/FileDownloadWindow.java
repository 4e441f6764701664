/*
 * Downloads one version of a remote file to a local path the user picks, inside a small SWT window
 * that shows progress. The constructor builds the widgets. load() asks for the save path, checks
 * that it can be written and arms the cancel flag. Opening the shell fires its Show event, which
 * runs download() on a background executor. download() streams into a ".tmp" sibling file while
 * updateProgress posts UI updates. downloadCompleted then either renames the temp file onto the
 * chosen path or deletes it. The UI thread and the background thread share the AtomicBoolean
 * isCancel_ to stop the loop and to decide whether closing needs confirmation.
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

/**
 * <p>文件下载窗口，注意文件下载最终文件路径需要通过load()方法先调用一个FileDialog选择路径，
 * 关闭FileDialog对话框后才会获取文件下载的路径。<p>
 *
 */
public class FileDownloadWindow extends Shell {

    private Logger logger_ = Logger.getLogger(FileDownloadWindow.class);

    private Label lblFilename;
    private Label lblSaveLocation;
    private ProgressBar progressBar;
    private Label lblStatus;
    private Label lblDownloadstatus;
    private Button btnCancel;

    /**
     * Remote path and version passed to NorravioRequestHelper.downloadFile; the path's name and
     * extension also build the suggested file name.
     */
    private NorravioPath nsPath_;
    private long ver_;
    /**
     * Expected total byte count, used only as the denominator of the progress percentage.
     */
    private long size_;

    /**
     * Stays null until load() returns true; formShow refuses to start without it.
     */
    private String savePath_;

    /**
     * True whenever no download is running: before load(), after a confirmed close, and after a
     * successful save. The close listener and the download loop both read it.
     */
    private AtomicBoolean isCancel_;
    private FormData fd_lblFilename;
    private Button btnOpenFolder;

    public FileDownloadWindow(Shell display, NorravioPath nsPath, long ver, long size) {
        super(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
        createContents();

        this.nsPath_ = nsPath;
        this.ver_ = ver;
        this.size_ = size;
        // Starts true so closing the window before load() arms it never asks for confirmation.
        this.isCancel_ = new AtomicBoolean(true);
    }

    /**
     * The download is written next to the target and renamed at the end, e.g. "C:\x\report.txt" is
     * written as "C:\x\report.txt.tmp".
     */
    private String getTmpPath() {
        return savePath_ + ".tmp";
    }

    /**
     * Create contents of the window.
     */
    protected void createContents() {
        setText(Translations.getString("FileDownloadWindow.text"));
        setSize(400, 175);
        setLayout(new FormLayout());

        lblFilename = new Label(this, SWT.NONE);
        fd_lblFilename = new FormData();
        fd_lblFilename.top = new FormAttachment(0, 10);
        fd_lblFilename.left = new FormAttachment(0, 10);
        lblFilename.setLayoutData(fd_lblFilename);
        lblFilename.setText(Translations.getString("FileDownloadWindow.lblFilename.text"));

        lblSaveLocation = new Label(this, SWT.NONE);
        FormData fd_lblSaveLocation = new FormData();
        fd_lblSaveLocation.right = new FormAttachment(100, -10);
        fd_lblSaveLocation.top = new FormAttachment(lblFilename, 10);
        fd_lblSaveLocation.left = new FormAttachment(0, 10);
        lblSaveLocation.setLayoutData(fd_lblSaveLocation);
        lblSaveLocation.setText(Translations.getString("FileDownloadWindow.lblSaveLocation.text"));

        progressBar = new ProgressBar(this, SWT.NONE);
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
        lblStatus.setText(Translations.getString("FileDownloadWindow.lblStatus.text"));

        lblDownloadstatus = new Label(this, SWT.NONE);
        FormData fd_lblDownloadstatus = new FormData();
        // Aligned to the filename label's right edge, which itself follows the progress bar, so
        // both labels span the bar's width.
        fd_lblDownloadstatus.right = new FormAttachment(lblFilename, 0, SWT.RIGHT);
        fd_lblDownloadstatus.top = new FormAttachment(lblStatus, 0, SWT.TOP);
        fd_lblDownloadstatus.left = new FormAttachment(lblStatus, 10);
        lblDownloadstatus.setLayoutData(fd_lblDownloadstatus);
        lblDownloadstatus.setText(Translations.getString("FileDownloadWindow.lblDownloadstatus.text"));

        btnCancel = new Button(this, SWT.NONE);
        btnCancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // close() raises SWT.Close, so the confirmation listener below still runs while a
                // download is active.
                close();
            }
        });
        FormData fd_btnCancel = new FormData();
        fd_btnCancel.bottom = new FormAttachment(100, -10);
        fd_btnCancel.right = new FormAttachment(100, -10);
        btnCancel.setLayoutData(fd_btnCancel);
        btnCancel.setText(Translations.getString("FileDownloadWindow.btnCancel.text"));

        btnOpenFolder = new Button(this, SWT.NONE);
        btnOpenFolder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Passes the saved file's path, not a directory, to the native opener, then
                // closes; by then isCancel_ is true, so no prompt appears.
                NativeOSHelper.instance().asyncOpenFileOrURL(savePath_);
                close();
            }
        });
        FormData fd_btnOpenFolder = new FormData();
        fd_btnOpenFolder.bottom = new FormAttachment(100, -10);
        fd_btnOpenFolder.right = new FormAttachment(btnCancel, -10);
        btnOpenFolder.setLayoutData(fd_btnOpenFolder);
        btnOpenFolder.setText(Translations.getString("FileDownloadWindow.btnOpenFolder.text"));
        // Revealed only by the success branch of downloadCompleted.
        btnOpenFolder.setVisible(false);

        // Showing the shell is what starts the transfer, so callers must call load() and get true
        // before open().
        addListener(SWT.Show, new Listener() {
            public void handleEvent(Event event) {
                formShow();
            }
        });

        addListener(SWT.Close, new Listener() {
            public void handleEvent(Event event) {
                MessageBox msgBox = new MessageBox(FileDownloadWindow.this, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                msgBox.setMessage(Translations.getString("FileDownloadWindow.other.confirm"));
                // Confirmation is asked only while a download is active. YES sets the flag, so the
                // loop stops after its current read and downloadCompleted deletes the temp file.
                // NO vetoes the close through event.doit.
                if (!isCancel_.get()) {
                    if (msgBox.open() == SWT.YES) {
                        isCancel_.set(true);
                    } else {
                        event.doit = false;
                    }

                }
            }
        });
        CommandKeyListener.attachListener(this, false);
    }

    /**
     * <p>加载对话框，如果选择了保存路径，返回<b>true</b>
     * 如果没有选择保存路径（比如用户点击了取消按钮），返回<b>false</b></p>
     *
     * <p>注意只有返回true，并调用open()之后，下载才会真正开始</p>
     */
    public boolean load() {
        String orgFileName = nsPath_.getName();
        // The translated pattern receives the base name, the extension and the version. The base
        // is the name minus as many trailing characters as the extension's length, e.g. a name of
        // 10 characters with a 3-character extension gives the first 7.
        String saveFileName = String.format(Translations.getString("FileDownloadWindow.other.fileSaveName"),
                orgFileName.substring(0, orgFileName.length() - nsPath_.getExtension().length()),
                nsPath_.getExtension(),
                Long.toString(ver_));

        Preconditions.checkNotNull(saveFileName);

        FileDialog dialog = new FileDialog(this, SWT.SAVE | SWT.APPLICATION_MODAL);
        dialog.setFileName(saveFileName);
        // Makes the dialog itself ask before choosing an existing file, so an existing target is
        // later replaced without another prompt.
        dialog.setOverwrite(true);

        // A null result means the dialog was cancelled.
        savePath_ = dialog.open();
        if (savePath_ == null) {
            this.close();
            return false;
        }

        //在开始之前检查路径是否可写，显示窗口之前就提前检测
        if (!ensureCanWriteAndAlert()) {
            // Cleared so that formShow's null check fails if open() is called anyway.
            savePath_ = null;
            this.close();
            return false;
        }

        // The translated label texts act as prefixes; the bare file name and the full path are
        // appended to them.
        this.lblFilename.setText(this.lblFilename.getText()
                + new File(savePath_).getName());
        this.lblSaveLocation.setText(this.lblSaveLocation.getText()
                + new File(savePath_).getPath());
        // Arms the flag only after every check has passed, so the close prompt applies from here
        // on.
        isCancel_.set(false);
        return true;
    }

    private void formShow() {
        Preconditions.checkNotNull(savePath_, "must call load let user select save path before open");
        // Runs off the UI thread; every widget access from here goes through
        // GUIHelper.executeInUIThread.
        BackgroundExecutor.instance().submitNoExceptionCatch(new Runnable() {
            @Override
            public void run() {
                boolean hasError = false;
                try {
                    download();
                } catch (Exception e) {
                    hasError = true;
                    String errMsg;
                    if (e instanceof RequestException) {
                        RequestException ex = (RequestException) e;
                        // Only internal and unauthorized request errors become user messages. Any
                        // other RequestException is logged and rethrown, leaving errMsg unused.
                        if (ex.isInternalError()) {
                            errMsg = Translations.getString("FileDownloadWindow.other.failedToConnectServer");
                        } else if (ex.isUnthorized()) {
                            errMsg = Translations.getString("FileDownloadWindow.other.authFailed");
                        } else {
                            logger_.error("Uncaught exception", ex);
                            throw ex;
                        }
                    } else if (e instanceof RemoteException) {
                        RemoteException ex = (RemoteException) e;
                        if (logger_.isDebugEnabled()) {
                            logger_.debug("Can not establish connection to the server", ex);
                        }
                        errMsg = Translations.getString("FileDownloadWindow.other.failedToConnectServer");
                    } else if (e instanceof IOException) {
                        logger_.error(e);
                        errMsg = Translations.getString("FileDownloadWindow.other.fileIsDownloading");
                    } else {
                        logger_.error("Uncaught exception", e);
                        // Unrecognised exceptions are wrapped and rethrown; the finally block
                        // still cleans up the temp file first.
                        throw new FatalException(e);
                    }
                    Preconditions.checkNotNull(errMsg);
                    GUIHelper.executeInUIThread(FileDownloadWindow.this, new Runnable() {
                        @Override
                        public void run() {
                            // The window may already be disposed when the queued runnable finally
                            // executes on the UI thread.
                            if (isDisposed()) {
                                return;
                            }
                            MessageBox msgBox = new MessageBox(FileDownloadWindow.this);
                            msgBox.setMessage(errMsg);
                            msgBox.open();
                            close();
                        }
                    });

                } finally {
                    // Runs for success, handled errors and rethrown exceptions alike, so the temp
                    // file is always either promoted or deleted.
                    downloadCompleted(hasError);
                }
            }
        });
    }

    private void download() throws IOException {
        boolean acceptDeltaStream = false;

        NorravioRequestHelper.DownloadFileResult ret = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // Asks for the full stream from offset 0; no delta stream is accepted.
            ret = NorravioRequestHelper.downloadFile(nsPath_, 0, ver_, acceptDeltaStream, null);
            is = ret.stream;
            // Append mode; ensureCanWriteAndAlert removed any stale temp file beforehand, so the
            // file normally starts empty.
            fos = new FileOutputStream(getTmpPath(), true);
            long curPos = 0;
            byte[] buf = new byte[4096];
            int length = 0;
            long startMillis = System.currentTimeMillis();
            long curTimeMillis;
            long lastUpdateMillis = startMillis;
            // Stops at end of stream or once the cancel flag is seen; the flag is checked after
            // each read, so at most one extra buffer is read and dropped.
            while ((length = is.read(buf)) > 0 && !isCancel_.get()) {
                fos.write(buf, 0, length);
                curPos += length;

                curTimeMillis = System.currentTimeMillis();
                // toSeconds truncates, so an update needs at least 2 whole seconds since the last
                // one: 1999 ms gives 1 and is skipped, 2000 ms gives 2.
                if (TimeUnit.MILLISECONDS.toSeconds(curTimeMillis - lastUpdateMillis) > 1) {
                    lastUpdateMillis = curTimeMillis;
                    long elapsedMillis = lastUpdateMillis - startMillis;
                    // Multiplied before dividing in long arithmetic, e.g. 512000 of 2048000 bytes
                    // gives 51200000 / 2048000 = 25.
                    updateProgress((int)((curPos * 100) / size_), TimeUnit.MILLISECONDS.toSeconds(elapsedMillis));
                }
            }
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
        }
    }

    //根据已下载百分比和已用秒数估算剩余时间并更新界面
    private void updateProgress(final int value, long elapsedSeconds) {
        // A 0% value would divide by zero in the estimate below, and it carries no progress to
        // show anyway.
        if (value == 0) {
            return;
        }
        // Assumes a constant rate, e.g. 25% after 10 s gives 10 * 75 / 25 = 30 s remaining.
        long remainSeconds = (elapsedSeconds * (100 - value)) / value;
        String timeStr = null;
        if (remainSeconds <= 1) {
            timeStr = Translations.getString("FileDownloadWindow.other.downloadIsCompleting");
        } else {
            timeStr = Translations.getString("FileDownloadWindow.other.remaining") + BasicUtils.toShortFormatTime(remainSeconds);
        }
        final String tipString = String.format(Translations.getString("FileDownloadWindow.other.hasBeenDownloaded"),
                Integer.toString(value), timeStr);
        GUIHelper.executeInUIThread(this, new Runnable() {
            public void run() {
                if (isDisposed()) {
                    return;
                }
                // The bar keeps SWT's default 0–100 range, so the percentage is used directly as
                // the selection.
                progressBar.setSelection(value);
                lblDownloadstatus.setText(tipString);
                setText(tipString);
            }
        });
    }

    private void downloadCompleted(boolean hasError) {

        // The success branch runs only when the download neither failed nor was cancelled.
        if (!hasError && !isCancel_.get()) {

            // Marked as idle before the rename, so closing afterwards needs no confirmation.
            isCancel_.set(true);

            File file = new File(getTmpPath());
            try {
                // The existing target is deleted first because File.renameTo may fail onto an
                // existing file on some platforms.
                if (new File(savePath_).exists() && !new File(savePath_).delete())
                    throw new IOException("delete file failed");
                if (!file.renameTo(new File(savePath_)))
                    throw new IOException("rename file failed");
            } catch (IOException e) {
                logger_.info("file save failurd", e);
                GUIHelper.executeInUIThread(this, new Runnable() {
                    public void run() {
                        if (isDisposed()) {
                            return;
                        }
                        MessageBox msgBox = new MessageBox(FileDownloadWindow.this);
                        msgBox.setMessage(Translations.getString("FileDownloadWindow.other.fileSaveFailed"));
                        msgBox.open();
                        close();
                    }
                });
                return;
            }
            GUIHelper.executeInUIThread(this, new Runnable() {
                public void run() {
                    if (isDisposed()) {
                        return;
                    }
                    progressBar.setSelection(progressBar.getMaximum());
                    lblDownloadstatus.setText(Translations.getString("FileDownloadWindow.other.downloadCompleted"));
                    btnCancel.setText(Translations.getString("FileDownloadWindow.other.close"));
                    btnOpenFolder.setVisible(true);
                    setText(Translations
                            .getString("FileDownloadWindow.other.downloadCompleted"));
                }
            });

        } else
            IOUtils.deleteFileQuietly(getTmpPath());
    }

    /**
     * Runs in load() before the window is shown. It removes a leftover temp file and checks that
     * an existing target is writable, showing a message box and returning false on failure.
     */
    private boolean ensureCanWriteAndAlert() {
        File file = new File(getTmpPath());
        if (file.exists()) {
            try {
                file.delete();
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
                if (!file.canWrite())
                    throw new IOException("file can not be written");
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

    /**
     * An empty override lets this class extend Shell, which SWT otherwise rejects from subclasses.
     */
    @Override
    protected void checkSubclass() {
    }
}
