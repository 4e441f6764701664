/*
 * Fetches a file's content from a peer on the local network for a download command. getFile sends
 * a GET_FILE request carrying a fresh IV and reads the response header under a timeout scaled to
 * the file size. On success it returns a stream that decrypts the body with the sandbox's AES-128
 * key and that same IV, then meters and rate-limits it and checks its speed against a floor.
 * Because decryption is the innermost layer, those outer layers count decrypted bytes. Any other
 * response code, and any exception, closes the socket, while a success leaves it open behind the
 * returned stream.
 */
package norravio.client.lansync;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import javax.crypto.CipherInputStream;

import norravio.client.common.CipherUtils;
import norravio.client.common.NSSandboxContext;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.RuntimeContext;
import norravio.client.context.TrafficRateLimiter;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

public class LANSyncClient
{

    private static final Logger logger_ = Logger.getLogger(LANSyncClient.class);

    /**
     * One second, in milliseconds, for the TCP connect.
     */
    private static final int CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(1);

    /**
     * 80 KiB per second, that is 81920 bytes per second: the highest speed floor the returned
     * stream is held to.
     */
    private static final long TX_SPEED_BOTTOM_THRESHOLD = 80 * 1024;  // bytes per second

    private final NSSandboxContext sandboxContext_;
    private final NSPeer peer_;

    /**
     * @param peer must not be null.
     */
    public LANSyncClient(NSSandboxContext sandboxContext,
                         NSPeer peer) {
        Preconditions.checkNotNull(sandboxContext);
        Preconditions.checkNotNull(peer);

        this.sandboxContext_ = sandboxContext;
        this.peer_ = peer;
    }

    /**
     * Holds either just a non-success response code, with a null stream and size 0, or a
     * successful fetch with its stream, the peer's hash and a positive size.
     */
    public static final class GetFileResult {

        private final LANSyncHeader.MsgCode returnCode_;
        private final InputStream is_;
        private final String sha256HashBase64_;
        private final long size_;

        private GetFileResult(LANSyncHeader.MsgCode returnCode) {
            this.returnCode_ = returnCode;
            is_ = null;
            sha256HashBase64_ = null;
            size_ = 0;
        }

        private GetFileResult(InputStream is, String sha256HashBase64, long size) {
            Preconditions.checkNotNull(is);
            Preconditions.checkNotNull(sha256HashBase64);
            Preconditions.checkArgument(size > 0);

            this.is_ = is;
            this.sha256HashBase64_ = sha256HashBase64;
            this.size_ = size;
            this.returnCode_ = LANSyncHeader.MsgCode.GET_FILE_SUCCESS;
        }

        public LANSyncHeader.MsgCode getReturnCode()
        {
            return returnCode_;
        }

        public InputStream getStream()
        {
            return is_;
        }

        public String getSha256HashBase64()
        {
            return sha256HashBase64_;
        }

        public long getSize()
        {
            return size_;
        }
    }

    /**
     * Picks the wait for the response header by size band. The upper bounds are exclusive, so
     * exactly 1 MB gets 5 seconds, 50 MB gets 15 seconds, and 1000 MB or more gets 60 seconds.
     */
    private long readTimeoutBySize(long size) {
        final long MB = 1024 * 1024;
        // The read timeout grows with the size of the file, from 3 seconds up to 60 seconds.
        if (size < 1 * MB) {
            return TimeUnit.SECONDS.toMillis(3);
        }
        else if (size < 10 * MB) {
            return TimeUnit.SECONDS.toMillis(5);
        }
        else if (size < 100 * MB) {
            return TimeUnit.SECONDS.toMillis(15);
        }
        else if (size < 1000 * MB) {
            return TimeUnit.SECONDS.toMillis(40);
        }
        else {
            return TimeUnit.SECONDS.toMillis(60);
        }
    }

    /**
     * @return A byte per second.
     */
    private long getLANSyncMinTrafficRate(){
        // Without a limit the floor is 81920 bytes per second; with one it is a quarter of the
        // limit, capped at that value. Example: a limit of 204800 bytes per second gives 51200,
        // while 1048576 gives 262144, which is capped to 81920.
        final TrafficRateLimiter limiter = RuntimeContext.getContext().getTrafficRateLimiter();
        if (limiter.isNoLimit()) {
            return TX_SPEED_BOTTOM_THRESHOLD;
        }
        return Math.min(TX_SPEED_BOTTOM_THRESHOLD, limiter.getBytesPerSecond() / 4);
    }

