/*
 * Singleton serial transport. openConnection opens the device path at 115200 baud through
 * SerialPortHolder and starts a ReadThread that pushes each chunk it reads to the registered
 * DataListener. connect only records the path, so it must come before openConnection; while the
 * port stays open, a new path has no effect until close resets opened. close stops the reader and
 * releases the port and both streams.
 */
package com.gardazo.xpos;

import android_serialport_api.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialPortChannel extends PosTransport {

    private boolean opened = false;
    private boolean closed = true;
    private String path = "/dev/ttyS3";
	protected OutputStream outStream;
	private InputStream inStream;
	protected SerialPort serialPort;
	protected ReadThread readThread;
	private static SerialPortChannel instance;
	private int portId = 0;
	protected DataListener listener;

	/**
	 * The reader thread reads this field on every chunk, so the listener can be set before or
	 * after opening; while it is null, incoming data is dropped.
	 */
	public void setListener(DataListener listener) {
		this.listener = listener;
	}

	public interface DataListener {
		void onDataReceived(byte[] data, int size, int mPortId);// 接收来自serialport发回的数据
	}

	public static SerialPortChannel getInstance() {
		if (instance == null) {
			instance = new SerialPortChannel();
		}
		return instance;
	}

	private SerialPortChannel() {
    }

    @Override
	public boolean openConnection() {
		if (opened) return opened;
        openPort(path, 115200);
		// openPort leaves serialPort null when the node could not be opened.
		opened = serialPort != null;
        return opened;
	}

    @Override
	protected void connect(String address) {
        path = address;
	}

    @Override
    protected String getDeviceInfo() {
        return null;
    }

    @Override
    protected boolean isConnected() {
        return false;
    }

    @Override
    public byte[] read() {
        return null;
    }

    @Override
    public void write(byte[] buf) {

    }

    @Override
    public void close() {
        setNeedQuit(true);
        closed = true;
        onDestroy();
        opened = false;
    }

    @Override
    protected void destroy() {
        close();
    }

	protected void openPort(String dev , int baudrate) {
		try {
			serialPort = SerialPortHolder.openSerialPort(dev, baudrate);
			outStream = serialPort.getOutputStream();
			inStream = serialPort.getInputStream();
			readThread = new SerialPortChannel.ReadThread();
			readThread.start();
		} catch (SecurityException | IOException | InvalidParameterException ignored) {
		}
	}
	
	/**
	 * Interrupts the reader before closing the streams. The thread checks for the interrupt only
	 * between reads, so a read already waiting ends only when it returns or throws.
	 */
	protected void onDestroy() {
		if (readThread != null) {
			readThread.interrupt();
		}
		SerialPortHolder.closeSerialPort();
		serialPort = null;
		try {
			if (outStream != null) outStream.close();
		} catch (IOException e) {
		}
		try {
			if (inStream != null) inStream.close();
		} catch (IOException e) {
		}

	}

	private class ReadThread extends Thread {

		@Override
		public void run() {
			super.run();
			while(!isInterrupted()) {
				try {
					// A fresh 64-byte buffer on each pass lets a listener keep the array it
					// receives; only the first size bytes are valid.
					byte[] buffer = new byte[64];

					if (inStream == null)
						return;
					int size = inStream.read(buffer);
					if (size > 0) {
						if (listener != null) {
							listener.onDataReceived(buffer, size, portId);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

}
