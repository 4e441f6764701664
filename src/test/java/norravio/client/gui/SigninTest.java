package norravio.client.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.Standin;
import norravio.client.common.SandboxACL;
import norravio.client.common.SandboxACL.SandboxPermission;
import norravio.client.helper.NorravioRequestHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sign-in refuses empty fields and a wrong password; with the right one the last wizard page lets the user leave
 * a folder shared with them off this computer, and binds the rest.
 */
public class SigninTest {
  private static final String USER = "user@example.com";

  @BeforeClass
  public static void shareAFolderWithANewUser() throws Exception {
    Standin.start();
    NorravioRequestHelper.userSignup(USER, Standin.PASSWORD, "user");
    Standin.signUp("owner@example.com");
    // Everyone else has no right to the new folder; only USER gets read-write.
    SandboxACL acl = new SandboxACL(SandboxPermission.NO_RIGHT);
    acl.addUser(USER, SandboxPermission.READ_WRITE);
    NorravioRequestHelper.createSyncFolder("Team", "", acl);
    // Removed after both sign-ups, so the start that follows opens the welcome wizard.
    PropertyDAO.delete(NorravioDb.instance(), "config", "user_name"); // no one signed in on this computer
  }

  @Test
  public void signInRefusesWrongInputThenBindsTheFoldersChosen() throws Exception {
    Display display = Standin.startGUI();
    Standin.click(Standin.field(Standin.waitForShell(display, WelcomeWizardPage.class), "btnSignIn"));
    SigninWizardPage page = Standin.waitForShell(display, SigninWizardPage.class);
    Label tips = Standin.field(page, "lblNotification");
    Text email = Standin.field(page, "txtEmailAddress");
    Text password = Standin.field(page, "txtPassword");
    Button next = Standin.field(page, "btnNextStep");
    String refused = Translations.getString("SigninWizardPage.others.invalidEmailOrPassword");

    Standin.click(next);
    // Clicking next with both fields empty must already show the refused notice.
    assertTrue("empty fields were not refused", Standin.waitFor(() -> Standin.ui(display, tips::getText).equals(refused)));
    Standin.ui(display, () -> {
      email.setText(USER);
      password.setText("wrong-password");
      return null;
    });
    Standin.click(next);
    assertTrue("a wrong password was not refused", Standin.waitFor(
        () -> Standin.ui(display, () -> next.getEnabled() && tips.getText().equals(refused))));
    assertNull(PropertyDAO.get(NorravioDb.instance(), "config", "user_name"));

    Standin.ui(display, () -> {
      password.setText(Standin.PASSWORD);
      return null;
    });
    Standin.click(next);
    CompleteWizardPage complete = Standin.waitForShell(display, CompleteWizardPage.class);
    assertNotNull("sign-in did not reach the last wizard page", complete);
    Standin.click(Standin.button(complete, "CompleteWizardPage.others.linkDetailSettings"));
    Shell folders = Standin.waitForShell(display, "WizardSyncFolderConfigDialog.shlSyncFolderConfiguration.text");
    Standin.ui(display, () -> {
      Table table = Standin.find(folders, Table.class).get(0);
      for (TableItem item : table.getItems()) {
        // Column 1 holds the folder name. Only the Team row is selected, and the Selection event
        // is sent by hand because setSelection fires no listeners.
        if (item.getText(1).equals("Team")) {
          table.setSelection(item);
          Event event = new Event();
          event.item = item;
          table.notifyListeners(SWT.Selection, event);
        }
      }
      return null;
    });
    // Don't sync on this computer applies to the selected Team row; OK then closes the dialog.
    Standin.click(Standin.button(folders, "WizardSyncFolderConfigDialog.btnDontSyncOn.text"));
    Standin.click(Standin.button(folders, "WizardSyncFolderConfigDialog.btnOk.text"));
    Standin.click(Standin.field(complete, "btnNoGuide"));

    File home = new File(Standin.root, "home");
    assertTrue("the default sync folder was not bound", Standin.waitFor(
        () -> new File(home, Translations.getString("NorravioGUI.others.defaultSandboxName")).isDirectory()));
    // Checked only after the default folder exists, so binding has run by the time Team is found
    // missing.
    assertFalse("a folder left off this computer was bound", new File(home, "Team").exists());
  }
}
