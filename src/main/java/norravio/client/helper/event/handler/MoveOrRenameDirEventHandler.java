/*
 * Pairs the deleted side and the added side of a directory move or rename into one event. Each
 * command goes to a delete handler or an add handler, both running in dir-move mode. handleEvent
 * accepts only commands whose event id is exactly one below the last accepted one, and once a
 * directory add has been seen, a directory delete ends the group. export merges the two sides into
 * one Rename or Move event when each handler yields exactly one event; otherwise it returns the
 * delete events followed by the add events.
 */
package norravio.client.helper.event.handler;

import java.util.ArrayList;
import java.util.List;

import norravio.client.common.FileVersionObjectInfo;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.ServerAppCommand;
import norravio.client.helper.event.IEventHandler;

public class MoveOrRenameDirEventHandler implements IEventHandler {
    private final AddEventHandler addEventHandler = new AddEventHandler(true);
    private final DeleteEventHandler delEventHandler = new DeleteEventHandler(true);

    private ServerAppCommand lastCommand = null;
    /**
     * Set by the first directory add and never cleared afterwards.
     */
    private boolean dirAddStage = false;

    @Override
    public boolean handleEvent(ServerAppCommand curCmd) {
        // Event ids must fall by exactly one: after id 42, only id 41 passes. The very first
        // command skips this check.
        if (lastCommand != null && lastCommand.getEventId() - curCmd.getEventId() != 1) {
            return false;
        }

        if (!dirAddStage && isDirAdd(curCmd)) {
            dirAddStage = true;
        } else if (dirAddStage && isDirDelete(curCmd)) {
            return false;
        }
        // isDeleted alone picks the side. lastCommand advances only when that handler accepts, so
        // a refused command does not move the id chain.
        IEventHandler handler = curCmd.isDeleted() ? delEventHandler : addEventHandler;
        boolean handled = handler.handleEvent(curCmd);
        if (handled) {
            this.lastCommand = curCmd;
        }
        return handled;
    }

    public static boolean isDirAdd(ServerAppCommand cmd) {
        return cmd.getObjectType() == DownstreamCommand.DownstreamObjectType.DIRECTORY
                && cmd.getOpType() == FileVersionObjectInfo.OperationType.Add
                && !cmd.isDeleted();
    }

    public static boolean isDirDelete(ServerAppCommand cmd) {
        return cmd.getObjectType() == DownstreamCommand.DownstreamObjectType.DIRECTORY
                && cmd.getOpType() == FileVersionObjectInfo.OperationType.Delete
                && cmd.isDeleted();
    }

    @Override
    public List<DownstreamEvent> export() {
        List<IEventHandler.DownstreamEvent> events = new ArrayList<IEventHandler.DownstreamEvent>();

        List<IEventHandler.DownstreamEvent> delEvents = delEventHandler.export();
        List<IEventHandler.DownstreamEvent> addEvents = addEventHandler.export();

        if (addEvents.size() == 1 && delEvents.size() == 1) {
            DownstreamEvent addEvent = addEvents.get(0);
            DownstreamEvent delEvent = delEvents.get(0);
            delEvent.destPath = addEvent.srcPath;
            delEvent.isDir = true;
            // A shared parent means a rename: /a/old to /a/new is Rename, while /a/old to /b/old
            // is Move.
            delEvent.type = delEvent.srcPath.getParent().equals(delEvent.destPath.getParent())
                    ? FileVersionObjectInfo.OperationType.Rename : FileVersionObjectInfo.OperationType.Move;
            events.add(delEvent);
            return events;
        }

        events.addAll(delEventHandler.export());
        events.addAll(addEventHandler.export());
        return events;
    }
}
