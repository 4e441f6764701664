package norravio.client.gui;

import static org.junit.Assert.assertNotNull;

import norravio.client.Standin;

import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.Test;

/** A first start, with no user signed in on this computer, opens the welcome wizard. */
public class FirstStartTest {

  @BeforeClass
  public static void startStandin() throws Exception {
    Standin.start();
  }

  @Test
  public void firstStartShowsTheWelcomeWizard() throws Exception {
    Display display = Standin.startGUI();
    assertNotNull("the program's UI thread has no display", display);
    assertNotNull("no welcome wizard", Standin.waitForShell(display, WelcomeWizardPage.class));
  }
}
