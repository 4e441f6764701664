package norravio.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import norravio.client.DAO.NSSandboxDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.StringUtils;
import norravio.client.connection.NorravioRequest.CompressionMethod;
import norravio.client.context.RuntimeContext;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.SigninWizardPage;
import norravio.client.gui.Translations;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.ReflectionUtils;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean.SandboxInfoBean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

import standin.SyncServer;

/**
 * Starts the stand-in sync server of stubs/ on a free port of this machine and points the client's settings,
 * user data and temporary folder at folders of this test JVM. Call {@link #start()} before any client class is
 * loaded: surefire runs each test class in a JVM of its own.
 */
public final class Standin {
  /**
   * The password of every user signUp() creates.
   */
  public static final String PASSWORD = "secret-pw1";

  /**
   * Stays 0 until start() has run; start() checks it so it runs once per JVM.
   */
  public static int port;
  public static File root;

  private Standin() {
  }

  /**
   * synchronized so that concurrent callers start a single server.
   */
  public static synchronized void start() throws IOException {
    if (port != 0) {
      return;
    }
    root = Files.createTempDirectory("norravio-test").toFile();
    // Port 0 lets the system pick a free port; the socket is closed so SyncServer can bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    SyncServer.main(new String[] { new File(root, "server").getPath(), String.valueOf(port) });

    File config = new File(root, "config");
    config.mkdirs();
    // The app server and the web server both point at the one local port over plain http.
    try (Writer w = new FileWriter(new File(config, "norravio.properties"))) {
      w.write("appserver=127.0.0.1:" + port + "\nwebserver=127.0.0.1:" + port
          + "\nhttp.scheme=http\nversion=3.0.0\nenterprise=true\n");
    }
    new File(root, "tmp").mkdirs();
    // These must be set before client classes read them, hence the rule above to call this first.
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

  /** Stores the bytes as a full object in the sync folder as the signed-in user, as the upload sync does. */
  public static String upload(NSSandbox folder, byte[] data) throws Exception {
    // URL-safe Base64 of the raw 16-byte digest, not hex: 24 characters with padding.
    String md5 = Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
    // Uncompressed, so both lengths are the data length.
    return NorravioRequestHelper.uploadFullObject(folder, new ByteArrayInputStream(data), data.length,
        data.length, CompressionMethod.NONE, md5);
  }

  /** The Authorization header of a request made as this user from this machine (another user's, the web page's). */
  public static String authorization(String user, String machine, String token) {
    // Form: base64(user) + "-" + base64(machine) + ":" + token, each name taken as UTF-8 bytes.
    return StringUtils.bytesToBase64String(StringUtils.stringToUTF8Bytes(user)) + "-"
        + StringUtils.bytesToBase64String(StringUtils.stringToUTF8Bytes(machine)) + ":" + token;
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
    // Reloaded after all the initSandbox calls so the container sees the new rows.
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
    // Daemon so that the test JVM can exit while the UI loop still runs.
    ui.setDaemon(true);
    ui.start();
    Display[] display = new Display[1];
    // findDisplay(ui) is null until the UI thread has made its Display; the array carries the
    // result out of the lambda. Null is returned if 30 s pass first.
    waitFor(() -> (display[0] = Display.findDisplay(ui)) != null);
    return display[0];
  }

  /** Waits up to 30 s for a shell of the given class to be open on the display, and returns it. */
  public static <T extends Shell> T waitForShell(final Display display, final Class<T> type)
      throws InterruptedException {
    return type.cast(waitForShell(display, shell -> type.isInstance(shell)));
  }

  /** Waits up to 30 s for a shell with the text of this translation key (a dialog's title) to be open. */
  public static Shell waitForShell(Display display, String titleKey) throws InterruptedException {
    return waitForShell(display, shell -> shell.getText().equals(Translations.getString(titleKey)));
  }

  private static Shell waitForShell(final Display display, final Predicate<Shell> wanted)
      throws InterruptedException {
    final Shell[] found = new Shell[1];
    // Gives up at once on a disposed display, returning null. Shells are read through ui() because
    // SWT allows that only on the UI thread.
    waitFor(() -> display.isDisposed() || ui(display, () -> {
      for (Shell shell : display.getShells()) {
        // Only visible shells count; when several match, the last in getShells() is returned.
        if (wanted.test(shell) && shell.isVisible()) {
          found[0] = shell;
        }
      }
      return found[0] != null;
    }));
    return found[0];
  }

  /** Waits up to 30 s for the condition; says whether it came true. */
  public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
    // 300 checks 100 ms apart: about 30 s.
    for (int i = 0; i < 300; i++) {
      if (condition.getAsBoolean()) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }

  /** Whether a thread of this name runs in this JVM. */
  public static boolean running(String threadName) {
    return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(threadName));
  }

  /** Runs the call on the display's UI thread and returns its result. */
  public static <T> T ui(Display display, Callable<T> call) {
    Object[] result = new Object[1];
    // syncExec blocks until the call has run; a checked exception is wrapped because the Runnable
    // cannot throw it.
    display.syncExec(() -> {
      try {
        result[0] = call.call();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    @SuppressWarnings("unchecked")
    T t = (T) result[0];
    return t;
  }

  /** Clicks as a user does: selects the widget on the UI thread, later (a click may open a modal dialog). */
  public static void click(Widget widget) {
    // asyncExec so the caller is not blocked while a modal dialog opened by the listener is shown.
    widget.getDisplay().asyncExec(() -> widget.notifyListeners(SWT.Selection, new Event()));
  }

  /** The widgets of a type under the composite, in the order they were made. */
  public static <T extends Widget> List<T> find(Composite parent, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Control child : parent.getChildren()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      if (child instanceof Composite) {
        found.addAll(find((Composite) child, type));
      }
    }
    return found;
  }

  /** The button under the composite with the text of this translation key. */
  public static Button button(Composite parent, String key) {
    return ui(parent.getDisplay(), () -> {
      for (Button button : find(parent, Button.class)) {
        if (button.getText().equals(Translations.getString(key))) {
          return button;
        }
      }
      // Reaches the caller wrapped in IllegalStateException by ui().
      throw new IllegalArgumentException("no button " + key);
    });
  }

  /** A field of a window the program made, by its name. */
  public static <T> T field(Object owner, String name) throws ReflectiveOperationException {
    @SuppressWarnings("unchecked")
    T t = (T) ReflectionUtils.getFieldValue(owner, name);
    return t;
  }
}
