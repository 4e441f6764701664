/*
 * Runs a daemon thread that, about once a second, takes the next due entry from a
 * WebEditPendingQueue and acts on its file. A file whose modification time matches the last sync
 * is only unlocked on the server, and dropped after five days untouched. A changed file is locked
 * locally, copied to a snapshot and handed to the GUI web edit window, and the thread blocks until
 * markFileUploadFinish is called. Lock failures and request or remote exceptions put the entry
 * back with a fifteen-second delay. Queue access synchronizes on the queue because add also runs
 * on the watcher thread.
 */
package norravio.client.helper.webedit;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import norravio.client.common.DirectoryUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.RemoteException;
import norravio.client.connection.RequestException;
import norravio.client.gui.NorravioGUI;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

public class WebEditUploadThread {

  private static final Logger logger_ = Logger.getLogger(WebEditUploadThread.class);

  private static final String THREAD_NAME = "WebEditUploadThread";
  private final Thread uploadTherad_;
  private final WebEditPendingQueue<WebEditFileInfo> queue;
  private final Object uploadDone = new Object();

  public WebEditUploadThread() {

    uploadTherad_ = new Thread(new Runnable() {

      @Override
      public void run() {
        while (true) {
          executeCommand();
          try {
            // Interruption only shortens the one-second pause between polls.
            Thread.sleep(1000);
          } catch (InterruptedException e) {
          }
        }
      }
    });

    uploadTherad_.setName(THREAD_NAME);
    uploadTherad_.setDaemon(true);
    queue = new WebEditPendingQueue<>();
  }

  private void executeCommand() {
    WebEditFileInfo info = null;
    try {
      synchronized (queue) {
        // The queue lock is held only while taking the entry, not during the upload.
        info = queue.removeExpiredCommand();
      }

      if (info != null) {
        File file = new File(info.LocalPath);
        if (file.exists()) {
          long lastMTimeTicks = file.lastModified();
          if (lastMTimeTicks == info.LastSyncTimeUtcTicks) {
            // The file has already been uploaded. Release the lock on server.
            // Regard a file not modified for 5 days as expired and GC it
            if (info.lockedOnServer) {
              NorravioRequestHelper.unlockFileForWebEdit(info.Info);
              info.lockedOnServer = false;
              info.write();
            }
            Date now = new Date();
            long expireTimeSpan = TimeUnit.DAYS.toMillis(5);
            // A file last modified five days and one millisecond ago exceeds 432000000 ms, so its
            // entry and directory are removed.
            if (now.getTime() - lastMTimeTicks > expireTimeSpan) {
              logger_.info("Garbage collect " + info.LocalPath);
              WebEditFiles.instance().remove(info);
            }
          } else if (uploadFile(info)) {
            uploadCompleted(info, lastMTimeTicks);
          } else {
            // Not all files can be locked successfully
            synchronized (queue) {
              queue.addWithDelay(info);
            }
          }
        } else {
          logger_.warn(String.format("The web edit file %s got deleted before upload", info.LocalPath));
          if (info.lockedOnServer) {
            NorravioRequestHelper.unlockFileForWebEdit(info.Info);
            info.lockedOnServer = false;
          }
          // No manifest write is needed because remove deletes the directory holding it.
          WebEditFiles.instance().remove(info);
        }
        // Clearing info marks the entry handled, so the finally block requeues it only when a
        // request or remote exception escaped above.
        info = null;
      }
    } catch (RequestException e) {
      logger_.warn("Request exception", e);
    } catch (RemoteException e) {
      logger_.warn("Remote exception", e);
    } finally {
      if (info != null) {
        if (logger_.isDebugEnabled()) {
          logger_.debug(String.format("Retry upload file %s in sandbox %s later",
              info.Info.path, info.Info.sandboxId));
        }
        synchronized (queue) {
          queue.addWithDelay(info);
        }
      }
    }
  }

