/*
 * Handles an upstream FileChange command for a sync shortcut file by asking the server to copy the
 * file the shortcut points to into the shortcut's place, then deleting the shortcut.
 * handleOriginalFile reads the shortcut's stored data, resolves the sandbox and source path it
 * names, and builds the target path from the shortcut path and the source's extension. The copy is
 * skipped when the shortcut holds no data, the sandbox ID is unknown, read access to the source is
 * gone, the target already exists or equals the source. In each of those cases the shortcut is
 * still removed, because handleOriginalFile returns normally.
 */
package norravio.client.exe.upstream;

import com.google.common.base.Preconditions;

import java.io.File;

import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NSSyncShortcut;
import norravio.client.common.NorravioPath;
import norravio.client.common.SandboxACL;
import norravio.client.connection.RequestException;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.UpstreamCommand;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

/**
 * Replaces a sync shortcut with a server-side copy of the file it points to.
 * 
 * If a file already exists at the target location, copying is skipped.
 */
public final class UpstreamNSSyncShortcutProcessor extends
        UpstreamUpdateFileProcessor {
    private static final Logger logger_ = Logger
                                                .getLogger(UpstreamNSSyncShortcutProcessor.class);

    public void process(UpstreamCommand cmd) {
        NorravioPath nsPath = cmd.getNorravioPath();
        String absPath = nsPath.toAbsolutePath().getAbsolutePath();
        if (logger_.isDebugEnabled()) {
            logger_.debug("handle sync shortcut for " + nsPath);
        }

        // UpstreamCommand type should always be FileChange
        Preconditions.checkArgument(cmd.getType() == UpstreamCommand.UpstreamCommandType.FileChange);

        // shortcut is expected to be an sync shortcut file
        Preconditions.checkArgument(NSSyncShortcut.isShortcut(absPath));

        // The shortcut's data is read from the shortcut file, so it must be handled before the
        // file is removed. An exception from here, such as a rethrown InternalError, leaves the
        // shortcut on disk.
        handleOriginalFile(nsPath);
        NSSyncShortcut.remove(absPath);
    }

    private void handleOriginalFile(NorravioPath shortcutPath) {
        NSSandbox sandbox = shortcutPath.getSandbox();
        String absShortcutPath = shortcutPath.toAbsolutePath().getAbsolutePath();
        NSSyncShortcut data = NSSyncShortcut.read(absShortcutPath);
        if (data == null) {
            if (logger_.isDebugEnabled()) {
                logger_.debug("no sync shortcut info in " + absShortcutPath);
            }
            return;
        }
        // The sandbox is looked up by the ID stored in the shortcut, which need not be the sandbox
        // that holds the shortcut file.
        NSSandboxContext sndCtx = NSSandboxContainer.instance()
                .getByID(data.getSandboxId().getId());
        if (sndCtx == null) {
            if (logger_.isDebugEnabled()) {
                logger_.debug("sandbox ID "
                        + data.getSandboxId().getId() + " doesn't exist");
            }
            return;
        }
        // The command built from the shortcut data gives both the source path and the version that
        // the copy requests.
        DownstreamObjectCommand cmd = data.toCommand(sndCtx.getName());
        NorravioPath srcPath = cmd.getNorravioPath();

        // if we lost READ privilege for shortcut data, we skip copying.
        if (!SandboxACL.Caps.hasReadCap(sndCtx.getPathCaps(srcPath))) {
            logger_.warn("lost read privilege for sync shortcut"
                    + "   skip it");
            return;
        }

        // The target is the shortcut path with its shortcut extension removed and the source's
        // extension appended, so the copy takes the source's file type.
        String absCurPath = NSSyncShortcut.removeShortcutExtension(absShortcutPath)
                + srcPath.getExtension();
        // skip copying if current path already exists
        if (new File(absCurPath).exists()) {
            if (logger_.isTraceEnabled()) {
                logger_.trace(absCurPath
                        + " already exists. Skip it");
            }

            return;
        }
        try {
            NorravioPath curPath = NorravioPath
                    .fromAbsolutePath(sandbox, new File(absCurPath));
            // Both paths are compared as NorravioPath values, so a target that resolves to the
            // source itself is never copied onto.
            if (curPath.equals(srcPath)) {
                logger_.warn("'"
                        + curPath + "' and '" + srcPath
                        + "' are the same file, why it is not removed?");
                return;
            }

            NorravioRequestHelper.copy(curPath, srcPath, cmd.getVersion());
            if (logger_.isDebugEnabled()) {
                logger_.debug("copied from " + srcPath + " to " + curPath);
            }
        } catch (RequestException e) {
            // Only an "InternalError" code propagates. Any other request failure is logged, and
            // the caller then removes the shortcut without a copy.
            if (e.getErrorCode().equals("InternalError")) {
                throw e;
            }
            logger_.warn("exception occured during universal copy "
                    + "from "
                    + srcPath
                    + " to "
                    + shortcutPath, e);
        }
    }
}
