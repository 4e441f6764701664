package norravio.client.nativeos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import norravio.client.Standin;
import norravio.client.common.FileVersionObjectInfo;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NorravioPath;
import norravio.client.gui.CompleteWizardPage;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.SandboxInfo;
import norravio.client.gui.Translations;
import norravio.client.gui.UploadFilesWindow;
import norravio.client.gui.WelcomeWizardPage;
import norravio.client.gui.contextmenu.FileHistoryWindow;
import norravio.client.gui.contextmenu.PubByLinkWindow;
import norravio.client.gui.contextmenu.PublishedObjectInfo;
import norravio.client.helper.NorravioRequestHelper;
import norravio.client.helper.NorravioRequestHelper.UserInfoBean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The context-menu server of a signed-up client with its default sync folder, driven over 127.0.0.1:19080 as the
 * file manager's extension does, and the windows its commands open.
 */
public class LinuxShellExtServerTest {
  private static Display display;
  private static File home;
  private static File upload;

  @BeforeClass
  public static void signUpAndFinish() throws Exception {
    Standin.start();
    display = Standin.startGUI();
    final WelcomeWizardPage welcome = Standin.waitForShell(display, WelcomeWizardPage.class);
    Standin.signUp("ctx@example.com");
    // Each sandbox of the new account is wrapped in a SandboxInfo for the completion page.
    final List<SandboxInfo> folders = new ArrayList<SandboxInfo>();
    for (UserInfoBean.SandboxInfoBean bean : NorravioRequestHelper.getUserInfo().sandboxes) {
      folders.add(new SandboxInfo(bean));
    }
    // an upload the last run did not finish: resumed when the sync starts
    upload = Files.createTempDirectory(Standin.root.toPath(), "up").toFile();
    Files.write(new File(upload, "one.txt").toPath(), "one".getBytes());
    UploadFilesWindow.UploadFileInfo info = new UploadFilesWindow.UploadFileInfo(upload.getPath());
    info.sandboxId = folders.get(0).getSandboxId();
    info.sandboxMagic = folders.get(0).getSandboxMagic();
    info.sandboxName = folders.get(0).getName();
    info.destPath = "/";
    // Only the first folder's id, magic and name and a root destination are set.
    // unfinishedUploadIsResumedAtStart later expects the list to be empty and the server to hold
    // one version of one.txt.
    UploadFilesWindow.UploadFiles.getInstance().add(info);
    // syncExec blocks until the page is built and its button handled, so home is set before the
    // writes below use it.
    display.syncExec(() -> {
      CompleteWizardPage page = new CompleteWizardPage((Shell) welcome.getParent(), folders);
      page.open();
      home = folders.get(0).getSandbox().getLocalAbsPath();
      Standin.button(page, "CompleteWizardPage.btnNoGuide.text").notifyListeners(SWT.Selection, null);
    });
    Files.write(new File(home, "a.txt").toPath(), "first".getBytes());
    Files.write(new File(home, "b.tmp").toPath(), "ignored".getBytes());
    // Only a.txt is waited for; the state query test compares the answer for b.tmp with the answer
    // for a.txt.
    waitSynced("a.txt", 1);
  }

  @Test
  public void answersStatesAndRootsOverItsSocket() throws Exception {
    // Each command is answered with rsp, one value line and done, and get_ns_roots answers with
    // the sync folder root. The stat value for a.txt is the same one waitSynced waits for.
    List<String> expected = List.of("rsp", "stat\t0", "done", "rsp", "stat\t6", "done", "rsp", "path\t" + home, "done");
    waitFor(() -> expected.equals(
        ask("query_stat", path("a.txt"), "query_stat_v2", path("b.tmp"), "get_ns_roots", null)));
  }

  @Test
  public void fileOutsideAnySyncFolderIsNotSynced() throws Exception {
    // The test root lies outside the sync folder, and both query versions must give it the same
    // state.
    String outside = "path\t" + Standin.root;
    assertEquals(List.of("rsp", "stat\t4", "done", "rsp", "stat\t4", "done"),
        ask("query_stat", outside, "query_stat_v2", outside));
  }

