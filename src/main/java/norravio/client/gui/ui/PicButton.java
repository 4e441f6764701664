/*
 * An ExButton that draws an image for each hover state. Its paint listener is added after
 * ExButton's, so it runs after ExButton's flat painting and state hooks. It first draws a
 * background, either bgImage when transparent or a fill in the gc's background colour, then a
 * foreground image. That image falls back from press to hover to normal and is drawn at the
 * top-left or centred.
 */
package norravio.client.gui.ui;

import java.beans.Beans;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class PicButton extends ExButton {

  private Image hoverImage;
  private Image normalImage;
  private Image pressImage;
  private Image bgImage;

  private boolean isTransparent = false;
  private boolean bgCenter = false;
  private Point imgSize;

  public PicButton(Composite parent, int style) {
    // With NO_BACKGROUND the widget does not erase itself, so the paint listener covers the whole
    // area; DOUBLE_BUFFERED keeps the layered drawing from flickering.
    super(parent, style |  SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
    // In a GUI designer no paint listener is added, so the button paints as a plain ExButton.
    if (Beans.isDesignTime())
      return;

    this.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        GC gc = e.gc;
        if (isTransparent) {
          if (bgImage != null)
            gc.drawImage(bgImage, 0, 0);
        } else {
          Point p = PicButton.this.getSize();
          // The fill uses whatever background colour the gc currently has.
          gc.fillRectangle(0, 0, p.x, p.y);
        }

        Image fgImage = null;
        switch (getHoverState()) {
        case Normal:
          fgImage = normalImage;
          break;
        case Hover:
          fgImage = hoverImage == null ? normalImage : hoverImage;
          break;
        case Press:
          // A missing press image falls back to the hover image, then to the normal image.
          fgImage =
              pressImage == null ? (hoverImage == null ? normalImage
                  : hoverImage) : pressImage;
          break;
        default:
          throw new IllegalStateException("unknown state");
        }

        if (fgImage != null) {
          int x = 0, y = 0;
          if (bgCenter) {
            Point size = PicButton.this.getSize();
            // For example, an 80x40 button with a 32x32 imgSize draws the image at (24,4).
            x = (size.x - imgSize.x) / 2;
            y = (size.y - imgSize.y) / 2;
          }
          gc.drawImage(fgImage, x, y);
        }
      }
    });
  }

  @Override
  protected void checkSubclass() {}

  public Image getHoverImage() {
    return hoverImage;
  }

  public void setHoverImage(Image hoverImage) {
    this.hoverImage = hoverImage;
  }

  public Image getNormalImage() {
    return normalImage;
  }

  public void setNormalImage(Image normalImage) {
    this.normalImage = normalImage;
  }

  public Image getPressImage() {
    return pressImage;
  }

  public void setPressImage(Image pressImage) {
    this.pressImage = pressImage;
  }

  public Image getBgImage() {
    return bgImage;
  }

  public void setBgImage(Image bgImage) {
    this.bgImage = bgImage;
  }

  public boolean isTransparent() {
    return isTransparent;
  }

  public void setTransparent(boolean isTransparent) {
    this.isTransparent = isTransparent;
  }

  /**
   * The size is stored only when centring is on, and it must then be non-null, because paint reads
   * imgSize whenever bgCenter is set.
   */
  public void setBgCenter(boolean center, Point size) {
    bgCenter = center;
    if (center) {
      imgSize = size;
    }
  }
}
