/*
 * Conflict exception that records the local file it concerns alongside the message.
 */
package norravio.client.common.exceptions;

import com.google.common.base.Preconditions;

import java.io.File;

public class SpaceNotEnoughException extends ConflictException {
  private static final long serialVersionUID = -1727768740297729105L;
  private final File path_;

  public SpaceNotEnoughException(File localPath, String message) {
    super(message);
    // Rejects a null path with NullPointerException, so getPath always returns a non-null File.
    Preconditions.checkNotNull(localPath);
    this.path_ = localPath;
  }

  public File getPath() {
    return path_;
  }
}
