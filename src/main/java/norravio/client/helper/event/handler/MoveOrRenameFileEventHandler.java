/*
 * Turns one file move or rename into a single event: a deleted command followed by a non-deleted
 * one whose event id is exactly one lower. A non-deleted first command becomes a plain Add and
 * accepts nothing more. A deleted first command waits for its partner, and export reports it as
 * Delete if none arrived.
 */
package norravio.client.helper.event.handler;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import norravio.client.common.FileVersionObjectInfo;
import norravio.client.context.ServerAppCommand;
import norravio.client.helper.event.IEventHandler;

public class MoveOrRenameFileEventHandler implements IEventHandler {

    private IEventHandler.DownstreamEvent evt;

    @Override
    public boolean handleEvent(ServerAppCommand curCmd) {
        if (evt == null) {
            evt = new DownstreamEvent(curCmd);
            if (!curCmd.isDeleted()) {
                evt.type = FileVersionObjectInfo.OperationType.Add;
            }
            return true;
        }
        if (evt.type != FileVersionObjectInfo.OperationType.Add && evt.destPath == null
                && evt.eventId - curCmd.getEventId() == 1) {
            // A partner that is deleted, or whose op type differs from the type the first command
            // left in evt.type, throws IllegalArgumentException instead of being refused.
            Preconditions.checkArgument(!curCmd.isDeleted());
            Preconditions.checkArgument(curCmd.getOpType() == evt.type);
            evt.destPath = curCmd.getNorravioPath();
            // Equal parents give Rename, e.g. /d/a.txt to /d/b.txt; any other pair gives Move.
            evt.type = evt.srcPath.getParent().equals(evt.destPath.getParent())
                    ? FileVersionObjectInfo.OperationType.Rename : FileVersionObjectInfo.OperationType.Move;
            return true;
        }
        return false;
    }

    @Override
    public List<DownstreamEvent> export() {
        Preconditions.checkNotNull(evt, "No events is added?");
        List<IEventHandler.DownstreamEvent> events = new ArrayList<IEventHandler.DownstreamEvent>();

        // A deleted command whose partner never arrived is reported as a plain deletion.
        if (evt.destPath == null && evt.type != FileVersionObjectInfo.OperationType.Add) {
            evt.type = FileVersionObjectInfo.OperationType.Delete;
        }

        events.add(evt);
        return events;
    }

}
