/*
 * Unbinds a sandbox and carries only its root path. As a non-file command, it is queued behind
 * every file command already waiting.
 */
package norravio.client.context;

import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;

public final class DownstreamUnbindSandboxCommand extends DownstreamCommand {

    public DownstreamUnbindSandboxCommand(NSSandbox sandbox) {
        super(NorravioPath.getRoot(sandbox));
    }

    @Override
    public String toString() {
        return String.format("DownstreamUnbindSandboxCommand [NorravioPath=%s]", getNorravioPath());
    }

}
