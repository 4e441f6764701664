package norravio.client.exe.downstream;

import com.google.common.base.Preconditions;

import java.io.File;

import norravio.client.DAO.NorravioObject;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.NorravioPath;
import norravio.client.common.exceptions.ConflictException;
import norravio.client.connection.RequestException;
import norravio.client.context.DownstreamCommand;
import norravio.client.context.DownstreamObjectCommand;
import norravio.client.context.RuntimeContext;
import norravio.client.helper.NorravioPathHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

/**
 * Handles a downstream command whose path matches a local DB object only when case is ignored,
 * which can happen only on a case-insensitive file system. Delete commands are ignored;
 * directories and files are reconciled separately.
 */
public class DownstreamCaseConflictProcessor extends DownstreamProcessor {

  private static final Logger logger_ = Logger
      .getLogger(DownstreamCaseConflictProcessor.class);

  private final DownstreamUpdateProcessor updateProcessor_;

  public DownstreamCaseConflictProcessor(DownstreamUpdateProcessor updateProcessor) {
    updateProcessor_ = updateProcessor;
  }

  /**
   * There is a directory on the disk with the same canonical path with current
   * command. Unlike file, we will recursively replace all the items contained
   * with directory if you rename a directory which has case conflict with the
   * local directory.
   */
  private void processDirCaseConflict(DownstreamObjectCommand command, NorravioObject oldObject) {
    assert command.getObjectType() == DownstreamCommand.DownstreamObjectType.DIRECTORY;
    assert !command.isDeleted();
    assert oldObject != null;

    if (oldObject.isDir()) {
      if (logger_.isDebugEnabled()) {
        logger_.debug("old object " + oldObject.getPath()
            + " and new object " + command.getNorravioPath()
            + " are both directory");
      }

      File dir = oldObject.getPath().toAbsolutePath();
      if (dir.isDirectory()) {
        File dest = command.getNorravioPath().toAbsolutePath();
        // A matching name means the directory on disk already has the command's case, so only the
        // DB record needs replacing. A failed rename throws before the DB is touched.
        if (!dir.getName().equals(dest.getName())) {
          boolean renamed = dir.renameTo(dest);
          if (!renamed) {
            // we may not have right to rename this directory
            throw new ConflictException(
                "Can not rename the directory from "
                    + oldObject.getPath() + " to " + command.getNorravioPath());
          }
        } // else case conflict probably caused by case-sensitive rename

        // The new record carries the command's path and version, so later commands on this path
        // are compared against that version.
        NorravioObject.Builder builder = NorravioObject.Builder.directoryBuilder(
            command.getNorravioPath(), command.getVersion());
        NorravioRequestHelper.replaceDBRecord(oldObject,
            builder.build());
      } else {
        // The DB says directory but the disk has none, so the stale record is dropped and the
        // command is handled as a create with no old object.
        NorravioRequestHelper.deleteFromLocalDB(oldObject);
        updateProcessor_.process(command, null); // process command as new one
      }
    } else {
      if (logger_.isDebugEnabled()) {
        // old object is a file
        logger_.debug("old object " + oldObject.getPath()
            + " is a file while new object " + command
            + "is a directory");
      }
      // ConcurrentUpdate and SandboxAccessDenied fall back to clearing the local disk item so the
      // directory can be created. Any other error propagates before the DB record is deleted.
      try {
        // delete the old file on server and update locally
        NorravioRequestHelper.deleteObject(oldObject);
      } catch (RequestException e) {
        if ("ConcurrentUpdate".equals(e.getErrorCode())) {
          // local file changed.
          if (logger_.isDebugEnabled()) {
            logger_.debug("conflict occors: " + e);
          }
          tryToDeleteOrRenameDiskItem(oldObject, oldObject.getPath());
        } else if ("SandboxAccessDenied".equals(e.getErrorCode())) {
          if (logger_.isDebugEnabled()) {
            logger_.debug(
                "We do not have right to delete the case conflict path, so we have to skip it", e);
          }
          tryToDeleteOrRenameDiskItem(oldObject, oldObject.getPath());
        } else {
          throw e;
        }
      }
      NorravioRequestHelper.deleteFromLocalDB(oldObject);

      updateProcessor_.process(command, null);
    }
  }

