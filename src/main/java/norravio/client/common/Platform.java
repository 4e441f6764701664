/*
 * Reads the os.name property once at class load, lowercased with the English locale, and sets each
 * flag by substring match. The getters then just return these fixed values.
 */
package norravio.client.common;

import java.util.Locale;

public final class Platform {

  private static final String osType = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
  private static final boolean isLinux_ = osType.contains("linux");
  private static final boolean isOSX_ = osType.contains("mac");
  private static final boolean isWindows_ = osType.contains("windows");

  public static boolean isLinux() {
    return isLinux_;
  }

  public static boolean isOSX() {
    return isOSX_;
  }

  public static boolean isWindows() {
    return isWindows_;
  }
}
