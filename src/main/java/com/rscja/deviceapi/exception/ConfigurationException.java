/*
 * Checked exception thrown by DeviceConfig.getInstance when the device node property is unset or
 * empty.
 */
package com.rscja.deviceapi.exception;

/**
 * The handheld's device configuration is missing or unusable.
 */
public class ConfigurationException extends Exception {

	public ConfigurationException(String message) {
		super(message);
	}
}
