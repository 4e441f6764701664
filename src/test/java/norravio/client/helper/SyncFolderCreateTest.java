package norravio.client.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import norravio.client.Standin;
import norravio.client.DAO.NSSandboxDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.SandboxACL;
import norravio.client.common.SandboxACL.SandboxPermission;
import norravio.client.connection.NorravioNetManager;
import norravio.client.connection.NorravioRequest;
import norravio.client.connection.RequestException;
import norravio.client.gui.SandboxInfo;
import norravio.client.helper.NSSandboxHelper.CheckFolderResult;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean;

import org.junit.BeforeClass;
import org.junit.Test;

/** Creating a private or shared sync folder, and the folders and rights that refuse it. */
public class SyncFolderCreateTest {
  private static List<NSSandbox> bound;

  @BeforeClass
  public static void usersAndFolders() throws Exception {
    Standin.start();
    // another user shares a folder with the signed-in one, who may read and write but not manage it
    String token = NorravioRequestHelper.userSignup("owner@example.com", Standin.PASSWORD, "owner");
    SandboxACL acl = new SandboxACL(SandboxPermission.NO_RIGHT);
    acl.addUser("maker@example.com", SandboxPermission.READ_WRITE);
    NorravioNetManager.sendHttpRequest(NorravioRequest.makeCreateSandboxRequest("Owners", "",
        new SandboxACL.SandboxACLBean(acl), Standin.authorization("owner@example.com", "other", token))).close();
    Standin.signUp("maker@example.com");
    bound = Standin.bindFolders();
  }

  @Test
  public void createsAndBindsAPrivateFolderAndASharedOneWithItsInvitation() throws Exception {
    Standin.startGUI();
    File dir = new File(DirectoryUtils.USER_HOME_DIR, "Projects");
    SandboxInfo info = NorravioRequestHelper.createSyncFolder(dir.getName(), "",
        new SandboxACL(SandboxPermission.NO_RIGHT));
    NSSandbox sandbox = new NSSandbox(info.getSandboxId(), info.getSandboxMagic(), dir);
    NSSandboxHelper.bindSandbox(sandbox, info.getSandboxInfoBean());
    assertTrue(info.isPrivate());
    assertTrue(info.getWebAccessUrl().startsWith("http://127.0.0.1:" + Standin.port + "/"));
    assertTrue(NSSandboxDAO.readAllSandboxes().contains(sandbox));
    assertEquals(sandbox, NSSandboxContainer.instance().getOrThrow(dir).getName());

    SandboxACL acl = new SandboxACL(SandboxPermission.NO_RIGHT);
    acl.addUser("owner@example.com", SandboxPermission.READ_ONLY);
    SandboxInfo shared = NorravioRequestHelper.createSyncFolder("Team", "", acl);
    assertFalse(shared.isPrivate());
    assertEquals(Integer.valueOf(SandboxPermission.READ_ONLY.getId()), NorravioRequestHelper
        .getSyncFolderDetail(shared.getSandboxId(), shared.getSandboxMagic()).acl.users
        .get("owner@example.com"));
  }

  @Test
  public void refusesNestedForbiddenAndExistingFolders() throws Exception {
    File home = bound.get(0).getLocalAbsPath();
    File inner = new File(home, "inner");
    assertEquals(CheckFolderResult.ProgenyNested,
        NSSandboxHelper.checkForbiddenSyncFolder(null, inner, bound, false));
    assertEquals(CheckFolderResult.AncestorNested,
        NSSandboxHelper.checkForbiddenSyncFolder(null, home.getParentFile(), bound, false));
    assertEquals(CheckFolderResult.PathInvalid, NSSandboxHelper.checkForbiddenSyncFolder(null,
        new File(DirectoryUtils.USER_HOME_DIR, "bad."), bound, false));

    File existing = new File(DirectoryUtils.USER_HOME_DIR, "Existing");
    existing.mkdirs();
    Files.write(new File(existing, "a.txt").toPath(), new byte[] { 1 });
    assertFalse(NSSandboxHelper.checkSyncFolderExistsAndWarn(null, existing, "Existing", false));
  }

  @Test
  public void refusesSharingAFolderWithoutTheManageRight() {
    for (SandboxInfoBean bean : NorravioRequestHelper.getUserInfo().sandboxes) {
      if (bean.name.equals("Owners")) {
        assertFalse(SandboxACL.Caps.hasManageCap(bean.caps));
        try {
          NorravioRequestHelper.updateSyncFolderSettings(bean.sandboxId, bean.magic, bean.name,
              "", new SandboxACL(SandboxPermission.READ_WRITE), "/");
          fail("a member without the manage right changed the sharing");
        } catch (RequestException e) {
          assertEquals(403, e.getHttpStatus());
        }
        return;
      }
    }
    fail("the shared folder is not listed");
  }
}
