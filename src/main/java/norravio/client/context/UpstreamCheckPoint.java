/*
 * Snapshot of the upstream commands queued at a point named by a checkpoint string, persisted as
 * JSON under the key "upstream_checkpoint" in a sandbox's config table. saveToDB turns the object
 * into a Bean of CommandBean entries, each a path string plus a numeric type id, and writes it.
 * readFromDB reverses this, rebuilding every command against the sandbox with the execution queue
 * tail as its destination. The no-argument constructor makes a non-capturing checkpoint that is
 * never valid and cannot be saved. equals and hashCode compare only the checkpoint string.
 */
package norravio.client.context;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.IOUtils;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.exceptions.FatalException;

import org.apache.log4j.Logger;

public class UpstreamCheckPoint {
  private static final Logger logger_ = Logger
      .getLogger(UpstreamCheckPoint.class);
  private final String ckStr_;
  private final boolean captureAll_;
  /**
   * Holds the caller's list as given; after readFromDB it is a Guava Lists.transform view, so
   * commands are rebuilt from the beans each time an element is read.
   */
  private final List<UpstreamCommand> commandsInQueue_;

  public UpstreamCheckPoint() {
    this(false, new ArrayList<UpstreamCommand>(), "");
  }

  public UpstreamCheckPoint(List<UpstreamCommand> commandsInQueue,
      String checkPointString) {
    this(true, commandsInQueue, checkPointString);
  }

  private UpstreamCheckPoint(boolean captureAll,
      List<UpstreamCommand> commandsInQueue, final String checkPointString) {
    Preconditions.checkNotNull(commandsInQueue);
    // A capturing checkpoint needs a non-empty string; a non-capturing one accepts any string.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(checkPointString)
        || !captureAll);

