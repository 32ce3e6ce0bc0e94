package app.game2;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key taken from the MD5 digest of a password string, with ciphertext kept as uppercase
 * hexadecimal text.
 */
public abstract class CryptoUtil {

	/**
	 * The mask is needed because a byte sign-extends on shift. For example, (byte)0xA5 >> 4 is -6,
	 * and & 0x0f gives 10, which is 'A'.
	 */
	private static void appendHexByte(StringBuffer buf, byte b) {
		buf.append("0123456789ABCDEF".charAt((b >> 4) & 0x0f));
		buf.append("0123456789ABCDEF".charAt(b & 0x0f));
	}

	/**
	 * @param key Password to decrypt the input.
	 * @param input The hexadecimal text to decrypt.
	 * @return The decrypted input, decoded with the platform charset.
	 */
	public static String decrypt(String key, String input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// The key bytes use the platform charset, so encrypt and decrypt derive the same key only
		// on the same charset.
		byte[] derivedKey = deriveKey(key.getBytes());
		byte[] inputBytes = hexToBytes(input);
		byte[] outputBytes = aesDecrypt(derivedKey, inputBytes);
		return new String(outputBytes);
	}

	/**
	 * @param key Key to decrypt the input.
	 * @param input The data to decrypt.
	 * @return The decrypted input.
	 */
	private static byte[] aesDecrypt(byte[] key, byte[] input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec sks = new SecretKeySpec(key, "AES");
		// Plain "AES" leaves the mode and padding to the provider. Both directions use the same
		// string, so they match.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, sks);
		byte[] output = cipher.doFinal(input);
		return output;
	}


	/**
	 * @param key Password to encrypt the input.
	 * @param input The text to encrypt.
	 * @return The encrypted input, encoded in uppercase hexadecimal.
	 */
	public static String encrypt(String key, String input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] derivedKey = deriveKey(key.getBytes());
		byte[] inputBytes = input.getBytes();
		byte[] outputBytes = aesEncrypt(derivedKey, inputBytes);
		return bytesToHex(outputBytes);
	}

	/**
	 * @param key Key to encrypt the input.
	 * @param input The data to encrypt.
	 * @return The encrypted input.
	 */
	private static byte[] aesEncrypt(byte[] key, byte[] input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec sks = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, sks);
		byte[] output = cipher.doFinal(input);
		return output;
	}

	/** Derives an AES key from the MD5 digest of the password. */
	private static byte[] deriveKey(byte[] passwordBytes) throws NoSuchAlgorithmException {
		// An MD5 digest is 16 bytes, which gives a 128-bit AES key.
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(passwordBytes);
		byte[] digest = md.digest();
		SecretKeySpec sk = new SecretKeySpec(digest, "AES");
		byte[] key = sk.getEncoded();
		return key;
	}

	/**
	 * Expects an even length: an odd trailing character is ignored, and a non-hex pair throws
	 * NumberFormatException. For example, "FF" parses to 255 and is cast to -1.
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] =
				(byte)Integer.valueOf(hex.substring(2*i, 2*i+2), 16).intValue();
		}
		return bytes;
	}

	public static String bytesToHex(final byte[] bytes) {
		// A null array gives an empty string instead of throwing.
		if (bytes == null) return "";
		final StringBuffer buf = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			appendHexByte(buf, bytes[i]);
		}
		return buf.toString();
	}

}
