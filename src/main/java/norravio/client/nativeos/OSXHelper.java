/*
 * Implements the native helper for macOS. Requests with a reply go over a Unix domain socket whose
 * path comes from ConfigManager, and each request opens and closes its own connection. A set of
 * registered connections receives pushed status and root-refresh messages. Pushes and auto-start
 * changes are queued on one daemon thread, so they run in the order they are submitted. Opening
 * files and other async work uses the shared BackgroundExecutor instead.
 */
package norravio.client.nativeos;

import com.etsy.net.UnixDomainSocket;
import com.etsy.net.UnixDomainSocketClient;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.CharStreams;
import com.google.common.io.InputSupplier;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import norravio.client.common.BackgroundExecutor;
import norravio.client.common.ConfigManager;
import norravio.client.common.LogUtil;
import norravio.client.common.NorravioPath;
import norravio.client.common.StringUtils;

import org.apache.log4j.Logger;

public final class OSXHelper extends NativeOSHelper {
    private static final Logger logger_ = Logger.getLogger(OSXHelper.class);

    /**
     * The holder-class idiom creates the singleton on the first instance() call, with the class
     * loader making that creation thread-safe.
     */
    private static final class Holder {
        public static final OSXHelper instance_ = new OSXHelper();
    }

    public static OSXHelper instance() {
        return Holder.instance_;
    }


