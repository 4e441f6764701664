// Stands in for inotify-java's Event enum (no registry serves the library): the inotify(7) event
// bits a watch can ask for.
package com.den_4.inotify_java.enums;

import java.util.Arrays;

public enum Event {
  Close_Write(0x8), Moved(0x40 | 0x80), Create(0x100), Delete(0x200), Delete_Self(0x400),
  Move_Self(0x800);

  private final int mask_;

  Event(int mask) {
    mask_ = mask;
  }

  public int mask() {
    return mask_;
  }

  public static Event[] maskToEvents(int mask) {
    return Arrays.stream(values()).filter(e -> (mask & e.mask_) != 0).toArray(Event[]::new);
  }
}
