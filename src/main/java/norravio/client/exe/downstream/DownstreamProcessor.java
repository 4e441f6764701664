package norravio.client.exe.downstream;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import norravio.client.DAO.NorravioObject;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NorravioPath;
import norravio.client.common.SandboxACL;
import norravio.client.common.exceptions.ConflictException;
import norravio.client.common.exceptions.FatalException;
import norravio.client.context.RuntimeContext;
import norravio.client.gui.NorravioGUI;
import norravio.client.gui.SandboxInfo;
import norravio.client.gui.SyncExceptionDialog;
import norravio.client.helper.NSSandboxHelper;
import norravio.client.helper.NorravioPathHelper;
import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

/**
 * Shared disk handling for downstream processors. A local item is deleted only when it matches its
 * database record. Otherwise it is moved to a conflict path, so unsynced data is never removed.
 */
public abstract class DownstreamProcessor {
  private final static Logger logger_ = Logger.getLogger(DownstreamProcessor.class);

  /**
   * Return whether a file contents are same as we kept
   * record in the database. In other words, we expect that
   * the file content are same as server version. True is returned,
   * we can issue delete command for the file.
   *
   * @param norravioObject NorravioObject in our database
   * @return true for same, false for different.
   */
  protected boolean isFileSameAsDB(NorravioObject norravioObject) {
    // Null throws NullPointerException. A directory record throws IllegalArgumentException.
    Preconditions.checkNotNull(norravioObject, "The parameter should not be null");
    Preconditions.checkArgument(!norravioObject.isDir(), "The object should not be a dir");
    File file = norravioObject.getPath().toAbsolutePath();
    return norravioObject.isSame(file);
  }

  /**
   * Delete a local file with path <code>path</code> if we decide to,
   * otherwise move out to conflict path. The function will do following
   * steps:
   * <p/>
   * 1. Check whether the local file has the same data matching the data
   * record in the database. If so, we will delete it in the local file
   * system.
   * <p/>
   * 2. If the local file is no longer corresponding to the entry in our database
   * (and thus no longer corresponding to the record on the server), the local
   * file is moved out to a conflict path instead of being deleted.
   *
   * @param path      Path to the file to be deleted
   * @param oldObject The NorravioObject with path <code>path</code>, whose content
   *                  is a file. This object is used to determine whether the local file
   *                  is same as we kept record in our database. null if there is no record found.
   */
  protected void deleteOrRenameFile(NorravioPath path, NorravioObject oldObject)
      throws ConflictException {
    // A missing path is a no-op, and a path that exists but is not a file throws.
    assert (oldObject == null || oldObject.getPath().equals(path));

    if (logger_.isTraceEnabled()) {
      logger_.trace("Try to delete of rename file: " + path);
    }

    boolean isDeleted = false;

    File file = path.toAbsolutePath();

    if (!file.exists()) {
      if (logger_.isTraceEnabled()) {
        logger_.trace(path + " does not exist, do nothing");
      }
      return;
    }

    if (!file.isFile()) {
      throw new ConflictException(path + " is not a file");
    }

    // Deletion needs a file record whose content matches the disk. A null record, a directory
    // record or a mismatch leads to the move.
    if (oldObject != null && !oldObject.isDir() && isFileSameAsDB(oldObject)) {
      if (logger_.isTraceEnabled()) {
        logger_.trace("Delete file: " + path);
      }

      // A failed delete throws instead of falling back to the move.
      if (!file.delete()) {
        throw new ConflictException("The file can not be deleted with unknown reason");
      } else {
        isDeleted = true;
      }
    }

    if (!isDeleted) {
      if (logger_.isInfoEnabled()) {
        logger_.info("File " + path + " changed, can't delete it");
      }

      moveFileToConflict(path);
    }
  }

  protected void moveFileToConflict(NorravioPath path) throws ConflictException {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Move file " + path + " to conflict");
    }

    File from = path.toAbsolutePath();

    if (!from.isFile()) {
      throw new ConflictException("The source file " + path + " does not exist ");
    }

    String userNickName = RuntimeContext.getContext().getUserNickName();
    // The target is a content-conflict path that includes the user's nickname. moveRecursively
    // throws if that target already exists.
    NorravioPath conflictPath = NorravioPathHelper.toConflictPath(path,
                                                                  NorravioPathHelper.EConflictType.CONTENT_CONFLICT,
                                                                  true, userNickName);

    File to = conflictPath.toAbsolutePath();

