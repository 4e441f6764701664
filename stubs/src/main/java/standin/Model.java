// Stand-in cloud sync service, its stored data: users, tokens, sync folders, objects with their versions, events and
// links in <data>/state.json; file contents by block-list name in <data>/blobs, blocks in <data>/blocks.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public final class Model {
  static final ObjectMapper JSON = new ObjectMapper();
  static final SecureRandom RANDOM = new SecureRandom();
  static final int BLOCK_SIZE = 4 * 1024 * 1024;

  static {
    JSON.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  public static class State {
    public long lastSandboxId;
    public Map<String, User> users = new TreeMap<String, User>();
    public Map<String, String> tokens = new HashMap<String, String>(); // token -> account
    public Map<Long, Sandbox> sandboxes = new TreeMap<Long, Sandbox>();
    public Map<String, Link> links = new TreeMap<String, Link>(); // key -> link
    public Map<String, Link> webEdits = new TreeMap<String, Link>(); // key -> file opened for web edit
  }

  public static class User {
    public String account, nick, salt, pwHash, channel, language, phone, pendingPhone, phoneCode, month, tfCode;
    public boolean phoneVerified, tfSetUp;
    public long infoRev, upBytes, downBytes;
  }

  /** The ACL as the client's SandboxACLBean carries it; permission ids -1..5. */
  public static class Acl {
    public int signed;
    public LinkedHashMap<String, Integer> users = new LinkedHashMap<String, Integer>();
    public List<Object> groups = new ArrayList<Object>();
    public Map<String, String> userNicks = new HashMap<String, String>();
  }

  public static class Sandbox {
    public long id, magic;
    public String owner, name, desc, channel;
    public boolean isDefault;
    public byte[] cipher;
    public Acl acl = new Acl();
    public TreeMap<String, Acl> pathAcls = new TreeMap<String, Acl>();
    public TreeMap<String, Obj> objects = new TreeMap<String, Obj>();
    public List<Event> events = new ArrayList<Event>();
  }

  /** One metadata line of listDir / batchGetMetaData, the client's DownstreamObjectCommand.Bean. */
  public static class Meta {
    public long id;
    public byte[] path;
    public String objectType, hash, srcMachineName;
    public long version, size;
    public boolean deleted, compressible;
    public Map<String, Object> exAttr;
    public Aux auxInfo;
  }

  /** One event line of getEventsV4, the client's ServerAppCommand.Bean. */
  public static class Event extends Meta {
    public String editorAccount, editorNickName, opType;
    public long timestamp;
  }

  public static class Obj extends Meta {
    public List<Ver> versions = new ArrayList<Ver>();

    boolean isDir() {
      return "directory".equals(objectType);
    }

    boolean live() {
      return !deleted;
    }
  }

  public static class Ver {
    public long version, mtime, size;
    public String op, editorAccount, editorNick, altPath, hash;
  }

  public static class Aux {
    public boolean isLocked;
    public String userName, nickName, machineName;
    public long lockedTime;
  }

  public static class Link {
    public String key, path, owner, password;
    public long sndId, expireMillsSinceEpoch;
    public int acl;
    public List<String> aclist = new ArrayList<String>(), mailedTo = new ArrayList<String>();
    public boolean downloadDisabled, enableUpload;
  }

  final File dir_;
  State s;
  boolean dirty_;

  Model(File dir) throws IOException {
    dir_ = dir;
    for (String sub : new String[] { "blobs", "blocks", "uploads" }) {
      Files.createDirectories(new File(dir, sub).toPath());
    }
    File state = new File(dir, "state.json");
    s = state.isFile() ? JSON.readValue(state, State.class) : new State();
  }

  void save() throws IOException {
    File tmp = new File(dir_, "state.json.tmp");
    JSON.writeValue(tmp, s);
    Files.move(tmp.toPath(), new File(dir_, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE);
  }

  File sub(String sub, String name) {
    return new File(new File(dir_, sub), name);
  }

  /** A file's contents, named by its 40-byte block-list name. */
  File blob(byte[] listName) {
    return sub("blobs", HexFormat.of().formatHex(listName));
  }

  File block(byte[] name) {
    return sub("blocks", HexFormat.of().formatHex(name));
  }

  static byte[] listName(String hashBase64, long size) {
    return ByteBuffer.allocate(40).put(Base64.getDecoder().decode(hashBase64)).putLong(size).array();
  }

  /**
   * The client's block-list name: sha256 over the names (sha256 || int64 size) of the 4 MiB blocks, then the
   * size; 40 zero bytes for an empty file.
   */
  static byte[] listNameOf(File file) throws IOException {
    MessageDigest names = sha256();
    long total = 0;
    try (InputStream in = new FileInputStream(file)) {
      byte[] buf = new byte[BLOCK_SIZE];
      int n;
      while ((n = in.readNBytes(buf, 0, buf.length)) > 0) {
        names.update(blockName(buf, n));
        total += n;
      }
    }
    return ByteBuffer.allocate(40).put(total == 0 ? new byte[32] : names.digest()).putLong(total).array();
  }

  static byte[] blockName(byte[] data, int len) {
    MessageDigest sha = sha256();
    sha.update(data, 0, len);
    return ByteBuffer.allocate(40).put(sha.digest()).putLong(len).array();
  }

  static MessageDigest sha256() {
    return digest("SHA-256");
  }

  static MessageDigest digest(String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  static String randomHex(int bytes) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    return HexFormat.of().formatHex(b);
  }
}
