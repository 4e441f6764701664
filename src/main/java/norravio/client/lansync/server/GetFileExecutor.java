/*
 * Serves a peer's GET_FILE request on an accepted socket. It decodes the requested file's identity
 * from the request header and looks up local objects matching it. It asks the shared
 * GetFileExecutorContext for a read stream over a snapshot of one match. It then writes either a
 * success header followed by the file bytes, plain or AES-encrypted, or a NO_SUCH_FILE header. The
 * snapshot stream is always closed at the end, which drops its reference count in the context.
 */
package norravio.client.lansync.server;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.CipherOutputStream;

import norravio.client.DAO.NorravioObject;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.common.CipherUtils;
import norravio.client.common.IOUtils;
import norravio.client.lansync.GetFileHeaderPart;
import norravio.client.lansync.GetFileSuccessHeaderPart;
import norravio.client.lansync.LANSyncHeader;
import norravio.client.lansync.LANSyncPeerMisbehavingException;

import org.apache.log4j.Logger;

public class GetFileExecutor extends LANSyncExecutor {
    private static final Logger logger_ = Logger.getLogger(GetFileExecutor.class);

    public GetFileExecutor(LANSyncHeader requestHeader, Socket tcpClient) {
        super(requestHeader, tcpClient);
        // Only GET_FILE headers may reach this executor; any other code fails here with
        // IllegalArgumentException before process() runs.
        Preconditions.checkArgument(requestHeader.getCode() == LANSyncHeader.MsgCode.GET_FILE);
    }

    @Override
    public void process() throws IOException, LANSyncPeerMisbehavingException {
        GetFileHeaderPart fileInfo = GetFileHeaderPart.deserialize(requestHeader_.getMsgBytes());
        if (logger_.isTraceEnabled()) {
            logger_.trace("Send file for " + fileInfo + " to " + tcpClient_);
        }

        // An empty list skips the context entirely and leads straight to the NO_SUCH_FILE reply.
        List<NorravioObject> sameNorravioObjects = fetchNorravioObjects(fileInfo);
        GetFileExecutorContext.LANSyncTransmitFileInputStream fis = null;
        try {
            if (!sameNorravioObjects.isEmpty()) {
                // Can still return null when no candidate's file on disk matches or the snapshot
                // copy fails, so the null check below decides between the two replies.
                fis = GetFileExecutorContext.instance().acquireFileStream(sameNorravioObjects);
            }

            OutputStream os = tcpClient_.getOutputStream();
            if (fis != null) {
                // Hash and size come from the object actually served, which may be the
                // original-metadata match rather than the hash and size in the request.
                GetFileSuccessHeaderPart successHeaderPart = new GetFileSuccessHeaderPart(fis.getNorravioObject().getSHA256HashBase64(), fis.getNorravioObject().getSize());
                // The two branches differ only in the byte passed to the header (1 when the
                // request disables data encryption, 0 otherwise) and in whether the body goes
                // through a cipher; both reuse the request's IV.
                if (requestHeader_.isDataCryptDisabled()) {
                    byte[] respHeaderBytes = successHeaderPart.serializeAsLANSyncHeader(
                            requestHeader_.getSandboxContext(),
                            (byte) 1,
                            requestHeader_.getAes128IV());
                    os.write(respHeaderBytes);
                    IOUtils.copy(fis, os);
                } else {
                    byte[] respHeaderBytes = successHeaderPart.serializeAsLANSyncHeader(
                            requestHeader_.getSandboxContext(),
                            (byte) 0,
                            requestHeader_.getAes128IV());
                    os.write(respHeaderBytes);
                    // The cipher is keyed with the sandbox's LAN sync AES-128 key and the
                    // request's IV, so the peer can decrypt with the values it sent.
                    CipherOutputStream cos = new CipherOutputStream(
                            os,
                            CipherUtils.createAES128Cipher(
                                    requestHeader_.getSandboxContext().getLANSyncAES128Key(),
                                    requestHeader_.getAes128IV(),
                                    true));
                    IOUtils.copy(fis, cos);
                    // Closing the CipherOutputStream writes the final cipher block; without it the
                    // tail of the file would be lost. It also closes the socket's output stream.
                    cos.close();
                }

                if (logger_.isTraceEnabled()) {
                    logger_.trace("Send file successfully to " + tcpClient_);
                }

            } else {
                // The failure reply is a bare header with no body, echoing the request's sandbox
                // context and IV.
                LANSyncHeader respHeader = new LANSyncHeader(requestHeader_.getSandboxContext(), requestHeader_.getAes128IV(), LANSyncHeader.MsgCode.NO_SUCH_FILE, (byte) 0);
                byte[] respHeaderBytes = respHeader.serialize();
                os.write(respHeaderBytes);
                if (logger_.isTraceEnabled()) {
                    logger_.trace("No file found for peer " + tcpClient_);
                }
            }
        } finally {
            // Runs on every path, including write failures, so the snapshot's reference count is
            // released even when the peer disconnects mid-transfer.
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Candidates matching the original metadata are added before those matching the current hash
     * and size, so acquireFileStream tries them first in both of its passes.
     */
    private List<NorravioObject> fetchNorravioObjects(GetFileHeaderPart fileInfo) {
        List<NorravioObject> result = new ArrayList<>();
        if (fileInfo.hasDifferentOriginalMetadata()) {
            result.addAll(
                    NorravioObjectDAO.getSameObjects(
                            requestHeader_.getSandboxContext().getName(),
                            fileInfo.getOrigHash(),
                            fileInfo.getOrigSize()));
        }
        // Always queried, so this list is the whole result when the request carries no distinct
        // original metadata.
        result.addAll(
                NorravioObjectDAO.getSameObjects(
                        requestHeader_.getSandboxContext().getName(),
                        fileInfo.getHash(),
                        fileInfo.getSize()));
        return result;
    }
}
