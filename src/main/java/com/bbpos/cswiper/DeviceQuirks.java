package com.bbpos.cswiper;

import android.os.Build;

import java.util.Locale;

/**
 * DeviceQuirks.java
 *	Per-device characteristics keyed on the upper-cased manufacturer and model.
 */

final class DeviceQuirks extends DeviceProfile {

	/* Build.MANUFACTURER and Build.MODEL, upper-cased */
	private static final String manufacturer2 = Build.MANUFACTURER.toUpperCase(Locale.US);
	/**
	 * All checks in this class use equalsIgnoreCase, so the mixed-case literals still match these
	 * upper-cased strings.
	 */
	private static final String model2 = Build.MODEL.toUpperCase(Locale.US);

	/**
	 * Set once when the class initializes, from the two strings above.
	 */
	static boolean isZteN881E;
	static boolean isHtcOrSt25i;
	static boolean isHtcT528wGroup;
	static boolean isWildfireLegacy;
	static {

		isZteN881E = model2.equalsIgnoreCase("ZTE N881E");
		// True for every device of that manufacturer, and for that one model whatever its
		// manufacturer.
		isHtcOrSt25i = manufacturer2.equalsIgnoreCase("HTC")
				|| model2.equalsIgnoreCase("ST25i");
		isHtcT528wGroup = model2.equalsIgnoreCase("HTC T528w")
				|| model2.equalsIgnoreCase("HTC S720t")
				|| model2.equalsIgnoreCase("HM NOTE 1TD");

		if (model2.equalsIgnoreCase("HTC One")
				|| model2.equalsIgnoreCase("HTC One S")
				|| model2.equalsIgnoreCase("HTC One X")
				|| model2.equalsIgnoreCase("HTC Wildfire")
				|| model2.equalsIgnoreCase("HTC T328w")
				|| model2.equalsIgnoreCase("HTC T528w")
				|| model2.equalsIgnoreCase("HTC S720t")
				|| model2.equalsIgnoreCase("HTC Z560e")
				|| model2.equalsIgnoreCase("HTC 603e")
				|| model2.equalsIgnoreCase("HTC 802t")
				|| model2.equalsIgnoreCase("HTC X920e")
				|| model2.equalsIgnoreCase("HTC6435LVW")
				|| model2.equalsIgnoreCase("GT-I9082i")
				|| model2.equalsIgnoreCase("GT-I9128")
				) {
		}

		isWildfireLegacy = model2.equalsIgnoreCase("HTC Wildfire")
				|| model2.equalsIgnoreCase("TOOKY T85")
				|| model2.equalsIgnoreCase("TOOKY T1982")
				|| model2.equalsIgnoreCase("HYUNDAI H6")
				|| model2.equalsIgnoreCase("Lenovo A360")
				|| model2.equalsIgnoreCase("Lenovo A680")
				|| model2.equalsIgnoreCase("Lenovo A690")
				|| model2.equalsIgnoreCase("Lenovo S880")
				|| model2.equalsIgnoreCase("HUAWEI C8800")
				|| model2.equalsIgnoreCase("HUAWEI C8812")
				|| model2.equalsIgnoreCase("P-02D")
				|| model2.equalsIgnoreCase("P-07C")
				|| model2.equalsIgnoreCase("ACER-A500");
	}

