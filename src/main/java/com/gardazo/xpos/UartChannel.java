/*
 * Drives the POS module over a UART as a single shared instance. powerOn writes sysfs switch and
 * power files and waits 2 s, openConnection opens the serial device chosen by uartIndex at 115200
 * baud, read and write exchange frames, and close followed by powerOff undoes these steps, which
 * is what destroy does. read blocks until a whole frame arrives or close sets the quit flag.
 */
package com.gardazo.xpos;

import android.content.Context;

import android_serialport_api.SerialPort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * UART connection over the device serial port.
 */
public class UartChannel extends PosTransport {
	private static UartChannel instance = null;

	private UartChannel() {

	}

	public static UartChannel getInstance() {
		if (instance == null) {
			instance = new UartChannel();
		}
		return instance;
	}

	private SerialPort serialPort = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private boolean opened = false;

	/**
	 * Selects both the device node and the power file; the value 3 also turns on the uart-switch
	 * step in powerOn and powerOff.
	 */
	private static int uartIndex = 3;
	private void enableUartSwitch() {

		String UART_SWITCH_PATH = "/sys/power/uart-switch";
		try {
			FileWriter localFileWriter;
			localFileWriter = new FileWriter(UART_SWITCH_PATH);
			BufferedWriter localBufferedWriter = new BufferedWriter(
					localFileWriter);
			localBufferedWriter.write("POS");
			localBufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void closeUart() {
		String UART_SWITCH_PATH = "/sys/power/uart-switch";
		try {
			FileWriter localFileWriter;
			localFileWriter = new FileWriter(UART_SWITCH_PATH);
			BufferedWriter localBufferedWriter = new BufferedWriter(
					localFileWriter);
			localBufferedWriter.write("DISABLE");
			localBufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Indexes 0 and 1 use the vbus_acc file and every other index uses the pos file. Write
	 * failures are only printed, and 0 is always returned.
	 */
	private int enableVbus() {

		String DEV_PATH = null;
		if (uartIndex == 1)
			DEV_PATH = "/sys/power/vbus_acc";
		else if (uartIndex == 0)
			DEV_PATH = "/sys/power/vbus_acc";
		else if (uartIndex == 2)
			DEV_PATH = "/sys/power/pos";
		else
			DEV_PATH = "/sys/power/pos";
		try {
			FileWriter localFileWriter;
			localFileWriter = new FileWriter(DEV_PATH);
			BufferedWriter localBufferedWriter = new BufferedWriter(
					localFileWriter);
			localBufferedWriter.write("enable");
			localBufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	private int disableVbus() {
		String DEV_PATH = null;
		if (uartIndex == 1)
			DEV_PATH = "/sys/power/vbus_acc";
		else if (uartIndex == 0)
			DEV_PATH = "/sys/power/vbus_acc";
		else if (uartIndex == 2)
			DEV_PATH = "/sys/power/pos";
		else
			DEV_PATH = "/sys/power/pos";
		try {
			FileWriter localFileWriter;
			localFileWriter = new FileWriter(DEV_PATH);
			BufferedWriter localBufferedWriter = new BufferedWriter(
					localFileWriter);
			localBufferedWriter.write("disable");
			localBufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	private boolean openSerialPort() {
		try {

			// Every branch opens the port through su at 115200 baud; the index only picks which
			// device node is used.
			if (uartIndex != 1) {
				if (uartIndex == 0)
					serialPort = new SerialPort(true, "/system/bin/su", new File(
							"/dev/s3c2410_serial2"), 115200, 0);
				else if (uartIndex == 2)
					serialPort = new SerialPort(true, "/system/bin/su", new File(
							"/dev/s3c2410_serial1"), 115200, 0);
				else if (uartIndex == 3)
					serialPort = new SerialPort(true, "/system/bin/su", new File(
							"/dev/s3c2410_serial0"), 115200, 0);

				else
					serialPort = new SerialPort(true, "/system/bin/su", new File(
							"/dev/ttyS2"), 115200, 0);
			}
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
		}

		catch (SecurityException e) {
			// A security or I/O failure returns false, which leaves opened false, so a later
			// openConnection tries again.
			PosLog.logDebug("UART SerialPort SecurityException");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			PosLog.logDebug("UART SerialPort IOException");
			return false;
		}
		return true;
	}

	public void powerOn() {
		if (uartIndex == 3)
			enableUartSwitch();
		enableVbus();
		try {
			Thread.sleep(2 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean openConnection() {

		// Once a port has opened, later calls return true without reopening. The 200 ms pause
		// follows every attempt, whether it failed or not.
		if (opened != true) {
			opened = openSerialPort();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		return opened;
	}

	@Override
	public void close() {

		opened = false;
		// Setting the quit flag lets a readByte or readFrame loop that is blocked on this port
		// return.
		setNeedQuit(true);
		if (serialPort != null) {
			if (outputStream != null) {
				try {
					outputStream.close();
					outputStream = null;
				} catch (IOException e) {
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException e) {
				}
			}
			serialPort.close();
			serialPort = null;
		}
	}

	public void powerOff() {
		disableVbus();
		if (uartIndex == 3)
			closeUart();

	}

	@Override
	public byte[] read() {
		byte[] data = new byte[0];
		try {
			data = readFrame();
			if (data.length > 0) {
				PosLog.logInfo("READ: " + PosUtils.bytesToHex(data));
			} else {
				PosLog.logInfo("UART read frame failed");
			}
		} catch (IOException e) {
			PosLog.logDebug("read IOException");
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * A -1 from the stream is retried in a loop rather than treated as end of stream; only the
	 * quit flag breaks the loop, and then 0 is returned.
	 */
	private byte readByte(InputStream in) throws IOException {

		int ret = in.read();
		if (ret == -1) {

			while (true) {

				if (getNeedQuit() == true) {

					return (byte) 0;
				}
				ret = in.read();
				PosLog.logDebug("UART readInputStream read -1 -1 -1");
				if (ret != -1)
					break;
			}
		}
		byte temp = (byte) ret;
		PosLog.logDebug("r:" + PosUtils.bytesToHex(new byte[] { temp }));
		return (byte) ret;
	}

	/**
	 * Discards bytes until one equals 0x4d, then takes the next two as the length, high byte
	 * first, and makes only the low byte unsigned. For 0x4d 0x00 0x05 the length is 5 and len + 1
	 * = 6 more bytes are read, giving a 9-byte result that starts with the three header bytes.
	 */
	private byte[] readFrame() throws IOException {

		byte[] lens = new byte[3];
		int i = 0;

		while (i < lens.length) {
			if (getNeedQuit() == true) {

				return new byte[0];
			}
			lens[i] = readByte(inputStream);
			// Once lens[0] holds 0x4d this test stays true, so the next two reads fill lens[1] and
			// lens[2].
			if (lens[0] == 0x4d)
				i++;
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
			// An I/O error is logged and swallowed, so callers get no failure signal.
			outputStream.write(data);
			outputStream.flush();
			PosLog.logInfo("WRITE: " + PosUtils.bytesToHex(data));
		} catch (IOException e) {
			PosLog.logDebug("write IOException");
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
		return false;
	}

	/**
	 * Drops the singleton so that getInstance builds a new one; the port is not closed here.
	 */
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
		powerOff();
	}
}
