/*
 * Holds web edit entries in insertion order, each with a due time: now for addNoDelay and fifteen
 * seconds ahead for addWithDelay. removeExpiredCommand returns the earliest-inserted entry that is
 * due, so a delayed retry does not hold back entries behind it. The class does no locking itself;
 * WebEditUploadThread synchronizes on the queue around each call.
 */
package norravio.client.helper.webedit;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

public class WebEditPendingQueue<T extends WebEditFileInfo> {

  private final long EXPIRE_DURATION = TimeUnit.SECONDS.toMillis(15);
  private final LinkedList<TimedCommand> queue_ = new LinkedList<>();

  private void add(T command, long expirationTime) {
    TimedCommand timedDetect = new TimedCommand(command, new Date(
        new Date().getTime() + expirationTime));
    queue_.addLast(timedDetect);
  }

  public void addNoDelay(T command) {
    add(command, 0);
  }

  public void addWithDelay(T command) {
    add(command, EXPIRE_DURATION);
  }

  private boolean isExpired(Date now, TimedCommand command) {
    // Due once now reaches the expiry, so a no-delay entry is due at once and one added with delay
    // at time t is due from t + 15000 ms.
    return now.compareTo(command.getExpireTime()) >= 0;
  }

  public T removeExpiredCommand() {
    Date now = new Date();
    ListIterator<TimedCommand> iterator = queue_.listIterator();
    while (iterator.hasNext()) {
      TimedCommand command = iterator.next();
      if (isExpired(now, command)) {
        // TimedCommand keeps Object equals, so this exact entry is removed; returning at once
        // means the iterator is not used after the list changes.
        queue_.remove(command);
        return command.command_;
      }
    }
    return null;
  }

  public void clear() {
    queue_.clear();
  }

  public int getCount() {
    return queue_.size();
  }

  public boolean isEmpty() {
    return queue_.isEmpty();
  }

  /**
   * Compares LocalPath exactly, case included, regardless of due time.
   */
  public boolean exist(T command) {
    for (TimedCommand tc : queue_) {
      if (tc.getCommand().LocalPath.equals(command.LocalPath)) {
        return true;
      }
    }

    return false;
  }

  private final class TimedCommand {
    private final T command_;
    private final Date expireTime_;

    public TimedCommand(T command, Date expireTime) {
      Preconditions.checkNotNull(command);
      Preconditions.checkNotNull(expireTime);
      command_ = command;
      expireTime_ = expireTime;
    }

    public T getCommand() {
      return command_;
    }

    public Date getExpireTime() {
      return expireTime_;
    }

  }
}
