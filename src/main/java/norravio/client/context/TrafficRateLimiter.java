/*
 * Token-bucket limiter for byte traffic. Once start is called, a timer adds tokenIncStep tokens
 * every 200 ms, up to bucketCapacity. Callers take up to the bytes they ask for from
 * allocateTokens, which blocks while the bucket is empty, and can hand unused bytes back through
 * returnTokens. start and pause are reference counted, so only the first start schedules the timer
 * and only the last matching pause cancels it. If the rate rounds to zero tokens per tick, the
 * capacity is infinite and every method returns at once.
 */
package norravio.client.context;

import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import norravio.client.common.TimerTaskExecutor;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TrafficRateLimiter {
  private static final Logger logger =
      LogManager.getLogger(TrafficRateLimiter.class);
  private static final long TIMER_INTERVAL_MILLS = 200L;
  private static final long INFINITE_CAPACITY = Long.MAX_VALUE;
  private static int BURST_SCALE = 2;

  private final Object innerLock = new Object();
  private final long bucketCapacity;
  private final long tokenIncStep;
  private final long bytesPerSecond;
  private long leftTokens;

  private int refCount;

  private ScheduledFuture<?> timer;

  public TrafficRateLimiter(long bytesPersecond) {
    this.bytesPerSecond = bytesPersecond;
    // Example: 1000 bytes/s gives 1000 * 200 / 1000 = 200 tokens per tick and a capacity of 400
    // with BURST_SCALE 2; any rate from 1 to 4 bytes/s rounds to 0 and so means no limit.
    tokenIncStep = bytesPersecond * TIMER_INTERVAL_MILLS / 1000;
    bucketCapacity =
        tokenIncStep == 0L ? INFINITE_CAPACITY : tokenIncStep * BURST_SCALE;
    // A negative step large enough not to round to zero gives a negative capacity and fails here.
    Preconditions.checkArgument(bucketCapacity > 0);
    leftTokens = bucketCapacity;
  }

  private void addTokens(long bytes) {
    if (isNoLimit() || bytes == 0L) {
      return;
    }
    synchronized (innerLock) {
      Preconditions.checkState(leftTokens >= 0);
      // Refills and returned tokens are capped at the capacity, and notifyAll wakes threads
      // waiting in allocateTokens.
      leftTokens = Math.min(bucketCapacity, leftTokens + bytes);

      innerLock.notifyAll();
    }

  }

  /**
   * Runs on the timer thread; entering innerLock again inside addTokens is allowed because Java
   * monitors are reentrant.
   */
  protected void timer_FillBucket() {
    synchronized (innerLock) {
      addTokens(tokenIncStep);
    }
  }

  public boolean isNoLimit() {
    return bucketCapacity == INFINITE_CAPACITY;
  }

  public long allocateTokens(long bytes) {
    if (isNoLimit() || bytes == 0L) {
      return bytes;
    }
    synchronized (innerLock) {
      // An interrupt is only logged and the wait resumes, so this returns only once tokens are
      // available.
      while (leftTokens == 0L) {
        try {
          innerLock.wait();
        } catch (InterruptedException e) {
          logger.debug(e);
        }
      }
      // Grants may be partial: with 150 tokens left and 400 requested, leftTokens drops to 0 and
      // 150 is returned, so callers must cope with less than they asked for.
      long tmp = leftTokens;
      leftTokens = Math.max(0, leftTokens - bytes);
      return tmp - leftTokens;
    }
  }

  public void returnTokens(long bytes) {
    addTokens(bytes);
  }

  public void start() {
    if (isNoLimit()) {
      return;
    }
    synchronized (innerLock) {
      Preconditions.checkState(refCount >= 0);
      // Only the transition from 0 to 1 schedules the timer; later starts just count.
      if (refCount++ > 0) {
        assert timer != null;
        return;
      }
      timer =
          TimerTaskExecutor.instance().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
              timer_FillBucket();
            }
          }, TIMER_INTERVAL_MILLS, TIMER_INTERVAL_MILLS,
              TimeUnit.MILLISECONDS);
    }
  }

  public void pause() {
    if (isNoLimit()) {
      return;
    }
    synchronized (innerLock) {
      Preconditions.checkState(refCount > 0);
      assert timer != null;
      if (--refCount > 0) {
        return;
      }
      // cancel(false) lets a refill that is already running finish rather than interrupting it.
      timer.cancel(false);
      timer = null;
    }
  }

  public long getBytesPerSecond() {
    return bytesPerSecond;
  }
}
