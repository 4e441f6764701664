/*
 * Bridges the client to local Linux desktop helpers over loopback sockets. One-way refresh notices
 * are built as line-based text ending in "done" and sent as single UDP datagrams to the shell
 * port; they run on one daemon thread, so they leave in the order they were requested. Request
 * calls open a TCP connection to the python daemon with one-second connect and read timeouts,
 * write the UTF-8 request and, when a reply is wanted, read until the peer closes. Autostart is
 * switched by copying or deleting a desktop entry under the user's .config/autostart, and callers
 * reach the single instance through instance().
 */
package norravio.client.nativeos;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.google.common.io.InputSupplier;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import norravio.client.common.DirectoryUtils;
import norravio.client.common.LogUtil;
import norravio.client.common.NorravioPath;
import norravio.client.common.StringUtils;

import org.apache.log4j.Logger;

public final class LinuxHelper extends NativeOSHelper {
  private static final Logger      logger_   = Logger.getLogger(LinuxHelper.class);

  /**
   * TCP port of the python daemon used by the request methods; the UDP port below receives the
   * shell refresh notices.
   */
  private static final int         PYDAEMON_PORT = 19645;
  private static final int         SHELL_PORT    = 19081;

  // If the UDP packet size is more than 1450 bytes, we may have chance that the
  // packet is discarded
  private static final int         UDP_MTU       = 1450;

  // Lazily created singleton
  private static final class Holder {
    /**
     * JVM class initialization creates this once, on the first call to instance(), with no
     * explicit locking.
     */
    public static final LinuxHelper instance_ = new LinuxHelper();
  }

  public static LinuxHelper instance() {
    return Holder.instance_;
  }

