/*
 * Carries out an upstream Unbind command, either for a whole sandbox or for a single path. A whole
 * sandbox is unbound only once its local root is no longer a directory, and the user is then
 * notified. For a single path, work happens only when the sandbox ACL no longer grants read on it.
 * Files and directories under the path are then deleted from disk when they are unreadable and
 * match their database record, or are garbage objects. Their records are dropped too, and finally
 * every record under the path that the ACL hides is removed recursively.
 */
package norravio.client.exe.upstream;

import com.google.common.base.Preconditions;

import java.io.File;

import norravio.client.DAO.NorravioObject;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.SandboxACL;
import norravio.client.context.UpstreamCommand;
import norravio.client.fslistener.FileSystemEventListener;
import norravio.client.gui.NorravioGUI;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioPathHelper;

import org.apache.log4j.Logger;

public final class UpstreamUnbindProcessor {
    private static final Logger logger_ = Logger
                                                .getLogger(UpstreamUnbindProcessor.class);
    /**
     * The listener is handed to NSSandboxHelper.unbindSandbox when a whole sandbox is unbound.
     */
    private final FileSystemEventListener fsListener_;

    public UpstreamUnbindProcessor(FileSystemEventListener fsListener) {
        fsListener_ = fsListener;
    }

    private void unbindSandbox(NSSandbox sandbox) {
        // File.isDirectory is also false when the root path now names a regular file, so that case
        // unbinds too.
        if (sandbox.getLocalAbsPath().isDirectory()) {
            // The root directory still exists, so the sandbox stays bound.
            return;
        }
        // getOrThrow makes a missing sandbox context an error here, unlike unbindObject, which
        // treats it as a no-op.
        NSSandboxContext ctx = NSSandboxContainer.instance().getOrThrow(sandbox);
        logger_.info(sandbox
                + " is going to be unbind with the directory as "
                + "the root directory is deleted");

        NSSandboxHelper.unbindSandbox(ctx, fsListener_);
        NorravioGUI.instance().asyncShowFolderMovedNotify(sandbox);
    }

    /**
     * Deletes a directory tree bottom-up and returns true only when the directory itself was
     * deleted. Any child that must stay, or that fails to delete, sets allDeleted to false, which
     * keeps every ancestor on disk. Records of unreadable recorded children are deleted as the
     * walk goes.
     */
    private boolean tentativeDeleteDirectory(NorravioPath path) {
        boolean allDeleted = true;
        NSSandbox sandbox = path.getSandbox();
        NSSandboxContext context = NSSandboxContainer
                .instance()
                .getOrThrow(sandbox);
        File[] files = path.toAbsolutePath().listFiles();
        // listFiles gives null when the path is not a directory or cannot be read; checkNotNull
        // turns that into a NullPointerException.
        Preconditions.checkNotNull(files, "why files is null: " + path);
        // Blocked children only mark allDeleted and continue, so deletable siblings are still
        // removed even when the directory must stay.
        for (File subItem : files) {
            NorravioPath subItemPath = NorravioPath.fromAbsolutePath(sandbox, subItem);
            NorravioObject obj = NorravioObjectDAO.getObject(subItemPath);
            if (subItem.isFile()) {
                if (obj != null) {
                    // A file that is still readable or differs from its record
                    // stays on disk.
                    if (SandboxACL.Caps.hasReadCap(context.getPathCaps(obj.getPath()))
                            || !obj.isSame(subItemPath.toAbsolutePath())) {
                        logger_.info(String
                                .format("%s can not be deleted as it is still readable or file was not synced"
                                        + " to server, so %s can not be deleted either",
                                        subItemPath,
                                        path));
                        allDeleted = false;
                        continue;
                    }
                    NorravioObjectDAO.delete(obj);
                } else if (!NorravioPathHelper.isGarbageFSObject(subItemPath)) {
                    logger_.info(String
                            .format("%s can not be deleted as it does not synced to server, so %s can not be deleted either",
                                    subItemPath,
                                    path));
                    allDeleted = false;
                    continue;
                }
                try {
                    if (!subItemPath.toAbsolutePath().delete()) {
                        logger_.warn("Failed to delete file: " + subItemPath);
                        allDeleted = false;
                    }
                } catch (SecurityException e) {
                    logger_.warn("SecurityException when delete file : "
                            + subItemPath, e);
                    allDeleted = false;
                }
            } else if (subItem.isDirectory()) {
                // A directory's record is removed before recursing; whether the directory leaves
                // the disk is decided by the recursive call. An unrecorded subdirectory is still
                // recursed into.
                if (obj != null) {
                    // A directory that is still readable stays on disk.
                    if (SandboxACL.Caps.hasReadCap(context.getPathCaps(obj.getPath()))) {
                        allDeleted = false;
                        continue;
                    }
                    NorravioObjectDAO.delete(obj);
                }
                if (!tentativeDeleteDirectory(subItemPath)) {
                    logger_.info(String
                            .format("%s can not be deleted, so %s can not be deleted either",
                                    subItemPath,
                                    path));
                    allDeleted = false;
                }
            }
        }
        // The directory's own record and the directory go only after every child is gone;
        // File.delete on a non-empty directory returns false.
        if (allDeleted) {
            NorravioObject obj = NorravioObjectDAO.getObject(path);
            if (obj != null) {
                NorravioObjectDAO.delete(obj);
            }
            try {
                if (!path.toAbsolutePath().delete()) {
                    allDeleted = false;
                }
            } catch (SecurityException e) {
                logger_.warn("SecurityException when delete directory: "
                        + path, e);
                allDeleted = false;
            }
        }
        return allDeleted;
    }

