/*
 * Serves a peer's LIST_DIR request over a TCP socket. It reads a length-prefixed JSON parameter
 * block from the request header and resolves the requested path inside the request's sandbox. It
 * then looks up the directory and its children through the object DAO. A found listing is turned
 * into JSON and encrypted with AES-128, using the sandbox's LAN-sync key and the request's IV. It
 * is sent after a LIST_DIR_SUCCESS header whose message bytes carry the path and the plaintext
 * length. A path the DAO does not know gets a bare LIST_DIR_NOT_FOUND header instead.
 */
package norravio.client.lansync.server;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import norravio.client.DAO.NorravioObject;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.common.CipherUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.ObjectMapperFactory;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.lansync.LANSyncHeader;
import norravio.client.lansync.LANSyncHeader.MsgCode;
import norravio.client.lansync.LANSyncPeerMisbehavingException;
import norravio.client.nativeos.EObjectStatus;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class ListDirExecutor extends LANSyncExecutor {
  private static final Logger logger_ = Logger.getLogger(GetFileExecutor.class);

  /**
   * Request and response parameter block; the JSON field names come from the public fields path
   * and contentSize.
   */
  private static class ListDirParams {
    public String path;
    public long contentSize;

    private ListDirParams() {
    }

    private ListDirParams(String path, long size) {
      this.path = path;
      this.contentSize = size;
    }

    /**
     * Expects a 4-byte big-endian length followed by exactly that many UTF-8 JSON bytes. For
     * example, a 14-byte array whose prefix reads 10 is accepted. A 15-byte array with the same
     * prefix is rejected.
     */
    public static ListDirParams deserialize(byte[] otherBytes)
        throws LANSyncPeerMisbehavingException {
      int offset = 0;
      // Since offset is zero here, this only demands room for the 4-byte length prefix.
      if (offset + 4 > otherBytes.length) {
        throw new LANSyncPeerMisbehavingException("Can not get enough other bytes: "
            + otherBytes.length + ", offset: " + offset);
      }
      int jsonLength = Ints.fromBytes(otherBytes[0], otherBytes[1], otherBytes[2], otherBytes[3]);
      offset += 4;

      // Rejects trailing bytes, short input and negative lengths alike. With at least 4 bytes
      // present, 4 plus a negative length can never equal the array length.
      if (offset + jsonLength != otherBytes.length) {
        throw new LANSyncPeerMisbehavingException(String.format(
            "metadata string length is %d, while 'other bytes' part length is %d", jsonLength,
            otherBytes.length));
      }

      String json = StringUtils.utf8BytesToString(otherBytes, offset, jsonLength);
      ObjectMapper mapper = ObjectMapperFactory.instance().get();
      try {
        return mapper.readValue(json, ListDirParams.class);
      } catch (IOException e) {
        throw new LANSyncPeerMisbehavingException("We can not parse the string " + json, e);
      }
    }

    /**
     * Writes the same layout that deserialize reads. A 30-byte JSON body becomes a 34-byte array
     * starting 0, 0, 0, 30.
     */
    public byte[] serialize() {
      ObjectMapper mapper = ObjectMapperFactory.instance().get();
      StringWriter writer = new StringWriter();
      try {
        mapper.writeValue(writer, this);
      } catch (IOException e) {
        throw new FatalException("Why this happens", e);
      }
      byte[] json = StringUtils.stringToUTF8Bytes(writer.toString());
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try {
        bos.write(Ints.toByteArray(json.length));
        bos.write(json);
      } catch (IOException e) {
        throw new FatalException("Can not serialize the list folder header", e);
      }
      return bos.toByteArray();
    }

    @Override
    public String toString() {
      return "ListFolderParams [path=" + path + ", contentSize=" + contentSize + "]";
    }
  }

  /**
   * JSON shape of one listed entry, used both for the listed directory itself and for each child.
   */
  private static class NorravioObjectBean {
    public String path;
    public String objectType;
    public long version;
    public String hash;
    public long size;
    public long mtime;
    public String tblId;
    
    /**
     * The root has no DAO object, so its entry is built by hand as a directory with version 1 and
     * mtime -1.
     */
    static NorravioObjectBean rootObject() {
      NorravioObjectBean ret = new NorravioObjectBean();
      ret.path = "/";
      ret.version = 1L;
      ret.tblId = null;
      ret.hash = null;
      ret.objectType = "directory";
      ret.size = 0L;
      ret.mtime = -1L;
      return ret;
    }
    
    static NorravioObjectBean fromObject(NorravioObject obj) {
      NorravioObjectBean ret = new NorravioObjectBean();
      ret.path = obj.getPath().toNorravioPath();
      ret.version = obj.getVersion();
      ret.hash = obj.getSHA256HashBase64();
      ret.tblId = null;
      // Directories always report size 0 and mtime -1, whatever the DAO object holds.
      if (obj.isDir()) {
        ret.objectType = "directory";
        ret.mtime = -1L;
        ret.size = 0L;
      } else {
        ret.objectType = "file";
        // Converts milliseconds to whole seconds by truncation, so 1500 ms becomes 1. A negative
        // result is then clamped to 0, so -2000 ms ends up as 0.
        ret.mtime = TimeUnit.MILLISECONDS.toSeconds(obj.getMtime());
        ret.mtime = ret.mtime < 0 ? 0 : ret.mtime;
        ret.size = obj.getSize();
      }
      return ret;
    }
    
    @Override
    public String toString() {
      return "[path " + path +
          ", objectType " + objectType  +
          ", version " + version +
          ", hash " + hash + 
          ", size " + size +
          ", mtime " + mtime + 
          ", tblId " + tblId;
    }
  }

  /**
   * The serialized form carries no length prefix, because the plaintext length travels in the
   * response header's parameters.
   */
  private static class ListDirResult {
    public NorravioObjectBean dirObject;
    public List<NorravioObjectBean> contents;
    public boolean isSyncing;

    public ListDirResult(NorravioObjectBean anFolder,
        List<NorravioObjectBean> anList, boolean isSyncingValue) {
      this.dirObject = anFolder;
      this.contents = anList;
      this.isSyncing = isSyncingValue;
    }

    public byte[] serialize() {
      ObjectMapper mapper = ObjectMapperFactory.instance().get();
      StringWriter writer = new StringWriter();
      try {
        mapper.writeValue(writer, this);
      } catch (IOException e) {
        throw new FatalException("Why this happens", e);
      }
      return StringUtils.stringToUTF8Bytes(writer.toString());
    }
  }

  public ListDirExecutor(LANSyncHeader requestHeader,
      Socket tcpClient) {
    super(requestHeader, tcpClient);
    // Guarantees that process only ever runs for LIST_DIR requests.
    Preconditions.checkArgument(requestHeader.getCode() == MsgCode.LIST_DIR);
  }

  @Override
  public void process() throws IOException, LANSyncPeerMisbehavingException {
    ListDirParams params = ListDirParams.deserialize(requestHeader_.getMsgBytes());
    if (logger_.isTraceEnabled()) {
      logger_.trace("List folder " + params + " to " + tcpClient_);
    }

    OutputStream os = tcpClient_.getOutputStream();
    NorravioPath dirPath = getDirPath(params);
    // A null result means the path is unknown to the DAO, which selects the not-found branch.
    ListDirResult result = listDirectory(dirPath);
    if (result != null) {
      NSSandboxContext ctx = requestHeader_.getSandboxContext();
      // The response is encrypted with the sandbox's key and the same IV the request carried.
      byte[] key = ctx.getLANSyncAES128Key();
      byte[] iv = requestHeader_.getAes128IV();
      
      byte[] plainText = result.serialize();
      byte[] cipherText = null;
      try {
        // Any encryption failure is turned into a FatalException rather than an IOException.
        cipherText = CipherUtils.aes128Encrypt(plainText, key, iv);
      } catch (Exception e) {
        throw new FatalException("fail to cipher plain text with size "
            + plainText.length);
      }

      MsgCode code = MsgCode.LIST_DIR_SUCCESS;
      // also indicate the data length, but add it to the header directly
      ListDirParams respParams = new ListDirParams(params.path, plainText.length);
      byte[] msg = respParams.serialize();

      LANSyncHeader respHeader = new LANSyncHeader(ctx, iv, code, (byte) 0, msg);
      byte[] headerBytes = respHeader.serialize();
      
      // The header must go out before the ciphertext, since the peer learns the payload details
      // from the header.
      os.write(headerBytes);
      os.write(cipherText);
      
      if (logger_.isTraceEnabled()) {
        logger_.trace("Send file successfully to " + tcpClient_);
      }
      return;
    } else {
      responseWithCode(os, MsgCode.LIST_DIR_NOT_FOUND);
      if (logger_.isTraceEnabled()) {
        logger_.trace("directory " + dirPath + "is NOT found for peer "
            + tcpClient_);
      }
    }
  }

  private NorravioPath getDirPath(ListDirParams params) {
    NSSandbox sandbox = requestHeader_.getSandboxContext().getName();
    return NorravioPath.fromNorravioPath(sandbox, params.path);
  }

  /**
   * Any status other than SYNCED counts as syncing, and the flag is reported alongside the
   * listing.
   */
  private boolean isDirSyncing(NorravioPath dirPath) {
    return NativeOSHelper.getObjectStat(dirPath).stat != EObjectStatus.SYNCED;
  }

  // returns null if the directory does not exist
  private ListDirResult listDirectory(NorravioPath dirPath) {
    // The sync status is read before the DAO lookup, so it is computed even for paths that turn
    // out not to exist.
    boolean isSyncing = isDirSyncing(dirPath);
    NorravioObjectBean dirBean;
    
    if (!dirPath.isRoot()) {
      NorravioObject dirObj = NorravioObjectDAO.getObject(dirPath);

      if (dirObj == null) {
        return null;
      }
      dirBean = NorravioObjectBean.fromObject(dirObj);
      if (!dirObj.isDir()) {
        List<NorravioObjectBean> emptyList = Lists.newArrayList();
        return new ListDirResult(dirBean, emptyList, isSyncing);
      }
    } else {
      dirBean = NorravioObjectBean.rootObject();
    }

    // Each child object from the DAO is converted with fromObject. The list is presized to the
    // number of children returned.
    List<NorravioObject> rawObjects = NorravioObjectDAO.getSubObjects(dirPath);
    List<NorravioObjectBean> beans = Lists.newArrayListWithCapacity(rawObjects.size());
    for (NorravioObject obj : rawObjects) {
      beans.add(NorravioObjectBean.fromObject(obj));
    }

    return new ListDirResult(dirBean, beans, isSyncing);
  }

  /**
   * Sends a header-only reply with no message bytes and no encrypted body, reusing the request's
   * sandbox context and IV.
   */
  private void responseWithCode(OutputStream os, MsgCode code) throws IOException {
    NSSandboxContext ctx = requestHeader_.getSandboxContext();
    byte[] aes128IV = requestHeader_.getAes128IV();
    byte flags = 0;
    LANSyncHeader respHeader = new LANSyncHeader(ctx, aes128IV, code, flags);
    byte[] headerBytes = respHeader.serialize();
    os.write(headerBytes);
  }
}
