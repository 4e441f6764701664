/*
 * Runnable that filters incoming downstream commands through a shared interceptor chain before
 * they reach the sandbox's downstream queue. In single-command mode the interceptor result is
 * enqueued, or dropped when it is null. In events mode the interceptors run on each object
 * command, and only those that pass get NSSyncShortcut.tryCreate. The queue then receives the
 * response as given, together with its latest event ID.
 */
package norravio.client.context;

import com.google.common.base.Preconditions;

import norravio.client.common.NSSandboxContext;
import norravio.client.common.NSSyncShortcut;
import norravio.client.exe.downstream.DownstreamEventsResponse;
import norravio.client.interceptors.IgnoredObjectInterceptor;
import norravio.client.interceptors.Interceptors;
import norravio.client.interceptors.SandboxAclInterceptor;

import org.apache.log4j.Logger;

public class DownstreamPreambleTask implements Runnable {
    private static final Logger logger_ = Logger.getLogger(DownstreamPreambleTask.class);

    /**
     * The mode decides which of command_ and events_ is set; the other one stays null.
     */
    public enum TaskType {
        SANDBOX_COMMAND, // 沙盒收项命令
        SANDBOX_EVENTS // 沙盒命令 + CheckPointEventId
    }

    /**
     * Static, so every task shares one chain. It holds the ignored-object interceptor and the
     * sandbox ACL interceptor, added in that order.
     */
    private static final Interceptors commandInterceptors_;
    static {
        commandInterceptors_ = new Interceptors();
        commandInterceptors_.addInterceptor(new IgnoredObjectInterceptor());
        commandInterceptors_
                .addInterceptor(new SandboxAclInterceptor());
    }

    private final NSSandboxContext context_;
    private final DownstreamCommand command_;
    private final DownstreamEventsResponse events_;
    private final TaskType tasktype_;

    public DownstreamPreambleTask(NSSandboxContext context, DownstreamCommand command) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(command);
        context_ = context;
        command_ = command;
        tasktype_ = TaskType.SANDBOX_COMMAND;
        events_ = null;
    }

    public DownstreamPreambleTask(NSSandboxContext context,
            DownstreamEventsResponse events) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(events);
        context_ = context;
        events_ = events;
        tasktype_ = TaskType.SANDBOX_EVENTS;
        command_ = null;
    }

    private void enqueue(DownstreamCommand command) {
        context_.getDownstreamQ().enqueue(command);
    }

    private void enqueueEvents(DownstreamEventsResponse events) {
        context_.getDownstreamQ().enqueueEvents(events);
    }

    @Override
    public void run() {
        switch (tasktype_) {
            case SANDBOX_COMMAND:
                // The chain's result is cast back; a null result means the command was filtered
                // out.
                DownstreamCommand sndCmd = (DownstreamCommand) commandInterceptors_
                        .process(command_);
                // 命令已被拦截器过滤
                if (sndCmd == null) {
                    return;
                }
                if (sndCmd instanceof DownstreamObjectCommand) {
                    DownstreamObjectCommand objcmd = (DownstreamObjectCommand) sndCmd;
                    // Shortcut creation runs only for object commands, before the command is
                    // queued.
                    NSSyncShortcut.tryCreate(objcmd);
                }
                enqueue(sndCmd);
                if (logger_.isTraceEnabled()) {
                    logger_.trace("Enqueued solo sandbox downstream command "
                            + sndCmd);
                }
                break;
            case SANDBOX_EVENTS:
                // Only object commands go through the interceptors here; other command types in
                // the list are left alone.
                for (DownstreamCommand cmd : events_.getDownstreamCommandList()) {
                    if (cmd instanceof DownstreamObjectCommand) {
                        DownstreamObjectCommand objcmd = (DownstreamObjectCommand) commandInterceptors_
                                .process(cmd);
                        if (objcmd == null) {
                            continue;
                        }
                        if (logger_.isTraceEnabled()) {
                            logger_.trace("Enqueued sandbox downstream command "
                                    + objcmd);
                        }
                        NSSyncShortcut.tryCreate(objcmd);
                    }
                }
                // The interceptor results above only decide whether tryCreate runs. The queue gets
                // every command plus the checkpoint event ID.
                enqueueEvents(events_);
                break;
            default:
                // Reached only if a new TaskType value is added without a case here.
                logger_.warn("Unswitched downstream task type " + tasktype_);
                break;
        }
    }
}
