/*
 * Filters commands by the sandbox's access capabilities. On file systems that are not case
 * sensitive it also rewrites upload paths to the spelling already stored for the object or its
 * nearest stored ancestor. Uploads need read-write capability on the possibly rewritten path.
 * Downloads need read capability, except directories that lead to a readable path. Root paths
 * pass, commands whose sandbox has no context are dropped, and commands of neither direction pass
 * unchanged.
 */
package norravio.client.interceptors;

import com.google.common.base.Preconditions;

import norravio.client.DAO.NorravioObject;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.SandboxACL;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.ICommand;
import norravio.client.context.UpstreamCommand;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SandboxAclInterceptor implements IInterceptor {
    private static final Logger logger_ = LogManager.getLogger(SandboxAclInterceptor.class);


    /**
     * Walks up from the parent toward the root; the root itself is never looked up. At the first
     * ancestor the object store knows, it swaps that ancestor's prefix for the stored object's
     * path and keeps the rest. Example: for /A/x/f with ancestor /A/x stored as /a/X, the
     * remainder is /f and the result is /a/X/f. If no ancestor below the root is stored, the path
     * comes back unchanged. Callers must not pass the root.
     */
    private NorravioPath mapAncestorPath(NorravioPath path) {

        if (DirectoryUtils.CASE_SENSITIVE) {

            return path;

        }

        Preconditions.checkArgument(!path.isRoot(), "why root path needs to be mapped?");

        NorravioPath ancestor =  path.getParent();

        while (!ancestor.isRoot()) {
            NorravioObject norravioObject = NorravioObjectDAO.getObject(ancestor);
            if (norravioObject != null) {
                // The stored path must not end in a slash, and the remainder must begin with one,
                // so joining them yields exactly one separator.
                Preconditions.checkState(!norravioObject.getPath().toNorravioPath().endsWith("/"));

                String subString = path.toNorravioPath().substring(ancestor.toNorravioPath().length());

                Preconditions.checkState(subString.startsWith("/"));

                return NorravioPath.fromNorravioPath(path.getSandbox(), norravioObject.getPath().toNorravioPath() + subString);

            }

            ancestor = ancestor.getParent();
        }

        return path;
    }

    /**
     * When an object is stored for the exact path and its path differs from the command's, that
     * stored path is used; with no stored object the ancestor mapping is tried. A clone is made
     * only when the path changes, otherwise the same command instance is returned.
     */
    private UpstreamCommand mapPath(UpstreamCommand command) {

        if (DirectoryUtils.CASE_SENSITIVE) {

            return command;

        }

        NorravioObject oldObject = NorravioObjectDAO.getObject(command.getNorravioPath());

        if (oldObject != null) {
            if (!oldObject.getPath().equals(command.getNorravioPath(), true)) {
                return command.cloneWithNewPath(oldObject.getPath());
            }
        } else {

            // to check if the ancestor path of old path exists

            NorravioPath mappedPath = mapAncestorPath(command.getNorravioPath());

            if (!mappedPath.equals(command.getNorravioPath(), true)) {
                return command.cloneWithNewPath(mappedPath);
            }
        }

        return command;
    }

    @Override
    public ICommand process(ICommand command) {
        if (command instanceof UpstreamCommand) {
            UpstreamCommand upstreamCommand = (UpstreamCommand) command;
            return processUpstreamCommand(upstreamCommand);
        } else if (command instanceof DownstreamCommand) {
            DownstreamCommand downstreamCommand = (DownstreamCommand) command;
            return processDownstreamCommand(downstreamCommand);
        }
        return command;
    }

    private ICommand processUpstreamCommand(UpstreamCommand command) {
        NSSandboxContext ctx = NSSandboxContainer.instance().get(command.getNorravioPath().getSandbox());
        if(null == ctx){
            return null;
        }
        if (command.getNorravioPath().isRoot()) {
            return command;
        }

        // Unbind commands pass before any mapping or capability check.
        if (command.getType() == UpstreamCommand.UpstreamCommandType.Unbind) {
            return command;
        }

        // Mapping comes before the Scan shortcut and the capability check, so both see the stored
        // spelling of the path.
        command = mapPath(command);

        if (command.getType() == UpstreamCommand.UpstreamCommandType.Scan) {
            return command;
        }

        // Capabilities are looked up on the mapped path; without read-write capability the upload
        // is dropped.
        if (!SandboxACL.Caps.hasReadWriteCap(ctx.getPathCaps(command.getNorravioPath()))) {
            if (logger_.isDebugEnabled())
                logger_.debug(command.getNorravioPath() + " is skipped as we can not upload it to server");
            return null;
        }

        return command;
    }

    private ICommand processDownstreamCommand(DownstreamCommand command) {
        NSSandboxContext ctx = NSSandboxContainer.instance().get(command.getNorravioPath().getSandbox());
        if(null == ctx){
            return null;
        }

        if (command.getNorravioPath().isRoot()) {
            return command;
        }

        // Read capability alone is enough for any downstream command.
        if (SandboxACL.Caps.hasReadCap(ctx.getPathCaps(command.getNorravioPath()))) {
            return command;
        }
        else if (command instanceof DownstreamObjectCommand) {
            DownstreamObjectCommand objCmd = (DownstreamObjectCommand) command;

            // Without read capability, only a directory that is an ancestor of some readable path
            // gets through, so the directories above readable content still come down. Files and
            // other commands are dropped.
            boolean imm = objCmd.getObjectType() == DownstreamCommand.DownstreamObjectType.DIRECTORY;
            imm = imm && ctx.isAncestorOfReadablePath(command.getNorravioPath());
            if (imm) {
                return command;
            }
        }

        if (logger_.isDebugEnabled())
            logger_.debug(command.getNorravioPath() + " is skipped as we can not download it from server");
        return null;
    }
}
