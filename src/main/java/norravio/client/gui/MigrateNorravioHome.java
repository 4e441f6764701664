/*
 * Copies a sandbox's local folder tree to a new absolute root, then repoints the sandbox at that
 * root. run() returns at once if the two roots are equal, creates the new root or throws, and
 * copies the tree recursively through migrateObjects. It then records the new home through
 * NSSandboxDAO, reloads the sandbox container from the database and finally runs the completion
 * callback. The copy must finish before the database update, and the reload must follow it, so the
 * container picks up the new path. Copy problems are only logged, so the migration still completes
 * over a partial copy, and nothing is deleted from the old tree here.
 */
package norravio.client.gui;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import norravio.client.DAO.NSSandboxDAO;
import norravio.client.common.NSSandbox;
import norravio.client.common.NSSandboxContainer;

import org.apache.log4j.Logger;

public class MigrateNorravioHome implements Runnable {
  private static final Logger logger_ = Logger.getLogger(MigrateNorravioHome.class);

  private final NSSandbox sandbox_;
  private final File      newRoot_;
  private final Runnable  completeCB_;

  public MigrateNorravioHome(NSSandbox sandbox, File newRoot, int caps, boolean isPrivate,
      Runnable completeCB) {
    this.sandbox_ = sandbox;
    this.newRoot_ = newRoot;
    // Throws IllegalArgumentException for a relative path, so every path later built from newRoot_
    // is absolute.
    Preconditions.checkArgument(newRoot_.isAbsolute(), newRoot_ + " is not absolute");
    this.completeCB_ = completeCB;
  }

  /**
   * Walks oldPath depth-first and mirrors it under newPath, one child name per level. Existing
   * files at the target are kept rather than overwritten. Every failure (a blocked directory, an
   * existing file, an IOException) is logged and skips only that entry, so the method never throws
   * for copy problems.
   */
  private void migrateObjects(File oldPath, File newPath) {
    if (logger_.isTraceEnabled()) {
      logger_.trace("Migrate " + sandbox_ + " to " + newPath);
    }
    // A file sitting where a directory or file should go blocks the whole subtree, so nothing
    // beneath it is copied.
    if (newPath.isFile()) {
      if (logger_.isInfoEnabled()) {
        logger_.info(newPath + " is a file. Ignore it");
      }
      return;
    }
    if (oldPath.isDirectory()) {
      if (!newPath.isDirectory() && !newPath.mkdirs()) {
        logger_.info("Can not create the directory on " + newPath + ". We have to ignore "
            + oldPath);
        return;
      }
      File[] subObjects = oldPath.listFiles();
      for (File subObject : subObjects) {
        File newSubObject = new File(newPath, subObject.getName());
        migrateObjects(subObject, newSubObject);
      }
    } else if (oldPath.isFile()) {
      if (newPath.exists()) {
        logger_.info(newPath + " exists. We can not overwrite it");
        return;
      }
      // The timestamp is read before copying and reapplied afterwards, because the copy itself
      // gives the new file a fresh modification time.
      long lastModifyTime = oldPath.lastModified();
      try {
        Files.copy(oldPath, newPath);
        newPath.setLastModified(lastModifyTime);
      } catch (IOException e) {
        logger_.info("can not copy the file from " + oldPath + " to " + newPath
            + " we have to ignore it");
      }
    } else {
      if (logger_.isInfoEnabled()) {
        logger_.info(oldPath + " does not exist or it is not an ordinary file or directory");
      }
    }
  }

  @Override
  public void run() {
    File oldRoot = sandbox_.getLocalAbsPath();
    // Migrating onto the current root would copy the tree onto itself, so this case does nothing
    // and the callback is not run.
    if (oldRoot.equals(newRoot_)) return;
    logger_.info("Migrate the norravio sandbox " + oldRoot + " from " + oldRoot + " to "
        + newRoot_);
    // Unlike failures inside the tree, failing to create the root is fatal, and the database is
    // left unchanged.
    if (!newRoot_.isDirectory() && !newRoot_.mkdirs()) {
      throw new IllegalStateException("Cannot create the new norravio home " + newRoot_);
    }
    migrateObjects(oldRoot, newRoot_);
    NSSandboxDAO.migrateHome(sandbox_, newRoot_);
    NSSandboxContainer.instance().loadFromDB();
    completeCB_.run();
  }
}
