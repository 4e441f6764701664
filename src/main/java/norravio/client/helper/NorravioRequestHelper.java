/*
 * Static helpers that turn client operations into HTTP calls to the server and turn the replies
 * into beans, commands or streams. Nearly every public method follows one pattern: build a
 * NorravioRequest with a factory method (usually with the header from getAuthorizationHeader),
 * send it with sendHttpRequest, check the status code, decode the JSON body into one of the nested
 * bean classes, and close the response in a finally block. The paged listing and event methods
 * repeat a request while the reply carries an "x-more-data" header, and they parse one JSON object
 * per line of a body that may be gzip-compressed. Downloaded file content is wrapped in
 * MeterInputStream and RateLimitInputStream, which share a traffic meter and a rate limiter held
 * by RuntimeContext. A few methods at the end update the local object database and delete the
 * matching signature files instead of talking to the server.
 */
package norravio.client.helper;

import static norravio.client.connection.NorravioNetManager.checkContentTypeIsText;
import static norravio.client.connection.NorravioNetManager.confirmStatusCode;
import static norravio.client.connection.NorravioNetManager.retrieveJsonString;
import static norravio.client.connection.NorravioNetManager.sendHttpRequest;
import static norravio.client.connection.NorravioNetManager.sendNoResponseEntityRequest;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.jcip.annotations.NotThreadSafe;

import norravio.client.DAO.EventDAO;
import norravio.client.DAO.NorravioObject;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.common.ContactList;
import norravio.client.common.FileVersionObjectInfo;
import norravio.client.common.IOUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.common.ObjectMapperFactory;
import norravio.client.common.SandboxACL;
import norravio.client.common.StringUtils;
import norravio.client.common.WebACL;
import norravio.client.common.exceptions.FatalException;
import norravio.client.common.exceptions.ServerException;
import norravio.client.connection.ConnectionException;
import norravio.client.connection.EndPointMgr;
import norravio.client.connection.NorravioNetManager.HttpInputStream;
import norravio.client.connection.NorravioRequest;
import norravio.client.connection.RequestException;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.EtpConfig;
import norravio.client.context.RuntimeContext;
import norravio.client.context.ServerAppCommand;
import norravio.client.context.TrafficRateLimiter;
import norravio.client.exe.downstream.DownstreamEventsResponse;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.SandboxInfo;
import norravio.client.gui.contextmenu.PublishedObjectInfo;
import norravio.client.longpolling.LongPollingManager;
import norravio.client.longpolling.PollingResponse;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Holds only static methods, the shared logger and nested classes; no call depends on an earlier
 * call here, and each request opens and releases its own response stream.
 */
public class NorravioRequestHelper {

  private static final Logger logger_ = Logger.getLogger(NorravioRequestHelper.class);

  /**
   * Sends the user name and password so the server can send a text message; only the status is
   * checked and the response body is ignored. The trace line logs the user name but not the
   * password.
   */
  public static void sendTfSms(final String userName, final String password) {
    if (logger_.isTraceEnabled()) {
      logger_.trace(String.format("sendTfSms: userName=%s", userName));
    }
    NorravioRequest request = NorravioRequest.makeSendTfSmsRequest(userName, password);
    // Starts as null so that the finally block can refer to it even when sendHttpRequest throws
    // before anything is assigned.
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      // The status is checked inside the try so that a non-200 reply still reaches the finally
      // block and the stream is closed.
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Reply bean for userLogin; its public fields are filled from the JSON body by
   * retrieveJsonString, so field names must match the keys the server sends.
   */
  public static class UserLoginResponse {
    public String token;
    public String userName;
  }

  /**
   * Returns the whole reply bean, token and user name, rather than just the token as userSignup
   * does. No authorization header is attached because no session exists yet.
   */
  public static UserLoginResponse userLogin(final String userName, final String password,
      String passcode) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("UserLogin: userName = " + userName + " passcode = " + passcode);
    }
    NorravioRequest request = NorravioRequest.makeLoginRequest(userName, password, passcode);
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      UserLoginResponse userLoginResponse =
          retrieveJsonString(is, UserLoginResponse.class);
      return userLoginResponse;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Private reply bean used only by userSignup, which reads just the token from it.
   */
  private static class UserSignupResponse {
    public String token;
  }

