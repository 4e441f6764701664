/*
 * Answers a request the server had no thread for: it sends a BUSY header that echoes the request's
 * sandbox context and IV, and it reads nothing beyond the already-parsed header.
 */
package norravio.client.lansync.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import norravio.client.lansync.LANSyncHeader;
import norravio.client.lansync.LANSyncPeerMisbehavingException;

public final class ServerBusyExecutor extends LANSyncExecutor {

    public ServerBusyExecutor(LANSyncHeader requestHeader, Socket client) {
        super(requestHeader, client);
    }

    @Override
    public void process() throws IOException, LANSyncPeerMisbehavingException {
            LANSyncHeader rsp = new LANSyncHeader(requestHeader_.getSandboxContext(), requestHeader_.getAes128IV(), LANSyncHeader.MsgCode.BUSY, (byte) 0);
            OutputStream os = tcpClient_.getOutputStream();
            // There is no body after the header; LANSyncServer closes the socket after this
            // returns.
            os.write(rsp.serialize());
    }

}
