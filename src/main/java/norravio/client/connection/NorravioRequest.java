/*
 * Builds descriptions of the HTTP calls the client makes to its servers. Each public static
 * factory picks an endpoint path, turns the server (or a given URL) into a full URL with
 * URL-encoded query parameters, and then fills in the method, content type, body, encodings,
 * session header and timeouts. A body is one of three kinds: JSON written by the shared
 * ObjectMapper from a map or a small entity class, UTF-8 text, or an already-opened InputStream
 * for uploads. Sandbox-scoped calls send the sandbox id and magic as hex query parameters. The
 * class has no setters, so the private factories and the getters are the only way fields are
 * written and read back.
 */
package norravio.client.connection;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import norravio.client.common.IOUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.common.ObjectMapperFactory;
import norravio.client.common.SandboxACL;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.gui.contextmenu.PublishedObjectInfo;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.longpolling.LongPollingManager;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;

public final class NorravioRequest {
  /**
   * Endpoint paths are appended after the server host. Most share the /cmd/ prefix, and the
   * version suffix in each name is part of the path the server sees. The latest-version, subscribe
   * and ping paths sit at the root instead.
   */
  private static final String CATEGORY_COMMAND                        = "/cmd/";

  private static final String CATEGORY_LOGIN                          = CATEGORY_COMMAND
                                                                          + "loginV1";
  private static final String CATEGORY_SIGNUP                         = CATEGORY_COMMAND
                                                                          + "signupV1";
  private static final String CATEGORY_ATTACH_MACHINE                 = CATEGORY_COMMAND
                                                                          + "attachMachineV1";
  private static final String CATEGORY_DETTACH_MACHINE                = CATEGORY_COMMAND
                                                                          + "dettachMachineV1";
  private static final String CATEGORY_WRITE_OBJECT_META              = CATEGORY_COMMAND
                                                                          + "writeObjectMetaV1";
  private static final String CATEGORY_CHECK_BLOCK_LIST               = CATEGORY_COMMAND
                                                                          + "checkBlockListV1";
  private static final String CATEGORY_CHECK_BLOCK                    = CATEGORY_COMMAND
                                                                          + "checkBlockV1";
  private static final String CATEGORY_STORE_BLOCK_LIST               = CATEGORY_COMMAND
                                                                          + "storeBlockListV1";
  private static final String CATEGORY_STORE_BLOCK                    = CATEGORY_COMMAND
                                                                          + "storeBlockV1";
  private static final String CATEGORY_STORE_FULLOBJECT               = CATEGORY_COMMAND
                                                                          + "storeFullObjectV1";
  private static final String CATEGORY_STORE_MMEDIAOBJECT             = CATEGORY_COMMAND
                                                                          + "storeMMediaV1";
  private static final String CATEGORY_STORE_DELTAOBJECT              = CATEGORY_COMMAND
                                                                          + "storeDeltaObjectV1";
  private static final String CATEGORY_GET_OBJECT                     = CATEGORY_COMMAND
                                                                          + "getObjectV1";
  private static final String CATEGORY_LIST_DIR                       = CATEGORY_COMMAND
                                                                          + "listDirV1";
  private static final String CATEGORY_BATCHGET_METADATA              = CATEGORY_COMMAND
                                                                          + "batchGetMetaDataV2";
  private static final String CATEGORY_GET_LATEST_EVENTID             = CATEGORY_COMMAND
                                                                          + "getLatestEventIdV1";
  private static final String CATEGORY_GET_EVENTS                     = CATEGORY_COMMAND
                                                                          + "getEventsV4";
  private static final String CATEGORY_PUBLISH_OBJECT_URL             = CATEGORY_COMMAND
                                                                          + "pubObjectV1";
  private static final String CATEGORY_PUBLISH_OBJECT_BY_EMAIL        = CATEGORY_COMMAND
                                                                          + "pubObjectByEmailV1";
  private static final String CATEGORY_GET_PUBLISHED_OBJECT           = CATEGORY_COMMAND
                                                                          + "getPubObjectV2";
  private static final String CATEGORY_GET_USER_INFO                  = CATEGORY_COMMAND
                                                                          + "getUserInfoV2";
  private static final String CATEGORY_CREATE_SANDBOX                 = CATEGORY_COMMAND
                                                                          + "createSandboxV1";
  private static final String CATEGORY_UPDATE_SANDBOX_SETTINGS        = CATEGORY_COMMAND
                                                                          + "updateSandboxV1";
  private static final String CATEGORY_GET_SYNC_FOLDER_ACL            = CATEGORY_COMMAND
                                                                          + "getSandboxDetailV1";
  private static final String CATEGORY_GET_PATH_ACL_BY_SUB_ADMIN      = CATEGORY_COMMAND
                                                                          + "getPathAclBySubAdmin";
  private static final String CATEGORY_UPDATE_PATH_ACL_BY_SUB_ADMIN   = CATEGORY_COMMAND
                                                                          + "updatePathAclBySubAdmin";

  private static final String CATEGORY_BROWSE_FILE_HISTORY            = CATEGORY_COMMAND
                                                                          + "browseVersionsV1";
  private static final String CATEGORY_GET_CONTACTS                   = CATEGORY_COMMAND
                                                                          + "getContactsV1";
  private static final String CATEGORY_BROWSE_TEAM_GROUPS             = CATEGORY_COMMAND
                                                                          + "browseTeamGroupsV1";
  private static final String CATEGORY_DELETE_SANDBOX                 = CATEGORY_COMMAND
                                                                          + "deleteSandboxV1";

  private static final String CATEGORY_GET_ETP_CONF                   = CATEGORY_COMMAND
                                                                          + "getEtpConfV1";
  private static final String CATEGORY_SEND_TF_SMS                    = CATEGORY_COMMAND
                                                                          + "sendTfSms";
  private static final String CATEGORY_UPDATE_FILE_LOCK               = CATEGORY_COMMAND
                                                                          + "updateFileLockV1";
  /**
   * This path does not use the /cmd/ prefix and is fetched with a plain GET and no session header.
   */
  private static final String CATEGORY_GET_LATEST_NORRAVIO_VERSION    = "/static/exe/latestVersion";
  /**
   * The subscribe and ping paths are sent to servers passed in explicitly, not to the app server
   * used by most other calls.
   */
  private static final String CATEGORY_COMET_SUBSCRIBE                = "/subscribeV2";
  private static final String CATEGORY_COMET_PING                     = "/httpPingV1";
  private static final String CATEGORY_GET_WEB_PUB_OBJECT_BY_KEY      = CATEGORY_COMMAND
                                                                          + "getPubObjectByKey";
  private static final String CATEGORY_CREATE_SHORTCUT                = CATEGORY_COMMAND
                                                                          + "createShortcutV1";

  private static final String CATEGORY_SEND_VERIFY_PHONE_MSG          = CATEGORY_COMMAND
                                                                          + "sendVerifyPhoneMsgV1";
  private static final String CATEGORY_VERIFY_PHONE                   = CATEGORY_COMMAND
                                                                          + "verifyPhoneV1";



  /**
   * Every request whose body goes through configJsonPostRequest uses the JSON type. Text bodies
   * (batch metadata, block lists, sandbox delete) use the plain-text type, and stream uploads use
   * octet-stream.
   */
  public static final String  CONTENT_TYPE_JSON                       = "application/json; charset=UTF-8";
  public static final String  CONTENT_TYPE_UTF8_PLAIN_TEXT            = "text/plain; charset=UTF-8";
  public static final String  CONTENT_TYPE_OCTET_STREAM               = "application/octet-stream";
  public static final String  CONTENT_TYPE_DELTA_STREAM               = "application/delta-data";



