/*
 * Keeps commands in a double-ended list and mirrors each add and remove into the shared
 * syncing-path set, so a queued command's path counts as syncing until it leaves the queue.
 */
package norravio.client.context;

import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class SimpleQueue<T extends ICommand> {
  protected final LinkedList<T> queue_ = new LinkedList<T>();

  /**
   * Unmarks each command's path before dropping them, keeping the shared set in step with the
   * queue.
   */
  public void clear() {
    for (T command : queue_) {
      RuntimeContext.getContext().removeSyncingPath(command.getNorravioPath());
    }

    queue_.clear();
  }

  public void addFirst(T command) {
    RuntimeContext.getContext().addSyncingPath(command.getNorravioPath());
    queue_.addFirst(command);
  }

  public void addLast(T command) {
    RuntimeContext.getContext().addSyncingPath(command.getNorravioPath());
    queue_.addLast(command);
  }

  public T removeFirst() throws NoSuchElementException {
    // An empty queue fails here with IllegalStateException, before LinkedList.removeFirst could
    // throw NoSuchElementException.
    Preconditions.checkState(!queue_.isEmpty(), "The queue is empty");
    T command = queue_.removeFirst();
    RuntimeContext.getContext().removeSyncingPath(command.getNorravioPath());
    return command;
  }

  public T removeLast() throws NoSuchElementException {
    // LinkedList.removeLast throws NoSuchElementException on an empty queue, and then no path is
    // unmarked.
    T command = queue_.removeLast();
    RuntimeContext.getContext().removeSyncingPath(command.getNorravioPath());
    return command;
  }

  public int getCount() {
    return queue_.size();
  }

  public boolean isEmpty() {
    return queue_.isEmpty();
  }

  public void copyToList(List<T> list) {
    for (T command : queue_) {
      list.add(command);
    }
  }
}
