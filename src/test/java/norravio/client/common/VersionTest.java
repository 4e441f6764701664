package norravio.client.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The upgrade check offers a version only when it is newer, number by number. */
public class VersionTest {

  @Test
  public void comparesNumberByNumber() {
    // Numeric, not textual: 10 > 9 although "1" sorts before "9".
    assertTrue(new Version("3.10.0").compareTo(new Version("3.9.12")) > 0);
    assertTrue(new Version("3.9.12").compareTo(new Version("3.10.0")) < 0);
    assertTrue(new Version("3.2.1").compareTo(new Version("3.2")) > 0);
    // A missing part counts as 0.
    assertEquals(0, new Version("3.2").compareTo(new Version("3.2.0")));
  }
}
