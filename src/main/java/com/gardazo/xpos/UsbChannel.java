/*
 * Exchanges framed data with the POS module over the USB serial device /dev/ttyACM0 at 115200
 * baud, as one shared instance whose port and streams are public fields. There is no power control
 * here, so destroy only closes the port. read blocks in readFrame until a frame that starts with
 * 0x4d and its two length bytes has been fully read, or until close sets the quit flag.
 */
package com.gardazo.xpos;

import android.content.Context;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbChannel extends PosTransport {
	private static UsbChannel instance = null;

	private UsbChannel() {

	}

	public static UsbChannel getInstance() {
		if (instance == null) {
			instance = new UsbChannel();
		}
		return instance;
	}

	public SerialPort serialPort = null;
	public InputStream inputStream = null;
	public OutputStream outputStream = null;
	private boolean opened = false;

	private boolean openUsbSerialPort() {

		try {
			serialPort = new SerialPort(false, "/system/xbin/su", new File(
					"/dev/ttyACM0"), 115200, 0);

			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();

		} catch (SecurityException e) {
			PosLog.logDebug("[VPosUsb] SerialPort SecurityException");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			PosLog.logDebug("[VPosUsb] SerialPort IOException");
			return false;
		}
		return true;
	}

	@Override
	public boolean openConnection() {
		// The port is opened once; after a failure the next call retries, and every attempt is
		// followed by a 1 s pause.
		if (opened != true) {
			opened = openUsbSerialPort();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		return opened;
	}

	@Override
	public void close() {
		// The quit flag is set first so that blocked read loops return instead of retrying on -1.
		setNeedQuit(true);
		if (serialPort != null) {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
				outputStream = null;
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
				inputStream = null;
			}
			// Failures while closing are ignored, so the references are always cleared and opened
			// always ends false.
			try {
				serialPort.close();
			} catch (Exception e) {
			}
			serialPort = null;
		}
		opened = false;
	}

	@Override
	public byte[] read() {
		PosLog.logDebug("[VPosUsb] read()");
		byte[] data = new byte[0];
		try {
			data = readFrame();
			if (data.length > 0) {
				PosLog.logInfo("READ: " + PosUtils.bytesToHex(data));
			} else {
				PosLog.logInfo("[VPosUsb] read frame failed");
			}
		} catch (IOException e) {
			PosLog.logDebug("read IOException");
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Every read result is logged. A -1 is retried until data arrives or the quit flag is set, in
	 * which case 0 is returned.
	 */
	private byte readByte(InputStream in) throws IOException {

		int ret = in.read();
		PosLog.logDebug("[VPosUsb] readInputStream ret = " + ret);
		if (ret == -1) {

			while (true) {

				if (getNeedQuit() == true) {

					return (byte) 0;
				}
				ret = in.read();
				if (ret != -1)
					break;
			}
		}
		return (byte) ret;
	}

	/**
	 * After skipping bytes until 0x4d, the length is lens[1] * 256 plus the unsigned lens[2]. The
	 * result holds the three header bytes and length + 1 more bytes, for example 9 bytes for a
	 * length of 5.
	 */
	private byte[] readFrame() throws IOException {

		byte[] lens = new byte[3];
		int i = 0;

		while (i < lens.length) {

			if (getNeedQuit() == true) {

				return new byte[0];
			}
			lens[i] = readByte(inputStream);
			if (lens[0] == 0x4d) {
				i++;
			}

		}

		int len = lens[2];
		if (len < 0) {
			len += 256;
		}
		len += 256 * lens[1];
		byte[] buffer = new byte[len + 1 + 3];

		i = 0;
		while (i < buffer.length - 3) {
			if (getNeedQuit() == true) {

				return new byte[0];
			}

			buffer[i + (3)] = readByte(inputStream);

			i++;

		}

		System.arraycopy(lens, 0, buffer, 0, 3);
		return buffer;
	}

	@Override
	public void write(byte[] data) {
		try {
			outputStream.write(data);
			outputStream.flush();
			PosLog.logInfo("WRITE: " + PosUtils.bytesToHex(data));
		} catch (IOException e) {
			PosLog.logDebug("[VPosUsb] write IOException");

		}
	}

	@Override
	protected boolean setContext(Context myContext) {
		return true;
	}

	@Override
	protected void connect(String address) {

	}

	@Override
	protected boolean isConnected() {

		// Reports true whether or not the port is open.
		return true;
	}

	protected void clearInstance() {

		instance = null;

	}

	@Override
	protected String getDeviceInfo() {
		return null;
	}

	@Override
	protected void destroy() {
		close();

	}

}
