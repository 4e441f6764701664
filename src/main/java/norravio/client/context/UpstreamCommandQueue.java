/*
 * Keeps pending upstream commands in three queues (execution, delete and pending) plus a set of
 * every queued command, all guarded by the instance lock. enqueue drops a command equal to one
 * already queued and otherwise routes it by its destination. dequeue first takes an expired
 * command from the pending queue, then the head of the execution queue, then the delete queue. A
 * non-scan command whose path overlaps the pending queue is moved to the pending tail rather than
 * returned. A checkpoint copies the queued commands together with a caller-supplied string, and it
 * can be loaded back only into empty queues.
 */
package norravio.client.context;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static norravio.client.context.UpstreamCommand.UpstreamCommandDestination.ExecutionQueueTail;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import norravio.client.common.Platform;
import norravio.client.context.UpstreamCommand.UpstreamCommandDestination;
import norravio.client.context.UpstreamCommand.UpstreamCommandType;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.log4j.Logger;

@ThreadSafe
public final class UpstreamCommandQueue {
  private static final Logger logger_ =
      Logger.getLogger(UpstreamCommandQueue.class);

  @GuardedBy("this")
  private SimpleQueue<UpstreamCommand> executionQueue_;
  @GuardedBy("this")
  private SimpleQueue<UpstreamCommand> deleteQueue_;
  @GuardedBy("this")
  private PendingQueue<UpstreamCommand> pendingQueue_;
  /**
   * Kept in step with the three queues: innerCommandEnqueue adds every command it places, and
   * dequeue removes every command it takes out, so contains tells whether an equal command is
   * waiting anywhere.
   */
  @GuardedBy("this")
  private Set<UpstreamCommand> uniqueCommandsSet_;
  /**
   * While empty, getCheckPoint returns an empty checkpoint, so queued commands are saved only
   * after setCheckPointString has set a non-empty string.
   */
  @GuardedBy("this")
  private String checkPointString_ = "";

  public UpstreamCommandQueue() {
    executionQueue_ = new SimpleQueue<UpstreamCommand>();
    deleteQueue_ = new SimpleQueue<UpstreamCommand>();
    pendingQueue_ = new PendingQueue<UpstreamCommand>();
    uniqueCommandsSet_ = new HashSet<UpstreamCommand>();
  }

  /**
   * The duplicate check and the insertion happen under one lock, so two threads enqueueing equal
   * commands add only one of them.
   */
  public void enqueue(UpstreamCommand command) {
    boolean added = false;
    synchronized (this) {
      checkNotNull(command);
      if (!uniqueCommandsSet_.contains(command)) {
        innerCommandEnqueue(command);
        added = true;
      }
    }

    // Runs after the lock is released, and only for a command that was actually added, so a
    // duplicate causes no native refresh.
    if (added && Platform.isOSX()) {
      NativeOSHelper.instance().asyncRefreshObjStat(command.getNorravioPath());
    }
  }

  /**
   * Checkpointed commands are all ExecutionQueueTail and arrive in saved order, so appending each
   * one to the tail rebuilds that order; the re-entrant call to enqueue(cmd) still drops
   * duplicates.
   */
  public synchronized void enqueue(UpstreamCheckPoint ck) {
    checkState(
        pendingQueue_.isEmpty() && executionQueue_.isEmpty()
            && deleteQueue_.isEmpty(),
        "The checkpoint can only be enqueued when no commands in upstream queue");
    for (UpstreamCommand cmd : ck.getCommandsInQueue()) {
      checkArgument(cmd.getDestination() == ExecutionQueueTail,
          "We only accept command to queue tail here as all commands are checkpointed in front to end order");
      enqueue(cmd);
    }
  }

  /**
   * Sum of the three queue sizes; a command moved to the pending queue by dequeue is counted once.
   */
  public int getCount() {
    return executionQueue_.getCount() + deleteQueue_.getCount()
        + pendingQueue_.getCount();
  }

  public synchronized void setCheckPointString(String cpStr) {
    checkNotNull(cpStr);
    this.checkPointString_ = cpStr;
  }

  /**
   * Returns an empty checkpoint when no string is set or when 200 or more commands are queued; for
   * example, 199 queued commands are all copied and 200 yield an empty checkpoint.
   */
  public synchronized UpstreamCheckPoint getCheckPoint() {
    if (Strings.isNullOrEmpty(checkPointString_)) {
      return new UpstreamCheckPoint();
    }
    int totalCommands =
        pendingQueue_.getCount() + executionQueue_.getCount()
            + deleteQueue_.getCount();
    // 队列中命令过多时不保存命令
    if (totalCommands >= 200) {
      return new UpstreamCheckPoint();
    }

    // Copies pending, then execution, then delete commands into one list; the restoring enqueue
    // requires each of them to have ExecutionQueueTail as destination.
    List<UpstreamCommand> commandsInQueue =
        new ArrayList<UpstreamCommand>(totalCommands);
    pendingQueue_.copyToList(commandsInQueue);
    executionQueue_.copyToList(commandsInQueue);
    deleteQueue_.copyToList(commandsInQueue);

    return new UpstreamCheckPoint(commandsInQueue, checkPointString_);
  }