  @Test
  public void unknownOrMalformedCommandClosesTheConnection() throws Exception {
    // After an unknown command the connection closes before any line arrives. The following
    // get_ns_roots is therefore never answered, and ask stops after a single <closed>.
    assertEquals(List.of("<closed>"), ask("no_such_command", null, "get_ns_roots", null));
    // A space instead of a tab between key and value also closes the connection.
    assertEquals(List.of("<closed>"), ask("query_stat_v2", "path " + home, "get_ns_roots", null));
  }

  @Test
  public void publishObjOpensTheShareLinkWindow() throws Exception {
    assertEquals(List.of("rsp", "done"), ask("publish_obj", path("a.txt")));
    PubByLinkWindow window = Standin.waitForShell(display, PubByLinkWindow.class);
    assertNotNull("no share link window", window);
    waitFor(() -> NorravioRequestHelper.getPublishedObjectInfo(nsPath("a.txt")).getUrl()
        .equals(Standin.ui(display, () -> Standin.find(window, Text.class).get(0).getText())));
  }

  /** The link's settings put a password and an expiry on it, and take them off again. */
  @Test
  public void linkSettingsTakeThePasswordAndTheExpiryOffAgain() throws Exception {
    Files.write(new File(home, "l.txt").toPath(), "link".getBytes());
    waitSynced("l.txt", 1);
    assertEquals(List.of("rsp", "done"), ask("publish_obj", path("l.txt")));
    waitFor(() -> NorravioRequestHelper.getPublishedObjectInfo(nsPath("l.txt")) != null);
    String url = NorravioRequestHelper.getPublishedObjectInfo(nsPath("l.txt")).getUrl();
    Link[] settingsLink = new Link[1];
    // Share link windows from other tests may still be open. The settings link is therefore taken
    // from the window whose first text field shows this file's URL, matched by its translated link
    // label.
    waitFor(() -> Standin.ui(display, () -> {
      for (Shell shell : display.getShells()) {
        if (shell instanceof PubByLinkWindow && Standin.find(shell, Text.class).get(0).getText().equals(url)) {
          for (Link link : Standin.find(shell, Link.class)) {
            settingsLink[0] = link.getText().equals(Translations.getString("PubByLinkWindow.link_1.text"))
                ? link : settingsLink[0];
          }
        }
      }
      return settingsLink[0] != null;
    }));
    // The dialog is run twice, turning both toggles on and then off. After each OK the test waits
    // until the dialog is disposed and the server's password and expiry match the toggle state.
    for (boolean on : new boolean[] { true, false }) {
      Standin.click(settingsLink[0]);
      Shell settings = Standin.waitForShell(display, "PubLinkACLSettingDialog.shlACLSetting.text");
      Standin.ui(display, () -> {
        List<Button> toggles = new ArrayList<Button>();
        for (Button button : Standin.find(settings, Button.class)) {
          if ((button.getStyle() & SWT.TOGGLE) != 0) {
            toggles.add(button);
          }
        }
        for (Button toggle : List.of(toggles.get(0), toggles.get(3))) { // expiry, password: the order they are made
          toggle.setSelection(on);
          toggle.notifyListeners(SWT.Selection, new Event());
        }
        return null;
      });
      Standin.click(Standin.button(settings, "PubLinkACLSettingDialog.btnOk.text"));
      waitFor(() -> {
        PublishedObjectInfo info = NorravioRequestHelper.getPublishedObjectInfo(nsPath("l.txt"));
        // When on, the password must be non-empty and the expiry positive. When off, the password
        // must be null or empty and the expiry zero or less.
        return settings.isDisposed() && Strings.isNullOrEmpty(info.getPassword()) != on
            && info.getExpireMillsSinceEpoch() > 0 == on;
      });
    }
  }

