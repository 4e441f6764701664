/*
 * Event kinds for queued filesystem tasks, with fixed ids that PreambleTask writes to and reads
 * from its serialized form.
 */
package norravio.client.fslistener.mac;

enum EventType {
  FILE_CHANGE(1),
  DIR_CHANGE(2),
  DIR_CHANGE_RECURSIVE_SCAN(3),
  PARENT_DIR_CHANGE(4),
  CHECKPOINT(5),
  // with no command
  NOOP(6);

  private final int id_;

  /**
   * Maps a three-character flag such as "FR-" to a kind; any unmatched flag becomes NOOP.
   */
  static EventType convertFlagToEventType(String flag) {

    if (flag.equals("F--") || flag.equals("FR-")) {
      return FILE_CHANGE;
    } else if (flag.equals("D--")) {
      return DIR_CHANGE;
    } else if (flag.equals("DR-")) {
      return DIR_CHANGE_RECURSIVE_SCAN;
    } else if (flag.equals("D-P")) {
      return PARENT_DIR_CHANGE;
    } else {
      return NOOP;
    }
  }

  EventType(int id) {
    id_ = id;
  }

  int getId() {
    return id_;
  }

  /**
   * Unknown ids throw rather than return null.
   */
  static EventType fromId(int id) {
    for (EventType t : EventType.values()) {
      if (t.id_ == id) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown id " + id);
  }
}
