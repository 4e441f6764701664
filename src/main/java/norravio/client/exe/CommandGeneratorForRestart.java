package norravio.client.exe;

import com.google.common.base.Preconditions;

import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.context.DownstreamPreambleTask;
import norravio.client.context.UpstreamCheckPoint;
import norravio.client.context.UpstreamCommand;
import norravio.client.exe.downstream.DownstreamEventsResponse;
import norravio.client.fslistener.FileSystemEventListener;
import norravio.client.helper.NSSandboxHelper;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Each sandbox will have its own command generator. On restart it enqueues the pending downstream
 * events and then either a *full upstream scan* command, if the file system listener reports that
 * one is needed, or the stored upstream check point.
 */
public final class CommandGeneratorForRestart {

    private static final Logger logger_ = LogManager.getLogger(CommandGeneratorForRestart.class);
    private final DownstreamEventsResponse events_;
    private final FileSystemEventListener listener_;

    /**
     * Instantiate a {@link CommandGeneratorForRestart} object
     *
     * @param events A {@link DownstreamEventsResponse} object with the events list.
     * @param listener event listeners.
     */
    public CommandGeneratorForRestart(
            DownstreamEventsResponse events, FileSystemEventListener listener) {
        events_ = events;
        listener_ = listener;
    }

    /**
     * Order matters: downstream events first, then the upstream scan or check point, then the
     * permission check, and watching last.
     */
    public void generateCommands() {
        NSSandbox sandbox = events_.getSandbox();
        NSSandboxContext context = NSSandboxContainer.instance().getOrThrow(events_.getSandbox());
        // The pending downstream events go to the preamble task before any upstream command is
        // enqueued, so they are queued ahead of the upstream work.
        new DownstreamPreambleTask(context, events_).run();

        boolean needRootScan = listener_.needUpstreamRootScan(sandbox.getLocalAbsPath());
        if (needRootScan) {
            if (logger_.isDebugEnabled()) {
                logger_.debug("Sandbox: " + context.getName() + " needs full upstream scan");
            }
            UpstreamCommand rootCommand = new UpstreamCommand.UpstreamScanCommand(
                    NorravioPath.getRoot(sandbox),
                    UpstreamCommand.UpstreamCommandDestination.ExecutionQueueTail);
            context.getUpstreamQ().enqueue(rootCommand);
            // The stored check point is dropped once a full scan is queued. A later restart that
            // needs no root scan fails the null check below unless a new check point was written
            // by then.
            UpstreamCheckPoint.deleteFromDB(context);
        } else {
            // Resume from the stored upstream check point.
            UpstreamCheckPoint ck = UpstreamCheckPoint.readFromDB(context);
            // With no root scan, the stored check point is the only way to resume, so a missing
            // one stops the restart with a NullPointerException.
            Preconditions.checkNotNull(ck,
                    "Why checkpoint is null but we do not need root scan for sandbox " +
                            context.getName().getId());
            context.getUpstreamQ().enqueue(ck);
        }

        // Check permissions of sandbox
        NSSandboxHelper.detectPathPermsChanged(context, !needRootScan, true);

        // Watching starts only after the downstream events and the upstream command are both
        // queued.
        listener_.rootReadyToWatch(sandbox.getLocalAbsPath());
    }

}
