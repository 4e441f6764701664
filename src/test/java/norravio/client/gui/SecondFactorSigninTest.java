package norravio.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.Standin;
import norravio.client.helper.NorravioRequestHelper;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A sign-in that the server answers with NeedSmsAuthentication asks for the passcode sent by text message: a wrong
 * one is refused and nothing is saved, the right one signs in.
 */
public class SecondFactorSigninTest {
  private static final String USER = "user@example.com";

  @BeforeClass
  public static void everySignInNeedsATextedPasscode() throws Exception {
    System.setProperty("standin.secondFactor", "sms");
    Standin.start();
    NorravioRequestHelper.userSignup(USER, Standin.PASSWORD, "user");
  }

  @Test
  public void signInAsksForThePasscodeAndRefusesAWrongOne() throws Exception {
    Display display = Standin.startGUI();
    Standin.click(Standin.field(Standin.waitForShell(display, WelcomeWizardPage.class), "btnSignIn"));
    SigninWizardPage page = Standin.waitForShell(display, SigninWizardPage.class);
    Standin.ui(display, () -> {
      ((Text) Standin.field(page, "txtEmailAddress")).setText(USER);
      ((Text) Standin.field(page, "txtPassword")).setText(Standin.PASSWORD);
      return null;
    });
    Standin.click(Standin.field(page, "btnNextStep"));
    Shell dialog = Standin.waitForShell(display, "SmsAuthDialog.shlCellphoneDynamicPasscode.text");
    assertNotNull("no passcode was asked for", dialog);

    File state = new File(Standin.root, "server/state.json"); // the code the stand-in texted
    String[] sent = new String[1];
    // The state file may not hold the code yet, so reading is retried until textedCode returns
    // one. The one-element array carries the code out of the lambda.
    assertTrue(Standin.waitFor(() -> (sent[0] = textedCode(state)) != null));
    Text passcode = Standin.ui(display, () -> Standin.find(dialog, Text.class).get(0));
    Label refused = Standin.ui(display, () -> Standin.find(dialog, Label.class).stream()
        .filter(l -> l.getText().equals(Translations.getString("SmsAuthDialog.lblError.text"))).findFirst().get());
    // Any code other than the sent one is wrong: 111111 if the sent code is 000000, otherwise
    // 000000.
    enter(dialog, passcode, sent[0].equals("000000") ? "111111" : "000000");
    assertTrue("a wrong passcode was not refused", Standin.waitFor(() -> Standin.ui(display, refused::getVisible)));
    assertNull(PropertyDAO.get(NorravioDb.instance(), "config", "token", null));

    enter(dialog, passcode, sent[0]);
    assertNotNull("the right passcode did not sign in", Standin.waitForShell(display, CompleteWizardPage.class));
    assertEquals(USER, PropertyDAO.get(NorravioDb.instance(), "config", "user_name", null));
  }

  /**
   * Types the code on the display thread, then clicks the dialog's button found by its translated
   * label.
   */
  private static void enter(Shell dialog, Text passcode, String code) {
    Standin.ui(passcode.getDisplay(), () -> {
      passcode.setText(code);
      return null;
    });
    Standin.click(Standin.button(dialog, "TwofactorAuthDialog.btnNewButton.text"));
  }

  private static String textedCode(File state) {
    try {
      return new ObjectMapper().readTree(state).path("users").path(USER).path("tfCode").getTextValue();
    } catch (IOException e) {
      return null; // being written
    }
  }
}
