/*
 * Adds more per-device values on top of the inherited checks. The static block fixes a set of
 * model flags at class load. The static methods match the manufacturer and model strings against
 * fixed lists and return a signed offset, a channel mode and a special-handling flag. Every
 * comparison ignores case, and each method falls back to a default when nothing matches.
 */
package com.bbpos.cswiper;

import android.os.Build;

import java.util.Locale;

/**
 * DeviceQuirks.java
 *	Per-device characteristics keyed on the upper-cased manufacturer and model.
 */

final class DeviceQuirks extends DeviceProfile {

	/* Build.MANUFACTURER and Build.MODEL, upper-cased */
	private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
	/**
	 * The parent's copies are private, so this class keeps its own, read from the same system
	 * values.
	 */
	private static final String model = Build.MODEL.toUpperCase(Locale.US);

	/**
	 * Each flag below is computed once at class load and is not changed by the shown code.
	 */
	static boolean isZteN881E;
	static boolean isHtcOrSt25i;
	static boolean isHtcT528wGroup;
	static boolean isWildfireLegacy;
	static {

		isZteN881E = model.equalsIgnoreCase("ZTE N881E");
		// Set for every device of the named manufacturer, whatever its model, and also for one
		// other listed model.
		isHtcOrSt25i = manufacturer.equalsIgnoreCase("HTC")
				|| model.equalsIgnoreCase("ST25i");
		isHtcT528wGroup = model.equalsIgnoreCase("HTC T528w")
				|| model.equalsIgnoreCase("HTC S720t")
				|| model.equalsIgnoreCase("HM NOTE 1TD");

		if (model.equalsIgnoreCase("HTC One")
				|| model.equalsIgnoreCase("HTC One S")
				|| model.equalsIgnoreCase("HTC One X")
				|| model.equalsIgnoreCase("HTC Wildfire")
				|| model.equalsIgnoreCase("HTC T328w")
				|| model.equalsIgnoreCase("HTC T528w")
				|| model.equalsIgnoreCase("HTC S720t")
				|| model.equalsIgnoreCase("HTC Z560e")
				|| model.equalsIgnoreCase("HTC 603e")
				|| model.equalsIgnoreCase("HTC 802t")
				|| model.equalsIgnoreCase("HTC X920e")
				|| model.equalsIgnoreCase("HTC6435LVW")
				|| model.equalsIgnoreCase("GT-I9082i")
				|| model.equalsIgnoreCase("GT-I9128")
				) {
		}

		isWildfireLegacy = model.equalsIgnoreCase("HTC Wildfire")
				|| model.equalsIgnoreCase("TOOKY T85")
				|| model.equalsIgnoreCase("TOOKY T1982")
				|| model.equalsIgnoreCase("HYUNDAI H6")
				|| model.equalsIgnoreCase("Lenovo A360")
				|| model.equalsIgnoreCase("Lenovo A680")
				|| model.equalsIgnoreCase("Lenovo A690")
				|| model.equalsIgnoreCase("Lenovo S880")
				|| model.equalsIgnoreCase("HUAWEI C8800")
				|| model.equalsIgnoreCase("HUAWEI C8812")
				|| model.equalsIgnoreCase("P-02D")
				|| model.equalsIgnoreCase("P-07C")
				|| model.equalsIgnoreCase("ACER-A500");
	}

