/*
 * Merges the raw server events of one sandbox, editor and source machine into coarser downstream
 * events. addEvent buffers events in descending id order, and handle feeds them one by one to a
 * current IEventHandler chosen by operation type. A handler that refuses a command is exported to
 * outputs and replaced. Directory deletes are held in pendingDirMoveCommands so that a later Move
 * under the same path can be merged by MoveOrRenameDirEventHandler. curHandler and the pending
 * list survive clear(), so a merge can span batches; end() flushes both before the final export.
 */
package norravio.client.helper.event;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import norravio.client.DAO.EventDAO;
import norravio.client.DAO.EventDAO.Event;
import norravio.client.common.FileVersionObjectInfo.OperationType;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.context.ServerAppCommand;
import norravio.client.helper.event.IEventHandler.DownstreamEvent;
import norravio.client.helper.event.handler.AddEventHandler;
import norravio.client.helper.event.handler.DeleteEventHandler;
import norravio.client.helper.event.handler.EditEventHandler;
import norravio.client.helper.event.handler.LockEventHandler;
import norravio.client.helper.event.handler.MoveOrRenameDirEventHandler;
import norravio.client.helper.event.handler.MoveOrRenameFileEventHandler;
import norravio.client.helper.event.handler.PurgeEventHandler;
import norravio.client.helper.event.handler.RestoreEventHandler;

public class EventGroup {
    /**
     * Identity of a group: all three fields take part in equals and hashCode, so events merge only
     * when sandbox, editor and machine all match.
     */
    public static class GroupKey {
        private long   sandboxId;
        private String editor;
        private String machineName;

        /**
         * @param editor 不应该为null
         * @param machineName 不应该为null
         */
        public GroupKey(long sandboxId, String editor, String machineName) {
            // A null editor or machine fails fast with NullPointerException.
            Preconditions.checkNotNull(editor);
            Preconditions.checkNotNull(machineName);
            this.sandboxId = sandboxId;
            this.editor = editor;
            this.machineName = machineName;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((editor == null) ? 0 : editor.hashCode());
            result = prime * result + ((machineName == null) ? 0 : machineName.hashCode());
            result = prime * result + (int) (sandboxId ^ (sandboxId >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof GroupKey))
                return false;
            GroupKey other = (GroupKey) obj;
            if (editor == null) {
                if (other.editor != null)
                    return false;
            }
            else if (!editor.equals(other.editor))
                return false;
            if (machineName == null) {
                if (other.machineName != null)
                    return false;
            }
            else if (!machineName.equals(other.machineName))
                return false;
            if (sandboxId != other.sandboxId)
                return false;
            return true;
        }

        @Override
        public String toString() {
            // Rendered as "id:editor:machine", e.g. "7:user:host".
            return String.format("%d:%s:%s", sandboxId, editor, machineName);
        }
    }

    private GroupKey                   key;
    private NSSandbox                  sandbox;
    /**
     * The handler currently absorbing commands; null before the first command and after a refused
     * command has been exported.
     */
    private IEventHandler              curHandler;
    private List<Event>                inputs;
    private List<DownstreamEvent>      outputs;
    /**
     * Directory deletes waiting to be recognised as part of a directory move; the path of the
     * first entry is the root that later commands are tested against.
     */
    private List<ServerAppCommand>     pendingDirMoveCommands;

    /**
     * key不应该有null
     */
    public EventGroup(GroupKey key, NSSandbox sandbox) {
        this.key = key;
        this.sandbox = sandbox;
        inputs = new ArrayList<EventDAO.Event>();
        outputs = new ArrayList<IEventHandler.DownstreamEvent>();
        pendingDirMoveCommands = new ArrayList<ServerAppCommand>();
    }

    public void addEvent(Event event) {
        // 找到插入位置，保持有序
        int i;
        // Scans from the tail because the list is kept in descending event id. Inserting 7 into
        // [5,3] walks past 3 and 5 and lands at index 0, while 4 stops at 5 and lands at index 1.
        for (i = inputs.size() - 1; i >= 0; i--) {
            // Equal ids are met before any larger one, so a duplicate id always throws
            // IllegalArgumentException.
            Preconditions.checkArgument(inputs.get(i).getEventId() != event.getEventId());
            if (inputs.get(i).getEventId() > event.getEventId())
                break;
        }
        inputs.add(i + 1, event);
    }

    public void handle() {
        // inputs is not cleared here; callers call clear() after export so the same events are not
        // handled twice.
        for (Event input : inputs) {
            handleEvent(input);
        }
    }

