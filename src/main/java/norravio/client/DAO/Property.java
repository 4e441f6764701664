/*
 * Holds one row of a key/value config table: a key and its text value. Both are set once in the
 * constructor and never changed.
 */
package norravio.client.DAO;

import net.jcip.annotations.Immutable;

/** A key and its value in a config table. */
@Immutable
public final class Property {
  private final String key_;
  private final String value_;

  public Property(String key, String value) {
    key_ = key;
    value_ = value;
  }

  public String getKey() {
    return key_;
  }

  public String getValue() {
    return value_;
  }

  @Override
  public String toString() {
    return "Property [key=" + key_ + ", value=" + value_ + "]";
  }
}
