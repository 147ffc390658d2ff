/*
 * Builds a table, once at class load, from each display currency character to the UTF-8 bytes the
 * device shows for it. TlvUtil reads this table when it encodes currency characters into TLV.
 */
package com.bbpos.bbdevice;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * The bytes that show each currency character on the device's display: the character's UTF-8
 * encoding, so a letter is one byte and a currency sign two or three.
 */
final class CurrencyTable {

	static final Hashtable<BBDeviceController.CurrencyCharacter, byte[]> characterBytes = new Hashtable<BBDeviceController.CurrencyCharacter, byte[]>();

	static {
		for (BBDeviceController.CurrencyCharacter c : BBDeviceController.CurrencyCharacter.values()) {
			// A constant with a one-letter name maps to the single byte of its own name.
			if (c.name().length() == 1) {
				put(c, c.name());
			}
		}
		put(BBDeviceController.CurrencyCharacter.RUPEE, "\u20B9");
		put(BBDeviceController.CurrencyCharacter.YEN, "\u00A5");
		put(BBDeviceController.CurrencyCharacter.POUND, "\u00A3");
		put(BBDeviceController.CurrencyCharacter.EURO, "\u20AC");
		put(BBDeviceController.CurrencyCharacter.WON, "\u20A9");
		// Some entries are several characters; this one encodes to five bytes, two for each
		// non-ASCII character around the one-byte dot.
		put(BBDeviceController.CurrencyCharacter.DIRHAM, "\u062F.\u0625");
		put(BBDeviceController.CurrencyCharacter.RIYAL, "\uFDFC");
		put(BBDeviceController.CurrencyCharacter.RIYAL_2, "\u0631.\u0633");
		put(BBDeviceController.CurrencyCharacter.DOLLAR, "$");
		put(BBDeviceController.CurrencyCharacter.SPACE, " ");
		put(BBDeviceController.CurrencyCharacter.SLASH_AND_DOT, "/.");
		put(BBDeviceController.CurrencyCharacter.DOT, ".");
		put(BBDeviceController.CurrencyCharacter.YUAN, "\u5143");
		put(BBDeviceController.CurrencyCharacter.NEW_SHEKEL, "\u20AA");
	}

	private CurrencyTable() {
	}

	private static void put(BBDeviceController.CurrencyCharacter c, String text) {
		// Bytes are fixed to UTF-8 rather than the platform default, so a sign such as the one at
		// 20AC always gives three bytes.
		characterBytes.put(c, text.getBytes(StandardCharsets.UTF_8));
	}
}
