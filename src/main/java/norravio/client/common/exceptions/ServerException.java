package norravio.client.common.exceptions;

import norravio.client.connection.RemoteException;

/**
 * The server answered something the client can not accept. It is a {@link RemoteException}, so
 * the sync thread and the poller back off and retry.
 */
public class ServerException extends RemoteException {
  private static final long serialVersionUID = 2431846371937185022L;

  /**
   * Thrown for a status code other than the expected one and for a json body that does not parse.
   */
  public ServerException(String message) {
    super(message);
  }

  public ServerException(String message, Exception cause) {
    super(message, cause);
  }
}
