/*
 * Starts an in-process HTTP server on a loopback port the OS picks, with one canned answer per
 * path, and sends requests to it through NorravioNetManager.sendHttpRequest. The send helper
 * builds a URL to that server and hands back the RequestException the call throws, so each test
 * checks how a refusal is turned into status, error code, payload and message. The /challenge
 * handler answers 401 with a Basic challenge and stores whatever Authorization header it got in a
 * static field that the proxy test reads afterwards. The proxy test points the saved proxy setting
 * at the same server and restores an empty setting when it ends.
 */
package norravio.client.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import norravio.client.Standin;
import norravio.client.common.ProxySetting;
import norravio.client.common.StringUtils;
import norravio.client.connection.NorravioNetManager.HttpInputStream;
import norravio.client.helper.ReflectionUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A refusal of the server reaches the caller as a RequestException with its code and payload; an enterprise server
 * named as host:port is reached on that port; the proxy's credentials go to the proxy alone.
 */
public class NorravioNetManagerTest {
  /**
   * Created and started once for the class and shared by every test; its port is read back from
   * getAddress whenever a URL is built.
   */
  private static HttpServer server_;
  /**
   * Written on the server's handler thread and read on the test thread, hence volatile; null means
   * the challenged request carried no Authorization header.
   */
  private static volatile String challengedWith_;

  @BeforeClass
  public static void startServer() throws IOException {
    Standin.start(); // user data, where the proxy settings are kept
    // Port 0 lets the OS pick a free port, and a backlog of 0 leaves the queue length to the
    // system default.
    server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server_.createContext("/challenge", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        challengedWith_ = exchange.getRequestHeaders().getFirst("Authorization");
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"server\"");
        // A length of -1 sends the 401 with no body at all.
        exchange.sendResponseHeaders(401, -1);
        exchange.close();
      }
    });
    // The payload field holds JSON escaped inside a string; the test expects it back unescaped as
    // {"owner":"bob"}.
    answer("/json", 409, "application/json",
        "{\"errorCode\":\"AccountExpired\",\"detailMsg\":\"expired\",\"payload\":\"{\\\"owner\\\":\\\"bob\\\"}\"}");
    answer("/unauthorized", 401, "application/json", "{\"errorCode\":\"UnAuthorized\"}");
    // A plain-text error body, unlike the JSON ones, must come back with the code InternalError
    // and the body itself as the message.
    answer("/text", 503, "text/plain", "try later");
    // The path the enterprise configuration request goes to; a 200 here lets that test check it
    // reached this port.
    answer("/cmd/getEtpConfV1", 200, "application/json", "{}");
    server_.start();
  }

  /**
   * Encodes the body once as UTF-8 and registers a handler that sends the status, the content type
   * and the exact byte length before the body.
   */
  private static void answer(String path, final int status, final String type, String body) {
    final byte[] bytes = StringUtils.stringToUTF8Bytes(body);
    server_.createContext(path, new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
          os.write(bytes);
        }
      }
    });
  }

  @AfterClass
  public static void stopServer() {
    server_.stop(0);
  }

  private static RequestException send(String path) {
    String url = "http://127.0.0.1:" + server_.getAddress().getPort() + path;
    try {
      NorravioNetManager.sendHttpRequest(NorravioRequest.makeGetWebEditInfoRequest(url));
    } catch (RequestException e) {
      return e;
    }
    fail("no RequestException for " + path);
    // fail always throws, so this return is never reached; it only satisfies the method's return
    // type.
    return null;
  }

  @Test
  public void errorAnswersBecomeRequestExceptions() {
    RequestException json = send("/json");
    assertEquals(409, json.getHttpStatus());
    assertEquals("AccountExpired", json.getErrorCode());
    assertEquals("{\"owner\":\"bob\"}", json.getPayload());
    // 409 must count as neither unauthorized nor an internal error.
    assertFalse(json.isUnauthorized() || json.isInternalError());

    RequestException unauthorized = send("/unauthorized");
    assertTrue(unauthorized.isUnauthorized());
    assertEquals("UnAuthorized", unauthorized.getErrorCode());

    RequestException text = send("/text");
    assertTrue(text.isInternalError());
    assertEquals("InternalError", text.getErrorCode());
    assertEquals("try later", text.getMessage());
  }

  @Test
  public void anEnterpriseServerNamedWithItsPortIsReached() throws Exception {
    String server = "127.0.0.1:" + server_.getAddress().getPort(); // as the enterprise sign-in page offers it
    EndPointMgr.EndPoint ep = EndPointMgr.EndPoint.parseEnterpriseServerAddress(server);
    // appServer_ is private, so it is read by reflection; the host name must keep the ":port" part
    // instead of dropping it.
    assertEquals(server, ((EndPointMgr.EpServerInfo) ReflectionUtils.getFieldValue(ep, "appServer_")).getHostName());
    NorravioRequest request = NorravioRequest.makeGetEtpConfRequest(server, false);
    try (HttpInputStream is = NorravioNetManager.sendHttpRequest(request)) {
      assertEquals(200, is.getResponseCode());
    }
  }

  @Test
  public void aServerAskingForALoginIsNotGivenTheProxyCredentials() {
    // the test server is the proxy too, and answers as a server that asks for a login
    new ProxySetting(ProxySetting.ProxyType.HttpProxy, "127.0.0.1", String.valueOf(server_.getAddress().getPort()),
        true, "proxyuser", "proxypassword").saveProxySetting();
    // Reloads the proxy from the setting just saved, so the next request goes through the test
    // server as its proxy.
    NorravioNetManager.initProxyFromDB();
    try {
      assertEquals(401, send("/challenge").getHttpStatus());
      assertNull("the proxy credentials went to the server", challengedWith_);
    } finally {
      // Runs even when an assertion fails, so later tests do not send their requests through this
      // proxy.
      new ProxySetting().saveProxySetting();
      NorravioNetManager.initProxyFromDB();
    }
  }
}
