/*
 * Keeps the process-wide list of web-edited files and drives their uploads. Construction scans the
 * web edit temp directory, loading each readable manifest and deleting directories whose manifest
 * is missing, empty or unparsable. resumeWebEditFiles then queues every loaded file and starts the
 * upload thread. add records a new file, writes its manifest and registers its directory with a
 * WatchService. The watcher thread started by startWatchWebEditDir turns each modification of a
 * tracked file into an upload request, while add, remove and resumeWebEditFiles synchronize on the
 * instance.
 */
package norravio.client.helper.webedit;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.type.TypeReference;

public class WebEditFiles {
  private static final Logger logger_ = LogManager.getLogger(WebEditFiles.class);
  private final List<WebEditFileInfo> files_;
  private final WebEditUploadThread uploadThread_;
  private final Thread watchThread_;
  private final WatchService watcher_;
  /**
   * Maps each watch key to its registered directory, because events only carry a name relative to
   * it.
   */
  private final Map<WatchKey, Path> keys_;

  // Lazily initialized singleton holder.
  private static final class Holder {
    private static WebEditFiles instance_ = new WebEditFiles();
  }

  private WebEditFiles() {
    files_ = new ArrayList<>();
    // garbageCollect fills files_, so the list must exist first; a missing temp directory throws
    // FatalException and singleton creation fails.
    garbageCollect();
    uploadThread_ = new WebEditUploadThread();
    watchThread_ = new Thread(new Runnable() {
      @Override
      public void run() {
        processEvents();
      }
    }, "WebEdit_File_Watcher");
    // Daemon, so the blocking watch loop does not keep the JVM running.
    watchThread_.setDaemon(true);
    try {
      watcher_ = FileSystems.getDefault().newWatchService();
    } catch (IOException e) {
      throw new FatalException("Failed to create a watch service ", e);
    }
    keys_ = new HashMap<>();
  }

  private void garbageCollect() {
    File webEditDir = DirectoryUtils.NORRAVIO_WEBEDIT_TMP_DIR;
    if (!webEditDir.exists()) {
      throw new FatalException("Web edit dir does not exist");
    }

    for (File d : webEditDir.listFiles()) {
      File manifest = new File(d, WebEditFileInfo.MANIFEST_NAME);
      if (!manifest.exists() && new Date().getTime() - manifest.getParentFile().lastModified() > TimeUnit.DAYS
          .toMillis(1)) {
        logger_.info("Delete " + d.getAbsolutePath() + " as there is no web edit manifest");
        IOUtils.deleteDirQuietly(d);
      } else {
        String s = "";
        try {
          s = new String(Files.readAllBytes(manifest.toPath()), "UTF-8");
        } catch (IOException e) {
          logger_.info("Delete " + d.getAbsolutePath() + " as cannot read manifest");
          IOUtils.deleteDirQuietly(d);
        }
        if (Strings.isNullOrEmpty(s)) {
          logger_.info("Delete " + d.getAbsolutePath() + " as manifest is empty");
          IOUtils.deleteDirQuietly(d);
        } else {
          WebEditFileInfo info = null;
          try {
            // Parsing relies on the no-argument constructor and public fields of WebEditFileInfo.
            info = IOUtils.<WebEditFileInfo> fromJson(s, new TypeReference<WebEditFileInfo>()
            {});
          } catch (IOException e) {
            logger_.info("Delete " + d.getAbsolutePath()
                + " as cannot deserialize manifest.json to webEditInfo");
            IOUtils.deleteDirQuietly(d);
          }

          if (info != null) {
            files_.add(info);
          }
        }
      }
    }
  }

  /**
   * Matching ignores case, so C:\Edit\a.txt and c:\edit\A.TXT find the same entry; the first match
   * is returned, or null.
   */
  private WebEditFileInfo findInfo(String path) {
    for (WebEditFileInfo f : files_) {
      if (f.LocalPath.equalsIgnoreCase(path)) {
        return f;
      }
    }

    return null;
  }

  public static WebEditFiles instance() {
    return Holder.instance_;
  }

  /**
   * Any entry with the same path, compared without case, is replaced so a file is tracked once.
   * The manifest is written before the directory is watched. If registration fails the file stays
   * tracked, but the watcher does not report its edits.
   */
  public synchronized void add(String path, long timeUtc, NorravioRequestHelper.WebEditInfo info) {
    WebEditFileInfo wef = new WebEditFileInfo(path, timeUtc, info);
    removeFileInList(path);
    files_.add(wef);
    wef.write();
    try {
      File localFile = new File(path);
      File localDirectory = localFile.getParentFile();
      this.register(localDirectory.toPath());
    } catch (IOException e) {
      logger_.warn("Failed to register path to watch ", e);
    }
  }

  private void removeFileInList(String path) {
    for (int i = 0; i < files_.size(); ++i) {
      WebEditFileInfo f = files_.get(i);
      if (f.LocalPath.equalsIgnoreCase(path)) {
        files_.remove(i);
        return;
      }
    }
  }

  /**
   * Deletes the file's whole directory, including the edited file and its manifest.
   */
  public synchronized void remove(WebEditFileInfo info) {
    removeFileInList(info.LocalPath);
    info.deleteAll();
  }

  /**
   * The upload thread can be started only once, so a second call fails with
   * IllegalThreadStateException.
   */
  public synchronized void resumeWebEditFiles() {
    for (WebEditFileInfo wef : files_) {
      uploadThread_.add(wef);
    }

    uploadThread_.start();
  }

  /**
   * Wakes the upload thread waiting in uploadFile for the web edit window to finish.
   */
  public void markFileUploadFinish() {
    uploadThread_.markFileUploadFinish();
  }

  public void startWatchWebEditDir() {
    if (!watchThread_.isAlive()) {
      watchThread_.start();
    }
  }

  @SuppressWarnings("unchecked")
  static <T> WatchEvent<T> cast(WatchEvent<?> event) {
    return (WatchEvent<T>) event;
  }

  private void register(Path dir) throws IOException {
    WatchKey key = dir.register(watcher_,
        StandardWatchEventKinds.ENTRY_MODIFY);
    this.keys_.put(key, dir);
  }

  void processEvents() {
    while (true) {
      WatchKey key;
      try {
        // take blocks until a key is signalled; interruption ends this loop and the watcher
        // thread.
        key = watcher_.take();
      } catch (InterruptedException x) {
        logger_.warn("Failed to retrieve watch key ", x);
        return;
      }

      Path dir = keys_.get(key);
      if (dir == null) {
        continue;
      }

      for (WatchEvent<?> event : key.pollEvents()) {
        WatchEvent.Kind<?> kind = event.kind();

        if (kind == StandardWatchEventKinds.OVERFLOW) {
          continue;
        }

        WatchEvent<Path> ev = cast(event);
        Path name = ev.context();
        // The context is a name relative to the watched directory; resolving it gives the full
        // path findInfo compares.
        Path child = dir.resolve(name);

        if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
          File file = child.toFile();
          // Modifications reported for subdirectories are ignored.
          if (file.isFile()) {
            WebEditFileInfo fileInfo = findInfo(file.getAbsolutePath());
            if (fileInfo != null) {
              uploadThread_.add(fileInfo);
            }
          }
        }
      }

      // reset is needed to receive further events for this key; an invalid key means its directory
      // is gone, so its mapping is dropped.
      boolean valid = key.reset();
      if (!valid) {
        keys_.remove(key);
      }
    }
  }
}
