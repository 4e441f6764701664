/*
 * Collects the deletion of one directory and the deletions beneath it, and reports them as one
 * event carrying directory and file counts. The first command is always accepted. Later ones join
 * only if they are Delete commands, or deleted Move commands in dir-move mode, whose path lies
 * under a first command that is a directory. export summarises the whole list into a single event
 * built from the first command.
 */
package norravio.client.helper.event.handler;

import java.util.ArrayList;
import java.util.List;

import norravio.client.common.FileVersionObjectInfo;
import norravio.client.common.NorravioPath;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.ServerAppCommand;
import norravio.client.helper.event.IEventHandler;

public class DeleteEventHandler implements IEventHandler {

    private final boolean isDirMoveMode;
    private final List<ServerAppCommand> commands = new ArrayList<ServerAppCommand>();

    public DeleteEventHandler() {
        this(false);
    }

    public DeleteEventHandler(boolean isDirMoveMode) {
        this.isDirMoveMode = isDirMoveMode;
    }

    @Override
    public boolean handleEvent(ServerAppCommand curCmd) {
        if (commands.size() == 0) {
            commands.add(curCmd);
            return true;
        }
        if (curCmd.getOpType() == FileVersionObjectInfo.OperationType.Delete || isMoveDelEvent(curCmd)) {
            ServerAppCommand firstCmd = commands.get(0);
            NorravioPath firstPath = firstCmd.getNorravioPath();
            NorravioPath curPath = curCmd.getNorravioPath();
            // Membership is tested against the first command, not the latest. A file as first
            // command therefore accepts nothing more.
            if (firstCmd.getObjectType() == DownstreamCommand.DownstreamObjectType.DIRECTORY &&
                    firstPath.isAncestorOf(curPath)) {
                commands.add(curCmd);
                return true;
            }
        }
        return false;
    }

    private boolean isMoveDelEvent(ServerAppCommand cmd) {
        if (isDirMoveMode && cmd.getOpType() == FileVersionObjectInfo.OperationType.Move && cmd.isDeleted()) {
            return true;
        }
        return false;
    }

    @Override
    public List<DownstreamEvent> export() {
        List<DownstreamEvent> events = new ArrayList<DownstreamEvent>();
        // Calling export before any command was accepted makes get(0) throw
        // IndexOutOfBoundsException.
        ServerAppCommand firstCmd = commands.get(0);
        DownstreamEvent evt = new DownstreamEvent(firstCmd);
        // Only counts are updated here, no sizes. For example, first a, then a/b and a/b/f adds 1
        // to dirCount and 1 to fileCount.
        if (commands.size() > 1) {
            for (int i = 1; i < commands.size(); i++) {
                if (commands.get(i).getObjectType() == DownstreamCommand.DownstreamObjectType.DIRECTORY) {
                    evt.dirCount++;
                } else {
                    evt.fileCount++;
                }
            }
        }
        events.add(evt);
        return events;
    }

}
