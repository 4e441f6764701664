/*
 * Looks up interface texts in the messages bundle, loaded once with the class; a missing key shows
 * as "!key!" instead of throwing, and the args variant passes the text to String.format.
 */
package norravio.client.gui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Translations {
  private static final String BUNDLE_NAME = "norravio.client.gui.messages"; //$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Translations() {
  }

  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }

  public static String getString(String key, Object... args) {
    return String.format(getString(key), args);
  }
}
