/*
 * Unchecked exception built from a message, an IOException cause, or both; the missing-directory,
 * access-denied and low-space exceptions below extend it.
 */
package norravio.client.common.exceptions;

import java.io.IOException;

public class ConflictException extends RuntimeException {
  private static final long serialVersionUID = 7292425946594010942L;

  public ConflictException(IOException e) {
    super(e);
  }

  public ConflictException(String conflictMsg) {
    super(conflictMsg);
  }

  public ConflictException(String conflictMsg, IOException e) {
    super(conflictMsg, e);
  }

}
