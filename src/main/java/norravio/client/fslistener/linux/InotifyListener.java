/*
 * Watches directory trees through Linux inotify by placing one watch on every real subdirectory of
 * each root and passing each event's path and directory flag to a FileSystemEventConsumer. The
 * inner Listener runs on the monitor's callback threads and extends the trees as directories are
 * created or moved in. It also drops the watches under a directory that is moved away. Roots can
 * be registered before or after start, which may be called once: roots known at start are watched
 * then, and later roots are watched at once.
 */
package norravio.client.fslistener.linux;

import com.den_4.inotify_java.EventQueueFull;
import com.den_4.inotify_java.InotifyEvent;
import com.den_4.inotify_java.InotifyEventListener;
import com.den_4.inotify_java.MonitorService;
import com.den_4.inotify_java.enums.Event;
import com.den_4.inotify_java.enums.EventModifier;
import com.den_4.inotify_java.enums.WatchModifier;
import com.den_4.inotify_java.exceptions.InotifyException;
import com.den_4.inotify_java.exceptions.InvalidWatchDescriptorException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ThreadFactory;

import net.jcip.annotations.GuardedBy;

import norravio.client.common.DirectoryUtils;
import norravio.client.common.LogUtil;
import norravio.client.common.exceptions.FatalException;
import norravio.client.common.exceptions.ServerException;
import norravio.client.context.UpstreamCheckPoint;
import norravio.client.fslistener.FileSystemEventConsumer;
import norravio.client.fslistener.FileSystemEventListener;

import org.apache.log4j.Logger;

public final class InotifyListener implements FileSystemEventListener {
  private static final Logger logger_ = Logger.getLogger(InotifyListener.class);
  /**
   * Subdirectories need only content events; a deleted or moved subdirectory is still reported
   * through its parent's Delete or Moved event.
   */
  private static final Event[] nonRootEvents_ = new Event[] { Event.Close_Write, Event.Create,
      Event.Delete, Event.Moved };
  /**
   * Only roots ask for Move_Self and Delete_Self, since no watched parent would report a root
   * itself vanishing.
   */
  private static final Event[] rootEvents_ = new Event[] { Event.Close_Write, Event.Create,
      Event.Delete, Event.Moved, Event.Move_Self, Event.Delete_Self };
  /**
   * Symlinks are not followed and only directories can be watched, matching the filter in
   * watchDirsRecursively.
   */
  private static final WatchModifier[] watchSettings_ = new WatchModifier[] {
      WatchModifier.No_Dereference_Symlinks, WatchModifier.Only_Directories };
  private final MonitorService monitor_;
  private final Listener listener_;

  @GuardedBy("this")
  private boolean bStarted_;
  /**
   * All root directories to watch, both those passed to start and those added later.
   */
  @GuardedBy("this")
  private final List<File> rootDirs_ = Lists.newArrayList();

  private class Listener implements InotifyEventListener {
    private final FileSystemEventConsumer consumer_;
    /** The directories watched, to find the watches under a directory that is moved away. */
    private final Set<String> watchedDirs_ = new ConcurrentSkipListSet<String>();

    public Listener(MonitorService monitor, FileSystemEventConsumer consumer) {
      consumer_ = consumer;
    }

    /**
     * Handles one event: it keeps the watch set in step with the tree, then always forwards the
     * path to the consumer.
     */
    public void filesystemEventOccurred(InotifyEvent e) {
      String absolutePath = e.getContextualName();
      boolean isDir = e.aboutDirectory();
      if (absolutePath == null) {
        // With no contextual name, the path falls back to the one registered for the source watch
        // descriptor, and the event is treated as one about a directory.
        absolutePath = monitor_.getPath(e.getSource());
        logger_.debug("Event on " + absolutePath + " occurs, and isDir is " + isDir);
        isDir = true;
      }
      File filePath = new File(absolutePath);
      int eventMask = e.getMask();
      if (logger_.isTraceEnabled()) {
        logger_.trace("On path " + absolutePath +
            " events are fired : " + Arrays.toString(Event.maskToEvents(e.getMask())) +
            " event modifier : " + Arrays.toString(EventModifier.maskToEventModifiers(eventMask)));
      }
      if (e.isCreate() || (e.isMoved() && e.aboutDirectory()) && !e.isIgnored() && !e.isUnmounted()) {
        if (e.isMovedFrom()) {
          // a moved from event means that the watched directory is going to be
          // removed, so are the watches of its subdirectories
          for (String dir : watchedDirs_) {
            // Visits only the watched entries that DirectoryUtils.isDescendant places under the
            // moved path; all others keep their watch.
            if (!DirectoryUtils.isDescendant(filePath, new File(dir), true)) {
              continue;
            }
            watchedDirs_.remove(dir);
            int wd = monitor_.getWatchDescriptor(dir);
            // A -1 descriptor means the monitor no longer knows the path, so only the set entry is
            // dropped.
            if (wd != -1) {
              if (logger_.isTraceEnabled()) {
                logger_.trace(dir + " is moved, so remove the watch");
              }
              try {
                if (!monitor_.removeWatch(wd)) {
                  logger_.error("On path " + dir +
                      " events are fired : " + Arrays.toString(Event.maskToEvents(e.getMask())) +
                      " event modifier : " + Arrays.toString(EventModifier.maskToEventModifiers(eventMask))
                      + " but we can not remove the watch");
                }
              } catch (InvalidWatchDescriptorException ex) {
                // An invalid descriptor here is treated as a broken state and propagates out of
                // the callback.
                throw new ServerException("unexpected exception", ex);
              }
            }
          }
        } else if (filePath.isDirectory()) {
          // A new or moved-in directory may already hold subdirectories, so the whole subtree is
          // walked and watched as non-root.
          watchDirsRecursively(filePath, false, monitor_, this);
        }
      }

      if (e.isIgnored()) {
        // An ignored event follows the kernel dropping a watch, so its path leaves the set to
        // match.
        watchedDirs_.remove(absolutePath);
        if (logger_.isTraceEnabled()) {
          logger_.trace("The watch on " + absolutePath + " is removed automatically");
        }
      }
      // The consumer receives every event, including ignored and moved-from ones.
      consumer_.consume(filePath, isDir);
    }

