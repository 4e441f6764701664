/*
 * Groups a run of Add and Copy commands (and, in dir-move mode, non-deleted Move commands) that
 * share a non-root ancestor directory. Each added directory is then folded together with the
 * commands under it into one event. handleEvent keeps curTopDir as the common ancestor of
 * everything accepted so far, and refuses a command that only the root could cover. export walks
 * the stored commands from last to first, letting fullDirAdd consume a directory and the commands
 * stored before it that lie under it. It then reverses the result so the events follow the stored
 * order.
 */
package norravio.client.helper.event.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import norravio.client.common.FileVersionObjectInfo;
import norravio.client.common.NorravioPath;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.ServerAppCommand;
import norravio.client.helper.event.IEventHandler;

public class AddEventHandler implements IEventHandler {

    /**
     * When true, non-deleted Move commands are accepted as adds as well;
     * MoveOrRenameDirEventHandler builds this handler with true.
     */
    private final boolean isDirMoveMode;
    private final List<ServerAppCommand> commands = new ArrayList<ServerAppCommand>();
    /**
     * Nearest directory covering every accepted command. It can only widen, since each step
     * replaces it with itself or one of its ancestors.
     */
    private NorravioPath curTopDir;

    public AddEventHandler() {
        this(false);
    }

    public AddEventHandler(boolean isDirMoveMode) {
        this.isDirMoveMode = isDirMoveMode;
    }

    @Override
    public boolean handleEvent(ServerAppCommand curCmd) {
        NorravioPath path = curCmd.getNorravioPath();
        if (commands.size() == 0) {
            commands.add(curCmd);
            // A file starts the group at its parent. So a file directly under the root leaves
            // curTopDir at the root, and findCommonParent then refuses every later command.
            curTopDir = curCmd.getObjectType() == DownstreamCommand.DownstreamObjectType.DIRECTORY
                    ? path
                    : path.getParent();
            return true;
        }

        if (curCmd.getOpType() == FileVersionObjectInfo.OperationType.Add
                || curCmd.getOpType() == FileVersionObjectInfo.OperationType.Copy
                || isMoveAddEvent(curCmd)) {
            NorravioPath commonParent = findCommonParent(curTopDir, path);
            if (commonParent == null) {
                return false;
            }
            commands.add(curCmd);
            curTopDir = commonParent;
            return true;
        }

        return false;
    }

    // the root itself never counts as a common parent
    private NorravioPath findCommonParent(NorravioPath srcPath, NorravioPath destPath) {
        // Walks up from srcPath and returns the first path, srcPath included, that is an ancestor
        // of destPath. For example, src a/b/c with dest a/x returns a, while src a with dest z
        // reaches the root and returns null.
        for (NorravioPath parentPath = srcPath; !parentPath.isRoot(); parentPath = parentPath.getParent()) {
            if (parentPath.isAncestorOf(destPath)) {
                return parentPath;
            }
        }

        return null;
    }

    @Override
    public List<DownstreamEvent> export() {
        List<DownstreamEvent> events = new ArrayList<DownstreamEvent>();
        // Going backwards reaches a directory before the commands stored ahead of it in the list,
        // which fullDirAdd can then absorb.
        int index = commands.size() - 1;
        while (index >= 0) {
            ServerAppCommand cmd = commands.get(index);
            if (cmd.getObjectType() == DownstreamCommand.DownstreamObjectType.DIRECTORY) {
                FullDirAddResult result = fullDirAdd(index);
                index = result.index;
                DownstreamEvent evt = result.event;
                events.add(evt);
            } else {
                events.add(new DownstreamEvent(cmd));
                index--;
            }
        }
        Collections.reverse(events);
        return events;
    }

    /**
     * Carries back the built event and the index where export must resume: the first command not
     * absorbed, or -1 when none remain.
     */
    public static final class FullDirAddResult {
        public int index;
        public DownstreamEvent event;

        public FullDirAddResult(int index, DownstreamEvent event) {
            super();
            this.index = index;
            this.event = event;
        }
    }

    private FullDirAddResult fullDirAdd(int index) {
        // The post-decrement builds the event from the directory command and starts the scan at
        // the command just before it.
        DownstreamEvent evt = new DownstreamEvent(commands.get(index--));
        NorravioPath topDir = evt.srcPath;

        // For [a/b/f, a/b, a] starting at index 2, a/b adds 1 to dirCount, a/b/f adds 1 to
        // fileCount and its size, and the result index is -1, giving one event. The scan stops at
        // the first path outside topDir, so children split off by an outside path become separate
        // events.
        for (; index >= 0; index--) {
            ServerAppCommand cmd = commands.get(index);
            NorravioPath path = cmd.getNorravioPath();
            if (topDir.isAncestorOf(path)) {
                if (cmd.getObjectType() == DownstreamCommand.DownstreamObjectType.DIRECTORY) {
                    evt.dirCount++;
                } else {
                    evt.fileCount++;
                    evt.size += cmd.getSize();
                }
            } else {
                break;
            }
        }

        return new FullDirAddResult(index, evt);
    }

    private boolean isMoveAddEvent(ServerAppCommand curCmd) {
        return isDirMoveMode
                && curCmd.getOpType() == FileVersionObjectInfo.OperationType.Move
                && !curCmd.isDeleted();
    }

}