    /**
     * 连接到Peer端
     */
    private Socket connectToPeer()
        throws IOException
    {
        // The peer's local IP is dialled on port 34642 with the one-second connect timeout.
        final Socket socket = new Socket();
        try {
            socket.connect(
                    new InetSocketAddress(peer_.getLocalIP(), 34642),
                    CONNECT_TIMEOUT);
        } catch (SocketTimeoutException e) {
            // 连不上这台peer, 等待下次更新
            sandboxContext_.getNSPeerContainer().remove(peer_);
            // Only a connect timeout removes the peer from the sandbox's peer container; other
            // connection errors propagate and leave it there.
            throw e;
        }
        return socket;
    }

    // 使用Lansync从另一个peer那下载文件
    public GetFileResult getFile(DownstreamObjectCommand command)
        throws IOException, LANSyncPeerMisbehavingException
    {
        Preconditions.checkNotNull(command);
        Preconditions.checkArgument(command.getObjectType() == DownstreamCommand.DownstreamObjectType.FILE);
        // Only files with a positive size are fetched, matching the size check GetFileHeaderPart
        // applies to its request.
        Preconditions.checkArgument(command.getSize() > 0);

        // 产生获取文件消息的头部
        byte[] aes128IV = CipherUtils.generateAES128IV();

        String hash = command.getSHA256HashBase64();
        long size = command.getSize();
        // Original metadata is sent only when the extended attributes exist and mark an original
        // object. Otherwise null and 0 go out, which makes
        // GetFileHeaderPart.hasDifferentOriginalMetadata false.
        String origHash = null;
        long origSize = 0;
        if (command.getExAttr() != null)
        {
            if (command.getExAttr().isOrigObjectSet()) {
                origHash = command.getExAttr().getOrigSha256HashBase64();
                origSize = command.getExAttr().getOrigSize();
            }
        }

        byte[] getFileHeader = new GetFileHeaderPart(hash, size, origHash, origSize).
                serializeAsLANSyncHeader(sandboxContext_, aes128IV);

        // Stays false until a success result is built, so the finally block closes the socket on
        // every early return and every exception.
        boolean bSucceed = false;
        Socket socket = null;
        if (logger_.isTraceEnabled())
            logger_.trace("fetch the file " + command.getNorravioPath().toNorravioPath() + " from " + peer_);
        try
        {
            // 向LAN对端发起连接
            socket = connectToPeer();

            // 设置长连接超时机制，如果在时间之内没有数据传入，则认为失败
            socket.setSoTimeout((int) readTimeoutBySize(size));

            OutputStream os = socket.getOutputStream();
            // 发送"获取文件"的消息
            os.write(getFileHeader);

            InputStream is = socket.getInputStream();

            // The header is read under the size-based timeout set after connecting. After a
            // success header, the read timeout drops to 3 seconds for the body whatever the file
            // size.
            LANSyncHeader responseHeader = LANSyncHeader.deserialize(is);
            if (responseHeader.getCode() != LANSyncHeader.MsgCode.GET_FILE_SUCCESS)
            {
                // Any other code comes back with no stream, and the socket is closed in the
                // finally block.
                return new GetFileResult(responseHeader.getCode());
            }

            // 设置新的读超时(3s)
            socket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(3));

            // 接收对端返回的文件哈希值，大小
            GetFileSuccessHeaderPart successHeaderPart = GetFileSuccessHeaderPart.deserialize(responseHeader.getMsgBytes());

            // 解密数据流, 并进行计量、限速和传输速度检查
            InputStream wrappedIs = new LANSyncSpeedCheckInputStream(
                NorravioRequestHelper.wrapByMeterAndLimiter(
                    new CipherInputStream(is, CipherUtils.createAES128Cipher(sandboxContext_.getLANSyncAES128Key(), aes128IV, false)),
                    false
                ),
                getLANSyncMinTrafficRate()
            );

            // 设置返回参数
            GetFileResult result = new GetFileResult(wrappedIs, successHeaderPart.getHash(), successHeaderPart.getSize());
            // From here on the finally block leaves the socket open; the caller reading the
            // returned stream is the one left to finish with it.
            bSucceed = true;

            if (logger_.isTraceEnabled())
                logger_.trace("fetch the file " + command.getNorravioPath().toNorravioPath() + " from " + peer_ + " successfully");
            return result;

        } finally {

            if (!bSucceed && socket != null)
            {
                socket.close();
            }

        }
    }
}