    public void queueFull(EventQueueFull e) {
      // The event source is the watch descriptor whose queue overflowed; the overflow is only
      // logged, with the monitor's timing figures.
      int wd = (Integer) e.getSource();
      String path = monitor_.getPath(wd);
      if (path != null) {
        logger_.warn("Queue of " + path + " is overflowed");
      } else {
        logger_.warn("Queue is overflowed for unknown path");
      }
      logger_.warn("Max Service Time : " + monitor_.getMaxServiceTime() + " min service time : "
          + monitor_.getMinServiceTime());
      logger_.warn("Max interarrival time : " + monitor_.getMaxInterarrivalTime()
          + " min interarrival time :" + monitor_.getMinInterarrivalTime());
    }
  }

  public InotifyListener(FileSystemEventConsumer consumer) {
    // Any throwable escaping a listener thread ends the whole process with exit code -1.
    Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {

      @Override
      public void uncaughtException(Thread t, Throwable e) {
        logger_.error(LogUtil.throwableToString("The listener thread quits because of ", e));
        System.exit(-1);
      }
    };
    // Daemon threads do not keep the JVM alive on their own.
    ThreadFactory factory = new ThreadFactoryBuilder()
        .setDaemon(true)
        .setNameFormat("FsEventListner-%d")
        .setUncaughtExceptionHandler(handler)
        .build();
    try {
      monitor_ = new MonitorService(16384, factory);
    } catch (InotifyException ex) {
      throw new FatalException("Can not initialize the inotify subsystem", ex);
    }
    listener_ = new Listener(monitor_, consumer);
  }

  /**
   * Depth-first: it watches dir first, then recurses into each qualifying child. If a watch cannot
   * be added, it logs and skips that directory's entire subtree.
   */
  private static void watchDirsRecursively(File dir, boolean isRoot, MonitorService monitor,
      Listener listener) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Add a new watch for directory " + dir);
    }
    String absPath = dir.getAbsolutePath();
    try {
      int wd = monitor.addWatch(absPath, watchSettings_, isRoot ? rootEvents_ : nonRootEvents_);
      // The listener is attached per descriptor, and the path is recorded so a later move can find
      // this watch.
      monitor.addListener(wd, listener);
      listener.watchedDirs_.add(absPath);
    } catch (InotifyException ex) {
      logger_.warn(LogUtil.throwableToString(ex));
      return;
    }

    FileFilter filter = new FileFilter() {

      @Override
      public boolean accept(File pathname) {
        if (!pathname.isDirectory()) {
          return false;
        }
        try {
          // exclude symbolic links and paths with . or ..
          if (pathname.getCanonicalPath().equals(pathname.getAbsolutePath())) {
            return true;
          }
          return false;
        } catch (IOException e) {
          logger_.info("Exception when we try to get the canonical path of " + pathname, e);
          return false;
        }
      }

    };
    File[] subDirs = dir.listFiles(filter);
    // listFiles returns null on an I/O error or if dir is no longer a directory; the walk then
    // stops at this level.
    if (subDirs == null) {
      return;
    }
    for (File file : subDirs) {
      watchDirsRecursively(file, false, monitor, listener);
    }
  }

  @Override
  public synchronized void start(Map<File, UpstreamCheckPoint> pathCheckPoints) {
    // A second call throws IllegalStateException.
    Preconditions.checkState(!bStarted_, "The listener has been started");
    bStarted_ = true;
    // Roots added earlier through rootReadyToWatch stay in the list and are watched in the loop
    // too.
    rootDirs_.addAll(pathCheckPoints.keySet());
    for (File o : rootDirs_) {
      watchDirsRecursively(o, true, monitor_, listener_);
    }
  }

  @Override
  public void rootReadyToWatch(File root) {
    // A root equal to a known one is a no-op. One nested in, or containing, a known root fails
    // checkArgument: with /data known, both /data/x and / are rejected.
    for (File o : rootDirs_) {
      if (o.equals(root)) {
        return;
      }
      Preconditions.checkArgument(!DirectoryUtils.isDescendant(root, o, true), "%s vs %s", root, o);
      Preconditions.checkArgument(!DirectoryUtils.isDescendant(o, root, true), "%s vs %s", o, root);
    }
    rootDirs_.add(root);
    // Before start the root is only recorded, and start watches it later.
    if (bStarted_) {
      watchDirsRecursively(root, true, monitor_, listener_);
    }
  }

  @Override
  public void removeWatchedRoot(File root) {
    // Only the list entry goes, so the same root can later be added again by rootReadyToWatch.
    rootDirs_.remove(root);
  }

  @Override
  public boolean needUpstreamRootScan(File root) {
    // Returns true for every root, so an upstream scan is always requested.
    return true;
  }
}