  /**
   * The method string stored in method_. constructRequestBase leaves it null, so every factory
   * must set it, either directly or through configJsonPostRequest or prepareStoreRequest.
   */
  public static final String  METHOD_POST                             = "POST";
  public static final String  METHOD_GET                              = "GET";

  /**
   * Values for WriteObjectMetaRequestEntity.operation. makeWriteObjectMetaRequest requires payload
   * fields only for file add/edit, and an original path only for move, rename and copy.
   */
  public static final String  OPERATION_ADD                           = "add";
  public static final String  OPERATION_EDIT                          = "edit";
  public static final String  OPERATION_DELETE                        = "delete";
  public static final String  OPERATION_RENAME                        = "rename";
  public static final String  OPERATION_MOVE                          = "move";
  public static final String  OPERATION_COPY                          = "copy";
  public static final String  OPERATION_OVERWRITE                     = "overwrite";

  /**
   * Object types checked by makeWriteObjectMetaRequest. Only OBJECT_TYPE_FILE triggers the hash
   * and data-name validation.
   */
  public static final String  OBJECT_TYPE_FILE                        = "file";
  public static final String  OBJECT_TYPE_DIRECTORY                   = "directory";

  /**
   * Query parameter names for the sandbox pair. Values are always written with Long.toHexString,
   * which treats negatives as unsigned: id 255 becomes "ff", and -1 becomes "ffffffffffffffff".
   */
  public static final String  SANDBOX_ID                              = "sndId";
  public static final String  SANDBOX_MAGIC                           = "sndMagic";

  /**
   * Encoding names stored in contentEncoding_ (how the body was compressed) or acceptEncoding_
   * (what the response may use).
   */
  public static final String  GZIP_COMPRESSION                        = "gzip";
  public static final String  DEFLATE_COMPRESSION                     = "deflate";

  /**
   * The read timeout for long-polling subscribe calls, 150 000 ms. It is longer than the
   * two-minute default so a held-open poll is not cut off early.
   */
  private static final long   POLLING_TIMEOUT                         = TimeUnit.SECONDS
                                                                          .toMillis(150);

  /**
   * The complete URL, including any query string. It is set once by a factory and never changed
   * afterwards.
   */
  private URL                 url_;
  private String              contentType_;
  private String              contentEncoding_;
  private String              acceptEncoding_;
  private String              method_;
  /**
   * The in-memory body. When it is non-null, getContentLength reports its length, and it takes
   * precedence over openedStream_.
   */
  private byte[]              entity_;
  /**
   * The session header value. It stays null for calls sent without a session, such as login,
   * signup, polling, the version check and the raw-URL helpers.
   */
  private String              authorizationHeader_;


  /**
   * If {@code openedStream_} is not {@code null}, this will be treated as a
   * REST stream upload rather than a regular REST request
   */
  private InputStream         openedStream_;
  /**
   * The declared byte count of openedStream_. It is reported as the content length only when
   * entity_ is null, and it drives the upload read timeout.
   */
  private long                bytesInStream_;

  private static final long   DEFAULT_READTIMEOUT                     = TimeUnit.MINUTES
                                                                          .toMillis(2);
  /**
   * 120 000 ms by default. The block-list and stream-upload factories raise it by one second for
   * every 2048 bytes of payload, and the ping factory lowers it.
   */
  private long                readTimeOut_                            = DEFAULT_READTIMEOUT;
  private static final long   DEFAULT_CONNTIMEOUT                     = TimeUnit.MINUTES
                                                                          .toMillis(2);
  private long                connectTimeOut_                         = DEFAULT_CONNTIMEOUT;

  /**
   * Builds the URL from the server's scheme and host plus the endpoint path, then appends the
   * already-encoded query string. The host is passed as the URI authority, so a host:port value is
   * accepted, and the path must start with '/' or a URISyntaxException is thrown. Both parse
   * failures are rethrown as FatalException. Only url_ is set; the method and body are left for
   * the caller.
   */
  private static NorravioRequest constructRequestBase(EndPointMgr.EpServerInfo server,
                                                      String category,
                                                      Map<String, String> urlArguments) {
    NorravioRequest request = new NorravioRequest();
    // Stays empty when no parameters are given, so the URL then ends at the path with no '?'.
    String arguments = "";
    if (urlArguments != null) {
      arguments = constructURLParameters(urlArguments);
    }
    try {
      // The query is passed to the URI as null and concatenated afterwards. This stops the URI
      // constructor from quoting the '%' escapes that URLEncoder already produced, so they are not
      // encoded twice. toASCIIString percent-encodes any non-ASCII characters in the path.
      URI uri = new URI(server.getProtoScheme(), server.getHostName(), category, null, null);
      request.url_ = new URL(uri.toASCIIString() + arguments);
    } catch (URISyntaxException e) {
      throw new FatalException("URI syntaxt error: " + e);
    } catch (MalformedURLException e) {
      throw new FatalException("Malformed uri: " + e);
    }
    return request;
  }

  /**
   * Shortcut that targets whatever EndPointMgr currently reports as the app server. Most factories
   * resolve their host through this overload at the moment they are called.
   */
  private static NorravioRequest constructRequestBase(String category,
                                                      Map<String, String> urlArguments) {
    EndPointMgr mgr = EndPointMgr.instance();
    return constructRequestBase(mgr.getAppServer(), category, urlArguments);
  }

  /**
   * Produces "?k1=v1&k2=v2" using URLEncoder form encoding for both keys and values. For example,
   * {dir: "/a b"} becomes "?dir=%2Fa+b". A null map or an empty map fails the preconditions, and a
   * null value makes URLEncoder throw. Parameters follow the map's iteration order, which is
   * insertion order for ImmutableMap and unspecified for HashMap.
   */
  private static String constructURLParameters(Map<String, String> parameters) {
    Preconditions.checkNotNull(parameters);
    Preconditions.checkArgument(!parameters.isEmpty());
    StringBuilder sb = new StringBuilder();
    sb.append('?');
    try {
      for (String key : parameters.keySet()) {
        String encodedKey = URLEncoder.encode(key, "UTF-8");
        String encodedValue = URLEncoder.encode(parameters.get(key), "UTF-8");
        sb.append(encodedKey).append('=').append(encodedValue).append('&');
      }
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is a charset every JVM must support, so this branch does not occur in practice. It
      // is wrapped because the String-named overload of URLEncoder.encode still declares the
      // checked exception.
      throw new FatalException("UTF-8 is not supported?", e);
    }
    // Drops the final '&'. The non-empty precondition guarantees at least one pair was appended,
    // so the last character is always '&'.
    sb.deleteCharAt(sb.length() - 1); //Remove & at the end
    String result = sb.toString();
    return result;
  }

  /**
   * Makes the request a JSON POST. The object is serialized with the shared mapper into a string,
   * then converted to UTF-8 bytes in entity_. Jackson writes byte[] fields as base64 strings,
   * which is how the path and name fields declared as byte[] reach the server. A write error is
   * rethrown as FatalException.
   */
  private static void configJsonPostRequest(NorravioRequest request, Object jsonObject) {
    request.method_ = METHOD_POST;
    request.contentType_ = CONTENT_TYPE_JSON;
    ObjectMapper mapper = ObjectMapperFactory.instance().get();
    StringWriter writer = new StringWriter();
    try {
      mapper.writeValue(writer, jsonObject);
    } catch (IOException e) {
      throw new FatalException("Why this happens", e);
    }
    request.entity_ = StringUtils.stringToUTF8Bytes(writer.toString());
  }

