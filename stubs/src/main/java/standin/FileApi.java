// Stand-in cloud sync service, the files of a sync folder: uploads (blocks, block lists, full objects, rdiff deltas),
// writeObjectMeta, downloads with ranges or deltas, listings, events, locks, history, shortcuts and web edit.
package standin;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import rdiff.RdiffDelta;
import rdiff.RdiffException;
import rdiff.RdiffPatch;
import rdiff.RdiffSignatureBuilder;
import standin.Model.Aux;
import standin.Model.Event;
import standin.Model.Link;
import standin.Model.Meta;
import standin.Model.Obj;
import standin.Model.Sandbox;
import standin.Model.Ver;
import standin.SyncServer.Fail;
import standin.SyncServer.Handler;
import standin.SyncServer.Req;

final class FileApi {
  private static final int PAGE = 1000;
  private static final long WEB_EDIT_MAX = 100L << 20, WEB_EDIT_DAYS = 7;
  private static final String WEB_EDIT = "web edit"; // the machine web-edit changes and locks are made from

  private final SyncServer server_;
  private final Model model_;

  FileApi(SyncServer server) {
    server_ = server;
    model_ = server.model_;
  }

  Map<String, Handler> routes() {
    Map<String, Handler> routes = new HashMap<String, Handler>();
    routes.put("writeObjectMetaV1", this::writeMeta);
    routes.put("checkBlockV1", r -> exists(r, false));
    routes.put("checkBlockListV1", r -> exists(r, true));
    routes.put("storeBlockListV1", this::storeBlockList);
    routes.put("getObjectV1", this::getObject);
    routes.put("listDirV1", this::listDir);
    routes.put("batchGetMetaDataV2", this::batchMeta);
    routes.put("getLatestEventIdV1", r -> r.json(SyncServer.map("eventId", server_.sandbox(r).events.size())));
    routes.put("getEventsV4", this::events);
    routes.put("updateFileLockV1", this::updateLock);
    routes.put("browseVersionsV1", this::history);
    routes.put("createShortcutV1", this::createShortcut);
    routes.put("webEditV1", this::newWebEdit);
    return routes;
  }

  // ---- uploads

  /** storeBlockV1, storeFullObjectV1, storeDeltaObjectV1, storeMMediaV1: the body is spooled to r.spooled. */
  Runnable store(Req r) throws IOException {
    server_.sandbox(r);
    String wire = r.header("Content-Length");
    server_.countTraffic(r, wire == null ? r.spooled.length() : Long.parseLong(wire), 0);
    String cmd = r.ex.getRequestURI().getPath().substring("/cmd/".length());
    if (cmd.equals("storeBlockV1")) {
      byte[] name = Base64.getUrlDecoder().decode(r.q("name"));
      byte[] data = Files.readAllBytes(r.spooled.toPath());
      if (!Arrays.equals(name, Model.blockName(data, data.length))) {
        throw new Fail(400, "IllegalArgument", "the block does not match its name");
      }
      keep(r.spooled, model_.block(name));
      return r.status(204);
    }
    if (cmd.equals("storeMMediaV1")) {
      byte[] listName = Model.listNameOf(r.spooled);
      if (Arrays.equals(listName, Base64.getUrlDecoder().decode(r.q("bln")))) {
        keep(r.spooled, model_.blob(listName));
        return r.json(SyncServer.map("name", Base64.getEncoder().encodeToString(listName)));
      }
    } else {
      MessageDigest md5 = Model.digest("MD5");
      md5.update(Files.readAllBytes(r.spooled.toPath()));
      if (r.spooled.length() != Long.parseLong(r.q("size"))
          || !Arrays.equals(md5.digest(), Base64.getUrlDecoder().decode(r.q("md5")))) {
        throw new Fail(400, "IllegalArgument", "the object does not match its size and md5");
      }
    }
    String name = Model.randomHex(16);
    keep(r.spooled, model_.sub("uploads", name));
    return r.json(SyncServer.map("name", name));
  }