  /**
   * The caller must hold the lock; the set is updated only after the command has been placed, and
   * an unknown destination throws before the set changes.
   */
  private void innerCommandEnqueue(UpstreamCommand command) {
    switch (command.getDestination()) {
      case ExecutionQueueTail:
        if (logger_.isTraceEnabled()) {
          logger_.trace("Enqueue(execution tail) upstream command: " + command);
        }
        executionQueue_.addLast(command);
        break;
      case ExecutionQueueHead:
        if (logger_.isTraceEnabled()) {
          logger_.trace("Enqueue(execution head) upstream command: " + command);
        }
        executionQueue_.addFirst(command);
        break;
      case DeleteQueue:
        if (logger_.isTraceEnabled()) {
          logger_.trace("Enqueue(delete) upstream command: " + command);
        }
        deleteQueue_.addLast(command);
        break;
      case PendingQueueTail:
        if (logger_.isTraceEnabled()) {
          logger_.trace("Enqueue(pending tail) upstream command: " + command);
        }
        pendingQueue_.addLast(command);
        break;
      case PendingQueueHead:
        if (logger_.isTraceEnabled()) {
          logger_.trace("Enqueue(pending head) upstream command: " + command);
        }
        pendingQueue_.addFirst(command);
        break;
      default:
        throw new IllegalArgumentException("unknown destionation "
            + command.getDestination());
    }
    uniqueCommandsSet_.add(command);
  }

  /**
   * Returns null only when no pending command has expired and both the execution and delete queues
   * are empty; pending commands that have not expired are never returned here.
   */
  public synchronized UpstreamCommand dequeue() {
    // 检查pendingQueue中是否有超时命令
    UpstreamCommand command = pendingQueue_.removeExpiredCommand();
    if (command != null) {
      uniqueCommandsSet_.remove(command);
      if (logger_.isTraceEnabled()) {
        logger_.trace("Dequeue(pending queue) upstream command: " + command);
      }
      return command;
    }

    /*
     * 检查execution队列和delete队列
     */
    while (true) {
      if (!executionQueue_.isEmpty()) {
        command = executionQueue_.removeFirst();
        if (logger_.isTraceEnabled()) {
          logger_.trace("Dequeue(execution queue) upstream command: " + command);
        }
      } else if (!deleteQueue_.isEmpty()) {
        command = deleteQueue_.removeFirst();
        if (logger_.isTraceEnabled()) {
          logger_.trace("Dequeue(delete queue) upstream command: " + command);
        }
      } else {
        return null;
      }
      uniqueCommandsSet_.remove(command);

      // Scan commands are returned even when they overlap the pending queue; any other command is
      // returned only when its path does not overlap a pending command.
      if (command.getType() == UpstreamCommandType.Scan
          /* 如果dequeue得到一个非Scans()上传命令, 意味着该命令需要被执行, 因此必须保证
           * 被执行的路径不与待执行队列中的节点有重叠部分 */
          || !pendingQueue_.isPathOverlapped(command)) {
        return command;
      } else {
        if (logger_.isTraceEnabled()) {
          logger_.trace("Path " + command.getNorravioPath()
              + " is overlapped in pending queue");
        }
        /* 如果命令与待执行队列的命令发生重叠, 则将其重定向到待执行队列的尾部 */
        UpstreamCommand overlappedCommand = command
            .cloneWithNewDest(UpstreamCommandDestination.PendingQueueTail);
        // Equality includes destination, so this finds a copy already waiting at the pending tail;
        // continuing drops the current command, which is already out of its queue and out of the
        // set.
        if (uniqueCommandsSet_.contains(overlappedCommand)) {
          /* 待执行队列尾部已有相同命令, 丢弃该命令 */
          continue;
        }
        if (logger_.isTraceEnabled()) {
          logger_.trace("Enqueue(pending tail) upstream command: " + command);
        }
        // Each pass removes one command from the execution or delete queue and adds only to the
        // pending queue, so the loop ends once both queues are drained; for example, an
        // overlapping file change is parked in pending and the next execution command is tried.
        innerCommandEnqueue(overlappedCommand);
      }
    }
  }
}