  /**
   * Unlike signup, the user name and password are placed in the map as UTF-8 byte arrays, so they
   * go out base64-encoded. tfPasscode stays a plain string and is added only when it is non-empty.
   * No session header is set.
   */
  public static NorravioRequest makeLoginRequest(String userName, String password,
                                                 String tfPasscode) {
    NorravioRequest request = constructRequestBase(CATEGORY_LOGIN, null);
    Map<String, Object> entity = Maps.newHashMapWithExpectedSize(3);
    entity.put("userName", StringUtils.stringToUTF8Bytes(userName));
    entity.put("password", StringUtils.stringToUTF8Bytes(password));
    if (!Strings.isNullOrEmpty(tfPasscode)) {
      entity.put("tfPasscode", tfPasscode);
    }
    configJsonPostRequest(request, entity);
    return request;
  }

  /**
   * Sends the same base64 byte-array credentials as login, without a passcode and without a
   * session header.
   */
  public static NorravioRequest makeSendTfSmsRequest(String userName, String password) {
    NorravioRequest request = constructRequestBase(CATEGORY_SEND_TF_SMS, null);
    Map<String, Object> entity = Maps.newHashMapWithExpectedSize(2);
    entity.put("userName", StringUtils.stringToUTF8Bytes(userName));
    entity.put("password", StringUtils.stringToUTF8Bytes(password));
    configJsonPostRequest(request, entity);
    return request;
  }

  /**
   * The user name and password are sent as plain JSON strings here, not as byte arrays. nickName
   * is omitted when it is null or empty.
   */
  public static NorravioRequest makeSignupRequest(String userName, String password, String nickName) {
    NorravioRequest request = constructRequestBase(CATEGORY_SIGNUP, null);
    Map<String, String> entity = Maps.newHashMapWithExpectedSize(3);
    entity.put("userName", userName);
    entity.put("password", password);
    if (!Strings.isNullOrEmpty(nickName)) {
      entity.put("nickName", nickName);
    }
    configJsonPostRequest(request, entity);
    return request;
  }

  // Note, in order to verify a new mobile phone, the user session token is needed
  public static NorravioRequest makeSendVerifyPhoneMsgRequest(String phoneNum,
                                                              String xSessssionHeader) {
    // The phone number is sent as a plain string, and the caller's session header is attached
    // after the body is configured.
    NorravioRequest request = constructRequestBase(CATEGORY_SEND_VERIFY_PHONE_MSG, null);
    Map<String, String> entity = Maps.newHashMapWithExpectedSize(1);
    entity.put("phone", phoneNum);
    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessssionHeader;
    return request;
  }

