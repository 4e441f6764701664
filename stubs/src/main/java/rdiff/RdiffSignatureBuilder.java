// Stands in for the rdiff library's signature builder: a librsync-layout signature, per block the rolling
// (rollsum) checksum and the MD5 strong sum. librsync has no MD5 magic, so the file starts with "rs\x01\x35".
package rdiff;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

public final class RdiffSignatureBuilder {
  public static enum StrongSumAlgorithm {
    STRONG_SUM_ALGORITHM_MD5
  }

  static final int SIG_MAGIC_MD5 = 0x72730135;
  static final int DELTA_MAGIC   = 0x72730236;
  static final int CHAR_OFFSET   = 31;

  private final int blockSize_;
  private final int strongSumLen_;

  public RdiffSignatureBuilder(int blockSize, int strongSumLen, StrongSumAlgorithm algorithm) {
    if (blockSize <= 0 || strongSumLen <= 0 || strongSumLen > 16 || algorithm == null) {
      throw new IllegalArgumentException("block size " + blockSize + ", strong sum length " + strongSumLen);
    }
    blockSize_ = blockSize;
    strongSumLen_ = strongSumLen;
  }

  /** Writes the signature of {@code in} to {@code sigOut} and returns the CRC32 of the signature file. */
  public long build(File in, File sigOut) throws IOException {
    CRC32 crc = new CRC32();
    try (InputStream is = new BufferedInputStream(new FileInputStream(in));
        DataOutputStream os = new DataOutputStream(new CheckedOutputStream(
            new BufferedOutputStream(new FileOutputStream(sigOut)), crc))) {
      os.writeInt(SIG_MAGIC_MD5);
      os.writeInt(blockSize_);
      os.writeInt(strongSumLen_);
      byte[] block = new byte[blockSize_];
      int n;
      while ((n = is.readNBytes(block, 0, blockSize_)) > 0) {
        os.writeInt(weakSum(block, 0, n));
        os.write(strongSum(block, 0, n), 0, strongSumLen_);
      }
    }
    return crc.getValue();
  }

  /** The rollsum of librsync: s1 = sum of (byte + 31), s2 = sum of the running s1, both mod 2^16. */
  static int weakSum(byte[] buf, int off, int len) {
    int s1 = 0;
    int s2 = 0;
    for (int i = off; i < off + len; i++) {
      s1 += (buf[i] & 0xff) + CHAR_OFFSET;
      s2 += s1;
    }
    return (s2 << 16) | (s1 & 0xffff);
  }

  static byte[] strongSum(byte[] buf, int off, int len) {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(buf, off, len);
      return md5.digest();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
