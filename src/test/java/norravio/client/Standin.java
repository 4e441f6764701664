package norravio.client;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import norravio.client.DAO.NSSandboxDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.context.RuntimeContext;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.SigninWizardPage;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import standin.SyncServer;

/**
 * Starts the stand-in sync server of stubs/ on a free port of this machine and points the client's settings,
 * user data and temporary folder at folders of this test JVM. Call {@link #start()} before any client class is
 * loaded: surefire runs each test class in a JVM of its own.
 */
public final class Standin {
  public static final String PASSWORD = "secret-pw1";

  public static int port;
  public static File root;

  private Standin() {
  }

  public static synchronized void start() throws IOException {
    if (port != 0) {
      return;
    }
    root = Files.createTempDirectory("norravio-test").toFile();
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    SyncServer.main(new String[] { new File(root, "server").getPath(), String.valueOf(port) });

    File config = new File(root, "config");
    config.mkdirs();
    try (Writer w = new FileWriter(new File(config, "norravio.properties"))) {
      w.write("appserver=127.0.0.1:" + port + "\nwebserver=127.0.0.1:" + port
          + "\nhttp.scheme=http\nversion=3.0.0\nenterprise=true\n");
    }
    new File(root, "tmp").mkdirs();
    System.setProperty("norravio.config.dir", config.getPath());
    System.setProperty("user.home", new File(root, "home").getPath());
    System.setProperty("java.io.tmpdir", new File(root, "tmp").getPath());
  }

  /** Signs a new user up on the stand-in and keeps it as the signed-in user, as the sign-up page does. */
  public static void signUp(String email) {
    String token = NorravioRequestHelper.userSignup(email, PASSWORD, email.split("@")[0]);
    SigninWizardPage.saveUser(email, token, null);
    RuntimeContext.getContext().init();
  }

  /** Binds the signed-in user's sync folders under user.home, as the last sign-up page does. */
  public static List<NSSandbox> bindFolders() {
    List<NSSandbox> bound = new ArrayList<NSSandbox>();
    List<Long> ids = new ArrayList<Long>();
    for (SandboxInfoBean bean : NorravioRequestHelper.getUserInfo().sandboxes) {
      NSSandbox sandbox = new NSSandbox(bean.sandboxId, bean.magic,
          new File(DirectoryUtils.USER_HOME_DIR, bean.isDefault ? "My Norravio" : bean.name));
      sandbox.getLocalAbsPath().mkdirs();
      NSSandboxDAO.initSandbox(sandbox, bean.caps, bean.pathPerms, false);
      bound.add(sandbox);
      ids.add(bean.sandboxId);
    }
    NSSandboxContainer.instance().loadFromDB();
    NSSandboxHelper.snapshotSandboxes(ids);
    return bound;
  }

  /** Runs the program's start, NorravioGUI.main(args), on a thread that becomes SWT's UI thread. */
  public static Display startGUI(final String... args) throws InterruptedException {
    Thread ui = new Thread(new Runnable() {
      @Override
      public void run() {
        NorravioGUI.main(args);
      }
    }, "main");
    ui.setDaemon(true);
    ui.start();
    Display display = null;
    for (int i = 0; i < 300 && display == null; i++) {
      Thread.sleep(100);
      display = Display.findDisplay(ui);
    }
    return display;
  }

  /** Waits up to 30 s for a shell of the given class to be open on the display, and returns it. */
  public static <T extends Shell> T waitForShell(final Display display, final Class<T> type)
      throws InterruptedException {
    final Shell[] found = new Shell[1];
    for (int i = 0; i < 300 && found[0] == null && !display.isDisposed(); i++) {
      Thread.sleep(100);
      display.syncExec(new Runnable() {
        @Override
        public void run() {
          for (Shell shell : display.getShells()) {
            if (type.isInstance(shell) && shell.isVisible()) {
              found[0] = shell;
            }
          }
        }
      });
    }
    return type.cast(found[0]);
  }
}
