/*
 * Hashing helpers over MessageDigest: the MD5 of text as hex, and the raw SHA-1 bytes of data.
 */
package com.cybelix.game.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil {

	/**
	 * MD5 of the UTF-8 bytes of text, as 32 lower-case hex digits.
	 */
	public static String md5Hash(String text) {
		try {
			return toHexString(digest("MD5", text.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] sha1Hash(byte[] data) {
		return digest("SHA-1", data);
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// b & 0xff lifts a signed byte to 0–255, so byte -1 prints "ff", and %02x pads 10 to
			// "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5 and SHA-1, so this exception is not
			// expected.
			throw new IllegalStateException(e);
		}
	}
}
