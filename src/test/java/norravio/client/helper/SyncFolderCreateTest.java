/*
 * Tests sync-folder creation against the running client and its server. Setup signs up a second
 * account, which creates a folder named Owners that gives the user under test read-write rights
 * but not the manage right. It then signs up that user, binds the default folders and starts the
 * GUI; the bound list and the display are shared by all tests. The tests cover creating and
 * binding folders directly, the right chosen in the invite wizard, the checks that refuse nested,
 * invalid or non-empty folders, and the server refusing an ACL change from a member without the
 * manage right.
 */
package norravio.client.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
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
import norravio.client.gui.InviteFriendsSyncFolderWizardWindow;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.SandboxInfo;
import norravio.client.gui.SyncFolderACLComposite;
import norravio.client.gui.Translations;
import norravio.client.helper.NSSandboxHelper.CheckFolderResult;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/** Creating a private or shared sync folder, and the folders and rights that refuse it. */
public class SyncFolderCreateTest {
  private static List<NSSandbox> bound;
  private static Display display;

  @BeforeClass
  public static void usersAndFolders() throws Exception {
    Standin.start();
    // another user shares a folder with the signed-in one, who may read and write but not manage it
    String token = NorravioRequestHelper.userSignup("owner@example.com", Standin.PASSWORD, "owner");
    // The ACL starts from NO_RIGHT and lists the user under test with READ_WRITE, even though that
    // account signs up only afterwards.
    SandboxACL acl = new SandboxACL(SandboxPermission.NO_RIGHT);
    acl.addUser("maker@example.com", SandboxPermission.READ_WRITE);
    // The create request carries the owner's token under a machine name of its own. The response
    // is closed at once because only the server-side effect matters.
    NorravioNetManager.sendHttpRequest(NorravioRequest.makeCreateSandboxRequest("Owners", "",
        new SandboxACL.SandboxACLBean(acl), Standin.authorization("owner@example.com", "other", token))).close();
    Standin.signUp("maker@example.com");
    bound = Standin.bindFolders();
    display = Standin.startGUI();
  }

  @Test
  public void createsAndBindsAPrivateFolderAndASharedOneWithItsInvitation() throws Exception {
    File dir = new File(DirectoryUtils.USER_HOME_DIR, "Projects");
    // Creating the folder and binding it are separate calls. The assertions below expect the bind
    // to store the sandbox and register it in the container under the local directory.
    SandboxInfo info = NorravioRequestHelper.createSyncFolder(dir.getName(), "",
        new SandboxACL(SandboxPermission.NO_RIGHT));
    NSSandbox sandbox = new NSSandbox(info.getSandboxId(), info.getSandboxMagic(), dir);
    NSSandboxHelper.bindSandbox(sandbox, info.getSandboxInfoBean());
    assertTrue(info.isPrivate());
    assertTrue(info.getWebAccessUrl().startsWith("http://127.0.0.1:" + Standin.port + "/"));
    assertTrue(NSSandboxDAO.readAllSandboxes().contains(sandbox));
    // The container is looked up by local directory, and getName returns the NSSandbox itself,
    // which is compared with the one just bound.
    assertEquals(sandbox, NSSandboxContainer.instance().getOrThrow(dir).getName());

    SandboxACL acl = new SandboxACL(SandboxPermission.NO_RIGHT);
    acl.addUser("owner@example.com", SandboxPermission.READ_ONLY);
    // With a second user in the ACL the folder is no longer private, and the server's detail must
    // keep that user with the READ_ONLY id.
    SandboxInfo shared = NorravioRequestHelper.createSyncFolder("Team", "", acl);
    assertFalse(shared.isPrivate());
    assertEquals(Integer.valueOf(SandboxPermission.READ_ONLY.getId()), NorravioRequestHelper
        .getSyncFolderDetail(shared.getSandboxId(), shared.getSandboxMagic()).acl.users
        .get("owner@example.com"));
  }

