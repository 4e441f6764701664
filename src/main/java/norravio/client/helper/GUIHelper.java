/*
 * Static SWT helpers shared by the client UI. init records whether the display is retina, which is
 * accepted only on OS X, and whether the system bar is dark. centerShell picks a monitor from the
 * parent's position or from the main window rectangle saved as JSON in the property store, which
 * readRectangleJson decodes, and then centres the shell on that monitor. The remaining helpers
 * post tasks to the UI thread, open message boxes that stay on top on OS X, draw dashed borders,
 * draw retina images at half size, and centre a control horizontally.
 */
package norravio.client.helper;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Map;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.IOUtils;
import norravio.client.common.Platform;
import norravio.client.gui.PicturesManager;
import norravio.client.gui.Translations;

import org.apache.log4j.Logger;
import org.codehaus.jackson.type.TypeReference;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class GUIHelper {
  private static final Logger logger = Logger.getLogger(GUIHelper.class);
  public static boolean isRetina;
  public static boolean isDarkSystemBar;

  /**
   * A true retina flag off OS X throws IllegalStateException. A false flag leaves isRetina
   * unchanged rather than clearing it.
   */
  public static void init(boolean retina, boolean isDarkSystemBar) {
    if (retina) {
      Preconditions.checkState(Platform.isOSX(), "why is not osx platform");
      isRetina = true;
    }

    GUIHelper.isDarkSystemBar = isDarkSystemBar;
  }

  public static void centerShell(Shell shell) {
    centerShell(shell, true);
  }

  /**
   * The location found here only chooses a monitor; the shell is centred on that monitor, not
   * moved to the location itself. A hidden or absent parent falls back to the saved rectangle when
   * readDb is true, and otherwise to the primary monitor.
   */
  public static void centerShell(Shell shell, boolean readDb) {
    // 如果有父窗口，则父窗口位置默认为原点；否则从Config中读取上次保存的位置。
    Point location = null;
    if (shell.getParent() != null &&
        shell.getParent().getVisible()) {
      location = shell.getParent().getLocation();
    } else if (readDb) {
      // Returns null when nothing has been saved, and readRectangleJson then returns null as well.
      String rectStr = PropertyDAO.get(
          NorravioDb.instance(), "config", "main_form_client_rectangle", null);
      Rectangle rect = readRectangleJson(rectStr);
      if (rect != null) {
        location = new Point(rect.x, rect.y);
      }
    }

    int width = shell.getSize().x;
    int height = shell.getSize().y;

    Rectangle pDisplayBounds = null;
    if (location != null) {
      Monitor[] monitors = shell.getDisplay().getMonitors();
      for (Monitor monitor : monitors) {
        if (monitor.getBounds().contains(location)) {
          pDisplayBounds = monitor.getBounds();
          break;
        }
      }
    }
    if (pDisplayBounds == null) {
      // 找不到包含该位置的屏幕时使用主屏
      pDisplayBounds = shell.getDisplay().getPrimaryMonitor().getBounds();
    }
    Preconditions.checkNotNull(pDisplayBounds, "can't get bound of monitors");

    // For example, on a monitor at x=1920 that is 1920x1080, an 800x600 shell is placed at
    // x=1920+560=2480 and y=240. A shell larger than the monitor gives a negative offset.
    int nLeft = (pDisplayBounds.width - width) / 2;
    int nTop = (pDisplayBounds.height - height) / 2;

    shell.setBounds(pDisplayBounds.x + nLeft, pDisplayBounds.y + nTop, width, height);
  }

  /**
   * Expects a JSON object whose x, y, width and height values are strings of integers. A JSON
   * parse failure is logged and null is returned. A missing key makes Integer.parseInt receive
   * null, which throws NumberFormatException to the caller.
   */
  public static Rectangle readRectangleJson(String rectStr) {
    if (rectStr == null) {
      return null;
    }
    try {
      Map<String, String> tmp = IOUtils.fromJson(rectStr, new TypeReference<Map<String, String>>() {
      });
      return new Rectangle(Integer.parseInt(tmp.get("x")), Integer.parseInt(tmp.get("y")),
          Integer.parseInt(tmp.get("width")), Integer.parseInt(tmp.get("height")));
    } catch (IOException ex) {
      logger.warn("get main form client rectangle failed", ex);
    }
    return null;
  }

  public static void executeInUIThread(Widget widget, Runnable task) {
    if (!widget.isDisposed()) {
      // asyncExec queues the task to run on the UI thread and returns at once. Nothing is queued
      // if the widget is already disposed.
      widget.getDisplay().asyncExec(task);
    }
  }

  public static int getOnTopFlag() {
    // Returns 0 on other platforms, so OR-ing this flag into a style has no effect there.
    return Platform.isOSX() ? SWT.ON_TOP : 0;
  }

  public static int messageBox(Shell shell, String msg) {
    return messageBox(shell, Translations.getString("Common.tipsTitle"), msg);
  }

  public static int messageBox(Shell shell, String title, String msg) {
    return messageBox(shell, title, msg, SWT.ICON_INFORMATION | getOnTopFlag());
  }

  public static int messageBox(Shell shell, String title, String msg, int style) {
    MessageBox msgBox = new MessageBox(shell, style);
    msgBox.setText(title);
    msgBox.setMessage(msg);
    // Blocks until the box is closed and returns the SWT id of the button that was pressed.
    return msgBox.open();
  }

  public static void drawDottedBorder(GC gc, Point size) {
    // Dashes are 4 pixels long with 2-pixel gaps, repeating every 6 pixels. For a width of 20,
    // dashes start at 0, 6, 12 and 18, and the last one reaches 22, past the right edge.
    int LINE_WIDTH = 4;
    int SPACE_WIDTH = 2;
    int x = 0;
    int y = size.y - 1;
    for (; x < size.x; x += LINE_WIDTH + SPACE_WIDTH) {
      gc.drawLine(x, 0, x + LINE_WIDTH, 0);
      gc.drawLine(x, y, x + LINE_WIDTH, y);
    }
    // The top and bottom rows are drawn first at y=0 and y=size.y-1, then the left and right
    // columns at x=0 and x=size.x-1.
    x = size.x - 1;
    for (y = 0; y < size.y; y += LINE_WIDTH + SPACE_WIDTH) {
      gc.drawLine(0, y, 0, y + LINE_WIDTH);
      gc.drawLine(x, y, x, y + LINE_WIDTH);
    }
  }

  /**
   * 这是一个解决画图中retina问题的简单方法，将会画出图片名字为picName的图片，如果对应的
   * 图片是retina图片<br>
   * 那么将会绘制图片的一半大小
   * @param gc
   * @param picName
   * @param destX   绘制图片的左上角X轴
   * @param destY   绘制图片的左上角Y轴
   */
  public static void drawRetinaImage(GC gc, String picName, int destX, int destY) {
    PicturesManager.RetinaImage img = PicturesManager.getRetinaImage(picName);
    drawRetinaImage(gc, img, destX, destY);
  }

  /**
   * 这是一个解决画图中retina问题的简单方法，将会画出给定的图片，如果对应的图片是
   * retina图片<br>
   * 那么将会绘制图片的一半大小
   * @param gc
   * @param retinaImg  这是一个retina图片结构{@link PicturesManager.RetinaImage}
   * @param destX      绘制图片的左上角X轴
   * @param destY      绘制图片的左上角Y轴
   *
   */
  public static void drawRetinaImage(GC gc, PicturesManager.RetinaImage retinaImg, int destX, int destY) {
    Image img = retinaImg.getImage();
    Rectangle rect = img.getBounds();
    int width, height;
    width = rect.width;
    height = rect.height;

    int destWidth, destHeight;
    destWidth = width;
    destHeight = height;
    // The whole source image is drawn into a destination half its size. For example, a 64x48
    // retina image covers 32x24 pixels on screen.
    if (retinaImg.isRetina()) {
      destWidth /= 2;
      destHeight /= 2;
    }

    gc.drawImage(img, 0, 0, width, height, destX, destY, destWidth, destHeight);
  }

  public static void centerControl(Control control) {
    Control parent = control.getParent();
    Point pos = control.getLocation();
    // Only x is recomputed; the control keeps its current y.
    pos.x = (parent.getSize().x - control.getSize().x) / 2;
    control.setLocation(pos);
  }
}
