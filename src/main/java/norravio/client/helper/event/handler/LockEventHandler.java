/*
 * Wraps exactly one lock-type command into a single event. Any further command is refused, and
 * export requires that one command to have been accepted.
 */
package norravio.client.helper.event.handler;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import norravio.client.common.FileVersionObjectInfo;
import norravio.client.context.ServerAppCommand;
import norravio.client.helper.event.IEventHandler;

public class LockEventHandler implements IEventHandler {

    private DownstreamEvent evt;

    @Override
    public boolean handleEvent(ServerAppCommand curCmd) {
        if (evt != null) {
            return false;
        }
        // A first command that is not a lock operation throws IllegalArgumentException instead of
        // returning false.
        Preconditions.checkArgument(isLock(curCmd.getOpType()));
        this.evt = new DownstreamEvent(curCmd);
        return true;
    }

    public static boolean isLock(FileVersionObjectInfo.OperationType type) {
        return FileVersionObjectInfo.isLockOp(type);
    }

    @Override
    public List<DownstreamEvent> export() {
        // Throws NullPointerException with this message when export runs before any command was
        // handled.
        Preconditions.checkNotNull(evt, "no events was added");
        List<IEventHandler.DownstreamEvent> list = Lists.newArrayListWithExpectedSize(1);
        list.add(evt);
        return list;
    }
}
