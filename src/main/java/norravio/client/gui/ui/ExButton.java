/*
 * A Button that tracks a three-value hover state (Normal, Hover, Press) from mouse-track and mouse
 * events, redraws on every change, and calls optional per-state hook listeners that callers assign
 * to public fields. A button built with SWT.FLAT paints its own background and centred text, and
 * getBackground returns the press or hover colour for the current state. On each paint the flat
 * painting runs first, then the paint hook for the current state, so hooks draw over it.
 * Subclasses read getHoverState to choose what to draw.
 */
package norravio.client.gui.ui;

import com.google.common.base.Strings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;

public class ExButton extends Button {
  public static enum HoverState {
    Normal, Hover, Press
  }
  private HoverState state;

  private final boolean isFlat;

  private Color hoverColor;

  private Color pressColor;

  public ExButton(Composite parent, int style) {
    super(parent, style);

    // The flat flag is fixed at construction; a later style change does not affect it.
    this.isFlat = (style & SWT.FLAT) != 0;
    this.state = HoverState.Normal;

    this.addMouseTrackListener(new MouseTrackAdapter() {
      @Override
      public void mouseExit(MouseEvent e) {
        state = HoverState.Normal;
        // The mouse hooks are called with a null event.
        triggerListener(NormalMouse);
        redraw();
      }

      @Override
      public void mouseEnter(MouseEvent e) {
        state = HoverState.Hover;
        triggerListener(HoverMouse);
        redraw();
      }
    });

    this.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseUp(MouseEvent e) {
        // After release the pointer is taken to be still over the button, so the state goes back
        // to Hover, not Normal.
        state = HoverState.Hover;
        triggerListener(HoverMouse);
        redraw();
      }

      @Override
      public void mouseDown(MouseEvent e) {
        state = HoverState.Press;
        triggerListener(PressMouse);
        redraw();
      }
    });

    this.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        if (isFlat) {
          flatPaint(e.gc);
        }

        switch (state) {
          case Normal:
            triggerListener(NormalPaint, e);
            break;
          case Hover:
            triggerListener(HoverPaint, e);
            break;
          case Press:
            triggerListener(PressPaint, e);
            break;
          default:
            // Unreachable while HoverState has only its three values.
            throw new IllegalStateException("unknown hover state");
        }
      }
    });
  }

  @Override
  protected void checkSubclass() {}

  /**
   * Hook fields can be assigned at any time; a null hook is skipped.
   */
  public Listener NormalMouse;

  public Listener HoverMouse;

  public Listener PressMouse;

  public PaintListener NormalPaint;

  public PaintListener HoverPaint;

  public PaintListener PressPaint;

  /**
   * The text is centred; for example, a 100x30 button with 40x14 text draws at (30,8).
   */
  public void flatPaint(GC gc) {
    Point size = this.getSize();
    gc.setBackground(this.getBackground());
    gc.fillRectangle(0, 0, size.x, size.y);

    String text = this.getText();
    if (Strings.isNullOrEmpty(text))
      return;

    Point textSize = gc.textExtent(text);
    Point pos = new Point((size.x - textSize.x) / 2, (size.y - textSize.y) / 2);
    gc.drawString(text, pos.x, pos.y);
  }

  /**
   * Pressed uses pressColor and Hover uses hoverColor. A null colour falls back to the widget's
   * own background, so pressing without a pressColor does not use hoverColor.
   */
  @Override
  public Color getBackground() {
    Color c = null;
    if (state == HoverState.Press) {
      c = pressColor;
    }

    if (c != null)
      return c;

    if (state == HoverState.Hover) {
      c = hoverColor;
    }

    if (c == null) {
      c = super.getBackground();
    }
    return c;
  }

  public HoverState getHoverState() {
    return state;
  }

  private void triggerListener(Listener listener) {
    // Passes null, so hooks must not read the event.
    if (listener != null)
      listener.handleEvent(null);
  }

  private void triggerListener(PaintListener listener, PaintEvent event) {
    if (listener != null)
      listener.paintControl(event);
  }

  public Color getHoverColor() {
    return hoverColor;
  }

  public void setHoverColor(Color hoverColor) {
    this.hoverColor = hoverColor;
  }

  public Color getPressColor() {
    return pressColor;
  }

  public void setPressColor(Color pressColor) {
    this.pressColor = pressColor;
  }
}
