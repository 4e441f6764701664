/*
 * Creates JCA MessageDigest and Mac instances by standard algorithm name and turns
 * NoSuchAlgorithmException into the unchecked FatalException. It also computes a one-shot
 * HMAC-SHA256 over a byte range. The length constants are digest sizes in bytes.
 */
package norravio.client.helper;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import norravio.client.common.exceptions.FatalException;

public final class HashAlgorithms {

  public static final String SHA256 = "SHA-256";

  public static final String MD5 = "MD5";

  public static final String HMACSHA256 = "HmacSHA256";

  public static final int SHA256_DIGEST_LEN = 32;

  public static final int MD5_DIGEST_LEN = 16;

  public static final MessageDigest getSHA256Digest() {
    try {
      return MessageDigest.getInstance(SHA256);
    } catch (NoSuchAlgorithmException e) {
      throw new FatalException("No SHA256 hash algorithms provider?");
    }
  }

  public static final MessageDigest getMD5Digest() {
    try {
      return MessageDigest.getInstance(MD5);
    } catch (NoSuchAlgorithmException e) {
      throw new FatalException("No MD5 hash algorithms provider?");
    }
  }

  /**
   * Each call returns a new Mac, so calculateHMACSHA256 never shares keyed state between calls.
   */
  public static final Mac getSHA256HMac() {
    try {
      return Mac.getInstance(HMACSHA256);
    } catch (NoSuchAlgorithmException e) {
      throw new FatalException("No HMAC256 hash algorithms provider?");
    }
  }

  /**
   * Keys a fresh Mac, then hashes only the bytes data[offset] to data[offset+len-1], and returns
   * the 32-byte tag. A key the provider rejects is reported as a FatalException.
   */
  public static byte[] calculateHMACSHA256(byte[] key, byte[] data, int offset, int len) {
    Mac mac = getSHA256HMac();
    SecretKeySpec spc = new SecretKeySpec(key, HMACSHA256);
    try {
      mac.init(spc);
    } catch (InvalidKeyException e) {
      throw new FatalException("The HMAC key is not valid", e);
    }
    mac.update(data, offset, len);
    return mac.doFinal();
  }

  public static byte[] calculateHMACSHA256(byte[] key, byte[] data) {
    return calculateHMACSHA256(key, data, 0, data.length);
  }
}
