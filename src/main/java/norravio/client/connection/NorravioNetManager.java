/*
 * Sends HTTP requests through HttpURLConnection for a NorravioRequest and hands back the response
 * as an HttpInputStream, whose body helpers here read as UTF-8 text or parse as JSON.
 * sendHttpRequest opens the connection through the shared proxy_, sets headers and timeouts, and
 * writes a POST body from a byte array or a stream. It then wraps the response and turns codes of
 * 400 and above into a RequestException. The static proxy state is filled by initProxyFromDB,
 * which must run before getLocalIP because proxySetting_ starts as null. Each valid response marks
 * the network ONLINE and each wrapped IOException marks it OFFLINE; a move into ONLINE starts an
 * endpoint latency probe.
 */
package norravio.client.connection;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.io.NullOutputStream;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import norravio.client.common.BasicUtils;
import norravio.client.common.ConfigManager;
import norravio.client.common.IOUtils;
import norravio.client.common.ObjectMapperFactory;
import norravio.client.common.Platform;
import norravio.client.common.ProxySetting;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.common.exceptions.ServerException;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class NorravioNetManager {
  private static Logger logger_ = Logger.getLogger(NorravioNetManager.class);

  /**
   * Content types are matched by prefix, so a header such as "application/json; charset=utf-8"
   * still counts as JSON.
   */
  private static final String CONTENT_TYPE_JSON = "application/json";
  private static final String CONTENT_TYPE_TEXT = "text/plain";

  /* i.e.: Mozilla/5.0 (Linux; NorravioApp-Java-<version>) */
  private static final String USER_AGENT;

  static {
    // Each platform check that is true appends its own label; if none is true the agent is just
    // "Mozilla/5.0 (NorravioApp-Java-<version>)".
    StringBuilder sb = new StringBuilder();
    sb.append("Mozilla/5.0 (");
    if (Platform.isLinux()) {
      sb.append("Linux; ");
    }
    if (Platform.isOSX()) {
      sb.append("Mac OSX; ");
    }
    if (Platform.isWindows()) {
      sb.append("Windows; ");
    }
    sb.append("NorravioApp-Java-");
    sb.append(ConfigManager.instance().getVersion());
    sb.append(")");
    USER_AGENT = sb.toString();
  }

  /**
   * UNKNOWN is separate from ONLINE so that isOnline reports true before any request, while the
   * first valid response still counts as a move into ONLINE.
   */
  private enum NetworkState {
    UNKNOWN,
    OFFLINE,
    ONLINE
  }

  private static final AtomicReference<NetworkState> isOnline_ = new AtomicReference<NetworkState>(
      NetworkState.UNKNOWN);

  /**
   * Starts as a direct connection, so requests sent before initProxyFromDB bypass any configured
   * proxy.
   */
  private static final AtomicReference<Proxy> proxy_ = new AtomicReference<Proxy>(Proxy.NO_PROXY);
  private static final AtomicReference<ProxySetting> proxySetting_ = new AtomicReference<ProxySetting>(
      null);

  /**
   * Answers only proxy challenges; a challenge from the origin server gets null, so the proxy
   * credentials are never offered to it.
   */
  private static final class ProxyAuthenticator extends Authenticator {
    private String user_;
    private String password_;

    public ProxyAuthenticator(String user, String password) {
      this.user_ = user;
      this.password_ = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
      if (getRequestorType() != RequestorType.PROXY) {
        return null;
      }
      return new PasswordAuthentication(user_, password_.toCharArray());
    }
  }

  /**
   * Replaces proxy_ and proxySetting_ in two separate steps, and checkState throws
   * IllegalStateException if stored credentials are empty. With NoProxy the default Authenticator
   * is left unchanged.
   */
  public static void initProxyFromDB() {
    ProxySetting proxySetting = ProxySetting.loadFromDB();
    proxy_.set(proxySetting.createWebProxy());
    proxySetting_.set(proxySetting);

    if (proxySetting.getType() != ProxySetting.ProxyType.NoProxy) {
      logger_.info("proxy enabled");
      if (proxySetting.hasCredential()) {
        String username = proxySetting.getUserName();
        String password = proxySetting.getPassword();
        Preconditions.checkState(username.length() > 0);
        Preconditions.checkState(password.length() > 0);
        Authenticator.setDefault(new ProxyAuthenticator(username, password));
      } else {
        Authenticator.setDefault(null);
      }
    } else {
      logger_.info("proxy disabled");
    }
  }

  /**
   * Static initialization
   */
  static {
    // setFollowRedirects is JVM-wide, so 3xx responses reach sendHttpRequest as ordinary non-error
    // responses instead of being followed.
    HttpURLConnection.setFollowRedirects(false);
  }

  /**
   * A failure reading the request's own body stream becomes a FatalException, not a
   * ConnectionException, so local read errors do not mark the network offline.
   */
  private static int readSilently(InputStream is, byte[] buf, int offset, int len) {
    try {
      return is.read(buf, offset, len);
    } catch (IOException e) {
      throw new FatalException("Can not read from stream", e);
    }
  }

  /**
   * Read the whole response body and parse it as json
   * 
   * @param is
   * @param clazz
   * @return
   */
  public static <T> T retrieveJsonString(HttpInputStream is, Class<T> clazz) {
    // The content type is checked before reading; on a mismatch the whole body goes into the
    // exception message and the stream is consumed.
    checkContentTypeIsJson(is);
    String js = retrieveAsString(is);
    try {
      ObjectMapper mapper = ObjectMapperFactory.instance().get();
      return mapper.readValue(js, clazz);
    } catch (IOException e) {
      throw new ServerException("The json string returned by the server can not be parsed " + js, e);
    }
  }

  public static <T> T retrieveJsonString(HttpInputStream is, TypeReference<T> typeRef) {
    checkContentTypeIsJson(is);
    String js = retrieveAsString(is);
    try {
      ObjectMapper mapper = ObjectMapperFactory.instance().get();
      return mapper.readValue(js, typeRef);
    } catch (IOException e) {
      throw new ServerException("The json string returned by the server can not be parsed " + js, e);
    }
  }

  /**
   * Check the content type is json, throw exception if it is not true
   * 
   * @param is
   */
  public static void checkContentTypeIsJson(HttpInputStream is) {
    checkContentType(is, CONTENT_TYPE_JSON);
  }

  /**
   * Check the content type is text, throw exception if it is not true
   * 
   * @param is
   */
  public static void checkContentTypeIsText(HttpInputStream is) {
    checkContentType(is, CONTENT_TYPE_TEXT);
  }

  /**
   * A missing content type becomes the empty string, which fails every prefix test, so a response
   * without the header is always rejected.
   */
  private static void checkContentType(HttpInputStream is, String contentType) {
    String type = is.getContentType();
    type = Strings.nullToEmpty(type);
    if (!type.startsWith(contentType)) {
      throw new ConnectionException("json response content type error: " + type + ", "
          + retrieveAsString(is));
    }
  }

  /**
   * Reads to end of stream; an IOException here goes through buildConnectionException and so marks
   * the network OFFLINE.
   */
  private static String retrieveAsString(InputStream is) {
    try {
      byte[] bytes = ByteStreams.toByteArray(is);
      return StringUtils.utf8BytesToString(bytes);
    } catch (IOException e) {
      throw buildConnectionException(e);
    }
  }

  /**
   * Send a request to the norravio server. if the return value is not null, is will NOT be
   * closed.You should manually close it. Users are responsible to check the http response code
   * 
   * @param request
   * @return
   */
  public static HttpInputStream sendHttpRequest(NorravioRequest request) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Send norravio request: " + request);
    }

    HttpURLConnection conn;
    try {
      URL url = request.getURL();
      // openConnection does not contact the server yet, so an IOException at this stage is treated
      // as fatal rather than as a connection failure.
      conn = (HttpURLConnection) url.openConnection(proxy_.get());
      conn.setRequestProperty("User-Agent", USER_AGENT);
      conn.setDoInput(true);
      conn.setAllowUserInteraction(false);
      conn.setUseCaches(false);

      conn.setRequestMethod(request.getMethod());
    } catch (IOException e) {
      throw new FatalException("Unexpected IOException before the connection is established", e);
    }

    conn.setRequestProperty("Accept-Language", BasicUtils.LangCode);
    if (request.getContentEncoding() != null) {
      if (logger_.isTraceEnabled()) {
        logger_.trace("Compress the data by " + request.getContentEncoding());
      }
      conn.setRequestProperty("Content-Encoding", request.getContentEncoding());

    }
    if (request.getAcceptEncoding() != null) {
      conn.setRequestProperty("Accept-Encoding", request.getAcceptEncoding());
    }

    if (request.getAuthorizeHeader() != null) {
      conn.setRequestProperty("Authorization", request.getAuthorizeHeader());
    }

    // Timeouts are set only when positive; zero or negative leaves the connection defaults.
    // checkedCast throws IllegalArgumentException for values beyond int range.
    if (request.getReadTimeout() > 0) {
      conn.setReadTimeout(Ints.checkedCast(request.getReadTimeout()));
    }

    if (request.getConnectTimeout() > 0) {
      conn.setConnectTimeout(Ints.checkedCast(request.getConnectTimeout()));
    }

    // Only an exact "POST" sends a body; every other method connects with output disabled.
    if (request.getMethod().equals("POST")) {
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", request.getContentType());

      assert request.getEntity() != null || request.getStream() != null;
      OutputStream os = null;
      try {
        // A streamed body uses fixed-length mode so the connection sends it without buffering it
        // all, which means exactly getContentLength bytes must then be written. A byte array body
        // is left for the connection to buffer and measure.
        if (request.getStream() != null) {
          int toRead = Ints.checkedCast(request.getContentLength());
          conn.setFixedLengthStreamingMode(toRead);
        }
        conn.connect();
        os = conn.getOutputStream();
        if (request.getEntity() != null) { /* The body is a byte array */
          os.write(request.getEntity());
        } else { /* The body is from a stream */
          int toRead = Ints.checkedCast(request.getContentLength());;
          byte[] buf = new byte[4096];
          InputStream is = request.getStream();
          // Copies in chunks of at most 4096 bytes: a length of 10000 reads 4096, 4096, then 1808,
          // ending at zero. An early end of stream throws FatalException.
          while (toRead > 0) {
            int n = readSilently(is, buf, 0, Math.min(buf.length, toRead));
            if (n < 0) {
              throw new FatalException(String.format(
                  "The advertised size is %d but there are %d bytes can not be read", toRead, n));
            }
            os.write(buf, 0, n);
            toRead -= n;
          }
          assert toRead == 0 : toRead + " bytes left";
        }
      } catch (IOException e) {
        throw buildConnectionException(e);
      } finally {
        // The output stream is closed after the body is written and before the response is read.
        IOUtils.closeQuietly(os);
      }
    } else { /* other request */
      conn.setDoOutput(false);
      try {
        conn.connect();
      } catch (IOException e) {
        throw buildConnectionException(e);
      }
    }

    // Unless the method reaches the return, the stream is closed on every exit, including the
    // RequestException thrown for error codes; on success the caller owns it.
    boolean bSucceed = false;
    HttpInputStream is = null;
    try {
      is = new HttpInputStream(conn);
      // Response codes of 400 and above are turned into a RequestException
      int rspCode = is.getResponseCode();
      // getResponseCode gives -1 when the reply is not valid HTTP.
      if (rspCode == -1)
        throw new ConnectionException("The server returns a not valid response code "+rspCode);
      // Any valid response, even an error code, proves the server is reachable and so marks the
      // network ONLINE.
      switchOnlineState(NetworkState.ONLINE);
      if (rspCode >= 400) {
        String contentType = is.getContentType();
        contentType = Strings.nullToEmpty(contentType);
        RequestException ex;
        // Error details come from the body by content type: JSON is parsed as ErrorDetail; plain
        // text gives "InternalError" for 500 and above, else "IllegalArgument", so a text 404
        // becomes IllegalArgument with the body as message; anything else gets a generic message.
        if (contentType.startsWith(CONTENT_TYPE_JSON)) {
          ex = new RequestException(rspCode, retrieveJsonString(is, ErrorDetail.class));
        } else if (contentType.startsWith(CONTENT_TYPE_TEXT)) {
          String error = rspCode >= 500 ? "InternalError" : "IllegalArgument";
          ex = new RequestException(rspCode, new ErrorDetail(error, retrieveAsString(is), null));
        } else {
          ex =
              new RequestException(rspCode, new ErrorDetail("InternalError", "the response code is "
                  + rspCode, null));
        }
        if (logger_.isDebugEnabled()) {
          logger_.debug("Receive error message " + ex);
        }
        throw ex;
      }
      bSucceed = true;
      return is;
    } finally {
      if (!bSucceed) {
        IOUtils.closeQuietly(is);
      }
    }
  }

  /**
   * Check network status. In fact, this method does not do checking once. It returns the state
   * recorded by the last request or connection failure.
   */
  public static boolean isOnline() {
    // True for both UNKNOWN and ONLINE; only a recorded connection failure makes it false.
    return isOnline_.get() != NetworkState.OFFLINE;
  }

  /**
   * getAndSet makes the probe fire only on a move from UNKNOWN or OFFLINE into ONLINE, not on
   * every successful response.
   */
  private static void switchOnlineState(NetworkState newState) {
    NetworkState oldValue = isOnline_.getAndSet(newState);
    if (oldValue != NetworkState.ONLINE && newState == NetworkState.ONLINE) {
      EndPointMgr.instance().probeMinLatencyEp();
    }
  }

  /**
   * ensure remote server return expected status code else throw {@link ServerException}
   * 
   * @param expected
   * @param statusCode
   * @param request
   * @throws ServerException
   */
  public static void confirmStatusCode(int expected, int statusCode, NorravioRequest request)
      throws ServerException {
    if (statusCode != expected) { /* not OK */
      throw new ServerException("After sending an request " + request
          + " server gave a response with return code: " + statusCode);
    }
  }

  /**
   * Returns the exception for the caller to throw; marking the network OFFLINE is its side effect.
   */
  public static ConnectionException buildConnectionException(IOException e) {
    switchOnlineState(NetworkState.OFFLINE);
    if (logger_.isDebugEnabled()) {
      logger_.debug("Connection exception", e);
    }
    return new ConnectionException(e);
  }

  /**
   * Opens a TCP socket to the server, or to the proxy when one is set, and reports the local
   * address the operating system chose. For "host:8443" the port is 8443; for "host" it is 443
   * with https and 80 otherwise. A non-numeric proxy port throws NumberFormatException.
   */
  public static InetAddress getLocalIP(EndPointMgr.EpServerInfo server) throws ConnectionException {
    Preconditions.checkNotNull(server.getHostName());

    URI hostAndPort = URI.create("//" + server.getHostName()); // "host" or "host:port"
    String remoteServer = hostAndPort.getHost();
    int remotePort = hostAndPort.getPort() != -1 ? hostAndPort.getPort()
        : server.getProtoScheme().equals("https") ? 443 : 80;
    Socket socket = null;

    ProxySetting proxySetting = proxySetting_.get();
    if (proxySetting.getType() != ProxySetting.ProxyType.NoProxy) {
      remoteServer = proxySetting.getAddress();
      remotePort = Integer.parseInt(proxySetting.getPort());
    }

    try {
      socket = new Socket(remoteServer, remotePort);
      InetAddress addr = socket.getLocalAddress();
      // Rebuilds the address from its raw bytes, giving an InetAddress with no host name attached.
      return InetAddress.getByAddress(addr.getAddress());
    } catch (IOException e) {
      throw buildConnectionException(e);
    } finally {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {}
      }
    }
  }

  
  /**
   * A wrapper class for {@link HttpURLConnection}
   */
  public static final class HttpInputStream extends InputStream {
    private final HttpURLConnection conn_;
    private InputStream is_;
    private int rspCode_;

    protected HttpInputStream(HttpURLConnection conn) {
      conn_ = conn;
      try {
        rspCode_ = conn.getResponseCode();
        if (rspCode_ >= 400) {
          is_ = conn.getErrorStream();
        } else {
          is_ = conn.getInputStream();
        }
      } catch (IOException e) {
        InputStream es = null;
        try {
          // Draining and closing the error stream lets HttpURLConnection reuse the underlying
          // keep-alive connection.
          es = conn_.getErrorStream(); /* When IOException is raised, we should consume the error. */
          if (es != null) {
            ByteStreams.copy(es, new NullOutputStream());
          }
        } catch (IOException e1) {
        } finally {
          IOUtils.closeQuietly(es);
        }
        throw buildConnectionException(e);
      }
    }

    @Override
    public void close() {
      // Closes only the body stream; the connection itself is not disconnected.
      IOUtils.closeQuietly(is_);
    }

    @Override
    public int read() {
      try {
        return is_.read();
      } catch (IOException e) {
        throw buildConnectionException(e);
      }
    }

    @Override
    public int read(byte[] b, int off, int len) {
      try {
        return is_.read(b, off, len);
      } catch (IOException e) {
        throw buildConnectionException(e);
      }
    }

    @Override
    public int read(byte[] b) {
      // Delegates to the three-argument read so IOException conversion happens in one place.
      return read(b, 0, b.length);
    }

    public int getResponseCode() {
      return rspCode_;
    }

    public String getHeaderField(String name) {
      return conn_.getHeaderField(name);
    }

    public String getContentType() {
      return is_ == null ? null : conn_.getContentType(); // no body kept (a 401 to a streamed upload)
    }

    public String getContentEncoding() {
      return conn_.getContentEncoding();
    }
  }

  /**
   * Succeeds only on 204 No Content; any other code that reaches here, even 200, throws
   * ServerException. The stream is always closed.
   */
  public static void sendNoResponseEntityRequest(NorravioRequest request)
      throws ConnectionException, RequestException, ServerException {
    NorravioNetManager.HttpInputStream is = null;
    try {
      is = sendHttpRequest(request);
      int rspCode = is.getResponseCode();
      confirmStatusCode(HttpURLConnection.HTTP_NO_CONTENT, rspCode, request);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }
}
