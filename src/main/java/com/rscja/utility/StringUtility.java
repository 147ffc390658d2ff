/*
 * Static helpers for strings and hex text; hexString2Chars builds on hexString2Bytes.
 */
package com.rscja.utility;

/**
 * String and hex helpers.
 */
public class StringUtility {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Whether the string is made of hex digits only.
	 */
	public static boolean isHexNumberRex(String s) {
		// Both null and empty give false, since + needs at least one digit.
		return s != null && s.matches("[0-9A-Fa-f]+");
	}

	/**
	 * Reads the string two hex digits a byte; a last single digit is left out.
	 */
	public static byte[] hexString2Bytes(String s) {
		// Example: "0A1" has length 3, so it gives one byte, 0x0A. A null string throws
		// NullPointerException.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// A pair that is not hex throws NumberFormatException. "FF" parses to 255, and the
			// cast stores it as -1.
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * As hexString2Bytes, one char (0-255) a byte.
	 */
	public static char[] hexString2Chars(String s) {
		byte[] bytes = hexString2Bytes(s);
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The mask undoes sign extension, so byte -1 becomes char 255, not 65535.
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return chars;
	}

	/**
	 * The first len chars, each as two upper-case hex digits of its low byte.
	 */
	public static String chars2HexString(char[] chars, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			// Only the low byte of each char is printed: 0x1FF gives "FF". A len beyond the array
			// throws ArrayIndexOutOfBoundsException.
			sb.append(String.format("%02X", chars[i] & 0xFF));
		}
		return sb.toString();
	}
}
