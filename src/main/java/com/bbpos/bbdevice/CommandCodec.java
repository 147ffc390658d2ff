/*
 * Static helpers that turn hex strings into bytes and bytes into two-digit hex, and build the
 * one-byte payload and XOR check byte of a two-byte packet.
 */
package com.bbpos.bbdevice;

/**
 * Hex and byte encodings of the direct command path.
 */
final class CommandCodec {

	private CommandCodec() {
	}

	/**
	 * Decodes a hex string, two digits a byte, either case. An odd length or a non-hex digit
	 * throws IllegalArgumentException.
	 */
	static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + hex);
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			// The high digit is shifted into the top nibble, so "1aF0" gives the bytes 0x1A and
			// 0xF0.
			bytes[i] = (byte) (high << 4 | low);
		}
		return bytes;
	}

	/**
	 * Two upper-case hex digits, so (byte) 20 gives "14".
	 */
	static String encodeByte(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/**
	 * A two-byte packet carries its sub-code as its whole payload.
	 */
	static byte[] encodePayload(byte code, byte subCode) {
		// The code takes no part in the payload; of these two methods, only the trailer uses it.
		return new byte[] { subCode };
	}

	/**
	 * The check byte of a two-byte packet: the XOR of code and sub-code.
	 */
	static byte[] encodeTrailer(byte code, byte subCode) {
		// For code 0x10 and sub-code 0x01 the check byte is 0x11.
		return new byte[] { (byte) (code ^ subCode) };
	}
}
