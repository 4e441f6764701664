/*
 * Binds two sync folders, a and b, for one signed-up account on the Standin, writes files into
 * them with the SyncFolder helpers, pushes them with SyncFolder.up or a full SyncFolder.sync, and
 * then compares the server's records with hashes computed locally. The hash helper runs the
 * client's own block-list calculation, and events reads the server's event log for a folder into
 * the last operation seen per path. Both folders and the server persist across the tests of the
 * class, so each test uses its own file names. The last test drives InotifyListener on its own, on
 * a directory that is not a sync folder.
 */
package norravio.client.exe;

import static norravio.client.exe.SyncFolder.change;
import static norravio.client.exe.SyncFolder.file;
import static norravio.client.exe.SyncFolder.random;
import static norravio.client.exe.SyncFolder.server;
import static norravio.client.exe.SyncFolder.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import norravio.client.Standin;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.SandboxACL;
import norravio.client.connection.NorravioNetManager;
import norravio.client.connection.NorravioRequest;
import norravio.client.connection.RequestException;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.RuntimeContext;
import norravio.client.context.ServerAppCommand;
import norravio.client.context.UpstreamCheckPoint;
import norravio.client.disk.BlockListCalculator;
import norravio.client.disk.BlockListName;
import norravio.client.fslistener.linux.InotifyListener;
import norravio.client.helper.NorravioRequestHelper;

import org.junit.BeforeClass;
import org.junit.Test;

/** Upload sync: what changes in a sync folder reaches the server, as SyncThread's processors send it. */
public class UploadSyncTest {
  /**
   * Two folders of the same account, so what one uploads the other can bring down on sync, as two
   * computers would.
   */
  private static NSSandboxContext a;
  private static NSSandboxContext b;

  @BeforeClass
  public static void bind() throws Exception {
    // Standin must start before sign-up and binding, which both need it.
    Standin.start();
    Standin.signUp("upload@example.com");
    a = SyncFolder.bind(new File(Standin.root, "a"));
    b = SyncFolder.bind(new File(Standin.root, "b"));
  }

  @Test
  public void createdChangedRenamedMovedAndDeletedFilesReachTheServer() throws Exception {
    write(a, "/docs/note.txt", "note".getBytes());
    write(a, "/a.txt", "a".getBytes());
    write(a, "/empty.txt", new byte[0]);
    write(a, "/mid.bin", random(300_000)); // a full object
    write(a, "/big.bin", random(5_000_000)); // a block list of two blocks
    SyncFolder.up(a);
    for (String path : new String[] { "/docs/note.txt", "/a.txt", "/empty.txt", "/mid.bin", "/big.bin" }) {
      // The path is passed as the assertion message, so a failure names the file whose hash
      // differs.
      assertEquals(path, hash(a, path), server(a, path).getHash());
    }

    // The account's upload counter is read before the edit; the difference afterwards is what the
    // edit cost to send.
    long upBefore = NorravioRequestHelper.getUserInfo().usedUpRate;
    change(a, "/mid.bin", 1000);
    SyncFolder.up(a);
    assertEquals(hash(a, "/mid.bin"), server(a, "/mid.bin").getHash());
    // Version 2 is the first upload plus this one edit.
    assertEquals(2, server(a, "/mid.bin").getVersion());
    assertTrue("a small change goes up as an rdiff delta",
        NorravioRequestHelper.getUserInfo().usedUpRate - upBefore < 10_000);

    Files.move(file(a, "/a.txt").toPath(), file(a, "/b.txt").toPath());
    // Moving note.txt out of docs leaves docs empty, which Files.delete on the directory at the
    // next step requires.
    Files.move(file(a, "/docs/note.txt").toPath(), file(a, "/note.txt").toPath());
    Files.delete(file(a, "/big.bin").toPath());
    Files.delete(file(a, "/docs").toPath());
    SyncFolder.up(a);
    // Because events keeps only the last event per path, a renamed, moved or deleted source path
    // shows its final removal, while /mid.bin shows its edit and /empty.txt still its first add.
    Map<String, String> ops = events(a);
    assertEquals("Rename", ops.get("/b.txt"));
    assertEquals("Rename deleted", ops.get("/a.txt"));
    assertEquals("Move", ops.get("/note.txt"));
    assertEquals("Move deleted", ops.get("/docs/note.txt"));
    assertEquals("Delete deleted", ops.get("/big.bin"));
    assertEquals("Delete deleted", ops.get("/docs"));
    assertEquals("Edit", ops.get("/mid.bin"));
    assertEquals("Add", ops.get("/empty.txt"));
  }

