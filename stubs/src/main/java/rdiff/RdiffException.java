// Stands in for the rdiff library's checked exception: a signature or delta that cannot be read or used.
package rdiff;

public class RdiffException extends Exception {
  private static final long serialVersionUID = 1L;

  public RdiffException(String message) {
    super(message);
  }

  public RdiffException(String message, Throwable cause) {
    super(message, cause);
  }
}
