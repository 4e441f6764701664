/*
 * Conflict exception that also carries the client path it concerns, so a handler can act on that
 * path instead of parsing the message.
 */
package norravio.client.common.exceptions;

import com.google.common.base.Preconditions;

import norravio.client.common.NorravioPath;

public class DirectoryNotFoundException extends ConflictException {
  private static final long serialVersionUID = -5147456918152134647L;
  private final NorravioPath path_;

  public DirectoryNotFoundException(NorravioPath path, String message) {
    super(message);
    // A null path throws NullPointerException here, so getPath never returns null.
    Preconditions.checkNotNull(path);
    this.path_ = path;
  }

  public NorravioPath getPath() {
    return path_;
  }
}
