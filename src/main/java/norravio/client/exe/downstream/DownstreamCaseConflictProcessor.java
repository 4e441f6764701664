/*
 * Resolves a downstream command whose path matches an existing local record except for letter
 * case, which can only happen on a case-insensitive file system. process rejects case-sensitive
 * systems, ignores delete commands, and dispatches by object type. The directory and file handlers
 * then take one of three routes. They rename the local item to the command's casing and replace
 * the DB record; or they request deletion of the old object, drop its local record and hand the
 * command to the update processor with a null old object; or, for a differing file, they move the
 * incoming object to a case-conflict path.
 */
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

public class DownstreamCaseConflictProcessor extends DownstreamProcessor {
  private final static Logger logger_ = Logger.getLogger(DownstreamCaseConflictProcessor.class);

  /**
   * Receives commands after a stale record has been dropped; it is always called with a null old
   * object, so it handles the command as if nothing existed at that path.
   */
  private final DownstreamUpdateProcessor updateProcessor_;

  public DownstreamCaseConflictProcessor(DownstreamUpdateProcessor updateProcessor) {
    updateProcessor_ = updateProcessor;
  }

  /**
   * Requires a non-deleted directory command and a non-null old record, checked only by
   * assertions.
   */
  private void processDirCaseConflict(DownstreamObjectCommand command, NorravioObject oldObject) {
    assert command.getObjectType() == DownstreamCommand.DownstreamObjectType.DIRECTORY;
    assert !command.isDeleted();
    assert oldObject != null;

    if (oldObject.isDir()) {
      if (logger_.isDebugEnabled()) {
        logger_.debug("old object " + oldObject.getPath() + " and new object "
                      + command.getNorravioPath() + " are both directory");
      }

      File dir = oldObject.getPath().toAbsolutePath();
      if (dir.isDirectory()) {
        File dest = command.getNorravioPath().toAbsolutePath();
        // String.equals is case-sensitive, so "Docs" against "docs" triggers the rename; when only
        // a parent component differs in case the last names match and no rename is attempted.
        if (!dir.getName().equals(dest.getName())) {
          if (!dir.renameTo(dest)) {
            throw new ConflictException("Can not rename the directory from " +
                                        oldObject.getPath() + " to " + command.getNorravioPath());
          }
        }

        // update database record
        NorravioObject.Builder builder = NorravioObject.Builder.directoryBuilder(
            command.getNorravioPath(), command.getVersion());
        // Reached only after a successful or unneeded rename, so the record now describes the
        // directory under the command's path and version.
        NorravioRequestHelper.replaceDBRecord(oldObject, builder.build());
      } else {
        // The directory is missing on disk: drop the stale record and
        // process the command as a fresh update.
        NorravioRequestHelper.deleteFromLocalDB(oldObject);
        updateProcessor_.process(command, null);
      }
    } else {
      if (logger_.isDebugEnabled()) {
        logger_.debug("old object " + oldObject.getPath() + " is a file while new object " + command
                      + "is a directory");
      }

      // An old file record blocks the directory, so it is deleted first; any error code other than
      // the two handled below propagates before the local DB is changed.
      try {
        NorravioRequestHelper.deleteObject(oldObject);
      } catch (RequestException e) {
        if ("ConcurrentUpdate".equals(e.getErrorCode())) {
          if (logger_.isDebugEnabled()) {
            logger_.debug("conflict occors: " + e);
          }

          // The deletion request failed, so the file still on disk at the old path is deleted or
          // moved aside to free the name for the directory.
          tryToDeleteOrRenameDiskItem(oldObject, oldObject.getPath());
        } else if ("SandboxAccessDenied".equals(e.getErrorCode())) {
          if (logger_.isDebugEnabled()) {
            logger_.debug("We do not have right to delete the case conflict path, " +
                          "so we have to skip it", e);
          }
          tryToDeleteOrRenameDiskItem(oldObject, oldObject.getPath());
        } else {
          throw e;
        }
      }

      // Reached after a successful deletion or one of the two tolerated error codes; the command
      // is then replayed as a fresh directory update.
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

    // Merge route: the old record is a file that isSameFile accepts for the command, so the
    // existing local file is reused rather than downloaded again.
    if (!oldObject.isDir() && command.isSameFile(oldObject)) {
      if (logger_.isDebugEnabled()) {
        logger_.debug("oldObject " + oldObject + " has the same hash with new command " + command +
                      " This is probably caused by a case sensitive rename action. Let's merge them together by " +
                      " replace the local DB record as the command. If there are two object with case conflict " +
                      " but with same hash, both of them can be observed on web pages. But only one file will be left " +
                      " on the local file system. Is it what we deserve? ");
      }

      File src = oldObject.getPath().toAbsolutePath();
      File dst = command.getNorravioPath().toAbsolutePath();

      if (src.isFile()) {
        // The rename is skipped when the last names are already equal; a failed rename throws
        // before the DB record is touched.
        if (!src.getName().equals(dst.getName()) && !src.renameTo(dst)) {
          throw new ConflictException("We canot rename from " + src + " to " + dst +
                                      " so we report it as conflict");
        }

        /**
         * Using attribute from oldObject rather than command, as the oldObject is consistent with the item in disk
         */
        NorravioObject.Builder builder = NorravioObject.Builder.fileBuilder(
            command.getNorravioPath(), command.getVersion(), oldObject.getSize(),
            oldObject.getSHA256HashBase64(), oldObject
            .getMtime(), oldObject.getCtime());

        // Either the command matches through the extended attribute, which then stores the
        // command's size and hash, or it must be identical, in which case the old signature file
        // path and CRC32 are carried over.
        if (command.isSameFileAsExAttr(oldObject)) {
          builder.setLocalNSExAttr(new NorravioObject.LocalNSExAttribute(command.getSize(),
                                                                         command.
                                                                         getSHA256HashBase64()));
        } else {
          assert command.isIdenticalFile(oldObject);
          builder.setSigFilePath(oldObject.getSigFileAbsolutePath()).setSigFileCRC32(oldObject.
              getSigFileCRC32());
        }

        NorravioRequestHelper.replaceDBRecord(oldObject, builder.build());
      } else {
        if (logger_.isDebugEnabled()) {
          logger_.debug(String.format("%s is missed. So we take an upstream synchronization to " +
                                      "delete it before download the counterpart: %s",
                                      oldObject.getPath(), command.getNorravioPath()));
        }

        try {
          NorravioRequestHelper.deleteObject(oldObject);
        } catch (RequestException e) {
          // ConcurrentUpdate and SandboxAccessDenied are tolerated here, so the local record is
          // still dropped and the command reprocessed; other codes propagate first.
          if ("ConcurrentUpdate".equals(e.getErrorCode())) {
            if (logger_.isDebugEnabled()) {
              logger_.debug("conflict occors: " + e);
            }
          } else if ("SandboxAccessDenied".equals(e.getErrorCode())) {
            logger_.debug("Can not delete due to ACL", e);
          } else {
            throw e;
          }
        }

        NorravioRequestHelper.deleteFromLocalDB(oldObject);
        updateProcessor_.process(command, null);
      }
    } else {
      // Otherwise move the new object on the server to a case conflict path.
      String userNickName = RuntimeContext.getContext().getUserNickName();
      // Differing-content route: nothing local changes, only the incoming object is renamed to a
      // CASE_CONFLICT path that carries the user's nickname.
      NorravioPath conflictNorravioPath = NorravioPathHelper.toConflictPath(command.
          getNorravioPath(), NorravioPathHelper.EConflictType.CASE_CONFLICT, true,
                                                                            userNickName);

      try {
        // Rename or move on the server, using an object built from the command
        // with the current time as mtime and ctime.
        long tick = System.currentTimeMillis();
        // The object is built from the command's path, version, size and hash, so the rename
        // request matches the incoming object rather than the local one.
        NorravioObject fakedObject = NorravioObject.Builder.fileBuilder(command.getNorravioPath(),
                                                                        command.getVersion(),
                                                                        command.getSize(),
                                                                        command.getSHA256HashBase64(),
                                                                        tick, tick).build();
        NorravioRequestHelper.renameOrMoveFile(conflictNorravioPath, fakedObject);
      } catch (RequestException e) {
        // ConcurrentUpdate and DuplicateName are only logged. FileBeingLocked becomes a
        // ConflictException, and SandboxAccessDenied skips the command with an info log.
        if ("ConcurrentUpdate".equals(e.getErrorCode()) ||
            "DuplicateName".equals(e.getErrorCode())) {
          if (logger_.isDebugEnabled()) {
            logger_.debug("conflict occors: " + e);
          }
        } else if ("FileBeingLocked".equals(e.getErrorCode())) {
          throw new ConflictException("file being locked, can't remove or move");
        } else if ("SandboxAccessDenied".equals(e.getErrorCode())) {
          logger_.info("Skip command" + command.getNorravioPath() + " " +
                       "as we can not rename or move it during processing of" + " case conflict", e);
        } else {
          throw e;
        }
      }
    }
  }

  public void process(DownstreamObjectCommand command, NorravioObject oldObject) {
    // Throws IllegalStateException when the local file system is case-sensitive, since case
    // conflicts are only expected on a case-insensitive one.
    Preconditions.checkState(!DirectoryUtils.CASE_SENSITIVE, "There should not be case conflict if the system is case sensitive, as norravio is case sensitive.");
    // Expects the two paths to compare equal as NorravioPath values while their toNorravioPath
    // forms differ, which is how a pure case mismatch shows up here.
    assert (command.getNorravioPath().equals(oldObject.getPath()) && !command.getNorravioPath().toNorravioPath().
            equals(oldObject.getPath().toNorravioPath()));

    if (logger_.isTraceEnabled()) {
      logger_.trace("There is case conflict for " + oldObject.getPath() + " and " +
                    command.getNorravioPath());
    }

    if (command.isDeleted()) {
      // A delete command that conflicts by case is ignored; nothing is removed locally.
      if (logger_.isTraceEnabled()) {
        logger_.trace("Ignore the delete command  which causes case conflict : " + command);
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
    // Object types other than DIRECTORY and FILE are left untouched.
    default:
      break;
    }
  }
}
