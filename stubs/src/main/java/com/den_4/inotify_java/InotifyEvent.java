// Stands in for inotify-java's InotifyEvent (no registry serves the library): one inotify(7) event,
// named by the absolute path of the file it is about (null when it is about the watched directory).
package com.den_4.inotify_java;

import com.den_4.inotify_java.enums.Event;
import com.den_4.inotify_java.enums.EventModifier;

public class InotifyEvent {
  private static final int IN_MOVED_FROM = 0x40;

  private final int wd_;
  private final int mask_;
  private final String path_;

  InotifyEvent(int wd, int mask, String path) {
    wd_ = wd;
    mask_ = mask;
    path_ = path;
  }

  public String getContextualName() {
    return path_;
  }

  /** The watch descriptor the event came on. */
  public int getSource() {
    return wd_;
  }

  public int getMask() {
    return mask_;
  }

  public boolean aboutDirectory() {
    return (mask_ & EventModifier.Is_Directory.mask()) != 0;
  }

  public boolean isCreate() {
    return (mask_ & Event.Create.mask()) != 0;
  }

  public boolean isMoved() {
    return (mask_ & Event.Moved.mask()) != 0;
  }

  public boolean isMovedFrom() {
    return (mask_ & IN_MOVED_FROM) != 0;
  }

  public boolean isIgnored() {
    return (mask_ & EventModifier.Ignored.mask()) != 0;
  }

  public boolean isUnmounted() {
    return (mask_ & EventModifier.Unmount.mask()) != 0;
  }
}
