/*
 * Base downstream command holding only the target path; subclasses add object details or scan
 * state, and the queue routes commands by subclass.
 */
package norravio.client.context;

import javax.annotation.concurrent.NotThreadSafe;

import norravio.client.common.NorravioPath;

@NotThreadSafe
public class DownstreamCommand implements ICommand {
    public enum DownstreamObjectType {
        FILE, DIRECTORY
    }

    private NorravioPath path_;

    DownstreamCommand(NorravioPath path) {
        this.path_ = path;
    }

    @Override
    public NorravioPath getNorravioPath() {
        return path_;
    }
}
