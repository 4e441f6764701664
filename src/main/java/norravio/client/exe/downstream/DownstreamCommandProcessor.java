/*
 * Routes each downstream command to a processor and then brings the file's local lock state in
 * line with the server. Scan and unbind commands go straight to their processors. For object
 * commands, executeCommand loads the local record for the path and clears the read-only flag on an
 * existing file. It then sends the command to the case-conflict, delete or update processor,
 * skipping commands that are not newer than the record. Its finally block calls lock or unlock,
 * each of which returns true only when it changed local lock state. When neither changed anything
 * and the file had been read-only, the flag is put back.
 */
package norravio.client.exe.downstream;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import norravio.client.DAO.LockedFileDAO;
import norravio.client.DAO.NorravioObject;
import norravio.client.DAO.NorravioObjectDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NSSandboxContext;
import norravio.client.common.NorravioPath;
import norravio.client.common.exceptions.FatalException;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.DownstreamScanCommand;
import norravio.client.context.DownstreamUnbindSandboxCommand;
import norravio.client.fslistener.FileSystemEventListener;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

/**
 * Executes downstream commands by dispatching them to the matching processor
 * and keeps the local lock state of files in sync with the server.
 */
public final class DownstreamCommandProcessor {
  private static final Logger logger_ = Logger
      .getLogger(DownstreamCommandProcessor.class);

  private final DownstreamDeleteProcessor deleteProcessor_;
  private final DownstreamUpdateProcessor updateProcessor_;
  private final DownstreamCaseConflictProcessor caseConflictProcessor_;
  private final DownstreamScanProcessor scanProcessor_;
  private final DownstreamUnbindSandboxProcessor unbindProcessor_;

  public DownstreamCommandProcessor(DownstreamDeleteProcessor deleteProcessor,
      DownstreamUpdateProcessor updateProcessor,
      DownstreamCaseConflictProcessor caseConflictProcessor,
      DownstreamScanProcessor scanProcessor,
      DownstreamUnbindSandboxProcessor unbindProcessor) {
    deleteProcessor_ = deleteProcessor;
    updateProcessor_ = updateProcessor;
    caseConflictProcessor_ = caseConflictProcessor;
    scanProcessor_ = scanProcessor;
    unbindProcessor_ = unbindProcessor;
  }

  /**
   * The default case-conflict processor is built around the default update processor when the
   * Builder is created, so a later call to updateProcessor does not change the processor it
   * delegates to.
   */
  public static final class Builder {
    private DownstreamDeleteProcessor deleteProc_ = new DownstreamDeleteProcessor();
    private DownstreamUpdateProcessor updateProc_ = new DownstreamUpdateProcessor();
    private DownstreamCaseConflictProcessor caseConflictProc_ = new DownstreamCaseConflictProcessor(
        updateProc_);
    private DownstreamScanProcessor scanProc_;
    private DownstreamUnbindSandboxProcessor unbindProc_;

    /**
     * Scan and unbind processors need the file-system listener, so they are only created here; the
     * setters can still replace them before build.
     */
    public Builder(FileSystemEventListener fsListener) {
      scanProc_ = new DownstreamScanProcessor(fsListener);
      unbindProc_ = new DownstreamUnbindSandboxProcessor(fsListener);
    }

    public Builder deleteProcessor(DownstreamDeleteProcessor processor) {
      deleteProc_ = processor;
      return this;
    }

    public Builder updateProcessor(DownstreamUpdateProcessor processor) {
      updateProc_ = processor;
      return this;
    }

    public Builder caseConflictProcessor(DownstreamCaseConflictProcessor processor) {
      caseConflictProc_ = processor;
      return this;
    }

    public Builder scanProcessor(DownstreamScanProcessor processor) {
      scanProc_ = processor;
      return this;
    }

    public Builder unbindProcessor(DownstreamUnbindSandboxProcessor processor) {
      unbindProc_ = processor;
      return this;
    }

