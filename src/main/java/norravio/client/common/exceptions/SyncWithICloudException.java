package norravio.client.common.exceptions;

import com.google.common.base.Preconditions;

import java.io.File;

/** A path to sync may be synced by iCloud too. */
public class SyncWithICloudException extends ConflictException {
  private static final long serialVersionUID = -6409313525170453391L;
  private final File path_;

  public SyncWithICloudException(File path, String message) {
    super(message);
    // A null path fails here, so getPath never returns null.
    Preconditions.checkNotNull(path);
    this.path_ = path;
  }

  public File getPath() {
    return path_;
  }
}
