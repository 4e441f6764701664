/*
 * Decides whether a sync command may pass, dropping it by returning null, with separate rules for
 * upload and download commands. Uploads are dropped when their sandbox has no context or the path
 * helper marks the object as ignored. Downloads are checked against the sandbox's ignore list,
 * then against limits on the absolute path's length, then against the extension download rule.
 */
package norravio.client.interceptors;

import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.ICommand;
import norravio.client.context.UpstreamCommand;
import norravio.client.helper.NorravioPathHelper;

import org.apache.log4j.Logger;

/**
 * 过滤被忽略的对象, 规则是按上传下载区别对待的
 *
 */
public final class IgnoredObjectInterceptor implements IInterceptor
{
    private static final Logger logger_ = Logger.getLogger(IgnoredObjectInterceptor.class);

    @Override
    public ICommand process(ICommand command)
    {
        // Anything that is not a DownstreamCommand is cast and handled as an upstream command.
        if (command instanceof DownstreamCommand) {
            DownstreamCommand dCommand = (DownstreamCommand) command;
            return processDownstreamCommand(dCommand);
        }
        else {
            UpstreamCommand uCommand = (UpstreamCommand) command;
            return processUpstreamCommand(uCommand);
        }
    }

    /**
     * 上传的文件路径检查
     */
    private ICommand processUpstreamCommand(UpstreamCommand command)
    {
        NorravioPath path = command.getNorravioPath();
        final NSSandboxContext cxt = NSSandboxContainer.instance().get(path.getSandbox());
        // Commands for a sandbox with no registered context are dropped rather than passed on.
        if(null == cxt){  // 没有找到相应的上下文
            return null;
        }
        if(NorravioPathHelper.isIgnoredFSObject(cxt, command.getNorravioPath())){
            if (logger_.isTraceEnabled()) logger_.trace(command + " is ignored.");
            return null;
        }
        return command;
    }

    /**
     * 下载的文件路径检查
     * 检查项:
     * -1- 是否存在会话存在
     * -2- 是否在忽略文件列表中
     * -3- 文件名/文件夹名长度是否超过255
     * -4- 文件夹名长度是否小于248
     * -5- 根据扩展名下载过滤规则判断
     */
    private ICommand processDownstreamCommand(DownstreamCommand command) {
        final NorravioPath path = command.getNorravioPath();
        final NSSandboxContext cxt = NSSandboxContainer.instance().getOrThrow(path.getSandbox());
        if(null == cxt){
            return null;
        }

        // 检查ignore的path
        if (cxt.getIgnorePathList().isPathIgnored(path)) {
            if (logger_.isTraceEnabled()) logger_.trace(command + " is ignored.");
            return null;
        }

        // Both length limits below are measured on the absolute local path, so the local prefix
        // counts toward them, not only the object's own name.
        final String abspath = path.toAbsolutePath().getAbsolutePath();
        // A path of 256 characters or more is dropped for every downstream command, files and
        // directories alike.
        if (abspath.length() > 255) {   // 限制前缀路径长度加上文件名/文件夹名长度不能大于255
            logger_.warn(abspath + " is too long to be synced to local disk");
            return null;
        }

        if (command instanceof DownstreamObjectCommand) {
            DownstreamObjectCommand objectCommand = (DownstreamObjectCommand)command;
            // Directories get the tighter 248 limit. A directory whose absolute path is 250
            // characters passes the 255 check above but is dropped here, while a file of the same
            // length goes on.
            if (objectCommand.getObjectType() == DownstreamCommand.DownstreamObjectType.DIRECTORY
                    && abspath.length() > 248) {
                // Directory paths are limited to 248 characters.
                logger_.warn(" directory " + path + " is too long to be synced to local disk");
                return null;
            }

            // The extension rule applies only to object commands; other downstream commands that
            // survive the path checks pass unchanged.
            if(NorravioPathHelper.isIgnoredByExtRule(objectCommand)){
                // 根据过滤规则
                logger_.info(objectCommand.getNorravioPath() + " is ignored due to local extension rule");
                return null;
            }
        }
        return command;
    }
}
