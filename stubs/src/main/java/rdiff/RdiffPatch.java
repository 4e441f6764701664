// Stands in for the rdiff library's patcher: applies a librsync delta ("rs\x02\x36") to a basis file.
package rdiff;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public final class RdiffPatch {
  private final boolean verbose_;

  /** @param verbose print the patch statistics to stderr */
  public RdiffPatch(boolean verbose) {
    verbose_ = verbose;
  }

  public void apply(File basis, File delta, File out) throws IOException, RdiffException {
    long literal = 0, copied = 0;
    byte[] buf = new byte[64 * 1024];
    try (RandomAccessFile base = new RandomAccessFile(basis, "r");
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(delta)));
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
      if (in.readInt() != RdiffSignatureBuilder.DELTA_MAGIC) {
        throw new RdiffException("Not an rdiff delta: " + delta);
      }
      for (int op = in.readUnsignedByte(); op != 0; op = in.readUnsignedByte()) {
        if (op <= 0x44) { // LITERAL: the length is the command itself or follows it
          long len = op <= 0x40 ? op : readBigEndian(in, 1 << (op - 0x41));
          copy(in, len, os, buf);
          literal += len;
        } else if (op <= 0x54) { // COPY start, length
          long start = readBigEndian(in, 1 << ((op - 0x45) / 4));
          long len = readBigEndian(in, 1 << ((op - 0x45) % 4));
          if (start < 0 || len < 0 || start + len > base.length()) {
            throw new RdiffException("COPY beyond the basis file: " + start + "+" + len);
          }
          base.seek(start);
          copy(base, len, os, buf);
          copied += len;
        } else {
          throw new RdiffException("Unknown rdiff delta command " + op);
        }
      }
    } catch (EOFException e) {
      throw new RdiffException("Truncated rdiff delta " + delta, e);
    }
    if (verbose_) {
      System.err.println("rdiff patch: " + copied + " bytes copied, " + literal + " literal");
    }
  }

  private static void copy(DataInput in, long len, OutputStream os, byte[] buf) throws IOException {
    for (long left = len; left > 0;) {
      int n = (int) Math.min(buf.length, left);
      in.readFully(buf, 0, n);
      os.write(buf, 0, n);
      left -= n;
    }
  }

  private static long readBigEndian(DataInputStream in, int bytes) throws IOException {
    long v = 0;
    for (int i = 0; i < bytes; i++) {
      v = (v << 8) | in.readUnsignedByte();
    }
    return v;
  }
}
