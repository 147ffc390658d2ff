/*
 * Stand-in (not the product's own code): the handheld's native library (module power, serial node,
 * infrared, ISO14443B module).
 */
package com.rscja.deviceapi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Stand-in for the handheld's native library (not the product): the calls the product makes,
 * done in Java over the node DeviceConfig names, where a stand-in module answers. UHFInit/UHFFree
 * power the module port; spOpen opens the node as a file; the infrared calls move bytes over the
 * node; the ISO14443B calls send the card module a frame [op, length, data] (op 1 reset, 2 APDU)
 * and hand back its reply [status, length, payload].
 */
public class DeviceAPI {

	private static final int[] BAUDRATES = { 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200 };
	private static final long FIRST_BYTE_MS = 2000, NEXT_BYTE_MS = 50;

	private static final DeviceAPI instance = new DeviceAPI();

	public FileDescriptor mFd;

	private RandomAccessFile serialPort;
	private boolean modulePowered;
	private RandomAccessFile infraredPort;
	private InputStream infraredIn;

	public static DeviceAPI getInstance() {
		return instance;
	}

	public synchronized int UHFInit(int port) {
		modulePowered = true;
		return 0;
	}

	public synchronized int UHFFree(int port) {
		if (!modulePowered) {
			return -1;
		}
		modulePowered = false;
		return 0;
	}

	public synchronized FileDescriptor spOpen(String path, int openMode, int flags) {
		try {
			serialPort = openNode(path);
			return serialPort.getFD();
		} catch (IOException e) {
			return null;
		}
	}

	public synchronized void spClose() {
		try {
			if (serialPort != null) {
				serialPort.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		serialPort = null;
		mFd = null;
	}

	/** 1 when the port is open at the given rate; -1 for a rate the UART lacks, -2 if the node won't open. */
	public synchronized int Infrared_Open(int port, int mode, int baudrate) {
		if (Arrays.stream(BAUDRATES).noneMatch(b -> b == baudrate)) {
			return -1;
		}
		Infrared_Close(port);
		try {
			infraredPort = openNode(DeviceConfig.getDevicePath());
			infraredIn = new FileInputStream(infraredPort.getFD());
			return 1;
		} catch (IOException e) {
			return -2;
		}
	}

	/** 1 when an open port was closed, else 0. */
	public synchronized int Infrared_Close(int port) {
		if (infraredPort == null) {
			return 0;
		}
		try {
			infraredPort.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		infraredPort = null;
		infraredIn = null;
		return 1;
	}

	/** 0 when all bytes went out, else -1. */
	public synchronized int infrared_write(byte[] data, int length) {
		try {
			if (infraredPort == null) {
				return -1;
			}
			infraredPort.write(data, 0, length);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** What the peer sent, or null when nothing came. */
	public byte[] infrared_read() {
		InputStream in = infraredIn;
		try {
			return in == null ? null : readReply(in);
		} catch (IOException e) {
			return null;
		}
	}

	public char[] ISO14443B_cpu_reset() {
		return cardModule(1, new char[0], 0);
	}

	public char[] ISO14443B_cpu_command(char[] cmd, int length) {
		return cardModule(2, cmd, length);
	}

	/** Sends the card module one frame and returns its reply; null when unpowered or silent. */
	private synchronized char[] cardModule(int op, char[] data, int length) {
		if (!modulePowered) {
			return null;
		}
		try (RandomAccessFile node = openNode(DeviceConfig.getDevicePath())) {
			byte[] frame = new byte[length + 2];
			frame[0] = (byte) op;
			frame[1] = (byte) length;
			for (int i = 0; i < length; i++) {
				frame[2 + i] = (byte) data[i];
			}
			node.write(frame);
			byte[] reply = readReply(new FileInputStream(node.getFD()));
			if (reply == null) {
				return null;
			}
			char[] out = new char[reply.length];
			for (int i = 0; i < reply.length; i++) {
				out[i] = (char) (reply[i] & 0xFF);
			}
			return out;
		} catch (IOException e) {
			return null;
		}
	}

	/** Opens an existing node for reading and writing (the open mode is not looked at). */
	private static RandomAccessFile openNode(String path) throws IOException {
		if (path == null || !new File(path).exists()) {
			throw new FileNotFoundException(path);
		}
		return new RandomAccessFile(path, "rw");
	}

	/** Waits for a first byte, then takes bytes until the line is quiet. */
	private static byte[] readReply(InputStream in) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		long deadline = System.currentTimeMillis() + FIRST_BYTE_MS;
		while (System.currentTimeMillis() < deadline) {
			int n = in.available();
			if (n > 0) {
				byte[] buffer = new byte[n];
				reply.write(buffer, 0, in.read(buffer));
				deadline = System.currentTimeMillis() + NEXT_BYTE_MS;
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		return reply.size() == 0 ? null : reply.toByteArray();
	}
}