  /** The block-list name: sha256 over the 40-byte names (sha256 + size) of the 4 MiB blocks, then the size. */
  @Test
  public void blockListHashingAndEmptyFiles() throws Exception {
    // Five bytes past one block gives two blocks: offsets 0 and FIXED_BLOCK_SIZE, with lengths
    // FIXED_BLOCK_SIZE and 5.
    byte[] data = random(BlockListCalculator.FIXED_BLOCK_SIZE + 5);
    MessageDigest names = MessageDigest.getInstance("SHA-256");
    for (int off = 0; off < data.length; off += BlockListCalculator.FIXED_BLOCK_SIZE) {
      int len = Math.min(BlockListCalculator.FIXED_BLOCK_SIZE, data.length - off);
      MessageDigest block = MessageDigest.getInstance("SHA-256");
      block.update(data, off, len);
      // Each block name is its 32-byte SHA-256 followed by its length as an 8-byte long, 40 bytes
      // in all, fed into the outer digest.
      names.update(ByteBuffer.allocate(40).put(block.digest()).putLong(len).array());
    }
    // The file's name repeats that layout one level up: the digest over the block names, then the
    // total length.
    byte[] expected = ByteBuffer.allocate(40).put(names.digest()).putLong(data.length).array();
    File two = new File(Standin.root, "two-blocks.bin"), empty = new File(Standin.root, "empty.bin");
    Files.write(two.toPath(), data);
    Files.write(empty.toPath(), new byte[0]);
    assertArrayEquals(expected, blockList(two).getNameBytes());
    // A file with no blocks is expected to get 40 zero bytes as its name rather than a digest of
    // nothing.
    assertArrayEquals(new byte[40], blockList(empty).getNameBytes());
  }

  /**
   * An edit sent from a version the server has moved past is refused (ConcurrentUpdate) and the server keeps the
   * other computer's; the next sync brings that one down and keeps the local edit as a conflict copy.
   */
  @Test
  public void versionCheckAndConflictCopy() throws Exception {
    write(a, "/shared.txt", "first".getBytes());
    SyncFolder.up(a);
    // b fetches version 1 first, so both folders edit from the same base.
    SyncFolder.sync(b);
    write(b, "/shared.txt", "b's edit".getBytes());
    SyncFolder.up(b);
    write(a, "/shared.txt", "a's own edit".getBytes());
    // a still holds version 1 while the server has b's version 2, so this upload must be refused.
    SyncFolder.up(a);
    // The server keeps b's content, compared through b's local hash.
    assertEquals(hash(b, "/shared.txt"), server(a, "/shared.txt").getHash());

    // A full sync on a fetches b's version and keeps a's edit under a conflict name built from the
    // original file name.
    SyncFolder.sync(a);
    assertEquals("b's edit", new String(Files.readAllBytes(file(a, "/shared.txt").toPath())));
    File copy = file(a, "/shared-NSConflict-upload.txt");
    assertEquals("a's own edit", new String(Files.readAllBytes(copy.toPath())));
    // The conflict copy is uploaded as a file of its own.
    assertEquals(hash(a, "/shared-NSConflict-upload.txt"), server(a, "/shared-NSConflict-upload.txt").getHash());
  }

  /** When the server cannot apply a delta, the client drops its signature and sends the whole file next time. */
  @Test
  public void refusedDeltaFallsBackToFullUpload() throws Exception {
    write(a, "/basis.bin", random(200_000));
    SyncFolder.up(a);
    DownstreamObjectCommand stored = server(a, "/basis.bin");
    // The server stores each blob under the hex of its 40-byte name: the decoded SHA-256 from the
    // record followed by the size as a long.
    File blob = new File(Standin.root, "server/blobs/" + HexFormat.of().formatHex(ByteBuffer.allocate(40)
        .put(Base64.getDecoder().decode(stored.getHash())).putLong(stored.getSize()).array()));
    try (RandomAccessFile f = new RandomAccessFile(blob, "rw")) {
      // RandomAccessFile opens at offset 0, so the first 100 bytes of the stored blob are
      // overwritten.
      f.write(random(100)); // the server's copy no longer matches the client's signature
    }
    // The file is changed after its first upload, so the next upload is sent as a delta against
    // the signature the client kept.
    change(a, "/basis.bin", 150_000);
    try {
      SyncFolder.up(a);
      fail("the server took a delta on a basis it does not have");
    } catch (RequestException e) {
      assertEquals("DeltaObjectNotAccepted", e.getErrorCode());
    }
    // The second attempt must send the whole file, since the failed one dropped the signature.
    SyncFolder.up(a);
    assertEquals(hash(a, "/basis.bin"), server(a, "/basis.bin").getHash());
  }

