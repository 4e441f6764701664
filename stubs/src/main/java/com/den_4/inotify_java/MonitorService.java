// Stands in for inotify-java's MonitorService (no registry serves the library): Linux inotify(7)
// through JNA. A reader thread queues the kernel's events, a dispatcher thread hands each one to the
// listeners of its watch descriptor.
package com.den_4.inotify_java;

import com.den_4.inotify_java.enums.Event;
import com.den_4.inotify_java.enums.EventModifier;
import com.den_4.inotify_java.enums.WatchModifier;
import com.den_4.inotify_java.exceptions.InotifyException;
import com.den_4.inotify_java.exceptions.InvalidWatchDescriptorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadFactory;

public class MonitorService {
  private static final int IN_CLOEXEC = 0x80000;
  private static final int EINTR = 4;
  // file names are bytes: read them as java.io.File does
  private static final Charset FILE_NAMES = Charset.forName(
      System.getProperty("sun.jnu.encoding", Charset.defaultCharset().name()));

  interface LibC extends Library {
    int inotify_init1(int flags);

    int inotify_add_watch(int fd, byte[] path, int mask);

    int inotify_rm_watch(int fd, int wd);

    NativeLong read(int fd, byte[] buf, NativeLong count);
  }

  private record Raw(int wd, int mask, String name) {
  }

  private final LibC libc_;
  private final int fd_;
  private final BlockingQueue<Raw> queue_;
  private final Map<Integer, Set<InotifyEventListener>> listeners_ = new ConcurrentHashMap<>();
  // guarded by this
  private final Map<Integer, String> paths_ = new HashMap<>();
  private final Map<String, Integer> wds_ = new HashMap<>();
  // statistics in nanoseconds, -1 until measured; guarded by this
  private long lastArrival_ = Long.MIN_VALUE;
  private long minInterarrival_ = -1;
  private long maxInterarrival_ = -1;
  private long minService_ = -1;
  private long maxService_ = -1;

  /** queueSize: events held between the reader and the listeners; more are dropped and reported. */
  public MonitorService(int queueSize, ThreadFactory factory) throws InotifyException {
    try {
      libc_ = Native.load("c", LibC.class);
    } catch (LinkageError e) {
      throw new InotifyException("Can not reach the C library through JNA", e);
    }
    fd_ = libc_.inotify_init1(IN_CLOEXEC);
    if (fd_ < 0) {
      throw new InotifyException("inotify_init1 failed, errno " + Native.getLastError());
    }
    queue_ = new ArrayBlockingQueue<>(queueSize);
    factory.newThread(this::readEvents).start();
    factory.newThread(this::dispatchEvents).start();
  }

  public int addWatch(String path, WatchModifier[] modifiers, Event[] events)
      throws InotifyException {
    int mask = 0;
    for (WatchModifier m : modifiers) {
      mask |= m.mask();
    }
    for (Event e : events) {
      mask |= e.mask();
    }
    byte[] bytes = path.getBytes(FILE_NAMES);
    byte[] cPath = Arrays.copyOf(bytes, bytes.length + 1);
    synchronized (this) {
      int wd = libc_.inotify_add_watch(fd_, cPath, mask);
      if (wd < 0) {
        throw new InotifyException("Can not watch " + path + ", errno " + Native.getLastError());
      }
      // the same directory (inode) keeps its descriptor, perhaps under a new path
      String old = paths_.put(wd, path);
      if (old != null) {
        wds_.remove(old, wd);
      }
      wds_.put(path, wd);
      return wd;
    }
  }

  public void addListener(int wd, InotifyEventListener listener) {
    listeners_.computeIfAbsent(wd, k -> new CopyOnWriteArraySet<>()).add(listener);
  }

  /**
   * Asks the kernel to drop the watch; its listeners still get the IN_IGNORED event that follows.
   * @return false if the kernel no longer held it
   */
  public synchronized boolean removeWatch(int wd) throws InvalidWatchDescriptorException {
    String path = paths_.get(wd);
    if (path == null) {
      throw new InvalidWatchDescriptorException("No watch has descriptor " + wd);
    }
    wds_.remove(path, wd);
    return libc_.inotify_rm_watch(fd_, wd) == 0;
  }

