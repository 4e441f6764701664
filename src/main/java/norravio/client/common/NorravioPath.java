/*
 * Represents a location inside an NSSandbox in two forms: a '/'-separated path relative to the
 * sandbox root, and the matching local absolute File. The static factories convert between the
 * two, swapping the platform separator for '/' and back. Every factory ends in the private
 * constructor, which rejects paths with empty, '.' or '..' segments. Equality and hashing combine
 * the sandbox with the slash path, and ignore letter case when DirectoryUtils.CASE_SENSITIVE is
 * false; ordering uses the slash path alone. All fields are final apart from a UTF-8 cache that is
 * filled on first use.
 */
package norravio.client.common;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

import norravio.client.helper.NorravioPathHelper;

@ThreadSafe
public final class NorravioPath implements Comparable<NorravioPath> {
  public static final char NORRAVIO_PATH_SEPCHAR = '/';
  public static final String NORRAVIO_PATH_SEPARATOR = "/";
  public static final String NORRAVIO_ROOT_PATH = NORRAVIO_PATH_SEPARATOR;

  private final NSSandbox sandbox_;
  private final File absolutePath_;
  private final String norravioPath_;
  /**
   * Filled on the first toNorravioPathUTF8Bytes call; callers only ever receive copies of it.
   */
  private transient byte[] norravioPathInUTF8Bytes_;

  /**
   * Rejects DEL, the control range 0x00 to 0x1F, both slash kinds and the characters : * ? " < >
   * |. Every other char is allowed, including non-ASCII letters.
   */
  public static final boolean isAllowedNameChar(char letter) {
    if (letter == 127// control character
        || (letter >= 0x00 && letter <= 0x1F)// invisible character
        || letter == '/' || letter == '\\'// path separator
        || letter == ':' || letter == '*' || letter == '?' || letter == '"'// invalid character
        || letter == '>' || letter == '<' || letter == '|') {
      return false;
    }
    return true;
  }

  public static NorravioPath fromAbsolutePath(NSSandbox sandbox, File absolutePath) {
    Preconditions.checkNotNull(sandbox, "sandbox should not be null");
    File root = sandbox.getLocalAbsPath();
    Preconditions.checkArgument(DirectoryUtils.isDescendant(root, absolutePath, true), "%s vs %s",
        root, absolutePath);

    // Strips the sandbox root's absolute path string from the front. For example, root /home/u/box
    // and file /home/u/box/a/b give "/a/b". On Windows, C:\box\a\b under C:\box gives "\a\b",
    // which the branch below turns into "/a/b".
    String norravioPath = absolutePath.getAbsolutePath().substring(root.getAbsolutePath().length());
    // An empty remainder means the file is the sandbox root itself, which maps to "/".
    if (norravioPath.isEmpty()) {
      norravioPath = NORRAVIO_PATH_SEPARATOR;
    } else if (File.separatorChar != NORRAVIO_PATH_SEPCHAR) {
      norravioPath = norravioPath.replace(File.separatorChar, NORRAVIO_PATH_SEPCHAR);
    }

    // Rejects a remainder that does not begin with a separator, so the result always has the
    // leading '/' that the constructor's scan expects.
    if (!norravioPath.startsWith(NORRAVIO_PATH_SEPARATOR)) {
      throw new IllegalArgumentException("The input absolute path is not valid: " + absolutePath);
    }
    return new NorravioPath(sandbox, absolutePath, norravioPath);
  }