  private void uploadCompleted(WebEditFileInfo fileInfo, long lastMTimeTicks) {
    if (fileInfo.lockedOnServer) {
      NorravioRequestHelper.unlockFileForWebEdit(fileInfo.Info);
      // The stored time was read before uploading, so an edit after the snapshot leaves a newer
      // modification time and is uploaded when next processed.
      fileInfo.LastSyncTimeUtcTicks = lastMTimeTicks;
      fileInfo.lockedOnServer = false;
      fileInfo.write();
    } else {
      fileInfo.LastSyncTimeUtcTicks = lastMTimeTicks;
      fileInfo.write();
    }
  }

  private File snapshotFile(FileChannel src) throws IOException {
    File snapShot;
    try {
      snapShot = File.createTempFile("webedit", "snapshot", DirectoryUtils.NORRAVIO_WEBEDIT_TMP_DIR);
    } catch (IOException e) {
      throw new FatalException("Cannot create the temporary file ", e);
    }
    try (FileOutputStream fos = new FileOutputStream(snapShot)) {
      long size = src.size();
      long copied = src.transferTo(0, size, Channels.newChannel(fos));
      // transferTo may copy fewer bytes than asked; a short copy becomes an IOException, which
      // uploadFile handles like a lock failure.
      if (copied != size) {
        throw new IOException("Size is " + size + "while only " + copied + "bytes are copied");
      }
    }
    return snapShot;
  }

  private boolean uploadFile(WebEditFileInfo fileInfo) {
    Preconditions.checkNotNull(fileInfo);
    String tempPath = fileInfo.LocalPath;
    try (RandomAccessFile raf = new RandomAccessFile(tempPath, "rw")) {
      FileChannel fc = raf.getChannel();
      // tryLock returns null when another program holds a lock on the file; the server lock is
      // then attempted and the upload deferred.
      FileLock flock = fc.tryLock();
      if (flock == null) {
        try {
          if (fileInfo.shouldLock()) {
            NorravioRequestHelper.lockFileForWebEdit(fileInfo.Info);
            fileInfo.lockedOnServer = true;
            fileInfo.write();
          }
        } catch (Exception e) {
          // It is possible we will not perform locking on server side
          fileInfo.shouldLockOnServer = false;
          logger_.warn("Cannot lock " + fileInfo.LocalPath, e);
        }
        return false;
      }

      // The local lock is held while copying and until the window finishes, and is released when
      // try-with-resources closes the file.
      File snapshot = snapshotFile(fc);
      // The window is opened while holding uploadDone, so a markFileUploadFinish call from another
      // thread blocks until wait releases the monitor and cannot notify before this thread waits.
      synchronized (uploadDone) {
        NorravioGUI.instance().asyncOpenWebEditWindow(fileInfo, snapshot.getAbsolutePath());
        try {
          uploadDone.wait();
        } catch (InterruptedException e) {
        }
      }
    } catch (IOException e) {
      // Opening or copying failed, so this takes the same server-lock path as a held local lock.
      try {
        if (fileInfo.shouldLock()) {
          NorravioRequestHelper.lockFileForWebEdit(fileInfo.Info);
          fileInfo.lockedOnServer = true;
          fileInfo.write();
        }
      } catch (Exception e1) {
        // It is possible we will not perform locking on server side
        fileInfo.shouldLockOnServer = false;
        logger_.warn("Cannot lock " + fileInfo.LocalPath, e1);
      }
      return false;
    }
    return true;
  }

  public void add(WebEditFileInfo info) {
    synchronized (queue) {
      // Skipping paths already queued keeps repeated modify events from stacking uploads.
      if (!queue.exist(info)) {
        queue.addNoDelay(info);
      }
    }
  }

  public void start() {
    uploadTherad_.start();
  }

  /**
   * notifyAll wakes the thread waiting in uploadFile; a call made while no thread waits has no
   * effect.
   */
  public void markFileUploadFinish() {
    synchronized (uploadDone) {
      uploadDone.notifyAll();
    }
  }
}