  public synchronized String getPath(int wd) {
    return paths_.get(wd);
  }

  /** @return -1 if no watch has this path */
  public synchronized int getWatchDescriptor(String path) {
    Integer wd = wds_.get(path);
    return wd == null ? -1 : wd;
  }

  public synchronized long getMaxServiceTime() {
    return maxService_;
  }

  public synchronized long getMinServiceTime() {
    return minService_;
  }

  public synchronized long getMaxInterarrivalTime() {
    return maxInterarrival_;
  }

  public synchronized long getMinInterarrivalTime() {
    return minInterarrival_;
  }

  private void readEvents() {
    byte[] buf = new byte[64 * 1024];
    while (true) {
      int n = libc_.read(fd_, buf, new NativeLong(buf.length)).intValue();
      if (n < 0) {
        int errno = Native.getLastError();
        if (errno == EINTR) {
          continue;
        }
        throw new IllegalStateException("Reading inotify events failed, errno " + errno);
      }
      // struct inotify_event { int wd; uint32_t mask, cookie, len; char name[len]; }
      ByteBuffer in = ByteBuffer.wrap(buf, 0, n).order(ByteOrder.nativeOrder());
      while (in.hasRemaining()) {
        int wd = in.getInt();
        int mask = in.getInt();
        in.getInt();
        int len = in.getInt();
        int start = in.position();
        int end = start;
        while (end < start + len && buf[end] != 0) {
          end++;
        }
        in.position(start + len);
        arrived();
        if ((mask & EventModifier.Queue_Overflow.mask()) != 0) {
          reportQueueFull(-1);
        } else if (!queue_.offer(new Raw(wd, mask,
            len == 0 ? null : new String(buf, start, end - start, FILE_NAMES)))) {
          reportQueueFull(wd);
        }
      }
    }
  }

  /** wd -1: the kernel's queue overflowed, so every listener hears of it. */
  private void reportQueueFull(int wd) {
    Set<InotifyEventListener> targets = new LinkedHashSet<>();
    for (Map.Entry<Integer, Set<InotifyEventListener>> e : listeners_.entrySet()) {
      if (wd == -1 || e.getKey() == wd) {
        targets.addAll(e.getValue());
      }
    }
    for (InotifyEventListener l : targets) {
      l.queueFull(new EventQueueFull(wd));
    }
  }

  private void dispatchEvents() {
    while (true) {
      Raw raw;
      try {
        raw = queue_.take();
      } catch (InterruptedException e) {
        return;
      }
      long start = System.nanoTime();
      String path = null;
      synchronized (this) {
        String dir = paths_.get(raw.wd());
        if (dir != null && raw.name() != null) {
          path = new File(dir, raw.name()).getPath();
        }
      }
      InotifyEvent event = new InotifyEvent(raw.wd(), raw.mask(), path);
      for (InotifyEventListener l : listeners_.getOrDefault(raw.wd(), Set.of())) {
        l.filesystemEventOccurred(event);
      }
      if (event.isIgnored()) {
        // the watch is gone for good, by removeWatch or with its directory
        synchronized (this) {
          String old = paths_.remove(raw.wd());
          if (old != null) {
            wds_.remove(old, raw.wd());
          }
        }
        listeners_.remove(raw.wd());
      }
      served(System.nanoTime() - start);
    }
  }

  private synchronized void arrived() {
    long now = System.nanoTime();
    if (lastArrival_ != Long.MIN_VALUE) {
      long gap = now - lastArrival_;
      minInterarrival_ = minInterarrival_ < 0 ? gap : Math.min(minInterarrival_, gap);
      maxInterarrival_ = Math.max(maxInterarrival_, gap);
    }
    lastArrival_ = now;
  }

  private synchronized void served(long time) {
    minService_ = minService_ < 0 ? time : Math.min(minService_, time);
    maxService_ = Math.max(maxService_, time);
  }
}
