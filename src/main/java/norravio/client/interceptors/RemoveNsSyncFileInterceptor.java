package norravio.client.interceptors;

import java.io.File;

import norravio.client.common.NSSandbox;
import norravio.client.common.NSSyncShortcut;
import norravio.client.common.NorravioPath;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.ICommand;
import norravio.client.context.UpstreamCommand;

import org.apache.log4j.Logger;

/**
 * Keeps sync shortcuts (.nssyncsc) out of normal sync: a shortcut standing where its own file
 * belongs is never uploaded (a copied or moved one goes on to UpstreamNSSyncShortcutProcessor),
 * and the shortcut of a file is removed when the download command of that file comes up.
 */
public final class RemoveNsSyncFileInterceptor implements IInterceptor {
    private static final Logger logger_ = Logger.getLogger(RemoveNsSyncFileInterceptor.class);

    /**
     * Returning null drops the command. A downstream file command removes that file's shortcut and
     * then passes on unchanged.
     */
    @Override
    public ICommand process(ICommand command) {
        if (command instanceof DownstreamObjectCommand) {
            DownstreamObjectCommand objCmd = (DownstreamObjectCommand) command;
            if (objCmd.getObjectType() == DownstreamCommand.DownstreamObjectType.FILE) {
                NSSyncShortcut.replaceExtensionAndDelete(objCmd.getNorravioPath());
            }
        } else if (command instanceof UpstreamCommand && isShortcutInPlace(command.getNorravioPath())) {
            if (logger_.isTraceEnabled()) {
                logger_.trace(command + " is the sync shortcut of its own file, not uploaded");
            }
            return null;
        }
        return command;
    }

    /**
     * True only for a readable shortcut of this same sandbox whose path, with the shortcut
     * extension swapped for the source's extension, is the source path itself. A shortcut copied
     * or moved elsewhere gives false and is left to normal processing.
     */
    private static boolean isShortcutInPlace(NorravioPath path) {
        String absPath = path.toAbsolutePath().getAbsolutePath();
        if (!NSSyncShortcut.isShortcut(absPath)) {
            return false;
        }
        NSSyncShortcut data = NSSyncShortcut.read(absPath);
        NSSandbox sandbox = path.getSandbox();
        if (data == null || !sandbox.getIdentifier().equals(data.getSandboxId())) {
            return false;
        }
        NorravioPath srcPath = data.toCommand(sandbox).getNorravioPath();
        return srcPath.equals(NorravioPath.fromAbsolutePath(sandbox,
                new File(NSSyncShortcut.removeShortcutExtension(absPath) + srcPath.getExtension())));
    }
}
