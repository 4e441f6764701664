/*
 * Measures upstream and downstream throughput in bytes per second by sampling the running byte
 * counters held by RuntimeContext. The first start schedules timerCallback every meterInterval_
 * milliseconds. Each callback turns the counter growth since the previous sample into a rate,
 * which the getters read under the same lock. start and pause are reference counted. The last
 * pause zeroes both rates and resets the stored counters to the current totals, so after a restart
 * the first interval counts only new traffic.
 */
package norravio.client.context;

import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import norravio.client.common.TimerTaskExecutor;

@ThreadSafe
public final class TrafficRateMeter {
  /**
   * Sampling period in milliseconds; it is both the timer delay and the divisor for the rate.
   */
  private final long meterInterval_;
  private final Object innerLock_ = new Object();
  /** The statics varliable. The unit is byte/s */
  private long upstreamRatePerSecond_;
  private long downstreamRatePerSecond_;
  private long lastDownstreamByteCounter_;
  private long lastUpstreamByteCounter_;

  // Inner status
  private int refCount_;
  private ScheduledFuture<?> future_;

  public TrafficRateMeter(long intervalTime) {
    // Intervals of 500 ms or less are rejected.
    Preconditions.checkArgument(intervalTime > 500L,
        "Intervale time (%d) is too short to measure the traffic rate",
        intervalTime);
    this.meterInterval_ = intervalTime;
  }

  private void timerCallback() {
    synchronized (innerLock_) {
      long downstreamByteCounter = RuntimeContext.getContext()
          .getDownstreamBytesCounter();
      long upstreamByteCounter = RuntimeContext.getContext()
          .getUpstreamBytesCounter();
      // Bytes moved since the previous sample; the stored counters are then moved forward so the
      // next interval starts from here.
      long downStreamBytes = downstreamByteCounter - lastDownstreamByteCounter_;
      long upStreamBytes = upstreamByteCounter - lastUpstreamByteCounter_;
      lastDownstreamByteCounter_ = downstreamByteCounter;
      lastUpstreamByteCounter_ = upstreamByteCounter;
      // change to Bps
      long newDownStreamRate = downStreamBytes
          * TimeUnit.SECONDS.toMillis(1L) / meterInterval_;
      long newUpStreamRate = upStreamBytes * TimeUnit.SECONDS.toMillis(1L)
          / meterInterval_;
      // If a counter fell below the last sample, the delta is negative; clamping to 0 keeps the
      // getters' non-negative asserts true.
      downstreamRatePerSecond_ = newDownStreamRate > 0L ? newDownStreamRate
          : 0L;
      upstreamRatePerSecond_ = newUpStreamRate > 0L ? newUpStreamRate : 0L;
    }
  }

  public long getUpstreamRatePerSecond() {
    synchronized (innerLock_) {
      assert upstreamRatePerSecond_ >= 0L;
      return upstreamRatePerSecond_;
    }
  }

  public long getDownstreamRatePerSecond() {
    synchronized (innerLock_) {
      assert downstreamRatePerSecond_ >= 0L;
      return downstreamRatePerSecond_;
    }
  }

  /**
   * Starts measuring the traffic rate. Calls are reference counted; only the
   * first call schedules the periodic measurement.
   */
  public void start() {
    synchronized (innerLock_) {
      assert refCount_ >= 0;
      if (refCount_++ > 0) {
        assert future_ != null;
        return;
      }
      future_ = TimerTaskExecutor.instance().scheduleWithFixedDelay(
          new Runnable() {
            @Override
            public void run() {
              timerCallback();
            }
          }, meterInterval_, meterInterval_, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Pauses the measurement once every start has been matched by a pause, and
   * resets the measured rates.
   */
  public void pause() {
    synchronized (innerLock_) {
      assert refCount_ > 0;
      if (--refCount_ > 0) {
        return;
      }
      /* Reset the traffic statistics when we pause the meter */
      upstreamRatePerSecond_ = 0L;
      downstreamRatePerSecond_ = 0L;
      // Resetting the stored counters to the current totals keeps traffic sent while paused out of
      // the first rate after the next start.
      lastDownstreamByteCounter_ = RuntimeContext.getContext()
          .getDownstreamBytesCounter();
      lastUpstreamByteCounter_ = RuntimeContext.getContext()
          .getUpstreamBytesCounter();
      // A callback already running is not interrupted, so it may still update the rates once after
      // this reset.
      future_.cancel(/* may interrupted if running */false);
      future_ = null;
    }
  }
}
