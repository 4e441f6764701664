// Stands in for inotify-java's InvalidWatchDescriptorException (no registry serves the library):
// a watch descriptor the monitor does not hold.
package com.den_4.inotify_java.exceptions;

public class InvalidWatchDescriptorException extends InotifyException {
  private static final long serialVersionUID = 1L;

  public InvalidWatchDescriptorException(String message) {
    super(message);
  }
}