    public DownstreamCommandProcessor build() {
      return new DownstreamCommandProcessor(deleteProc_,
          updateProc_,
          caseConflictProc_,
          scanProc_,
          unbindProc_);
    }

  }

  public void executeCommand(DownstreamCommand command) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Begin to execute downstream command: " + command);
    }

    if (command instanceof DownstreamScanCommand) {
      scanProcessor_.process((DownstreamScanCommand) command);
      return;
    } else if (command instanceof DownstreamUnbindSandboxCommand) {
      unbindProcessor_.process((DownstreamUnbindSandboxCommand) command);
      return;
    }

    // Any command that is neither a scan nor an unbind command is treated as an object command;
    // another type would fail this cast.
    DownstreamObjectCommand objectCommand = (DownstreamObjectCommand) command;
    NorravioPath nsPath = command.getNorravioPath();
    // The record found for the path may store a path that differs from the command's only in
    // letter case; the check further down detects that.
    NorravioObject oldObject = NorravioObjectDAO.getObject(nsPath);
    boolean nameCaseConflict = false;
    boolean prevReadonlyFlag = false;
    // Stays true unless processing throws; the finally block uses it to skip unlocking after a
    // failure.
    boolean cmdExecuted = true;

    try {
      if (oldObject != null) {
        if (!oldObject.isDir()) {
          // Makes the file writable so processors can overwrite, rename or delete it; the returned
          // previous flag lets the finally block restore read-only when the lock state is left
          // unchanged.
          prevReadonlyFlag = IOUtils.setFileReadonly(nsPath.toAbsolutePath(),
              false);
        }

        // Differing stored and command paths mean the record belongs to a case-variant name, so
        // the case-conflict processor handles it; the flag also restricts lock and unlock
        // afterwards.
        if (!oldObject.getPath().toNorravioPath()
            .equals(nsPath.toNorravioPath())) {
          /*
           * Two objects can only have a case conflict if the underlying file
           * system is case insensitive
           */
          assert !DirectoryUtils.CASE_SENSITIVE : "There should not case confliction "
              + "if the underlying file system is case sensitive";
          nameCaseConflict = true;
          caseConflictProcessor_.process(objectCommand, oldObject);
          return;
        }

        // Stale or repeated commands are dropped: with a local version of 5, a command at version
        // 5 is ignored and one at 6 proceeds. The return still runs the finally block, so lock
        // state is applied anyway.
        if (objectCommand.getVersion() <= oldObject.getVersion()) {
          if (logger_.isTraceEnabled()) {
            logger_.trace("ignore downstream command " + nsPath
                + ": command version = " + objectCommand.getVersion()
                + " while current version = " + oldObject.getVersion());
          }

          return;
        }
      }
      // With no local record, the delete processor does nothing and the update processor treats
      // the command as a new object.
      if (objectCommand.isDeleted()) {
        deleteProcessor_.process(command, oldObject);
      } else {
        updateProcessor_.process(objectCommand, oldObject);
      }
    } catch (Exception e) {
      // Marks the failure before rethrowing so the finally block does not release a local lock for
      // a command that was not applied.
      cmdExecuted = false;
      throw e;
    } finally {
      // Runs on every path, including the early returns for case conflicts and ignored versions.
      NorravioRequestHelper.AuxInfoBean auxInfo = objectCommand.getAuxInfo();

      if (auxInfo != null && auxInfo.isLocked) {
        // downstream lock
        if (!lock(nameCaseConflict, objectCommand, oldObject)
            && prevReadonlyFlag) {
          IOUtils.setFileReadonly(nsPath.toAbsolutePath(), true);
        }
      } else {
        // downstream unlock
        if ((!cmdExecuted || !unlock(nameCaseConflict, objectCommand, oldObject)) &&
            prevReadonlyFlag) {
          IOUtils.setFileReadonly(nsPath.toAbsolutePath(), true);
        }
      }
    }

  }

  /**
   * Downstream lock may be processed as create/move command
   */
  private boolean lock(boolean nameCaseConflict,
      DownstreamObjectCommand cmd,
      NorravioObject nsObject) {
    NorravioPath nsPath = cmd.getNorravioPath();
    NorravioRequestHelper.AuxInfoBean auxInfo = cmd.getAuxInfo();
    Preconditions
        .checkArgument(auxInfo != null && auxInfo.isLocked, "Why the file is not locked on server");

    // In a case conflict, lock state is only touched when the old record's path matches the
    // command path under the two-argument equals with true; otherwise nothing changes.
    if (nameCaseConflict &&
        (nsObject == null || !nsObject.getPath().equals(nsPath, true))) {
      return false;
    }

    Preconditions.checkState(cmd.getObjectType() == DownstreamCommand.DownstreamObjectType.FILE,
        "Only file can be locked");

    LockedFileDAO.LockInfo serverInfo = LockedFileDAO.LockInfo.fromAuxInfo(auxInfo);
    // A lock held by this machine needs no local lock entry, and the file is not made read-only
    // here.
    if (serverInfo.isLockedBythisMachine()) {
      return false;
    }

    NSSandboxContext context = NSSandboxContainer.instance()
        .getOrThrow(nsPath.getSandbox());
    LockedFileDAO.LockInfo localInfo = context.getLockInfo(nsPath);
    // An identical local lock means there is nothing to update, so false lets the caller restore
    // the previous read-only state.
    if (localInfo != null && localInfo.equals(serverInfo)) {
      return false;
    } else {
      context.lock(nsPath, serverInfo);

      if (!serverInfo.isLockedBythisMachine()) {
        IOUtils.setFileReadonly(nsPath.toAbsolutePath(), true);
      }
      return true;
    }
  }

  /**
   * Downstream unlock may be processed as meta command
   */
  private boolean unlock(boolean nameCaseConflict, DownstreamObjectCommand cmd, NorravioObject nsObject) {
    NorravioPath nsPath = cmd.getNorravioPath();
    NorravioRequestHelper.AuxInfoBean auxInfo = cmd.getAuxInfo();
    Preconditions.checkArgument(auxInfo == null || !auxInfo.isLocked, "Why the file is locked on server");

    if (nameCaseConflict &&
        (nsObject == null || !nsObject.getPath().equals(nsPath, true))) {
      return false;
    }

    NSSandboxContext context = NSSandboxContainer.instance()
        .getOrThrow(nsPath.getSandbox());
    // No local lock entry means there is nothing to release.
    LockedFileDAO.LockInfo info = context.getLockInfo(nsPath);
    if (info != null) {
      // A local lock held by another machine is dropped as soon as the server reports the file
      // unlocked.
      if (!info.isLockedBythisMachine()) {
        context.unlock(nsPath);
        return true;
      } else if (nsObject != null && cmd.getVersion() < nsObject.getVersion()) {
        return false;
      } else {
        // double-check whether the locked file is unlocked, as downstream scan
        // will be suppressed in long polling. We must taking these as
        // candidates.
        logger_
            .info("Query server to see whether " + nsPath + " is really unlocked");
        // This machine's own lock is released only after a fresh metadata query confirms it;
        // exactly one result for this same path is accepted, and anything else is fatal.
        List<DownstreamObjectCommand> cmds = NorravioRequestHelper
            .batchGetObjectMetaData(nsPath.getSandbox(),
                ImmutableList.of(nsPath));
        if (cmds.size() == 1 && cmds.get(0).getNorravioPath().equals(nsPath)) {
          auxInfo = cmds.get(0).getAuxInfo();
          if (auxInfo != null && auxInfo.isLocked) {
            return false;
          }
          context.unlock(nsPath);
          return true;
        } else {
          // no such file
          throw new FatalException(
              "We request meta data of " + nsPath + " while no right response is returned");
        }
      }
    } else {
      return false;
    }
  }
}
