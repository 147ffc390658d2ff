/*
 * Derives audio settings from the device's manufacturer and model. Both strings are read and
 * upper-cased once, at class load. The static block then fixes the group flags, and the static
 * methods map the strings and flags to a codec scheme and an input gain. The flags never change
 * after loading, and the subclass reads two of them.
 */
package com.bbpos.cswiper;

import android.os.Build;

import java.util.Locale;

/**
 * DeviceProfile.java
 *
 * Device checks keyed on the upper-cased manufacturer and model.
 */

class DeviceProfile {

	/* Build.MANUFACTURER and Build.MODEL, upper-cased */
	private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
	/**
	 * Upper-casing matters for the case-sensitive contains checks in the static block. The
	 * equalsIgnoreCase comparisons would match either way.
	 */
	private static final String model = Build.MODEL.toUpperCase(Locale.US);

	final static boolean isSamsungGroupA;

	final static boolean isSamsungTablet;

	private static boolean isSonyGroupOne, isSonyGroupTwo;

	static KeyAlgorithms.EncodingScheme getCodecType() {
		// Matching ignores case, and any model other than the two listed gets NORMAL.
		return (model.equalsIgnoreCase("ST25i") || model.equalsIgnoreCase("LT22i")) ? KeyAlgorithms.EncodingScheme.DiffNew2K
				: KeyAlgorithms.EncodingScheme.NORMAL;
	}

	/* Per-device input gain; 0 when no adjustment is listed */
	static int getDeviceGain() {
		int gain = 0;
		// The first matching branch decides. A device from the first manufacturer group whose
		// model is not the listed one keeps 0 and never reaches the later checks.
		if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto")) {
			if (model.equalsIgnoreCase("XT800"))
				gain = 1;
		} else if (model.equalsIgnoreCase("Lenovo A60")
				|| model.equalsIgnoreCase("Lenovo A65")
				|| model.equalsIgnoreCase("Lenovo A590"))
			gain = 6;
		else if (model.equalsIgnoreCase("Hyundai H6"))
			gain = 1;
		else if (manufacturer.equalsIgnoreCase("Samsung")
				|| model.equalsIgnoreCase("GHONG W100"))
			gain = 4;
		else if (isSonyGroupOne || isSonyGroupTwo)
			gain = 34;

		return gain;
	}

	static {

		// contains matches substrings of the upper-cased model, so a model name that extends a
		// listed code, for example with a trailing suffix, also sets the flag.
		isSamsungGroupA = manufacturer.equalsIgnoreCase("Samsung")
				&& (model.contains("GT-I9500")
						|| model.contains("GT-I9505")
						|| model.contains("GT-I9506")
						|| model.contains("SHV-E300")
						|| model.contains("SGH-I337")
						|| model.contains("SGH-I537")
						|| model.contains("SGH-M919")
						|| model.contains("SCH-I545")
						|| model.contains("SPH-L720")
						|| model.contains("SCH-R970")
						|| model.contains("GT-I9502")
						|| model.contains("GT-I9508")
						|| model.contains("SCH-I959")
						|| model.contains("SGH-N045")
						|| model.contains("SC-04E"));

		isSamsungTablet = manufacturer.equalsIgnoreCase("Samsung")
				&& (model.contains("GT-P3100") || model.contains("GT-P3110")
						|| model.contains("GT-P3113") || model.contains("SCH-I705"));

		isSonyGroupOne = manufacturer.equalsIgnoreCase("Sony")
				&& (model.contains("C6902") || model.contains("L39H")
						|| model.contains("C6906") || model.contains("C6903")
						|| model.contains("C6943") || model.contains("SO-01F"));

		isSonyGroupTwo = manufacturer.equalsIgnoreCase("Sony")
				&& (model.contains("L50T") || model.contains("D6502")
						|| model.contains("D6503") || model.contains("D6543")
						|| model.contains("SO-03F"));
	}
}
