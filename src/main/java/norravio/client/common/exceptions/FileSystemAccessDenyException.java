/*
 * Conflict exception with a fixed no-write-access message that records the local file involved and
 * whether it is a directory.
 */
package norravio.client.common.exceptions;

import java.io.File;

public class FileSystemAccessDenyException extends ConflictException {
  private static final long serialVersionUID = 413177549553057992L;
  private final File path_;
  private final boolean isDirectory_;

  public FileSystemAccessDenyException(File path, boolean isDirectory) {
    super("Don't have write access");
    // Unlike the other path-carrying exceptions here, the path is not null-checked, so getPath may
    // return null.
    this.path_ = path;
    this.isDirectory_ = isDirectory;
  }

  public File getPath() {
    return path_;
  }

  public boolean isDirectory() {
    return isDirectory_;
  }
}
