/*
 * One unit of work for a path: run looks up the sandbox context that owns the path and either
 * records a checkpoint string on its upstream queue or turns the event into an upstream command.
 * toBytes and fromBytes convert a task to and from JSON through Bean so BigQueue can spill tasks
 * to disk and read them back.
 */
package norravio.client.fslistener.mac;

import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.File;
import java.io.IOException;

import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.ObjectMapperFactory;
import norravio.client.context.RuntimeContext;
import norravio.client.context.UpstreamCommand;
import norravio.client.interceptors.IgnoredObjectInterceptor;
import norravio.client.interceptors.Interceptors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class PreambleTask implements Runnable {

  private static final Logger logger_ = LogManager.getLogger(PreambleTask.class);
  /**
   * Shared by all tasks; process may return null, which drops the command.
   */
  private static final Interceptors commandInterceptors_ = new Interceptors();

  static {
    // add interceptors to intercept the command
    commandInterceptors_.addInterceptor(new IgnoredObjectInterceptor());
  }

  /**
   * JSON shape of a task; eventType holds the EventType id.
   */
  private static final class Bean {
    public String path;
    public int eventType;
    public String data;
  }

  private final File path_;
  private final EventType eventType_;

  /**
   * Set only for CHECKPOINT tasks, where it carries the checkpoint string.
   */
  @Nullable
  private final String data_;

  /**
   * fromBytes also goes through this constructor, so tasks read back from disk are checked for an
   * absolute path as well.
   */
  PreambleTask(File path, EventType eventType, String data) {
    Preconditions.checkNotNull(path);
    Preconditions.checkArgument(path.isAbsolute(), "Why %s is not absolute", path);
    this.path_ = path;
    this.eventType_ = eventType;
    this.data_ = data;
  }

  PreambleTask(File path, EventType eventType) {
    this(path, eventType, null);
  }

  private void enqueue(NSSandboxContext context, UpstreamCommand command) {
    Preconditions.checkState(eventType_ != EventType.NOOP, "Noop type event does not have any valid command");
    context.getUpstreamQ().enqueue(command);
  }

  @Override
  public void run() {
    NSSandboxContext context = NSSandboxContainer.instance().get(path_);
    // Paths with no matching sandbox context are logged and dropped.
    if (context == null) {
      logger_.info("No matched context of " + path_);
      return;
    }

    switch (eventType_) {
      case NOOP:
        return;
      case CHECKPOINT:
        Preconditions.checkNotNull("data_", "Why checkpoint string is null");
        // Tasks run one at a time in queue order, so commands for events queued before this
        // checkpoint have already been handed to upstream queues.
        context.getUpstreamQ().setCheckPointString(data_);
        break;
      default:
        // Built from the context's name and the absolute path; isRoot below tells whether the path
        // is the sandbox root.
        NorravioPath norravioPath = NorravioPath.fromAbsolutePath(context.getName(), path_);

        // the sandbox root itself changed: unbind the sandbox
        if (norravioPath.isRoot()) {
          UpstreamCommand rootCommand = new UpstreamCommand.UpstreamUnbindCommand(norravioPath.getSandbox(),
              UpstreamCommand.UpstreamCommandDestination.ExecutionQueueTail);
          // An unbind goes to the global root queue, not the sandbox's own queue, and no scan is
          // issued.
          RuntimeContext.getContext().getUpstreamRootQueue().enqueue(rootCommand);
          return;
        }

        // create corresponding upstream command
        UpstreamCommand command;
        // Recursive scan and parent-directory changes both yield a recursive scan, a directory
        // change a non-recursive one, a file change a file-change command.
        switch (eventType_) {
          case DIR_CHANGE_RECURSIVE_SCAN:
            command = new UpstreamCommand.UpstreamScanCommand(norravioPath,
                UpstreamCommand.UpstreamCommandDestination.ExecutionQueueTail, true);
            break;
          case DIR_CHANGE:
            command = new UpstreamCommand.UpstreamScanCommand(norravioPath,
                UpstreamCommand.UpstreamCommandDestination.ExecutionQueueTail, false);
            break;
          case PARENT_DIR_CHANGE:
            if (logger_.isTraceEnabled()) {
              logger_.trace("Parent Dir changed, path is : " + path_);
            }
            command = new UpstreamCommand.UpstreamScanCommand(norravioPath,
                UpstreamCommand.UpstreamCommandDestination.ExecutionQueueTail, true);
            break;
          case FILE_CHANGE:
            command = new UpstreamCommand.UpstreamFileChangeCommand(norravioPath,
                UpstreamCommand.UpstreamCommandDestination.ExecutionQueueTail);
            break;
          default:
            throw new IllegalStateException("Why we are here with type " + eventType_);
        }
        command = (UpstreamCommand) commandInterceptors_.process(command);
        if (command == null) {
          return;
        }

        // enqueue rejects NOOP, but NOOP tasks have already returned above.
        enqueue(context, command);
    }
  }

  byte[] toBytes() throws IOException {
    Bean bean = new Bean();
    bean.path = path_.getAbsolutePath();
    bean.data = data_;
    bean.eventType = eventType_.getId();
    ObjectMapper mapper = ObjectMapperFactory.instance().get();
    // The ObjectMapper comes from a shared factory; the result is what BigQueue stores after its
    // length prefix.
    return mapper.writeValueAsBytes(bean);
  }

  static PreambleTask fromBytes(byte[] bytes) throws IOException {
    ObjectMapper mapper = ObjectMapperFactory.instance().get();
    Bean bean = mapper.readValue(bytes, Bean.class);
    // An eventType with no matching id makes EventType.fromId throw IllegalArgumentException.
    return new PreambleTask(new File(bean.path), EventType.fromId(bean.eventType), bean.data);
  }
}
