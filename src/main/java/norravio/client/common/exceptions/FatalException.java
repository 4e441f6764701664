/*
 * Unchecked exception with a message, a cause, or both; EndPointMgr throws it when the server
 * settings file cannot be read or written.
 */
package norravio.client.common.exceptions;

public class FatalException extends RuntimeException {
  private static final long serialVersionUID = -3703674390905303559L;

  public FatalException(String message) {
    super(message);
  }

  public FatalException(Exception e) {
    super(e);
  }

  public FatalException(String message, Exception e) {
    super(message, e);
  }
}
