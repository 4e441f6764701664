/*
 * Produces growing, jittered retry delays in milliseconds. Each call grows the previous delay by a
 * fifth plus a random amount. If the result reaches the maximum, it is redrawn just below the
 * maximum with fresh jitter. It is then floored at the minimum. The previous delay is the only
 * mutable state and is shared by the two synchronized methods; reset returns it to the minimum so
 * the sequence restarts.
 */
package norravio.client.connection;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class ConnectionRetryTimer {
  public static final long MAX_TIME          = TimeUnit.SECONDS.toMillis(45);
  public static final long MIN_TIME          = TimeUnit.SECONDS.toMillis(1);
  public static final long MAX_RANDOM_INTERVAL = TimeUnit.SECONDS.toMillis(8);

  private final long maxTime_;
  private final long minTime_;
  private final long maxRandomInterval_;
  private final Random random_;
  private long prevWaitTime_;

  /**
   * @param maxTime 最大的时间间隔
   * @param minTime 最小的时间间隔，必须小于maxTime
   * @param maxRandomInterval 最大的随机间隔，必须小于maxTime
   */
  public ConnectionRetryTimer(long maxTime, long minTime, long maxRandomInterval) {
    // The random interval must be positive because Random.nextInt rejects a bound of zero. It must
    // also be below maxTime so the capped delay stays positive.
    Preconditions.checkArgument(minTime < maxTime, "Min time is larger than max time");
    Preconditions.checkArgument(maxRandomInterval < maxTime, "Random interval is larger than max time");
    Preconditions.checkArgument(minTime > 0, "Min time is zero or negative");
    Preconditions.checkArgument(maxRandomInterval > 0, "Random interval is zero or negative");

    maxTime_ = maxTime;
    minTime_ = minTime;
    maxRandomInterval_ = maxRandomInterval;
    prevWaitTime_ = minTime;
    random_ = new Random();
  }

  public ConnectionRetryTimer() {
    this(MAX_TIME, MIN_TIME, MAX_RANDOM_INTERVAL);
  }

  /**
   * 获取下一次的尝试间隔
   */
  public synchronized long nextBackOffMilliSeconds() {
    // checkedCast throws IllegalArgumentException for an interval beyond the int range that
    // nextInt needs. With the defaults, a previous delay of 1000 gives 1200 plus 0 to 7999, so
    // 1200 to 9199. Once a value reaches 45000, it is replaced by 37001 to 45000.
    final int maxRandomInterval = Ints.checkedCast(maxRandomInterval_);
    // 最少1毫秒以上的时间，幂次方增加+随机间隔
    long curWaitTime = Math.max(prevWaitTime_ + 1,
        (prevWaitTime_ * 12 / 10) + random_.nextInt(maxRandomInterval));

    // 如果本次的等待时间不小于设定的最大时间，则在(maxTime - maxRandomInterval, maxTime]之间
    if (curWaitTime >= maxTime_) { // e.g. max time = 60, random interval = 10
                                   // the value will be in (50, 60]
      curWaitTime = maxTime_ - random_.nextInt(maxRandomInterval);
    }

    // The floor matters after the cap: with min 30000, max 45000 and interval 20000, the capped
    // draw 25001 to 45000 can fall below 30000.
    curWaitTime = Math.max(minTime_, curWaitTime); // 不能小于minTime
    // Storing the final value makes the next call grow from what was actually returned.
    prevWaitTime_ = curWaitTime;

    return curWaitTime;
  }

  public synchronized void reset() {
    prevWaitTime_ = minTime_;
  }
}
