package norravio.client.common;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import org.apache.log4j.Logger;
import org.codehaus.jackson.type.TypeReference;

public final class IOUtils {
  private static final Logger logger_ = Logger.getLogger(IOUtils.class);
  private static final int BUFFER_SIZE = 64 * 1024;

  private IOUtils() {
  }

  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      if (logger_.isDebugEnabled()) {
        logger_.debug("Can not close " + closeable, e);
      }
    }
  }

  /**
   * Both streams stay open; closing them is up to the caller.
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    return ByteStreams.copy(in, out);
  }

  /** Copies the whole source channel from its start, also when it is larger than 2G. */
  public static long copy(FileChannel src, FileChannel dest) throws IOException {
    // transferTo may move fewer bytes than asked, so the loop resumes at the new offset. A result
    // of 0 ends the loop, so a source that shrinks during the copy cannot spin it forever. The
    // return value is then smaller than the size.
    long size = src.size();
    long count = 0;
    while (count < size) {
      long n = src.transferTo(count, size - count, dest);
      if (n <= 0) {
        break;
      }
      count += n;
    }
    return count;
  }

  public static String createRandomFileName() {
    // 32 hex characters, with the dashes of the UUID removed.
    return UUID.randomUUID().toString().replace("-", "");
  }

  /** Compresses with zlib, the format of the http "deflate" content encoding. */
  public static byte[] deflateBytes(byte[] data) {
    // This is only a starting capacity, and the stream grows past it.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length / 2 + 16);
    try (DeflaterOutputStream dos = new DeflaterOutputStream(bos)) {
      dos.write(data);
    } catch (IOException e) {
      throw new IllegalStateException("deflate in memory failed", e);
    }
    // The try block must close first: the close finishes the deflater and writes its trailing
    // bytes, so reading before it would give a cut-off stream.
    return bos.toByteArray();
  }

  public static void deleteDirQuietly(File dir) {
    if (dir == null || !dir.exists()) {
      return;
    }
    try {
      // Files are deleted as they are visited and each directory in postVisitDirectory after its
      // content, so directories are empty when removed. Links are not followed, so only the link
      // itself is deleted. deleteIfExists tolerates entries removed meanwhile. The first failure
      // stops the walk and leaves the rest in place.
      Files.walkFileTree(dir.toPath(), new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          Files.deleteIfExists(file);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
          Files.deleteIfExists(d);
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      logger_.warn("Can not delete the directory " + dir + ": " + e);
    }
  }

  public static void deleteFileQuietly(File file) {
    // A missing file is not an error; only a failed delete is logged.
    if (file != null && file.exists() && !file.delete()) {
      logger_.warn("Can not delete the file " + file);
    }
  }

  public static void deleteFileQuietly(String path) {
    if (path != null) {
      deleteFileQuietly(new File(path));
    }
  }

  /**
   * The server keeps modification times in whole seconds: drops the milliseconds from the
   * modification time of the file so that the local time and the synced time stay equal.
   *
   * @return the modification time of the file in milliseconds, after the fix
   */
  public static long fixFileTime(File file) {
    long mtime = file.lastModified();
    // Truncates to whole seconds; for example, 1500123456789 becomes 1500123456000. A missing file
    // reads as 0 and is left unchanged.
    long fixed = TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(mtime));
    if (fixed != mtime && !file.setLastModified(fixed)) {
      logger_.warn("Can not set the modification time of " + file);
      // The time actually on disk is returned, so the caller does not assume the fix.
      return mtime;
    }
    return fixed;
  }

  /**
   * @return whether the file was read-only before
   */
  public static boolean setFileReadonly(File file, boolean readonly) {
    boolean wasReadonly;
    try {
      // the owner's write bit, not canWrite(): root may write to read-only files
      wasReadonly = !Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE);
    } catch (IOException e) {
      // If the permissions cannot be read, the file counts as writable, so a read-only request
      // still goes through.
      wasReadonly = false;
    }
    // setWritable without a second argument changes only the owner's bit, the same bit checked
    // above.
    if (wasReadonly != readonly && !file.setWritable(!readonly)) {
      logger_.warn("Can not set the read-only flag of " + file + " to " + readonly);
    }
    return wasReadonly;
  }

  /**
   * Makes the files of a sandbox unreadable when the user lost access to a "remote wipe"
   * sandbox: every file is encrypted in place with RC4, keyed by the sandbox cipher and its path.
   */
  public static void wipeDirByEncryption(NSSandboxContext ctx) {
    final byte[] cipher = ctx.getLANSyncHMAC256Key();
    final Path root = ctx.getName().getLocalAbsPath().toPath();
    try {
      Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
          // Directories and other non-regular files are left as they are.
          if (attrs.isRegularFile()) {
            byte[] path = StringUtils.stringToUTF8Bytes(root.relativize(file).toString());
            // Key = the sandbox cipher bytes followed by the UTF-8 relative path, so every file
            // gets its own key.
            byte[] key = new byte[cipher.length + path.length];
            System.arraycopy(cipher, 0, key, 0, cipher.length);
            System.arraycopy(path, 0, key, cipher.length, path.length);
            encryptInPlace(file.toFile(), new RC4Engine(key));
          }
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      // Failures inside a file are logged by encryptInPlace and the walk goes on; only a failure
      // of the walk itself ends up here.
      logger_.error(LogUtil.throwableToString("Can not wipe " + root, e));
    }
  }

  /**
   * One engine per file. Blocks are handed to it in file order.
   */
  private static void encryptInPlace(File file, RC4Engine engine) {
    byte[] buf = new byte[BUFFER_SIZE];
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
      long pos = 0;
      int n;
      while ((n = raf.read(buf)) > 0) {
        engine.encrypt(buf, 0, n);
        // The read moved the file pointer past the block. Seeking back makes the write overwrite
        // the same bytes and leaves the pointer where the next read starts.
        raf.seek(pos);
        raf.write(buf, 0, n);
        pos += n;
      }
    } catch (IOException e) {
      logger_.warn("Can not wipe " + file + ": " + e);
    }
  }

  /**
   * All three share the mapper from ObjectMapperFactory.
   */
  public static String toJson(Object obj) throws IOException {
    return ObjectMapperFactory.instance().get().writeValueAsString(obj);
  }

  public static <T> T fromJson(String js, Class<T> clazz) throws IOException {
    return ObjectMapperFactory.instance().get().readValue(js, clazz);
  }

  public static <T> T fromJson(String js, TypeReference<T> typeRef) throws IOException {
    return ObjectMapperFactory.instance().get().readValue(js, typeRef);
  }
}