  @Test
  public void theWizardSendsTheRightChosenForTheFirstInvitee() throws Exception {
    File dir = new File(DirectoryUtils.USER_HOME_DIR, "Invited");
    dir.mkdirs();
    NorravioGUI.instance().asyncInviteFriendsToSync(dir, false);
    InviteFriendsSyncFolderWizardWindow wizard = Standin.waitForShell(display,
        InviteFriendsSyncFolderWizardWindow.class);
    SyncFolderACLComposite acl = Standin.field(wizard, "syncFolderACLComposite");
    // Visibility is read on the UI thread through Standin.ui, and polled until the composite
    // shows.
    assertTrue(Standin.waitFor(() -> Standin.ui(display, acl::isVisible)));
    Standin.ui(display, () -> {
      Text user = Standin.field(acl, "txtUserName");
      user.setText("bob@example.com");
      // A KeyUp event with keyCode CR is sent to the text field, as pressing Enter would. A row
      // for the typed user is then expected in the permission table.
      Event enter = new Event();
      enter.keyCode = SWT.CR;
      user.notifyListeners(SWT.KeyUp, enter);
      Table table = Standin.field(acl, "tblPerm");
      for (TableItem item : table.getItems()) {
        if (item.getText(0).equals("bob@example.com")) {
          table.setSelection(item);
        }
      }
      // The right is chosen from the submenu under the table menu's first item, matched by its
      // translated read-only label.
      for (MenuItem item : table.getMenu().getItem(0).getMenu().getItems()) {
        if (item.getText().equals(Translations.getString("SyncFolderACLComposite.others.readonly"))) {
          item.notifyListeners(SWT.Selection, new Event());
        }
      }
      return null;
    });
    Standin.click(Standin.button(wizard, "SyncFolderWizardWindow.others.next"));
    SandboxInfoBean[] created = new SandboxInfoBean[1];
    // The one-element array carries the bean out of the lambda. It is overwritten for each bean
    // tried, so once anyMatch returns true it holds the folder named Invited.
    assertTrue(Standin.waitFor(() -> NorravioRequestHelper.getUserInfo().sandboxes.stream()
        .anyMatch(bean -> (created[0] = bean).name.equals("Invited"))));
    // The server must list exactly one user, the invitee, with the read-only id.
    assertEquals(Collections.singletonMap("bob@example.com", SandboxPermission.READ_ONLY.getId()),
        NorravioRequestHelper.getSyncFolderDetail(created[0].sandboxId, created[0].magic).acl.users);
  }

  @Test
  public void refusesNestedForbiddenAndExistingFolders() throws Exception {
    File home = bound.get(0).getLocalAbsPath();
    File inner = new File(home, "inner");
    // A folder inside a bound one is ProgenyNested, its parent is AncestorNested, and a name
    // ending in a dot is PathInvalid.
    assertEquals(CheckFolderResult.ProgenyNested,
        NSSandboxHelper.checkForbiddenSyncFolder(null, inner, bound, false));
    assertEquals(CheckFolderResult.AncestorNested,
        NSSandboxHelper.checkForbiddenSyncFolder(null, home.getParentFile(), bound, false));
    assertEquals(CheckFolderResult.PathInvalid, NSSandboxHelper.checkForbiddenSyncFolder(null,
        new File(DirectoryUtils.USER_HOME_DIR, "bad."), bound, false));

    File existing = new File(DirectoryUtils.USER_HOME_DIR, "Existing");
    existing.mkdirs();
    Files.write(new File(existing, "a.txt").toPath(), new byte[] { 1 });
    // A directory that already contains a file makes the existence check return false.
    assertFalse(NSSandboxHelper.checkSyncFolderExistsAndWarn(null, existing, "Existing", false));
  }

  @Test
  public void refusesSharingAFolderWithoutTheManageRight() {
    for (SandboxInfoBean bean : NorravioRequestHelper.getUserInfo().sandboxes) {
      if (bean.name.equals("Owners")) {
        // The caps from the user info deny the manage right, so the update is expected to fail
        // with HTTP 403. Reaching the fail call means the server accepted the change.
        assertFalse(SandboxACL.Caps.hasManageCap(bean.caps));
        try {
          NorravioRequestHelper.updateSyncFolderSettings(bean.sandboxId, bean.magic, bean.name,
              "", new SandboxACL(SandboxPermission.READ_WRITE), "/");
          fail("a member without the manage right changed the sharing");
        } catch (RequestException e) {
          assertEquals(403, e.getHttpStatus());
        }
        // Returns after the first folder named Owners; the final fail runs only when no such
        // folder is listed.
        return;
      }
    }
    fail("the shared folder is not listed");
  }
}
