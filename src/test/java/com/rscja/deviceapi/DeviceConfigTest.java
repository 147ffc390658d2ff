package com.rscja.deviceapi;

import static org.junit.Assert.fail;

import com.rscja.deviceapi.exception.ConfigurationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {

	@Test
	public void aMissingOrUnreachableNodeIsRefused() throws Exception {
		String node = System.clearProperty(DeviceConfig.DEVICE_PATH_PROPERTY);
		try {
			DeviceConfig.getInstance();
			fail("no node set, yet configured");
		} catch (ConfigurationException expected) {
		}
		System.setProperty(DeviceConfig.DEVICE_PATH_PROPERTY, "/nonexistent/ttyS9");
		try {
			Printer.getInstance().init();
			fail("opened a node that is not there");
		} catch (SecurityException expected) {
		} finally {
			System.clearProperty(DeviceConfig.DEVICE_PATH_PROPERTY);
			if (node != null) {
				System.setProperty(DeviceConfig.DEVICE_PATH_PROPERTY, node);
			}
		}
	}
}
