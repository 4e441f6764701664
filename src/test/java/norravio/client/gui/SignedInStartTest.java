/*
 * Starts a signed-in client once for the class and checks it in two steps, kept in order by
 * name-ascending method order. The first step checks that the sync and upgrade threads, one tray
 * item and two local listening ports are up. The second changes preferences and checks that they
 * reach the database, the runtime context, the user's autostart file and the proxy setting. The
 * setup puts a desktop entry in the app directory, where the installer leaves it, before the GUI
 * starts.
 */
package norravio.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.Standin;
import norravio.client.common.DirectoryUtils;
import norravio.client.connection.NorravioNetManager;
import norravio.client.connection.RemoteException;
import norravio.client.context.RuntimeContext;
import norravio.client.helper.NorravioRequestHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A start with a signed-in user runs sync, tray and servers; its preferences are saved and applied. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignedInStartTest {
  /**
   * Shared by both tests, since the GUI is started only once in the setup.
   */
  private static Display display;

  @BeforeClass
  public static void startSignedIn() throws Exception {
    Standin.start();
    Standin.signUp("prefs@example.com");
    File installed = new File(DirectoryUtils.NORRAVIO_APP_DIR, "dist/gnome-config/autostart/norravio-daemon.desktop");
    installed.getParentFile().mkdirs();
    Files.write(installed.toPath(), "[Desktop Entry]\n".getBytes()); // as the installer leaves it
    display = Standin.startGUI();
  }

  @Test
  public void signedInStartRunsSyncTrayAndServers() throws Exception {
    assertTrue(Standin.waitFor(() -> Standin.running("SyncThread") && Standin.running("UpgradeThread")));
    assertEquals(1, (int) Standin.ui(display, () -> display.getSystemTray().getItemCount()));
    // A port passes once a plain socket connect succeeds; a refused connect returns false, and
    // waitFor tries again.
    for (int port : new int[] { 19080, 34642 }) { // context-menu server, LAN sync server
      assertTrue("nothing listens on " + port, Standin.waitFor(() -> {
        try (Socket s = new Socket("127.0.0.1", port)) {
          return true;
        } catch (Exception e) {
          return false;
        }
      }));
    }
  }

  @Test
  public void thenPreferencesAreSavedAndApplied() throws Exception {
    // Binding port 0 takes a free port, and closing the socket at once leaves nothing listening
    // there, so a proxy set to it cannot be reached.
    int closedPort;
    try (ServerSocket s = new ServerSocket(0)) {
      closedPort = s.getLocalPort();
    }
    NorravioGUI.instance().asyncOpenConfigurationWindow();
    ConfigurationWindow prefs = Standin.waitForShell(display, ConfigurationWindow.class);
    Standin.ui(display, () -> {
      // Each box is flipped from its current state. The Selection event is sent by hand because
      // SWT's setSelection fires no listeners.
      for (String name : new String[] { "checkBoxLANSync", "checkBoxNotifyOnFilesUpdated", "checkBoxAutoStart" }) {
        Button box = Standin.field(prefs, name);
        box.setSelection(!box.getSelection());
        box.notifyListeners(SWT.Selection, new Event());
      }
      Combo proxy = Standin.field(prefs, "comboProxyType");
      proxy.select(1); // HTTP
      proxy.notifyListeners(SWT.Selection, new Event());
      ((Text) Standin.field(prefs, "txtProxyAddress")).setText("127.0.0.1");
      ((Text) Standin.field(prefs, "txtProxyPort")).setText(String.valueOf(closedPort));
      ((Button) Standin.field(prefs, "checkBoxSafeGuard")).setSelection(true);
      return null;
    });
    // The click on the safe guard box opens the password dialog that is waited for next.
    Standin.click(Standin.field(prefs, "checkBoxSafeGuard"));
    Shell password = Standin.waitForShell(display, "SafeSettingsDialog.shlPasswordProtect.text");
    Standin.ui(display, () -> {
      Standin.find(password, Text.class).get(0).setText(Standin.PASSWORD);
      return null;
    });
    Standin.click(Standin.button(password, "SafeSettingsDialog.btnOk.text"));
    // The dialog being disposed is taken as the password having been accepted.
    assertTrue("safe guard did not take the password", Standin.waitFor(() -> Standin.ui(display, password::isDisposed)));
    Standin.click(Standin.field(prefs, "btnOk"));

    assertTrue(Standin.waitFor(() -> PropertyDAO.get(NorravioDb.instance(), "config", "enable_safe_guard", false)));
    assertFalse(RuntimeContext.getContext().isLANSyncEnabled());
    // enable_lansync is stored as a number. 0 shows that the flipped box turned LAN sync off; the
    // 1 is only the default if no row exists.
    assertEquals(0, PropertyDAO.get(NorravioDb.instance(), "config", "enable_lansync", 1L));
    assertFalse(RuntimeContext.getContext().shouldNotifyOnFilesUpdated());
    assertTrue("auto start was not set",
        new File(DirectoryUtils.USER_HOME_DIR, ".config/autostart/norravio-daemon.desktop").isFile());
    NorravioNetManager.initProxyFromDB(); // as the restart that follows does
    try {
      NorravioRequestHelper.getUserInfo();
      fail("the request did not go through the proxy");
    } catch (RemoteException e) {
      // the proxy port is closed
    }
  }
}
