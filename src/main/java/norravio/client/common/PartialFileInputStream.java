/*
 * Streams len bytes of a file starting at offset, reading through a RandomAccessFile. It counts
 * left_ down so that end of stream is reported once the window is used up, even if the file
 * continues.
 */
package norravio.client.common;

import com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class PartialFileInputStream extends InputStream {

  private final RandomAccessFile raf_;
  private long left_;

  public PartialFileInputStream(File file, long offset, long len) throws EOFException, IOException {
    Preconditions.checkArgument(offset >= 0 && len >= 0);
    raf_ = new RandomAccessFile(file, "r");
    // The whole window must lie inside the file at open time. For example, offset 90 and len 20 on
    // a 100-byte file throws EOFException.
    if (offset + len > raf_.length()) {
      throw new EOFException("The offset " + offset + " and len " + len
          + " bypass the length of file " + raf_.length());
    }
    if (offset > 0) {
      raf_.seek(offset);
    }
    left_ = len;
  }

  @Override
  public int read() throws IOException {
    if (left_ == 0) {
      return -1;
    }
    int result = raf_.read();
    if (result != -1) {
      --left_;
    }
    return result;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (left_ == 0) {
      return -1;
    }
    // Caps the request at the bytes left; the cast is exact because the minimum never exceeds the
    // int len. With 10 bytes left and a 4096-byte buffer, only 10 are read.
    len = (int) Math.min(len, left_);
    int result = raf_.read(b, off, len);
    // A result of -1 means the file ended early, and left_ stays unchanged.
    if (result != -1) {
      left_ -= result;
    }
    return result;
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public void close() throws IOException {
    raf_.close();
  }

}
