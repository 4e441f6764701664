package norravio.client.context;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

/**
 * Queue of pending commands. A command can be taken out once its expire time
 * has been reached and no earlier command in the queue overlaps its path.
 */
@NotThreadSafe
public final class PendingQueue<T extends ICommand> {

  /**
   * Pairs a command with the instant from which it may be taken out of the queue.
   */
  private final class TimedCommand {
    private final T command_;
    private final Date expireTime_;

    public TimedCommand(T command, Date expireTime) {
      Preconditions.checkNotNull(command);
      Preconditions.checkNotNull(expireTime);
      this.command_ = command;
      this.expireTime_ = expireTime;
    }

    public T getCommand() {
      return command_;
    }

    public Date getExpireTime() {
      return expireTime_;
    }
  }

  /**
   * 15 seconds, that is 15000 ms.
   */
  private final long EXPIRE_DURATION = TimeUnit.SECONDS.toMillis(15);
  private final LinkedList<TimedCommand> queue_ = new LinkedList<PendingQueue<T>.TimedCommand>();

  /**
   * Symmetric test: the paths overlap when either one is an ancestor of the other.
   */
  private boolean isPathOverlapped(T c1, T c2) {
    return c1.getNorravioPath().isAncestorOf(c2.getNorravioPath())
        || c2.getNorravioPath().isAncestorOf(c1.getNorravioPath());
  }

  public boolean isPathOverlapped(T command) {
    Preconditions.checkNotNull(command);
    for (TimedCommand commandInQueue : queue_) {
      if (isPathOverlapped(command, commandInQueue.getCommand())) {
        return true;
      }
    }
    return false;
  }

  public void addLast(T command) {
    // Assertions are off by default, so this line usually has no effect.
    assert isPathOverlapped(command);
    // Appended commands expire now and can be taken out at once.
    TimedCommand timedCommand = new TimedCommand(command, new Date());
    queue_.addLast(timedCommand);
    RuntimeContext.getContext().addPendingPath(command.getNorravioPath());
  }

  /**
   * A command put back at the head waits 15 seconds before it can be taken out. For example, added
   * at t=1000 ms it is eligible from t=16000 ms.
   */
  public void addFirst(T command) {
    long now = System.currentTimeMillis();
    TimedCommand timedCommand = new TimedCommand(command, new Date(now + EXPIRE_DURATION));
    queue_.addFirst(timedCommand);
    RuntimeContext.getContext().addPendingPath(command.getNorravioPath());
  }

  /**
   * @param now
   *          current timestamp
   * @param command
   *          the target command
   * @return true iff the expire time of the input #command has been reached.
   */
  private boolean isExpired(Date now, TimedCommand command) {
    // A command whose expire time equals now already counts as expired.
    return now.compareTo(command.getExpireTime()) >= 0;
  }

  /**
   * Each queued path is withdrawn from the runtime context's pending paths before the list is
   * emptied, so the two stay in step.
   */
  public void clear() {
    for (TimedCommand command : queue_) {
      RuntimeContext.getContext().removePendingPath(command.getCommand().getNorravioPath());
    }
    queue_.clear();
  }

  public int getCount() {
    return queue_.size();
  }

  /**
   * Remove the first expired command whose path is not overlapped by an
   * earlier command in the queue and return it, or null if there is none.
   */
  public T removeExpiredCommand() {

    // Taken once so every command is judged against the same instant.
    Date now = new Date();

    for (ListIterator<TimedCommand> it = queue_.listIterator(); it.hasNext();) {
      final int index = it.nextIndex();
      TimedCommand command = it.next();
      if (isExpired(now, command)) {
        boolean isOverlapped = false;

        // Scans only the entries before the candidate, so only earlier commands can block it. A
        // later overlapping command never does.
        for (ListIterator<TimedCommand> secondsPass = queue_.listIterator(); //
            secondsPass.hasNext() && secondsPass.nextIndex() < index;) {
          TimedCommand prev = secondsPass.next();
          if (isPathOverlapped(prev.getCommand(), command.getCommand())) {
            isOverlapped = true;
            break;
          }
        }

        // At most one command is taken out per call. Later expired commands wait for the next
        // call.
        if (!isOverlapped) {
          it.remove();
          RuntimeContext.getContext().removePendingPath(command.getCommand().getNorravioPath());
          return command.getCommand();
        }
      }
    }

    return null;
  }

  public boolean isEmpty() {
    return queue_.isEmpty();
  }

  public void copyToList(List<T> list) {
    for (TimedCommand cmd : queue_) {
      list.add(cmd.getCommand());
    }
  }
}
