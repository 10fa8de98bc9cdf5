package com.welbenex.ecc;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * Encrypts, decrypts and obfuscates license data.
 */
class HCILicensingCrypto {
	private static final Logger LOGGER =  Logger.getLogger(HCILicensingCrypto.class.getName());
	/**
	 * Used as the AES IV for both encryption and decryption, so both sides derive the same
	 * keystream. The string is 16 ASCII characters, which gives the 16 bytes that IvParameterSpec
	 * must match for AES.
	 */
	private static final byte[] HC_HELPTEXT = "HeirloomComputin".getBytes(StandardCharsets.UTF_8);

	/**
	 * Half-byte hex translation table used by {@link #obfuscate(String)}.
	 */
	public static final char Obfuscate[] = { 'h', 'e', 'i', 'r', 'l', 'o', 'm', 'c', 'p', 'u', 't', 'n', 'g', '0',
			'1', '2' };

	/**
	 * Obfuscates the input string.
	 *
	 * @param input The String to obfuscate.
	 *
	 * @return The obfuscated String.
	 */
	static String obfuscate(final String input) {
		// An empty input returns an empty string. A null input throws from input.length().
		String result = "";
		for (int i = 0; i < input.length(); i++) {
			result += Obfuscate[(input.charAt(i) & 0xF0) >> 4];
			result += Obfuscate[(input.charAt(i) & 0x0F)];
		}

		return result;
	}

	/**
	 * Encrypts or decrypts data, returning the literal "ENCFAIL" when a caught cipher exception
	 * occurs in the AES scheme.
	 */
	@SuppressFBWarnings(value = { "CIPINT", "STAIV",
			"DM_DEFAULT_ENCODING" }, justification = "AES/CFB with static IV is the established license file obfuscation scheme. Changing it would break all existing customer license files.")
	static String simpleCrypt(String version, final String data, String key, final Boolean decrypt) {
		// Debug mode is enabled only when the LOG system property equals "debug", ignoring case;
		// it then prints plaintext and ciphertext to standard output.
		final boolean debug = "debug".equalsIgnoreCase(System.getProperty("LOG"));
		if (debug) {
			System.out.println("License file version:" + version);
		}

		// An empty key is replaced by the built-in default key; a null key throws here.
		if (key.length() == 0) {
			key = "e.Enable the Enterprise";
		}

		// In the XOR scheme the decrypt flag is ignored, because XOR with the same key stream
		// restores the data. A key of "17" acts as a version switch and is then replaced by the
		// default key.
		if ("17".equals(version) || "17".equals(key)) { // XOR scheme
			if (debug) {
				System.out.println("Crypting under version 17");
			}
			if ("17".equals(key)) {
				key = "e.Enable the Enterprise";
			}
			StringBuffer stringBuffer = new StringBuffer(data);
			int dataIndex = 0, keyIndex = 0;
			final int dataLength = data.length();
			final int keyLength = key.length();

			// The key repeats over the data. For example, 5 data characters with a 3-character key
			// use key indexes 0, 1, 2, 0, 1.
			while (dataIndex < dataLength) {
				if (keyIndex >= keyLength) {
					keyIndex = 0;
				}
				stringBuffer.setCharAt(dataIndex, (char) (data.charAt(dataIndex) ^ key.charAt(keyIndex)));
				dataIndex = dataIndex + 1;
				keyIndex = keyIndex + 1;
			}

			return stringBuffer.toString();
		} else {
			// The AES key is the first 16 characters; a shorter key throws
			// StringIndexOutOfBoundsException outside the try blocks, so it reaches the caller.
			final String aesKey = key.substring(0, 16);

			if (debug) {
				System.out.println("Crypting under version " + version);
			}

			// A null decrypt flag throws NullPointerException when unboxed.
			if (decrypt) { // decrypting

				if (debug) {
					System.out.println("Decrypting: " + data);
				}

				final IvParameterSpec ivSpec = new IvParameterSpec(HC_HELPTEXT);
				final SecretKeySpec keySpec = new SecretKeySpec(aesKey.getBytes(), "AES");

				try {
					final Cipher cipherDecrypt = Cipher.getInstance("AES/CFB/NoPadding");
					cipherDecrypt.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
					// Input must be even-length hex; parseHexBinary throws
					// IllegalArgumentException otherwise, which this catch does not cover.
					final byte[] dataBytes = DatatypeConverter.parseHexBinary(data);
					// Zero bytes added as padding during encryption come back as NUL characters at
					// the end of the string.
					final String returnString = new String(cipherDecrypt.doFinal(dataBytes));
					if (debug) {
						System.out.println("Returning:" + returnString);
					}
					return returnString;
				} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
						| InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
					LOGGER.log(Level.WARNING, e.getMessage(), e);
				}

				return "ENCFAIL";

			} else { // encrypting
				try {
					if (debug) {
						System.out.println("Encrypting: " + data);
					}
					byte[] data2 = data.getBytes();
					// Pads with zero bytes to the next multiple of 16. For example, 20 bytes
					// become (1 + 20/16) * 16 = 32. Aligned or empty input is left unchanged.
					if (data2.length % 16 != 0) {
						data2 = Arrays.copyOf(data2, (1 + data2.length / 16) * 16);
					}

					final Cipher cipherEncrypt = Cipher.getInstance("AES/CFB/NoPadding");
					cipherEncrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(), "AES"),
							new IvParameterSpec(HC_HELPTEXT));
					// printHexBinary yields uppercase hex, two characters per byte, so 32 bytes
					// become 64 characters; this is the form the decrypt branch parses.
					final String returnString = DatatypeConverter.printHexBinary(cipherEncrypt.doFinal(data2));
					if (debug) {
						System.out.println("Returning:" + returnString);
					}
					return returnString;

				} catch (Exception ex) {
					LOGGER.log(Level.WARNING, ex.getMessage(), ex);
					return "ENCFAIL";
				}
			}

		}
	}
}