  public static NorravioPath fromNorravioPath(NSSandbox sandbox, String norravioPath) {
    Preconditions.checkNotNull(sandbox, "sandbox should not be null");
    // The slash path must be non-null, non-empty and start with '/'. The next check allows a
    // trailing '/' only for the root itself.
    if (norravioPath == null || norravioPath.isEmpty()
        || !norravioPath.startsWith(NORRAVIO_PATH_SEPARATOR)) {
      throw new IllegalArgumentException("The input norravio path is not valid: " + norravioPath);
    }
    if (norravioPath.length() > 1 && norravioPath.endsWith(NORRAVIO_PATH_SEPARATOR)) {
      throw new IllegalArgumentException("The input norravio path is not valid: " + norravioPath);
    }

    File absolutePath;
    if (norravioPath.equals(NORRAVIO_PATH_SEPARATOR)) {
      absolutePath = sandbox.getLocalAbsPath();
    } else {
      // On '/' platforms the path is passed to File unchanged, leading separator included, and
      // File joins it under the sandbox root.
      if (File.separatorChar == NORRAVIO_PATH_SEPCHAR) {
        absolutePath = new File(sandbox.getLocalAbsPath(), norravioPath);
      } else {
        // On other platforms the leading '/' is dropped and the separators are converted, so
        // "/a/b" becomes "a\b" on Windows.
        String subPath = norravioPath.substring(1).replace(NORRAVIO_PATH_SEPCHAR,
            File.separatorChar);
        absolutePath = new File(sandbox.getLocalAbsPath(), subPath);
      }
    }
    return new NorravioPath(sandbox, absolutePath, norravioPath);
  }

