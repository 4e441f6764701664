/*
 * Identifies a block of data by its SHA-256 hash and byte length, packing both into one 40-byte
 * name that is exposed raw or as standard or URL-safe Base64.
 */
package norravio.client.disk;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

import java.util.Arrays;

import norravio.client.common.StringUtils;

public class AbstractBlockName {

    public static final int BLOCK_NAME_SIZE = 40;

    final byte[] name_;

    final byte[] sha256Hash_;
    final long size_;

    public AbstractBlockName(byte[] sha256Hash, long size) {
        // Only a 32-byte digest is accepted, which keeps every name at BLOCK_NAME_SIZE bytes.
        Preconditions.checkArgument(sha256Hash.length == 32);
        this.sha256Hash_ = sha256Hash;
        this.size_ = size;
        // Layout is hash in bytes 0-31 and size in bytes 32-39, big-endian; size 4194304 ends the
        // name with 00 00 00 00 00 40 00 00.
        this.name_ = Arrays.copyOf(sha256Hash, sha256Hash.length + Longs.BYTES);
        byte[] longBytes = Longs.toByteArray(size);
        System.arraycopy(longBytes, 0, name_, sha256Hash.length, longBytes.length);
    }

    public long getSize() {
        return size_;
    }

    public String getSHA256HashBase64() {
        return StringUtils.bytesToBase64String(sha256Hash_);
    }

    public byte[] getNameBytes() {
        return name_;
    }

    public String getNameBase64() {
        return StringUtils.bytesToBase64String(name_);
    }

    public String getNameURLSafeBase64() {
        return StringUtils.bytesToURLSafeBase64String(name_);
    }
}
