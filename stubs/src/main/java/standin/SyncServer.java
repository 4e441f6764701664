// Stand-in for the Norravio cloud sync service (app server and comet server on one port) on the JDK's HTTP server,
// a free unpaid account per user. Usage: java standin.SyncServer <data folder> <port>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import org.codehaus.jackson.JsonNode;

import standin.Model.Acl;
import standin.Model.Link;
import standin.Model.Sandbox;
import standin.Model.User;

public final class SyncServer {
  static final long FREE_STORAGE = Long.getLong("standin.freeStorage", 1L << 30), // bytes; a run may lower them
      FREE_UP = Long.getLong("standin.freeUp", 1L << 30), FREE_DOWN = 3L << 30; // traffic a month
  // the second factor every sign-in needs: sms, wechat, authenticator, setup (then authenticator); none by default
  static final String SECOND_FACTOR = System.getProperty("standin.secondFactor", "");
  static final boolean CUSTOM_AUTH = Boolean.getBoolean("standin.useCustomAuth"); // account names need not be e-mails
  static final int PREVIEW = 1, READ = 2, WRITE = 4, MANAGE = 8;
  private static final int[] PERM_TO_CAPS = { 0, 3, 4, 7, 15, 1 }; // SandboxPermission ids 0..5
  private static final long POLL_HOLD_MS = 60_000;

  interface Handler {
    /** Runs under the model's lock and answers; a returned Runnable then answers outside the lock. */
    Runnable handle(Req r) throws Exception;
  }

  private record Route(boolean auth, boolean spool, Handler handler) {}

  private record Peer(byte[] publicIP, byte[] localIP, long ts) {}

  static final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;
    final String code, payload;

    Fail(int status, String code, String message) {
      this(status, code, message, null);
    }

