/*
 * Unchecked exception that carries a message, a cause or both; each constructor forwards its
 * arguments straight to RuntimeException.
 */
package norravio.client.connection;

public class RemoteException extends RuntimeException {

  private static final long serialVersionUID = -3812112982713689468L;

  public RemoteException(Exception cause) {
    super(cause);
  }

  public RemoteException(String msg) {
    super(msg);
  }

  public RemoteException(String msg, Exception cause) {
    super(msg, cause);
  }
}
