/*
 * A Canvas that animates a horizontal slide between images in a list. goTo sets the destination
 * and starts a chain of timer tasks that request a redraw every 20 ms on the UI thread. Each paint
 * turns the elapsed time into eased progress and draws one or two adjacent images shifted by that
 * much. At full progress the state resets, so lastIndex equals destIndex and the timer chain
 * stops, and slideCompletedListener receives the final index. Equal indexes mean idle, and a
 * startTime of -1 means no slide is in progress.
 */
package norravio.client.gui.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import norravio.client.helper.GUIHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class SlideShow extends Canvas {
  /**
   * Milliseconds between animation redraws.
   */
  private static final int REFRESH_INTERVAL = 20;
  private List<Image> images;
  /**
   * -1 means no slide is running; otherwise it is the time in milliseconds that progress is
   * measured from.
   */
  private long startTime = -1;
  private long durationTime;
  /**
   * The slide moves from lastIndex toward destIndex; it is idle when the two are equal.
   */
  private volatile int lastIndex = 0;
  private volatile int destIndex = 0;
  private Timer timer;
  private volatile boolean isStopTimer;

  public SlideShow(Composite parent, int style) {
    super(parent, style | SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
    images = new ArrayList<Image>(3);
    timer = new Timer(true);

    this.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        slideShowPaint(e);
      }
    });
    this.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        clear();
        timer.cancel();
      }
    });
  }

  private class AnimationTask extends TimerTask {
    private long period;

    public AnimationTask(long period) {
      this.period = period;
    }

    /**
     * Each run schedules a fresh one-shot task rather than using a fixed-rate schedule, so
     * stopping only needs the flag; a task that runs after the stop still posts one last redraw.
     */
    @Override
    public void run() {
      GUIHelper.executeInUIThread(SlideShow.this, new Runnable() {
        @Override
        public void run() {
          if (SlideShow.this.isDisposed())
            return;
          SlideShow.this.redraw();
        }
      });
      if (isStopTimer)
        return;
      timer.schedule(new AnimationTask(period), period);
    }
  }

  private void startTimer(long period) {
    isStopTimer = false;
    timer.schedule(new AnimationTask(period), 0);
  }

  private void stopTimer() {
    isStopTimer = true;
  }

  public void clear() {
    // Drops the image references and resets both indexes to 0 without touching the timer or
    // startTime.
    images.clear();
    destIndex = 0;
    lastIndex = 0;
  }

  public void addImage(Image img) {
    images.add(img);
  }

  public int getCurPos() {
    return destIndex;
  }

  public boolean canPrev() {
    return destIndex > 0;
  }

  public boolean canNext() {
    // With no images, size()-1 is -1, so this returns false.
    return destIndex < images.size() - 1;
  }

  public boolean isEmpty() {
    return images.size() == 0;
  }

  public int getImageNum() {
    return images.size();
  }

  public void setDurationTime(long duration) {
    durationTime = duration;
  }

  public long getDurationTime() {
    return durationTime;
  }

  private Listener slideCompletedListener;

  public void setSlideCompletedListener(Listener listener) {
    this.slideCompletedListener = listener;
  }

  public void prevPic() {
    if (canPrev()) {
      goTo(destIndex - 1);
    }
  }

  public void nextPic() {
    if (canNext()) {
      goTo(destIndex + 1);
    }
  }

  /**
   * Jumping several indexes pans across every image in between, because the paint steps pageIndex
   * through them.
   */
  public void goTo(int index) {
    if (index < 0 || index >= images.size())
      throw new IllegalArgumentException(index + " is invalid index");

    // The first goTo of a slide sets the start time. A goTo during a slide that is past 0.8
    // progress treats that slide as finished and moves startTime forward by 0.8 of the duration.
    // For example, with a 500 ms duration and 450 ms elapsed, 50 ms remain counted as elapsed. At
    // 0.8 or less, lastIndex stays, so the slide is redirected from where it started.
    if (startTime < 0) {
      startTime = System.currentTimeMillis();
    } else {
      // next event occurred but current slide is not stop yet
      if (getCurProgress() > 0.8) {
        // current slide is almost stop
        // correct to pre-state
        lastIndex = destIndex;
        startTime = (long) (startTime + durationTime * 0.8);
      }
    }

    destIndex = index;
    startTimer(REFRESH_INTERVAL);
  }

  public void stop() {
    resetState();
    redraw();
  }

  private void resetState() {
    startTime = -1;
    lastIndex = destIndex;
    stopTimer();
  }

  private void slideShowPaint(PaintEvent e) {
    GC g = e.gc;
    int gWidth = getSize().x;

    // Idle case: the current image is drawn at the origin, or nothing if the list is empty.
    if (lastIndex == destIndex) {
      if (!isEmpty()) {
        g.drawImage(images.get(lastIndex), 0, 0);
      }
      return;
    }

    double dPrecentage = getCurProgress();

    // xOffset is the scroll position in pixels. For example, lastIndex 1, destIndex 3, progress
    // 0.25 and width 400 give (2*0.25+1)*400 = 600, so pageIndex is 1 and offset is -200. Image 1
    // is drawn at -200 and image 2 at 200.
    double xOffset = (destIndex - lastIndex) * dPrecentage;
    xOffset = (xOffset + lastIndex) * gWidth;

    int pageIndex = (int) (xOffset / gWidth);
    double offset = -xOffset % gWidth;
    g.drawImage(images.get(pageIndex), (int) offset, 0);

    // offset may be negative small value when index present as integer
    if (((int) offset) != 0) {
      // At progress 1, xOffset is an exact multiple of the width, so offset is 0 and pageIndex+1
      // is never read past the last image.
      g.drawImage(images.get(pageIndex + 1),
          (int) offset + gWidth, 0);
    }

    // Completion is detected and reported during a paint, with the final index as the event data.
    if (dPrecentage >= 1) {
      resetState();

      Listener listener = slideCompletedListener;
      if (listener != null) {
        Event ev = new Event();
        ev.data = lastIndex;
        listener.handleEvent(ev);
      }
    }
  }

  private double getCurProgress() {
    double dTime = System.currentTimeMillis() - startTime;
    // A zero duration makes every slide finish on its first paint.
    double dElapsed = durationTime == 0 ? 1 : dTime / durationTime;
    double dPercentage =
        dElapsed >= 1 ? 1 : convertLinearToEaseInEaseOut(dElapsed);
    return dPercentage;
  }

  // Piecewise quadratic easing: accelerates in the first half, decelerates in the second.
  private static double convertLinearToEaseInEaseOut(double dElapsed) {
    double dFirstHalfTime = dElapsed > 0.5 ? 0.5 : dElapsed;
    double dSecondHalfTime = dElapsed > 0.5 ? dElapsed - 0.5 : 0;
    double dResult =
        2 * dFirstHalfTime * dFirstHalfTime + 2 * dSecondHalfTime
            * (1 - dSecondHalfTime);
    return dResult;
  }

  @Override
  protected void checkSubclass() {}

}