    /**
     * Deletes a single file from disk when it is a garbage object, with no record check. Otherwise
     * it must have a record, be unreadable under the ACL and match that record, and its record is
     * deleted first.
     */
    private void tentativeDeleteFile(NorravioPath path) {
        NSSandbox sandbox = path.getSandbox();
        NSSandboxContext context = NSSandboxContainer
                .instance()
                .get(sandbox);
        File file = path.toAbsolutePath();
        if (!NorravioPathHelper.isGarbageFSObject(path)) {
            NorravioObject obj = NorravioObjectDAO.getObject(path);
            if (obj != null
                    && SandboxACL.Caps.hasReadCap(context.getPathCaps(obj.getPath()))) {
                // the file is still readable, so it stays on disk
                return;
            }
            if (obj == null || !obj.isSame(file)) {
                return;
            }
            NorravioObjectDAO.delete(obj);
        }
        // A failed delete is only logged; the caller goes on to prune records either way.
        if (!file.delete()) {
            logger_.warn("Exception when delete file: " + file);
        }
    }

    /**
     * Acts only when the ACL denies read on the path; a path that is still readable keeps both its
     * disk content and its records.
     */
    private void unbindObject(NorravioPath path) {
        final NSSandboxContext ctx = NSSandboxContainer
                .instance()
                .get(path.getSandbox());
        if (ctx == null) {
            // if the sandbox is not registered, we do nothing here.
            return;
        }
        int cap = ctx.getPathCaps(path);
        if (!SandboxACL.Caps.hasReadCap(cap)) {
            logger_.info(String
                    .format("Unbind %s as the acl does not allow it to be synced to disk",
                            path));
            File file = path.toAbsolutePath();
            if (file.isDirectory()) {
                tentativeDeleteDirectory(path);
            } else if (file.isFile()) {
                tentativeDeleteFile(path);
            }
            // Runs after the disk cleanup. The callback answers true exactly when the sandbox
            // grants no read on the given path.
            NorravioObjectDAO.deleteRecursively(path, new NorravioObjectDAO.CanDelete() {
                @Override
                public boolean call(NorravioPath path) {
                    // return true if we can not see this object.
                    return !SandboxACL.Caps.hasReadCap(ctx.getPathCaps(path));
                }
            });
        }
    }

    public void process(UpstreamCommand command) {
        Preconditions.checkArgument(command.getType() == UpstreamCommand.UpstreamCommandType.Unbind,
                "command is %s",
                command);
        // The cast relies on every Unbind-typed command being an UpstreamUnbindCommand;
        // checkArgument has already rejected other types.
        UpstreamCommand.UpstreamUnbindCommand unbindCommand = (UpstreamCommand.UpstreamUnbindCommand) command;
        NorravioPath path = command.getNorravioPath();
        if (unbindCommand.isUnbindWholeSandbox()) {
            unbindSandbox(path.getSandbox());
        } else {
            unbindObject(path);
        }
    }
}
