package norravio.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import norravio.client.Standin;
import norravio.client.common.DirectoryUtils.UserDataPath;
import norravio.client.common.NSSandbox;
import norravio.client.connection.EndPointMgr;
import norravio.client.gui.mainform.UserAccountComposite;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * After a switch of account (a start with -S), the user chooses the former account, which then starts syncing;
 * its account info shows the traffic the server counted.
 */
public class AccountsTest {
  /**
   * The chooser's panels are matched against this account through the UserDataPath stored as each
   * panel's data.
   */
  private static final String USER = "former@example.com";

  @BeforeClass
  public static void signUpAndUpload() throws Exception {
    Standin.start();
    Standin.signUp(USER);
    SandboxInfoBean b = NorravioRequestHelper.getUserInfo().sandboxes.get(0);
    // 3 << 20 is 3,145,728 bytes, the 3MB the traffic label is expected to show. Id and magic come
    // from the user's first sandbox.
    Standin.upload(new NSSandbox(b.sandboxId, b.magic, Standin.root), new byte[3 << 20]);
  }

  @Test
  public void formerAccountIsChosenAndItsAccountInfoShowsTheCountedTraffic() throws Exception {
    // The -S argument is the encoded name of the account's user data path, built with the end
    // point manager's private-server flag.
    String former = UserDataPath.fromAccount(USER, EndPointMgr.instance().isPrivateServer()).getEncodedName();
    Display display = Standin.startGUI("-S", former);
    Shell chooser = Standin.waitForShell(display, "UserSelecterDialog.shlSwitchUser.text");
    Standin.ui(display, () -> {
      for (Composite panel : Standin.find(chooser, Composite.class)) {
        // Only the panel whose data is the former account's path is sent a mouse-up event, with x
        // and y set to 5.
        if (panel.getData() instanceof UserDataPath && ((UserDataPath) panel.getData()).getAccount().equals(USER)) {
          Event click = new Event();
          click.x = click.y = 5;
          panel.notifyListeners(SWT.MouseUp, click);
        }
      }
      return null;
    });
    // Syncing starting is what shows that the former account was chosen.
    assertTrue("the former account does not sync", Standin.waitFor(() -> Standin.running("SyncThread")));

    Standin.click(Standin.ui(display, () -> display.getSystemTray().getItem(0)));
    MainWindow main = Standin.waitForShell(display, MainWindow.class);
    UserAccountComposite account = Standin.ui(display, () -> Standin.find(main, UserAccountComposite.class).get(0));
    // The account composite's mntmInfo field is clicked to open the account info dialog.
    Standin.click(Standin.field(account, "mntmInfo"));
    Shell info = Standin.waitForShell(display, "AccountInfoDialog.shlAccountInfo.text");
    Label upload = Standin.field(Standin.ui(display, () -> Standin.find(info, AccountInfoComposite.class).get(0)),
        "lblUpload");
    // The label is polled until it holds a used / total figure, so the exact text is compared only
    // once it is filled.
    assertTrue(Standin.waitFor(() -> Standin.ui(display, upload::getText).contains("/")));
    assertEquals("3MB / 1.00GB", Standin.ui(display, upload::getText));
  }
}
