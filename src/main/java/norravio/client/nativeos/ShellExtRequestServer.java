package norravio.client.nativeos;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import norravio.client.common.LogUtil;
import norravio.client.gui.NorravioGUI;

import org.apache.log4j.Logger;

/**
 * <p>
 * the server receive various request from shell extension and reply to that. A
 * thread is used to create a unix domain listening socket. And there is a
 * thread executor which is used to handle command when a new connection is
 * accept.
 * </p>
 */
abstract public class ShellExtRequestServer extends Thread {
    private final static Logger logger_ = Logger.getLogger(ShellExtRequestServer.class);

    // Core threads would never exit
    // The core size value will be passed to ThreadPoolExecutor.
    private static final int    CORE_POOL_SIZE                    = 2;
    // Max thread pool size, less than  operation system max thread limit
    // The value would be passed to ThreadPoolExecutor.
    private static final int    MAX_POOL_SIZE                     = 1024/8;

    protected final ThreadPoolExecutor executor_;

    public ShellExtRequestServer() {
        setName("ExternalInterfaceServerThread");
        // A daemon thread does not keep the JVM alive once other threads end.
        setDaemon(true);

        // Any exception escaping the accept thread terminates the whole process with status -1.
        setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger_.fatal(LogUtil.throwableToString(
                        "unhandled exception", e));
                System.exit(-1);
            }
        });

        ThreadFactoryBuilder tb = new ThreadFactoryBuilder();
        tb.setDaemon(true).setPriority(Thread.NORM_PRIORITY)
                .setNameFormat("GUIServerThread-%d");
        // SynchronousQueue holds no tasks, so each connection needs an idle or new thread. Beyond
        // 1024/8 = 128 threads, execute throws RejectedExecutionException, which run catches.
        // Threads above the 2 core threads exit after 2 idle minutes.
        executor_ = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 2L,
                TimeUnit.MINUTES, new SynchronousQueue<Runnable>(),
                tb.build()) {
            @Override
            public void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                // processCommand catches every Exception, so only Errors or exceptions from other
                // tasks arrive here.
                if (t != null) {
                    logger_.warn(LogUtil.throwableToString(t));
                }
            }
        };
        // This makes a full pool throw RejectedExecutionException, which run relies on to close
        // the connection.
        executor_
                .setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * query the corresponding object state according to the command type .
     * 
     * @param path
     *            the path string of query object
     * @param os
     *            OutputStream used to write back the query result
     */
    abstract protected void queryState(String path, OutputStream os,
            int reqVer) throws IOException;

    abstract protected void getNorravioRoots(OutputStream os)
            throws IOException;

    abstract protected void publishObject(String path, OutputStream os,
            boolean byEmail) throws IOException;

    abstract protected void createSyncFolder(String path, OutputStream os,
            boolean inviteFriends) throws IOException;

    abstract protected void browseFileHistory(String path, OutputStream os)
            throws IOException;

    abstract protected void uploadFiles(String path, OutputStream os)
            throws IOException;

    abstract protected void openSyncFolderPropertiesWindow(String path,
            OutputStream os) throws IOException;

    protected void openMainWindow() throws IOException {
        NorravioGUI.instance().asyncOpenMainWindow();
    }

}
