/*
 * Builds, once in a static initializer, lookup tables that turn Code 39 and Code 128 characters
 * into bar and space module strings. Code 39 patterns come from nine-bit wide-element masks, and
 * Code 128 patterns from six-digit width strings. Each map gives the index into the matching
 * pattern array.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

/**
 * The Code 39 and Code 128 symbologies as module strings ('1' bar, '0' space, one module each).
 * A map gives a character's symbol index, and the patterns array that symbol's modules.
 */
final class BarcodeTables {

	/**
	 * Code 39: the 43 data characters, each nine elements (bar, space, ...) of which three are
	 * wide. A set bit in the encoding, most significant first, is a wide element of two modules.
	 */
	private static final String CODE39_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
	private static final int[] CODE39_ENCODINGS = {
		0x034, 0x121, 0x061, 0x160, 0x031, 0x130, 0x070, 0x025, 0x124, 0x064,
		0x109, 0x049, 0x148, 0x019, 0x118, 0x058, 0x00D, 0x10C, 0x04C, 0x01C,
		0x103, 0x043, 0x142, 0x013, 0x112, 0x052, 0x007, 0x106, 0x046, 0x016,
		0x181, 0x0C1, 0x1C0, 0x091, 0x190, 0x0D0, 0x085, 0x184, 0x0C4, 0x0A8,
		0x0A2, 0x08A, 0x02A };

	/**
	 * Code 128: symbols 0 to 102 as the widths of bar, space, bar, space, bar, space.
	 */
	private static final String[] CODE128_WIDTHS = {
		"212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
		"221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
		"221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
		"212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
		"231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
		"231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
		"314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
		"112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
		"111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
		"214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
		"114131", "311141", "411131" };

	/**
	 * Maps each of the 43 characters to its position in CODE39_CHARACTERS, which is also the index
	 * of its pattern.
	 */
	static final Hashtable<Character, Integer> code39Map = new Hashtable<Character, Integer>();
	static final String[] code39Patterns = new String[CODE39_ENCODINGS.length];
	/**
	 * Code set B: the characters 32 to 126, symbol value = character - 32.
	 */
	static final Hashtable<Character, Integer> code128Map = new Hashtable<Character, Integer>();
	static final String[] code128Patterns = new String[CODE128_WIDTHS.length];

	static {
		for (int i = 0; i < CODE39_ENCODINGS.length; i++) {
			code39Map.put(CODE39_CHARACTERS.charAt(i), i);
			StringBuilder modules = new StringBuilder();
			for (int element = 0; element < 9; element++) {
				// 0x100 >> element tests the nine bits from the highest down, so element 0 reads
				// the most significant bit. Even elements are bars and odd ones are spaces. With
				// three wide elements, every pattern is 9 + 3 = 12 modules long.
				boolean wide = (CODE39_ENCODINGS[i] & (0x100 >> element)) != 0;
				String module = element % 2 == 0 ? "1" : "0";
				modules.append(wide ? module + module : module);
			}
			code39Patterns[i] = modules.toString();
		}
		for (int i = 0; i < CODE128_WIDTHS.length; i++) {
			StringBuilder modules = new StringBuilder();
			for (int element = 0; element < 6; element++) {
				// Each width digit becomes that many copies of the element's module. For example,
				// a width string 311111 would give 111, 0, 1, 0, 1, 0, which is 11101010.
				for (int w = CODE128_WIDTHS[i].charAt(element) - '0'; w > 0; w--) {
					modules.append(element % 2 == 0 ? '1' : '0');
				}
			}
			code128Patterns[i] = modules.toString();
		}
		// Only code set B is mapped: space (32) gets 0 and tilde (126) gets 94. Characters outside
		// 32 to 126 have no entry, so get returns null for them.
		for (char c = 32; c < 127; c++) {
			code128Map.put(c, c - 32);
		}
	}

	private BarcodeTables() {
	}
}
