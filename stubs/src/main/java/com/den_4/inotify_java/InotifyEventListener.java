// Stands in for inotify-java's InotifyEventListener (no registry serves the library): what a
// MonitorService calls for the events of the watches it is added to.
package com.den_4.inotify_java;

public interface InotifyEventListener {
  void filesystemEventOccurred(InotifyEvent e);

  void queueFull(EventQueueFull e);
}
