/*
 * Adds only access to the DeviceAPI singleton for subclasses. Power-up and power-down come from
 * DeviceBase, and construction still fails without a device node.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;

/**
 * An RFID module: opened by init() and closed by free(), driven through the native library.
 */
public class RFIDDeviceBase extends DeviceBase {

	protected RFIDDeviceBase() throws ConfigurationException {
	}

	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}
}
