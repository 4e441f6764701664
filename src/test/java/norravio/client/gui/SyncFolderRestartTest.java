/*
 * Checks that selective sync and a sync-folder move, handed to a restarted GUI as start
 * parameters, both take effect. The test binds a folder, writes one subfolder and one file into
 * it, records /music as an ignored path through StartParamsHelper, and encodes a home migration.
 * Starting the GUI with -I and -M must then move the folder's contents to the new path and keep
 * the ignore list on the moved sandbox.
 */
package norravio.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.nio.file.Files;

import norravio.client.Standin;
import norravio.client.DAO.NSSandboxDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IgnorePathList;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NorravioPath;
import norravio.client.common.StringUtils;
import norravio.client.helper.StartParamsHelper;

import org.junit.Test;

/**
 * The sync-folder manager hands selective sync and a new home to the restarted program (-I, -M, as
 * the launcher daemon passes them), which applies them.
 */
public class SyncFolderRestartTest {

  @Test
  public void appliesTheIgnoreListAndMovesTheHomeOnRestart() throws Exception {
    Standin.start();
    Standin.signUp("mover@example.com");
    NSSandbox sandbox = Standin.bindFolders().get(0);
    File old = sandbox.getLocalAbsPath();
    new File(old, "music").mkdirs();
    Files.write(new File(old, "notes.txt").toPath(), new byte[] { 7 });
    StartParamsHelper.notifyIgnorePathChanged(new IgnorePathList(sandbox,
        ImmutableList.of(NorravioPath.fromNorravioPath(sandbox, "/music"))));
    File moved = new File(DirectoryUtils.USER_HOME_DIR, "Moved/My Norravio");
    // The -M value is the migration JSON turned into UTF-8 bytes and then into Base64, so it
    // travels as a single command-line argument.
    String migration = StringUtils.bytesToBase64String(StringUtils.stringToUTF8Bytes(
        new StartParamsHelper.HomeMigrationParam(sandbox, moved.getPath(), 15, true).toJson()));

    Standin.startGUI("-I", "x", "-M", migration);
    // The move finishes after start, so the test polls the stored sandboxes until the first one
    // reports the new path before checking any files.
    Standin.waitFor(() -> NSSandboxDAO.readAllSandboxes().get(0).getLocalAbsPath().equals(moved));
    assertEquals(moved, NSSandboxDAO.readAllSandboxes().get(0).getLocalAbsPath());
    assertTrue(new File(moved, "notes.txt").isFile());
    IgnorePathList ignored = NSSandboxContainer.instance().getOrThrow(moved).getIgnorePathList();
    // This sandbox has the same id and magic but the moved path, so the paths checked below
    // resolve against the new home: /music/a.mp3 lies under the ignored /music, while /notes.txt
    // does not.
    NSSandbox now = new NSSandbox(sandbox.getId(), sandbox.getMagic(), moved);
    assertTrue(ignored.isPathIgnored(NorravioPath.fromNorravioPath(now, "/music/a.mp3")));
    assertFalse(ignored.isPathIgnored(NorravioPath.fromNorravioPath(now, "/notes.txt")));
  }
}
