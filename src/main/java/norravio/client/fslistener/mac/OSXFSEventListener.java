/*
 * Receives file-change notifications from a local daemon over a TCP socket on its own daemon
 * thread and passes each changed path to the consumer if it lies under a registered root
 * directory. The constructor builds the thread and start() runs it. run() connects lazily, reads
 * one length-prefixed message per iteration and reconnects after any IOException. Roots live in a
 * sorted immutable list behind an AtomicReference: addRoot and removeRoot swap in a new list with
 * compare-and-set, and the listener thread reads a snapshot without locking.
 */
package norravio.client.fslistener.mac;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.UnsignedBytes;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import norravio.client.common.DirectoryUtils;
import norravio.client.common.LogUtil;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.fslistener.FileSystemEventConsumer;

import org.apache.log4j.Logger;

public class OSXFSEventListener implements Runnable {
  private static final Logger logger_ = Logger
      .getLogger(OSXFSEventListener.class);

  /**
   * Kept sorted by DirectoryUtils.PATH_COMPARATOR so run() can stop scanning early; the list is
   * replaced whole and never mutated in place.
   */
  private final AtomicReference<ImmutableList<File>> rootDirs_ = new AtomicReference<ImmutableList<File>>(
      ImmutableList.<File> of());

  private final FileSystemEventConsumer consumer_;

  private Thread thread_;

  private final int FSE_SERVER_PORT = 10127;

  public OSXFSEventListener(FileSystemEventConsumer consumer) {
    this.consumer_ = consumer;

    // A FatalException from connectToFSEDaemon is not an IOException, so it escapes run() and
    // reaches this handler, which logs it and terminates the whole process.
    Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        logger_.fatal(LogUtil.throwableToString(
            "The listener thread quits because of ", e));
        System.exit(-1);
      }
    };

    // A daemon thread does not keep the JVM alive on its own.
    ThreadFactory factory = new ThreadFactoryBuilder()
        .setDaemon(true)
        .setNameFormat("FSEventListener-%d")
        .setUncaughtExceptionHandler(handler)
        .build();

    thread_ = factory.newThread(this);
  }

  public void start() {
    this.thread_.start();
  }

  /**
   * Makes at most five attempts with a five-second pause after each failure, about 25 seconds in
   * total, before giving up with FatalException.
   */
  private Socket connectToFSEDaemon() {
    int retryTimes = 0;
    while (retryTimes++ < 5) {
      try {
        Socket sock = new Socket("127.0.0.1", FSE_SERVER_PORT);
        // A timeout of zero makes reads block until data arrives or the connection fails.
        sock.setSoTimeout(0);
        return sock;
      } catch (IOException e) {
        // Retry
        try {
          Thread.sleep(TimeUnit.SECONDS.toMillis(5));
        } catch (InterruptedException e1) {
        }
      }
    }
    throw new FatalException("Can not establish the connection to FSE Daemon");
  }

  @Override
  public void run() {
    Socket sock = null;
    InputStream is = null;
    byte[] head = new byte[4];
    while (!Thread.interrupted()) {
      try {
        if (sock == null) {
          sock = connectToFSEDaemon();
          is = new BufferedInputStream(sock.getInputStream());
        }
        Preconditions.checkNotNull(is, "It should not be null");

        // Read: 16 bit length + 8 bit directory flag
        int n = ByteStreams.read(is, head, 0, 3);
        if (n != 3) {
          throw new EOFException("The connection to FSE daemon is broken"
              + " since we ony receive " + n + " bytes for " + "the header,"
              + " while we expect 3 bytes as the header");
        }
        // Read the other portion by decoded length value
        int hi = UnsignedBytes.toInt(head[0]);
        int lo = UnsignedBytes.toInt(head[1]);
        // The first two bytes are a big-endian total length. For example, header bytes 0x00 0x10
        // give 16, so 13 body bytes follow the 3-byte header.
        int length = (hi << 8) + lo;
        byte[] bytes = new byte[length - 3]; // length includes head's length
        n = ByteStreams.read(is, bytes, 0, bytes.length);
        if (n != bytes.length) {
          throw new EOFException("we expect to read " + bytes.length
              + " bytes while only get " + n + " bytes");
        }
        File absPath = new File(StringUtils.utf8BytesToString(bytes));
        // The third header byte is 1 for a directory; any other value is treated as a file.
        boolean isDir = head[2] == 1;
        ImmutableList<File> rootDirs = rootDirs_.get();
        // Iterates one snapshot of the roots, so concurrent addRoot or removeRoot calls affect
        // only later messages.
        for (File rootDir : rootDirs) {
          if (DirectoryUtils.isDescendant(rootDir, absPath, true)) {
            consumer_.consume(absPath, isDir);
          } else
            if (DirectoryUtils.PATH_COMPARATOR.compare(rootDir, absPath) > 0) {
              break;
            }
        }
      } catch (IOException e) {
        // If there is any IOException (including EOFException), we will
        // close the connection and retry to establish a new one.
        logger_.warn(e);
        try {
          // Dropping the socket and pausing makes the next iteration reconnect through
          // connectToFSEDaemon.
          sock.close();
          Thread.sleep((int) TimeUnit.SECONDS.toMillis(5));
        } catch (IOException e1) {
          logger_.warn(e1);
        } catch (InterruptedException e2) {
        }
        sock = null;
      }
    }
  }

  public void addRoot(File newRoot) {
    ImmutableList<File> expect, update;
    // Retries until no other thread replaced the list between the read and the compare-and-set, so
    // concurrent additions are not lost.
    do {
      expect = rootDirs_.get();
      for (File o : expect) {
        // Both directions are checked, so a new root is rejected when isDescendant relates it to
        // any existing root either way.
        Preconditions.checkArgument(!DirectoryUtils.isDescendant(newRoot, o, true),
            "%s vs %s", newRoot, o);
        Preconditions.checkArgument(!DirectoryUtils.isDescendant(o, newRoot, true),
            "%s vs %s", o, newRoot);
      }
      List<File> tmp = Lists.newArrayList(expect);
      tmp.add(newRoot);
      Collections.sort(tmp, DirectoryUtils.PATH_COMPARATOR);
      update = ImmutableList.copyOf(tmp);
    } while (!rootDirs_.compareAndSet(expect, update));
  }

  public void removeRoot(File oldRoot) {
    ImmutableList<File> expect, update;
    do {
      expect = rootDirs_.get();
      List<File> tmp = Lists.newArrayList(expect);
      // Removal uses File.equals; if the root is absent, the list is swapped for an equal copy.
      tmp.remove(oldRoot);
      Collections.sort(tmp, DirectoryUtils.PATH_COMPARATOR);
      update = ImmutableList.copyOf(tmp);
    } while (!rootDirs_.compareAndSet(expect, update));
  }

  public boolean isStart() {
    // Stays false until start() is called and becomes false again once run() exits.
    return thread_.isAlive();
  }
}