  /**
   * One worker runs tasks one at a time in submission order, so refresh notices reach the shell in
   * call order; the daemon flag keeps this thread from holding the JVM open.
   */
  private final Executor fifoExecutor_ = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
      .setDaemon(true)
      .setNameFormat("OSFifoExecutor")
      .build());

  private LinuxHelper() {
  }

  /**
   * An oversized packet is only warned about and still sent. A fresh unbound DatagramSocket is
   * opened per packet, and send failures are logged, never thrown, so callers get no delivery
   * signal.
   */
  private void sendDataToShell(String pkt) {
    byte[] data = StringUtils.stringToUTF8Bytes(pkt);
    if (data.length > UDP_MTU) {
      logger_.warn("packet is " + pkt + " the size of udp packet is too big. It may be discarded");
    }

    DatagramSocket socket = null;
    try {
      DatagramPacket datagram = new DatagramPacket(data, data.length,
          new InetSocketAddress("127.0.0.1", SHELL_PORT));
      socket = new DatagramSocket();
      socket.send(datagram);
    } catch (IOException e) {
      logger_.warn(LogUtil.throwableToString("Can not send out the UDP packet", e));
    } finally {
      closeSocket(socket);
    }
  }

  @Override
  public void asyncOpenFileWithApp(String file) {
    // No implementation on Linux yet.
  }

  @Override
  public void asyncRefreshObjStat(final NorravioPath path) {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        StringBuilder sb = new StringBuilder();
        sb.append("refresh_stat\n");
        sb.append("path\t");
        // The absolute path is resolved when the task runs on the executor thread, not when
        // asyncRefreshObjStat is called.
        sb.append(escapeString(path.toAbsolutePath().getAbsolutePath()));
        sb.append('\n');
        sb.append("done\n");
        sendDataToShell(sb.toString());
      }
    };
    fifoExecutor_.execute(task);
  }

  @Override
  public void asyncRefreshNSRoots() {
    Runnable task = new Runnable() {
      @Override
      public void run() {
        StringBuilder sb = new StringBuilder();
        sb.append("refresh_ns_root\n");
        sb.append("done\n");
        sendDataToShell(sb.toString());
      }
    };
    fifoExecutor_.execute(task);
  }

  /**
   * Connect to the python daemon
   */
  private Socket connectToPydaemon() throws UnknownHostException, IOException {
    Socket socket = null;
    boolean bSucceed = false;
    try {
      socket = new Socket();
      // The flag pattern closes the socket if connect or setSoTimeout throws, so callers only ever
      // receive a connected socket with a one-second read timeout.
      socket.connect(new InetSocketAddress("127.0.0.1", PYDAEMON_PORT),
          (int) TimeUnit.SECONDS.toMillis(1));
      // Applies to each blocking read, so a daemon that keeps the connection open without sending
      // makes the read throw SocketTimeoutException, an IOException.
      socket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(1));
      bSucceed = true;
      return socket;
    } finally {
      if (!bSucceed) {
        closeSocket(socket);
      }
    }
  }

  private void closeSocket(Socket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        if (logger_.isDebugEnabled()) {
          logger_.debug("Exception when we are going to close the socket", e);
        }
      }
    }
  }

  private void closeSocket(DatagramSocket socket) {
    if (socket != null) {
      // DatagramSocket.close declares no IOException, so unlike the Socket overload there is
      // nothing to catch.
      socket.close();
    }
  }

  @Override
  protected String sendReqToSocketServer(String req) throws IOException {
    Socket socket = null;
    try {
      socket = connectToPydaemon();
      OutputStream os = socket.getOutputStream();
      os.write(StringUtils.stringToUTF8Bytes(req));

      // Receive the response
      final InputStream is = socket.getInputStream();
      // CharStreams.toString reads to end of stream, so this returns only after the daemon closes
      // its side. An IOException from close in the finally block propagates to the caller, unlike
      // with closeSocket.
      return CharStreams.toString(new InputSupplier<InputStreamReader>() {
        @Override
        public InputStreamReader getInput() throws IOException {
          return new InputStreamReader(is, "UTF-8");
        }
      });
    } finally {
      if (socket != null) {
        socket.close();
      }
    }
  }

  @Override
  protected void sendReqToSocketServerNoResponse(String req) throws IOException {
    Socket socket = null;
    try {
      socket = connectToPydaemon();
      OutputStream os = socket.getOutputStream();
      // Nothing is read back, so the caller has no confirmation the daemon handled the request.
      os.write(StringUtils.stringToUTF8Bytes(req));
    } finally {
      closeSocket(socket);
    }
  }

  @Override
  public void disableAutoStart() {
    File dir = new File(DirectoryUtils.USER_HOME_DIR, ".config");
    dir = new File(dir, "autostart");
    File autoStart = new File(dir, "norravio-daemon.desktop");
    // The result of delete is ignored; a missing file leaves nothing to do.
    autoStart.delete();
  }

  @Override
  public boolean isAutoStartSet() {
    File dir = new File(DirectoryUtils.USER_HOME_DIR, ".config");
    dir = new File(dir, "autostart");
    File autoStart = new File(dir, "norravio-daemon.desktop");
    return autoStart.isFile();
  }

  @Override
  public void enableAutoStart() {
    File dir = new File(DirectoryUtils.NORRAVIO_APP_DIR, "dist");
    dir = new File(dir, "gnome-config");
    dir = new File(dir, "autostart");
    File autoStart = new File(dir, "norravio-daemon.desktop");

    // The template comes from the app directory's dist/gnome-config/autostart and is copied over
    // any existing user entry; the target directory is created first if absent.
    if (autoStart.isFile()) {
      // Copy the file to user's config directory
      dir = new File(DirectoryUtils.USER_HOME_DIR, ".config");
      dir = new File(dir, "autostart");
      if (!dir.isDirectory()) {
        if (!dir.mkdirs()) {
          logger_.error("Can not create the directory " + dir);
          return;
        }
      }
      try {
        Files.copy(autoStart, new File(dir, "norravio-daemon.desktop"));
      } catch (IOException e) {
        logger_.error("Can not copy the autostart file", e);
      }
    } else {
      logger_.error("The gnome autostart file does not exist");
    }
  }

  @Override
  public void syncShowNotifier(String title,
                               String desc,
                               NotifierLevel level,
                               String url,
                               int timeout) {
    StringBuilder sb = new StringBuilder();
    // A null title throws NullPointerException before any I/O. With title "Hi", timeout 5 and
    // other fields null or empty, the request is "show_message\nTITLE=Hi\nTIMEOUT=5\ndone\n"; a
    // negative timeout leaves TIMEOUT out.
    Preconditions.checkNotNull(title);

    sb.append("show_message");
    sb.append("\nTITLE=").append(title);
    if (!Strings.isNullOrEmpty(desc)) {
      sb.append("\nDESC=").append(desc);
    }
    if (level != null) {
      sb.append("\nLEVEL=").append(level.getValue());
    }
    if (!Strings.isNullOrEmpty(url)) {
      sb.append("\nURL=").append(url);
    }
    if (timeout >= 0) {
      sb.append("\nTIMEOUT=").append(timeout);
    }

    sb.append("\ndone\n");

    try {
      sendReqToSocketServerNoResponse(sb.toString());
    } catch (IOException e) {
      // Socket failures are only logged at debug level, so a missing daemon silently drops the
      // notification.
      if (logger_.isDebugEnabled()) {
        logger_.debug("Socket communication error", e);
      }
    }
  }

  public boolean syncNotifyIgnorePathSetting(String pathList) {
    StringBuilder sb = new StringBuilder();
    sb.append("ignore_paths");
    sb.append("\ndone\n");

    try {
      String response = sendReqToSocketServer(sb.toString());
      // String.split drops trailing empty strings, so a reply "rsp\ndone\n" gives ["rsp", "done"]
      // and counts as success; any other line count or last line returns false.
      String[] lines = response.split("\\r?\\n");
      if (lines.length == 2 && lines[lines.length - 1].equals("done")) {
        return true;
      } else {
        logger_.warn("The python daemon returns malformed response" + response);
        return false;
      }
    } catch (IOException e) {
      if (logger_.isInfoEnabled()) {
        logger_.info(LogUtil.throwableToString("Socket communication error", e));
      }
      return false;
    }
  }
}