    this.captureAll_ = captureAll;
    this.commandsInQueue_ = commandsInQueue;
    this.ckStr_ = checkPointString;
  }

  public List<UpstreamCommand> getCommandsInQueue() {
    return commandsInQueue_;
  }

  public String getCheckPointString() {
    return ckStr_;
  }

  public boolean isValid() {
    // A non-capturing checkpoint is never valid, even if it has a string.
    return !Strings.isNullOrEmpty(ckStr_) && captureAll_;
  }

  public void saveToDB(NSSandboxContext context) {
    Preconditions.checkState(captureAll_, "The check point can not be saved");
    if (logger_.isTraceEnabled()) {
      logger_.trace("Saving upstream check point: " + ckStr_ + " for: "
          + context.getName());
    }
    String json = toJson();
    PropertyDAO.save(NorravioDb.instance(), context.getConfigTableName(),
        "upstream_checkpoint", json);
    // The context records this as its saved checkpoint only after the write call returns.
    context.setSavedUpstreamCheckPoint(this);
  }

  public static void deleteFromDB(NSSandboxContext context) {
    PropertyDAO.delete(NorravioDb.instance(), context.getConfigTableName(),
        "upstream_checkpoint");
  }

  /**
   * Returns null when no value is stored (the default is ""). A stored bean with captureAll false
   * yields an empty, invalid checkpoint instead, and unparsable JSON raises FatalException.
   */
  public static UpstreamCheckPoint readFromDB(NSSandboxContext context) {
    String json = PropertyDAO.get(NorravioDb.instance(),
        context.getConfigTableName(),
        "upstream_checkpoint", "");
    if (Strings.isNullOrEmpty(json)) {
      return null;
    } else {
      try {
        Bean bean = IOUtils.fromJson(json, Bean.class);
        return bean.toUpstreamCheckPoint(context.getName());
      } catch (IOException e) {
        throw new FatalException("Read from json failed : ", e);
      }
    }
  }

  public static class CommandBean {
    public String nsPath;
    public int typeId;

    /**
     * These ids are what gets persisted, so they must stay in step with idToType or stored
     * checkpoints will decode to the wrong types or fail.
     */
    public int typeToId(UpstreamCommand.UpstreamCommandType type) {
      switch (type) {
      case Scan:
        return 0;
      case FileChange:
        return 1;
      case FolderChange:
        return 2;
      case Unbind:
        return 3;
      }
      throw new IllegalArgumentException("Unknown command type " + type);
    }

    private UpstreamCommand.UpstreamCommandType idToType(int id) {
      switch (id) {
      case 0:
        return UpstreamCommand.UpstreamCommandType.Scan;
      case 1:
        return UpstreamCommand.UpstreamCommandType.FileChange;
      case 2:
        return UpstreamCommand.UpstreamCommandType.FolderChange;
      case 3:
        return UpstreamCommand.UpstreamCommandType.Unbind;
      }
      throw new IllegalArgumentException("Unknown id " + id);
    }

    public CommandBean formUpstreamCommand(UpstreamCommand cmd) {
      CommandBean cmdBean = new CommandBean();
      // Only the path string and the type id are kept; other command state is not serialized.
      cmdBean.nsPath = cmd.getNorravioPath().toNorravioPath();
      cmdBean.typeId = typeToId(cmd.getType());
      return cmdBean;
    }

    public UpstreamCommand toUpstreamCommand(NSSandbox sandbox) {
      NorravioPath path = NorravioPath.fromNorravioPath(sandbox, nsPath);
      UpstreamCommand.UpstreamCommandType type = idToType(typeId);
      // Each restored command goes to the execution queue tail, whatever destination the original
      // had.
      UpstreamCommand.UpstreamCommandDestination dest = UpstreamCommand.UpstreamCommandDestination.ExecutionQueueTail;
      switch (type) {
      case Scan:
        return new UpstreamCommand.UpstreamScanCommand(path, dest);
      case FileChange:
        return new UpstreamCommand.UpstreamFileChangeCommand(path, dest);
      case FolderChange:
        return new UpstreamCommand.UpstreamFolderChangeCommand(path, dest);
      case Unbind:
        return new UpstreamCommand.UpstreamUnbindCommand(path, dest);
      default:
        break;
      }
      throw new IllegalArgumentException("Unkonw type: " + type);
    }

  }

  public static class Bean {
    public boolean captureAll;
    public List<CommandBean> commandsInQueue;
    public String checkPointString;

    public Bean fromUpstreamCheckPoint(UpstreamCheckPoint cp) {
      Bean bean = new Bean();
      bean.captureAll = cp.captureAll_;
      // A lazy view: each command is converted when the JSON writer reads the list.
      bean.commandsInQueue = Lists.transform(cp.getCommandsInQueue(),
          new Function<UpstreamCommand, CommandBean>() {

            @Override
            public CommandBean apply(UpstreamCommand cmd) {
              return new CommandBean().formUpstreamCommand(cmd);
            }
          });
      bean.checkPointString = cp.getCheckPointString();
      return bean;
    }

    public UpstreamCheckPoint toUpstreamCheckPoint(final NSSandbox sandbox) {
      // A non-capturing bean ignores its stored commands and string.
      if (!captureAll) {
        return new UpstreamCheckPoint();
      }
      Preconditions.checkNotNull(commandsInQueue);
      // Both constructor checks apply again here, so a capturing bean with a null or empty string
      // fails with IllegalArgumentException.
      return new UpstreamCheckPoint(Lists.transform(commandsInQueue,
          new Function<CommandBean, UpstreamCommand>() {

            @Override
            public UpstreamCommand apply(CommandBean cmdBean) {
              return cmdBean.toUpstreamCommand(sandbox);
            }
          }), checkPointString);
    }
  }

  private String toJson() {
    try {
      Bean bean = new Bean().fromUpstreamCheckPoint(this);
      return IOUtils.toJson(bean);
    } catch (IOException e) {
      // Serialization failures become FatalException, so saveToDB never writes a partial value.
      throw new FatalException("to json failed", e);
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses only ckStr_, matching equals, so two checkpoints with the same string but different
    // command lists are equal.
    result = prime * result + ((ckStr_ == null) ? 0 : ckStr_.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    UpstreamCheckPoint other = (UpstreamCheckPoint) obj;
    if (ckStr_ == null) {
      if (other.ckStr_ != null)
        return false;
    } else if (!ckStr_.equals(other.ckStr_))
      return false;
    return true;
  }

}
