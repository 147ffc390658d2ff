/*
 * Every debug line is gated on the shared static flag BBDeviceController.isLogEnabled, which is
 * read on each call, so switching it takes effect at once. debug, info and logInternal all pass
 * their message to log unchanged.
 */
package com.bbpos.bbdevice;

import android.util.Log;

/**
 * The SDK's debug log. Lines go to the Android log under the tag BBDeviceController, and only
 * while the debug log is switched on; the switch is BBDeviceController.isLogEnabled.
 */
final class Logger {

	static final String TAG = "BBDeviceController";

	private Logger() {
	}

	/**
	 * Switches the debug log on at start when the device property log.tag.BBDeviceController asks
	 * for debug output. It never switches it off.
	 */
	static void init() {
		// Log.isLoggable reads the level set for the tag, so a device set to debug or lower starts
		// with logging on; otherwise the flag keeps whatever it held.
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			BBDeviceController.isLogEnabled = true;
		}
	}

	static void setEnabled(boolean enabled, BBDeviceController controller) {
		BBDeviceController.isLogEnabled = enabled;
	}

	static boolean isEnabled() {
		return BBDeviceController.isLogEnabled;
	}

	static void log(String message) {
		if (BBDeviceController.isLogEnabled) {
			Log.d(TAG, message);
		}
	}

	static void debug(String message) {
		log(message);
	}

	static void info(String message) {
		log(message);
	}

	static void logInternal(String message) {
		log(message);
	}
}
