/*
 * Base downstream command that carries only the namespace path. Subclasses add their own data, and
 * the package-private constructor keeps creation inside this package.
 */
package norravio.client.context;

import net.jcip.annotations.NotThreadSafe;

import norravio.client.common.NorravioPath;

/**
 * 表示在下行队列中待执行的指令
 * 
 */
@NotThreadSafe
public class DownstreamCommand implements ICommand {
    public static enum DownstreamObjectType {
        FILE, DIRECTORY
    }

    /**
     * 指令对应的名称空间路径
     */
    private NorravioPath            path_;

    /**
     * 初始化下行指令
     * 
     * @param path
     *            指令对应的名称空间路径
     */
    DownstreamCommand(NorravioPath path) {
        path_ = path;
    }

    @Override
    public NorravioPath getNorravioPath() {
        return path_;
    }
}