  private void processFileCaseConflict(DownstreamObjectCommand command, NorravioObject oldObject) {
    if (logger_.isDebugEnabled()) {
      logger_.debug("new object " + command + " is a file.");
    }
    assert command.getObjectType() == DownstreamCommand.DownstreamObjectType.FILE;
    assert !command.isDeleted();
    assert oldObject != null;

    // A file with the same content is treated as a case-only rename and merged into the command's
    // record instead of producing a conflict copy.
    if (!oldObject.isDir() && command.isSameFile(oldObject)) {
      if (logger_.isDebugEnabled()) {
        logger_.debug("oldObject " + oldObject
            + " has the same hash with new command " + command
            + " This is probably caused by a case sensitive rename action. Let's merge"
            + " them together by "
            + " replace the local DB record as the command."
            + " If there are two object with case conflict "
            + " but with same hash, both of them can be observed on web pages."
            + " But only one file will be left "
            + " on the local file system. Is it what we deserve? ");
      }

      File src = oldObject.getPath().toAbsolutePath();
      File dst = command.getNorravioPath().toAbsolutePath();
      if (src.isFile()) {
        if (!src.getName().equals(dst.getName())) {
          if (!src.renameTo(dst)) {
            throw new ConflictException("We canot rename from " + src
                + " to " + dst + " so we report it as conflict");
          }
        } // else case conflict may be caused by case-insensitive rename, so
          // the db and fs objects are merged together
        NorravioObject.Builder builder = NorravioObject.Builder.fileBuilder(
            command.getNorravioPath(), command.getVersion(),
            oldObject.getSize(), oldObject.getSHA256HashBase64(),
            oldObject.getMtime(), oldObject.getCtime());
        // Size, hash and times always come from the old object. A match through the extended
        // attribute stores the command's size and hash as that attribute. Otherwise the files must
        // be identical, so the old signature file path and CRC32 are kept.
        if (command.isSameFileAsExAttr(oldObject)) {
          builder.setLocalNSExAttr(new NorravioObject.LocalNSExAttribute(command.getSize(), command
              .getSHA256HashBase64()));
        } else {
          assert command.isIdenticalFile(oldObject);
          builder.setSigFilePath(oldObject.getSigFileAbsolutePath())
              .setSigFileCRC32(oldObject.getSigFileCRC32());
        }

        NorravioRequestHelper.replaceDBRecord(oldObject, builder.build());
      } else {
        // The DB has a file but the disk does not. It is deleted on the server before the
        // download. ConcurrentUpdate and SandboxAccessDenied are tolerated, and the download still
        // runs.
        if (logger_.isDebugEnabled()) {
          logger_.debug(String.format(
              "%s is missed. So we take an upstream"
                  + " synchronization to delete it before download the counterpart: %s",
              oldObject.getPath(), command.getNorravioPath()));
        }
        try {
          NorravioRequestHelper.deleteObject(oldObject);
        } catch (RequestException e) {
          if ("ConcurrentUpdate".equals(e.getErrorCode())) {
            if (logger_.isDebugEnabled()) {
              logger_.debug("conflict occors: " + e);
            }
          } else if ("SandboxAccessDenied".equals(e.getErrorCode())) {
            logger_.debug(
                "Can not delete due to ACL", e);
          } else {
            throw e;
          }
        }
        NorravioRequestHelper.deleteFromLocalDB(oldObject);

        updateProcessor_.process(command, null);
      }
    } else {
      /*
       * If they do not have the same path, they can not have the same cksum as
       * we handle delete command before update command, and priortize download
       * the updated file.
       * 
       * So we have to handle the case conflict by renaming the new file.
       */
      String userNickName = RuntimeContext.getContext().getUserNickName();
      // Different content: the server copy is moved to a case-conflict path built with the user's
      // nickname. The local file is not touched here.
      NorravioPath conflictNorravioPath = NorravioPathHelper.toConflictPath(command.getNorravioPath(),
          NorravioPathHelper.EConflictType.CASE_CONFLICT, true, userNickName);
      try {
        // The rename request takes an object built from the command's path, version, size and
        // hash, with mtime and ctime both set to the current time.
        long tick = System.currentTimeMillis();
        NorravioObject fakedObject = NorravioObject.Builder.fileBuilder(
            command.getNorravioPath(), command.getVersion(),
            command.getSize(), command.getSHA256HashBase64(),
            tick, tick)
            .build();

        NorravioRequestHelper.renameOrMoveFile(conflictNorravioPath, fakedObject);
      } catch (RequestException e) {
        // ConcurrentUpdate and DuplicateName only log and drop the rename. FileBeingLocked becomes
        // a ConflictException, and SandboxAccessDenied skips the command with an info log.
        if ("ConcurrentUpdate".equals(e.getErrorCode())
            || "DuplicateName".equals(e.getErrorCode())) {
          if (logger_.isDebugEnabled()) {
            logger_.debug("conflict occors: " + e);
          }
        } else if ("FileBeingLocked".equals(e.getErrorCode())) {
          throw new ConflictException("file being locked, can't remove or move");
        } else if ("SandboxAccessDenied".equals(e.getErrorCode())) {
          logger_.info("Skip command" + command.getNorravioPath()
              + " as we can not rename or move it during processing of"
              + " case conflict",
              e);
        } else {
          throw e;
        }
      }
    }
  }

  public void process(DownstreamObjectCommand command, NorravioObject oldObject) {
    // checkState throws IllegalStateException on a case-sensitive system even when assertions are
    // disabled.
    Preconditions.checkState(!DirectoryUtils.CASE_SENSITIVE,
        "There should not be case conflict if the system is case sensitive"
            + ", as norravio is case sensitive.");

    // executeCommand calls this only when the lookup by path found an object whose exact path
    // differs, so the two paths must be equal as NorravioPaths but differ in toNorravioPath().
    assert command.getNorravioPath().equals(oldObject.getPath())
        && !command.getNorravioPath().toNorravioPath()
            .equals(oldObject.getPath().toNorravioPath());
    if (logger_.isTraceEnabled()) {
      logger_.trace("There is case conflict for " + oldObject.getPath()
          + " and " + command.getNorravioPath());
    }

    // Delete commands stop here, so the old object's disk item and DB record are both left as they
    // are.
    if (command.isDeleted()) {
      /*
       * If there are two different objects with same canonical path, then there
       * will be an DOC and a file object on disk. The file will be deleted by
       * downstream scan, and the DOC will also be synchronized with server.
       * 
       * So it is very easy for us to tell whether we should process a deleted
       * downstream effectively.
       */
      if (logger_.isTraceEnabled()) {
        logger_.trace("Ignore the delete command "
            + " which causes case conflict : " + command);
      }
      return;
    }

    switch (command.getObjectType()) {
    case DIRECTORY:
      processDirCaseConflict(command, oldObject);
      break;

    case FILE:
      processFileCaseConflict(command, oldObject);
      break;

    default:
      break;
    }
  }

}