  private Runnable storeBlockList(Req r) throws IOException {
    server_.sandbox(r);
    byte[] listName = Base64.getUrlDecoder().decode(r.q("name"));
    MessageDigest sha = Model.sha256();
    long size = 0;
    File tmp = File.createTempFile("list", ".tmp", new File(model_.dir_, "uploads"));
    try {
      try (OutputStream os = new FileOutputStream(tmp)) {
        for (String line : new String(r.body, StandardCharsets.UTF_8).split("\r\n")) {
          byte[] name = Base64.getUrlDecoder().decode(line);
          if (!model_.block(name).isFile()) {
            throw new Fail(404, "BlockNotFound", "block " + line + " was not stored");
          }
          sha.update(name);
          size += Files.copy(model_.block(name).toPath(), os);
        }
      }
      if (!Arrays.equals(ByteBuffer.allocate(40).put(sha.digest()).putLong(size).array(), listName)) {
        throw new Fail(400, "IllegalArgument", "the block list does not match its name");
      }
      keep(tmp, model_.blob(listName));
    } finally {
      tmp.delete();
    }
    return r.status(204);
  }

  private Runnable exists(Req r, boolean list) throws IOException {
    server_.sandbox(r);
    byte[] name = Base64.getDecoder().decode(r.json().path("name").asText());
    File f = list ? model_.blob(name) : model_.block(name);
    if (!f.isFile()) {
      throw new Fail(404, list ? "BlockListNotFound" : "BlockNotFound", "not stored");
    }
    return r.status(204);
  }

  private static void keep(File from, File to) throws IOException {
    if (to.isFile()) {
      from.delete();
    } else {
      Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }
  }

  // ---- writeObjectMeta

  private Runnable writeMeta(Req r) throws IOException {
    Sandbox sb = server_.sandbox(r);
    JsonNode b = r.json();
    String op = b.path("operation").asText(), path = path(b.get("path"));
    boolean dir = "directory".equals(b.path("objectType").asText());
    long version = b.path("version").asLong();
    if (!path.startsWith("/") || path.equals("/") || path.endsWith("/") || path.contains("//")) {
      throw new Fail(400, "IllegalArgument", "not a path: " + path);
    }
    SyncServer.need(sb, r.account, path, SyncServer.WRITE);
    Obj cur = sb.objects.get(path);
    cur = cur != null && cur.live() ? cur : null;
    Obj done;
    switch (op) {
    case "add":
    case "overwrite":
      if (cur != null && cur.isDir() != dir) {
        throw new Fail(409, "DuplicateName", path + " exists as another type");
      }
      if (cur != null && dir) {
        done = cur; // the directory is there already
        break;
      }
      if (cur != null && op.equals("add")) {
        throw new Fail(409, "ConcurrentUpdate", path + " was created meanwhile");
      }
      unlocked(cur, r);
      addParents(sb, parent(path), r);
      done = put(sb, path, dir ? null : content(b, null), exAttr(b), cur == null ? "ADD" : "EDIT", null, null, r);
      break;
    case "edit":
      fileAt(cur, version - 1, path);
      unlocked(cur, r);
      done = put(sb, path, content(b, cur), exAttr(b), "EDIT", null, null, r);
      break;
    case "rename":
    case "move":
    case "copy":
      Sandbox from = sb;
      if (b.path("origSndId").isNumber() || b.path("origSndId").isTextual()) { // a copy out of another sync folder
        from = model_.s.sandboxes.get(id(b.get("origSndId")));
        if (from == null || from.magic != id(b.get("origSndMagic")) || !SyncServer.isMember(from, r.account)) {
          throw new Fail(403, "SandboxAccessDenied", "no such sync folder");
        }
      }
      String origPath = path(b.get("origPath"));
      Obj src = from.objects.get(origPath);
      fileAt(src != null && src.live() ? src : null, op.equals("copy") ? version : version - 1, origPath);
      SyncServer.need(from, r.account, origPath, op.equals("copy") ? SyncServer.READ : SyncServer.WRITE);
      if (cur != null) {
        throw new Fail(409, "DuplicateName", path + " exists");
      }
      if (!op.equals("copy")) {
        unlocked(src, r);
      }
      addParents(sb, parent(path), r);
      String upper = op.toUpperCase();
      done = put(sb, path, src, src.exAttr, upper, origPath, op.equals("copy") ? null : src, r);
      if (!op.equals("copy")) {
        delete(sb, origPath, upper, r); // the source's event follows the destination's
      }
      break;
    case "delete":
      if (cur == null) {
        throw new Fail(404, "ObjectNotFound", path + " does not exist");
      }
      if (cur.version != version - 1) {
        throw new Fail(409, "ConcurrentUpdate", path + " is at version " + cur.version);
      }
      unlocked(cur, r);
      done = delete(sb, path, "DELETE", r);
      break;
    default:
      throw new Fail(400, "IllegalArgument", "unknown operation " + op);
    }
    return r.json(SyncServer.map("version", done.version));
  }