  /** A file another user has locked is read-only here and not overwritten: the change waits in the pending queue. */
  @Test
  public void fileLockedByAnotherUserIsNotOverwritten() throws Exception {
    write(a, "/locked.txt", "original".getBytes());
    SyncFolder.up(a);
    NSSandbox sandbox = a.getName();
    // A second account, whose token is later turned into the header that locks and unlocks the
    // file as that user.
    String lockerToken = NorravioRequestHelper.userSignup("locker@example.com", Standin.PASSWORD, "locker");
    // No right by default and read-write for the locker alone, so the locker may lock a file in
    // a's folder.
    SandboxACL acl = new SandboxACL(SandboxACL.SandboxPermission.NO_RIGHT);
    acl.addUser("locker@example.com", SandboxACL.SandboxPermission.READ_WRITE);
    NorravioRequestHelper.updateSyncFolderSettings(sandbox.getId(), sandbox.getMagic(), null, null, acl, null);
    String lockerAuth = Standin.authorization("locker@example.com", "locker's computer", lockerToken);
    // close releases the response stream; only the side effect of the lock is needed.
    NorravioNetManager.sendHttpRequest(NorravioRequest.MakeUpdateFileLockRequest(
        NorravioPath.fromNorravioPath(sandbox, "/locked.txt"), true, lockerAuth)).close();

    // Syncing is what applies the lock locally and drops the owner's write permission.
    SyncFolder.sync(a);
    assertFalse("a locked file is read-only", Files.getPosixFilePermissions(file(a, "/locked.txt").toPath())
        .contains(PosixFilePermission.OWNER_WRITE));
    // Write access is put back by hand so the local write succeeds and the client's refusal to
    // upload is what gets tested.
    file(a, "/locked.txt").setWritable(true);
    write(a, "/locked.txt", "overwrite".getBytes());
    SyncFolder.up(a);
    // The change is held back as pending, and the server copy stays at its first version.
    assertTrue("the change waits", RuntimeContext.getContext().hasPendingPath(
        NorravioPath.fromNorravioPath(sandbox, "/locked.txt")));
    assertEquals(1, server(a, "/locked.txt").getVersion());

    file(a, "/locked.txt").setWritable(false); // as the lock left it
    // Unlocking as the same locker lets the next sync give the file its write permission back.
    NorravioNetManager.sendHttpRequest(NorravioRequest.MakeUpdateFileLockRequest(
        NorravioPath.fromNorravioPath(sandbox, "/locked.txt"), false, lockerAuth)).close();
    SyncFolder.sync(a);
    assertTrue("an unlocked file is writable again", Files.getPosixFilePermissions(file(a, "/locked.txt").toPath())
        .contains(PosixFilePermission.OWNER_WRITE));
  }

  /** A folder moved out of a sync folder takes the watches of its subfolders along: nothing in it is reported. */
  @Test
  public void aFolderMovedOutOfTheSyncFolderIsNoLongerWatched() throws Exception {
    // root is never bound as a sync folder; the listener is started on it directly with no
    // checkpoint.
    File root = new File(Standin.root, "watched"), outside = new File(Standin.root, "outside");
    new File(root, "proj/src").mkdirs();
    outside.mkdirs();
    List<File> seen = new CopyOnWriteArrayList<File>();
    // The callback runs on the listener's thread while the test reads the list, hence the
    // copy-on-write list.
    new InotifyListener((f, isDir) -> seen.add(f)).start(Collections.<File, UpstreamCheckPoint>singletonMap(root, null));
    Files.move(new File(root, "proj").toPath(), new File(outside, "proj").toPath());
    // Waiting for the move to be reported means the listener has handled it before anything is
    // written under the moved folder.
    assertTrue(Standin.waitFor(() -> seen.contains(new File(root, "proj"))));
    Files.write(new File(outside, "proj/src/away.txt").toPath(), "away".getBytes());
    Files.write(new File(root, "here.txt").toPath(), "here".getBytes());
    // here.txt is written after away.txt, so once its event is seen the listener has had its
    // chance to report away.txt.
    assertTrue(Standin.waitFor(() -> seen.contains(new File(root, "here.txt"))));
    assertFalse(seen.contains(new File(root, "proj/src/away.txt")));
  }

  static BlockListName blockList(File f) throws IOException {
    // calculate must run before getBlockListName, which reads its result.
    BlockListCalculator calculator = BlockListCalculator.getCalculator(f);
    calculator.calculate();
    return calculator.getBlockListName();
  }

  static String hash(NSSandboxContext ctx, String path) throws IOException {
    // The Base64 SHA-256 is the same form the server records return from getHash, which the
    // assertions compare against.
    return blockList(file(ctx, path)).getSHA256HashBase64();
  }

  /** The last event the server recorded per path: its opType, and "deleted" when it removed the path. */
  static Map<String, String> events(NSSandboxContext ctx) {
    Map<String, String> ops = new HashMap<String, String>();
    // Polling from 0 returns the folder's whole event log, and put overwrites, so the map ends
    // with each path's last event; every command is cast to ServerAppCommand.
    for (DownstreamCommand c : NorravioRequestHelper.pollAndSaveEvents(ctx.getName(), 0)
        .getDownstreamCommandList()) {
      ServerAppCommand e = (ServerAppCommand) c;
      ops.put(e.getNorravioPath().toNorravioPath(), e.getOpType() + (e.isDeleted() ? " deleted" : ""));
    }
    return ops;
  }
}
