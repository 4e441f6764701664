/*
 * Defines the contract between EventGroup and its merge handlers. A handler is fed
 * ServerAppCommands one at a time. EventGroup treats a false result from handleEvent as a command
 * that belongs elsewhere, then calls export and starts a new handler. DownstreamEvent is the
 * merged result, first filled in from a single command.
 */
package norravio.client.helper.event;

import com.google.common.base.Strings;

import java.util.List;

import norravio.client.common.FileVersionObjectInfo.OperationType;
import norravio.client.common.NorravioPath;
import norravio.client.connection.NorravioRequest.ExAttribute;
import norravio.client.context.DownstreamCommand.DownstreamObjectType;
import norravio.client.context.RuntimeContext;
import norravio.client.context.ServerAppCommand;
import norravio.client.gui.Translations;

public interface IEventHandler {
    static class DownstreamEvent {
        public NorravioPath     srcPath;
        public NorravioPath     destPath;
        public String           editor;
        public long             timestamp;
        public OperationType    type;
        public ExAttribute      exAttr;

        public boolean          isDir;
        public int              count;
        public long             size;
        public long             dirCount;
        public long             fileCount;
        public long             eventId;

        /**
         * Starts as a single-command result with count 1; the constructor leaves destPath null.
         */
        public DownstreamEvent(ServerAppCommand cmd) {
            this.type = cmd.getOpType();
            this.srcPath = cmd.getNorravioPath();
            this.timestamp = cmd.getTimestamp();
            this.editor = getEditorText(cmd.getEditorAccount(), cmd.getEditorNickName());
            this.isDir = cmd.getObjectType() == DownstreamObjectType.DIRECTORY;
            this.count = 1;
            // A directory starts with zero size and zero directory and file counts; a file counts
            // itself as one file with the size from the command.
            if (isDir) {
                dirCount = 0;
                size = 0;
            }
            else {
                fileCount = 1;
                size = cmd.getSize();
            }
            this.eventId = cmd.getEventId();
            exAttr = cmd.getExAttr();
        }

        /**
         * The current user's own edits get the localised "myself" text. Otherwise the nickname is
         * used if non-empty, then the account, and the localised "unknown" text when the account
         * is empty or null.
         */
        private static String getEditorText(String editorAccount, String editorNickName) {
            if (RuntimeContext.getContext().getUserName().equals(editorAccount))
                return Translations.getString("FileHistoryWindow.other.myself");
            if (!Strings.isNullOrEmpty(editorNickName))
                return editorNickName;
            return Strings.isNullOrEmpty(editorAccount) ? Translations
                    .getString("FileHistoryWindow.other.unknown") : editorAccount;
        }

        @Override
        public String toString() {
            return String
                    .format("[%s: [srcPath=%s, destPath=%s, editor=%s, timestamp=%d, type=%s, isDir=%b, count=%d, size=%d, dirCount=%d, fileCount=%d]]",
                            DownstreamEvent.class.getSimpleName(), srcPath, destPath, editor,
                            timestamp, type, isDir, count, size, dirCount, fileCount);
        }
    }

    /**
     * Returns whether this handler took the command into its merge.
     */
    boolean handleEvent(ServerAppCommand cmd);

    /**
     * Returns the merged events collected so far; EventGroup drops the handler once it has called
     * this.
     */
    List<DownstreamEvent> export();
}
