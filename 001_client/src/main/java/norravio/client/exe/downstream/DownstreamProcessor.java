/*
 * Removes local disk items that the downstream sync wants gone. An item is deleted only when it
 * matches what the database knows; otherwise it is moved aside to a content-conflict path so local
 * data survives. tryToDeleteOrRenameDiskItem is the entry point: it checks whether the path holds
 * a directory, a file or something else, then hands off to deleteOrRenameDirectory,
 * deleteOrRenameFile or a conflict move. Every conflict move goes through moveRecursively, which
 * tries a single move first and falls back to moving children one by one. Unresolvable states
 * surface as ConflictException, and an unknown object that cannot be renamed as FatalException.
 */
package norravio.client.exe.downstream;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import norravio.client.DAO.NorravioObject;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;
import norravio.client.common.NorravioPath;
import norravio.client.common.exceptions.ConflictException;
import norravio.client.common.exceptions.FatalException;
import norravio.client.context.RuntimeContext;
import norravio.client.helper.NorravioPathHelper;

import org.apache.log4j.Logger;

public abstract class DownstreamProcessor {
  private static final Logger logger_ = Logger
                                          .getLogger(DownstreamProcessor.class);

  /**
   * Compares the file on disk at the object's path with the database record through
   * NorravioObject.isSame. A null argument fails with NullPointerException and a directory object
   * with IllegalArgumentException.
   */
  protected boolean isFileSameAsDB(NorravioObject norravioObject) {
    Preconditions
        .checkNotNull(norravioObject, "The parameter should not be null");
    Preconditions
        .checkArgument(!norravioObject.isDir(), "The object should not be a dir");
    File file = norravioObject.getPath().toAbsolutePath();
    return norravioObject.isSame(file);
  }

  protected void deleteOrRenameFile(NorravioPath path, NorravioObject oldObject)
      throws ConflictException {
    // When oldObject is given it must describe this same path; this is checked only when
    // assertions are enabled.
    assert (oldObject == null || oldObject.getPath().equals(path));
    if (logger_.isTraceEnabled()) {
      logger_.trace("Try to delete of rename file: " + path);
    }
    boolean isDeleted = false;
    File file = path.toAbsolutePath();
    // A missing file counts as already removed, so nothing is thrown.
    if (!file.exists()) {
      if (logger_.isTraceEnabled()) {
        logger_.trace(path + " does not exist, do nothing");
      }
      return;
    }

    // A directory or other non-regular item here cannot be handled as a file delete.
    if (!file.isFile()) {
      throw new ConflictException(path + " is not a file");
    }

    // The file is deleted only when its content still matches the database. A locally modified
    // file, or a null oldObject, falls through to the conflict move so the user's changes are
    // kept.
    if (oldObject != null && !oldObject.isDir() && isFileSameAsDB(oldObject)) {
      if (logger_.isTraceEnabled()) {
        logger_.trace("Delete file: " + path);
      }
      if (!file.delete()) {
        throw new ConflictException(
            "The file can not be deleted with unknown reason");
      }
      isDeleted = true;
    }

    if (!isDeleted) {
      if (logger_.isInfoEnabled()) {
        logger_.info("File " + path + " changed, can't delete it");
      }
      moveFileToConflict(path);
    }

  }

