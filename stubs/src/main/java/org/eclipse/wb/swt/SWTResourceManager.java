// Stands in for WindowBuilder's org.eclipse.wb.swt.SWTResourceManager (no registry serves it): hands
// out shared colours, fonts, images and cursors on the default display and disposes them at exit.
package org.eclipse.wb.swt;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
  private static final Map<RGB, Color> colors_ = new HashMap<RGB, Color>();
  private static final Map<String, Font> fonts_ = new HashMap<String, Font>();
  private static final Map<String, Image> images_ = new HashMap<String, Image>();

  /** The display's own colour for an SWT.COLOR_* id (the display keeps and frees it). */
  public static Color getColor(int systemColorID) {
    return Display.getDefault().getSystemColor(systemColorID);
  }

  public static Color getColor(int r, int g, int b) {
    RGB rgb = new RGB(r, g, b);
    Color color = colors_.get(rgb);
    if (color == null) {
      color = new Color(Display.getDefault(), rgb);
      colors_.put(rgb, color);
    }
    return color;
  }

  public static Font getFont(String name, int size, int style) {
    String key = name + '|' + size + '|' + style;
    Font font = fonts_.get(key);
    if (font == null) {
      font = new Font(Display.getDefault(), name, size, style);
      fonts_.put(key, font);
    }
    return font;
  }

  /** An image from the class path (as Class.getResourceAsStream finds it), or null if it is missing. */
  public static Image getImage(Class<?> clazz, String path) {
    String key = clazz.getName() + '|' + path;
    Image image = images_.get(key);
    if (image == null) {
      image = loadImage(key, clazz.getResourceAsStream(path));
    }
    return image;
  }

  /** An image from a file, or null if it is missing. */
  public static Image getImage(String path) {
    Image image = images_.get(path);
    if (image == null) {
      try {
        image = loadImage(path, new FileInputStream(path));
      } catch (IOException e) {
        return null;
      }
    }
    return image;
  }

  private static Image loadImage(String key, InputStream in) {
    if (in == null) {
      return null;
    }
    try {
      Image image = new Image(Display.getDefault(), in);
      images_.put(key, image);
      return image;
    } catch (SWTException e) {
      return null;
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        // the image is read already
      }
    }
  }

  /** The display's own cursor for an SWT.CURSOR_* id (the display keeps and frees it). */
  public static Cursor getCursor(int id) {
    return Display.getDefault().getSystemCursor(id);
  }

  public static void dispose() {
    for (Map<?, ? extends Resource> cache : List.of(colors_, fonts_, images_)) {
      for (Resource resource : cache.values()) {
        resource.dispose();
      }
      cache.clear();
    }
  }
}
