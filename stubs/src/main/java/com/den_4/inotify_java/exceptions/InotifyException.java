// Stands in for inotify-java's InotifyException (no registry serves the library): a failed inotify call.
package com.den_4.inotify_java.exceptions;

public class InotifyException extends Exception {
  private static final long serialVersionUID = 1L;

  public InotifyException(String message) {
    super(message);
  }

  public InotifyException(String message, Throwable cause) {
    super(message, cause);
  }
}