  /**
   * Creates an account and returns the session token from the JSON reply; the nick name is logged
   * at trace level but the password is not.
   */
  public static String userSignup(final String userName, final String password, final String nickName) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("UserSignup: userName = " + userName + " nickName = " + nickName);
    }
    NorravioRequest request = NorravioRequest.makeSignupRequest(userName, password, nickName);
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      UserSignupResponse userSignupResponse =
          retrieveJsonString(is, UserSignupResponse.class);

      return userSignupResponse.token;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Result of the metadata-writing calls: the path the caller asked for, paired with the version
   * number the server returned in its UpdateResponse.
   */
  public static final class UpdateMetaDataResult {
    public long   version;
    public NorravioPath path;
  }

  /**
   * Input for createFile; exactly one of fullObjectNameBase64 and blockListNameBase64 must be
   * non-null, which createFile checks before building the request.
   */
  public static final class CreateFileParam {
    public NorravioPath                 path;
    public long                 size;
    public String               hashBase64;
    public String               fullObjectNameBase64;
    public String               blockListNameBase64;
    public boolean              compressible;
    public NorravioRequest.ExAttribute exAttr;
  }

  /**
   * Reply bean for writeObjectMetaData; only the new version number is read from the server's
   * JSON.
   */
  public static final class UpdateResponse {
    public long version;
  }

  /**
   * Builds the credential sent with most requests: Base64 of the UTF-8 user name, a dash, Base64
   * of the UTF-8 machine name, a colon, then the session token, all read from RuntimeContext on
   * every call. A changed session token therefore takes effect on the next single request, while
   * the paging loops below read it once before their first page and reuse it.
   */
  private static String getAuthorizationHeader() {
    StringBuilder sb = new StringBuilder();
    sb.append(StringUtils.bytesToBase64String(StringUtils.stringToUTF8Bytes(RuntimeContext
        .getContext().getUserName())));
    sb.append("-");
    sb.append(StringUtils.bytesToBase64String(StringUtils.stringToUTF8Bytes(RuntimeContext
        .getContext().getMachineName())));
    sb.append(":");
    sb.append(RuntimeContext.getContext().getSessionToken());
    return sb.toString();
  }

  /**
   * Shared tail of every metadata write: sends the request, requires status 200, reads an
   * UpdateResponse and returns its version. Callers that ignore the version, such as
   * overwriteFile, copy and deleteObject, still get the status check.
   */
  private static long writeObjectMetaData(final NorravioRequest request)
      throws RequestException {
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      UpdateResponse updateResponse = retrieveJsonString(is, UpdateResponse.class);
      return updateResponse.version;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Registers a new file whose content was already uploaded, either as one full object or as a
   * block list, by sending an "add" metadata request; the returned result pairs the requested path
   * with the version the server assigns.
   */
  public static UpdateMetaDataResult createFile(final CreateFileParam param)
      throws RequestException {
    if (logger_.isTraceEnabled()) {
      logger_.trace("CreateFile: norravioPath = " + param.path + ", blockListNameBase64 = "
          + param.blockListNameBase64 + ", fullObjectNameBase64 = "
          + param.fullObjectNameBase64 + ", compressible = " + param.compressible);
    }

    // Counts the non-null content names; exactly one is allowed. With both names set n is 2 and
    // with neither n is 0, and either case throws IllegalArgumentException before any request is
    // built.
    int n = param.blockListNameBase64 != null ? 1 : 0;
    n += param.fullObjectNameBase64 != null ? 1 : 0;
    if (n != 1) {
      throw new IllegalArgumentException(
          "Only one of these 2 data parameters cannot be null. And  at lease one of them cannot be null.");
    }

    NorravioRequest.WriteMetaDataParams wp = new NorravioRequest.WriteMetaDataParams();
    wp.blockListNameBase64 = param.blockListNameBase64;
    wp.compressible = param.compressible;
    wp.fullObjectNameBase64 = param.fullObjectNameBase64;
    NorravioPath path = param.path;
    wp.norravioPath = path;
    wp.sha256HashBase64 = param.hashBase64;
    wp.size = param.size;
    // The object type and operation are plain strings passed through to
    // makeWriteObjectMetaRequest; size, hash and content names above describe the uploaded data.
    wp.objectType = "file";
    wp.operation = "add";
    wp.exAttr = param.exAttr;

    NorravioRequest request = NorravioRequest.makeWriteObjectMetaRequest(wp, getAuthorizationHeader());
    UpdateMetaDataResult ret = new UpdateMetaDataResult();
    // The result path is the one the caller passed in, not a value echoed by the server; only the
    // version comes from the reply.
    ret.path   = path;
    ret.version = writeObjectMetaData(request);
    return ret;
  }

  /**
   * Sends an "add" request of type "directory"; unlike createFile no size, hash or content name is
   * set, so those fields keep their defaults in WriteMetaDataParams.
   */
  public static UpdateMetaDataResult createDirectory(final NorravioPath path)
      throws RequestException {
    if (logger_.isTraceEnabled()) {
      logger_.trace("CreateDirectory: norravioPath = " + path);
    }
    NorravioRequest.WriteMetaDataParams param = new NorravioRequest.WriteMetaDataParams();
    param.norravioPath = path;
    param.operation = "add";
    param.objectType = "directory";
    NorravioRequest request = NorravioRequest.makeWriteObjectMetaRequest(param, getAuthorizationHeader());
    UpdateMetaDataResult ret = new UpdateMetaDataResult();
    ret.path = path;
    ret.version = writeObjectMetaData(request);
    return ret;
  }

  /**
   * Replaces the content of an existing path without a version check on the client side, using
   * operation "overwrite". It applies the same one-of-two rule as createFile, sends a
   * CreateFileRequestEntity addressed by sandbox identifier, and discards the version returned by
   * the server.
   */
  public static void overwriteFile(final NorravioPath nsPath, final String blockListName,
      final String fullObjectName, final boolean compressible,
      final String sha256Hash, final long size, NorravioRequest.ExAttribute exAttr) {

    if (logger_.isTraceEnabled()) {
      logger_.trace("UploadFile with overwrite: norravioPath = " + nsPath
          + ", blockListNameBase64 = " + blockListName + ", fullObjectNameBase64 = "
          + fullObjectName + ", compressible = " + compressible);
    }

    int n = blockListName != null ? 1 : 0;
    n += fullObjectName != null ? 1 : 0;
    if (n != 1) {
      throw new IllegalArgumentException(
          "Only one of these 2 data parameters cannot be null. And  at lease one of them cannot be null.");
    }

    // Unlike createFile, this request carries a body entity whose path is raw UTF-8 bytes and
    // whose content names are passed under the shorter field names blockList and fullObject.
    CreateFileRequestEntity entity = new CreateFileRequestEntity();
    entity.blockList = blockListName;
    entity.compressible = compressible;
    entity.fullObject = fullObjectName;
    entity.path = nsPath.toNorravioPathUTF8Bytes();
    entity.hash = sha256Hash;
    entity.size = size;
    entity.objectType = "file";
    entity.operation = "overwrite";
    entity.exAttr = exAttr;

    // The sandbox identifier comes from the path itself, so the target sandbox is always the one
    // the NorravioPath belongs to.
    NorravioRequest request = NorravioRequest.makeUploadFileRequest(
        entity,
        nsPath.getSandbox().getIdentifier(),
        getAuthorizationHeader());
    writeObjectMetaData(request);
  }

  /**
   * Variant that addresses the directory by sandbox identifier and a plain path string instead of
   * a NorravioPath; the string is sent as UTF-8 bytes and the returned version is discarded.
   */
  public static void createDirectory(final NSSandbox.Identifier identifier, final String nsPath,
      final NorravioRequest.ExAttribute exAttr) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("CreateDirectory: norravioPath = " + nsPath);
    }
    CreateDirectoryRequestEntity entity = new CreateDirectoryRequestEntity();
    entity.path = StringUtils.stringToUTF8Bytes(nsPath);
    entity.operation = "add";
    entity.objectType = "directory";
    NorravioRequest request = NorravioRequest.makeCreateDirectoryRequest(entity, identifier, getAuthorizationHeader());
    writeObjectMetaData(request);
  }

  /**
   * Request body for makeCreateDirectoryRequest; the path is carried as UTF-8 bytes, not as a
   * NorravioPath.
   */
  public static final class CreateDirectoryRequestEntity {
    public byte[] path;
    public String operation;
    public String objectType;
    public NorravioRequest.ExAttribute exAttr;
  }

  /**
   * Request body for makeUploadFileRequest as used by overwriteFile; fullObject and blockList are
   * mutually exclusive, as overwriteFile enforces.
   */
  public static final class CreateFileRequestEntity {
    public String objectType;
    public String operation;
    public long size;
    public String hash;
    public byte[] path;
    public boolean compressible;
    public String fullObject;
    public String blockList;
    public NorravioRequest.ExAttribute exAttr;
  }

  /**
   * Input for modifyFile. Exactly one of the full, delta and block-list names must be set;
   * newVersion is supplied by the caller and sent unchanged.
   */
  public static final class ModifyFileParam {
    public NorravioObject oldObject;
    public long   size;
    public String hashBase64;
    public String fullObjectNameBase64;
    public String deltaObjectNameBase64;
    public String blockListNameBase64;
    public long   newVersion;
    public boolean  compressible;
    public NorravioRequest.ExAttribute exAttr;
  }

  /**
   * Sends an "edit" request for an existing object, taking the path from oldObject and the version
   * from param.newVersion, and returns that path with the version the server reports.
   */
  public static UpdateMetaDataResult modifyFile(final ModifyFileParam param)
      throws RequestException {
    if (logger_.isTraceEnabled()) {
      logger_.trace("ModifyFile: norravioPath = " + param.oldObject.getPath()
          + ", blockListNameBase64 = " + param.blockListNameBase64
          + ", fullObjectNameBase64 = " + param.fullObjectNameBase64
          + ", deltaObjectNameBase64 = " + param.deltaObjectNameBase64 + ", newVersion = "
          + param.newVersion + ", compressible = " + param.compressible);
    }

    // Same exactly-one rule extended to three content names: a delta name alone gives n == 1 and
    // is accepted, while a full name plus a delta name gives n == 2 and is rejected.
    int n = param.blockListNameBase64 != null ? 1 : 0;
    n += param.fullObjectNameBase64 != null ? 1 : 0;
    n += param.deltaObjectNameBase64 != null ? 1 : 0;
    if (n != 1) {
      throw new IllegalArgumentException(
          "Only one of these 3 data parameters cannot be null, and  must not be null.");
    }

    NorravioRequest.WriteMetaDataParams wp = new NorravioRequest.WriteMetaDataParams();
    wp.objectType = "file";
    wp.operation = "edit";

    wp.norravioPath = param.oldObject.getPath();
    wp.sha256HashBase64 = param.hashBase64;
    wp.size = param.size;
    wp.version = param.newVersion;
    wp.compressible = param.compressible;
    wp.blockListNameBase64 = param.blockListNameBase64;
    wp.fullObjectNameBase64 = param.fullObjectNameBase64;
    wp.deltaObjectNameBase64 = param.deltaObjectNameBase64;
    wp.exAttr = param.exAttr;

    NorravioRequest request = NorravioRequest.makeWriteObjectMetaRequest(wp, getAuthorizationHeader());

    UpdateMetaDataResult ret = new UpdateMetaDataResult();
    ret.path   = param.oldObject.getPath();
    ret.version = writeObjectMetaData(request);
    return ret;
  }

  /**
   * Moves or renames a file by sending its old and new path. The root cannot be a target, and the
   * operation name depends on whether the parent directory changes.
   */
  public static UpdateMetaDataResult renameOrMoveFile(final NorravioPath newNorravioPath,
      final NorravioObject oldObject) throws RequestException {
    Preconditions.checkArgument(!newNorravioPath.isRoot(), "new path should not be root");
    if (logger_.isTraceEnabled()) {
      logger_.trace("RenameOrMoveFile: newNorravioPath = " + newNorravioPath
          + ", oldObject = " + oldObject);
    }
    // Parents equal means only the last name changes, so /a/x to /a/y is sent as "rename" and /a/x
    // to /b/x as "move"; the second argument to equals is passed as true here.
    boolean isRename = newNorravioPath.getParent().equals(
        oldObject.getPath().getParent(), true);

    NorravioRequest.WriteMetaDataParams wp = new NorravioRequest.WriteMetaDataParams();
    wp.norravioPath = newNorravioPath;
    wp.origNorravioPath = oldObject.getPath();
    wp.objectType = "file";
    wp.operation = isRename ? "rename" : "move";
    // The request carries the next version of the old object, so an object at version 7 is sent
    // with version 8.
    wp.version = oldObject.getVersion() + 1;
    NorravioRequest request = NorravioRequest.makeWriteObjectMetaRequest(wp, getAuthorizationHeader());
    UpdateMetaDataResult ret = new UpdateMetaDataResult();
    ret.path   = newNorravioPath;
    ret.version = writeObjectMetaData(request);
    return ret;
  }

  /**
   * Copies a file to a new path. Unlike renameOrMoveFile it sends the source object's current
   * version unchanged and does not reject the root as target.
   */
  public static UpdateMetaDataResult copyFile(final NorravioPath newNorravioPath,
      final NorravioObject oldObject) throws RequestException {
    if (logger_.isTraceEnabled()) {
      logger_.trace("CopyFile: newNorravioPath = " + newNorravioPath
          + ", oldObject = " + oldObject);
    }

    NorravioRequest.WriteMetaDataParams wp = new NorravioRequest.WriteMetaDataParams();
    wp.norravioPath = newNorravioPath;
    wp.origNorravioPath = oldObject.getPath();
    wp.objectType = "file";
    wp.operation = "copy";
    wp.version = oldObject.getVersion();
    NorravioRequest request = NorravioRequest.makeWriteObjectMetaRequest(wp, getAuthorizationHeader());
    UpdateMetaDataResult ret = new UpdateMetaDataResult();
    ret.path   = newNorravioPath;
    ret.version = writeObjectMetaData(request);
    return ret;
  }

  /**
   * Path-based copy that hands the source version straight to makeCopyRequest and ignores the
   * version in the reply; only the status check in writeObjectMetaData can fail it.
   */
  public static void copy(final NorravioPath destPath, final NorravioPath srcPath,
      final long srcVersion) throws RequestException {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Copy: destPath = " + destPath + ", srcPath = " + srcPath
          + ", srcVersion = " + srcVersion);
    }
    writeObjectMetaData(NorravioRequest.makeCopyRequest(destPath, srcPath, srcVersion,
        getAuthorizationHeader()));
  }

  /**
   * Turns a probe request into a boolean. Success means the item exists; a 404 whose error code
   * matches the kind of item probed means it does not; any other failure is rethrown. A 404 with
   * "BlockNotFound" while probing a block list is therefore rethrown, not reported as missing.
   * Because this method declares no exception yet rethrows RequestException, that exception type
   * is unchecked.
   */
  private static boolean checkIsExists(NorravioRequest request, boolean isBlockList) {
    boolean isExists;
    try {
      sendNoResponseEntityRequest(request);
      isExists = true;
    } catch (RequestException e) {
      if (e.getHttpStatus() == HttpURLConnection.HTTP_NOT_FOUND
          && (isBlockList ? "BlockListNotFound".equals(e.getErrorCode()) : "BlockNotFound"
              .equals(e.getErrorCode()))) {
        isExists = false;
      } else {
        throw e;
      }
    }
    return isExists;
  }

  /**
   * Asks the server whether a block list with this name is already stored in the sandbox, treating
   * only the "BlockListNotFound" 404 as absent.
   */
  public static boolean checkBlockListExists(NSSandbox sandbox, String blockListNameBase64) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("CheckBlockListExists: blockListNameBase64 = " + blockListNameBase64);
    }
    NorravioRequest request = NorravioRequest.makeCheckBlockListRequest(sandbox, blockListNameBase64, getAuthorizationHeader());
    return checkIsExists(request, true);
  }

  /**
   * Asks the server whether a single block is already stored, treating only the "BlockNotFound"
   * 404 as absent.
   */
  public static boolean checkBlockExists(NSSandbox sandbox, String blockNameBase64) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("CheckBlockExists: blockNameBase64 = " + blockNameBase64);
    }
    NorravioRequest request = NorravioRequest.makeCheckBlockRequest(sandbox, blockNameBase64,
        getAuthorizationHeader());
    return checkIsExists(request, false);
  }

  /**
   * Wraps a stream so reads pass first through the rate limiter and then through the meter before
   * reaching the source. Both constructors start their shared RuntimeContext component, and
   * closing the outer stream closes the meter and the source, pausing the meter and then the
   * limiter.
   */
  public static FilterInputStream wrapByMeterAndLimiter(InputStream stream, boolean isUpStream){
    MeterInputStream s = new MeterInputStream(stream, isUpStream);
    return new RateLimitInputStream(s);
  }

  /**
   * Counts bytes read through it into the RuntimeContext upstream or downstream counter, chosen
   * once at construction. The shared traffic meter is started when the stream is created and
   * paused when it is closed.
   */
  public static final class MeterInputStream extends FilterInputStream {

    private final boolean bUpStream_;

    public MeterInputStream(InputStream is, boolean bUpStream) {
      super(is);
      this.bUpStream_ = bUpStream;
      RuntimeContext.getContext().startTrafficRateMeter();
    }

    /**
     * Read calls return -1 at end of stream and may return 0, so only positive counts are added to
     * the counters.
     */
    private void addToCount(int i) {
      if (i <= 0) {
        return;
      }
      if (bUpStream_) {
        RuntimeContext.getContext().addToUpStreamBytesCounter(i);
      } else {
        RuntimeContext.getContext().addToDownstreamBytesCounter(i);
      }
    }

    @Override
    public void close() throws IOException {
      // The meter is paused in finally so it stops even if closing the wrapped stream throws.
      try {
        super.close();
      } finally {
        RuntimeContext.getContext().pauseTrafficRateMeter();
      }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int i = super.read(b, off, len);
      addToCount(i);
      return i;
    }

    @Override
    public int read(byte[] b) throws IOException {
      int i = super.read(b);
      addToCount(i);
      return i;
    }

    @Override
    public int read() throws IOException {
      // A single-byte read returns 0 to 255 for data, so any value other than -1 adds one byte to
      // the count.
      int i = super.read();
      if (i != -1) {
        addToCount(1);
      }
      return i;
    }

    @Override
    public long skip(long n) {
      throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public synchronized void reset() {
      throw new UnsupportedOperationException("not implemented");
    }

  }

  /**
   * Takes tokens from the shared TrafficRateLimiter before each read and gives back tokens for
   * bytes that were not delivered, one token per byte. The limiter is started on construction and
   * paused on close.
   */
  public static final class RateLimitInputStream extends FilterInputStream {

    public RateLimitInputStream(InputStream is) {
      super(is);
      RuntimeContext.getContext().getTrafficRateLimiter().start();
    }

    @Override
    public int read() throws IOException {
      TrafficRateLimiter limiter = RuntimeContext.getContext().getTrafficRateLimiter();
      // One token is requested for one byte; a limiter that grants any other amount makes
      // checkState throw IllegalStateException.
      long room = limiter.allocateTokens(1);
      Preconditions.checkState(room == 1);
      int byteRead = super.read();
      // At end of stream no byte was consumed, so the token taken for it is returned.
      if (byteRead == -1) {
        limiter.returnTokens(1);
      }
      return byteRead;
    }

    @Override
    public int read(byte[] b) throws IOException {
      // Delegates to the three-argument read so all bulk reads share the same token accounting.
      return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      // Keeps reading until len bytes are delivered or the source ends, so it returns fewer than
      // len bytes only at end of stream. Example: len 100, limiter grants 60, source returns 40;
      // 20 tokens go back, then len is 60 and off has moved by 40 for the next round.
      TrafficRateLimiter limiter = RuntimeContext.getContext().getTrafficRateLimiter();
      int totalBytes = 0;
      while (len > 0) {
        long room = limiter.allocateTokens(len);
        // The limiter must grant between 1 and len tokens so the read size cast to int fits the
        // request; this is only checked when assertions are enabled.
        assert (room > 0 && room <= len);

        int readBytes = super.read(b, off, (int) room);
        if (readBytes == -1) {
          limiter.returnTokens(room);
          // The -1 end marker is returned only if this call delivered nothing; otherwise the bytes
          // already copied are reported and the next call sees the end.
          return totalBytes == 0 ? -1 : totalBytes;
        }

        totalBytes += readBytes;

        len -= readBytes;
        off += readBytes;

        if (readBytes < room) {
          // A short read leaves tokens unused, and returning the difference keeps the limiter
          // charged only for bytes actually delivered.
          limiter.returnTokens(room - readBytes);
        }
      }

      return totalBytes;
    }

    @Override
    public void close() throws IOException {
      // The limiter is paused in finally so it stops even if closing the wrapped stream throws.
      try {
        super.close();
      } finally {
        RuntimeContext.getContext().getTrafficRateLimiter().pause();
      }
    }

    @Override
    public long skip(long n) {
      throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public synchronized void reset() {
      throw new UnsupportedOperationException("not implemented");
    }

  }

  /**
   * Reply bean for uploads that store an object; name is the object name the server reports.
   */
  private static class ObjectNameResponse {
    public String name;
  }

  /**
   * Shared tail of the object uploads: sends the request carrying the content stream, requires 200
   * and returns the name from the JSON reply.
   */
  private static String uploadObject(final NorravioRequest request) {
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      ObjectNameResponse updateResponse = retrieveJsonString(
          is, ObjectNameResponse.class);
      return updateResponse.name;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Uploads a multimedia object under the given block-list name and returns the name the server
   * reports; the stream is consumed by the request.
   */
  public static String uploadMMediaFile(NSSandbox sandbox, final InputStream stream,
      final long size, final String urlSafeBase64BlockListName) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Upload multi-media object: size = " + size + " sandbox = " + sandbox);
    }

    NorravioRequest request = NorravioRequest.makeStoreMMediaObjectRequest(sandbox, stream,
        size, urlSafeBase64BlockListName,
        getAuthorizationHeader());
    return uploadObject(request);
  }

  /**
   * Uploads a whole file object; size and bytesInStream are passed unchanged to the request
   * builder together with the compression method and the Base64 MD5 digest, and the server's
   * object name is returned.
   */
  public static String uploadFullObject(NSSandbox sandbox,
      final InputStream stream,
      long size,
      long bytesInStream,
      NorravioRequest.CompressionMethod method,
      String urlSafeBase64Md5Digest) {

    if (logger_.isTraceEnabled()) {
      logger_.trace("Upload full object: size = " + size + " bytesInStream = "
          + bytesInStream + " sandbox = " + sandbox);
    }

    NorravioRequest request = NorravioRequest.makeStoreFullObjectRequest(sandbox, stream, method,
        size, bytesInStream,
        urlSafeBase64Md5Digest,
        getAuthorizationHeader());
    return uploadObject(request);
  }

  /**
   * Same as uploadFullObject but stores the data as a delta object; the returned name is what a
   * later modifyFile passes as deltaObjectNameBase64.
   */
  public static String uploadDeltaObject(NSSandbox sandbox,
      final InputStream stream,
      long size,
      long bytesInStream,
      NorravioRequest.CompressionMethod method,
      String urlSafeBase64Md5Digest) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Upload delta object: size = " + size + " bytesInStream = "
          + bytesInStream + " sandbox = " + sandbox);
    }

    NorravioRequest request = NorravioRequest.makeStoreDeltaObjectRequest(sandbox, stream, method,
        size, bytesInStream,
        urlSafeBase64Md5Digest,
        getAuthorizationHeader());
    return uploadObject(request);
  }

  /**
   * Stores one block by name; the stream must already be open and the call expects no response
   * body, so nothing is returned.
   */
  public static void uploadBlock(final NSSandbox sandbox,
      final InputStream openedStream,
      final long bytesInStream,
      final String blockNameURLSafeBase64,
      NorravioRequest.CompressionMethod method) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("UploadBlock: streamOutputCount = " + bytesInStream
          + "blockNameURLSafeBase64 = " + blockNameURLSafeBase64);
    }
    NorravioRequest request = NorravioRequest.makeStoreBlockRequest(sandbox,
        blockNameURLSafeBase64,
        openedStream, method,
        bytesInStream,
        getAuthorizationHeader());
    sendNoResponseEntityRequest(request);
  }

  /**
   * Stores a block list given as a string under a URL-safe Base64 name; no response body is read.
   */
  public static void uploadBlockList(NSSandbox sandbox, final String blockList,
      final String blockListNameURLSafeBase64) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("UploadBlockList: blockList = " + blockList
          + "blockListNameURLSafeBase64 = " + blockListNameURLSafeBase64);
    }

    NorravioRequest request = NorravioRequest.makeStoreBlockListRequest(sandbox, blockListNameURLSafeBase64,
        blockList, getAuthorizationHeader());
    sendNoResponseEntityRequest(request);
  }

  /**
   * Sends a "delete" metadata request with the next version of the object, typed "directory" or
   * "file" from isDir; the version in the reply is discarded.
   */
  public static void deleteObject(final NorravioObject toBeDeletedObject) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("DeleteObject: toBeDeletedObject = " + toBeDeletedObject);
    }
    NorravioRequest.WriteMetaDataParams wp = new NorravioRequest.WriteMetaDataParams();
    wp.norravioPath = toBeDeletedObject.getPath();
    wp.objectType = toBeDeletedObject.isDir() ? "directory" : "file";
    wp.operation = "delete";
    wp.version = toBeDeletedObject.getVersion() + 1;
    NorravioRequest request = NorravioRequest.makeWriteObjectMetaRequest(wp, getAuthorizationHeader());
    writeObjectMetaData(request);
  }

  /**
   * Result of downloadFile. The caller owns the stream and must close it, and bDeltaStream says
   * whether the content is a delta against the old version rather than full data.
   */
  public static final class DownloadFileResult {
    public boolean      bDeltaStream;
    public InputStream stream;
  }

  /**
   * Reports whether the reply body is gzip-compressed. A missing or empty Content-Encoding means
   * plain data, exactly "gzip" means compressed, and any other value, such as "deflate", throws
   * FatalException.
   */
  private static boolean isResponseCompressed(HttpInputStream is){
    String contentEncoding = is.getContentEncoding();
    if (!Strings.isNullOrEmpty(contentEncoding)) {
      if (!contentEncoding.equals("gzip")) {
        throw new FatalException("The content encoding method returned by the server is "
            + contentEncoding + " we don't support this encoding method");
      }
      if (logger_.isTraceEnabled()) {
        logger_.trace("Compressed object data is received");
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Downloads file content for newVersion, optionally as a delta from oldVersion and limited to a
   * range. Note that the factory takes the new version before the old one.
   */
  public static DownloadFileResult downloadFile(final NorravioPath path,
      final long oldVersion,
      final long newVersion,
      final boolean acceptDeltaStream,
      final NorravioRequest.GetRange range) {

    if (logger_.isTraceEnabled()) {
      logger_.trace("DownloadFile:  norravioPath = " + path + " oldVersion = "
          + oldVersion + " newVersion = " + newVersion + " bDeltaStream = " + acceptDeltaStream);
    }

    NorravioRequest request = NorravioRequest.makeGetObjectRequest(path, newVersion, oldVersion,
        acceptDeltaStream, range,
        getAuthorizationHeader());

    HttpInputStream is = null;
    boolean bSucceed = false;
    try {
      is = sendHttpRequest(request);
      DownloadFileResult ret = new DownloadFileResult();
      String contentType;
      // Only the exact content type "application/delta-data" marks a delta, so a type with added
      // parameters would be treated as full data.
      if ((contentType = is.getContentType())!= null && contentType.equals("application/delta-data")){
        // A delta reply that the caller did not ask for throws ServerException; because this runs
        // before the status check, it applies whatever the status code is.
        if (!acceptDeltaStream) {
          throw new ServerException("We set acceptDeltaStream as false but the server still returns delta stream to us");
        }
        ret.bDeltaStream = true;
      } else {
        ret.bDeltaStream = false;
      }

      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      boolean compressed = isResponseCompressed(is);
      // Creating the GZIPInputStream reads the gzip header at once, so a broken header raises
      // IOException here and becomes a ConnectionException.
      InputStream tmp = compressed ? new GZIPInputStream(is) : is;
      // The body, decompressed if needed, is metered as downstream traffic and rate limited by the
      // shared limiter.
      ret.stream  = wrapByMeterAndLimiter(tmp, false);
      // Set only once the result is complete, so the finally block closes the connection on every
      // failure but leaves it open for the caller on success.
      bSucceed = true;
      return ret;
    } catch (IOException e) {
      throw new ConnectionException(e);
    } finally {
      if (!bSucceed) {
        IOUtils.closeQuietly(is);
      }
    }
  }

  /**
   * Sends one long-polling request for the given channel contexts and validates the reply. It
   * carries the machine name but no authorization header, and try-with-resources closes the
   * response on every path.
   */
  public static PollingResponse polling(InetAddress localIP,
      Map<String, LongPollingManager.PollingContext> pollingCtx) {

    String machineName = RuntimeContext.getContext().getMachineName();
    if (logger_.isTraceEnabled()) {
      logger_.trace("Long Polling:  localIP = " + localIP + " cxt = "
          + pollingCtx + " machineName = " + machineName);
    }
    NorravioRequest request = NorravioRequest.makePollingRequest(localIP, pollingCtx, machineName);
    HttpInputStream is = sendHttpRequest(request);
    PollingResponse rsp = null;
    try (HttpInputStream is0 = is) {
      // A 304 reply is the normal "nothing changed" outcome and skips both the status check and
      // the body.
      if (is.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
        rsp = PollingResponse.getNotModifiedResopnse();
      } else {
        confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
        rsp = retrieveJsonString(is, PollingResponse.class);
        if (logger_.isTraceEnabled()) {
          logger_.trace("The resposne is " + rsp);
        }
        // A 200 reply must name at least one channel; an empty or not-modified body is treated as
        // a server error.
        if (rsp.isNotModified() || rsp.getChannels() == null
            || rsp.getChannels().isEmpty()) {
          throw new ServerException("There is no notification message in the response");
        }
        // Each channel must report a notification, new peers or both; a notification needs an etag
        // and new peers need a nonzero timestamp, otherwise ServerException is thrown.
        for (PollingResponse.ChannelResponse o : rsp.getChannels()) {
          if (!o.hasNotification() && !o.hasNewPeers()) {
            throw new ServerException("Why there is not any notification and peer info");
          }
          if (o.hasNotification() && o.getNotifyEtag() == null) {
            throw new ServerException("There is more change, but the server does not attach etag to it");
          }
          if (o.hasNewPeers() && o.getPeerTs() == 0) {
            throw new ServerException("There are more peers, but the server does not attach timestamp to it");
          }
        }
      }
    }
    return rsp;
  }

  /**
   * Fetches all server events after latestLocalEventID page by page, stores every event in the
   * local event table, and returns a response holding the latest remote event ID and only the
   * newest command for each path. It also asks the GUI to refresh its recent list.
   */
  public static DownstreamEventsResponse pollAndSaveEvents(final NSSandbox sandbox, final long latestLocalEventID) throws RequestException{
    if (logger_.isTraceEnabled()) {
      logger_.trace("PollEvents: latestLocalEventID = " + latestLocalEventID);
    }
    long eventIdMarker = latestLocalEventID;
    boolean hasMore;
    long latestRemoteEventId;
    String authorizationHeader = getAuthorizationHeader();
    List<ServerAppCommand> serverCommands = new ArrayList<ServerAppCommand>();
    // Runs at least once, which guarantees latestRemoteEventId is assigned before it is used after
    // the loop.
    do {
      NorravioRequest request = NorravioRequest.makeGetEventsRequest(sandbox, eventIdMarker, authorizationHeader);
      HttpInputStream is = null;
      try {
        is = sendHttpRequest(request);
        confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
        checkContentTypeIsText(is);
        // The "x-latest-event" header both becomes the marker for the next page and records the
        // latest remote ID; if it is missing, Long.parseLong(null) throws NumberFormatException.
        latestRemoteEventId = eventIdMarker = Long.parseLong(is.getHeaderField("x-latest-event"));
        // Only the presence of "x-more-data" matters; its value is never read.
        hasMore = (is.getHeaderField("x-more-data") != null);

        boolean compressed = isResponseCompressed(is);
        InputStream is2 = compressed? new GZIPInputStream(is) : is;
        Reader reader = new InputStreamReader(is2,"UTF-8");
        @SuppressWarnings("unchecked")
        List<String> lines = CharStreams.readLines(reader);
        ObjectMapper mapper = ObjectMapperFactory.instance().get();
        try {
          for (String line : lines) {
            // Skip blank lines in the response.
            if (line.isEmpty()) {
              continue;
            }
            if (logger_.isTraceEnabled()) {
              logger_.trace("get json string " + line);
            }
            ServerAppCommand.Bean bean = mapper.readValue(line, ServerAppCommand.Bean.class);
            ServerAppCommand cmd = new ServerAppCommand(sandbox, bean);
            serverCommands.add(cmd);
            if(logger_.isTraceEnabled()){
              logger_.trace("Get server app command event: "+cmd);
            }
          }
        } catch (IOException e) {
          throw new ServerException("The json string returned by the server can not be parsed", e);
        }
      } catch (UnsupportedEncodingException e) {
        throw new FatalException("UTF8 is not supported", e);
      } catch (IOException e) {
        throw new ConnectionException(e);
      } finally {
        IOUtils.closeQuietly(is);
      }
    } while (hasMore);
    if (logger_.isTraceEnabled()) {
      logger_.trace("Downstream event response contains " + serverCommands.size() + " record");
    }
    // Every event, including those superseded later in the same batch, is stored; only the
    // returned response is filtered.
    EventDAO.addEvents(sandbox, serverCommands);
    DownstreamEventsResponse rsp = new DownstreamEventsResponse(latestRemoteEventId, sandbox);
    rsp.appendCommand(discardPastVersions(serverCommands));
    NorravioGUI.instance().asyncNotifyMainFormUpdateRecentList();
    return rsp;
  }

  /**
   * Keeps only the last command for each path, in the original order. A backward pass records the
   * first event ID met per path, which is the last in list order, and requires earlier IDs for
   * that path to be no larger; a forward pass keeps commands whose ID equals the recorded one.
   * Example: [/a#5, /b#6, /a#9] gives {/a: 9, /b: 6} and returns [/b#6, /a#9]. Two commands with
   * the same path and the same ID are both kept.
   */
  private static List<DownstreamObjectCommand> discardPastVersions(final List<ServerAppCommand> allCommands){
    List<DownstreamObjectCommand> result = Lists.newArrayList();
    Map<String, Long> pathToEventId = Maps.newHashMap();
    for (int i=allCommands.size()-1; i>=0; --i) {
      ServerAppCommand cmd = allCommands.get(i);
      // Every command must carry a positive event ID, otherwise IllegalArgumentException is
      // thrown.
      Preconditions.checkArgument(cmd.getEventId()>0, "%s is not set event id?", cmd);
      String path = cmd.getNorravioPath().toNorravioPath();
      if (!pathToEventId.containsKey(path)) {
        pathToEventId.put(path, cmd.getEventId());
      } else {
        // Within a path, event IDs must not decrease in list order; a later command with a smaller
        // ID throws IllegalStateException.
        Preconditions.checkState(cmd.getEventId() <= pathToEventId.get(path), "%s vs %s", cmd.getEventId(), pathToEventId.get(path));
      }
    }
    for (ServerAppCommand cmd : allCommands) {
      String path = cmd.getNorravioPath().toNorravioPath();
      if (cmd.getEventId() == pathToEventId.get(path)) {
        result.add(cmd);
      }
    }
    return result;
  }

  /**
   * Reply bean for getLatestEventId.
   */
  private static final class LatestEventId {
    public long eventId;
  }

  /**
   * Asks the server for the newest event ID of the sandbox and returns it without storing anything
   * locally.
   */
  public static long getLatestEventId(final NSSandbox sandbox){
    if (logger_.isTraceEnabled()) {
      logger_.trace("GetLatestEventId");
    }
    NorravioRequest request = NorravioRequest.makeGetLatestEventIdRequest(sandbox, getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      LatestEventId rsp = retrieveJsonString(is, LatestEventId.class);
      if (logger_.isTraceEnabled()) {
        logger_.trace("The latest event ID is " + rsp.eventId);
      }
      return rsp.eventId;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Fetches metadata for many paths in requests of at most 200 paths each and returns one command
   * per non-blank reply line. Example: 450 paths give three requests of 200, 200 and 50; an empty
   * list sends nothing and returns an empty list.
   */
  public static List<DownstreamObjectCommand> batchGetObjectMetaData(NSSandbox sandbox, List<NorravioPath> paths){
    if (logger_.isTraceEnabled()) {
      logger_.trace("BatchGetMetaData for " + paths);
    }
    final int batchSize = 200;
    List<DownstreamObjectCommand> commands = new ArrayList<DownstreamObjectCommand>();
    String authorizationHeader = getAuthorizationHeader();
    for (int startIndex = 0; startIndex < paths.size(); startIndex += batchSize) {
      // subList is a view of the caller's list, so the list must not change structurally while
      // this method runs.
      List<NorravioPath> requestPaths =
          paths.subList(startIndex, Math.min(paths.size(), startIndex + batchSize));
      NorravioRequest request = NorravioRequest.makeBatchGetMetaDataRequest(sandbox, requestPaths, authorizationHeader);
      HttpInputStream is = null;
      try {
        is = sendHttpRequest(request);
        confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
        boolean compressed = isResponseCompressed(is);
        InputStream is2 = compressed? new GZIPInputStream(is) : is;
        Reader reader = new InputStreamReader(is2, "UTF-8");
        @SuppressWarnings("unchecked")
        List<String> lines = CharStreams.readLines(reader);
        ObjectMapper mapper = ObjectMapperFactory.instance().get();
        try {
          for (String line : lines) {
            if (line.isEmpty()) {
              continue;
            }
            if (logger_.isTraceEnabled()) {
              logger_.trace("get json string " + line);
            }
            DownstreamObjectCommand.Bean command = mapper.readValue(line, DownstreamObjectCommand.Bean.class);
            if (logger_.isTraceEnabled()) {
              logger_.trace("Received meta data as command" + command);
            }
            commands.add(new DownstreamObjectCommand(sandbox, command));
          }
        } catch (IOException e) {
          throw new ServerException("The json string returned by the server can not be parsed", e);
        }
      } catch (UnsupportedEncodingException e) {
        throw new FatalException("UTF8 is not supported", e);
      } catch (IOException e) {
        throw new ConnectionException(e);
      } finally {
        IOUtils.closeQuietly(is);
      }
    }
    if (logger_.isTraceEnabled()) {
      logger_.trace("BatchGetObjectMetaData response contains " + commands.size()
          + " record. While the request count is " + paths.size());
    }
    return commands;
  }

  /**
   * Lists a directory page by page and returns every entry as a command bound to the directory's
   * sandbox. The type argument is passed through to the request as given.
   */
  public static  List<DownstreamObjectCommand> listDir(NorravioPath dir, String type){
    if (logger_.isTraceEnabled()) {
      logger_.trace("list dir " + dir);
    }
    NorravioPath marker = null;
    List<DownstreamObjectCommand> commands = new ArrayList<DownstreamObjectCommand>();
    String authorizationHeader = getAuthorizationHeader();
    boolean hasMore;
    NSSandbox sandbox = dir.getSandbox();
    do {
      // On the first page marker is null; afterwards it holds the path of the last entry received,
      // which the next request uses as its starting point.
      NorravioRequest request = NorravioRequest.makeListDirRequest(dir, marker, type, authorizationHeader);
      HttpInputStream is = null;
      try {
        is = sendHttpRequest(request);
        confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
        checkContentTypeIsText(is);
        hasMore = (is.getHeaderField("x-more-data") != null);

        boolean compressed = isResponseCompressed(is);
        InputStream is2 = compressed? new GZIPInputStream(is) : is;
        Reader reader = new InputStreamReader(is2, "UTF-8");
        @SuppressWarnings("unchecked")
        List<String> lines = CharStreams.readLines(reader);
        ObjectMapper mapper = ObjectMapperFactory.instance().get();
        try {
          for (String line : lines) {
            if (line.isEmpty()) {
              continue;
            }
            if (logger_.isTraceEnabled()) {
              logger_.trace("get json string " + line);
            }
            DownstreamObjectCommand.Bean bean =
                mapper.readValue(line, DownstreamObjectCommand.Bean.class);
            DownstreamObjectCommand command = new DownstreamObjectCommand(sandbox, bean);
            // Updated for each line, so after a page it names that page's last entry.
            marker = command.getNorravioPath();
            if (logger_.isTraceEnabled()) {
              logger_.trace("Received meta data as command" + command);
            }
            commands.add(command);
          }
        } catch (IOException e) {
          throw new ServerException("The json string returned by the server can not be parsed", e);
        }
      } catch (UnsupportedEncodingException e) {
        throw new FatalException("UTF8 is not supported", e);
      } catch (IOException e) {
        throw new ConnectionException(e);
      } finally {
        IOUtils.closeQuietly(is);
      }
    } while (hasMore);
    if (logger_.isTraceEnabled()) {
      logger_.trace("listDir response contains " + commands.size());
    }
    return commands;
  }

  /**
   * String-based listing that returns only the decoded path of each entry, paging with the last
   * path string as marker just as the NorravioPath variant does.
   */
  public static List<String> listDir(NSSandbox.Identifier identifier, String dir, final String type){
    if (logger_.isTraceEnabled()) {
      logger_.trace("list dir " + dir);
    }
    String marker = null;
    List<String> subDirs = Lists.newArrayList();
    String authorizationHeader = getAuthorizationHeader();
    boolean hasMore;
    do {
      NorravioRequest request = NorravioRequest.makeListDirRequest(identifier, dir, marker, type, authorizationHeader);
      HttpInputStream is = null;
      try {
        is = sendHttpRequest(request);
        confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
        checkContentTypeIsText(is);
        hasMore = (is.getHeaderField("x-more-data") != null);

        boolean compressed = isResponseCompressed(is);
        InputStream is2 = compressed? new GZIPInputStream(is) : is;
        Reader reader = new InputStreamReader(is2, "UTF-8");
        @SuppressWarnings("unchecked")
        List<String> lines = CharStreams.readLines(reader);
        ObjectMapper mapper = ObjectMapperFactory.instance().get();
        try {
          for (String line : lines) {
            if (line.isEmpty()) {
              continue;
            }
            if (logger_.isTraceEnabled()) {
              logger_.trace("get json string " + line);
            }
            DownstreamObjectCommand.Bean bean =
                mapper.readValue(line, DownstreamObjectCommand.Bean.class);
            // The bean carries the path as UTF-8 bytes, which are decoded here into the string
            // that is both returned and used as marker.
            String nsPath = StringUtils.utf8BytesToString(bean.path);
            subDirs.add(nsPath);
            marker = nsPath;
            if (logger_.isTraceEnabled()) {
              logger_.trace("Received meta data as command" + bean);
            }
          }
        } catch (IOException e) {
          throw new ServerException("The json string returned by the server can not be parsed", e);
        }
      } catch (UnsupportedEncodingException e) {
        throw new FatalException("UTF8 is not supported", e);
      } catch (IOException e) {
        throw new ConnectionException(e);
      } finally {
        IOUtils.closeQuietly(is);
      }
    } while (hasMore);
    if (logger_.isTraceEnabled()) {
      logger_.trace("listDir response contains " + subDirs.size());
    }
    return subDirs;
  }

  /**
   * Pings the comet sub-server currently chosen by EndPointMgr.
   */
  public static void pingCometServer() {
    pingCometServer(EndPointMgr.instance().getCometSubServer());
  }

  /**
   * Sends a ping without an authorization header and requires exactly 204; any other code,
   * including 200, throws ConnectionException instead of going through confirmStatusCode.
   */
  public static void pingCometServer(EndPointMgr.EpServerInfo server) {
    NorravioRequest request = NorravioRequest.makeHttpPingRequest(server);
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      int rspCode = is.getResponseCode();
      if (rspCode != HttpURLConnection.HTTP_NO_CONTENT) {
        throw new ConnectionException("Unexpected response code " + rspCode);
      }
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Reads the publishing details of a path from the server and returns them as decoded.
   */
  public static PublishedObjectInfo getPublishedObjectInfo(NorravioPath path) {

    if (logger_.isTraceEnabled()) {
      logger_.trace("Send get published object info request on " + path);
    }
    NorravioRequest request = NorravioRequest.makeGetPublishedObjectInfo(path, getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      return retrieveJsonString(is, PublishedObjectInfo.class);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Publishes a path with the given settings and returns the info the server sends back, which may
   * differ from the bean passed in.
   */
  public static PublishedObjectInfo publishObject(NorravioPath norravioPath,
      PublishedObjectInfo pubObjInfo) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("publishObject: norravioPath = " + norravioPath + " acl= "
          + pubObjInfo.getAcl());
    }
    NorravioRequest request = NorravioRequest.makePublishObjectRequest(norravioPath,
        pubObjInfo, getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      return retrieveJsonString(is, PublishedObjectInfo.class);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Publishes a path and has the server email the given accounts. The ACL ID sent is that of
   * PUBLIC on a private server and SIGNIN_USER otherwise; no reply body is read.
   */
  public static void publishObjectByEmail(NorravioPath norravioPath,
      Collection<String> accounts, boolean ccToMyself, String body, Collection<Integer> groupIds) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Send public object by email request on " + norravioPath);
    }
    NorravioRequest request = NorravioRequest.MakePublishObjectByEmailRequest(
        norravioPath, accounts, 
        ccToMyself, body, 
        (EndPointMgr.instance().isPrivateServer()? WebACL.ACL.PUBLIC : WebACL.ACL.SIGNIN_USER).getID(),
        groupIds,
        getAuthorizationHeader());
    
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Returns the version list of a file. The reply must be a JSON object with a "versions" key; if
   * it is missing, ServerException is thrown after the stream has been closed, and a key present
   * with a null value returns null.
   */
  public static List<FileVersionObjectInfo> getFileHistory(NorravioPath nsPath){
    if (logger_.isDebugEnabled()) {
      logger_.debug("get history on " + nsPath);
    }
    NorravioRequest request = NorravioRequest.makeGetFileHistoryRequest(nsPath, getAuthorizationHeader());
    Map<String, List<FileVersionObjectInfo>> map = null;
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(),
          request);
      map = retrieveJsonString(is,
          new TypeReference<Map<String, List<FileVersionObjectInfo>>>() {});
    } finally {
      IOUtils.closeQuietly(is);
    }
    String keyName = "versions";
    if (map != null && map.containsKey(keyName)) {
      return map.get(keyName);
    } else {
      throw new ServerException("Why the response does not contains versions property");
    }

  }

  /**
   * Reply bean for getWebEditInfo; lockUrl and unlockUrl are what lockFileForWebEdit and
   * unlockFileForWebEdit send requests to.
   */
  public static final class WebEditInfo {

    public String url;
    public String unlockUrl;
    public String lockUrl;
    public long maxSize;

    public String path;
    public long version;
    public long sandboxId;
    public long sandboxMagic;
    public long size;

    @Override
    public String toString() {
      return Objects.toStringHelper(this) .add("url", url)
          .add("unlockUrl", unlockUrl)
          .add("lockUrl", lockUrl)
          .add("maxSize", maxSize) .add("path", path)
          .add("version", version) .add("sandboxId", sandboxId)
          .add("sandboxMagic", sandboxMagic) .add("size", size)
          .toString();
    }
  }

  /**
   * Fetches web-edit details from a full URL; no authorization header is attached.
   */
  public static WebEditInfo getWebEditInfo(final String url) {
    if (logger_.isTraceEnabled()) {
      logger_.trace(String.format("Get web edit info: %s", url));
    }
    NorravioRequest request = NorravioRequest.makeGetWebEditInfoRequest(url);
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(),
          request);
      WebEditInfo info = retrieveJsonString(is, WebEditInfo.class);
      return info;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Returns the raw response stream with no gzip handling, metering or rate limiting. The caller
   * owns it and must close it; the finally block closes it only when the status check fails.
   */
  public static InputStream downloadWebEditFile(final String url) {
    if (logger_.isTraceEnabled()) {
      logger_.trace(String.format("Download web edit file: %s", url));
    }
    NorravioRequest request = NorravioRequest.makeWebEditDownloadRequest(url);
    HttpInputStream is = null;
    boolean succeed = false;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(),
          request);
      succeed = true;
      return is;       
    } finally {
      if(!succeed){
        IOUtils.closeQuietly(is);
      }      
    }

  }

  /**
   * Uploads length bytes from inStream to a web-edit URL and requires 200; the caller keeps
   * ownership of inStream.
   */
  public static void uploadWebEditFile(String url, InputStream inStream,
      long length) {
    if (logger_.isTraceEnabled()) {
      logger_.trace(String.format("Upload web edit file: %s", url));
    }
    NorravioRequest request = NorravioRequest.makeWebEditUploadRequest(url,
        inStream, length);
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(),
          request);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Sends a request to the lock URL taken from the info bean and requires 200.
   */
  public static void lockFileForWebEdit(WebEditInfo info) {
    if (logger_.isTraceEnabled()) {
      logger_.trace(String.format("lock file for web edit: info = %s ", info));
    }
    NorravioRequest request = NorravioRequest.makeWebEditLockRequest(info.lockUrl);
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(),
          request);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Sends a request to the unlock URL taken from the info bean and requires 200.
   */
  public static void unlockFileForWebEdit(WebEditInfo info) {
    if (logger_.isTraceEnabled()) {
      logger_.trace(String.format("UnlockFileForWebEdit: info= %s", info));
    }
    NorravioRequest request = NorravioRequest.makeWebEditUnlockRequest(info.unlockUrl);
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(),
          request);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Reply bean for getWebPubObjectByKey: the ID, magic and path of a published object.
   */
  public static final class WebPubObjectBean {
    public long id;
    public long magic;
    public String path;

    @Override
    public String toString() {
      return Objects.toStringHelper(this) .add("id", id)
          .add("magic", magic) .add("path", path)
          .toString();
    }

  }

  public static WebPubObjectBean getWebPubObjectByKey(final String pubKey) {
    if (logger_.isTraceEnabled()) {
      logger_.trace(String.format("GetWebPubObjectByKey: ", pubKey));
    }
    // A null key fails here with NullPointerException before any request is built; the trace line
    // above runs first.
    Preconditions.checkNotNull(pubKey);
    NorravioRequest request = NorravioRequest.makeGetWebObjectInfoRequest(pubKey, getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      WebPubObjectBean pubObject = retrieveJsonString(is, WebPubObjectBean.class);
      return pubObject;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Reply bean for createNsLinkFile holding the shortcut name created by the server.
   */
  public static final class CreateShortcutBean {
    public String      shortcutName;
  }

  /**
   * Asks the server to create a link file pointing at destPath in the given sandbox and returns
   * the server's reply bean.
   */
  public static CreateShortcutBean createNsLinkFile(NSSandbox.Identifier sndId, String destPath) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Creating ns link file: identifier = " + sndId + ", destPath: " + destPath);
    }
    NorravioRequest request = NorravioRequest.makeCreateNsLinkFileRequest(sndId, destPath, getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      CreateShortcutBean shortcutBean = retrieveJsonString(is, CreateShortcutBean.class);
      return shortcutBean;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Account data decoded by getUserInfo and validated there by sanityCheck before it is returned.
   */
  @NotThreadSafe
  public final static class UserInfoBean {
    public String nickName;
    public String userChannel;
    public boolean isPaidUser;

    public long accountExpireLeftTime;

    public long usedUpRate;
    public long freeUpRate;
    public long usedDownRate;
    public long freeDownRate;

    public long usedStorageSize;
    public long totalStorageSize;

    public String cometSubServer;
    public String language;
    public boolean cometUseHttps;

    public List<EndPointMgr.EndPointBean> altEps;
    public List<SandboxInfoBean> sandboxes;

    public boolean phoneVerified;

    public boolean isInTeam;

    public boolean forcePasscode;

    public boolean shareOutOfTeam;

    public boolean freeTrialTeam;

    public boolean remoteWipe;

    /**
     * Per-sandbox account data. caps replaces the deprecated permission field, and
     * convertPermToCaps derives one from the other.
     */
    @NotThreadSafe
    public final static class SandboxInfoBean implements Cloneable {
      /**
       * @deprecated use caps instead
       */
      @Deprecated
      public int    permission;

      public int caps;
      public boolean exclusiveUser;
      public byte[] lanSyncCipher;
      public String channelId;
      public long   sandboxId;
      public long   magic;
      public boolean isDefault;
      public boolean isOwner;
      public String owner;
      public String ownerNick;
      public String name;
      public String desc;
      public long   usedSpace;

      public List<CapsOnPathBean> pathPerms;
      public boolean doNotSync;

      /**
       * Capabilities granted on one path inside a sandbox, with the path held in string form.
       */
      public final static class CapsOnPathBean {
        public String path;
        public int caps;

        /**
         * @deprecated use caps instead
         */
        @SuppressWarnings("unused")
        @Deprecated
        private int           permission;

        public CapsOnPathBean() {}

        public CapsOnPathBean(SandboxInfo.CapsOnPath perm) {
          this(perm.getPath(), perm.getCaps());
        }

        /**
         * Stores the string form of the path, so a bean built from a NorravioPath holds the same
         * text that toNorravioPath returns.
         */
        public CapsOnPathBean(NorravioPath path, int caps) {
          this.path = path.toNorravioPath();
          this.caps = caps;
        }

        /**
         * @deprecated converts the legacy permission value to caps.
         */
        @Deprecated
        public void convertPermToCaps() {
          // Overwrites caps with the value SandboxACL derives from the legacy permission field.
          this.caps = SandboxACL.convertPermToCaps(permission);
        }
      }

      /**
       * @deprecated converts the legacy permission value to caps.
       */
      @Deprecated
      public void convertPermToCaps() {
        // Overwrites caps with the value SandboxACL derives from the legacy permission field of
        // the sandbox.
        this.caps = SandboxACL.convertPermToCaps(permission);
      }

      /**
       * Distinguishes a missing path permission list from an empty one.
       */
      public boolean isPathPermNull() {
        return pathPerms == null;
      }

      @Override
      public SandboxInfoBean clone() {
        SandboxInfoBean o = new SandboxInfoBean();
        o.caps = this.caps;
        o.exclusiveUser = this.exclusiveUser;
        // The cipher bytes are copied, so changing the clone's array does not alter this bean's
        // array.
        o.lanSyncCipher = this.lanSyncCipher == null ? null : Arrays.copyOf(this.lanSyncCipher,
            this.lanSyncCipher.length);
        o.channelId = this.channelId;
        o.sandboxId = this.sandboxId;
        o.magic = this.magic;
        o.isDefault = this.isDefault;
        o.isOwner = this.isOwner;
        o.ownerNick = this.ownerNick;
        o.name = this.name;
        o.desc = this.desc;
        o.owner = this.owner;
        o.usedSpace = this.usedSpace;
        // The list is new but its CapsOnPathBean elements are shared with this bean.
        o.pathPerms = this.pathPerms == null ? null : Lists.newArrayList(this.pathPerms);
        o.doNotSync = this.doNotSync;
        return o;
      }

      @Override
      public String toString() {
        return Objects.toStringHelper(this)
            .add("caps", caps)
            .add("exclusive", exclusiveUser)
            .add("lanSyncCipher", lanSyncCipher)
            .add("channelId", channelId)
            .add("sandboxId", sandboxId)
            .add("magic", magic)
            .add("isDefault", isDefault)
            .add("isOwner", isOwner)
            .add("owner", owner)
            .add("ownerNick", ownerNick)
            .add("name", name)
            .add("desc", desc)
            .add("usedSpace", usedSpace)
            .add("pathPerms", pathPerms)
            .toString();
      }
    }

    /**
     * Rejects an incomplete account reply. It requires the nick name, user channel and comet
     * server; a non-empty sandbox list in which each entry has a 32-byte cipher, a channel ID, a
     * positive sandbox ID and an owner; at least one default sandbox; and alternate endpoints each
     * naming an app server and a comet server. Failures throw NullPointerException,
     * IllegalArgumentException or IllegalStateException.
     */
    public void sanityCheck() {
      Preconditions.checkNotNull(nickName);
      Preconditions.checkNotNull(userChannel);

      Preconditions.checkNotNull(cometSubServer);

      Preconditions.checkNotNull(sandboxes);
      // An empty sandbox list is rejected here, so the default-sandbox check below always has
      // entries to scan.
      Preconditions.checkArgument(!sandboxes.isEmpty(), "No default sandbox?");

      boolean hasDefault = false;
      for (SandboxInfoBean info : sandboxes) {
        Preconditions.checkNotNull(info.lanSyncCipher);
        Preconditions.checkArgument(info.lanSyncCipher.length == 32, "The length of cipher should be 256 bytes");
        Preconditions.checkNotNull(info.channelId);
        Preconditions.checkArgument(info.sandboxId > 0);
        Preconditions.checkNotNull(info.owner);
        if (info.isDefault) {
          hasDefault = true;
        }
      }

      Preconditions.checkState(hasDefault, "No default sandbox?");

      Preconditions.checkNotNull(cometSubServer);

      // altEps must be present, though it may be an empty list.
      Preconditions.checkNotNull(altEps);
      for (EndPointMgr.EndPointBean bean : altEps) {
        Preconditions.checkNotNull(bean.appServer);
        Preconditions.checkNotNull(bean.cometSubServer);
      }
    }

    /**
     * Lists only some of the fields and leaves out the per-sandbox flags added later in the bean.
     */
    @Override
    public String toString() {
      return "UserInfoBean [accountExpireLeftTime=" + accountExpireLeftTime + ", altEps="
          + altEps + ", cometSubServer=" + cometSubServer + ", freeDownRate=" + freeDownRate
          + ", freeUpRate=" + freeUpRate + ", isPaidUser=" + isPaidUser + ", nickName="
          + nickName + ", sandboxes=" + sandboxes + ", totalStorageSize=" + totalStorageSize
          + ", usedDownRate=" + usedDownRate + ", usedUpRate="
          + usedUpRate + ", language= " + language + ", phoneVerified= " + phoneVerified + ", userChannel="
          + userChannel + "]";
    }
  }

  /**
   * Fetches the account data and runs sanityCheck before returning, so callers receive either a
   * validated bean or an exception.
   */
  public static UserInfoBean getUserInfo() {
    if (logger_.isTraceEnabled()) {
      logger_.trace("getUserInfo");
    }
    NorravioRequest request = NorravioRequest.makeGetUserInfo(getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      UserInfoBean userInfo = retrieveJsonString(is, UserInfoBean.class);
      userInfo.sanityCheck();
      if (logger_.isTraceEnabled()) {
        logger_.trace("result : " + userInfo);
      }
      return userInfo;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Reply element for getUserContacts: one nick name and account pair.
   */
  private static class ContactBean {
    public String nickName;
    public String account;

    public ContactBean() {
    }

    public ContactBean(String nickName, String account) {
      this.nickName = nickName;
      this.account = account;
    }

    private ContactList.Contact toContact() {
      return new ContactList.Contact(nickName, account);
    }
  }

  /**
   * Fetches the contact lists and converts each bean to a ContactList.Contact, keeping the three
   * groups separate. All three keys, "inTeam", "invited" and "others", must be present in the
   * reply because the lists are read without null checks.
   */
  public static ContactList getUserContacts() {
    if (logger_.isDebugEnabled()) {
      logger_.debug("getUserContacts");
    }
    NorravioRequest request = NorravioRequest.makeGetUserContactsRequest(getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);

      Map<String, List<ContactBean>> map = retrieveJsonString(is, new TypeReference<Map<String, List<ContactBean>>>() {});

      List<ContactBean> inTeamBeans = map.get("inTeam");
      List<ContactBean> invitedBeans = map.get("invited");
      List<ContactBean> othersBeans = map.get("others");

      List<ContactList.Contact> inTeam = new ArrayList<ContactList.Contact>(inTeamBeans.size());
      List<ContactList.Contact> invited = new ArrayList<ContactList.Contact>(invitedBeans.size());
      List<ContactList.Contact> others = new ArrayList<ContactList.Contact>(othersBeans.size());

      for (ContactBean contact : inTeamBeans) {
        inTeam.add(contact.toContact());
      }
      for (ContactBean contact : invitedBeans) {
        invited.add(contact.toContact());
      }
      for (ContactBean contact : othersBeans) {
        others.add(contact.toContact());
      }

      return new ContactList(inTeam, invited, others);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Reply bean for browseTeamGroups: the sub-groups and members of one team group.
   */
  public static class TeamGroupsBean {
    public List<Group> subGroups;
    public List<Member> members;

    public static class Group {
      public String name;
      public int groupId;

      public boolean canShare;
    }

    public static class Member {
      public long memberId;
      public String email;
      public String nickName;
    }
  }

  /**
   * Fetches the sub-groups and members of the group with the given ID; it logs nothing, unlike its
   * neighbours.
   */
  public static TeamGroupsBean browseTeamGroups(int gid) {
    NorravioRequest request = NorravioRequest.makeGetTeamGroupsRequest(gid, getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(),
          request);
      TeamGroupsBean result = retrieveJsonString(is, TeamGroupsBean.class);
      return result;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Creates a sandbox with the given name, description and ACL and wraps the server's reply in a
   * SandboxInfo. A reply in which the current user is not the owner throws ServerException.
   */
  public static SandboxInfo createSyncFolder(String name, String desc,
      final SandboxACL acl) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("createSyncFolder");
    }
    NorravioRequest request = NorravioRequest.makeCreateSandboxRequest(name, desc,
        new SandboxACL.SandboxACLBean(acl), getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      SandboxInfo info = new SandboxInfo(retrieveJsonString(is, UserInfoBean.SandboxInfoBean.class));
      if (!info.isOwner()) {
        throw new ServerException("Why I'm not the owner?");
      }
      return info;
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Updates a sandbox's name, description and ACL, the ACL applying at aclPath, and returns the
   * raw bean the server sends back.
   */
  public static UserInfoBean.SandboxInfoBean updateSyncFolderSettings(long sandboxId,
      long sandboxMagic, String name, String desc, SandboxACL acl, String aclPath) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("updateSyncFolder: sandboxId = " + sandboxId + ", sandboxMagic = "
          + sandboxMagic + ", name = " + name + ", desc = " + desc + ", acl = " + acl);
    }
    NorravioRequest request = NorravioRequest.makeUpdateSandboxSettingsRequest(sandboxId, sandboxMagic,
        name, desc, new SandboxACL.SandboxACLBean(acl), aclPath, getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      return retrieveJsonString(is, UserInfoBean.SandboxInfoBean.class);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Reply bean for getSyncFolderDetail, including the sandbox ACL and the ACLs set on sub-paths.
   */
  public static class SyncFolderDetailBean {
    public String name;
    public String desc;
    public String owner;
    public int permission;
    public boolean isDefault;
    public boolean isOwner;

    public SandboxACL.SandboxACLBean acl;
    public List<SandboxACL.NsPathAclBean>  pathAcls;
  }

  /**
   * Fetches details of one sandbox, identified by its ID and magic number.
   */
  public static SyncFolderDetailBean getSyncFolderDetail(long sandboxId,
      long sandboxMagic) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("getSyncFolderDetail");
    }
    NorravioRequest request = NorravioRequest.makeGetSyncFolderDetailRequest(sandboxId, sandboxMagic, getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      return retrieveJsonString(is, SyncFolderDetailBean.class);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Reply bean for getPathAcl; isInherit reports whether the path takes its ACL from above.
   */
  public static class SubPathAcl {
    public boolean isInherit;

    public SandboxACL.SandboxACLBean acl;
  }

  /**
   * Fetches the ACL of one path, sending the sandbox ID, magic and path string taken from the
   * path; a null path fails before any request is made.
   */
  public static SubPathAcl getPathAcl(NorravioPath path) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("getPathAcl " + path);
    }
    Preconditions.checkNotNull(path);
    NorravioRequest request = NorravioRequest.makeGetPathAclRequest(path.getSandbox().getId(),
        path.getSandbox().getMagic(), path.toNorravioPath(), getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      return retrieveJsonString(is, SubPathAcl.class);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Sets the ACL of one path; the SandboxACL is passed to the request builder as is, not wrapped
   * in a SandboxACLBean as the sandbox-level calls do.
   */
  public static void updatePathAcl(NorravioPath path, SandboxACL acl) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("updatePathAcl: " + path);
    }
    Preconditions.checkNotNull(path);
    NorravioRequest request = NorravioRequest.makeUpdatePathAclRequest(path.getSandbox().getId(),
        path.getSandbox().getMagic(), path.toNorravioPath(), acl, getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Deletes a sandbox on the server; it is logged at info level on every call, not just when
   * tracing.
   */
  public static void deleteSyncFolder(long sandboxId,
      long sandboxMagic) {
    logger_.info("deleteSyncFolder: " + sandboxId);
    NorravioRequest request = NorravioRequest.makeDeleteSandboxRequest(sandboxId, sandboxMagic, getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Bean with a single remote-wipe flag.
   */
  public final static class RemoteWipeBean {
    public boolean remoteWipe;
  }

  /**
   * Asks the server to send a verification message to the number; it requires 204, not 200, and
   * rejects a null or empty number before sending.
   */
  public static void SendVerifyPhoneMsg(String phoneNum) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(phoneNum), "phone number cannot be null or empty");
    logger_.debug("Sending verify phone message...");
    NorravioRequest request = NorravioRequest.makeSendVerifyPhoneMsgRequest(phoneNum, getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_NO_CONTENT, is.getResponseCode(), request);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Submits the passcode for the number; both must be non-empty, and the server must answer 204.
   */
  public static void VerifyPhone(String phoneNum, String passcode) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(phoneNum), "phone number cannot be null or empty");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(passcode), "passcode cannot be null or empty");
    logger_.debug("Verifying phone...");
    NorravioRequest request = NorravioRequest.makeVerifyPhoneRequest(phoneNum, passcode, getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_NO_CONTENT, is.getResponseCode(), request);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Reply bean for getEtpCustomizedConf.
   */
  public static class EtpConfBean {
    public boolean preferNativeEMailClient;
    public long speedLimitInBytesPerSeconds;
    public boolean useSSL;
    public boolean useCustomAuth;
    public String customUid;
    public long maxFileSize;
  }

  public static EtpConfBean getEtpCustomizedConf() {
    // Uses no explicit host and the SSL setting from EtpConfig.
    return getEtpCustomizedConf(null, EtpConfig.getInstance().isUseSsl());
  }

  /**
   * Fetches configuration from the given host without an authorization header, so it needs no
   * session.
   */
  public static EtpConfBean getEtpCustomizedConf(String host, boolean useSsl) {
    logger_.debug("getEtpCustomizedConf");
    NorravioRequest request = NorravioRequest.makeGetEtpConfRequest(host, useSsl);
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(), request);
      return retrieveJsonString(is, EtpConfBean.class);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Removes a local object: the signature directory for a directory or the signature file for a
   * file, then the database row. The signature step runs first, so the row remains if deleting the
   * signature throws.
   */
  public static void deleteFromLocalDB(NorravioObject o) {
    if(o.isDir()){
      RdiffHelper.deleteSigDirectory(o.getPath());
    } else {
      RdiffHelper.deleteSignatureQuietly(o.getSigFileAbsolutePath());
    }
    NorravioObjectDAO.delete(o);
  }

  /**
   * Adds the object's row to the local database; no signature file is touched.
   */
  public static void insertToLocalDB(NorravioObject o) {
    NorravioObjectDAO.insert(o);
  }

  /**
   * Replaces a database row and removes signature data that no longer applies; both objects must
   * have the same path. For a file, the old signature file is deleted when the new object has none
   * or a different one; a directory that becomes a file loses its signature directory; a directory
   * replaced by a directory keeps everything.
   */
  public static void replaceDBRecord(NorravioObject oldObject,
      NorravioObject newObject) {
    Preconditions.checkNotNull(newObject);
    // Path equality is required, so this method cannot be used to record a move or rename.
    Preconditions.checkArgument(newObject.getPath().equals(oldObject.getPath()), "path not equals, %s vs %s", oldObject, newObject);
    if (!oldObject.isDir()) {
      String oldPath = oldObject.getSigFileAbsolutePath();
      String newPath = newObject.getSigFileAbsolutePath();
      if(oldPath != null
          && (newPath == null || !oldPath.equals(newPath))){
        RdiffHelper.deleteSignatureQuietly(oldObject.getSigFileAbsolutePath());
      }
    } else if(!newObject.isDir()){
      RdiffHelper.deleteSigDirectory(oldObject.getPath());
    }
    NorravioObjectDAO.replace(oldObject, newObject);
  }

  /**
   * Lock details of a file: whether it is locked, by whom, from which machine and since when.
   */
  public static final class AuxInfoBean {
    public boolean isLocked;
    public String userName;
    public String nickName;
    public long lockedTime;
    public String machineName;

    @Override
    public String toString() {
      return Objects.toStringHelper(this) .add("isLocked", isLocked)
          .add("userName", userName) .add("nickName", nickName)
          .add("lockedTime", lockedTime) .add("machineName", machineName)
          .toString();
    }
  }

  /**
   * Details decoded from the payload of a RequestException; from returns null when the payload is
   * null or empty and throws FatalException when it is not valid JSON for this bean.
   */
  public static final class AccountExpiredPayload {
    public String owner;
    public String nickName;

    public static AccountExpiredPayload from(final RequestException e) {
      if(Strings.isNullOrEmpty(e.getPayload())){
        return null;
      }
      try {
        return IOUtils.fromJson(e.getPayload(), AccountExpiredPayload.class);
      } catch (IOException ex) {
        throw new FatalException("deserialized json failed: " + e.getPayload());
      }
    }
  }

  /**
   * Payload decoded from a RequestException that carries the phone number; null or empty payloads
   * give null.
   */
  public static final class NeedSmsAuthPayload {
    public String phone;

    public static NeedSmsAuthPayload from(final RequestException e) {
      if (Strings.isNullOrEmpty(e.getPayload())) {
        return null;
      }
      try {
        return IOUtils.fromJson(e.getPayload(), NeedSmsAuthPayload.class);
      } catch (IOException ex) {
        throw new FatalException("deserialized json failed: " + e.getPayload());
      }
    }
  }

  /**
   * Payload decoded from a RequestException that carries a URL; null or empty payloads give null,
   * invalid JSON throws FatalException.
   */
  public static final class NeedSetupTfAuthPayload {
    public String url;
    public static NeedSetupTfAuthPayload from(final RequestException e) {
      if (Strings.isNullOrEmpty(e.getPayload())) {
        return null;
      }
      try {
        return IOUtils.fromJson(e.getPayload(), NeedSetupTfAuthPayload.class);
      } catch (IOException ex) {
        throw new FatalException("deserialized json failed: " + e.getPayload());
      }
    }
  }

  /**
   * Locks the file when toLock is true and unlocks it otherwise, requiring 200.
   */
  public static void updateFileLock(NorravioPath nsPath, boolean toLock) {
    if (logger_.isDebugEnabled()) {
      logger_.trace("UpdateFileLock: nsPath = " + nsPath + ", toLock = "
          + toLock);
    }
    NorravioRequest request = NorravioRequest.MakeUpdateFileLockRequest(nsPath, toLock, getAuthorizationHeader());
    HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      confirmStatusCode(HttpURLConnection.HTTP_OK, is.getResponseCode(),
          request);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * Owner details decoded from a RequestException payload, with the same null and FatalException
   * rules as the other payload classes.
   */
  public static final class StorageExhaustedPayload {
    public String owner;
    public String nickName;

    public static StorageExhaustedPayload From(RequestException e) {
      if (Strings.isNullOrEmpty(e.getPayload())) {
        return null;
      }
      try {
        return IOUtils.fromJson(e.getPayload(), StorageExhaustedPayload.class);
      } catch (IOException ex) {
        throw new FatalException("deserialized json failed: " + e.getPayload());
      }
    }
  }

  /**
   * Bean pairing a sandbox ID with a path string.
   */
  public static final class NsLinkBean {
    public long sndId;
    public String path;

    public NsLinkBean() {}

    public NsLinkBean(long sndId, String nsPath) {
      this.sndId = sndId;
      path = nsPath;
    }

    /**
     * Valid only with a non-negative sandbox ID and a non-empty path: (0, "/a") is valid, while
     * (-1, "/a") and (5, "") are not.
     */
    public boolean isValid() {
      return sndId >= 0L && !Strings.isNullOrEmpty(path);
    }
  }
}
