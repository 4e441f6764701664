/*
 * RemoteException subtype for connection failures, built from an IOException cause, a message, or
 * both.
 */
package norravio.client.connection;

import java.io.IOException;

/**
 * 此异常处理连接问题转移的状态
 */
public class ConnectionException extends RemoteException {
  private static final long serialVersionUID = -4740371456418968129L;

  public ConnectionException(IOException e) {
    super(e);
  }

  public ConnectionException(String msg) {
    super(msg);
  }

  public ConnectionException(String msg, IOException e) {
    super(msg, e);
  }
}
