package norravio.client.exe;

import static norravio.client.exe.SyncFolder.change;
import static norravio.client.exe.SyncFolder.file;
import static norravio.client.exe.SyncFolder.random;
import static norravio.client.exe.SyncFolder.server;
import static norravio.client.exe.SyncFolder.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import net.norravio.xattr4j.XAttr4J;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.Standin;
import norravio.client.common.IgnorePathList;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.ObjectMapperFactory;
import norravio.client.connection.EndPointMgr;
import norravio.client.connection.NorravioNetManager;
import norravio.client.context.RuntimeContext;
import norravio.client.helper.NorravioRequestHelper;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Download sync: computer a changes the sync folder, and computer b's long polling brings the events whose
 * commands SyncThread's processors carry out on b's disk.
 */
public class DownloadSyncTest {
  private static NSSandboxContext a;
  private static NSSandboxContext b;

  @BeforeClass
  public static void bind() throws Exception {
    Standin.start();
    // Saved before either folder is bound, so that every download b runs has sync shortcuts on,
    // which syncShortcuts relies on.
    PropertyDAO.save(NorravioDb.instance(), "config", "enable_sync_file_shortcut", true);
    Standin.signUp("download@example.com");
    a = SyncFolder.bind(new File(Standin.root, "a"));
    b = SyncFolder.bind(new File(Standin.root, "b"));
    // Only b ignores /private, so a still uploads /private/theirs.txt and ignoreRule can check
    // that it never comes down to b.
    b.getIgnorePathList().save(new IgnorePathList(b.getName(),
        ImmutableList.of(NorravioPath.fromNorravioPath(b.getName(), "/private"))));
    NorravioRequestHelper.UserInfoBean user = NorravioRequestHelper.getUserInfo();
    NorravioNetManager.initProxyFromDB(); // as the program's start and SyncThread's init do before long polling
    EndPointMgr.instance().setCometSubServer(new EndPointMgr.EpServerInfo(user.cometSubServer, "http"));
    // Only b is long polled; a is synced only by the explicit SyncFolder.up calls.
    RuntimeContext.getContext().startPollingMgr(user.userChannel, ImmutableList.of(b));
  }

  @Test
  public void newChangedRenamedAndDeletedFilesComeDown() throws Exception {
    write(a, "/new.txt", "new".getBytes());
    write(a, "/gone.txt", "gone".getBytes());
    write(a, "/empty.txt", new byte[0]);
    write(a, "/docs/mid.bin", random(300_000));
    SyncFolder.up(a);
    await(() -> same("/new.txt") && same("/gone.txt") && same("/empty.txt") && same("/docs/mid.bin"));

    // Read before the edit so that the difference counts only this change's download: under 10_000
    // bytes of a 300_000-byte file.
    long downBefore = NorravioRequestHelper.getUserInfo().usedDownRate;
    // Offset 200_000 lies inside the 300_000-byte file, so the change is an in-place edit and not
    // an append.
    change(a, "/docs/mid.bin", 200_000);
    SyncFolder.up(a);
    await(() -> same("/docs/mid.bin"));
    assertTrue("the change comes down as a delta", NorravioRequestHelper.getUserInfo().usedDownRate - downBefore
        < 10_000);

    Files.move(file(a, "/new.txt").toPath(), file(a, "/renamed.txt").toPath());
    Files.delete(file(a, "/gone.txt").toPath());
    SyncFolder.up(a);
    // A rename only counts as synced once the old name is gone on b, not just once the new one has
    // come.
    await(() -> same("/renamed.txt") && !file(b, "/new.txt").exists() && !file(b, "/gone.txt").exists());
  }

  /** On a case-sensitive disk two names that differ in case are two files (DownstreamCaseConflictProcessor). */
  @Test
  public void namesDifferingInCaseStayTwoFiles() throws Exception {
    write(a, "/Readme.txt", "upper".getBytes());
    write(a, "/readme.txt", "lower".getBytes());
    SyncFolder.up(a);
    await(() -> same("/Readme.txt") && same("/readme.txt"));
  }

  /** Ignored names and the paths of the ignore list stay local; the server's copy of an ignored path stays up. */
  @Test
  public void ignoreRule() throws Exception {
    write(b, "/private/mine.txt", "mine".getBytes());
    write(b, "/scratch.tmp", "tmp".getBytes());
    write(b, "/backup~", "old".getBytes());
    SyncFolder.up(b);
    write(a, "/private/theirs.txt", "theirs".getBytes());
    write(a, "/public.txt", "public".getBytes());
    SyncFolder.up(a);
    await(() -> same("/public.txt"));
    assertFalse(file(b, "/private/theirs.txt").exists());
    for (String path : new String[] { "/private/mine.txt", "/scratch.tmp", "/backup~" }) {
      assertNull(path, server(a, path));
    }
  }

  /**
   * With enable_sync_file_shortcut a folder is made as soon as its event comes (files get .nssyncsc shortcuts on OS
   * X only); a shortcut where its own file belongs is never uploaded, a copied one becomes a copy on the server.
   */
  @Test
  public void syncShortcuts() throws Exception {
    write(a, "/photos/p.bin", random(1000));
    SyncFolder.up(a);
    // This waits only until the event is queued and does not run the queue, so the check below
    // sees the folder made at event time, before p.bin is downloaded.
    Standin.waitFor(() -> b.getDownstreamQ().getCount() != 0);
    assertTrue("the folder is made when its event comes", file(b, "/photos").isDirectory());
    await(() -> same("/photos/p.bin"));

    // A shortcut's xattr holds the sandbox id and the server's command bean of the file it stands
    // for.
    String json = ObjectMapperFactory.instance().get().writeValueAsString(ImmutableMap.of(
        "sandboxId", a.getName().getIdentifier(), "cmdBean", server(a, "/photos/p.bin").toBean()));
    for (String name : new String[] { "/photos/p.nssyncsc", "/photos/copy.nssyncsc" }) {
      // Both shortcuts point to p.bin. p.nssyncsc has the same base name as p.bin, and
      // copy.nssyncsc does not.
      XAttr4J.setxattr(write(a, name, new byte[0]).getPath(), "net.norravio.syncShortcutJson", json, 0);
    }
    SyncFolder.up(a);
    assertTrue(file(a, "/photos/p.nssyncsc").exists());
    assertNull(server(a, "/photos/p.nssyncsc"));
    assertEquals(server(a, "/photos/p.bin").getHash(), server(a, "/photos/copy.bin").getHash());
    assertFalse(file(a, "/photos/copy.nssyncsc").exists());
    // Brings copy.bin down to a, because same() reads a's copy as well as b's.
    SyncFolder.sync(a);
    await(() -> same("/photos/copy.bin"));
  }

  /** Runs b's queues, as SyncThread does while long polling fills them, until done holds (at most 30 s). */
  private static void await(Callable<Boolean> done) throws Exception {
    // 300 rounds of 100 ms is the 30 s limit; done is checked before each run of b's queues.
    for (int i = 0; i < 300 && !done.call(); i++) {
      Thread.sleep(100);
      SyncFolder.run(b);
    }
    // Checked once more, because the last round ran the queues after the last check.
    assertTrue("b did not get the change", done.call());
  }

  private static boolean same(String path) throws IOException {
    File from = file(a, path), to = file(b, path);
    // isFile fails both for a missing path and for a folder, so a half-done sync is not taken as
    // equal.
    return to.isFile() && Arrays.equals(Files.readAllBytes(from.toPath()), Files.readAllBytes(to.toPath()));
  }
}
