/*
 * Builds ServerAppCommands from JSON lines shaped like the server's event lines and checks the
 * fields they parse into. It then feeds seven events into a DownstreamCommandQueue and drains it,
 * checking the order by size, that older or equal versions give way, and that a folder keeps its
 * place after the files queued before it. The client is started and signed in once, before any
 * test runs.
 */
package norravio.client.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import norravio.client.Standin;
import norravio.client.common.FileVersionObjectInfo.OperationType;
import norravio.client.common.NSSandbox;
import norravio.client.common.ObjectMapperFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/** Event lines from the server become downstream commands, which 002's queue orders and de-duplicates. */
public class DownstreamCommandQueueTest {
  /**
   * One sandbox shared by every event; its folder is never created on disk.
   */
  private static final NSSandbox SANDBOX = new NSSandbox(1, 2, new File("/sync"));

  /**
   * Runs once before both tests, so every event is parsed with the client started and a user
   * signed up.
   */
  @BeforeClass
  public static void signIn() throws Exception {
    Standin.start();
    Standin.signUp("queue@example.com");
  }

  /** A getEventsV4 line as the server sends it; lock is null or the auxInfo's isLocked. */
  private static ServerAppCommand event(long id, String path, String type, long version, long size, String op,
                                        Boolean lock) throws IOException {
    // The path travels as Base64 of its UTF-8 bytes ("/a/b.txt" becomes "L2EvYi50eHQ="), deleted
    // is true exactly when op is "DELETE", and auxInfo is the literal null or an object whose
    // isLocked is lock.
    String line = String.format("{\"id\":%d,\"path\":\"%s\",\"objectType\":\"%s\",\"version\":%d,\"size\":%d,"
        + "\"hash\":\"h\",\"deleted\":%b,\"compressible\":false,\"srcMachineName\":\"m\",\"exAttr\":null,"
        + "\"auxInfo\":%s,\"editorAccount\":\"e@example.com\",\"editorNickName\":\"e\",\"timestamp\":1,"
        + "\"opType\":\"%s\"}", id, Base64.getEncoder().encodeToString(path.getBytes("UTF-8")), type, version, size,
        op.equals("DELETE"), lock == null ? "null" : "{\"isLocked\":" + lock + ",\"userName\":\"e@example.com\","
            + "\"nickName\":\"e\",\"lockedTime\":1,\"machineName\":\"m\"}", op);
    // The line is read into ServerAppCommand.Bean with the shared ObjectMapper and then wrapped
    // together with SANDBOX.
    return new ServerAppCommand(SANDBOX,
        ObjectMapperFactory.instance().get().readValue(line, ServerAppCommand.Bean.class));
  }

  @Test
  public void eventLinesBecomeCommands() throws Exception {
    ServerAppCommand lock = event(7, "/a/b.txt", "file", 3, 10, "LOCK", true);
    // The path must come back decoded from Base64.
    assertEquals("/a/b.txt", lock.getNorravioPath().toNorravioPath());
    assertEquals(DownstreamCommand.DownstreamObjectType.FILE, lock.getObjectType());
    assertEquals(OperationType.Lock, lock.getOpType());
    assertEquals(3, lock.getVersion());
    assertTrue(lock.getAuxInfo().isLocked);
    ServerAppCommand deleted = event(8, "/dir", "directory", 2, 0, "DELETE", null);
    assertEquals(DownstreamCommand.DownstreamObjectType.DIRECTORY, deleted.getObjectType());
    assertTrue(deleted.isDeleted());
  }

  /**
   * Files wait ordered by size, only the newest version of a path kept (a lock at the same version replaces it); anything
   * else (a folder) goes after the files queued before it, to keep the server's order.
   */
  @Test
  public void ordersBySizeAndKeepsTheNewestOfAPath() throws Exception {
    // Trace of what the queue should keep: /small.txt v2 (size 12), then v1 arrives and does not
    // replace it, then v3 (size 15) does. /big.bin ADD v1 (size 900) is replaced by the LOCK at
    // the same version. /docs is a folder, and /a.txt, although the smallest file at size 1, came
    // after /docs and so stays behind it.
    DownstreamCommandQueue queue = new DownstreamCommandQueue();
    queue.enqueue(event(1, "/big.bin", "file", 1, 900, "ADD", null));
    queue.enqueue(event(2, "/small.txt", "file", 2, 12, "EDIT", null));
    queue.enqueue(event(3, "/small.txt", "file", 1, 10, "ADD", null));
    queue.enqueue(event(4, "/small.txt", "file", 3, 15, "EDIT", null));
    queue.enqueue(event(5, "/big.bin", "file", 1, 900, "LOCK", true));
    queue.enqueue(event(6, "/docs", "directory", 1, 0, "ADD", null));
    queue.enqueue(event(7, "/a.txt", "file", 1, 1, "ADD", null));
    List<String> order = new ArrayList<String>();
    // dequeue returns null once the queue is empty, which ends the loop.
    for (DownstreamCommand c = queue.dequeue(); c != null; c = queue.dequeue()) {
      ServerAppCommand e = (ServerAppCommand) c;
      order.add(e.getNorravioPath().toNorravioPath() + " v" + e.getVersion() + " " + e.getOpType());
    }
    assertEquals("[/small.txt v3 Edit, /big.bin v1 Lock, /docs v1 Add, /a.txt v1 Add]",
        order.toString());
    // Draining leaves nothing behind, and a further dequeue still returns null.
    assertNull(queue.dequeue());
  }
}