	/**
	 * Returns 0 or a negative offset from -8 to -1; 0 when nothing matches. Within each
	 * manufacturer group the first matching model branch wins, so a model listed twice takes the
	 * earlier value.
	 */
	static int getDeviceOffset() {
		int deviceOffset = 0;
		if (manufacturer2.equalsIgnoreCase("motorola")
				|| manufacturer2.equalsIgnoreCase("moto")
				|| manufacturer2.equalsIgnoreCase("mot")) {
			// An explicit 0 here keeps these models off the group default of -3 below.
			if (model2.equalsIgnoreCase("MT620")
					|| model2.equalsIgnoreCase("MT680"))
				deviceOffset = 0;
			else if (model2.equalsIgnoreCase("milestone")
					|| model2.equalsIgnoreCase("XT702"))
				deviceOffset = -4;
			else if (model2.equalsIgnoreCase("MB525")
					|| model2.equalsIgnoreCase("DROIDX"))
				deviceOffset = -2;
			else if (model2.equalsIgnoreCase("MT870")
					|| model2.equalsIgnoreCase("XT702"))
				deviceOffset = -2;
			else if (model2.equalsIgnoreCase("MB612"))
				deviceOffset = -7;
			else
				deviceOffset = -3;
		} else if (manufacturer2.equalsIgnoreCase("samsung")) {
			// Unlisted models of this manufacturer fall back to -3.
			if (model2.equalsIgnoreCase("GT-I9082")
					|| model2.equalsIgnoreCase("GT-I9082i"))
				deviceOffset = -6;
			else if (model2.equalsIgnoreCase("GT-S7562"))
				deviceOffset = -1;
			else
				deviceOffset = -3;
		} else if (manufacturer2.equalsIgnoreCase("HTC")) {
			// This group has no fallback, so unlisted models keep 0.
			if (model2.equalsIgnoreCase("HTC One"))
				deviceOffset = -2;
			else if (model2.equalsIgnoreCase("HTC 603e"))
				deviceOffset = -3;
			else if (model2.equalsIgnoreCase("HTC M8t")
					|| model2.equalsIgnoreCase("HTC 603e"))
				deviceOffset = -3;
			else if (model2.equalsIgnoreCase("HTC 802d"))
				deviceOffset = -4;
			else if (model2.equalsIgnoreCase("HTC EVO"))
				deviceOffset = -5;
		} else if (manufacturer2.equalsIgnoreCase("Sony")) {
			if (model2.equalsIgnoreCase("S36H"))
				deviceOffset = -1;
		} else if (manufacturer2.equalsIgnoreCase("Lenovo")) {
			if (model2.equalsIgnoreCase("Lenovo A288t")
					|| model2.equalsIgnoreCase("Lenovo K900"))
				deviceOffset = -3;
			else if (model2.equalsIgnoreCase("Lenovo Idea TabA1020-T"))
				deviceOffset = -3;
		} else {
			// These models match under any manufacturer not handled above, and are tested before
			// the manufacturer checks that follow.
			if (model2.equalsIgnoreCase("T9200")
					|| model2.equalsIgnoreCase("U9200")
					|| model2.equalsIgnoreCase("U9500"))
				deviceOffset = -2;
			else if (manufacturer2.equalsIgnoreCase("MEIZU")) {
				if (model2.equalsIgnoreCase("M355"))
					deviceOffset = -8;
			} else if (manufacturer2.equalsIgnoreCase("XIAOMI")) {
				if (model2.equalsIgnoreCase("HM NOTE 1TD"))
					deviceOffset = -6;
			} else if (manufacturer2.equalsIgnoreCase("COOLPAD")) {
				if (model2.equalsIgnoreCase("7260A")
						|| model2.equalsIgnoreCase("Coolpad 8297")
						|| model2.equalsIgnoreCase("Coolpad 9080W"))
					deviceOffset = -6;
			} else if (manufacturer2.equalsIgnoreCase("HUAWEI")) {
				if (model2.equalsIgnoreCase("HUAWEI T8950"))
					deviceOffset = -6;
			} else if (manufacturer2.equalsIgnoreCase("ZTE")
					|| manufacturer2.equalsIgnoreCase("BRCM")) {
				if (model2.equalsIgnoreCase("ZTE V768"))
					deviceOffset = -1;
				else if (model2.equalsIgnoreCase("X501_USA_Cricket"))
					deviceOffset = -4;
			}
		}
		return deviceOffset;
	}

	static int getDefaultMode() {
		return 1;
	}

	/**
	 * Returns 0, 1 or 2. The default of 1 equals getDefaultMode().
	 */
	static int getChannelMode() {
		int mode = 1;
		if (model2.equalsIgnoreCase("HTC Wildfire")
				|| model2.equalsIgnoreCase("GT-I9082i")
				|| model2.equalsIgnoreCase("GT-I9128")
				|| model2.equalsIgnoreCase("GT-I9060")
				|| model2.equalsIgnoreCase("GT-I9082")
				|| model2.equalsIgnoreCase("GT-I9152"))
			mode = 2;
		else if (model2.equalsIgnoreCase("Lenovo A789")
				|| model2.equalsIgnoreCase("Lenovo P700I"))
			mode = 0;
		return mode;
	}

	/**
	 * isSamsungTablet and isSamsungGroupA come from DeviceProfile, whose static initializer runs
	 * before this subclass's, so they are already set here.
	 */
	static boolean needsSpecialHandling() {
		boolean eval = false;
		if (model2.equalsIgnoreCase("MB860")
				|| model2.equalsIgnoreCase("MB855")
				|| model2.equalsIgnoreCase("MT870")
				|| model2.equalsIgnoreCase("DROID2")
				|| model2.equalsIgnoreCase("ME722")
				|| model2.equalsIgnoreCase("DROIDX")
				|| model2.equalsIgnoreCase("DROID X2")
				|| model2.equalsIgnoreCase("XT882")
				|| model2.equalsIgnoreCase("U9200")
				|| model2.equalsIgnoreCase("ST25i")
				|| model2.equalsIgnoreCase("LT22i")
				|| model2.equalsIgnoreCase("LG-LS970")
				|| isSamsungTablet
				|| isSamsungGroupA)
			eval = true;
		return eval;
	}
}