	/**
	 * The result is always zero or negative. The first matching manufacturer branch decides, and
	 * within it the first matching model wins. Two manufacturer branches fall back to -3 for
	 * unlisted models, while the others leave 0. Example: a device in the first manufacturer group
	 * with an unlisted model reaches the final else and returns -3, while one in the third group
	 * with an unlisted model returns 0.
	 */
	static int getDeviceOffset() {
		int deviceOffset = 0;
		if (manufacturer.equalsIgnoreCase("motorola")
				|| manufacturer.equalsIgnoreCase("moto")
				|| manufacturer.equalsIgnoreCase("mot")) {
			if (model.equalsIgnoreCase("MT620")
					|| model.equalsIgnoreCase("MT680"))
				deviceOffset = 0;
			else if (model.equalsIgnoreCase("milestone")
					|| model.equalsIgnoreCase("XT702"))
				deviceOffset = -4;
			else if (model.equalsIgnoreCase("MB525")
					|| model.equalsIgnoreCase("DROIDX"))
				deviceOffset = -2;
			else if (model.equalsIgnoreCase("MT870")
					|| model.equalsIgnoreCase("XT702"))
				deviceOffset = -2;
			else if (model.equalsIgnoreCase("MB612"))
				deviceOffset = -7;
			else
				deviceOffset = -3;
		} else if (manufacturer.equalsIgnoreCase("samsung")) {
			if (model.equalsIgnoreCase("GT-I9082")
					|| model.equalsIgnoreCase("GT-I9082i"))
				deviceOffset = -6;
			else if (model.equalsIgnoreCase("GT-S7562"))
				deviceOffset = -1;
			else
				deviceOffset = -3;
		} else if (manufacturer.equalsIgnoreCase("HTC")) {
			if (model.equalsIgnoreCase("HTC One"))
				deviceOffset = -2;
			else if (model.equalsIgnoreCase("HTC 603e"))
				deviceOffset = -3;
			else if (model.equalsIgnoreCase("HTC M8t")
					|| model.equalsIgnoreCase("HTC 603e"))
				deviceOffset = -3;
			else if (model.equalsIgnoreCase("HTC 802d"))
				deviceOffset = -4;
			else if (model.equalsIgnoreCase("HTC EVO"))
				deviceOffset = -5;
		} else if (manufacturer.equalsIgnoreCase("Sony")) {
			if (model.equalsIgnoreCase("S36H"))
				deviceOffset = -1;
		} else if (manufacturer.equalsIgnoreCase("Lenovo")) {
			if (model.equalsIgnoreCase("Lenovo A288t")
					|| model.equalsIgnoreCase("Lenovo K900"))
				deviceOffset = -3;
			else if (model.equalsIgnoreCase("Lenovo Idea TabA1020-T"))
				deviceOffset = -3;
		} else {
			// Reached only when the manufacturer matches none of the earlier names. These three
			// models are checked before the remaining manufacturer names, so they get -2 under any
			// such manufacturer.
			if (model.equalsIgnoreCase("T9200")
					|| model.equalsIgnoreCase("U9200")
					|| model.equalsIgnoreCase("U9500"))
				deviceOffset = -2;
			else if (manufacturer.equalsIgnoreCase("MEIZU")) {
				if (model.equalsIgnoreCase("M355"))
					deviceOffset = -8;
			} else if (manufacturer.equalsIgnoreCase("XIAOMI")) {
				if (model.equalsIgnoreCase("HM NOTE 1TD"))
					deviceOffset = -6;
			} else if (manufacturer.equalsIgnoreCase("COOLPAD")) {
				if (model.equalsIgnoreCase("7260A")
						|| model.equalsIgnoreCase("Coolpad 8297")
						|| model.equalsIgnoreCase("Coolpad 9080W"))
					deviceOffset = -6;
			} else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
				if (model.equalsIgnoreCase("HUAWEI T8950"))
					deviceOffset = -6;
			} else if (manufacturer.equalsIgnoreCase("ZTE")
					|| manufacturer.equalsIgnoreCase("BRCM")) {
				if (model.equalsIgnoreCase("ZTE V768"))
					deviceOffset = -1;
				else if (model.equalsIgnoreCase("X501_USA_Cricket"))
					deviceOffset = -4;
			}
		}
		return deviceOffset;
	}

	/**
	 * Returns 1 for every device, the same value getChannelMode gives when no model matches.
	 */
	static int getDefaultMode() {
		return 1;
	}

	/**
	 * Models in the first list get 2, those in the second get 0, and all others get 1.
	 */
	static int getChannelMode() {
		int mode = 1;
		if (model.equalsIgnoreCase("HTC Wildfire")
				|| model.equalsIgnoreCase("GT-I9082i")
				|| model.equalsIgnoreCase("GT-I9128")
				|| model.equalsIgnoreCase("GT-I9060")
				|| model.equalsIgnoreCase("GT-I9082")
				|| model.equalsIgnoreCase("GT-I9152"))
			mode = 2;
		else if (model.equalsIgnoreCase("Lenovo A789")
				|| model.equalsIgnoreCase("Lenovo P700I"))
			mode = 0;
		return mode;
	}

	/**
	 * True for any listed model, or when either inherited group flag was set in the parent's
	 * static block. Those flags match by substring, so variants of their models count too.
	 */
	static boolean needsSpecialHandling() {
		boolean eval = false;
		if (model.equalsIgnoreCase("MB860")
				|| model.equalsIgnoreCase("MB855")
				|| model.equalsIgnoreCase("MT870")
				|| model.equalsIgnoreCase("DROID2")
				|| model.equalsIgnoreCase("ME722")
				|| model.equalsIgnoreCase("DROIDX")
				|| model.equalsIgnoreCase("DROID X2")
				|| model.equalsIgnoreCase("XT882")
				|| model.equalsIgnoreCase("U9200")
				|| model.equalsIgnoreCase("ST25i")
				|| model.equalsIgnoreCase("LT22i")
				|| model.equalsIgnoreCase("LG-LS970")
				|| isSamsungTablet
				|| isSamsungGroupA)
			eval = true;
		return eval;
	}
}
