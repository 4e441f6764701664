package norravio.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import norravio.client.Standin;
import norravio.client.common.IgnorePathList;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.common.StringUtils;
import norravio.client.helper.GUIHelper;
import norravio.client.helper.StartParamsHelper;
import norravio.client.helper.StartParamsHelper.HomeMigrationParam;
import norravio.client.helper.StartParamsHelper.ParamName;
import norravio.client.helper.StartParamsHelper.StartParameters;

import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start parameters the launcher daemon passes are read; the public edition refuses a private server. */
public class StartParamsTest {

  @BeforeClass
  public static void startStandinForThePublicEdition() throws Exception {
    Standin.start();
    Path settings = new File(System.getProperty("norravio.config.dir"), "norravio.properties").toPath();
    Files.write(settings, new String(Files.readAllBytes(settings)).replace("enterprise=true", "enterprise=false")
        .getBytes());
  }

  @Test
  public void startParametersAreParsed() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.out is swapped so the version print can be read, and the finally block restores it
    // even if main throws.
    System.setOut(new PrintStream(printed));
    try {
      NorravioGUI.main(new String[] { "-v" });
    } finally {
      System.setOut(out);
    }
    assertEquals("3.0.0", printed.toString().trim());

    NSSandbox folder = new NSSandbox(7, 8, new File(Standin.root, "Sync"));
    // Stores the ignore list for the -I parameter to read; the /docs entry comes from this list,
    // not from the argument after -I.
    StartParamsHelper.notifyIgnorePathChanged(
        new IgnorePathList(folder, ImmutableList.of(NorravioPath.fromNorravioPath(folder, "/docs"))));
    // The -M value is the migration's JSON, turned into UTF-8 bytes and then Base64.
    String migration = StringUtils.bytesToBase64String(StringUtils.stringToUTF8Bytes(
        new HomeMigrationParam(folder, "/new/home", 15, true).toJson())); // as notifyHomeMigration sends it
    StartParameters params = StartParamsHelper.consumeStartParameters(
        new String[] { "-R", "4", "-S", "QEBAYUBiLmM=", "-I", "dumy", "-M", migration });
    assertEquals(4, params.getRestart());
    assertEquals("QEBAYUBiLmM=", params.getSwitchAccountParam());
    // /docs/a counts as ignored because it lies under the ignored /docs.
    assertTrue(params.getIgnorePathParam().toIgnorePath().isPathIgnored(NorravioPath.fromNorravioPath(folder, "/docs/a")));
    assertEquals("/new/home", params.getHomeMigrationParam().getNewRootDir());
    assertEquals(7, params.getHomeMigrationParam().getSandbox().getId());
    // A second consume with -I finds no stored list, so the parameter is not present.
    assertFalse("the ignore list is read once",
        StartParamsHelper.consumeStartParameters(new String[] { "-I", "dumy" }).hasParam(ParamName.IGNORE_PATH));
  }

  @Test
  public void publicEditionRefusesAPrivateServer() throws Exception {
    Standin.signUp("public@example.com");
    Display display = Standin.startGUI();
    assertTrue("no message before the start goes on", Standin.waitFor(() -> {
      StackTraceElement[] stack = display.getThread().getStackTrace();
      // Matches a GUIHelper frame called directly by NorravioGUI.open, meaning the UI thread is
      // held in a message shown during open.
      for (int i = 0; i + 1 < stack.length; i++) {
        if (stack[i].getClassName().equals(GUIHelper.class.getName())
            && stack[i + 1].getClassName().equals(NorravioGUI.class.getName())
            && stack[i + 1].getMethodName().equals("open")) {
          return true;
        }
      }
      return false;
    }));
    // Checked while open is still held at the message.
    assertFalse("a private server was used by the public edition", Standin.running("SyncThread"));
  }
}