    Fail(int status, String code, String message, String payload) {
      super(message);
      this.status = status;
      this.code = code;
      this.payload = payload;
    }
  }

  static final class Req {
    final HttpExchange ex;
    final Map<String, String> q = new HashMap<String, String>();
    String account, user, machine; // user: the account as the client names itself
    byte[] body;
    File spooled;

    Req(HttpExchange ex) {
      this.ex = ex;
      String raw = ex.getRequestURI().getRawQuery();
      for (String kv : raw == null ? new String[0] : raw.split("&")) {
        int eq = kv.indexOf('=');
        q.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
      }
    }

    String q(String key) {
      String v = q.get(key);
      if (v == null) {
        throw new Fail(400, "IllegalArgument", "missing parameter " + key);
      }
      return v;
    }

    JsonNode json() throws IOException {
      return Model.JSON.readTree(new String(body, StandardCharsets.UTF_8));
    }

    String header(String name) {
      return ex.getRequestHeaders().getFirst(name);
    }

    /** "host:port" this request was sent to; also the comet address. */
    String host() {
      String h = header("Host");
      return h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    void send(int status, String type, byte[] data, String... headers) throws IOException {
      for (int i = 0; i < headers.length; i += 2) {
        ex.getResponseHeaders().set(headers[i], headers[i + 1]);
      }
      if (type != null) {
        ex.getResponseHeaders().set("Content-Type", type);
      }
      ex.sendResponseHeaders(status, data == null || data.length == 0 ? -1 : data.length); // 0 would mean chunked
      if (data != null) {
        ex.getResponseBody().write(data);
      }
    }

    Runnable json(Object o) throws IOException {
      send(200, "application/json; charset=UTF-8", Model.JSON.writeValueAsBytes(o));
      return null;
    }

    Runnable lines(List<?> objects, String... headers) throws IOException {
      StringBuilder sb = new StringBuilder();
      for (Object o : objects) {
        sb.append(Model.JSON.writeValueAsString(o)).append('\n');
      }
      send(200, "text/plain; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8), headers);
      return null;
    }

    Runnable status(int status) throws IOException {
      send(status, null, null);
      return null;
    }
  }

  final Model model_;
  private final FileApi files_;
  private final Map<String, Route> routes_ = new HashMap<String, Route>();
  private final Map<String, Map<String, Peer>> peers_ = new HashMap<String, Map<String, Peer>>(); // channel -> machine

  SyncServer(Model model) {
    model_ = model;
    files_ = new FileApi(this);
    route("/cmd/signupV1", false, this::signup);
    route("/cmd/loginV1", false, this::login);
    route("/cmd/sendTfSms", false, this::sendTfSms);
    route("/cmd/getEtpConfV1", false, r -> r.json(map("preferNativeEMailClient",
        Boolean.getBoolean("standin.preferNativeEMailClient"), "speedLimitInBytesPerSeconds",
        Long.getLong("standin.speedLimitInBytesPerSeconds", 0), "useSSL", false, "useCustomAuth", CUSTOM_AUTH,
        "customUid", System.getProperty("standin.customUid"), "maxFileSize", Long.getLong("standin.maxFileSize", 0))));
    route("/setupTwoFactorsAuth", false, this::setupSecondFactor);
    route("/cmd/getUserInfoV2", true, this::userInfo);
    route("/cmd/sendVerifyPhoneMsgV1", true, this::sendVerifyPhoneMsg);
    route("/cmd/verifyPhoneV1", true, this::verifyPhone);
    route("/cmd/createSandboxV1", true, this::createSandbox);
    route("/cmd/updateSandboxV1", true, this::updateSandbox);
    route("/cmd/getSandboxDetailV1", true, this::sandboxDetail);
    route("/cmd/getPathAclBySubAdmin", true, this::pathAcl);
    route("/cmd/updatePathAclBySubAdmin", true, this::updatePathAcl);
    route("/cmd/deleteSandboxV1", true, this::deleteSandbox);
    route("/cmd/getContactsV1", true, this::contacts);
    route("/cmd/browseTeamGroupsV1", true, r -> {
      // Teams are not imitated, so this always fails for every account.
      throw new Fail(404, "NoSuchUser", user(r).account + " is not in a team");
    });
    route("/cmd/pubObjectV1", true, this::publish);
    route("/cmd/getPubObjectV2", true, this::publishedInfo);
    route("/cmd/pubObjectByEmailV1", true, this::publishByEmail);
    route("/cmd/getPubObjectByKey", true, this::publishedByKey);
    route("/static/exe/latestVersion", false, this::latestVersions);
    route("/httpPingV1", false, r -> r.status(204));
    route("/subscribeV2", false, this::subscribe);
    for (String name : new String[] { "storeBlockV1", "storeFullObjectV1", "storeDeltaObjectV1", "storeMMediaV1" }) {
      routes_.put("/cmd/" + name, new Route(true, true, files_::store));
    }
    for (Map.Entry<String, Handler> e : files_.routes().entrySet()) {
      route("/cmd/" + e.getKey(), true, e.getValue());
    }
    for (String name : new String[] { "info", "file", "lock", "unlock" }) { // the URLs a web-edit info names
      routes_.put("/webedit/" + name, new Route(false, true, files_::webEdit));
    }
  }

  private void route(String path, boolean auth, Handler handler) {
    routes_.put(path, new Route(auth, false, handler));
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: standin.SyncServer <data folder> <port>");
      System.exit(2);
    }
    SyncServer server = new SyncServer(new Model(new File(args[0])));
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 64);
    http.createContext("/", server::handle);
    http.setExecutor(Executors.newCachedThreadPool());
    http.start();
    System.out.println("stand-in sync server on http://127.0.0.1:" + args[1] + "/, data in " + args[0]);
  }

  private void handle(HttpExchange ex) {
    String path = ex.getRequestURI().getPath();
    Route route = routes_.get(path.startsWith("/static/exe/") && !path.endsWith("/latestVersion")
        ? "/static/exe/latestVersion" : path);
    Req r = new Req(ex);
    int status = 200;
    try {
      if (route == null) {
        throw new Fail(404, "IllegalArgument", "no such endpoint " + path);
      }
      readBody(r, route.spool());
      Runnable after;
      synchronized (model_) {
        auth(r, route.auth());
        try {
          after = route.handler().handle(r);
        } finally {
          if (model_.dirty_) {
            model_.dirty_ = false;
            model_.save();
            model_.notifyAll();
          }
        }
      }
      if (after != null) {
        after.run();
      }
    } catch (Fail f) {
      status = f.status;
      error(r, f.status, f.code, f.getMessage(), f.payload);
    } catch (Exception e) {
      status = 500;
      e.printStackTrace();
      error(r, 500, "InternalError", String.valueOf(e), null);
    } finally {
      ex.close();
      if (r.spooled != null) {
        r.spooled.delete();
      }
      System.out.println(ex.getRequestMethod() + " " + path + " " + (r.account == null ? "-" : r.account) + " "
          + (status == 200 ? ex.getResponseCode() : status));
    }
  }

  private static void error(Req r, int status, String code, String message, String payload) {
    try {
      r.send(status, "application/json; charset=UTF-8",
          Model.JSON.writeValueAsBytes(map("errorCode", code, "detailMsg", message, "payload", payload)));
    } catch (IOException | RuntimeException e) {
      // the answer was begun already or the client went away
    }
  }

  private void readBody(Req r, boolean spool) throws IOException {
    InputStream in = r.ex.getRequestBody();
    String encoding = r.header("Content-Encoding");
    if ("gzip".equals(encoding)) {
      in = new GZIPInputStream(in);
    } else if ("deflate".equals(encoding)) {
      byte[] raw = in.readAllBytes();
      try {
        in = new ByteArrayInputStream(new InflaterInputStream(new ByteArrayInputStream(raw)).readAllBytes());
      } catch (ZipException e) { // a raw deflate stream without the zlib header
        in = new InflaterInputStream(new ByteArrayInputStream(raw), new Inflater(true));
      }
    }
    if (spool) {
      r.spooled = File.createTempFile("spool", ".tmp", new File(model_.dir_, "uploads"));
      try (OutputStream os = new FileOutputStream(r.spooled)) {
        in.transferTo(os);
      }
    } else {
      r.body = in.readAllBytes();
    }
  }

  /** Authorization: b64(user)-b64(machine):token, checked whenever it is sent. */
  private void auth(Req r, boolean required) {
    String h = r.header("Authorization");
    if (h == null) {
      if (required) {
        throw new Fail(401, "UnAuthorized", "no Authorization header");
      }
      return;
    }
    int dash = h.indexOf('-'), colon = h.indexOf(':', dash + 1);
    try {
      String account = model_.s.tokens.get(h.substring(colon + 1));
      r.user = utf8(b64(h.substring(0, dash)));
      r.machine = utf8(b64(h.substring(dash + 1, colon)));
      if (account != null && account.equalsIgnoreCase(r.user)) {
        r.account = account;
        return;
      }
    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
      // malformed: refused below
    }
    throw new Fail(401, "UnAuthorized", "the token is not valid for this user");
  }

  // ---- accounts

  private Runnable signup(Req r) throws IOException {
    JsonNode b = r.json();
    String account = b.path("userName").getTextValue(), password = b.path("password").getTextValue();
    String nick = b.path("nickName").getTextValue();
    if (account == null || !account.trim().matches(CUSTOM_AUTH ? "\\S+" : "[^@\\s]+@[^@\\s]+") || password == null
        || password.isEmpty()) {
      throw new Fail(400, "IllegalArgument", "an account name and a password are needed");
    }
    account = account.trim().toLowerCase();
    if (model_.s.users.containsKey(account)) {
      throw new Fail(409, "UserExisted", account + " has an account already");
    }
    User u = new User();
    u.account = account;
    u.nick = nick == null || nick.isEmpty() ? account.split("@")[0] : nick;
    u.salt = Model.randomHex(16);
    u.pwHash = passwordHash(u.salt, password);
    u.channel = "u" + Model.randomHex(12);
    u.language = r.header("Accept-Language") == null ? "en" : r.header("Accept-Language");
    model_.s.users.put(account, u);
    newSandbox(account, "", "", new Acl(), true);
    return r.json(map("token", newToken(account)));
  }

  private Runnable login(Req r) throws IOException {
    JsonNode b = r.json();
    User u = checkPassword(b);
    String passcode = b.path("tfPasscode").getTextValue();
    String factor = SECOND_FACTOR.equals("setup") && u.tfSetUp ? "authenticator" : SECOND_FACTOR;
    if (!factor.isEmpty()) {
      if (passcode == null) {
        switch (factor) {
        case "sms":
          throw new Fail(403, "NeedSmsAuthentication", "a text message code is needed",
              Model.JSON.writeValueAsString(map("phone", u.phoneVerified ? u.phone : "")));
        case "wechat":
          throw new Fail(403, "NeedWechatAuthentication", "a WeChat code is needed");
        case "setup":
          String url = "http://" + r.host() + "/setupTwoFactorsAuth?user=" + URLEncoder.encode(u.account, "UTF-8");
          throw new Fail(403, "NeedSetupTwoFactorsAuth", "two-factor sign-in must be set up first",
              Model.JSON.writeValueAsString(map("url", url)));
        default:
          newPasscode(u, "authenticator");
          throw new Fail(403, "NeedTwoFactorsAuthentication", "an authenticator code is needed");
        }
      }
      if (!passcode.equals(u.tfCode)) {
        throw new Fail(403, "TwoFactorsAuthenticationFailed", "wrong passcode",
            String.valueOf(System.currentTimeMillis())); // the server's time, for a clock that is off
      }
      u.tfCode = null; // used once; newToken saves
    }
    return r.json(map("token", newToken(u.account), "userName", u.account));
  }

  private Runnable sendTfSms(Req r) throws IOException {
    newPasscode(checkPassword(r.json()), SECOND_FACTOR);
    return r.status(200);
  }

  private void newPasscode(User u, String factor) {
    u.tfCode = String.format("%06d", Model.RANDOM.nextInt(1_000_000));
    touch();
    // The passcode only appears on this console; no text message or app notification is sent.
    System.out.println(factor + " passcode for " + u.account + ": " + u.tfCode);
  }

  /** The page that NeedSetupTwoFactorsAuth names: sets up the authenticator, whose codes the console then shows. */
  private Runnable setupSecondFactor(Req r) throws IOException {
    User u = model_.s.users.get(r.q("user"));
    if (u == null) {
      throw new Fail(404, "NoSuchUser", r.q("user") + " has no account");
    }
    u.tfSetUp = true;
    touch();
    r.send(200, "text/plain; charset=UTF-8", ("Two-factor sign-in is set up for " + u.account
        + ": sign in again with the passcode printed on the stand-in's console.\n").getBytes(StandardCharsets.UTF_8));
    return null;
  }

  private User checkPassword(JsonNode b) {
    User u = model_.s.users.get(utf8(b64(b.path("userName").getTextValue())).trim().toLowerCase());
    if (u == null || !u.pwHash.equals(passwordHash(u.salt, utf8(b64(b.path("password").getTextValue()))))) {
      throw new Fail(403, "AuthenticationFailed", "wrong e-mail or password");
    }
    return u;
  }

  private static String passwordHash(String salt, String password) {
    MessageDigest sha = Model.sha256();
    sha.update((salt + password).getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(sha.digest());
  }

  private String newToken(String account) {
    String token = Model.randomHex(24);
    model_.s.tokens.put(token, account);
    touch();
    return token;
  }

  private Runnable userInfo(Req r) throws IOException {
    User u = user(r);
    traffic(u);
    List<Object> sandboxes = new ArrayList<Object>();
    for (Sandbox sb : model_.s.sandboxes.values()) {
      if (isMember(sb, u.account)) {
        sandboxes.add(sandboxInfo(sb, u.account));
      }
    }
    // The paid, team and remote-wipe flags are fixed here whatever the account, so every user
    // looks like an unpaid one outside any team.
    return r.json(map("nickName", u.nick, "userChannel", u.channel, "isPaidUser", false,
        "accountExpireLeftTime", 0, "usedUpRate", u.upBytes, "freeUpRate", Math.max(0, FREE_UP - u.upBytes),
        "usedDownRate", u.downBytes, "freeDownRate", Math.max(0, FREE_DOWN - u.downBytes),
        "usedStorageSize", usedStorage(u.account), "totalStorageSize", FREE_STORAGE, "cometSubServer", r.host(),
        "language", u.language, "cometUseHttps", false, "altEps", List.of(), "sandboxes", sandboxes,
        "phoneVerified", u.phoneVerified, "isInTeam", false, "forcePasscode", false, "shareOutOfTeam", true,
        "freeTrialTeam", false, "remoteWipe", false));
  }

  private Runnable sendVerifyPhoneMsg(Req r) throws IOException {
    User u = user(r);
    String phone = r.json().path("phone").getTextValue();
    if (phone == null || !phone.matches("\\+?[0-9]{5,20}")) {
      throw new Fail(400, "IllegalArgument", "not a phone number: " + phone);
    }
    if (!phone.startsWith("+86")) { // every account here is free: text messages abroad are for paid ones
      throw new Fail(403, "DisabledForFreeUser", "international text messages are for paid accounts");
    }
    u.pendingPhone = phone;
    u.phoneCode = String.format("%06d", Model.RANDOM.nextInt(1_000_000));
    touch();
    // The code is only printed; no text message is sent to the phone.
    System.out.println("sms to " + phone + ": verification code " + u.phoneCode);
    return r.status(204);
  }

  private Runnable verifyPhone(Req r) throws IOException {
    User u = user(r);
    JsonNode b = r.json();
    if (u.phoneCode == null || !b.path("phone").asText().equals(u.pendingPhone)
        || !b.path("code").asText().equals(u.phoneCode)) {
      throw new Fail(400, "IllegalArgument", "wrong verification code");
    }
    u.phone = u.pendingPhone;
    u.phoneVerified = true;
    u.phoneCode = u.pendingPhone = null;
    bump(u.account);
    return r.status(204);
  }

  // ---- sync folders and their ACLs

  private Sandbox newSandbox(String owner, String name, String desc, Acl acl, boolean isDefault) {
    Sandbox sb = new Sandbox();
    sb.id = ++model_.s.lastSandboxId;
    sb.magic = Model.RANDOM.nextLong();
    sb.owner = owner;
    sb.name = name;
    sb.desc = desc;
    sb.acl = acl;
    sb.isDefault = isDefault;
    sb.channel = "s" + Model.randomHex(12);
    sb.cipher = new byte[32];
    Model.RANDOM.nextBytes(sb.cipher);
    model_.s.sandboxes.put(sb.id, sb);
    bumpMembers(sb);
    return sb;
  }

  Map<String, Object> sandboxInfo(Sandbox sb, String account) {
    List<Object> pathPerms = new ArrayList<Object>();
    for (Map.Entry<String, Acl> e : sb.pathAcls.descendingMap().entrySet()) { // the client takes the first that covers
      if (!sb.owner.equals(account) && e.getValue().users.containsKey(account)) {
        pathPerms.add(map("path", e.getKey(), "caps", capsOf(e.getValue().users.get(account))));
      }
    }
    pathPerms.add(map("path", "/", "caps", caps(sb, account, "/")));
    boolean owner = sb.owner.equals(account);
    return map("permission", owner ? 4 : sb.acl.users.getOrDefault(account, 0), "caps", caps(sb, account, "/"),
        "exclusiveUser", sb.acl.users.isEmpty() && sb.acl.groups.isEmpty(),
        "lanSyncCipher", sb.cipher, "channelId", sb.channel, "sandboxId", sb.id,
        "magic", sb.magic, "isDefault", sb.isDefault && owner, "isOwner", owner, "owner", sb.owner,
        "ownerNick", nick(sb.owner), "name", sb.name, "desc", sb.desc, "usedSpace", files_.usedSpace(sb),
        "pathPerms", pathPerms, "doNotSync", false);
  }

  private Runnable createSandbox(Req r) throws IOException {
    JsonNode b = r.json();
    String name = b.path("name").getTextValue();
    if (name == null || name.trim().isEmpty()) {
      throw new Fail(400, "IllegalArgument", "a sync folder needs a name");
    }
    Sandbox sb = newSandbox(r.account, name, b.path("desc").asText(), acl(b.get("acl")), false);
    return r.json(sandboxInfo(sb, r.account));
  }

  private Runnable updateSandbox(Req r) throws IOException {
    Sandbox sb = sandbox(r);
    need(sb, r.account, "/", MANAGE);
    JsonNode b = r.json();
    String aclPath = b.path("aclPath").getTextValue();
    bumpMembers(sb);
    if (aclPath != null && !aclPath.equals("/")) {
      sb.pathAcls.put(aclPath, acl(b.get("acl")));
    } else if (b.get("acl") != null && !b.get("acl").isNull()) {
      sb.acl = acl(b.get("acl"));
    }
    sb.name = b.path("name").isTextual() ? b.path("name").getTextValue() : sb.name;
    sb.desc = b.path("desc").isTextual() ? b.path("desc").getTextValue() : sb.desc;
    bumpMembers(sb);
    return r.json(sandboxInfo(sb, r.account));
  }

  private Runnable sandboxDetail(Req r) throws IOException {
    Sandbox sb = sandbox(r);
    Map<String, Object> info = sandboxInfo(sb, r.account);
    List<Object> pathAcls = new ArrayList<Object>();
    if (!sb.pathAcls.containsKey("/")) { // the folder's own ACL is the one on its root
      pathAcls.add(map("path", "/", "acl", withNicks(sb.acl)));
    }
    for (Map.Entry<String, Acl> e : sb.pathAcls.entrySet()) {
      pathAcls.add(map("path", e.getKey(), "acl", withNicks(e.getValue())));
    }
    return r.json(map("name", sb.name, "desc", sb.desc, "owner", sb.owner, "permission", info.get("permission"),
        "isDefault", info.get("isDefault"), "isOwner", info.get("isOwner"), "acl", withNicks(sb.acl),
        "pathAcls", pathAcls));
  }

  private Runnable pathAcl(Req r) throws IOException {
    Sandbox sb = sandbox(r);
    String path = r.q("path");
    need(sb, r.account, path, MANAGE);
    Acl acl = sb.acl;
    for (Map.Entry<String, Acl> e : sb.pathAcls.entrySet()) {
      if (covers(e.getKey(), path)) {
        acl = e.getValue(); // the deepest one is met last
      }
    }
    return r.json(map("isInherit", !sb.pathAcls.containsKey(path), "acl", withNicks(acl)));
  }

  private Runnable updatePathAcl(Req r) throws IOException {
    Sandbox sb = sandbox(r);
    JsonNode b = r.json();
    String path = b.path("aclPath").asText();
    need(sb, r.account, path, MANAGE);
    bumpMembers(sb);
    sb.pathAcls.put(path, acl(b.get("acl")));
    bumpMembers(sb);
    return r.status(200);
  }

  private Runnable deleteSandbox(Req r) throws IOException {
    Sandbox sb = sandbox(r);
    bumpMembers(sb);
    if (sb.owner.equals(r.account) && !sb.isDefault) {
      model_.s.sandboxes.remove(sb.id);
      model_.s.links.values().removeIf(l -> l.sndId == sb.id);
    } else if (!sb.owner.equals(r.account) && sb.acl.users.remove(r.account) != null) {
      for (Acl acl : sb.pathAcls.values()) {
        acl.users.remove(r.account);
      }
    } else {
      throw new Fail(403, "SandboxAccessDenied", "this sync folder cannot be deleted by " + r.account);
    }
    return r.status(200);
  }

  /** An ACL from the client; accounts are kept in lower case like the users' own. */
  private static Acl acl(JsonNode node) throws IOException {
    Acl acl = node == null || node.isNull() ? new Acl() : Model.JSON.treeToValue(node, Acl.class);
    LinkedHashMap<String, Integer> users = new LinkedHashMap<String, Integer>();
    acl.users.forEach((account, perm) -> users.put(account.trim().toLowerCase(), perm));
    acl.users = users;
    return acl;
  }

  private Acl withNicks(Acl acl) {
    acl.userNicks.clear();
    for (String account : acl.users.keySet()) {
      acl.userNicks.put(account, nick(account));
    }
    return acl;
  }

  Sandbox sandbox(Req r) {
    Sandbox sb = model_.s.sandboxes.get(Long.parseUnsignedLong(r.q("sndId"), 16));
    if (sb == null || sb.magic != Long.parseUnsignedLong(r.q("sndMagic"), 16) || !isMember(sb, r.account)) {
      throw new Fail(403, "SandboxAccessDenied", "no such sync folder for " + r.account);
    }
    return sb;
  }

  static boolean isMember(Sandbox sb, String account) {
    return sb.owner.equals(account) || sb.acl.users.containsKey(account);
  }

  /** The caps of account on path: the owner has all, else the deepest path ACL naming the account, else the folder's. */
  static int caps(Sandbox sb, String account, String path) {
    if (sb.owner.equals(account)) {
      return PREVIEW | READ | WRITE | MANAGE;
    }
    Integer perm = sb.acl.users.get(account);
    for (Map.Entry<String, Acl> e : sb.pathAcls.entrySet()) {
      if (covers(e.getKey(), path) && e.getValue().users.containsKey(account)) {
        perm = e.getValue().users.get(account);
      }
    }
    return perm == null ? 0 : capsOf(perm);
  }

  private static int capsOf(int perm) {
    return perm >= 0 && perm < PERM_TO_CAPS.length ? PERM_TO_CAPS[perm] : 0;
  }

  static void need(Sandbox sb, String account, String path, int cap) {
    if ((caps(sb, account, path) & cap) == 0) {
      throw new Fail(403, "SandboxAccessDenied", account + " may not do that on " + path);
    }
  }

  static boolean covers(String dir, String path) {
    return dir.equals("/") || path.equals(dir) || path.startsWith(dir + "/");
  }

  /** The folder list, rights or shares of these users changed: their user channel says so. */
  private void bumpMembers(Sandbox sb) {
    bump(sb.owner);
    sb.acl.users.keySet().forEach(this::bump);
    sb.pathAcls.values().forEach(acl -> acl.users.keySet().forEach(this::bump));
  }

  private void bump(String account) {
    User u = model_.s.users.get(account);
    if (u != null) {
      u.infoRev++;
    }
    touch();
  }

  void touch() {
    model_.dirty_ = true;
  }

  User user(Req r) {
    return model_.s.users.get(r.account);
  }

  String nick(String account) {
    User u = model_.s.users.get(account);
    return u == null ? "" : u.nick;
  }

  // ---- quotas of the free account, counted from use

  private static void traffic(User u) {
    String month = YearMonth.now().toString();
    if (!month.equals(u.month)) {
      u.month = month;
      u.upBytes = u.downBytes = 0;
    }
  }

  void countTraffic(Req r, long up, long down) {
    User u = user(r);
    traffic(u);
    if (up > 0 && u.upBytes >= FREE_UP || down > 0 && u.downBytes >= FREE_DOWN) {
      throw new Fail(403, "TrafficRateExhausted", "the free traffic of this month is used up");
    }
    u.upBytes += up;
    u.downBytes += down;
    touch();
  }

  long usedStorage(String account) {
    long used = 0;
    for (Sandbox sb : model_.s.sandboxes.values()) {
      used += sb.owner.equals(account) ? files_.usedSpace(sb) : 0;
    }
    return used;
  }

  void checkStorage(Sandbox sb, long growth) {
    if (growth > 0 && usedStorage(sb.owner) + growth > FREE_STORAGE) {
      throw new Fail(403, "StorageSpaceExhausted", "the storage of " + sb.owner + " is full",
          "{\"owner\":" + quote(sb.owner) + ",\"nickName\":" + quote(nick(sb.owner)) + "}");
    }
  }

  // ---- contacts

  private Runnable contacts(Req r) throws IOException {
    Map<String, Object> invited = new TreeMap<String, Object>(), others = new TreeMap<String, Object>();
    for (Sandbox sb : model_.s.sandboxes.values()) {
      if (sb.owner.equals(r.account)) {
        sb.acl.users.keySet().forEach(a -> invited.put(a, map("nickName", nick(a), "account", a)));
      } else if (isMember(sb, r.account)) {
        others.put(sb.owner, map("nickName", nick(sb.owner), "account", sb.owner));
        sb.acl.users.keySet().forEach(a -> others.put(a, map("nickName", nick(a), "account", a)));
      }
    }
    others.remove(r.account);
    others.keySet().removeAll(invited.keySet());
    return r.json(map("inTeam", List.of(), "invited", invited.values(), "others", others.values()));
  }

  // ---- published links

  private Runnable publish(Req r) throws IOException {
    Sandbox sb = sandbox(r);
    JsonNode b = r.json();
    Link link = link(sb, files_.path(b.get("path")), r, b.path("acl").getIntValue(), b.get("groupIds"));
    link.aclist = new ArrayList<String>();
    b.path("aclist").forEach(a -> link.aclist.add(a.asText()));
    link.downloadDisabled = b.path("disableDownload").asBoolean();
    link.enableUpload = b.path("enableUpload").asBoolean();
    link.expireMillsSinceEpoch = b.path("expireMillsSinceEpoch").asLong();
    link.password = b.path("password").getTextValue();
    return r.json(pubInfo(link, r));
  }

  private Runnable publishByEmail(Req r) throws IOException {
    Sandbox sb = sandbox(r);
    JsonNode b = r.json();
    Link link = link(sb, b.path("path").asText(), r, b.path("acl").getIntValue(), b.get("groupIds"));
    List<String> to = new ArrayList<String>();
    b.path("recipients").forEach(a -> to.add(a.asText()));
    if (b.path("ccToMyself").asBoolean()) {
      to.add(r.account);
    }
    link.mailedTo.addAll(to);
    // The link is only printed; no mail reaches the recipients or the sender.
    System.out.println("mail to " + to + " from " + r.account + ": " + pubInfo(link, r).get("url") + " "
        + b.path("body").asText());
    return r.status(200);
  }

  private Link link(Sandbox sb, String path, Req r, int acl, JsonNode groupIds) {
    need(sb, r.account, path, READ);
    files_.live(sb, path);
    if (groupIds != null && groupIds.size() > 0) {
      // Teams are not imitated, so sharing with any group is always refused.
      throw new Fail(403, "GroupSharingDenied", r.account + " is not in a team", groupIds.get(0).asText());
    }
    Link link = findLink(sb, path);
    if (link == null) {
      link = new Link();
      link.key = Model.randomHex(8);
      link.sndId = sb.id;
      link.path = path;
      link.owner = r.account;
      model_.s.links.put(link.key, link);
    }
    link.acl = acl;
    touch();
    return link;
  }

  private Link findLink(Sandbox sb, String path) {
    for (Link l : model_.s.links.values()) {
      if (l.sndId == sb.id && l.path.equals(path)) {
        return l;
      }
    }
    return null;
  }

  private Map<String, Object> pubInfo(Link link, Req r) {
    return map("url", "http://" + r.host() + "/p/" + link.key, "acl", link.acl, "aclist", link.aclist,
        "groups", List.of(), "shareOutOfTeamDisabled", false, "downloadDisabled", link.downloadDisabled,
        "enableUpload", link.enableUpload, "expireMillsSinceEpoch", link.expireMillsSinceEpoch,
        "password", link.password);
  }

  private Runnable publishedInfo(Req r) throws IOException {
    Sandbox sb = sandbox(r);
    String path = r.q("path");
    need(sb, r.account, path, READ);
    files_.live(sb, path);
    Link link = findLink(sb, path);
    if (link == null) {
      throw new Fail(404, "ObjectNotFound", path + " is not published");
    }
    return r.json(pubInfo(link, r));
  }

  private Runnable publishedByKey(Req r) throws IOException {
    Link link = model_.s.links.get(r.q("key"));
    Sandbox sb = link == null ? null : model_.s.sandboxes.get(link.sndId);
    if (sb == null) {
      throw new Fail(404, "ObjectNotFound", "no such link");
    }
    need(sb, r.account, link.path, READ);
    return r.json(map("id", sb.id, "magic", sb.magic, "path", link.path));
  }

  // ---- the latest client versions: files <os>_<version>.<ext> in <data>/releases

  private Runnable latestVersions(Req r) throws IOException {
    String path = r.ex.getRequestURI().getPath();
    File[] releases = new File(model_.dir_, "releases").listFiles();
    Map<String, Map<String, Object>> latest = new TreeMap<String, Map<String, Object>>();
    for (File f : releases == null ? new File[0] : releases) {
      String[] osVersion = f.getName().split("_", 2);
      if (path.equals("/static/exe/" + f.getName())) {
        byte[] data = Files.readAllBytes(f.toPath());
        r.send(200, "application/octet-stream", data);
        return null;
      }
      if (osVersion.length == 2) {
        String version = osVersion[1].replaceFirst("\\.[A-Za-z].*$", "");
        Map<String, Object> prev = latest.get(osVersion[0]);
        if (prev == null || compareVersions(version, (String) prev.get("stVer")) > 0) {
          String url = "http://" + r.host() + "/static/exe/" + f.getName();
          latest.put(osVersion[0], map("OS", osVersion[0], "stVer", version, "exVer", version, "stUrl", url,
              "exUrl", url));
        }
      }
    }
    if (!path.endsWith("/latestVersion")) {
      throw new Fail(404, "ObjectNotFound", path);
    }
    return r.json(latest.values());
  }

  private static int compareVersions(String a, String b) {
    String[] x = a.split("\\."), y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  // ---- long polling (the comet server)

  private String etag(String channel) {
    for (User u : model_.s.users.values()) {
      if (u.channel.equals(channel)) {
        return "u" + u.infoRev;
      }
    }
    for (Sandbox sb : model_.s.sandboxes.values()) {
      if (sb.channel.equals(channel)) {
        return "e" + sb.events.size();
      }
    }
    return null;
  }

  private Runnable subscribe(Req r) throws Exception {
    JsonNode b = r.json();
    String machine = b.path("machineName").asText();
    byte[] publicIP = r.ex.getRemoteAddress().getAddress().getAddress(), localIP;
    try {
      localIP = InetAddress.getByName(b.path("localIP").asText()).getAddress();
    } catch (IOException e) {
      localIP = publicIP;
    }
    long deadline = System.currentTimeMillis() + POLL_HOLD_MS;
    for (JsonNode ch : b.path("channels")) {
      String id = ch.path("id").asText();
      if (etag(id) != null && id.startsWith("s")) {
        Map<String, Peer> known = peers_.computeIfAbsent(id, k -> new HashMap<String, Peer>());
        Peer was = known.get(machine);
        if (was == null || !Arrays.equals(was.publicIP(), publicIP)
            || !Arrays.equals(was.localIP(), localIP)) {
          known.put(machine, new Peer(publicIP, localIP, System.currentTimeMillis()));
          model_.notifyAll();
        }
      }
    }
    while (true) {
      List<Object> answers = new ArrayList<Object>();
      for (JsonNode ch : b.path("channels")) {
        String id = ch.path("id").asText(), etag = etag(id);
        if (etag == null) {
          continue;
        }
        Map<String, Object> answer = map("id", id);
        if (!etag.equals(ch.path("notifyETag").asText())) {
          answer.put("notification", map("message", "changed", "etag", etag));
        }
        List<Object> newPeers = new ArrayList<Object>();
        long peerTs = ch.path("peerTs").asLong();
        for (Map.Entry<String, Peer> e : peers_.getOrDefault(id, Map.of()).entrySet()) {
          if (e.getValue().ts() > ch.path("peerTs").asLong() && !e.getKey().equals(machine)) {
            newPeers.add(map("machineName", e.getKey(), "publicIP", e.getValue().publicIP(), "localIP",
                e.getValue().localIP()));
            peerTs = Math.max(peerTs, e.getValue().ts());
          }
        }
        if (!newPeers.isEmpty()) {
          answer.put("newPeers", map("peerTs", peerTs, "peerList", newPeers));
        }
        if (answer.size() > 1) {
          answers.add(answer);
        }
      }
      if (!answers.isEmpty()) {
        return r.json(map("selfPubIP", publicIP, "channels", answers));
      }
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        return r.status(304);
      }
      model_.wait(left);
    }
  }

  // ---- small helpers

  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<String, Object>();
    for (int i = 0; i < kv.length; i += 2) {
      m.put((String) kv[i], kv[i + 1]);
    }
    return m;
  }

  static byte[] b64(String s) {
    return Base64.getDecoder().decode(s);
  }

  static String utf8(byte[] b) {
    return new String(b, StandardCharsets.UTF_8);
  }

  private static String decode(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  private static String quote(String s) {
    try {
      return Model.JSON.writeValueAsString(s);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
