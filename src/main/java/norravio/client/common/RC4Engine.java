/*
 * Implements the RC4 stream cipher. The constructor runs the key schedule over a 256-entry
 * permutation and may discard the first 4096 keystream bytes; each later call advances the shared
 * i, j and sBox state by one step per byte. Output is data XOR keystream, so the same calls both
 * encrypt and decrypt when the engine is built from the same key and skip choice and bytes arrive
 * in the same order.
 */
package norravio.client.common;

import com.google.common.base.Preconditions;

public class RC4Engine {
  /** RC4 box length */
  private static final int RC4_SBOX_LENGTH = 256;

  /**
   * Number of initial keystream bytes discarded right after key setup
   * (RC4-drop), since the first output bytes are biased.
   */
  private static final int SKIP_HEAD_SIZE = 1 << 12;

  private final int[] sBox;

  private int i = 0, j = 0;

  public RC4Engine(byte[] key) {
    this(key, true);
  }

  public RC4Engine(byte[] key, boolean skipHead) {
    Preconditions.checkNotNull(key);
    Preconditions.checkArgument(key.length > 0);

    sBox = new int[RC4_SBOX_LENGTH];

    for (int x = 0; x < RC4_SBOX_LENGTH; x++) {
      sBox[x] = x;
    }
    int y = 0;
    for (int x = 0; x < RC4_SBOX_LENGTH; x++) {
      // Masking with 0xFF reads each signed key byte as 0 to 255, e.g. -1 as 255; keys shorter
      // than 256 bytes repeat via x % key.length.
      y = (y + sBox[x] + (key[x % key.length] & 0xFF)) & 0xFF;
      int temp = sBox[x];
      sBox[x] = sBox[y];
      sBox[y] = temp;
    }
    if (skipHead) {
      for (int x = 0; x < SKIP_HEAD_SIZE; x++) {
        nextKeystreamByte();
      }
    }
  }

  /**
   * Works in place on data[offset] up to data[offset + len - 1], consuming one keystream byte
   * each.
   */
  public void encrypt(byte[] data, int offset, int len) {
    for (int index = offset; index < offset + len; index++) {
      data[index] = encryptByte(data[index]);
    }
  }

  public byte encryptByte(int data) {
    return (byte) (data ^ nextKeystreamByte());
  }

  public int nextKeystreamByte() {
    i = (i + 1) & 0xFF;
    j = (j + sBox[i]) & 0xFF;
    int temp = sBox[i];
    sBox[i] = sBox[j];
    sBox[j] = temp;
    return sBox[(sBox[i] + sBox[j]) & 0xFF];
  }

}