  private static long id(JsonNode n) {
    return n.isTextual() ? Long.parseUnsignedLong(n.getTextValue(), 16) : n.asLong();
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> exAttr(JsonNode b) {
    return b.path("exAttr").isObject() ? Model.JSON.convertValue(b.get("exAttr"), Map.class) : null;
  }

  private static void fileAt(Obj o, long version, String path) {
    if (o == null || o.isDir() || o.version != version) {
      throw new Fail(409, "ConcurrentUpdate", path + " is not a file at version " + version);
    }
  }

  private void unlocked(Obj o, Req r) {
    Aux lock = o == null ? null : o.auxInfo;
    if (lock != null && lock.isLocked
        && !(lock.userName.equalsIgnoreCase(r.account) && lock.machineName.equals(r.machine))) {
      throw new Fail(423, "FileBeingLocked", "locked by " + lock.userName + " on " + lock.machineName);
    }
  }

  /**
   * The contents named in b (a block list, a full object or a delta on basis), checked against b's hash and size
   * and kept as a blob; the returned Meta carries hash, size and compressible.
   */
  private Meta content(JsonNode b, Obj basis) throws IOException {
    Meta m = new Meta();
    m.hash = b.path("hash").asText();
    m.size = b.path("size").asLong();
    m.compressible = b.path("compressible").asBoolean();
    byte[] listName = Model.listName(m.hash, m.size);
    File blob = model_.blob(listName);
    String list = b.path("blockList").getTextValue(), delta = b.path("deltaObject").getTextValue();
    if (list != null) {
      if (!Arrays.equals(Base64.getDecoder().decode(list), listName)) {
        throw new Fail(400, "IllegalArgument", "the block list does not match hash and size");
      }
      if (m.size == 0) {
        blob.createNewFile();
      } else if (!blob.isFile()) {
        throw new Fail(404, "BlockListNotFound", "block list " + list + " was not stored");
      }
      return m;
    }
    File upload = model_.sub("uploads", String.valueOf(delta != null ? delta : b.path("fullObject").getTextValue()));
    if (!upload.getName().matches("[0-9a-f]{32}") || !upload.isFile() || delta != null && basis == null) {
      throw new Fail(404, "ObjectNotFound", "no such uploaded object");
    }
    File data = upload;
    try {
      if (delta != null) {
        data = File.createTempFile("patched", ".tmp", upload.getParentFile());
        new RdiffPatch(false).apply(model_.blob(Model.listName(basis.hash, basis.size)), upload, data);
      }
      if (!Arrays.equals(Model.listNameOf(data), listName)) {
        throw new Fail(400, delta != null ? "DeltaObjectNotAccepted" : "IllegalArgument",
            "the uploaded object does not give the hash and size");
      }
      keep(data, blob);
    } catch (RdiffException e) {
      throw new Fail(400, "DeltaObjectNotAccepted", e.getMessage());
    } finally {
      data.delete();
      upload.delete();
    }
    return m;
  }

  private void addParents(Sandbox sb, String dir, Req r) {
    Obj o = sb.objects.get(dir);
    if (dir.equals("/") || o != null && o.live() && o.isDir()) {
      return;
    }
    if (o != null && o.live()) {
      throw new Fail(409, "DuplicateName", dir + " is a file");
    }
    addParents(sb, parent(dir), r);
    put(sb, dir, null, null, "ADD", null, null, r);
  }

  /**
   * Stores the next version of path (a directory when data is null) and appends its event; the history goes on
   * from lineage (the source of a move) or else from what path held.
   */
  private Obj put(Sandbox sb, String path, Meta data, Map<String, Object> exAttr, String op, String altPath,
                  Obj lineage, Req r) {
    Obj old = sb.objects.get(path), from = lineage != null ? lineage : old;
    if (data != null) {
      server_.checkStorage(sb, data.size - (old != null && old.live() ? old.size : 0));
    }
    Obj o = new Obj();
    o.path = path.getBytes(StandardCharsets.UTF_8);
    o.objectType = data == null ? "directory" : "file";
    o.version = Math.max(old == null ? 1 : old.version + 1, from == null ? 1 : from.version + 1);
    if (data != null) {
      o.hash = data.hash;
      o.size = data.size;
      o.compressible = data.compressible;
    }
    o.srcMachineName = r.machine;
    o.exAttr = exAttr;
    o.auxInfo = op.equals("EDIT") ? old.auxInfo : null;
    o.versions = from == null ? new ArrayList<Ver>() : new ArrayList<Ver>(from.versions);
    sb.objects.put(path, o);
    addVersion(sb, o, op, altPath, r);
    return o;
  }

  private Obj delete(Sandbox sb, String path, String op, Req r) {
    for (Obj o : sb.objects.subMap(path + "/", path + "/\uffff").values()) {
      if (o.live()) {
        o.deleted = true;
        o.version++;
        o.auxInfo = null;
        o.versions.add(version(o, "DELETE", null, r));
      }
    }
    Obj o = sb.objects.get(path);
    o.deleted = true;
    o.auxInfo = null;
    o.srcMachineName = r.machine;
    o.version++;
    addVersion(sb, o, op, null, r);
    return o;
  }

  private void addVersion(Sandbox sb, Obj o, String op, String altPath, Req r) {
    o.versions.add(version(o, o.deleted ? "DELETE" : op, altPath, r));
    event(sb, o, op, r);
  }

  private Ver version(Obj o, String op, String altPath, Req r) {
    Ver v = new Ver();
    v.version = o.version;
    v.op = op;
    v.editorAccount = r.account;
    v.editorNick = server_.nick(r.account);
    v.mtime = System.currentTimeMillis() / 1000; // seconds, as the client reads it
    v.size = o.size;
    v.hash = o.deleted || o.isDir() ? null : o.hash;
    v.altPath = altPath;
    return v;
  }

  private void event(Sandbox sb, Obj o, String op, Req r) {
    Event e = Model.JSON.convertValue(o, Event.class);
    e.id = sb.events.size() + 1;
    e.editorAccount = r.account;
    e.editorNickName = server_.nick(r.account);
    e.timestamp = System.currentTimeMillis() / 1000; // seconds: RecentUpdateComposite, EditEventHandler
    e.opType = op;
    e.exAttr = e.exAttr == null ? new HashMap<String, Object>() : e.exAttr; // events always carry it (virus flag)
    sb.events.add(e);
    server_.touch();
  }

  // ---- downloads

  private Runnable getObject(Req r) throws IOException {
    Sandbox sb = server_.sandbox(r);
    JsonNode b = r.json();
    String path = path(b.get("path"));
    SyncServer.need(sb, r.account, path, SyncServer.READ);
    Obj o = sb.objects.get(path);
    long version = b.path("version").asLong(), local = b.path("localVersion").asLong();
    Ver target = o == null ? null : find(o, version);
    if (target == null) {
      throw new Fail(404, "ObjectNotFound", path + " has no file at version " + version);
    }
    File blob = model_.blob(Model.listName(target.hash, target.size));
    List<File> chain = new ArrayList<File>();
    for (long v = local; b.path("acceptDelta").asBoolean() && local > 0 && v <= version; v++) {
      Ver basis = find(o, v);
      chain.add(basis == null ? null : model_.blob(Model.listName(basis.hash, basis.size)));
    }
    long start = b.path("start").asLong(), end = b.path("end").asLong();
    if (end == 0) {
      start = 0;
      end = target.size;
    } else if (start < 0 || start >= end || end > target.size) {
      throw new Fail(400, "IllegalArgument", "range " + start + "-" + end + " of " + target.size);
    }
    if (chain.size() > 1 && !chain.contains(null)) {
      return () -> sendDeltas(r, local, chain, blob);
    }
    server_.countTraffic(r, 0, end - start);
    long from = start, to = end;
    return () -> send(r, "application/octet-stream", blob, from, to);
  }

  private static Ver find(Obj o, long version) {
    for (Ver v : o.versions) {
      if (v.version == version && v.hash != null) {
        return v;
      }
    }
    return null;
  }

  /** [int64 version][int64 length][rdiff delta] for each version after local, or the whole file when smaller. */
  private void sendDeltas(Req r, long local, List<File> chain, File target) {
    File stream = null, sig = null, delta = null;
    try {
      stream = File.createTempFile("deltas", ".tmp", new File(model_.dir_, "uploads"));
      sig = File.createTempFile("sig", ".tmp", stream.getParentFile());
      delta = File.createTempFile("delta", ".tmp", stream.getParentFile());
      try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(stream)))) {
        for (int i = 1; i < chain.size(); i++) {
          int blockSize = (int) Math.max(512, Math.min(1 << 16, Math.sqrt(chain.get(i - 1).length())));
          long crc = new RdiffSignatureBuilder(blockSize, 16,
              RdiffSignatureBuilder.StrongSumAlgorithm.STRONG_SUM_ALGORITHM_MD5).build(chain.get(i - 1), sig);
          new RdiffDelta(crc, 8096, false).build(sig, chain.get(i), delta);
          os.writeLong(local + i);
          os.writeLong(delta.length());
          Files.copy(delta.toPath(), os);
        }
      }
      boolean deltas = stream.length() < target.length();
      File body = deltas ? stream : target;
      synchronized (model_) {
        server_.countTraffic(r, 0, body.length());
        model_.save();
      }
      send(r, deltas ? "application/delta-data" : "application/octet-stream", body, 0, body.length());
    } catch (IOException | RdiffException e) {
      throw new IllegalStateException(e);
    } finally {
      for (File f : new File[] { stream, sig, delta }) {
        if (f != null) {
          f.delete();
        }
      }
    }
  }

  private static void send(Req r, String type, File file, long start, long end) {
    try (InputStream in = new FileInputStream(file)) {
      in.skipNBytes(start);
      r.ex.getResponseHeaders().set("Content-Type", type);
      r.ex.sendResponseHeaders(200, end == start ? -1 : end - start);
      OutputStream os = r.ex.getResponseBody();
      byte[] buf = new byte[64 * 1024];
      for (long left = end - start; left > 0;) {
        int n = in.read(buf, 0, (int) Math.min(buf.length, left));
        os.write(buf, 0, n);
        left -= n;
      }
    } catch (IOException e) {
      System.out.println("download of " + file + " broken: " + e);
    }
  }

  // ---- listings and events

  private Runnable listDir(Req r) throws IOException {
    Sandbox sb = server_.sandbox(r);
    String dir = r.q("dir"), marker = r.q.get("marker");
    SyncServer.need(sb, r.account, dir, SyncServer.READ);
    if (!dir.equals("/")) {
      live(sb, dir);
    }
    String prefix = dir.equals("/") ? "/" : dir + "/";
    List<Meta> page = new ArrayList<Meta>();
    for (Map.Entry<String, Obj> e : sb.objects.subMap(marker != null ? marker : prefix, false, prefix + "\uffff",
        false).entrySet()) {
      Obj o = e.getValue();
      if (o.live() && e.getKey().indexOf('/', prefix.length()) < 0 && (o.isDir() || r.q.get("type") == null)
          && (SyncServer.caps(sb, r.account, e.getKey()) & SyncServer.READ) != 0) {
        if (page.size() == PAGE) {
          return r.lines(page, "x-more-data", "1");
        }
        page.add(meta(o));
      }
    }
    return r.lines(page);
  }

  private Runnable batchMeta(Req r) throws IOException {
    Sandbox sb = server_.sandbox(r);
    List<Meta> found = new ArrayList<Meta>();
    for (String path : new String(r.body, StandardCharsets.UTF_8).split("\r\n")) {
      Obj o = sb.objects.get(path);
      if (o != null && (SyncServer.caps(sb, r.account, path) & SyncServer.READ) != 0) {
        found.add(meta(o));
      }
    }
    return r.lines(found);
  }

  private Runnable events(Req r) throws IOException {
    Sandbox sb = server_.sandbox(r);
    int from = (int) Math.max(0, Math.min(Long.parseLong(r.q("eventID")), sb.events.size()));
    int to = Math.min(sb.events.size(), from + PAGE);
    List<Event> page = new ArrayList<Event>();
    for (Event e : sb.events.subList(from, to)) {
      if ((SyncServer.caps(sb, r.account, SyncServer.utf8(e.path)) & SyncServer.READ) != 0) {
        page.add(e);
      }
    }
    String latest = String.valueOf(to);
    return to < sb.events.size() ? r.lines(page, "x-latest-event", latest, "x-more-data", "1")
        : r.lines(page, "x-latest-event", latest);
  }

  private static Meta meta(Obj o) {
    return Model.JSON.convertValue(o, Meta.class);
  }

  // ---- locks, history, shortcuts

  private Runnable updateLock(Req r) throws IOException {
    Sandbox sb = server_.sandbox(r);
    JsonNode b = r.json();
    String path = b.path("path").asText();
    SyncServer.need(sb, r.account, path, SyncServer.WRITE);
    Obj o = live(sb, path);
    if (o.isDir()) {
      throw new Fail(400, "IllegalArgument", "only files are locked");
    }
    lock(sb, o, b.path("isLock").asBoolean(), r);
    return r.status(200);
  }

  private void lock(Sandbox sb, Obj o, boolean isLock, Req r) {
    unlocked(o, r);
    Aux lock = new Aux();
    lock.isLocked = isLock;
    lock.userName = r.user; // the client compares it with its own user name
    lock.nickName = server_.nick(r.account);
    lock.machineName = r.machine;
    lock.lockedTime = System.currentTimeMillis();
    o.auxInfo = lock;
    event(sb, o, lock.isLocked ? "LOCK" : "UNLOCK", r);
    o.auxInfo = lock.isLocked ? lock : null;
  }

  private Runnable history(Req r) throws IOException {
    Sandbox sb = server_.sandbox(r);
    String path = r.q("path");
    SyncServer.need(sb, r.account, path, SyncServer.READ);
    Obj o = sb.objects.get(path);
    if (o == null) {
      throw new Fail(404, "ObjectNotFound", path + " never existed");
    }
    List<Object> versions = new ArrayList<Object>();
    for (Ver v : o.versions) {
      versions.add(0, SyncServer.map("version", v.version, "op", v.op, "editorNick", v.editorNick,
          "editorAccount", v.editorAccount, "mtime", v.mtime, "size", v.size, "altPath", v.altPath));
    }
    return r.json(SyncServer.map("versions", versions));
  }

  /** A bookmark file "<name>.nslnk" ({"sndId","path"}) in the caller's default sync folder. */
  private Runnable createShortcut(Req r) throws IOException {
    Sandbox target = server_.sandbox(r);
    String destPath = r.json().path("destPath").asText();
    SyncServer.need(target, r.account, destPath, SyncServer.READ);
    live(target, destPath);
    Sandbox home = null;
    for (Sandbox sb : model_.s.sandboxes.values()) {
      home = sb.isDefault && sb.owner.equals(r.account) ? sb : home;
    }
    String base = destPath.equals("/") ? target.name : destPath.substring(destPath.lastIndexOf('/') + 1);
    String name = base + ".nslnk";
    for (int i = 2; home.objects.containsKey("/" + name) && home.objects.get("/" + name).live(); i++) {
      name = base + " (" + i + ").nslnk";
    }
    byte[] data = Model.JSON.writeValueAsBytes(SyncServer.map("sndId", target.id, "path", destPath));
    File tmp = File.createTempFile("nslnk", ".tmp", new File(model_.dir_, "uploads"));
    Files.write(tmp.toPath(), data);
    put(home, "/" + name, kept(tmp), null, "ADD", null, null, r);
    return r.json(SyncServer.map("shortcutName", name));
  }

  /** Keeps data as a blob; the returned Meta carries its hash and size. */
  private Meta kept(File data) throws IOException {
    byte[] listName = Model.listNameOf(data);
    Meta m = new Meta();
    m.hash = Base64.getEncoder().encodeToString(Arrays.copyOf(listName, 32));
    m.size = data.length();
    keep(data, model_.blob(listName));
    return m;
  }

  // ---- web edit: the web page's "edit on this computer" hands the client an info URL naming a key

  private Runnable newWebEdit(Req r) throws IOException {
    Sandbox sb = server_.sandbox(r);
    String path = r.q("path");
    SyncServer.need(sb, r.account, path, SyncServer.WRITE);
    if (live(sb, path).isDir()) {
      throw new Fail(400, "IllegalArgument", "only files are edited");
    }
    Link edit = new Link();
    edit.key = Model.randomHex(16);
    edit.sndId = sb.id;
    edit.path = path;
    edit.owner = r.account;
    edit.expireMillsSinceEpoch = System.currentTimeMillis() + WEB_EDIT_DAYS * 86_400_000L;
    model_.s.webEdits.put(edit.key, edit);
    server_.touch();
    return r.json(SyncServer.map("url", webEditUrl(r, "info", edit)));
  }

  /** /webedit/{info,file,lock,unlock}?key=: no Authorization, the key acts for the user who opened the file. */
  Runnable webEdit(Req r) throws IOException {
    Link edit = model_.s.webEdits.get(r.q("key"));
    Sandbox sb = edit == null ? null : model_.s.sandboxes.get(edit.sndId);
    if (sb == null || edit.expireMillsSinceEpoch < System.currentTimeMillis()
        || !SyncServer.isMember(sb, edit.owner)) {
      throw new Fail(403, "URIExpired", "this web edit has expired");
    }
    r.account = r.user = edit.owner;
    r.machine = WEB_EDIT;
    SyncServer.need(sb, r.account, edit.path, SyncServer.WRITE);
    Obj o = live(sb, edit.path);
    String action = r.ex.getRequestURI().getPath().substring("/webedit/".length());
    if (action.equals("info")) {
      return r.json(SyncServer.map("url", webEditUrl(r, "file", edit), "unlockUrl", webEditUrl(r, "unlock", edit),
          "lockUrl", webEditUrl(r, "lock", edit), "maxSize", WEB_EDIT_MAX, "path", edit.path, "version", o.version,
          "sandboxId", sb.id, "sandboxMagic", sb.magic, "size", o.size));
    }
    if (!action.equals("file")) {
      lock(sb, o, action.equals("lock"), r);
      return r.status(200);
    }
    if (r.ex.getRequestMethod().equals("GET")) {
      server_.countTraffic(r, 0, o.size);
      File blob = model_.blob(Model.listName(o.hash, o.size));
      return () -> send(r, "application/octet-stream", blob, 0, o.size);
    }
    unlocked(o, r);
    server_.countTraffic(r, r.spooled.length(), 0);
    put(sb, edit.path, kept(r.spooled), null, "EDIT", null, null, r);
    return r.status(200);
  }

  private static String webEditUrl(Req r, String action, Link edit) {
    return "http://" + r.host() + "/webedit/" + action + "?key=" + edit.key;
  }

  // ---- helpers

  Obj live(Sandbox sb, String path) {
    Obj o = sb.objects.get(path);
    if (o == null || !o.live()) {
      throw new Fail(404, "ObjectNotFound", path + " does not exist");
    }
    return o;
  }

  long usedSpace(Sandbox sb) {
    long used = 0;
    for (Obj o : sb.objects.values()) {
      used += o.live() && !o.isDir() ? o.size : 0;
    }
    return used;
  }

  String path(JsonNode b64) {
    return SyncServer.utf8(Base64.getDecoder().decode(b64 == null ? "" : b64.asText()));
  }

  private static String parent(String path) {
    int slash = path.lastIndexOf('/');
    return slash <= 0 ? "/" : path.substring(0, slash);
  }
}
