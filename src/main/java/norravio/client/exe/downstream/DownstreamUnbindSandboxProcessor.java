/*
 * Unbinds the sandbox named by the command's path: it looks up that sandbox's context in the
 * container and hands it, with the stored file system listener, to NSSandboxHelper.unbindSandbox.
 */
package norravio.client.exe.downstream;

import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.context.DownstreamUnbindSandboxCommand;
import norravio.client.fslistener.FileSystemEventListener;
import norravio.client.helper.NSSandboxHelper;

import org.apache.log4j.Logger;

public final class DownstreamUnbindSandboxProcessor extends DownstreamProcessor {

  private static final Logger logger_ = Logger
                                          .getLogger(DownstreamUnbindSandboxProcessor.class);

  /**
   * This listener is passed unchanged to the unbind helper on every call.
   */
  private final FileSystemEventListener fsListener_;

  public DownstreamUnbindSandboxProcessor(FileSystemEventListener fsListener) {
    fsListener_ = fsListener;
  }

  public void process(DownstreamUnbindSandboxCommand command) {
    NSSandbox sandbox = command.getNorravioPath().getSandbox();
    NSSandboxContext ctx = NSSandboxContainer.instance().getOrThrow(sandbox);
    logger_.info("We are going to unbind the sandbox " + sandbox);
    NSSandboxHelper.unbindSandbox(ctx, fsListener_);
  }
}
