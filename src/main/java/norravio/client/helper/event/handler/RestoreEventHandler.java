/*
 * Wraps a single Restore command into one event. A second command is refused, and export needs the
 * first command to have been accepted.
 */
package norravio.client.helper.event.handler;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import norravio.client.common.FileVersionObjectInfo;
import norravio.client.context.ServerAppCommand;
import norravio.client.helper.event.IEventHandler;

public class RestoreEventHandler implements IEventHandler {

    private IEventHandler.DownstreamEvent evt;

    @Override
    public boolean handleEvent(ServerAppCommand curCmd) {
        if (evt != null) {
            return false;
        }
        // A non-Restore first command throws IllegalArgumentException, and export before any
        // command throws NullPointerException.
        Preconditions.checkArgument(curCmd.getOpType() == FileVersionObjectInfo.OperationType.Restore);
        evt = new DownstreamEvent(curCmd);
        return true;
    }

    @Override
    public List<DownstreamEvent> export() {
        Preconditions.checkNotNull(evt, "No events was added?");

        List<IEventHandler.DownstreamEvent> events = new ArrayList<IEventHandler.DownstreamEvent>();
        events.add(evt);
        return events;
    }

}
