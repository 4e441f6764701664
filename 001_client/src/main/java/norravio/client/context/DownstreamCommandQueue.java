/*
 * Orders downstream commands across three queues, all guarded by the instance lock. Non-file
 * commands go to a FIFO static queue and file commands go to a size-ordered queue. Each non-file
 * command first moves every queued file command ahead of itself, so earlier file changes still run
 * before it. dequeue prefers expired pending commands, then the static queue, then the
 * size-ordered queue, and parks any command whose path overlaps a pending one. latestEventId_ only
 * moves forward, and getCheckPoint hands it out as safe only when all queues are empty.
 */
package norravio.client.context;

import com.google.common.base.Preconditions;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.NSSandboxContext;
import norravio.client.exe.downstream.DownstreamEventsResponse;

import org.apache.log4j.Logger;

@ThreadSafe
public final class DownstreamCommandQueue {
    private static final Logger logger_ = Logger.getLogger(DownstreamCommandQueue.class);

    @GuardedBy("this")
    private final SizeOrderedQueue          sizeOrderQueue_     = new SizeOrderedQueue();
    @GuardedBy("this")
    private final SimpleQueue<DownstreamCommand>          staticQueue_        = new SimpleQueue<DownstreamCommand>();
    @GuardedBy("this")
    private final PendingQueue<DownstreamCommand>         pendingQueue_       = new PendingQueue<DownstreamCommand>();
    @GuardedBy("this")
    private long                            latestEventId_;

    /**
     * 将下行指令命令放入队列尾部
     * 
     * @param command
     *            到执行的下行指令
     */
    public synchronized void enqueue(DownstreamCommand command) {
        if (logger_.isTraceEnabled())
            logger_.trace("Enqueue downstream command: " + command);
        innerEnqueue(command);
    }

    private void innerEnqueue(DownstreamCommand newCommand) {
        // Only a DownstreamObjectCommand of type FILE counts as a file change. Scan, unbind and
        // directory commands all take the serializing branch.
        if ((newCommand instanceof DownstreamObjectCommand)
                && (((DownstreamObjectCommand) newCommand).getObjectType()) == DownstreamCommand.DownstreamObjectType.FILE) {
            // 文件变动优先级最低
            sizeOrderQueue_.add((DownstreamObjectCommand) newCommand);
        } else {
            // 对于目录创建、删除等命令，进行串行化保持其顺序，保证不会造成冲突。
            while (!sizeOrderQueue_.isEmpty()) {
                // For example, with file commands F1 and F2 queued and directory command D
                // arriving, the static queue gets F1 and F2 (in size order) and then D, so D runs
                // after both.
                DownstreamCommand command = sizeOrderQueue_.removeFirst();
                staticQueue_.addLast(command);
            }
            staticQueue_.addLast(newCommand);
        }
    }

    /**
     * 将下行指令命令放入待执行队列首部
     * 
     * @param command
     *            到执行的下行指令
     */
    public synchronized void enqueuePendingCommand(DownstreamCommand command) {
        if (logger_.isTraceEnabled())
            logger_.trace("Add downstream command to pending queue: " + command);
        pendingQueue_.addFirst(command);
    }

    /**
     * 从事件列表中入队一组下行指令，并确保事件ID值递增
     * 
     * @param events
     *            要入队的事件列表
     */
    public synchronized void enqueueEvents(DownstreamEventsResponse events) {
        Preconditions.checkNotNull(events);

        for (DownstreamCommand command : events.getDownstreamCommandList()) {
            if (logger_.isTraceEnabled())
                logger_.trace("Enqueue downstream command: " + command);
            innerEnqueue(command);
        }

        // The checkpoint advances after every command in the batch is queued. A lower ID throws
        // IllegalArgumentException, but the commands stay queued.
        checkPointEventId(events.getLatestEventID());
    }

