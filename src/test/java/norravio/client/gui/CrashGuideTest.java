package norravio.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import norravio.client.Standin;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/** A start whose restart count (-R) is over the limit shows the crash guide instead of syncing. */
public class CrashGuideTest {

  @BeforeClass
  public static void signUp() throws Exception {
    Standin.start();
    Standin.signUp("crash@example.com");
  }

  @Test
  public void aRestartCountOverTheLimitOpensTheCrashGuide() throws Exception {
    // 4 is over the restart limit.
    final Display display = Standin.startGUI("-R", "4");
    // The first shell of any type, because the crash guide opens instead of any other window.
    final Shell shell = Standin.waitForShell(display, Shell.class);
    assertNotNull("no window opened", shell);
    // Compared with the translated title, so the test holds in any language.
    assertEquals(Translations.getString("CrashGuideDialog.shlTitle"), Standin.ui(display, shell::getText));
  }
}
