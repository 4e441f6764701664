/*
 * Runs a TCP listener on a fixed port in a daemon thread, and hands each accepted connection to a
 * bounded pool of daemon worker threads. Each worker sets a read timeout, reads a request header,
 * picks an executor by the request code, runs it and closes the socket. When no pool thread is
 * free, the listener serves the connection itself with a busy executor instead. The loop ends on
 * interruption or any throwable, then shuts the pool down and closes the server socket.
 */
package norravio.client.lansync.server;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import norravio.client.lansync.LANSyncHeader;
import norravio.client.lansync.LANSyncPeerMisbehavingException;

import org.apache.log4j.Logger;

public class LANSyncServer {
    private static final Logger logger_ = Logger.getLogger(LANSyncServer.class);

    public static final int TCP_SERVER_PORT = 34642;
    public static final int TCP_LISTENER_BACKLOG = 64;
    /**
     * 3000 ms; a read that stalls longer throws a timeout IOException, which is caught and logged
     * at debug level.
     */
    private static final int READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(3);
    private static final int MAX_THREAD_POOL_SIZE = 16;

    private final Thread listenerThread_;
    private final ThreadPoolExecutor threadPool_;

    private class ListenConnection implements Runnable {

        @Override
        public void run() {
            if (logger_.isDebugEnabled()) {
                logger_.debug("LAN sync server started, listening on " + TCP_SERVER_PORT);
            }

            ServerSocket serverSocket = null;
            try {
                serverSocket = new ServerSocket();
                // allow rebinding the address while an old socket is still in TIME_WAIT state
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(TCP_SERVER_PORT), TCP_LISTENER_BACKLOG);
                // Thread.interrupted clears the flag, and accept blocks, so an interrupt is only
                // noticed once the next connection arrives.
                while (!Thread.interrupted()) {
                    final Socket client = serverSocket.accept();
                    try {
                        threadPool_.execute(new Runnable() {
                            @Override
                            public void run() {
                                processClientSocket(client, false);
                            }
                        });
                    } catch (RejectedExecutionException e) {
                        logger_.info("One of the request from " + client.getRemoteSocketAddress() +
                                " is rejected because the server is busy. The running task is " + threadPool_.getPoolSize());
                        // This runs on the listener thread, so no new connection is accepted until
                        // the busy reply finishes.
                        processClientSocket(client, true);
                    }
                }

            } catch (Throwable e) {
                logger_.warn("Unexpected exception", e);
            } finally {
                // There is no queue, so shutdown only lets the tasks already running finish.
                threadPool_.shutdown();
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    public LANSyncServer() {
        ThreadFactory factory = new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat("LANSyncServer%d")
                .build();
        // With zero core threads and a SynchronousQueue, each task needs an idle or new thread, up
        // to 16; otherwise execute throws RejectedExecutionException. Idle threads end after five
        // minutes.
        threadPool_ = new ThreadPoolExecutor(0, MAX_THREAD_POOL_SIZE, 5, TimeUnit.MINUTES,
                new SynchronousQueue<Runnable>(), factory);
        listenerThread_ = new Thread(new ListenConnection());
        listenerThread_.setName("LansyncListener");
        listenerThread_.setDaemon(true);
    }

    public void start() {
        // A second call while the listener is running does nothing.
        if (!listenerThread_.isAlive()) {
            listenerThread_.start();
        }
    }

    private void processClientSocket(Socket clientSocket, boolean serverBusy) {
        try {
            clientSocket.setSoTimeout(READ_TIMEOUT);
            InputStream is = clientSocket.getInputStream();
            // The header is read even when the server is busy, so the busy executor has the
            // request to answer.
            LANSyncHeader header = LANSyncHeader.deserialize(is);
            LANSyncExecutor executor;
            if (serverBusy) {
                executor = new ServerBusyExecutor(header, clientSocket);
            } else {
                switch (header.getCode()) {
                    case GET_FILE:
                        executor = new GetFileExecutor(header, clientSocket);
                        break;
                    case LIST_DIR:
                        executor = new ListDirExecutor(header, clientSocket);
                        break;
                    default:
                        // An unknown code is logged at info level as peer misbehaviour, and the
                        // socket is still closed.
                        throw new LANSyncPeerMisbehavingException("Unsupported request code: " + header.getCode());
                }
            }

            executor.process();

        } catch (LANSyncPeerMisbehavingException e) {
            if (logger_.isInfoEnabled()) {
                logger_.info("LAN sync peer exception on " + clientSocket, e);
            }
        } catch (IOException e) {
            if (logger_.isDebugEnabled()) {
                logger_.debug("IOException on " + clientSocket, e);
            }
        } finally {
            // The socket is closed here on every path, including after an exception.
            try {
                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
