/*
 * Splits both strings into alternating runs of digits and non-digits, compares the runs pair by
 * pair and stops at the first pair that differs.
 */
package norravio.client.helper;

import java.util.Comparator;

/**
 * Orders names the way people read them: runs of digits compare as numbers, so "file2" comes
 * before "file10"; the rest compares ignoring case.
 */
public class AlphanumComparator implements Comparator<String> {

  @Override
  public int compare(String s1, String s2) {
    int i = 0;
    int j = 0;
    while (i < s1.length() && j < s2.length()) {
      int end1 = chunkEnd(s1, i);
      int end2 = chunkEnd(s2, j);
      int result;
      // A run is compared as a number only when both runs are digits. For "a1" against "1a", the
      // runs "a" and "1" are compared as text.
      if (Character.isDigit(s1.charAt(i)) && Character.isDigit(s2.charAt(j))) {
        result = compareNumbers(s1.substring(i, end1), s2.substring(j, end2));
      } else {
        result = s1.substring(i, end1).compareToIgnoreCase(s2.substring(j, end2));
      }
      if (result != 0) {
        return result;
      }
      i = end1;
      j = end2;
    }
    // When all shared runs are equal, the string with less left over comes first. For "file2"
    // against "file2b" this gives 0 - 1 = -1. A remaining tie such as "01" against "1" is settled
    // by case-sensitive compareTo.
    int result = (s1.length() - i) - (s2.length() - j);
    return result != 0 ? result : s1.compareTo(s2);
  }

  private static int chunkEnd(String s, int start) {
    boolean digit = Character.isDigit(s.charAt(start));
    int end = start + 1;
    while (end < s.length() && Character.isDigit(s.charAt(end)) == digit) {
      end++;
    }
    return end;
  }

  private static int compareNumbers(String n1, String n2) {
    String a = stripLeadingZeros(n1);
    String b = stripLeadingZeros(n2);
    if (a.length() != b.length()) {
      // Comparing lengths of the stripped digits means "10" is greater than "9", and it cannot
      // overflow even for very long numbers.
      return a.length() - b.length();
    }
    return a.compareTo(b);
  }

  private static String stripLeadingZeros(String n) {
    int i = 0;
    // The loop stops at the last character, so "000" becomes "0" rather than an empty string.
    while (i < n.length() - 1 && n.charAt(i) == '0') {
      i++;
    }
    return n.substring(i);
  }
}
