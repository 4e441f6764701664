// Stands in for xattr4j's XAttr4J (a native wrapper no registry serves): user-defined extended
// attributes through the JDK's UserDefinedFileAttributeView; setxattr answers 0 or an errno.
package net.norravio.xattr4j;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.UserDefinedFileAttributeView;

public final class XAttr4J {
  private static final int EIO = 5;
  private static final int EINVAL = 22;

  private XAttr4J() {
  }

  private static UserDefinedFileAttributeView view(String path) {
    return Files.getFileAttributeView(Paths.get(path), UserDefinedFileAttributeView.class);
  }

  /** Only flags 0 (create or replace) is supported. */
  public static int setxattr(String path, String name, String value, int flags) {
    if (value == null || flags != 0) {
      return EINVAL;
    }
    try {
      view(path).write(name, StandardCharsets.UTF_8.encode(value));
      return 0;
    } catch (Exception e) {
      return EIO;
    }
  }

  /** @return the value, or null when the file or the attribute is missing or unreadable */
  public static String getxattr(String path, String name) {
    try {
      UserDefinedFileAttributeView view = view(path);
      ByteBuffer buf = ByteBuffer.allocate(view.size(name));
      view.read(name, buf);
      buf.flip();
      return StandardCharsets.UTF_8.decode(buf).toString();
    } catch (Exception e) {
      return null;
    }
  }
}
