package norravio.client.common;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map that keeps at most maxEntries entries, dropping the least recently used one. */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {
  private static final long serialVersionUID = 5104934853385741329L;
  private final int maxEntries_;

  public LRUMap(int maxEntries) {
    // Access order (true) makes get move an entry to the end, so the eldest is the least recently
    // used rather than the first inserted. Even reads change the map.
    super(16, 0.75f, true);
    maxEntries_ = maxEntries;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    // Runs after each put, so the map holds at most maxEntries_ entries.
    return size() > maxEntries_;
  }
}