  public static NorravioPath fromNorravioPath(NSSandbox sandbox, String dir, String fileName) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(dir), "dir can't be null or empty");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(fileName),
        "dir can't be null or empty");
    Preconditions.checkArgument(dir.startsWith(NORRAVIO_PATH_SEPARATOR),
        "dir must be start with path seperator");
    Preconditions.checkArgument(dir.length() == 1 || !dir.endsWith(NORRAVIO_PATH_SEPARATOR));
    Preconditions.checkArgument(!fileName.startsWith(NORRAVIO_PATH_SEPARATOR),
        "file name can not start with path separator");
    // Joins with exactly one separator: ("/", "x") gives "/x" and ("/a", "x") gives "/a/x".
    // fileName is only checked for a leading '/'. Any inner separators or dot segments in it are
    // caught by the full validation in fromNorravioPath.
    String norravioPath = dir;
    if (!dir.equals(NORRAVIO_ROOT_PATH)) {
      norravioPath += '/';
    }
    norravioPath += fileName;
    return fromNorravioPath(sandbox, norravioPath);
  }

  /**
   * Builds a path whose sandbox is rooted at the parent directory of the given absolute path.
   */
  public static NorravioPath fromObjectNotSynced(NSSandbox.Identifier identifier, String absPathStr,
      String nsPath) {
    Preconditions.checkNotNull(identifier, "identifier is null");
    // A null nsPath fails on this line with a NullPointerException.
    Preconditions.checkArgument(nsPath.startsWith("/"), String.format("illegals norravio path %s",
        nsPath));
    File absPath = new File(absPathStr);
    Preconditions.checkArgument(absPath.isAbsolute(), String.format("%s is not absolute path",
        absPath));
    // The sandbox root is taken as absPath's parent. nsPath is stored as given rather than derived
    // from absPath, though the constructor still validates it.
    NSSandbox sandbox = new NSSandbox(identifier.getId(), identifier.getMagic(), absPath.getParentFile());
    return new NorravioPath(sandbox, absPath, nsPath);
  }

  public static NorravioPath getRoot(NSSandbox sandbox) {
    return fromNorravioPath(sandbox, NORRAVIO_ROOT_PATH);
  }

  private NorravioPath(NSSandbox sandbox, File absolutePath, String norravioPath) {
    Preconditions.checkNotNull(sandbox);
    Preconditions.checkNotNull(absolutePath);
    Preconditions.checkNotNull(norravioPath);
    Preconditions.checkArgument(!norravioPath.isEmpty());
    Preconditions.checkArgument(absolutePath.isAbsolute(), "%s is not absolute", absolutePath);
    // A single pass that tracks the previous separator. Two adjacent separators mean an empty
    // segment. A one-char "." or two-char ".." between separators is a dot segment. For "/a/../b",
    // at i=5 the previous separator is at 2, the gap is 3 and chars 3 and 4 are dots, so the path
    // is rejected.
    int lastSeparatorPos = -1;
    for (int i = 0; i < norravioPath.length(); i++) {
      char c = norravioPath.charAt(i);
      if (c == NORRAVIO_PATH_SEPCHAR) {
        if (lastSeparatorPos >= 0) {
          if (lastSeparatorPos + 1 == i) {
            // This path contains two continuous separators, like: //abc
            throw new IllegalArgumentException(norravioPath + " is not normalized");
          }
          if ((i - lastSeparatorPos == 2 && norravioPath.charAt(i - 1) == '.')
              || (i - lastSeparatorPos == 3 && norravioPath.charAt(i - 1) == '.' && norravioPath
                  .charAt(i - 2) == '.')) {
            // This path contains '.' or '..'
            throw new IllegalArgumentException(norravioPath + " is not normalized");
          }
        }
        lastSeparatorPos = i;
      }
    }
    // Checked only when assertions are enabled. It holds because every factory requires or
    // produces a leading '/'.
    assert lastSeparatorPos >= 0 : "why there is no separator in the path?";
    // The final segment has no separator after it, so the loop never tested it. For "/a/..", the
    // length is 5 and the last separator is at 2, giving a gap of 3 with two trailing dots. A
    // three-dot name such as "/..." passes.
    if ((norravioPath.length() - lastSeparatorPos == 2 && norravioPath.charAt(norravioPath
        .length() - 1) == '.')
        || (norravioPath.length() - lastSeparatorPos == 3
            && norravioPath.charAt(norravioPath.length() - 2) == '.' && norravioPath
              .charAt(norravioPath.length() - 1) == '.')) {
      // This last path segment is '.' or '..'
      throw new IllegalArgumentException(norravioPath + " is not normalized");
    }
    this.sandbox_ = sandbox;
    this.absolutePath_ = absolutePath;
    this.norravioPath_ = norravioPath;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // In case-insensitive mode each char is lowercased before mixing, so paths that differ only in
    // case, such as "/A" and "/a", hash alike, matching equals.
    if (DirectoryUtils.CASE_SENSITIVE) {
      result = prime * result + norravioPath_.hashCode();
    } else {
      for (int i = 0; i < norravioPath_.length(); i++) {
        result = prime * result + Character.toLowerCase(norravioPath_.charAt(i));
      }
    }
    // The sandbox hash is folded in last, mirroring the sandbox check in equals.
    result = prime * result + sandbox_.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    return equals(obj, DirectoryUtils.CASE_SENSITIVE);
  }

  /**
   * Requires an exact class match. Paths in unequal sandboxes are unequal whatever their slash
   * paths are.
   */
  public boolean equals(Object obj, boolean caseSensitive) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    NorravioPath other = (NorravioPath) obj;
    if (!sandbox_.equals(other.sandbox_))
      return false;
    return caseSensitive ? norravioPath_.equals(other.norravioPath_)
                         : norravioPath_.equalsIgnoreCase(other.norravioPath_);
  }

  @Override
  public String toString() {
    return "NorravioPath [norravioPath_=" + norravioPath_ + ", sandbox_=" + sandbox_ + "]";
  }

  public String toNorravioPath() {
    return norravioPath_;
  }

  public File toAbsolutePath() {
    return absolutePath_;
  }

  public byte[] toNorravioPathUTF8Bytes() {
    if (norravioPathInUTF8Bytes_ == null) {
      norravioPathInUTF8Bytes_ = StringUtils.stringToUTF8Bytes(this.toNorravioPath());
    }
    // Returns a copy so that callers cannot alter the cached bytes.
    return Arrays.copyOf(norravioPathInUTF8Bytes_, norravioPathInUTF8Bytes_.length);
  }

  public boolean isRoot() {
    return norravioPath_.equals(NORRAVIO_ROOT_PATH);
  }

  public NSSandbox getSandbox() {
    return sandbox_;
  }

  public boolean isAncestorOf(NorravioPath descendant) {
    Preconditions.checkNotNull(descendant);
    // Throws IllegalArgumentException for paths in different sandboxes instead of returning false.
    Preconditions.checkArgument(this.sandbox_.equals(descendant.sandbox_),
        "%s Vs %s are under different sandbox", this, descendant);
    return isAncestorOf(descendant, DirectoryUtils.CASE_SENSITIVE);
  }

  private boolean isAncestorOf(NorravioPath descendant, boolean caseSensitive) {
    // The root is an ancestor of every path, itself included. Any other path of equal length
    // counts as its own ancestor only when the paths are equal.
    if (isRoot()) {
      return true;
    }

    if (norravioPath_.length() > descendant.norravioPath_.length()) {
      return false;
    }
    if (norravioPath_.length() == descendant.norravioPath_.length()) {
      return caseSensitive ? norravioPath_.equals(descendant.norravioPath_)
                           : norravioPath_.equalsIgnoreCase(descendant.norravioPath_);
    }
    // Otherwise the prefix match must end at a separator. "/a" is an ancestor of "/a/b", because
    // char 2 is '/', but not of "/ab/c".
    return descendant.norravioPath_.regionMatches(!caseSensitive, 0, norravioPath_, 0,
        norravioPath_.length())
        && descendant.norravioPath_.charAt(norravioPath_.length()) == NORRAVIO_PATH_SEPCHAR;
  }

  /**
   * Works like isAncestorOf but is always case-sensitive, whatever DirectoryUtils.CASE_SENSITIVE
   * says.
   */
  public boolean isAncestorOfByServerOrder(NorravioPath descendant) {
    Preconditions.checkNotNull(descendant);
    Preconditions.checkArgument(sandbox_.equals(descendant.getSandbox()));
    return isAncestorOf(descendant, true);
  }

  public NorravioPath getParent() {
    // The root has no parent and returns null. "/a" has its last separator at 0 and yields the
    // root. "/a/b" yields "/a" through a freshly validated fromNorravioPath call.
    if (isRoot()) {
      return null;
    }
    int index = norravioPath_.lastIndexOf(NORRAVIO_PATH_SEPARATOR);
    if (index == -1) {
      throw new IllegalStateException(norravioPath_ + " does not return a valid seperator index");
    }
    return index == 0 ? getRoot(sandbox_) : fromNorravioPath(sandbox_,
        norravioPath_.substring(0, index));
  }

  public String getName() {
    // Returns the last segment, such as "b.txt" for "/a/b.txt", or null for the root.
    if (isRoot()) {
      return null;
    }
    int index = norravioPath_.lastIndexOf(NORRAVIO_PATH_SEPARATOR);
    if (index == -1 || index == norravioPath_.length() - 1) {
      throw new IllegalStateException(norravioPath_ + " does not return a valid seperator");
    }
    return norravioPath_.substring(index + 1);
  }

  public String getExtension() {
    String name = this.getName();
    if (name == null) {
      return "";
    }
    // The extension keeps its dot and follows only the last dot. "b.tar.gz" gives ".gz" and "b."
    // gives "". ".bashrc" gives ".bashrc", because its dot is at index 0.
    int index = name.lastIndexOf('.');
    if (index == -1 || index + 1 == name.length()) {
      return "";
    }
    return name.substring(index);
  }

  public boolean isServerAcceptable() {
    return NorravioPathHelper.isServerAcceptable(norravioPath_);
  }

  public List<String> splitNorravioPath() {
    String norravioPath = this.toNorravioPath();
    // The leading separator makes split produce an empty first piece. That piece and any other
    // empty ones are dropped, so the root yields an empty list.
    String[] ret = norravioPath.split(NORRAVIO_PATH_SEPARATOR);
    List<String> list = new ArrayList<String>(ret.length);
    for (String str : ret) {
      if (!str.isEmpty()) {
        list.add(str);
      }
    }
    return list;
  }

  @Override
  public int compareTo(NorravioPath that) {
    return this.compareTo(that, DirectoryUtils.CASE_SENSITIVE);
  }

  /**
   * Compares the slash path only, so paths in different sandboxes can compare as 0 while equals
   * returns false.
   */
  public int compareTo(NorravioPath that, boolean caseSensitive) {
    if (caseSensitive) {
      // case sensitive
      return norravioPath_.compareTo(that.toNorravioPath());
    } else {
      // case insensitive
      return norravioPath_.compareToIgnoreCase(that.toNorravioPath());
    }
  }

  /**
   * Decodes the bytes as UTF-8, then applies the same validation as the String overload.
   */
  public static NorravioPath fromNorravioPath(NSSandbox sadbox, byte[] path) {
    return fromNorravioPath(sadbox, StringUtils.utf8BytesToString(path));
  }
}