  /**
   * The conflict path is built from the current user's nickname with the flag set to true. The
   * source must be a regular file, and moveRecursively throws if the conflict target already
   * exists.
   */
  protected void moveFileToConflict(NorravioPath path) throws ConflictException {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Move file " + path + " to conflict");
    }
    File from = path.toAbsolutePath();
    if (!from.isFile()) {
      throw new ConflictException("The source file " + path + " does not exist ");
    }
    String userNickName = RuntimeContext.getContext().getUserNickName();
    NorravioPath conflictPath = NorravioPathHelper.toConflictPath(
        path,
        NorravioPathHelper.EConflictType.CONTENT_CONFLICT,
        true,
        userNickName);
    File to = conflictPath.toAbsolutePath();
    moveRecursively(from, to);
  }

  protected void moveRecursively(File from, File to) throws ConflictException {
    // Identical paths fail here with IllegalArgumentException rather than ConflictException,
    // before any disk check.
    Preconditions.checkArgument(!from.equals(to));
    if (to.exists()) {
      throw new ConflictException("to  already exists");
    }
    if (!from.exists()) {
      throw new ConflictException(from + " does not exist");
    }
    if (from.isFile()) {
      try {
        // Files are moved with Guava's Files.move; an IOException is wrapped so callers only see
        // ConflictException.
        Files.move(from, to);
      } catch (IOException e) {
        throw new ConflictException("Can not move from " + from + " to " + to,
            e);
      }
    } else if (from.isDirectory()) {
      // A single rename is tried first; only when it fails is the tree rebuilt piece by piece. For
      // example, with a holding x and y: create to, move a/x to to/x, move a/y to to/y, then
      // remove a.
      if (from.renameTo(to)) {
        // Everything seems good;
        return;
      }
      // The renameTo failed, try to move one by one
      File[] files = from.listFiles();
      if (files == null) {
        throw new ConflictException("Error listing files for " + from);
      }
      // The target must be creatable before any child moves, because each child is placed under it
      // by name.
      if (!to.mkdirs()) {
        throw new ConflictException("Directory on " + to + " cannot be create");
      }
      for (File file : files) {
        moveRecursively(file, new File(to, file.getName()));
      }
      // The from directory should be empty now
      try {
        // Every child has been moved by now, so this removes only the emptied source. A failure
        // here still leaves the children at the target.
        Files.deleteRecursively(from);
      } catch (IOException e) {
        throw new ConflictException(
            "Can not delete the source directory " + from + " after move", e);
      }
    } else {
      throw new ConflictException(from + " is not a file or directory");
    }
  }

  /**
   * Unlike the file case, the conflict path uses the flag false and an empty nickname. Anything
   * that is not a directory throws ConflictException.
   */
  protected void moveDirectoryToConflict(NorravioPath path) {
    File from = path.toAbsolutePath();
    if (!from.isDirectory()) {
      throw new ConflictException("The source " + from + " is not a directory");
    }
    if (logger_.isTraceEnabled()) {
      logger_.trace("Move directory " + path + " to conflict");
    }
    NorravioPath conflictPath =
        NorravioPathHelper.toConflictPath(path,
            NorravioPathHelper.EConflictType.CONTENT_CONFLICT, false, "");
    File to = conflictPath.toAbsolutePath();

    moveRecursively(from, to);
  }

  /**
   * Empties a directory depth first. Subdirectories are emptied recursively, and a file is deleted
   * only if NorravioPathHelper treats it as garbage. The first file that is not garbage, or that
   * cannot be deleted, stops the walk with false; items already removed stay removed.
   */
  private boolean tentativeDeleteDirectory(File dir) {
    for (File subItem : dir.listFiles()) {
      NSSandbox sandbox = NSSandboxContainer.instance().getOrThrow(subItem).getName();
      NorravioPath subItemPath = NorravioPath.fromAbsolutePath(sandbox, subItem);
      if (subItem.isDirectory()) {
        if (!tentativeDeleteDirectory(subItem)) {
          return false;
        }
      } else {
        if (!NorravioPathHelper.isGarbageFSObject(subItemPath)) {
          if (logger_.isInfoEnabled()) {
            logger_.info("Directory " + subItemPath
                + " has unsynced subitems, can not delete it");
          }
          return false;
        } else {
          if (!subItem.delete()) {
            logger_.warn("Object " + subItem + " can not be deleted, so "
                + subItemPath + " can not be deleted");
            return false;
          }
        }
      }
    }
    // This succeeds only if every child was removed, since File.delete refuses a non-empty
    // directory; true therefore means the directory itself is gone.
    return dir.delete();
  }

  /**
   * Deletes a directory that is empty or holds only garbage files, and otherwise moves the whole
   * directory to a conflict path. A missing path does nothing, and a non-directory throws
   * ConflictException.
   */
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

    // A plain delete works only on an empty directory, so the common empty case skips walking the
    // tree.
    boolean deleted = dir.delete();

    // simulate rm -rf
    if (!deleted) {
      deleted = tentativeDeleteDirectory(dir);
    }

    if (!deleted) {
      if (logger_.isInfoEnabled()) {
        logger_.info("Directory " + path
            + " has sub items not removed, report it as conflict");
      }
      // Some subitems may already have been deleted by the tentative pass before the remaining
      // tree is moved.
      moveDirectoryToConflict(path);
    }

  }

  /**
   * @param oldObject <tt>null</tt> if no such object exists in database
   * @param path
   */
  protected void tryToDeleteOrRenameDiskItem(NorravioObject oldObject,
      NorravioPath path) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("try to delete or rename " + path);
    }
    assert (oldObject == null || oldObject.getPath().equals(path));

    // Both type flags are read once, so each branch below acts on that single snapshot of the
    // path.
    File fileOrDir = path.toAbsolutePath();

    boolean isDirectory = fileOrDir.isDirectory();
    boolean isFile = fileOrDir.isFile();

    // A directory is deleted only when the database also records a directory here. With no record,
    // or a file record, the directory is moved to conflict untouched.
    if (isDirectory && !isFile) {
      // This is a directory

      if (oldObject != null && oldObject.isDir()) {
        deleteOrRenameDirectory(path);
      } else {
        moveDirectoryToConflict(path);
      }

    } else if (isFile && !isDirectory) {
      // This is a file

      if (oldObject != null && !oldObject.isDir()) {
        deleteOrRenameFile(path, oldObject);
      } else {
        moveFileToConflict(path);
      }
    } else if (!isFile && !isDirectory) {
      /*
       * If something exists here, it is neither a file nor a directory, it may
       * be a soft link, we just move it to conflict
       */
      if (fileOrDir.exists()) {
        logger_.warn("There is an unknown object on path " + fileOrDir
            + ". it could be an symbolic link");
        // An item that exists but is neither file nor directory is renamed in one step rather than
        // through moveRecursively. A failed rename is fatal rather than a conflict.
        NorravioPath conflictPath = NorravioPathHelper.toConflictPath(
            path, NorravioPathHelper.EConflictType.CONTENT_CONFLICT,
            false, "");
        if (!fileOrDir.renameTo(conflictPath.toAbsolutePath())) {
          throw new FatalException("We can not rename the ondisk unkown object "
              + fileOrDir);
        }
      }
    } else if (isDirectory && isFile) {
      throw new ConflictException(
          "a directory has been changed by user to a file when detecting the path");
    }
  }
}
