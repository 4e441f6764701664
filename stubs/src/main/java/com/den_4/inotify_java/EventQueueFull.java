// Stands in for inotify-java's EventQueueFull (no registry serves the library): events were lost;
// the source is the Integer watch descriptor, -1 when the kernel's own queue overflowed.
package com.den_4.inotify_java;

import java.util.EventObject;

public class EventQueueFull extends EventObject {
  private static final long serialVersionUID = 1L;

  public EventQueueFull(int wd) {
    super(Integer.valueOf(wd));
  }
}