    /**
     * 从队列首部取出一项下行指令
     * 
     * @return 一项下行指令，若队列为空，则返回null
     */
    public synchronized DownstreamCommand dequeue() {
        // Pending commands whose wait has expired take priority over both other queues.
        DownstreamCommand command = pendingQueue_.removeExpiredCommand();
        if (command != null) {
            if (logger_.isTraceEnabled())
                logger_.trace("Dequeue downstream command from pending queue: " + command);
            return command;
        }

        while (true) {
            if (!staticQueue_.isEmpty()) {
                command = staticQueue_.removeFirst();
                if (logger_.isTraceEnabled())
                    logger_.trace("Dequeue downstream command(static queue): " + command);
            } else if (!sizeOrderQueue_.isEmpty()) {
                command = sizeOrderQueue_.removeFirst();
                if (logger_.isTraceEnabled())
                    logger_.trace("Dequeue downstream command(size order queue): " + command);
            } else {
                return null;
            }

            // An overlapping command moves to the end of the pending queue and the loop tries the
            // next one. So this can return null while commands remain, all of them pending.
            if (pendingQueue_.isPathOverlapped(command)) {
                pendingQueue_.addLast(command);
            } else {
                return command;
            }
        }
    }

    /**
     * 获得下行指令队列中待执行的命令数目
     * 
     * @return 命令数目
     */
    public int getCount() {
        // Counts commands in all three queues, including the pending ones.
        return sizeOrderQueue_.getCount()
                + staticQueue_.getCount()
                + pendingQueue_.getCount();
    }

    /**
     * 设置Event ID检查点
     * 
     * @param latestEventId
     *            要设置的EventID
     */
    public synchronized void checkPointEventId(long latestEventId) {
        // An equal ID is accepted, so the same batch ID can be checkpointed twice.
        Preconditions.checkArgument(latestEventId_ <= latestEventId,
                "current event ID %s is greater than the provided event ID %s",
                latestEventId_, latestEventId);
        latestEventId_ = latestEventId;
    }

    /**
     * Snapshot returned by getCheckPoint. The no-argument form marks an unsafe moment and carries
     * ID 0; the other form carries the event ID that may be persisted.
     */
    public static final class DownstreamCheckPoint {
        private final boolean bSafe_;
        private final long checkPointEventId_;

        DownstreamCheckPoint() {
            bSafe_ = false;
            checkPointEventId_ = 0;
        }

        DownstreamCheckPoint(long checkPointEventId) {
            bSafe_ = true;
            checkPointEventId_ = checkPointEventId;
        }

        public boolean isSafe() {
            return bSafe_;
        }

        public void saveToDb(NSSandboxContext context) {
            // An unsafe checkpoint throws IllegalStateException here, so callers check isSafe
            // first.
            Preconditions.checkState(bSafe_);

            // Since we cannot guarantee sequential execution of download tasks,
            // the download of smaller file may finish before larger file.
            // Such situation makes the checkPointEventId_ logic more
            // complicated.
            // Considering idempotence of Downstream command, we must ensure
            // that for any given checkPointEventId, all commands with smaller
            // event id must have been already executed. It is equivalent to
            // say that any commands which have not been executed
            // must have an event ID greater than the given checkPointEventId.
            if (checkPointEventId_ > context.getSavedDownstreamEventId()) {
                if (logger_.isTraceEnabled()) {
                    logger_.trace("No more commands to execute. "
                                + "We are going to check point the event Id "
                                + checkPointEventId_
                                + " for "
                                + context.getName());
                }
                // Only a strictly newer ID is written: with 120 already saved, a checkpoint of 120
                // writes nothing. The stored property and the context's cached value are updated
                // together.
                PropertyDAO.save(NorravioDb.instance(),
                        context.getConfigTableName(),
                        "eventid_checkpoint",
                        Long.toString(checkPointEventId_));
                context.setSavedDownstreamEventId(checkPointEventId_);
            }
        }
    }

    public synchronized DownstreamCheckPoint getCheckPoint() {
        // Safe only when all three queues are empty. Otherwise an unsafe checkpoint is returned
        // even though latestEventId_ is known.
        if (pendingQueue_.isEmpty()
                && sizeOrderQueue_.isEmpty()
                && staticQueue_.isEmpty()) {
            return new DownstreamCheckPoint(latestEventId_);
        } else {
            return new DownstreamCheckPoint();
        }
    }

}
