// Stands in for the rdiff library's delta builder: matches the new file against a signature with the rolling
// checksum and MD5, and writes a librsync delta ("rs\x02\x36", LITERAL and COPY commands, END).
package rdiff;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public final class RdiffDelta {
  private final long sigCrc32_;
  private final int bufferSize_;
  private final boolean verbose_;

  private DataOutputStream out_;
  private long copyStart_ = -1;
  private long copyLen_;
  private long literalBytes_;
  private long copiedBytes_;

  /** @param verbose print the delta statistics to stderr */
  public RdiffDelta(long sigCrc32, int bufferSize, boolean verbose) {
    sigCrc32_ = sigCrc32;
    bufferSize_ = Math.max(bufferSize, 1024);
    verbose_ = verbose;
  }

  public void build(File sigFile, File newData, File deltaOut) throws IOException, RdiffException {
    byte[] sig = Files.readAllBytes(sigFile.toPath());
    CRC32 crc = new CRC32();
    crc.update(sig);
    if (crc.getValue() != sigCrc32_) {
      throw new RdiffException("The signature " + sigFile + " does not match its CRC32 " + sigCrc32_);
    }
    DataInputStream sigIn = new DataInputStream(new ByteArrayInputStream(sig));
    if (sig.length < 12 || sigIn.readInt() != RdiffSignatureBuilder.SIG_MAGIC_MD5) {
      throw new RdiffException("Not an MD5 rdiff signature: " + sigFile);
    }
    int blockLen = sigIn.readInt();
    int strongLen = sigIn.readInt();
    if (blockLen <= 0 || strongLen <= 0 || strongLen > 16 || (sig.length - 12) % (4 + strongLen) != 0) {
      throw new RdiffException("Malformed rdiff signature: " + sigFile);
    }
    int blocks = (sig.length - 12) / (4 + strongLen);
    Map<Integer, List<Integer>> byWeak = new HashMap<Integer, List<Integer>>();
    for (int i = 0; i < blocks; i++) {
      byWeak.computeIfAbsent(sigIn.readInt(), k -> new ArrayList<Integer>(1)).add(i);
      sigIn.skipBytes(strongLen);
    }

    byte[] buf = new byte[2 * blockLen + bufferSize_];
    try (InputStream in = new FileInputStream(newData);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(deltaOut)))) {
      out_ = out;
      out.writeInt(RdiffSignatureBuilder.DELTA_MAGIC);
      int p = 0, end = 0, litStart = 0, win = 0, s1 = 0, s2 = 0, lastBlock = -1;
      boolean eof = false, summed = false;
      while (true) {
        if (!eof && end - p <= blockLen) { // keep more than a block ahead of the window
          emitLiteral(buf, litStart, p - litStart);
          System.arraycopy(buf, p, buf, 0, end - p);
          end -= p;
          p = litStart = 0;
          int n = in.readNBytes(buf, end, buf.length - end);
          end += n;
          eof = end < buf.length;
        }
        if (!summed) {
          win = Math.min(blockLen, end - p);
          if (win == 0) {
            break;
          }
          int weak = RdiffSignatureBuilder.weakSum(buf, p, win);
          s1 = weak & 0xffff;
          s2 = weak >>> 16;
          summed = true;
        }
        int match = findBlock(byWeak, (s2 << 16) | (s1 & 0xffff), buf, p, win, sig, strongLen, lastBlock);
        if (match >= 0) {
          emitLiteral(buf, litStart, p - litStart);
          emitCopy((long) match * blockLen, win);
          p += win;
          litStart = p;
          lastBlock = match;
          summed = false;
          continue;
        }
        int out1 = (buf[p] & 0xff) + RdiffSignatureBuilder.CHAR_OFFSET;
        s1 -= out1;
        s2 -= win * out1;
        if (p + win < end) { // roll the window one byte on
          s1 += (buf[p + win] & 0xff) + RdiffSignatureBuilder.CHAR_OFFSET;
          s2 += s1;
        } else if (--win == 0) { // the tail only shrinks
          p++;
          break;
        }
        p++;
      }
      emitLiteral(buf, litStart, p - litStart);
      flushCopy();
      out.write(0); // END
    }
    if (verbose_) {
      System.err.println("rdiff delta: " + copiedBytes_ + " bytes copied, " + literalBytes_ + " literal");
    }
  }

  private static int findBlock(Map<Integer, List<Integer>> byWeak, int weak, byte[] buf, int off, int len,
                               byte[] sig, int strongLen, int lastBlock) {
    List<Integer> candidates = byWeak.get(weak);
    if (candidates == null) {
      return -1;
    }
    byte[] strong = Arrays.copyOf(RdiffSignatureBuilder.strongSum(buf, off, len), strongLen);
    int found = -1;
    for (int block : candidates) {
      int at = 12 + block * (4 + strongLen) + 4;
      if (Arrays.equals(strong, 0, strongLen, sig, at, at + strongLen)) {
        if (block == lastBlock + 1) {
          return block; // the block that follows the last match keeps one COPY command
        }
        if (found < 0) {
          found = block;
        }
      }
    }
    return found;
  }

  private void emitLiteral(byte[] buf, int off, int len) throws IOException {
    if (len == 0) {
      return;
    }
    flushCopy();
    if (len <= 64) {
      out_.write(len);
    } else if (len <= 0xff) {
      out_.write(0x41);
      out_.write(len);
    } else if (len <= 0xffff) {
      out_.write(0x42);
      out_.writeShort(len);
    } else {
      out_.write(0x43);
      out_.writeInt(len);
    }
    out_.write(buf, off, len);
    literalBytes_ += len;
  }

  private void emitCopy(long start, long len) throws IOException {
    if (copyStart_ >= 0 && copyStart_ + copyLen_ == start) {
      copyLen_ += len;
      return;
    }
    flushCopy();
    copyStart_ = start;
    copyLen_ = len;
  }

  private void flushCopy() throws IOException {
    if (copyStart_ < 0) {
      return;
    }
    int startWidth = width(copyStart_);
    int lenWidth = width(copyLen_);
    out_.write(0x45 + 4 * startWidth + lenWidth);
    writeBigEndian(copyStart_, 1 << startWidth);
    writeBigEndian(copyLen_, 1 << lenWidth);
    copiedBytes_ += copyLen_;
    copyStart_ = -1;
  }

  /** 0, 1, 2 or 3 for a 1, 2, 4 or 8 byte field */
  private static int width(long v) {
    return v <= 0xffL ? 0 : v <= 0xffffL ? 1 : v <= 0xffffffffL ? 2 : 3;
  }

  private void writeBigEndian(long v, int bytes) throws IOException {
    for (int i = bytes - 1; i >= 0; i--) {
      out_.write((int) (v >>> (8 * i)));
    }
  }
}