  public static NorravioRequest makeVerifyPhoneRequest(String phoneNum, String passcode,
                                                       String xSessionHeader) {
    // Posts the phone number and the received code as "phone" and "code", authenticated with the
    // session header.
    NorravioRequest request = constructRequestBase(CATEGORY_VERIFY_PHONE, null);
    Map<String, String> entity = Maps.newHashMapWithExpectedSize(2);
    entity.put("phone", phoneNum);
    entity.put("code", passcode);
    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * The wire shape for attach: Jackson writes the public fields under their own names as JSON
   * keys, with byte[] values base64-encoded. The fields are set directly and only read by the
   * mapper, which is why unused warnings are suppressed.
   */
  private static final class AttachMachineEntity {
    @SuppressWarnings("unused")
    public byte[] userName;
    @SuppressWarnings("unused")
    public byte[] machineName;
  }

  /**
   * Converts both names to UTF-8 bytes before serialization, so the server receives base64 strings
   * rather than raw text.
   */
  public static NorravioRequest makeAttachMachineRequest(String userName, String machineName,
                                                         String xSessionHeader) {
    NorravioRequest request = constructRequestBase(CATEGORY_ATTACH_MACHINE, null);
    AttachMachineEntity entity = new AttachMachineEntity();
    entity.userName = StringUtils.stringToUTF8Bytes(userName);
    entity.machineName = StringUtils.stringToUTF8Bytes(machineName);
    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * Same two-field wire shape as AttachMachineEntity, kept as a separate type for the detach
   * endpoint.
   */
  private static final class DettachMachineEntity {
    @SuppressWarnings("unused")
    public byte[] userName;
    @SuppressWarnings("unused")
    public byte[] machineName;
  }

  /**
   * Mirrors makeAttachMachineRequest against the detach endpoint, with identical encoding of the
   * names.
   */
  public static NorravioRequest makeDettachMachineRequest(String userName, String machineName,
                                                          String xSessionHeader) {
    NorravioRequest request = constructRequestBase(CATEGORY_DETTACH_MACHINE, null);
    DettachMachineEntity entity = new DettachMachineEntity();
    entity.userName = StringUtils.stringToUTF8Bytes(userName);
    entity.machineName = StringUtils.stringToUTF8Bytes(machineName);
    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  public static final class ExAttribute { // this is used when construct
                                          // JsonString by Mapper
    private long    origSize_; // the size of the original file
    private String  origHash_; // the hash of the original file
    private long    mtime_;
    private boolean infectedByVirus_;

    public ExAttribute() {
    }

    /**
     * Describes an object with no original: size 0 and hash null, so isOrigObjectSet returns
     * false.
     */
    public ExAttribute(long mtime) {
      this(0, null, mtime);
    }

    /**
     * mtime must be non-negative, or IllegalArgumentException is thrown. origSize is not checked,
     * and the setters bypass this check entirely.
     */
    public ExAttribute(long origSize, String origSha256HashBase64, long mtime) {
      Preconditions.checkArgument(mtime >= 0);
      origSize_ = origSize;
      origHash_ = origSha256HashBase64;
      mtime_ = mtime;
    }

    /**
     * True only when a hash is present and the size is positive. For example, a hash with size 0
     * returns false, and size 10 with a null hash also returns false.
     */
    public @JsonIgnore boolean isOrigObjectSet(){
      return origHash_ != null && origSize_ > 0;
    }

    public String getOrigHash() {
      return origHash_;
    }

    /**
     * Returns the same field as getOrigHash under a more specific name. It is ignored by Jackson
     * so the hash is written only once, under origHash.
     */
    public @JsonIgnore String getOrigSha256HashBase64() {
      return origHash_;
    }

    public void setOrigHash(String origHash) {
      this.origHash_ = origHash;
    }

    public long getOrigSize() {
      return origSize_;
    }

    public void setOrigSize(long origSize) {
      this.origSize_ = origSize;
    }

    public long getMtime() {
      return mtime_;
    }

    public void setMtime(long mtime) {
      this.mtime_ = mtime;
    }

    @Override
    public String toString() {
      // The virus flag is not included in this text.
      return String.format("ExAttribute [origSize_=%s, origHash_=%s, mtime_=%s]",
          origSize_, origHash_, mtime_);
    }

    /**
     * Ignored during serialization, so this flag is never written into the request JSON.
     */
    public @JsonIgnore boolean isInfectedByVirus() {
      return infectedByVirus_;
    }

    public void setInfectedByVirus(boolean infectedByVirus) {
      infectedByVirus_ = infectedByVirus;
    }

  }

  /**
   * The caller-facing input for makeWriteObjectMetaRequest. Its fields are copied into
   * WriteObjectMetaRequestEntity under different names: paths become UTF-8 bytes under path and
   * origPath, and the base64 names become hash, fullObject, deltaObject and blockList.
   */
  public static final class WriteMetaDataParams {
    public String       objectType;
    public String       operation;
    public NorravioPath norravioPath;
    public long         size;
    public String       sha256HashBase64;
    public String       fullObjectNameBase64;
    public String       deltaObjectNameBase64;
    public String       blockListNameBase64;
    public long         version;
    public NorravioPath origNorravioPath;
    public boolean      compressible;
    public ExAttribute  exAttr;
  }

  /**
   * The exact JSON body for write-metadata requests: each public field name is a JSON key. Fields
   * are assigned directly and read only by the mapper.
   */
  private static final class WriteObjectMetaRequestEntity {
    @SuppressWarnings("unused")
    public String     objectType;
    @SuppressWarnings("unused")
    public String     operation;
    @SuppressWarnings("unused")
    public byte[]     path;
    @SuppressWarnings("unused")
    public long       size;
    @SuppressWarnings("unused")
    public String     hash;
    @SuppressWarnings("unused")
    public String     fullObject;
    @SuppressWarnings("unused")
    public String     deltaObject;
    @SuppressWarnings("unused")
    public String     blockList;
    @SuppressWarnings("unused")
    public long       version;
    @SuppressWarnings("unused")
    public byte[]     origPath;
    @SuppressWarnings("unused")
    public boolean    compressible;
    @SuppressWarnings("unused")
    public ExAttribute exAttr; // used to attach extra information of an object
  }

  /**
   * Validates before building. First, path, operation, objectType and the session header must all
   * be non-null. Second, a file add or edit needs a hash and at least one of the block-list,
   * full-object or delta-object names; for example, an edit with a hash and only
   * blockListNameBase64 passes. Third, move, rename and copy need an original path in the same
   * sandbox. Failures throw IllegalArgumentException. The sandbox in the query comes from the
   * destination path.
   */
  public static NorravioRequest makeWriteObjectMetaRequest(WriteMetaDataParams param,
                                                           String xSessionHeader) {
    if (param.norravioPath == null || param.operation == null || param.objectType == null ||
        xSessionHeader == null) {
      throw new IllegalArgumentException(
          "These 4 fields cannot be null.  path " + param.norravioPath +
              " operation " + param.operation + " objectType " + param.objectType +
              " xSessionHeader " + xSessionHeader);
    }
    String objectType = param.objectType;
    String operation = param.operation;
    // Directories, and any operation other than add or edit, skip this check, so a file delete
    // needs no hash or data name.
    if (objectType.equals(OBJECT_TYPE_FILE) &&
        (operation.equals(OPERATION_ADD) || operation.equals(OPERATION_EDIT))) {
      if ((param.sha256HashBase64 == null || (param.blockListNameBase64 == null &&
          param.fullObjectNameBase64 == null &&
          param.deltaObjectNameBase64 == null))) {
        throw new IllegalArgumentException(
            "The base64 hash value and data fields cannot be null");
      }
    }

    if (operation.equals(OPERATION_MOVE) ||
        operation.equals(OPERATION_RENAME) ||
        operation.equals(OPERATION_COPY)) {
      if (param.origNorravioPath == null) {
        throw new IllegalArgumentException("Orig path cannot be null");
      }
      // Sandbox equality is checked through NSSandbox.equals. Copies across sandboxes must use
      // makeCopyRequest instead.
      NSSandbox sandboxA = param.origNorravioPath.getSandbox();
      NSSandbox sandboxB = param.norravioPath.getSandbox();
      Preconditions.checkArgument(sandboxA.equals(sandboxB),
          "%s is different from %s, move/rename/copy operation should not be across the boundry of sandbox");
    }

    NSSandbox sandbox = param.norravioPath.getSandbox();

    NorravioRequest request = constructRequestBase(CATEGORY_WRITE_OBJECT_META,
        constructParamBySandbox(sandbox.getIdentifier()));

    WriteObjectMetaRequestEntity entity = new WriteObjectMetaRequestEntity();
    entity.path = param.norravioPath.toNorravioPathUTF8Bytes();
    entity.hash = param.sha256HashBase64;
    entity.size = param.size;
    entity.version = param.version;
    entity.operation = param.operation;
    // Only converted when present. Operations without an original path send whatever the mapper
    // writes for a null byte array.
    entity.origPath = param.origNorravioPath != null ? param.origNorravioPath
        .toNorravioPathUTF8Bytes() : null;
    entity.objectType = param.objectType;
    entity.fullObject = param.fullObjectNameBase64;
    entity.blockList = param.blockListNameBase64;
    entity.deltaObject = param.deltaObjectNameBase64;
    entity.compressible = param.compressible;
    entity.exAttr = param.exAttr;
    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  // writeObjectMeta "copy" on destPath's sandbox; origSndId/origSndMagic name srcPath's, maybe another
  public static NorravioRequest makeCopyRequest(NorravioPath destPath, NorravioPath srcPath,
                                                long srcVersion, String xSessionHeader) {
    // Unlike makeWriteObjectMetaRequest, this factory performs no validation and no same-sandbox
    // check. The source version goes under "version". The source sandbox goes into the body as the
    // raw numbers from getId and getMagic, not as the hex strings used in query parameters.
    NorravioRequest request = constructRequestBase(CATEGORY_WRITE_OBJECT_META,
        constructParamBySandbox(destPath.getSandbox().getIdentifier()));
    Map<String, Object> entity = Maps.newHashMapWithExpectedSize(7);
    entity.put("objectType", OBJECT_TYPE_FILE);
    entity.put("operation", OPERATION_COPY);
    entity.put("path", destPath.toNorravioPathUTF8Bytes());
    entity.put("origPath", srcPath.toNorravioPathUTF8Bytes());
    entity.put("version", srcVersion);
    entity.put("origSndId", srcPath.getSandbox().getId());
    entity.put("origSndMagic", srcPath.getSandbox().getMagic());
    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * Builds the two sandbox query parameters from an identifier in a fixed order: id first, then
   * magic, both in hex.
   */
  private static Map<String, String> constructParamBySandbox(NSSandbox.Identifier identifier) {
    return ImmutableMap.of(
        SANDBOX_ID,
        Long.toHexString(identifier.getId()),
        SANDBOX_MAGIC,
        Long.toHexString(identifier.getMagic()));
  }

  /**
   * Sends a caller-built entity unchanged as JSON to the write-metadata endpoint. A null entity or
   * identifier throws NullPointerException through checkNotNull before any URL is built.
   */
  public static NorravioRequest makeCreateDirectoryRequest(NorravioRequestHelper.CreateDirectoryRequestEntity entity,
                                                           NSSandbox.Identifier identifier,
                                                           String xSessionHeader) {
    Preconditions.checkNotNull(entity);
    Preconditions.checkNotNull(identifier);
    Preconditions.checkNotNull(!Strings.isNullOrEmpty(xSessionHeader));

    NorravioRequest request = constructRequestBase(CATEGORY_WRITE_OBJECT_META,
        constructParamBySandbox(identifier));
    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * Same flow as the directory request, only with a file entity. The helper class decides what the
   * body contains.
   */
  public static NorravioRequest makeUploadFileRequest(NorravioRequestHelper.CreateFileRequestEntity entity,
                                                      NSSandbox.Identifier identifier,
                                                      String xSessionHeader) {
    Preconditions.checkNotNull(entity);
    Preconditions.checkNotNull(identifier);
    Preconditions.checkNotNull(!Strings.isNullOrEmpty(xSessionHeader));

    NorravioRequest request = constructRequestBase(CATEGORY_WRITE_OBJECT_META,
        constructParamBySandbox(identifier));
    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * Every path must belong to the given sandbox, or IllegalArgumentException names the first
   * mismatch. The body is plain text with each path followed by CRLF; an empty list gives a
   * zero-byte body. The response may be gzip-encoded.
   */
  public static NorravioRequest makeBatchGetMetaDataRequest(NSSandbox sandbox,
                                                            List<NorravioPath> paths,
                                                            String xSessionHeader) {
    // Sanity check
    for (NorravioPath path : paths) {
      Preconditions.checkArgument(path.getSandbox().equals(sandbox),
          "path is %s while sandbox is %s", path, sandbox);
    }
    NorravioRequest request = constructRequestBase(
        CATEGORY_BATCHGET_METADATA,
        ImmutableMap.of(
            SANDBOX_ID,
            Long.toHexString(sandbox.getId()),
            SANDBOX_MAGIC,
            Long.toHexString(sandbox.getMagic())));
    request.method_ = METHOD_POST;
    request.contentType_ = CONTENT_TYPE_UTF8_PLAIN_TEXT;
    StringBuilder sb = new StringBuilder();
    for (NorravioPath path : paths) {
      sb.append(path.toNorravioPath());
      sb.append("\r\n");
    }
    byte[] data = StringUtils.stringToUTF8Bytes(sb.toString());
    // Bodies over 2048 bytes are deflated and marked deflate. For example, 100 paths of about 30
    // bytes plus CRLF give 3200 bytes, which get compressed; 10 such paths give 320 bytes, which
    // are sent raw with no content encoding.
    if (data.length > 2048) {
      data = IOUtils.deflateBytes(data);
      request.contentEncoding_ = DEFLATE_COMPRESSION;
    }
    request.entity_ = data;
    request.authorizationHeader_ = xSessionHeader;
    request.acceptEncoding_ = GZIP_COMPRESSION;
    return request;
  }

  /**
   * Converts the paths to their string form and takes the sandbox from dir. Passing a null marker
   * omits the marker parameter.
   */
  public static NorravioRequest makeListDirRequest(NorravioPath dir, NorravioPath marker,
                                                   String type, String xSessionHeader) {
    return makeListDirRequest(dir.getSandbox().getIdentifier(), dir.toNorravioPath(),
        marker == null ? null : marker.toNorravioPath(), type, xSessionHeader);
  }

  /**
   * A GET whose whole request sits in the query string. dir must be non-null, because URLEncoder
   * throws on a null value. type and marker are added only when non-null. Because a HashMap is
   * used, the order of the parameters in the URL is unspecified.
   */
  public static NorravioRequest makeListDirRequest(NSSandbox.Identifier identifier, String dir,
                                                   String marker, String type,
                                                   String xSessionHeader) {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("dir", dir);
    if (type != null) {
      parameters.put("type", type);
    }
    if (marker != null) {
      parameters.put("marker", marker);
    }
    parameters.put(SANDBOX_ID, Long.toHexString(identifier.getId()));
    parameters.put(SANDBOX_MAGIC, Long.toHexString(identifier.getMagic()));

    NorravioRequest request = constructRequestBase(
        CATEGORY_LIST_DIR,
        parameters);
    request.method_ = METHOD_GET;
    request.authorizationHeader_ = xSessionHeader;
    request.acceptEncoding_ = GZIP_COMPRESSION;
    return request;
  }

  /**
   * A GET that carries only the sandbox pair in the query. No body or accept-encoding is set.
   */
  public static NorravioRequest makeGetLatestEventIdRequest(NSSandbox sandbox,
                                                            String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_GET_LATEST_EVENTID,
        ImmutableMap.of(
            SANDBOX_ID,
            Long.toHexString(sandbox.getId()),
            SANDBOX_MAGIC,
            Long.toHexString(sandbox.getMagic())));
    request.method_ = METHOD_GET;
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * eventID is written in decimal while the sandbox values are written in hex. For example, event
   * 255 in sandbox 255 gives eventID=255 and sndId=ff.
   */
  public static NorravioRequest makeGetEventsRequest(NSSandbox sandbox, long eventID,
                                                     String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_GET_EVENTS,
        ImmutableMap.of(
            "eventID",
            Long.toString(eventID),
            SANDBOX_ID,
            Long.toHexString(sandbox.getId()),
            SANDBOX_MAGIC,
            Long.toHexString(sandbox.getMagic())));
    request.method_ = METHOD_GET;
    request.authorizationHeader_ = xSessionHeader;
    request.acceptEncoding_ = GZIP_COMPRESSION;
    return request;
  }

  /**
   * A GET that names the object by its string path in the query, next to the sandbox pair.
   */
  public static NorravioRequest makeGetPublishedObjectInfo(NorravioPath norravioPath,
                                                           String xSessionHeader) {
    NSSandbox sandbox = norravioPath.getSandbox();
    NorravioRequest request = constructRequestBase(
        CATEGORY_GET_PUBLISHED_OBJECT,
        ImmutableMap.of(
            "path",
            norravioPath.toNorravioPath(),
            SANDBOX_ID,
            Long.toHexString(sandbox.getId()),
            SANDBOX_MAGIC,
            Long.toHexString(sandbox.getMagic())));
    request.method_ = METHOD_GET;
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * The path goes in as UTF-8 bytes (base64 in JSON). aclist and groupIds are added only when they
   * are non-null and non-empty, and password only when it is non-empty. The download, upload and
   * expiry values are always sent.
   */
  public static NorravioRequest makePublishObjectRequest(NorravioPath norravioPath,
                                                         PublishedObjectInfo pubObjInfo,
                                                         String xSessionHeader) {
    NSSandbox sandbox = norravioPath.getSandbox();
    NorravioRequest request = constructRequestBase(
        CATEGORY_PUBLISH_OBJECT_URL,
        ImmutableMap.of(
            SANDBOX_ID,
            Long.toHexString(sandbox.getId()),
            SANDBOX_MAGIC,
            Long.toHexString(sandbox.getMagic())));
    Map<String, Object> entity = Maps.newHashMapWithExpectedSize(6);
    entity.put("path", norravioPath.toNorravioPathUTF8Bytes());
    entity.put("acl", pubObjInfo.getAcl());
    if (pubObjInfo.getAclist() != null && !pubObjInfo.getAclist().isEmpty()) {
      entity.put("aclist", pubObjInfo.getAclist());
    }

    if(pubObjInfo.getGroupIds() != null && !pubObjInfo.getGroupIds().isEmpty()){
      entity.put("groupIds", pubObjInfo.getGroupIds());
    }

    entity.put("disableDownload", pubObjInfo.isDownloadDisabled());
    entity.put("enableUpload", pubObjInfo.isEnableUpload());
    entity.put("expireMillsSinceEpoch", pubObjInfo.getExpireMillsSinceEpoch());
    if (!Strings.isNullOrEmpty(pubObjInfo.getPassword())) {
      entity.put("password", pubObjInfo.getPassword());
    }

    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * Here the path is sent as a plain string, unlike makePublishObjectRequest, which sends bytes.
   * body is omitted when it is empty, groupIds when it is null or empty, and recipients are
   * serialized as a JSON array.
   */
  public static NorravioRequest MakePublishObjectByEmailRequest(NorravioPath norravioPath,
                                                                Collection<String> recipients,
                                                                boolean ccToMyself, String body,
                                                                int aclID,
                                                                Collection<Integer> groupIds,
                                                                String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_PUBLISH_OBJECT_BY_EMAIL,
        ImmutableMap.of(
            SANDBOX_ID,
            Long.toHexString(norravioPath.getSandbox().getId()),
            SANDBOX_MAGIC,
            Long.toHexString(norravioPath.getSandbox().getMagic())));
    Map<String, Object> entity = Maps.newHashMapWithExpectedSize(6);
    entity.put("path", norravioPath.toNorravioPath());
    entity.put("recipients", recipients);
    entity.put("ccToMyself", ccToMyself);
    if (!Strings.isNullOrEmpty(body)) {
      entity.put("body", body);
    }
    entity.put("acl", aclID);
    if (groupIds != null && !groupIds.isEmpty()) {
      entity.put("groupIds", groupIds);
    }
    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * The path and followMove=1 travel in the query with the sandbox pair, and the request is a GET.
   */
  public static NorravioRequest makeGetFileHistoryRequest(NorravioPath nsPath, String xSessionHeader) {
    NSSandbox sandbox = nsPath.getSandbox();
    Map<String, String> map = ImmutableMap.of(
        SANDBOX_ID,
        Long.toHexString(sandbox.getId()),
        SANDBOX_MAGIC,
        Long.toHexString(sandbox.getMagic()),
        "path", nsPath.toNorravioPath(),
        "followMove","1");
    
    NorravioRequest request = constructRequestBase(CATEGORY_BROWSE_FILE_HISTORY, map);
    request.method_ = METHOD_GET;
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * A GET with no query string; the contacts are chosen only by the session header.
   */
  public static NorravioRequest makeGetUserContactsRequest(String xSessionHeader) {
    NorravioRequest request = constructRequestBase(CATEGORY_GET_CONTACTS, null);
    request.method_ = METHOD_GET;
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * gid is written as a decimal query parameter, for example gid=42.
   */
  public static NorravioRequest makeGetTeamGroupsRequest(int gid, String xSessionHeader) {
    Map<String, String> params = ImmutableMap.of("gid", Integer.toString(gid));
    NorravioRequest request = constructRequestBase(CATEGORY_BROWSE_TEAM_GROUPS, params);
    request.method_ = METHOD_GET;
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * A single-field JSON body, {"name": ...}, shared by the block and block-list checks.
   */
  private static final class CheckBlockOrBlockListRequestEntity {
    @SuppressWarnings("unused")
    public String name;
  }

  /**
   * Posts the name as JSON, with the sandbox pair in the query.
   */
  public static NorravioRequest makeCheckBlockListRequest(NSSandbox sandbox, String name,
                                                          String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_CHECK_BLOCK_LIST,
        ImmutableMap.of(
            SANDBOX_ID,
            Long.toHexString(sandbox.getId()),
            SANDBOX_MAGIC,
            Long.toHexString(sandbox.getMagic())));
    CheckBlockOrBlockListRequestEntity entity = new CheckBlockOrBlockListRequestEntity();
    entity.name = name;
    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * Same body and query as the block-list check, sent to the single-block endpoint.
   */
  public static NorravioRequest makeCheckBlockRequest(NSSandbox sandbox, String name,
                                                      String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_CHECK_BLOCK,
        ImmutableMap.of(
            SANDBOX_ID,
            Long.toHexString(sandbox.getId()),
            SANDBOX_MAGIC,
            Long.toHexString(sandbox.getMagic())));
    CheckBlockOrBlockListRequestEntity entity = new CheckBlockOrBlockListRequestEntity();
    entity.name = name;
    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * The name travels in the query and the block list is sent as UTF-8 text. The read timeout grows
   * by one second per 2048 body bytes and never drops below the two-minute default. For example, 1
   * 048 576 bytes / 2048 = 512 s, giving 512 000 ms; 100 000 bytes gives 48 s, so it stays at 120
   * 000 ms.
   */
  public static NorravioRequest makeStoreBlockListRequest(NSSandbox sandbox, String name,
                                                          String blockListEntity,
                                                          String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_STORE_BLOCK_LIST,
        ImmutableMap.of(
            SANDBOX_ID,
            Long.toHexString(sandbox.getId()),
            SANDBOX_MAGIC,
            Long.toHexString(sandbox.getMagic()),
            "name",
            name));

    request.method_ = METHOD_POST;
    request.contentType_ = CONTENT_TYPE_UTF8_PLAIN_TEXT;
    request.entity_ = StringUtils.stringToUTF8Bytes(blockListEntity);
    request.authorizationHeader_ = xSessionHeader;
    request.readTimeOut_ = Math.max(DEFAULT_READTIMEOUT, TimeUnit.SECONDS
        .toMillis(request.entity_.length / 2048));
    return request;
  }

  /**
   * Tells prepareStoreRequest which content-encoding name to record for an upload stream. NONE
   * leaves the encoding null.
   */
  public static enum CompressionMethod {
    NONE,
    GZIP,
    DEFLATE
  }

  /**
   * Turns a request that already has its URL into a streamed octet POST. bytesInStream_ and
   * openedStream_ must be set before getContentLength is called: otherwise, with entity_ null, the
   * length would read as 0 and the timeout would not scale. A null method throws
   * NullPointerException in the switch. The same instance is returned.
   */
  private static NorravioRequest prepareStoreRequest(NorravioRequest request,
                                                     InputStream openedStream,
                                                     CompressionMethod method,
                                                     long bytesInStream, String xSessionHeader) {
    request.method_ = METHOD_POST;
    request.contentType_ = CONTENT_TYPE_OCTET_STREAM;
    request.bytesInStream_ = bytesInStream;
    switch (method) {
    case NONE:
      break;
    case GZIP:
      request.contentEncoding_ = GZIP_COMPRESSION;
      break;
    case DEFLATE:
      request.contentEncoding_ = DEFLATE_COMPRESSION;
      break;
    }
    request.openedStream_ = openedStream;
    request.authorizationHeader_ = xSessionHeader;

    long length = request.getContentLength();
    // One second per 2048 bytes, with a two-minute floor. For example, a 10 MiB stream is 10 485
    // 760 / 2048 = 5120 s, so the timeout becomes 5 120 000 ms.
    request.readTimeOut_ = Math.max(DEFAULT_READTIMEOUT, TimeUnit.SECONDS
        .toMillis(length / 2048));
    return request;
  }

  /**
   * Always uncompressed. The given size becomes the stream length, which sets both the content
   * length and the timeout. The block-list name is sent as the bln query parameter.
   */
  public static NorravioRequest makeStoreMMediaObjectRequest(NSSandbox sandbox,
                                                             InputStream opendStream, long size,
                                                             String urlSafeBase64BlockListName,
                                                             String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_STORE_MMEDIAOBJECT,
        ImmutableMap.of(
            "bln",
            urlSafeBase64BlockListName,
            SANDBOX_ID,
            Long.toHexString(sandbox.getId()),
            SANDBOX_MAGIC,
            Long.toHexString(sandbox.getMagic())));
    prepareStoreRequest(request, opendStream, CompressionMethod.NONE, size, xSessionHeader);
    return request;
  }

  /**
   * size and the md5 value go into the query in decimal and as given, while bytesInStream
   * separately sets the content length and the timeout. With compression the two values are passed
   * independently, and nothing here ties them together.
   */
  public static NorravioRequest makeStoreFullObjectRequest(NSSandbox sandbox,
                                                           InputStream opendStream,
                                                           CompressionMethod method, long size,
                                                           long bytesInStream,
                                                           String urlSafeBase64Md5Sum,
                                                           String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_STORE_FULLOBJECT,
        ImmutableMap.of(
            "size",
            Long.toString(size),
            "md5",
            urlSafeBase64Md5Sum,
            SANDBOX_ID,
            Long.toHexString(sandbox.getId()),
            SANDBOX_MAGIC,
            Long.toHexString(sandbox.getMagic())));
    prepareStoreRequest(request, opendStream, method, bytesInStream, xSessionHeader);
    return request;
  }

  /**
   * Same query layout and stream handling as the full-object upload, sent to the delta endpoint.
   */
  public static NorravioRequest makeStoreDeltaObjectRequest(NSSandbox sandbox,
                                                            InputStream opendStream,
                                                            CompressionMethod method, long size,
                                                            long bytesInStream,
                                                            String urlSafeBase64Md5Sum,
                                                            String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_STORE_DELTAOBJECT,
        ImmutableMap.of(
            "size",
            Long.toString(size),
            "md5",
            urlSafeBase64Md5Sum,
            SANDBOX_ID,
            Long.toHexString(sandbox.getId()),
            SANDBOX_MAGIC,
            Long.toHexString(sandbox.getMagic())));
    prepareStoreRequest(request, opendStream, method, bytesInStream, xSessionHeader);
    return request;
  }

  /**
   * The block name goes in the query, and the stream, compression and byte count pass through
   * prepareStoreRequest unchanged.
   */
  public static NorravioRequest makeStoreBlockRequest(NSSandbox sandbox, String name,
                                                      InputStream openedStream,
                                                      CompressionMethod method,
                                                      long bytesInStream, String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_STORE_BLOCK,
        ImmutableMap.of(
            "name",
            name,
            SANDBOX_ID,
            Long.toHexString(sandbox.getId()),
            SANDBOX_MAGIC,
            Long.toHexString(sandbox.getMagic())));
    prepareStoreRequest(request, openedStream, method, bytesInStream, xSessionHeader);
    return request;
  }

  /**
   * A byte range for object downloads. start must be non-negative and strictly less than end, or
   * IllegalArgumentException is thrown: (0, 0) is rejected and (0, 1) is accepted.
   */
  public static final class GetRange {
    public final long start, end;

    public GetRange(long start, long end) {
      Preconditions.checkArgument(start < end && start >= 0, "%s vs %s", start, end);
      this.start = start;
      this.end = end;
    }
  }

  /**
   * The JSON body for object downloads. Without a range, start and end stay 0 and are still sent.
   */
  private static final class GetObjectRequestEntity {
    @SuppressWarnings("unused")
    public byte[]  path;
    @SuppressWarnings("unused")
    public long    version;
    @SuppressWarnings("unused")
    public long    localVersion;
    @SuppressWarnings("unused")
    public boolean acceptDelta;
    @SuppressWarnings("unused")
    public long    start;
    @SuppressWarnings("unused")
    public long    end;

  }

  // If range is not null, acceptDeltaStream must be false
  public static NorravioRequest makeGetObjectRequest(NorravioPath path, long version,
                                                     long localVersion, boolean acceptDeltaStream,
                                                     GetRange range, String xSessionHeader) {
    // The range check happens before anything else, so a bad combination builds no URL. version
    // and localVersion are passed through without validation.
    if (range != null && acceptDeltaStream) {
      throw new IllegalArgumentException("You cannot specify range when you accept delta data");
    }
    NSSandbox sandbox = path.getSandbox();
    NorravioRequest request = constructRequestBase(
        CATEGORY_GET_OBJECT,
        ImmutableMap.of(
            SANDBOX_ID,
            Long.toHexString(sandbox.getId()),
            SANDBOX_MAGIC,
            Long.toHexString(sandbox.getMagic())));

    GetObjectRequestEntity entity = new GetObjectRequestEntity();
    entity.path = path.toNorravioPathUTF8Bytes();
    entity.version = version;
    entity.localVersion = localVersion;
    entity.acceptDelta = acceptDeltaStream;
    if (range != null) {
      entity.start = range.start;
      entity.end = range.end;
    }
    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    // The object is requested through a JSON POST, and the server may gzip the response.
    request.acceptEncoding_ = GZIP_COMPRESSION;
    return request;
  }

  /**
   * Targets the comet subscribe server rather than the app server, uses the 150-second read
   * timeout, and sends no session header. Each map entry becomes one channel object with id,
   * notifyETag and peerTs. An empty map sends an empty channels array. The local address is sent
   * in its textual form.
   */
  public static NorravioRequest makePollingRequest(InetAddress localIp,
                                                   Map<String, LongPollingManager.PollingContext> channedlIdToCxt,
                                                   String machineName) {
    NorravioRequest request = constructRequestBase(
        EndPointMgr.instance().getCometSubServer(),
        CATEGORY_COMET_SUBSCRIBE,
        null);
    request.readTimeOut_ = POLLING_TIMEOUT;
    Map<String, Object> entity = Maps.newHashMapWithExpectedSize(3);
    entity.put("machineName", machineName);
    entity.put("localIP", localIp.getHostAddress());

    // The list is placed in the entity before it is filled. This is fine because the mapper only
    // reads it later, in configJsonPostRequest.
    List<Map<String, Object>> channelInfo = Lists.newArrayListWithCapacity(channedlIdToCxt.size());
    entity.put("channels", channelInfo);
    for (Map.Entry<String, LongPollingManager.PollingContext> entry : channedlIdToCxt.entrySet()) {
      Map<String, Object> channel = Maps.newHashMapWithExpectedSize(3);
      channel.put("id", entry.getKey());
      LongPollingManager.PollingContext cxt = entry.getValue();
      channel.put("notifyETag", cxt.getNotifyEtag());
      channel.put("peerTs", cxt.getPeerTs());
      channelInfo.add(channel);
    }
    configJsonPostRequest(request, entity);
    return request;
  }

  /**
   * An anonymous GET against the app server's static path, with no query string.
   */
  public static NorravioRequest makeGetLatestNorravioVersionRequest() {
    NorravioRequest request = constructRequestBase(CATEGORY_GET_LATEST_NORRAVIO_VERSION, null);
    request.method_ = METHOD_GET;
    return request;
  }

  /**
   * A GET with no parameters; the user is identified only by the session header.
   */
  public static NorravioRequest makeGetUserInfo(String xSessionHeader) {
    NorravioRequest request = constructRequestBase(CATEGORY_GET_USER_INFO, null);
    request.method_ = METHOD_GET;
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * ImmutableMap rejects null keys and values, so name, desc and acl must all be non-null, or
   * NullPointerException is thrown before any body is written.
   */
  public static NorravioRequest makeCreateSandboxRequest(String name, String desc,
                                                         SandboxACL.SandboxACLBean acl, String xSessionHeader) {
    NorravioRequest request = constructRequestBase(CATEGORY_CREATE_SANDBOX, null);
    configJsonPostRequest(request, ImmutableMap.of("name", name, "desc", desc, "acl", acl));
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * Uses a mutable map, so name, desc and acl may be null here. aclPath is included only when it
   * is non-empty.
   */
  public static NorravioRequest makeUpdateSandboxSettingsRequest(long sandboxId, long sandboxMagic,
                                                                 String name, String desc,
                                                                 SandboxACL.SandboxACLBean acl, String aclPath,
                                                                 String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_UPDATE_SANDBOX_SETTINGS,
        ImmutableMap.of(SANDBOX_ID, Long.toHexString(sandboxId), SANDBOX_MAGIC,
            Long.toHexString(sandboxMagic)));
    Map<String, Object> entity = Maps.newHashMap();
    entity.put("name", name);
    entity.put("desc", desc);
    entity.put("acl", acl);
    if (!Strings.isNullOrEmpty(aclPath)) {
      entity.put("aclPath", aclPath);
    }
    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * A GET carrying only the sandbox pair, built from the raw id and magic rather than an
   * NSSandbox.
   */
  public static NorravioRequest makeGetSyncFolderDetailRequest(long sandboxId,
                                                               long sandboxMagic,
                                                               String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_GET_SYNC_FOLDER_ACL,
        ImmutableMap.of(SANDBOX_ID, Long.toHexString(sandboxId), SANDBOX_MAGIC,
            Long.toHexString(sandboxMagic)));
    request.method_ = METHOD_GET;
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * The path goes into the ImmutableMap, so a null path throws NullPointerException.
   */
  public static NorravioRequest makeGetPathAclRequest(long sandboxId, long sandboxMagic,
                                                      String path, String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_GET_PATH_ACL_BY_SUB_ADMIN,
        ImmutableMap.of("path", path, SANDBOX_ID, Long.toHexString(sandboxId), SANDBOX_MAGIC,
            Long.toHexString(sandboxMagic)));
    request.method_ = METHOD_GET;
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * The path goes into the JSON body as aclPath, next to the serialized acl. Only the sandbox pair
   * travels in the query.
   */
  public static NorravioRequest makeUpdatePathAclRequest(long sandboxId, long sandboxMagic,
                                                         String path, SandboxACL acl,
                                                         String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_UPDATE_PATH_ACL_BY_SUB_ADMIN,
        ImmutableMap.of(SANDBOX_ID, Long.toHexString(sandboxId), SANDBOX_MAGIC,
            Long.toHexString(sandboxMagic)));
    Map<String, Object> entity = Maps.newHashMap();
    entity.put("aclPath", path);
    entity.put("acl", acl);
    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * A POST whose body is the fixed text "PlaceHolder", so the content length is always 11 bytes.
   * The sandbox to delete is named only by the query pair.
   */
  public static NorravioRequest makeDeleteSandboxRequest(long sandboxId, long sandboxMagic,
                                                         String xSessionheader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_DELETE_SANDBOX,
        ImmutableMap.of(SANDBOX_ID, Long.toHexString(sandboxId), SANDBOX_MAGIC,
            Long.toHexString(sandboxMagic)));
    request.method_ = NorravioRequest.METHOD_POST;
    request.contentType_ = NorravioRequest.CONTENT_TYPE_UTF8_PLAIN_TEXT;
    request.entity_ = StringUtils.stringToUTF8Bytes("PlaceHolder");
    request.authorizationHeader_ = xSessionheader;
    return request;
  }

  public static NorravioRequest makeGetEtpConfRequest(String host, boolean useSsl) {
    Preconditions.checkState(!Strings.isNullOrEmpty(host) || EndPointMgr.instance().isPrivateServer());
    NorravioRequest request = null;
    if (Strings.isNullOrEmpty(host)) {
      request = constructRequestBase(CATEGORY_GET_ETP_CONF, null);
    } else {
      request = new NorravioRequest();
      try {
        request.url_ = new URL((useSsl ? "https" : "http") + "://" + host + CATEGORY_GET_ETP_CONF);
      } catch (MalformedURLException e) {
        throw new FatalException(e);
      }
    }
    request.method_ = METHOD_GET;
    return request;
  }

  /**
   * The path is sent as a string, and isLock chooses between locking and unlocking. The header is
   * set before the body, but the order does not matter because configJsonPostRequest only touches
   * the method, content type and entity.
   */
  public static NorravioRequest MakeUpdateFileLockRequest(NorravioPath nsPath, boolean toLock,
                                                          String xSessionHeader) {
    Map<String, String> parameters = constructParamBySandbox(nsPath.getSandbox().getIdentifier());
    NorravioRequest request = constructRequestBase(CATEGORY_UPDATE_FILE_LOCK, parameters);
    request.authorizationHeader_ = xSessionHeader;

    Map<String, Object> entity = new HashMap<String, Object>();
    entity.put("path", nsPath.toNorravioPath());
    entity.put("isLock", toLock);
    configJsonPostRequest(request, entity);
    return request;
  }

  /**
   * Pings a given server with both the connect and read timeouts cut to 10 000 ms, so an
   * unreachable server is detected quickly.
   */
  public static NorravioRequest makeHttpPingRequest(EndPointMgr.EpServerInfo server) {
    NorravioRequest request = constructRequestBase(server, CATEGORY_COMET_PING, null);
    request.method_ = METHOD_GET;
    request.connectTimeOut_ = TimeUnit.SECONDS.toMillis(10);
    request.readTimeOut_ = TimeUnit.SECONDS.toMillis(10);
    return request;
  }

  /**
   * Uses an absolute URL supplied by the caller as is, with no query building and no session
   * header. A malformed URL is rethrown as FatalException.
   */
  private static NorravioRequest makeGetRequestAgainstUrl(String url) {
    NorravioRequest request = new NorravioRequest();
    try {
      request.url_ = new URL(url);
    } catch (MalformedURLException e) {
      throw new FatalException(e);
    }
    request.method_ = METHOD_GET;
    return request;
  }

  /**
   * All four helpers that follow delegate to the raw-URL GET and differ only in name.
   */
  public static NorravioRequest makeGetWebEditInfoRequest(String url) {
    return makeGetRequestAgainstUrl(url);
  }

  public static NorravioRequest makeWebEditDownloadRequest(String url) {
    return makeGetRequestAgainstUrl(url);
  }

  public static NorravioRequest makeWebEditLockRequest(String lockUrl) {
    return makeGetRequestAgainstUrl(lockUrl);
  }

  public static NorravioRequest makeWebEditUnlockRequest(String unlockUrl) {
    return makeGetRequestAgainstUrl(unlockUrl);
  }

  /**
   * Uploads a raw stream, uncompressed, to a caller-supplied URL with no session header. The read
   * timeout scales with length just as the sandbox uploads do.
   */
  public static NorravioRequest makeWebEditUploadRequest(String url, InputStream inStream,
                                                         long length) {
    NorravioRequest request = new NorravioRequest();
    try {
      request.url_ = new URL(url);
    } catch (MalformedURLException e) {
      throw new FatalException(e);
    }
    prepareStoreRequest(request, inStream, CompressionMethod.NONE, length, null);
    return request;
  }

  /**
   * The key is URL-encoded as the only query parameter, so the request does not depend on a
   * sandbox.
   */
  public static NorravioRequest makeGetWebObjectInfoRequest(String pubKey, String xSessionHeader) {
    NorravioRequest request = constructRequestBase(
        CATEGORY_GET_WEB_PUB_OBJECT_BY_KEY,
        ImmutableMap.of("key", pubKey));
    request.method_ = METHOD_GET;
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * The identifier must be non-null, and destPath and the session header must both be non-empty;
   * otherwise checkNotNull or checkArgument throws. The body holds only destPath.
   */
  public static NorravioRequest makeCreateNsLinkFileRequest(NSSandbox.Identifier identifier,
                                                            String destPath,
                                                            String xSessionHeader) {
    Preconditions.checkNotNull(identifier);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(destPath));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(xSessionHeader));

    NorravioRequest request = constructRequestBase(CATEGORY_CREATE_SHORTCUT,
        constructParamBySandbox(identifier));
    Map<String, Object> entity = Maps.newHashMapWithExpectedSize(3);
    entity.put("destPath", destPath);

    configJsonPostRequest(request, entity);
    request.authorizationHeader_ = xSessionHeader;
    return request;
  }

  /**
   * The entity is decoded as UTF-8 text only when it is longer than 1024 bytes. Shorter or missing
   * bodies, and stream uploads, print as "octet". The length shown comes from getContentLength.
   */
  @Override
  public String toString() {
    return String
        .format(
            "NorraVioRequest: [URL: %s], [Method: %s], [Content-Type: %s], [Content-Length: %s], [Entity: %s]",
            url_,
            method_,
            contentType_,
            getContentLength(),
            (entity_ != null && entity_.length > 1024) ? StringUtils.utf8BytesToString(entity_) : "octet");
  }

  public URL getURL() {
    return url_;
  }

  public String getContentType() {
    return contentType_;
  }

  /**
   * Precedence runs from the in-memory body, to the declared stream length, to 0. For example, a
   * GET has neither, so it reports 0.
   */
  public long getContentLength() {
    if (entity_ != null) {
      return entity_.length;
    } else if (openedStream_ != null) {
      return bytesInStream_;
    } else {
      return 0L;
    }
  }

  public String getMethod() {
    return method_;
  }

  public byte[] getEntity() {
    return entity_;
  }

  public String getAuthorizeHeader() {
    return authorizationHeader_;
  }

  /**
   * Returned as is. Nothing in this class reads or closes the stream.
   */
  public InputStream getStream() {
    return openedStream_;
  }

  /**
   * Returns the raw declared count even when entity_ is set, unlike getContentLength.
   */
  public long getBytesInStream() {
    return bytesInStream_;
  }

  public String getContentEncoding() {
    return contentEncoding_;
  }

  public String getAcceptEncoding() {
    return acceptEncoding_;
  }

  /**
   * Returns a value in milliseconds: the default, the polling or ping value, or the size-scaled
   * upload value.
   */
  public long getReadTimeout() {
    return readTimeOut_;
  }

  public long getConnectTimeout() {
    return connectTimeOut_;
  }
}