  @Test
  public void fileHistoryListsVersionsAndDownloadsAnOldOne() throws Exception {
    Files.write(new File(home, "h.txt").toPath(), "old".getBytes());
    waitSynced("h.txt", 1);
    Files.write(new File(home, "h.txt").toPath(), "new version".getBytes());
    waitSynced("h.txt", 2);
    assertEquals(List.of("rsp", "done"), ask("browse_file_history", path("h.txt")));
    FileHistoryWindow window = Standin.waitForShell(display, FileHistoryWindow.class);
    assertNotNull("no file history window", window);
    FileVersionObjectInfo[] old = new FileVersionObjectInfo[1];
    // The table is read on the UI thread once it has two rows. The data of its second row is the
    // version whose download must read "old".
    waitFor(() -> {
      display.syncExec(() -> {
        Table table = Standin.find(window, Table.class).get(0);
        old[0] = table.getItemCount() == 2 ? (FileVersionObjectInfo) table.getItem(1).getData() : null;
      });
      return old[0] != null;
    });
    File saved = new File(Standin.root, "h-old.txt");
    NorravioGUI.instance().asyncOpenFileDownloadDialog(nsPath("h.txt"), saved.getPath(), old[0].GetVersion(),
        old[0].getSize(), false, false);
    waitFor(() -> saved.isFile() && "old".equals(new String(Files.readAllBytes(saved.toPath()))));
  }

  @Test
  public void unfinishedUploadIsResumedAtStart() throws Exception {
    // Passes once the pending upload list is empty and the server holds exactly one version of
    // one.txt under the uploaded folder's name.
    waitFor(() -> UploadFilesWindow.UploadFiles.getInstance().getAll().isEmpty()
        && NorravioRequestHelper.getFileHistory(nsPath(upload.getName() + "/one.txt")).size() == 1);
  }

  /** Waits until the server keeps the given number of versions of the file and the client calls it synced. */
  private static void waitSynced(String name, int versions) throws Exception {
    // Both checks must hold in the same poll: the server's version count, and the stat\t0 line in
    // the client's reply for the file.
    waitFor(() -> NorravioRequestHelper.getFileHistory(nsPath(name)).size() == versions
        && ask("query_stat_v2", path(name)).contains("stat\t0"));
  }

  private static String path(String name) {
    return "path\t" + new File(home, name);
  }

  private static NorravioPath nsPath(String name) {
    File file = new File(home, name);
    // The sandbox is found from the file's own absolute path, and the path is made relative to
    // that sandbox.
    return NorravioPath.fromAbsolutePath(NSSandboxContainer.instance().get(file).getName(), file);
  }

  /** Sends commands (each with its one key/value line or none) on one connection; a closed one reads "<closed>". */
  private static List<String> ask(String... commandAndPair) throws Exception {
    List<String> lines = new ArrayList<String>();
    // A 30-second read timeout stops a server that never answers from hanging the test.
    try (Socket socket = new Socket("127.0.0.1", 19080)) {
      socket.setSoTimeout(30000);
      OutputStream os = socket.getOutputStream();
      BufferedReader reader = new BufferedReader(
          new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      for (int i = 0; i < commandAndPair.length; i += 2) {
        // A null value means the command is sent without a key/value line. Each block ends with
        // done.
        String pair = commandAndPair[i + 1] == null ? "" : commandAndPair[i + 1] + "\n";
        os.write((commandAndPair[i] + "\n" + pair + "done\n").getBytes(StandardCharsets.UTF_8));
        String line;
        // Reads until done or until the end of the stream. The end of the stream is recorded as
        // <closed> and no further commands are sent, because the server has dropped the
        // connection.
        do {
          line = reader.readLine();
          lines.add(line == null ? "<closed>" : line);
        } while (line != null && !line.equals("done"));
        if (line == null) {
          break;
        }
      }
    }
    return lines;
  }

  /**
   * Polls up to 600 times, 100 ms apart, which is about a minute, and treats an exception from the
   * condition as not yet. The final call after the loop lets a last false result fail the
   * assertion, and a last exception propagate, instead of being swallowed.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 600; i++) {
      try {
        if (condition.call()) {
          return;
        }
      } catch (Exception e) {
        // not there yet
      }
      Thread.sleep(100);
    }
    assertTrue("timed out", condition.call());
  }
}
