/*
 * A singleton with fixed port, open mode, baud rate and mode values. Only the device node comes
 * from outside, read from a system property on each call. getInstance refuses to hand out the
 * instance while that property is unset or empty.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

/**
 * How this handheld reaches its modules: the serial node, the port the native library powers,
 * the open mode, the baud rate and the module mode. The node is the setting
 * {@value #DEVICE_PATH_PROPERTY} (a system property).
 */
public class DeviceConfig {

	public static final String DEVICE_PATH_PROPERTY = "rscja.device.path";

	private static final int PORT = 1;
	private static final int OPEN_MODE = 2; // O_RDWR
	private static final int BAUDRATE = 9600;
	private static final int MODE = 0;

	private static final DeviceConfig instance = new DeviceConfig();

	private DeviceConfig() {
	}

	/**
	 * @throws ConfigurationException when no device node is set
	 */
	public static DeviceConfig getInstance() throws ConfigurationException {
		// Checked on every call, so setting or clearing the property later changes the outcome.
		if (StringUtility.isEmpty(getDevicePath())) {
			throw new ConfigurationException("no device node: set " + DEVICE_PATH_PROPERTY);
		}
		return instance;
	}

	public static String getDevicePath() {
		// Null when the property is unset.
		return System.getProperty(DEVICE_PATH_PROPERTY);
	}

	public static int getMode() {
		return MODE;
	}

	public int getPort() {
		return PORT;
	}

	public int getOpenMode() {
		return OPEN_MODE;
	}

	public int getBaudrate() {
		return BAUDRATE;
	}
}
