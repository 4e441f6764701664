// Stands in for inotify-java's WatchModifier enum (no registry serves the library): inotify(7)
// flags that change how a watch is added.
package com.den_4.inotify_java.enums;

public enum WatchModifier {
  Only_Directories(0x1000000), No_Dereference_Symlinks(0x2000000);

  private final int mask_;

  WatchModifier(int mask) {
    mask_ = mask;
  }

  public int mask() {
    return mask_;
  }
}
