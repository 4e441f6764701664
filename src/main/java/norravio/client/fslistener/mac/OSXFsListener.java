/*
 * Watches filesystem roots through a local cocoa server reached over a Unix domain socket. start
 * registers the roots and launches a receiver thread that sends one start_monitor_fsevents
 * request, waits for the monitoring_fsevents reply, then keeps reading commands from that
 * connection, turning event and checkpoint lines into PreambleTasks in a BigQueue. A second thread
 * runs those tasks one at a time and starts only once every known root is reported ready. Later
 * adds and removes each use a fresh connection, and the per-root flags in roots_ decide whether a
 * full upstream scan is needed.
 */
package norravio.client.fslistener.mac;

import com.etsy.net.UnixDomainSocketClient;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import norravio.client.common.ConfigManager;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.context.UpstreamCheckPoint;
import norravio.client.fslistener.FileSystemEventListener;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class OSXFsListener implements FileSystemEventListener {

  private static final Logger logger_ = LogManager.getLogger(OSXFsListener.class);

  private static final class MonitoredRoot {

    /**
     * Checkpoint sent for this root in the start request; when null the request sends "0" instead.
     */
    final AtomicReference<String> initCheckPoint_ = new AtomicReference<>();
    /**
     * Set by rootReadyToWatch; the task thread starts only when this is true for every root.
     */
    final AtomicBoolean readyToReceiveEvents_ = new AtomicBoolean();
    /**
     * Starts true and is cleared only by start for a valid checkpoint; it is set again when the
     * server does not monitor the root, reports its checkpoint missing, or the root is added
     * later.
     */
    final AtomicBoolean needUpstreamScan_ = new AtomicBoolean(true);
    // 最近一次收到的 checkpoint 字符串
    final AtomicReference<String> currentCheckPoint_ = new AtomicReference<>();

    //是否被加入 FSEvent 监听列表
    final AtomicBoolean beingMonitored = new AtomicBoolean();
  }

  /**
   * Generated by the receiver thread before the start request and sent again with each add and
   * remove request.
   */
  private final AtomicReference<String> monitorUUID_ = new AtomicReference<>();
  private final Thread preambleWorker_;
  private final Thread recvWorker_;
  private final BigQueue taskQ_;
  /**
   * Released by monitorStart; start blocks on it until the server has answered the start request.
   */
  private final CountDownLatch connEstablished_ = new CountDownLatch(1);
  private final ConcurrentHashMap<File, MonitoredRoot> roots_ = new ConcurrentHashMap<>();

  public OSXFsListener() {
    this.recvWorker_ = new Thread() {
      @Override
      public void run() {
        // Example for one root /Users/a with no checkpoint: start_monitor_fsevents, the UUID,
        // /Users/a, 0 and done, each on its own line.
        monitorUUID_.set(UUID.randomUUID().toString());
        StringBuilder sb = new StringBuilder();
        sb.append("start_monitor_fsevents\n");
        sb.append(monitorUUID_.get()).append("\n");
        for (Map.Entry<File, MonitoredRoot> root : roots_.entrySet()) {
          sb.append(root.getKey().getAbsolutePath()).append("\n");
          String checkPoint = root.getValue().initCheckPoint_.get();
          if (checkPoint != null) {
            sb.append(checkPoint).append("\n");
          } else {
            sb.append("0\n");
          }
        }
        sb.append("done\n");
        UnixDomainSocketClient socket = null;
        try {
          socket = connectToSocketServer();
          OutputStream os = socket.getOutputStream();
          os.write(StringUtils.stringToUTF8Bytes(sb.toString()));
          logger_.trace(sb.toString());
          // processCommand loops on this connection until it fails or hits EOF, so the socket
          // stays open for the thread's whole life.
          processCommand(socket.getInputStream());
        } catch (IOException e) {
          throw new FatalException("Cannot send start_monitoring command to cocoa server: ", e);
        } finally {
          closeSocket(socket);
        }
      }
    };
    this.preambleWorker_ = new Thread() {
      @Override
      public void run() {
        try {
          for (; ; ) {
            if (!Thread.interrupted()) {
              taskQ_.take().run();
            } else {
              break;
            }
          }
        } catch (IOException e) {
          throw new FatalException("Unexpected exception", e);
        }
      }
    };

    recvWorker_.setName("FSEventsRecvThread");
    recvWorker_.setDaemon(true);
    preambleWorker_.setName("FSEventsPreambleThread");
    preambleWorker_.setDaemon(true);

    try {
      this.taskQ_ = new BigQueue();
    } catch (IOException e) {
      throw new FatalException("Unexpected exception", e);
    }
  }

  private UnixDomainSocketClient connectToSocketServer() throws IOException {
    UnixDomainSocketClient socket = null;
    boolean succeed = false;
    try {
      socket = new UnixDomainSocketClient(ConfigManager.instance().getOsxCocoaUnixDomainPath(), 1);
      succeed = true;
      return socket;
    } finally {
      if (!succeed) closeSocket(socket);
    }
  }

  private void closeSocket(UnixDomainSocketClient socket) {
    if (socket != null) socket.close();
  }

  @Override
  public void start(Map<File, UpstreamCheckPoint> checkPoints) {
    if (recvWorker_.isAlive()) {
      throw new IllegalStateException("Client has already be started");
    }

    for (Map.Entry<File, UpstreamCheckPoint> entry : checkPoints.entrySet()) {
      File path = entry.getKey();
      Preconditions.checkArgument(path.isAbsolute(), "Why %s is not absolute?", entry);

      MonitoredRoot root = new MonitoredRoot();
      UpstreamCheckPoint ck = entry.getValue();
      // A valid checkpoint is recorded for the start request and clears the need for a full
      // upstream scan.
      if (ck != null && ck.isValid()) {
        root.initCheckPoint_.set(ck.getCheckPointString());
        root.needUpstreamScan_.set(false);
      }
      roots_.put(path, root);
    }

    // Blocks until monitorStart handles the server's reply; an interrupt ends the wait early
    // without error.
    this.recvWorker_.start();
    try {
      this.connEstablished_.await();
    } catch (InterruptedException e) {
      // ignore
    }
  }

  /**
   * Reads payload lines up to the "done" terminator, which is not included; lines a, b, done give
   * [a, b]. EOF before done throws EOFException.
   */
  private List<String> parseCommand(BufferedReader reader) throws IOException {
    List<String> pairs = new ArrayList<>();
    for (; ; ) {
      String line = reader.readLine();
      if (line == null) {
        throw new EOFException("We did not receive full command response");
      }
      if (logger_.isTraceEnabled()) {
        logger_.trace("\t\t" + line);
      }
      if (line.equals("done")) {
        break;
      }
      pairs.add(line);
    }
    return pairs;
  }

  private void processCommand(InputStream is) {
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      for (; ; ) {
        String cmd = reader.readLine();
        if (cmd == null) {
          throw new EOFException("The connection meets EOF");
        }

        if (logger_.isTraceEnabled()) {
          logger_.trace("receive cmd from cocoa : " + cmd);
        }
        // The payload is read before dispatch, so unknown commands are still consumed and the
        // stream stays aligned on the next command name.
        List<String> lines = parseCommand(reader);
        if (cmd.equals("monitoring_fsevents")) {
          monitorStart(lines);

        } else if (cmd.equals("history_fsevents")) {
          consumeHistoryFSEvents(lines);

        } else if (cmd.equals("realtime_fsevents")) {
          consumeRealtimeFSEvents(lines);

        } else if (cmd.equals("fsevent_checkpoint_info")) {
          updateCheckPointStrings(lines);

        } else if (cmd.equals("history_fsevents_error")) {
          monitorError(lines);

        } else {
          logger_.debug("Skip commands " + cmd);
        }
      }
    } catch (IOException e) {
      if (!NativeOSHelper.instance().isExiting()) {
        throw new FatalException("Connection to FSEventd daemon is broken, crash right now!", e);
      }
    }
  }

  /**
   * Process the "monitoring_fsevents" command
   */
  private void monitorStart(List<String> lines) {
    // The payload lists the roots the server is monitoring; any root not listed is logged and
    // marked for a full scan.
    for (String line : lines) {
      File path = new File(line);
      Preconditions.checkArgument(path.isAbsolute(), "Why %s is not absolute", line);
      MonitoredRoot root = roots_.get(path);
      if (root != null) {
        root.beingMonitored.set(true);
      }
    }
    for (Map.Entry<File, MonitoredRoot> entry : roots_.entrySet()) {
      File path = entry.getKey();
      MonitoredRoot root = entry.getValue();
      if (!root.beingMonitored.get()) {
        logger_.error(path + " can not be monitored by FSevents");
        root.needUpstreamScan_.set(true);
      }
    }
    this.connEstablished_.countDown();
  }

  /**
   * Process the "fsevent_checkpoint_info" command
   */
  private void updateCheckPointStrings(List<String> lines) throws IOException {
    // The payload alternates path and checkpoint lines; with 5 lines the loop handles 2 pairs and
    // ignores the last line.
    for (int i = 0; i < lines.size() / 2; ++i) {
      File path = new File(lines.get(2 * i));
      String chkPointStr = lines.get(2 * i + 1);
      MonitoredRoot root = roots_.get(path);
      if (root != null) {
        root.currentCheckPoint_.set(chkPointStr);
      } else {
        logger_.info("Checkpoint string for unknown path " + path);
      }
      // A CHECKPOINT task is queued even for unknown paths, so it runs after every event queued
      // before it.
      taskQ_.add(new PreambleTask(path, EventType.CHECKPOINT, chkPointStr));
    }
  }

  /**
   * Process the "history_fsevents_error" command
   */
  private void monitorError(List<String> lines) {
    // Lists roots whose checkpoint is missing from the event database; each known one is marked
    // for a full scan.
    for (String line : lines) {
      File path = new File(line);
      Preconditions.checkArgument(path.isAbsolute(), "Why %s is not absolute", line);
      MonitoredRoot root = roots_.get(path);
      if (root != null) {
        logger_.info(path + " needs root scan as checkpoint is missing on fsevents record database");
        root.needUpstreamScan_.set(true);
      }
    }
  }

  private void consumeHistoryFSEvents(List<String> lines) throws IOException {
    for (String line : lines) {
      // A line is a three-character flag, one separator character and the path; "FR-
      // /Users/a/x.txt" gives flag FR-, path /Users/a/x.txt and FILE_CHANGE.
      String flag = line.substring(0, 3);
      String path = line.substring(4);

      EventType type = EventType.convertFlagToEventType(flag);
      // Unmatched flags still queue a NOOP task; a relative path makes the PreambleTask
      // constructor throw IllegalArgumentException.
      taskQ_.add(new PreambleTask(new File(path), type));
    }
  }

  private void consumeRealtimeFSEvents(List<String> lines) throws IOException {
    // Lines come in pairs of event line and checkpoint line, so the index steps by two and only
    // the first of each pair is parsed.
    for (int i = 0; i < lines.size(); i = i + 2) {
      String line = lines.get(i);
      String flag = line.substring(0, 3);
      String path = line.substring(4);

      EventType type = EventType.convertFlagToEventType(flag);
      taskQ_.add(new PreambleTask(new File(path), type));
      // ignore CheckPoint data
      line = lines.get(i + 1);
    }
  }

  /*
    send a req to cocoa server, and parse the response stream
   */
  private List<String> sendReqToCocoaServer(String req) throws IOException {

    if (logger_.isDebugEnabled()) {
      logger_.debug("sending req to cocoa servcer : " + req);
    }
    // Each request opens its own connection, separate from the receiver's, writes the request,
    // reads one reply up to done and closes.
    UnixDomainSocketClient socket = connectToSocketServer();
    try {
      OutputStream os = socket.getOutputStream();

      os.write(StringUtils.stringToUTF8Bytes(req));
      InputStream is = socket.getInputStream();
      return parseCommand(new BufferedReader(new InputStreamReader(is, "UTF-8")));

    } finally {
      closeSocket(socket);
    }
  }

  @Override
  public void rootReadyToWatch(File path) {
    Preconditions.checkArgument(path.isAbsolute(), "Why %s is not absolute", path);

    boolean existed = true;
    MonitoredRoot root;
    // The loop with putIfAbsent copes with another thread inserting the same root; existed ends
    // false only when this call inserted it.
    while ((root = roots_.get(path)) == null) {
      root = new MonitoredRoot();
      existed = roots_.putIfAbsent(path, root) != null;
    }
    root.readyToReceiveEvents_.set(true);
    // Events queued before every root is ready wait in the BigQueue until this thread starts.
    if (!preambleWorker_.isAlive()) {
      boolean allOk = true;
      for (MonitoredRoot r : roots_.values()) {
        if (!r.readyToReceiveEvents_.get()) {
          allOk = false;
          break;
        }
      }
      if (allOk) {
        preambleWorker_.start();
      }
    }

    if (existed) {
      return;
    }

    // A root first seen here has no checkpoint, so it needs a full scan and is added to the server
    // with checkpoint 0.
    root.needUpstreamScan_.set(true);
    try {
      StringBuilder sb = new StringBuilder();
      sb.append("fsevents_monitor_add\n");
      sb.append(monitorUUID_.get()).append("\n");
      sb.append(path.getAbsolutePath()).append("\n");
      sb.append("0\n");
      sb.append("done\n");
      sendReqToCocoaServer(sb.toString());
      // The server's reply is discarded; beingMonitored records only whether the request completed
      // without IOException.
      root.beingMonitored.set(true);
    } catch (IOException e) {
      logger_.error("Can not add " + path.getAbsolutePath() + " to watch list");
      root.beingMonitored.set(false);
    }
  }

  @Override
  public void removeWatchedRoot(File path) {
    Preconditions.checkArgument(path.isAbsolute(), "Why %s is not absolute", path);
    // Unknown roots return without contacting the server; a failed remove request is only logged.
    MonitoredRoot root = roots_.remove(path);
    if (root == null) return;

    try {
      StringBuilder sb = new StringBuilder();
      sb.append("fsevents_monitor_remove\n");
      sb.append(monitorUUID_.get()).append("\n");
      sb.append(path.getAbsolutePath()).append("\n");
      sb.append("done\n");
      sendReqToCocoaServer(sb.toString());
    } catch (IOException e) {
      logger_.warn("Can not remove " + path.getAbsolutePath() + " from watch list");
    }
  }

  @Override
  public boolean needUpstreamRootScan(File path) {
    MonitoredRoot root = roots_.get(path);
    // Unknown roots report false.
    return root != null && root.needUpstreamScan_.get();
  }
}