    moveRecursively(from, to);
  }

  /**
   * The target must not exist and the source must. For a directory, a plain rename is tried first.
   * If that fails, each child is moved and the source is then deleted. A failure partway leaves
   * the entries split between from and to.
   */
  protected void moveRecursively(File from, File to) throws ConflictException {
    Preconditions.checkArgument(!from.equals(to));

    if (to.exists()) {
      throw new ConflictException("to  already exists");
    }

    if (!from.exists()) {
      throw new ConflictException(from + " does not exist");
    }

    if (from.isFile()) {
      try {
        Files.move(from, to);
      } catch (IOException e) {
        throw new ConflictException("Can not move from " + from + " to " + to, e);
      }
    } else if (from.isDirectory()) {
      // Try to rename firstly.
      if (from.renameTo(to)) {
        return;
      }

      File[] files = from.listFiles();
      // listFiles returns null on an I/O error or when the path is not a directory.
      if (files == null) {
        throw new ConflictException("Error listing files for " + from);
      }

      // to is supposed not to exist, see the precondition above.
      if (!to.mkdirs()) {
        throw new ConflictException("Directory on " + to + " cannot be create");
      }

      for (File f : files) {
        moveRecursively(f, new File(to, f.getName()));
      }

      try {
        Files.deleteRecursively(from);
      } catch (IOException e) {
        throw new ConflictException("Can not delete the source directory " +
                                    from + " after move", e);
      }
    } else {
      throw new ConflictException(from + " is not a file or directory");
    }
  }

  private boolean hasWriteCap(NSSandbox sandbox, NorravioPath nsPath) {
    SandboxInfo sndInfo = NSSandboxHelper.getSandboxInfoByIdOrNull(sandbox.getId());

    // An unknown sandbox id counts as having no write capability.
    if (sndInfo == null) {
      return false;       // Removed sandbox
    }

    List<NorravioRequestHelper.UserInfoBean.SandboxInfoBean.CapsOnPathBean> pathPerms = sndInfo.getPathPerms();
    int capOfPath = NorravioPathHelper.getPathCaps(nsPath.toNorravioPath(), pathPerms);
    return SandboxACL.Caps.hasWriteCap(capOfPath);
  }

  private SyncExceptionDialog.SyncExceptionType getSyncExceptionType(NSSandbox sandbox,
                                                                     NorravioPath subItemPath)
  {
    // With write access, a kept item is reported as a changed file. Without it, the report is a
    // missing-write-access error.
    return hasWriteCap(sandbox, subItemPath) ? SyncExceptionDialog.SyncExceptionType.E_FILE_CHANGED :
        SyncExceptionDialog.SyncExceptionType.E_NO_WRITE_ACCESS;
  }

  /**
   * Delete the given directory and its subdirectories recursively.
   * Files that are not synchronied yet are kept, and the deletion is reported as failed.
   *
   * @param dir   directory to delete
   * @param etype receives the type of sync exception to report
   * @return whether the files has been completely deleted
   */
  private boolean tentativeDeleteDirectory(File dir, SyncExceptionDialog.SyncExceptionTypeRef etype) {
    // Each failing item overwrites etype, so the last failure decides the report. A garbage file
    // that cannot be deleted fails the result but leaves etype unchanged.
    etype.ref = SyncExceptionDialog.SyncExceptionType.E_UNKNOWN;

    boolean succeed = true;

    for (File subItem : dir.listFiles()) {
      NSSandbox sandbox = NSSandboxContainer.instance().getOrThrow(subItem).getName();
      NorravioPath subItemPath = NorravioPath.fromAbsolutePath(sandbox, subItem);

      // A failing subdirectory resets etype from its own path, replacing the value its recursive
      // call set.
      if (subItem.isDirectory()) {
        if (!tentativeDeleteDirectory(subItem, etype)) {
          etype.ref = getSyncExceptionType(sandbox, subItemPath);
          succeed = false;
        }
      } else {
        // Only garbage files are deleted. Any other file keeps the whole directory alive.
        if (!NorravioPathHelper.isGarbageFSObject(subItemPath)) {
          // Not garbage file, can not be deleted

          if (logger_.isInfoEnabled()) {
            logger_.info(subItemPath + " is not synced, " +
                         "can not delete it to avoid data loss");
          }

          etype.ref = getSyncExceptionType(sandbox, subItemPath);
          succeed = false;
        } else {
          // Garbage
          if (!subItem.delete()) {
            logger_.warn("Object " + subItem + " can not be deleted, " +
                         "so " + subItemPath + " can not be deleted");
            succeed = false;
          }
        }
      }
    }

    // The loop continues past failures so that garbage elsewhere is still removed. The directory
    // itself is deleted only when every child is gone.
    if (succeed) {
      return dir.delete();
    } else {
      return false;
    }
  }

  protected void deleteOrRenameDirectory(NorravioPath path) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Try to delete of rename directory: " + path);
    }

    File dir = path.toAbsolutePath();

    if (!dir.exists()) {
      if (logger_.isTraceEnabled()) {
        logger_.trace(path + " does not exist, do nothing");
      }
      return;
    }

    if (!dir.isDirectory()) {
      throw new ConflictException(dir + " is not a directory");
    }

    // A plain delete succeeds only on an empty directory. Otherwise the tentative recursive delete
    // runs, and on failure sync is paused, the dialog is shown and a ConflictException is thrown.
    if (!dir.delete()) {
      SyncExceptionDialog.SyncExceptionTypeRef etype = new SyncExceptionDialog.SyncExceptionTypeRef();
      if (!tentativeDeleteDirectory(dir, etype)) {
        if (logger_.isInfoEnabled()) {
          logger_.info("Directory " + path + " has sub items not removed");
        }

        notifyUserToHandleDirectoryConflict(path, etype.ref);
        throw new ConflictException("failed to delete sub items of directory " + path);
      }
    }
  }

  private void notifyUserToHandleDirectoryConflict(NorravioPath path, SyncExceptionDialog.SyncExceptionType exType) {
    // The dialog is requested asynchronously, so the exception that follows is thrown without
    // waiting for the user.
    NorravioGUI.instance().asyncPauseSyncAndShowSyncExceptionDialog(path.toAbsolutePath()
                                                                        .getAbsolutePath(),
                                                                    exType);
  }

  /**
   * This function tries to delete or rename the path that conflict or may
   * conflict.
   */
  protected void tryToDeleteOrRenameDiskItem(NorravioObject oldObject, NorravioPath path) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("try to delete or rename " + path);
    }

    assert (oldObject == null || oldObject.getPath().equals(path));

    File fileOrDir = path.toAbsolutePath();
    // Both checks are separate reads of the disk, and the item can change between them. That is
    // why the both-true row exists.
    boolean isDirectory = fileOrDir.isDirectory();
    boolean isFile = fileOrDir.isFile();

    //  +------+------+--------+
    //  | IsDir|IsFile|Result  |
    //  +------+------+--------+
    //  |   T  |   T  |Conflict|
    //  +------+------+--------+
    //  |   T  |   F  |  Dir   |
    //  +------+------+--------+
    //  |   F  |   T  |  File  |
    //  +------+------+--------+
    //  |   F  |   F  | Other  |
    //  +------+------+--------+
    if (isDirectory && !isFile) {
      // A directory is never deleted here unless its record is a directory.
      if (oldObject == null || !oldObject.isDir()) {
        // If the real item is a directory which has no corresponding record in
        // database, it is conflict.
        notifyUserToHandleDirectoryConflict(path, SyncExceptionDialog.SyncExceptionType.E_FILE_CHANGED);
        throw new ConflictException("a directory has no corresponding record in DB");
      }

      deleteOrRenameDirectory(path);

    } else if (isFile && !isDirectory) {
      // A file is never deleted without a file record. It is moved out instead.
      if (oldObject == null || oldObject.isDir()) {
        // There is a file while there is no record in database or
        // it does not match the item record in database
        // Delete or rename is not appropriate in such case
        // We have to move it to conflict directory
        moveFileToConflict(path);
      } else {
        deleteOrRenameFile(path, oldObject);
      }
    } else if (!isDirectory && !isFile) {
      // A path that does not exist does nothing. Anything else, such as a link, is renamed aside,
      // and a failed rename is fatal.
      if (fileOrDir.exists()) {
        // Given path is something else other than common files and directories.
        // It could be symbolic links, sockets, devices and etc.
        // We move them out of the way by renaming to a conflict path.
        logger_.warn("There is an unknown object on path " + fileOrDir + ". " +
                     "it could be an symbolic link");
        NorravioPath conflictPath = NorravioPathHelper.toConflictPath(path,
                                                                      NorravioPathHelper.EConflictType.CONTENT_CONFLICT,
                                                                      false, "");
        // Try to rename it to the conflict path
        if (!fileOrDir.renameTo(conflictPath.toAbsolutePath())) {
          throw new FatalException("We can not rename the ondisk unkown object " +
                                   fileOrDir);
        }

      }
    } else if (isDirectory && isFile) {
      // A path cannot be both a file and a directory; abort.
      throw new ConflictException("a directory has been changed by user" +
                                  " to a file when detecting the path");
    }
  }
}
