/*
 * Stand-in for the vendor's over-the-air firmware updater (com.bbpos.bbdevice.ota.BBDeviceOTAController),
 * which the controller finds by name and tells of disconnects, errors and device info. It records
 * the last thing it was told; no update server stands behind it.
 */
package com.bbpos.bbdevice.ota;

import android.content.Context;

import java.util.Hashtable;

public class BBDeviceOTAController {

	private static BBDeviceOTAController instance;

	private boolean lastFailed;
	private String lastMessage;
	private Hashtable<String, String> lastDeviceInfo;

	public static synchronized BBDeviceOTAController getInstance(Context context, Object listener) {
		if (instance == null) {
			instance = new BBDeviceOTAController();
		}
		return instance;
	}

	public void internalFunction1(boolean failed, String message) {
		lastFailed = failed;
		lastMessage = message;
	}

	public void internalFunction2(Hashtable<String, String> deviceInfo) {
		lastDeviceInfo = deviceInfo;
	}
}
