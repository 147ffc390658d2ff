/*
 * Stand-in for the reader library's native serial port (com.bbpos.bbdevice001.SerialPort). It
 * opens the device node as a file. The system property bbdevice001.serial.node, when set, names
 * the node to open instead of the one the caller gives, so a run points the link at this machine.
 */
package com.bbpos.bbdevice001;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private final FileInputStream inputStream;
	private final FileOutputStream outputStream;

	/**
	 * Baudrate and flags are ignored in this stub; a native serial port sets the line's speed and
	 * mode from them.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		File node = new File(System.getProperty("bbdevice001.serial.node", device.getPath()));
		if (!node.canRead() || !node.canWrite()) {
			throw new SecurityException("cannot open " + node);
		}
		inputStream = new FileInputStream(node);
		outputStream = new FileOutputStream(node, true);
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void close() {
		try {
			inputStream.close();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
