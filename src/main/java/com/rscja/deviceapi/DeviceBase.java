/*
 * Base for the handheld's modules. init and free call the native DeviceAPI on the port from
 * DeviceConfig, treat 0 as success and record the result in powerOn. Both are synchronized, so
 * power-up and power-down of one module never overlap.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;

import java.io.IOException;

/**
 * A module of the handheld: init() powers it up on the configured port, free() powers it down.
 */
public class DeviceBase {

	private static final String logTag = DeviceBase.class.getSimpleName();

	/**
	 * getInstance throws ConfigurationException when no device node is set, which is why the
	 * constructor declares it.
	 */
	protected DeviceConfig config = DeviceConfig.getInstance();

	private boolean powerOn = false;

	protected DeviceBase() throws ConfigurationException {
	}

	public synchronized boolean init() throws IOException {
		int err = DeviceAPI.getInstance().UHFInit(config.getPort());
		// Any nonzero code is logged and returned as false, and powerOn keeps its old value.
		if (err == 0) {
			setPowerOn(true);
			return true;
		}
		Log.e(logTag, "init() err:" + err);
		return false;
	}

	public synchronized boolean free() {
		int err = DeviceAPI.getInstance().UHFFree(config.getPort());
		if (err == 0) {
			setPowerOn(false);
			return true;
		}
		Log.e(logTag, "free() err:" + err);
		return false;
	}

	protected void setPowerOn(boolean powerOn) {
		this.powerOn = powerOn;
	}
}
