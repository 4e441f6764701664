/*
 * Unchecked exception that carries only a message; no cause can be attached.
 */
package norravio.client.common.exceptions;

public class PropertyNotSetException extends RuntimeException {
  private static final long serialVersionUID = -2114413072463805682L;

  public PropertyNotSetException(String msg) {
    super(msg);
  }
}