    /* Cocoa 侧 server 监听的 socket 位置 */
    private final String cocoaServerSocketFile;
    /**
     * A copy-on-write set lets the push loop iterate a snapshot while other threads add or remove
     * connections, and lets the loop remove a failed connection mid-iteration.
     */
    private final CopyOnWriteArraySet<UnixDomainSocket> finderSyncExts = new CopyOnWriteArraySet<UnixDomainSocket>();
    /**
     * A single daemon worker keeps queued pushes in order and does not keep the JVM alive at exit.
     */
    private final Executor fifoExecutor_ = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("OSFifoExecutor").build());

    private OSXHelper() {
        cocoaServerSocketFile = ConfigManager.instance().getOsxCocoaUnixDomainPath();
        logger_.debug("cocoaSvrSocketFile = " + cocoaServerSocketFile);
        // A null or empty socket path makes the first instance() call throw
        // IllegalArgumentException, after the path has been logged.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(cocoaServerSocketFile), "Cocoa server socket path cannot be null or empty ");
    }

    /**
     * Returns a fresh connection for each request; the caller must close it.
     */
    private UnixDomainSocketClient connect() throws IOException {
        UnixDomainSocketClient socket = null;

        boolean bSucceed = false;
        try {
            socket = new UnixDomainSocketClient(cocoaServerSocketFile, 1);
            bSucceed = true;
            return socket;
        } finally {
            if (!bSucceed) {
                closeSocket(socket);
            }
        }
    }

    private void closeSocket(UnixDomainSocketClient socket) {
        if (socket != null) {
            socket.close();
        }
    }

    private void asyncSetAutoStart(final Boolean enabled) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                // Sends set_auto_start with enable or disable and reads no reply. Since it runs on
                // the FIFO thread, an enable followed by a disable is applied in that order.
                sb.append("set_auto_start\n").append(enabled ? "enable" : "disable").append("\n").append("done\n");
                try {
                    sendReqToSocketServerNoResponse(sb.toString());
                } catch (IOException e) {
                    logger_.info(LogUtil.throwableToString("Socket communication error ", e));
                }
            }
        };

        fifoExecutor_.execute(task);
    }


    public boolean syncGetAutoStart() {
        StringBuilder sb = new StringBuilder();
        sb.append("get_auto_start\n").append("done\n");
        try {
            String response = sendReqToSocketServer(sb.toString());
            String[] lines = response.split("\\r?\\n");

            // The expected reply is three lines, such as get_auto_start, enabled and done, which
            // gives true. Any other second line gives false.
            if (lines.length == 3 && lines[2].equals("done")) {
                return lines[1].equals("enabled");
            }

            logger_.warn("The Cocoa server returns malformed response " + response);
        } catch (IOException e) {
            logger_.info(LogUtil.throwableToString("Socket communication error ", e));
        }

        // Malformed replies and socket errors also return false, so a false result does not
        // distinguish disabled from failed.
        return false;
    }


    /**
     * @see norravio.client.nativeos.NativeOSHelper#isAutoStartSet()
     */
    @Override
    public boolean isAutoStartSet() {
        return syncGetAutoStart();
    }



    @Override
     protected String sendReqToSocketServer(String req) throws IOException {
        UnixDomainSocketClient socket = null;
        try {
            socket = connect();
            OutputStream os = socket.getOutputStream();
            os.write(StringUtils.stringToUTF8Bytes(req));

            final InputStream is = socket.getInputStream();
            // CharStreams reads the reply as UTF-8 until the stream ends, so the call returns only
            // after the server closes its side.
            return CharStreams.toString(new InputSupplier<InputStreamReader>() {
                @Override
                public InputStreamReader getInput() throws IOException {
                    return new InputStreamReader(is, "UTF-8");
                }
            });
        } finally {
            if (socket != null) {
                closeSocket(socket);
            }
        }
    }

    @Override
     protected void sendReqToSocketServerNoResponse(String req) throws IOException {
        UnixDomainSocketClient socket = null;
        try {
            socket = connect();
            OutputStream os = socket.getOutputStream();
            os.write(StringUtils.stringToUTF8Bytes(req));
        } finally {
            if (socket != null) {
                closeSocket(socket);
            }
        }
    }

    @Override
    public void syncShowNotifier(String title, String desc, NotifierLevel level, String url,
                                 int timeout) {
        // The title is the only required field; null throws NullPointerException.
        Preconditions.checkNotNull(title);

        StringBuilder sb = new StringBuilder();
        sb.append("show_message");

        // Fields are tab-separated key/value lines, and empty text, a null level or a negative
        // timeout is left out. For example, title T with timeout 5 is sent as show_message, TITLE
        // tab T, TIMEOUT tab 5 and done.
        sb.append("\nTITLE\t").append(title);

        if (!Strings.isNullOrEmpty(desc)) {
            sb.append("\nDESC\t").append(desc);
        }

        if (!Strings.isNullOrEmpty(url)) {
            sb.append("\nURL\t").append(url);
        }

        if (level != null) {
            sb.append("\nLEVEL\t").append(level.getValue());
        }

        if (timeout >= 0) {
            sb.append("\nTIMEOUT\t").append(timeout);
        }
        sb.append("\ndone\n");

        try {
            String response = sendReqToSocketServer(sb.toString());
            String[] lines = response.split("\\r?\\n");

            // A malformed reply is only logged; the method returns nothing either way.
            if (lines.length != 2 || !lines[lines.length - 1].equals("done")) {
                logger_.info("The socket server returns malformed response " + response);
            }
        } catch (IOException e) {
            logger_.info("Socket communication error", e);
        }
    }

    @Override
    public void disableAutoStart() {
        asyncSetAutoStart(false);
    }

    @Override
    public void enableAutoStart() {
        asyncSetAutoStart(true);
    }

    public void addToSyncExtList(UnixDomainSocket conn) {
        finderSyncExts.add(conn);
    }

    public void removeFromSyncExtList(UnixDomainSocket conn) {
        finderSyncExts.remove(conn);
    }


    private void asyncSendMsgToAllSyncExt(final String msg) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Each connection gets the message in turn. A failed write closes and removes only
                // that connection, so the others still receive it and later pushes skip it.
                for (UnixDomainSocket conn : finderSyncExts) {
                    try {
                        OutputStream os = conn.getOutputStream();
                        os.write(StringUtils.stringToUTF8Bytes(msg));
                    } catch (IOException e) {
                        logger_.debug("IOException occurred when sending msg to some finder ext", e);
                        // 可能对端已经关掉连接, 我们向该连接发送消息抛出了异常, 这里将该连接对象关掉
                        conn.close();
                        removeFromSyncExtList(conn);
                    }
                }
            }
        };

        fifoExecutor_.execute(task);
    }

    // 依次刷新该路径及其所有祖先路径的同步状态
    @Override
    public void asyncRefreshObjStat(NorravioPath path) {
        // Walks from the path up through getParent until null, so a path three levels deep queues
        // three messages, child first. Each status is computed now on the calling thread through
        // the File overload, which gives NOT_SYNC while the sandbox is still initialising.
        while (path != null) {
            ObjectState state = NativeOSHelper.getObjectStat(path.toAbsolutePath(), 2);
            StringBuilder sb = new StringBuilder();
            sb.append("file_sync_stat\n");
            sb.append("path\t").append(path.toAbsolutePath().getAbsolutePath()).append("\n");
            sb.append("stat\t").append(state.stat.getID()).append("\n");
            sb.append("done\n");

            // Each level becomes its own task on the FIFO thread, so the order is preserved
            // relative to other pushes.
            asyncSendMsgToAllSyncExt(sb.toString());
            path = path.getParent();
        }
    }


    @Override
    public void asyncRefreshNSRoots() {
        StringBuilder sb = new StringBuilder();
        sb.append("refresh_ns_root\n");
        sb.append("done\n");
        // The root-refresh message carries no arguments and is queued behind any pending status
        // pushes.
        asyncSendMsgToAllSyncExt(sb.toString());
    }

    @Override
    public void asyncOpenFileWithApp(final String filePath) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                byte[] bytes = StringUtils.stringToUTF8Bytes(filePath);
                // The path is Base64 of its UTF-8 bytes, like open requests. The task runs on
                // BackgroundExecutor, so it is not ordered with respect to the FIFO pushes.
                sb.append("open_with_app\n").append(StringUtils.bytesToBase64String(bytes)).append("\n").append("done\n");

                try {
                    sendReqToSocketServerNoResponse(sb.toString());
                } catch (IOException e) {
                    logger_.info(LogUtil.throwableToString("Socket communication error", e));
                }
            }
        };

        BackgroundExecutor.instance().execute(task);
    }
}
