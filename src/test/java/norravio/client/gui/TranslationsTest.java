/*
 * Scans the Java sources under two source roots and checks that each text key passed to
 * Translations.getString, and each picture file named in a string literal, is available. Both
 * tests share sources(), which reads every .java file as UTF-8 text. Names are pulled out with
 * regular expressions and collected in sorted sets, so duplicates count once. They are then looked
 * up against Translations and the classpath. Failures go into one list, so a single assertion
 * reports every missing entry.
 */
package norravio.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** Every text key and every picture the client code names ships with the main code. */
public class TranslationsTest {

  /**
   * Matches getString( followed by one string literal or several joined with +, ending at a comma
   * or a closing parenthesis. Group 1 keeps the literals with their quotes, so "A." + "b" later
   * becomes A.b. A call whose key is not a literal is not matched, which is why DYNAMIC_KEYS is
   * added by hand.
   */
  private static final Pattern KEY = Pattern.compile(
      "Translations\\s*\\.\\s*getString\\s*\\(\\s*(\"[^\"]*\"(?:\\s*\\+\\s*\"[^\"]*\")*)\\s*[,)]");
  /**
   * Matches a quoted name made of word characters, @, /, % or - that ends in .png, .jpg or .gif.
   * Allowing % lets %s templates through to the fill-in step.
   */
  private static final Pattern PICTURE = Pattern.compile("\"([\\w@/%-]+\\.(?:png|jpg|gif))\"");
  private static final String PICS = "/norravio/client/gui/pics/";

  /** Keys the code builds at run time (ACL names, history operations, nested-folder hints, mail errors). */
  private static final List<String> DYNAMIC_KEYS = Arrays.asList(
      "SyncFolderACLComposite.others.readonly", "SyncFolderACLComposite.others.writeonly",
      "SyncFolderACLComposite.others.readwrite", "SyncFolderACLComposite.others.previewonly",
      "SyncFolderACLComposite.others.manage", "FileHistoryWindow.other.unknown", "FileHistoryWindow.other.add",
      "FileHistoryWindow.other.edit", "FileHistoryWindow.other.rename", "FileHistoryWindow.other.move",
      "FileHistoryWindow.other.copy", "FileHistoryWindow.other.delete", "FileHistoryWindow.other.restore",
      "FileHistoryWindow.other.purge", "FileHistoryWindow.other.lock", "FileHistoryWindow.other.unlock",
      "SyncFolderHomeSelector.others.nestedSyncFolderHint",
      "SyncFolderHomeSelector.others.nestedSyncFolderHint_Ancestor",
      "SyncFolderHomeSelector.others.nestedSyncFolderHint_Progeny",
      "PubByEmailWindow.others.invalidGroupName", "PubByEmailWindow.others.inputIsMailformed");

  private static List<String> sources() throws IOException {
    List<String> texts = new ArrayList<>();
    // Both roots are relative to the working directory. Files.walk throws if one of them does not
    // exist, so the test fails rather than skipping that root.
    for (String root : new String[] {"src/main/java", "001_client/src/main/java"}) {
      try (Stream<Path> files = Files.walk(Paths.get(root))) {
        // Casting the stream's iterator method to Iterable gives a plain for loop, so the checked
        // IOException from readAllBytes can propagate, which a forEach lambda would not allow.
        for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
          texts.add(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
        }
      }
    }
    return texts;
  }

  @Test
  public void everyKeyTheCodeAsksForHasAText() throws IOException {
    TreeSet<String> keys = new TreeSet<>(DYNAMIC_KEYS);
    for (String text : sources()) {
      Matcher m = KEY.matcher(text);
      while (m.find()) {
        // Removes each quote-plus-quote join and then the remaining quotes, so concatenated
        // literals become one key.
        keys.add(m.group(1).replaceAll("\"\\s*\\+\\s*\"", "").replace("\"", ""));
      }
    }
    // The lower bound of 600 guards against the pattern or the roots matching nothing, which would
    // leave the missing list trivially empty.
    assertTrue("too few keys found: " + keys.size(), keys.size() > 600);
    List<String> missing = new ArrayList<>();
    for (String key : keys) {
      // A result equal to the key wrapped in exclamation marks is treated as a key that has no
      // text.
      if (Translations.getString(key).equals('!' + key + '!')) {
        missing.add(key);
      }
    }
    assertEquals("keys without a text", new ArrayList<String>(), missing);
    // Also checks argument formatting: the long 42 is filled into the retryInSeconds text.
    assertEquals("Resend (42 s)", Translations.getString("SmsAuthDialog.others.retryInSeconds", 42L));
  }

  @Test
  public void everyPictureTheCodeNamesIsOnTheClasspath() throws IOException {
    TreeSet<String> names = new TreeSet<>();
    for (String text : sources()) {
      Matcher m = PICTURE.matcher(text);
      while (m.find()) {
        String name = m.group(1);
        // Templates are expanded into each variant the check covers. A name with /%s/ as a
        // directory gets white and dark. Any other %s gets Normal, Hover and Press, so a%s.png
        // yields aNormal.png, aHover.png and aPress.png. A name without %s is kept as is.
        String[] fills = !name.contains("%s") ? new String[] {""}
            : name.contains("/%s/") ? new String[] {"white", "dark"} : new String[] {"Normal", "Hover", "Press"};
        for (String fill : fills) {
          names.add(name.replace("%s", fill));
        }
      }
    }
    List<String> missing = new ArrayList<>();
    for (String name : names) {
      // Names starting with / are absolute classpath resources; all others are relative to the
      // pics directory.
      String path = name.startsWith("/") ? name : PICS + name;
      // A picture also counts as present when both the zh and the en subdirectories hold a copy.
      boolean perLanguage = exists(PICS + "zh/" + name) && exists(PICS + "en/" + name);
      if (!exists(path) && !perLanguage) {
        missing.add(path);
      }
    }
    assertEquals("pictures not on the classpath", new ArrayList<String>(), missing);
  }

  private static boolean exists(String path) {
    return TranslationsTest.class.getResource(path) != null;
  }
}
