package norravio.client.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import norravio.client.Standin;
import norravio.client.helper.NorravioRequestHelper;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A first start, with no user signed in on this computer, opens the welcome wizard; a new user signs up, chooses
 * where the default sync folder goes, and the first sync brings its files to the server.
 */
public class FirstStartTest {

  @BeforeClass
  public static void startStandin() throws Exception {
    Standin.start();
  }

  @Test
  public void firstStartShowsTheWelcomeWizardAndANewUserSignsUpAndSyncs() throws Exception {
    Display display = Standin.startGUI();
    assertNotNull("the program's UI thread has no display", display);
    WelcomeWizardPage welcome = Standin.waitForShell(display, WelcomeWizardPage.class);
    assertNotNull("no welcome wizard", welcome);
    Standin.click(Standin.field(welcome, "btnSignUp"));

    SignupWizardPage signup = Standin.waitForShell(display, SignupWizardPage.class);
    Standin.ui(display, () -> {
      ((Text) Standin.field(signup, "txtEmail")).setText("new@example.com");
      ((Text) Standin.field(signup, "txtPassword")).setText(Standin.PASSWORD);
      ((Text) Standin.field(signup, "txtVerifyPassword")).setText(Standin.PASSWORD);
      return null;
    });
    Standin.click(Standin.field(signup, "btnSignup_"));

    CompleteWizardPage complete = Standin.waitForShell(display, CompleteWizardPage.class);
    assertNotNull("sign-up did not reach the last wizard page", complete);
    File folder = new File(Standin.root, "home/Chosen place");
    Standin.ui(display, () -> {
      ((Text) Standin.field(complete, "txtLocation")).setText(folder.getPath());
      return null;
    });
    Standin.click(Standin.field(complete, "btnNoGuide"));

    assertTrue("the default sync folder was not made", Standin.waitFor(folder::isDirectory));
    // "hello" is 5 bytes, the usedSpace value polled for below.
    Files.write(new File(folder, "first.txt").toPath(), "hello".getBytes());
    assertTrue("the first sync did not bring the file to the server",
        Standin.waitFor(() -> NorravioRequestHelper.getUserInfo().sandboxes.get(0).usedSpace == 5));
  }
}
