/*
 * Checks signing in again after the server refuses a token. The setup signs a user up and saves
 * that user with the literal token value refused. After the GUI starts, an upload with that token
 * must fail with status 401. The sign-in dialog then shows the invalid password label for a wrong
 * password. With the right password, a token other than refused is stored.
 */
package norravio.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.Standin;
import norravio.client.common.NSSandbox;
import norravio.client.connection.RequestException;
import norravio.client.helper.NorravioRequestHelper;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/** A token the server refuses, on an upload or at start, asks the user to sign in again, and keeps the new one. */
public class ResigninTest {
  private static final String USER = "again@example.com";

  @BeforeClass
  public static void signUpAndKeepATokenTheServerRefuses() throws Exception {
    Standin.start();
    NorravioRequestHelper.userSignup(USER, Standin.PASSWORD, "again");
    // Saved as the signed-in user with the token value refused, which the server rejects.
    SigninWizardPage.saveUser(USER, "refused", null);
  }

  @Test
  public void refusedTokenAsksForThePasswordAgain() throws Exception {
    Display display = Standin.startGUI();
    try {
      // Sandbox id 1 and magic 1 only carry the request; what is checked is the 401 for the token.
      Standin.upload(new NSSandbox(1, 1, Standin.root), "hello".getBytes());
      fail("an upload passed with a refused token");
    } catch (RequestException e) {
      assertEquals(401, e.getHttpStatus()); // what makes the sync thread open the sign-in dialog
    }
    Shell signin = Standin.waitForShell(display, "SigninDialog.others.signin");
    Text password = Standin.ui(display, () -> Standin.find(signin, Text.class).get(0));
    Standin.ui(display, () -> {
      password.setText("wrong-password");
      return null;
    });
    Standin.click(Standin.button(signin, "ConfigurationWindow.btnOk.text"));
    String wrong = Translations.getString("SigninDialog.others.invalidPassword");
    assertTrue("a wrong password was not refused", Standin.waitFor(() -> Standin.ui(display,
        () -> Standin.find(signin, Label.class).stream().anyMatch(l -> l.getText().equals(wrong)))));

    Standin.ui(display, () -> {
      password.setText(Standin.PASSWORD);
      return null;
    });
    Standin.click(Standin.button(signin, "ConfigurationWindow.btnOk.text"));
    // Refused is also the default passed here, so the check passes only once a row with a
    // different token exists.
    assertTrue("the new token was not kept", Standin.waitFor(
        () -> !PropertyDAO.get(NorravioDb.instance(), "config", "token", "refused").equals("refused")));
  }
}
