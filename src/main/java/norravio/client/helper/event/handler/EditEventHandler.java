/*
 * Merges repeated edits of one file into a single event whose count grows with each merged
 * command. The first command must be a file and fixes the reference path and timestamp. Later Edit
 * commands on that same file path join only while they stay within the window, which is measured
 * from the first command's timestamp and not from the latest one.
 */
package norravio.client.helper.event.handler;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import norravio.client.common.FileVersionObjectInfo;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.ServerAppCommand;
import norravio.client.helper.event.IEventHandler;

public class EditEventHandler implements IEventHandler {
    /**
     * 10 minute
     */
    private static final int ACTION_WINDOW_SECONDS = 600;

    // initialized by the first handled event
    private IEventHandler.DownstreamEvent evt;

    @Override
    public boolean handleEvent(ServerAppCommand curCmd) {
        if (evt == null) {
            // A directory as first command throws IllegalArgumentException instead of being
            // refused.
            Preconditions.checkArgument(curCmd.getObjectType() == DownstreamCommand.DownstreamObjectType.FILE);
            evt = new DownstreamEvent(curCmd);
            return true;
        }

        if (curCmd.getOpType() == FileVersionObjectInfo.OperationType.Edit
                && curCmd.getObjectType() == DownstreamCommand.DownstreamObjectType.FILE
                && evt.timestamp - curCmd.getTimestamp() <= ACTION_WINDOW_SECONDS
                && evt.srcPath.equals(curCmd.getNorravioPath())) {
            evt.count += 1;
            return true;
        }
        return false;
    }

    @Override
    public List<DownstreamEvent> export() {
        Preconditions.checkNotNull(evt, "No events was added?");
        List<IEventHandler.DownstreamEvent> events = new ArrayList<IEventHandler.DownstreamEvent>();
        events.add(evt);
        return events;
    }

}
