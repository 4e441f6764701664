/*
 * Base for per-connection request handlers: it holds the decoded request header and the client
 * socket, and LANSyncServer calls process() once before closing the socket.
 */
package norravio.client.lansync.server;

import java.io.IOException;
import java.net.Socket;

import norravio.client.lansync.LANSyncHeader;
import norravio.client.lansync.LANSyncPeerMisbehavingException;

public abstract class LANSyncExecutor {
    protected final LANSyncHeader requestHeader_;
    protected final Socket tcpClient_;

    public LANSyncExecutor(LANSyncHeader requestHeader, Socket tcpClient) {
        requestHeader_ = requestHeader;
        tcpClient_ = tcpClient;
    }

    public abstract void process() throws IOException, LANSyncPeerMisbehavingException;
}
