/*
 * Saves an ignore list of "/docs" for sandbox 7, reloads it from the database and checks that
 * matching covers the path and its descendants only. It then replaces the list through save(other)
 * and checks both the list object it was called on and a fresh load.
 */
package norravio.client.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;

import java.io.File;

import norravio.client.DAO.NSSandboxDAO;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean;

import org.junit.Test;

/** Selective sync leaves out an ignored folder with everything under it, and nothing else. */
public class IgnorePathListTest {

  @Test
  public void ignoresThePathAndWhatIsUnderItAndKeepsTheListInTheSandboxTable() {
    NSSandbox sandbox = new NSSandbox(7, 8, new File(DirectoryUtils.USER_HOME_DIR, "Norravio"));
    // Removing the sandbox row before initSandbox makes the run start from a new row, so a list
    // saved by an earlier run cannot leak into the reload below.
    NSSandboxDAO.removeSandbox(sandbox);
    NSSandboxDAO.initSandbox(sandbox, 0, ImmutableList.of(
        new CapsOnPathBean(NorravioPath.getRoot(sandbox), SandboxACL.Caps.READ.getId())), false);
    IgnorePathList list = new IgnorePathList(sandbox,
        ImmutableList.of(NorravioPath.fromNorravioPath(sandbox, "/docs")));
    list.save();

    IgnorePathList loaded = IgnorePathList.loadFromDB(sandbox);
    assertTrue(loaded.isPathIgnored(NorravioPath.fromNorravioPath(sandbox, "/docs")));
    assertTrue(loaded.isPathIgnored(NorravioPath.fromNorravioPath(sandbox, "/docs/a/b.txt")));
    // "/docs2" begins with the characters "/docs" but is not under it, so matching must work on
    // path segments, not on a plain string prefix.
    assertFalse(loaded.isPathIgnored(NorravioPath.fromNorravioPath(sandbox, "/docs2")));
    assertFalse(loaded.isPathIgnored(NorravioPath.getRoot(sandbox)));

    // A second NSSandbox with the same ids (7, 8) and folder stands for the same sandbox, and the
    // saved list is expected to apply to it.
    NSSandbox sameSandbox = new NSSandbox(7, 8, new File(DirectoryUtils.USER_HOME_DIR, "Norravio"));
    loaded.save(new IgnorePathList(sameSandbox,
        ImmutableList.of(NorravioPath.fromNorravioPath(sameSandbox, "/music"))));
    // save(other) also changes the list it is called on, so "/docs/a" is no longer ignored here
    // without any reload.
    assertFalse(loaded.isPathIgnored(NorravioPath.fromNorravioPath(sandbox, "/docs/a")));
    assertTrue(IgnorePathList.loadFromDB(sandbox)
        .isPathIgnored(NorravioPath.fromNorravioPath(sandbox, "/music/x")));
  }
}
