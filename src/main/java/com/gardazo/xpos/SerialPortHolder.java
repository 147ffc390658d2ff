/*
 * Holds one shared SerialPort: the first openSerialPort call opens the given device at the given
 * baud rate, later calls return that same port and ignore their arguments, and closeSerialPort
 * closes it and clears the field so the next open makes a new one.
 */
package com.gardazo.xpos;

import android.app.Application;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * serial port manager
 */
public class SerialPortHolder extends Application {
	
	private static SerialPort serialPort = null;
	
	/**
	 * open serial port once and return the shared instance
	 */
	public static SerialPort openSerialPort (String serialPortName, int baudrate) throws SecurityException, IOException,InvalidParameterException {
		if (serialPort == null) {
			File device = new File(serialPortName);
			serialPort = new SerialPort(true, device.getAbsolutePath(), device, baudrate, 0);
		}
		return serialPort;
	}
	
	/**
	 * close serial port
	 */
	public static void closeSerialPort() {
		if (serialPort != null) {
			serialPort.close();
			serialPort = null;
		}
	}

}
