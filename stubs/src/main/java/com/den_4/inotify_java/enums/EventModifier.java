// Stands in for inotify-java's EventModifier enum (no registry serves the library): the inotify(7)
// bits that qualify an event rather than name it.
package com.den_4.inotify_java.enums;

import java.util.Arrays;

public enum EventModifier {
  Unmount(0x2000), Queue_Overflow(0x4000), Ignored(0x8000), Is_Directory(0x40000000);

  private final int mask_;

  EventModifier(int mask) {
    mask_ = mask;
  }

  public int mask() {
    return mask_;
  }

  public static EventModifier[] maskToEventModifiers(int mask) {
    return Arrays.stream(values()).filter(e -> (mask & e.mask_) != 0).toArray(EventModifier[]::new);
  }
}
