package norravio.client.common;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A dotted version such as "3.2.10", ordered number by number; a missing number counts as 0 and
 * anything after the leading digits of a part (like "-beta") is not counted.
 */
@Immutable
public final class Version implements Comparable<Version> {
  private final String version_;
  private final List<Long> numbers_ = new ArrayList<Long>();

  public Version(String version) {
    version_ = version.trim();
    for (String part : Splitter.on('.').split(version_)) {
      int end = 0;
      while (end < part.length() && Character.isDigit(part.charAt(end))) {
        end++;
      }
      // "3.2.10" gives [3, 2, 10], "3.x-beta" gives [3, 0], and "" gives [0]. More than 19 leading
      // digits throws NumberFormatException.
      numbers_.add(end == 0 ? 0L : Long.parseLong(part.substring(0, end)));
    }
  }

  @Override
  public int compareTo(Version other) {
    // Missing trailing numbers count as 0, so "1.2" and "1.2.0" compare as 0 even though their
    // strings differ.
    int n = Math.max(numbers_.size(), other.numbers_.size());
    for (int i = 0; i < n; i++) {
      long a = i < numbers_.size() ? numbers_.get(i) : 0;
      long b = i < other.numbers_.size() ? other.numbers_.get(i) : 0;
      if (a != b) {
        return a < b ? -1 : 1;
      }
    }
    return 0;
  }

  @Override
  public String toString() {
    return version_;
  }
}
