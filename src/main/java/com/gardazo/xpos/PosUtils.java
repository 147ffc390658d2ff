/*
 * Every method is static and keeps no state. The three card-data parsers all go through
 * parseTlvTable, so packet types 23, 32 and 17 differ only in name; each table holds the raw hex
 * under "tlv" beside one entry per item.
 */
package com.gardazo.xpos;

import java.util.Hashtable;
import java.util.Map;

/**
 * Byte, hex and card-data helpers shared by the handlers and transports. Hex is written in upper
 * case; lengths and numbers are big-endian and unsigned.
 */
public class PosUtils {

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				// Masking gives 0 to 255, so each byte becomes exactly two digits, e.g. -1 gives
				// "FF"; null gives "".
				sb.append(String.format("%02X", b & 0xFF));
			}
		}
		return sb.toString();
	}

	/**
	 * Null or blank gives an empty array; an odd trailing digit is dropped.
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex == null) {
			return new byte[0];
		}
		hex = hex.trim();
		// The length is halved and rounded down, so "ABC" gives one byte 0xAB; a non-hex digit
		// makes Integer.parseInt throw NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * Leading bytes beyond four shift out: 01 02 03 04 05 gives 0x02030405. An empty array gives
	 * 0.
	 */
	public static int bytesToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * Fewest big-endian bytes that hold value: one byte under 256, two under 65536, and so on.
	 */
	public static byte[] intToShortHexBytes(int value) {
		int count = 1;
		// The shift is unsigned, so a negative value takes all four bytes; 300 gives 01 2C, and 0
		// gives the single byte 00.
		while (count < 4 && (value >>> (8 * count)) != 0) {
			count++;
		}
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++) {
			bytes[i] = (byte) (value >>> (8 * (count - 1 - i)));
		}
		return bytes;
	}

	/**
	 * Two big-endian bytes, the form of a frame's length fields.
	 */
	public static byte[] intToMediumHexBytes(int value) {
		// Only the low 16 bits are kept: 70000 (0x11170) gives 11 70.
		return new byte[]{(byte) (value >>> 8), (byte) value};
	}

	public static byte[] intsToBytes(int[] ints) {
		byte[] bytes = new byte[ints.length];
		for (int i = 0; i < ints.length; i++) {
			bytes[i] = (byte) ints[i];
		}
		return bytes;
	}

	public static int[] toUnsignedIntArray(byte[] bytes) {
		int[] ints = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			ints[i] = bytes[i] & 0xFF;
		}
		return ints;
	}

	/**
	 * Card data of packet type 23: the TLV items of the data, each tag mapped to its value.
	 */
	public static Hashtable<String, String> parseCardDataV1(String hex) {
		return parseTlvTable(hex);
	}

	/**
	 * Card data of packet type 32, in the same TLV form.
	 */
	public static Hashtable<String, String> parseCardDataV2(String hex) {
		return parseTlvTable(hex);
	}

	/**
	 * Card data of packet type 17, in the same TLV form.
	 */
	public static Hashtable<String, String> parseCardDataV3(String hex) {
		return parseTlvTable(hex);
	}

	private static Hashtable<String, String> parseTlvTable(String hex) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		// The raw hex goes in first; hex must not be null, because Hashtable takes no null values.
		table.put("tlv", hex);
		for (Map.Entry<String, TlvItem> item : TlvParser.parseTlvMap(hex).entrySet()) {
			table.put(item.getKey(), item.getValue().value);
		}
		return table;
	}

	/**
	 * Reads the block that trails a card result: a length byte and the POS id it counts, reported
	 * as hex under "posID" ("" when the block is missing).
	 */
	public static Hashtable<String, String> queryCardData(int packetType, byte[] data) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		String posId = "";
		if (data != null && data.length > 0) {
			// The length byte is capped by the bytes present: 04 AA BB gives "AABB" rather than an
			// exception.
			int len = Math.min(data[0] & 0xFF, data.length - 1);
			byte[] id = new byte[len];
			System.arraycopy(data, 1, id, 0, len);
			posId = bytesToHex(id);
		}
		table.put("posID", posId);
		return table;
	}
}