    private void handleEvent(Event event) {
        ServerAppCommand cmd = new ServerAppCommand(sandbox, event.getCommand());
        boolean processed = false;
        // 判定是否可能进入dir move模式，如果可能则不直接处理非dir delete命令
        boolean maybeDirMove = false;
        // While a delete is being merged or deletes are pending, the pattern check runs first, so
        // a further directory delete is buffered instead of reaching curHandler.
        if (curHandler instanceof DeleteEventHandler || pendingDirMoveCommands.size() > 0) {
            maybeDirMove = true;
            if (isPendingDirMovePattern(cmd))
                return;
        }

        if (curHandler != null) {
            processed = curHandler.handleEvent(cmd);
            // A refusal closes the current merge: its results move to outputs, and the command
            // starts a new handler below.
            if (!processed) {
                outputs.addAll(curHandler.export());
                curHandler = null;
            }
        }
        // 在DIR_MOVE模式判定前一定要求curHandler==null
        if (curHandler == null && !maybeDirMove && isPendingDirMovePattern(cmd))
            return;
        if (!processed) {
            curHandler = getHandler(cmd.getOpType());
            processed = curHandler.handleEvent(cmd);
        }
        // A freshly created handler must accept its first command; otherwise IllegalStateException
        // is thrown.
        Preconditions.checkState(processed);
    }

    private IEventHandler getHandler(OperationType type) {
        IEventHandler handler = null;
        switch (type) {
        case Rename:
        case Move:
            handler = new MoveOrRenameFileEventHandler();
            break;
        case Restore:
            handler = new RestoreEventHandler();
            break;
        case Purge:
            handler = new PurgeEventHandler();
            break;
        case Edit:
            handler = new EditEventHandler();
            break;
        case Add:
        case Copy:
            handler = new AddEventHandler();
            break;
        case Delete:
            handler = new DeleteEventHandler();
            break;
        case Lock:
        case Unlock:
            handler = new LockEventHandler();
            break;
        default:
            // Any operation type without a handler aborts with IllegalArgumentException.
            throw new IllegalArgumentException("unknown type:" + type);
        }
        return handler;
    }

    /**
     * 验证是否符合DIR_MOVE的pending模式，如果否就处理pendingDirMoveCommands
     * 
     * @param curCmd, 当前获取到的事件的command
     * @return 是否处理pending命令，如果返回true则表示不处理剩余的其他命令，否则需要处理
     */
    private boolean isPendingDirMovePattern(ServerAppCommand curCmd) {
        if (pendingDirMoveCommands.size() > 0) {
            NorravioPath pathShouldContained = pendingDirMoveCommands.get(0).getNorravioPath();
            // Commands under the path of the first buffered delete continue the pattern. Another
            // directory delete is buffered; a Move switches to a directory-move handler, and the
            // buffered deletes are then fed to it.
            if (pathShouldContained.isAncestorOf(curCmd.getNorravioPath())) {
                if (MoveOrRenameDirEventHandler.isDirDelete(curCmd)) {
                    pendingDirMoveCommands.add(curCmd);
                    return true;
                }
                else if (curCmd.getOpType() == OperationType.Move) {
                    if (curHandler != null) {
                        outputs.addAll(curHandler.export());
                    }
                    curHandler = new MoveOrRenameDirEventHandler();
                }
            }
            // Anything else ends the pattern: the buffered commands are replayed through the
            // handlers, and the caller goes on to handle curCmd normally.
            handlePendingDirMoveCommands();
            return false;
        }
        else {
            // With nothing pending, a directory delete opens a new buffer and is not handled yet.
            if (MoveOrRenameDirEventHandler.isDirDelete(curCmd)) {
                pendingDirMoveCommands.add(curCmd);
                return true;
            }
        }
        return false;
    }

    private void handlePendingDirMoveCommands() {
        for (ServerAppCommand cmd : pendingDirMoveCommands) {
            // Replays buffered commands the way handleEvent does: keep the current handler while
            // it accepts, otherwise export it and start one by type. The result from the new
            // handler is not checked.
            if (curHandler != null && curHandler.handleEvent(cmd))
                continue;

            if (curHandler != null) {
                outputs.addAll(curHandler.export());
            }
            curHandler = getHandler(cmd.getOpType());
            curHandler.handleEvent(cmd);
        }
        pendingDirMoveCommands.clear();
    }

    public boolean end() {
        // Buffered deletes that were never followed by a move are replayed as ordinary events
        // before the final export.
        handlePendingDirMoveCommands();
        if (curHandler != null) {
            outputs.addAll(curHandler.export());
        }
        // True when this group has produced anything since the last clear().
        return outputs.size() > 0;
    }

    public List<DownstreamEvent> export() {
        // The live list is returned, so callers must copy its items before clear() empties it.
        return outputs;
    }

    /**
     * 清空所有的内容, 包含inputs和outputs
     */
    public void clear() {
        // curHandler and pendingDirMoveCommands are kept, so merging continues with the next
        // batch.
        inputs.clear();
        outputs.clear();
    }

    public GroupKey getGroupKey() {
        return key;
    }
}
