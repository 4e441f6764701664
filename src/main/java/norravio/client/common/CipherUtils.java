/*
 * Encrypts and decrypts with AES-128 in CBC mode with ISO10126 padding, and generates random IVs.
 * createAES128Cipher checks that the key and IV are 16 bytes each and turns the JCE's checked
 * setup exceptions into FatalException. The encrypt and decrypt helpers build a fresh Cipher on
 * each call and run doFinal over a slice of the input. The same key and IV must be used for both
 * directions.
 */
package norravio.client.common;

import com.google.common.base.Preconditions;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import norravio.client.common.exceptions.FatalException;

public class CipherUtils {
	public static final int AES128_IV_LEN = 16;
	public static final int AES128_KEY_LEN = 16;

	public static byte[] generateAES128IV() {
		// A new SecureRandom per call; the returned IV must be stored alongside the ciphertext,
		// since decryption needs the same bytes.
		SecureRandom random = new SecureRandom();
		byte[] randomIV = new byte[AES128_IV_LEN];
		random.nextBytes(randomIV);
		return randomIV;
	}

	public static Cipher createAES128Cipher(byte[] key, byte[] iv,
			boolean isEncryption) {
		// Throws IllegalArgumentException with the actual length if it is not 16.
		Preconditions.checkArgument(key.length == AES128_KEY_LEN,
				"The length of key is %d", key.length);
		Preconditions.checkArgument(iv.length == AES128_IV_LEN,
				"The length of iv is %d", iv.length);

		Cipher cipher;
		try {
			// With ISO10126 padding, output is rounded up to the next full 16-byte block, with at
			// least one padding byte: 20 bytes become 32, and 16 bytes also become 32.
			cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
			cipher.init(isEncryption ? Cipher.ENCRYPT_MODE
					: Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new IvParameterSpec(iv));
		} catch (InvalidKeyException e) {
			// Setup failures are treated as unrecoverable and rethrown unchecked.
			throw new FatalException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new FatalException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new FatalException(e);
		} catch (NoSuchPaddingException e) {
			throw new FatalException(e);
		}

		return cipher;
	}

	public static byte[] aes128Encrypt(byte[] data, int startIndex, int count,
			byte[] key, byte[] iv) throws IllegalBlockSizeException,
			BadPaddingException {
		Preconditions.checkArgument(key.length == AES128_KEY_LEN,
				"The length of key is %d", key.length);
		// The IV length is checked inside createAES128Cipher.
		Cipher cipher = createAES128Cipher(key, iv, true);
		// Encrypts only data[startIndex, startIndex + count).
		return cipher.doFinal(data, startIndex, count);
	}

	public static byte[] aes128Encrypt(byte[] plainText, byte[] key, byte[] iv)
			throws IllegalBlockSizeException, BadPaddingException {
		return aes128Encrypt(plainText, 0, plainText.length, key, iv);
	}

	public static byte[] aes128Decrypt(byte[] data, int startIndex, int count,
			byte[] key, byte[] iv) throws IllegalBlockSizeException,
			BadPaddingException {
		Preconditions.checkArgument(key.length == AES128_KEY_LEN,
				"The length of key is %d", key.length);
		Preconditions.checkArgument(iv.length == AES128_IV_LEN,
				"The length of key is %d", iv.length);
		Cipher cipher = createAES128Cipher(key, iv, false);
		// Wrong key, wrong IV or corrupted input usually surfaces here as BadPaddingException.
		return cipher.doFinal(data, startIndex, count);
	}
}
