/*
 * One process-wide scheduler with two daemon threads, reached through instance(); callers keep the
 * returned ScheduledFuture to cancel a task.
 */
package norravio.client.common;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/** The program's timer: runs delayed and periodic tasks on daemon threads. */
@ThreadSafe
public final class TimerTaskExecutor {
  private static final int POOL_SIZE = 2;

  /**
   * The holder class is initialized on the first instance() call, so exactly one executor is
   * built.
   */
  private static final class Holder {
    public static final TimerTaskExecutor instance_ = new TimerTaskExecutor();
  }

  public static TimerTaskExecutor instance() {
    return Holder.instance_;
  }

  private final ScheduledThreadPoolExecutor executor_;

  private TimerTaskExecutor() {
    // Daemon threads do not keep the JVM alive when only timer tasks remain.
    executor_ = new ScheduledThreadPoolExecutor(POOL_SIZE, new ThreadFactoryBuilder()
        .setDaemon(true).setNameFormat("NSTimerThread-%d").build());
  }

  public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
    return executor_.schedule(task, delay, unit);
  }

  public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelay, long delay,
      TimeUnit unit) {
    // The delay runs from the end of one run to the start of the next, so runs of one task never
    // overlap.
    return executor_.scheduleWithFixedDelay(task, initialDelay, delay, unit);
  }
}
