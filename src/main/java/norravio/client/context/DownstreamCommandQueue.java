/*
 * Orders downstream commands for execution, keeping all queue state under the instance lock. File
 * commands wait in a size-ordered queue, other commands go in a FIFO static queue, and deferred
 * commands go in a pending queue. Enqueuing a non-file command first moves every waiting file
 * command into the static queue, so the server's order is kept around it. dequeue prefers what the
 * pending queue releases, then the static queue, then the size-ordered one. It also tracks the
 * latest server event ID, which getCheckPoint offers for saving only when all three queues are
 * empty.
 */
package norravio.client.context;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.NSSandboxContext;
import norravio.client.exe.downstream.DownstreamEventsResponse;

import org.apache.log4j.Logger;

@ThreadSafe
public final class DownstreamCommandQueue {
    private static final Logger logger_ = Logger.getLogger(DownstreamCommandQueue.class);

    @GuardedBy("this")
    private final SizeOrderedQueue sizeOrderQueue_ = new SizeOrderedQueue();

    @GuardedBy("this")
    private final SimpleQueue<DownstreamCommand> staticQueue_ = new SimpleQueue<DownstreamCommand>();

    @GuardedBy("this")
    private final PendingQueue<DownstreamCommand> pendingQueue_ = new PendingQueue<DownstreamCommand>();

    @GuardedBy("this")
    private long latestEventId_;

    synchronized void enqueue(DownstreamCommand command) {
        if (logger_.isTraceEnabled()) {
            logger_.trace("Enqueue downstream command: " + command);
        }
        innerEnqueue(command);
    }

    /**
     * The caller must hold the instance lock; both enqueue paths are synchronized.
     */
    private void innerEnqueue(DownstreamCommand newCommand) {
        if (newCommand instanceof DownstreamObjectCommand) {
            DownstreamObjectCommand objectCommand = (DownstreamObjectCommand) newCommand;
            /*
             * If the new command represents a file, then we enqueue the newer
             * command in {@code sizeOrderQueue_}, where commands are ordered by
             * the file sizes.
             */
            if (objectCommand.getObjectType() == DownstreamCommand.DownstreamObjectType.FILE) {
                sizeOrderQueue_.add(objectCommand);
                return;
            }
        }
        /*
         * Otherwise, those commands in {@code sizeOrderQueue_} must not be
         * behind the command we are about to give to {@code staticQueue_}. That
         * is, we force to finish processing commands in {@code sizeOrderQueue_}
         * to protect the correctness of the downstream command orders from the
         * server.
         */
        while (!sizeOrderQueue_.isEmpty()) {
            DownstreamCommand command = sizeOrderQueue_.removeFirst();
            staticQueue_.addLast(command);
        }
        staticQueue_.addLast(newCommand);
    }

    public synchronized void enqueuePendingCommand(DownstreamCommand command) {
        if (logger_.isTraceEnabled()) {
            logger_.trace("Add downstream command to pending queue: " + command);
        }
        // addFirst puts this command ahead of commands already pending.
        pendingQueue_.addFirst(command);
    }

    synchronized void enqueueEvents(DownstreamEventsResponse events) {
        Preconditions.checkNotNull(events);

        for (DownstreamCommand command : events.getDownstreamCommandList()) {
            if (logger_.isTraceEnabled()) {
                logger_.trace("Enqueue downstream command: " + command);
            }
            innerEnqueue(command);
        }
        // The checkpoint is taken after every command is queued. An ID lower than the current one
        // makes checkArgument throw after the commands are already enqueued.
        checkPointEventId(events.getLatestEventID());
    }

    public synchronized DownstreamCommand dequeue() {
        // A command the pending queue gives back wins over the other queues; null means none is
        // ready.
        DownstreamCommand command = pendingQueue_.removeExpiredCommand();
        if (command != null) {
            if (logger_.isTraceEnabled()) {
                logger_.trace("Dequeue downstream command from pending queue: " + command);
            }
            return command;
        }

        // Each pass removes one command. A command that overlaps a pending path is moved to the
        // pending queue, so the loop ends with a non-overlapping command or null once both queues
        // are empty.
        while (true) {
            if (!staticQueue_.isEmpty()) {
                command = staticQueue_.removeFirst();
                if (logger_.isTraceEnabled()) {
                    logger_.trace("Dequeue downstream command(static queue): " + command);
                }
            } else if (!sizeOrderQueue_.isEmpty()) {
                command = sizeOrderQueue_.removeFirst();
                if (logger_.isTraceEnabled()) {
                    logger_.trace("Dequeue downstream command(size order queue): " + command);
                }
            } else {
                return null;
            }
            if (!pendingQueue_.isPathOverlapped(command)) break;
            // We need to remove this command and put it at the end of all
            // commands.
            pendingQueue_.addLast(command);
            continue;
        }
        return command;
    }

    /**
     * Total of all three queues, pending commands included.
     */
    public int getCount() {
        return sizeOrderQueue_.getCount() + staticQueue_.getCount() + pendingQueue_.getCount();
    }

    public synchronized void checkPointEventId(long latestEventId) {
        // An equal ID is accepted; a smaller one throws IllegalArgumentException.
        Preconditions.checkArgument(latestEventId_ <= latestEventId,
                "current event ID %s is greater than the provided event ID %s", latestEventId_,
                latestEventId);
        latestEventId_ = latestEventId;
    }

    public static final class DownstreamCheckPoint {
        /*
         * We use this class to indicate when we can update the checkpoint
         * event_id: it is safe only when no downstream commands are left in
         * any of the queues.
         */
        private final boolean bSafe_;

        /**
         * Unsafe marker with ID 0; saveToDb rejects it through checkState.
         */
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

        /**
         * Writes only when the checkpoint is newer than the saved ID. Example: saved 50 and
         * checkpoint 50 means no write; checkpoint 60 means the database row and the context both
         * become 60.
         */
        public void saveToDb(NSSandboxContext context) {
            Preconditions.checkState(bSafe_);
            if (checkPointEventId_ > context.getSavedDownstreamEventId()) {
                if (logger_.isTraceEnabled()) {
                    logger_.trace("No more commands to execute. We are going to check point the event Id " + checkPointEventId_ + " for " + context.getName());
                }
                PropertyDAO.save(
                        NorravioDb.instance(),
                        context.getConfigTableName(),
                        "eventid_checkpoint", Long.toString(checkPointEventId_));
                context.setSavedDownstreamEventId(checkPointEventId_);
            }
        }

        private final long checkPointEventId_;
    }

    /**
     * Safe only when nothing is queued, pending or deferred; otherwise the caller gets the unsafe
     * marker.
     */
    public synchronized DownstreamCheckPoint getCheckPoint() {
        if (pendingQueue_.isEmpty() && sizeOrderQueue_.isEmpty()
                && staticQueue_.isEmpty()) {
            return new DownstreamCheckPoint(latestEventId_);
        }
        return new DownstreamCheckPoint();
    }
}
