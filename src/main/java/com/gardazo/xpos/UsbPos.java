/*
 * USB serial transport over the first port that UsbSerialProber finds for the device. A
 * UsbIoManager runs on a single-thread executor and hands each received chunk to onReceived, which
 * appends it to receiveBuffer and, while receiving is on, calls doTrade to parse a frame and pass
 * its fields to posService.onGetPosComm. Callers can instead poll read(), which waits for a
 * 0x4d-headed frame or, during an upgrade, for a response with an XOR check byte. write clears the
 * buffer, sends the bytes and sets isWriting from the result.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.gardazo.xpos.otg.UsbIoManager;
import com.gardazo.xpos.otg.UsbSerialPort;
import com.gardazo.xpos.otg.UsbSerialProber;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbPos extends PosTransport {

	private UsbSerialProber usbDriver;
	/**
	 * Static, so shared by every UsbPos object; null means no port is open, which parseBuffer,
	 * readBulk and readUpdateResponse treat as not connected.
	 */
	static private UsbSerialPort usbSerial = null;
	private UsbDevice usbDevice;
	static private boolean isOpen = false;
	private Object lock = new Object();
	private UsbIoManager ioManager = null;
	private static final int BUFFER_SIZE = 10240;
	private byte[] receiveBuffer = new byte[BUFFER_SIZE];
	// written by the IO manager's thread, polled by read()
	private volatile int receiveLength = 0;

	private static UsbPos instance = null;

	/**
	 * True only after the last write reported a non-negative count; readBulk returns empty at once
	 * when it is false and receiving is off, readUpdateResponse whenever it is false.
	 */
	private boolean isWriting = false;

	private UsbPos() {
	}

	public static UsbPos getInstance() {
		if (instance == null)
			instance = new UsbPos();
		return instance;
	}

	/**
	 * Forwards data to the singleton instance rather than to the enclosing object; errors from the
	 * IO thread are ignored.
	 */
	private final UsbIoManager.UsbIoListener ioListener = new UsbIoManager.UsbIoListener() {

		@Override
		public void onRunError(Exception e) {

		}

		@Override
		public void onNewData(final byte[] data) {

			instance.onReceived(data);
		}
	};

	/**
	 * Runs on the IO thread. Empty chunks and chunks that would pass 10240 bytes are dropped.
	 * While receiving is on, need-quit is cleared and doTrade runs at once, so frames are handled
	 * as they complete.
	 */
	private void onReceived(byte[] data) {
		if (null == data || data.length == 0)
			return;
		final int len = data.length;
		if (receiveLength + len > BUFFER_SIZE)
			return;

		System.arraycopy(data, 0, receiveBuffer, receiveLength, len);
		receiveLength += len;

		byte[] temp = new byte[len];
		System.arraycopy(data, 0, temp, 0, len);
		 PosLog.logDebug("MESSAGE_READ>>" + len + ", " +
		 PosUtils.bytesToHex(temp));

		if (getReceiver()) {
			setNeedQuit(false);
			this.doTrade();//call this to do
		}
	}

	/**
	 * Parse state kept between doTrade calls; doTrade resets all three after taking a frame.
	 */
	private int packetLength = 0;
	private int lastReceiveLength = 0;
	private byte[] receivedData = new byte[0];
	/**
	 * Returns null when no port is open and new byte[1] for an oversized frame or a bad header.
	 * Otherwise it returns receivedData: the completed frame doTrade has not taken yet, or empty
	 * while the frame is partial, after need-quit or an exception.
	 */
	private byte[] parseBuffer() {
		try {
			if (usbSerial == null) {
				PosLog.logDebug("mConnService is null");
				return null;
			}

			final int len = receiveLength;
			if (len > 0 && len != lastReceiveLength) {
				byte[] currentContent = new byte[len];
				System.arraycopy(receiveBuffer, 0, currentContent, 0, len);
			}
			lastReceiveLength = len;
			if (len > 3) {
				if (receiveBuffer[0] != (byte) 0x4d) {// header error, dropped
					return new byte[1];
				} else {
					int i = receiveBuffer[2];
					if (i < 0) {
						i = i + 256;
					}
					// Frame length is byte[1] * 256 + unsigned byte[2] + 4; for 4d 00 05 the frame
					// is 9 bytes, so shorter buffers stay pending and longer ones are rejected.
					packetLength = (receiveBuffer[1] * 256) + i + 4;
					if (packetLength == len) {// read complete
						receivedData = new byte[len];
						System.arraycopy(receiveBuffer, 0, receivedData, 0,
								len);
					} else if (packetLength < len) { // illegal data
						return new byte[1];
					}
				}
			}

			if (getNeedQuit()) {
				PosLog.logTagError("[VPosBluetooth_2mode--]read >> isNeedQuit");
				receivedData = new byte[0];
			}

		} catch (Exception e) {
			receivedData = new byte[0];
			e.printStackTrace();
		}
		return receivedData;
	}

	/**
	 * The sentinel from parseBuffer picks the branch: null clears the buffer, empty leaves a
	 * partial frame for the next chunk, one byte discards bad data. A full frame is copied out
	 * before the buffer and parse state are reset, so the next frame starts at index 0.
	 */
	public void doTrade() {
		byte[] b = this.parseBuffer();
		if (b == null) {
			PosLog.logDebug("没有连接");
			
			onReceiveFinished();
			return;
		} else if (b.length == 0) {// frame not complete yet, its bytes stay
			PosLog.logDebug("b.length == 0");
			return;
		} else if (b.length == 1) {
			PosLog.logDebug("b.length ==1");
			onReceiveFinished();
			return;
		}
		// Receiving is switched off while this frame is handled and turned back on after the
		// callback, or when the frame does not parse.
		setReceiver2(false);
		PosLog.logFailure("doTrade()setReceiver(false);");
		packetLength = 0;
		lastReceiveLength = 0;
		receivedData = new byte[0];
		onReceiveFinished();
		 ResponseFrame rf = parseResponse(b);
		 if(rf == null){
			 setReceiver2(true);
			 return;
		 }
		if (rf.isEmpty()) {
			setReceiver2(true);
			return;
		}
		// Fields start at offset 2: a mode byte, a length byte with that many amount bytes, then a
		// length byte with that many id bytes shown as hex. With an amount length of 3 and an id
		// length of 2, index moves 2, 3, 4, 7, 8 and the id ends at 10.
		int index = 2;
		int mod = PosUtils.bytesToInt(rf.slice(index, 1));
		index += 1;
		int amountlen = PosUtils.bytesToInt(rf.slice(index, 1));
		index += 1;
		 String amount = new String(rf.slice(index, amountlen));
		index += amountlen;
		int lenPosid = PosUtils.bytesToInt(rf.slice(index, 1));
		 index += 1;
		 String posid = PosUtils.bytesToHex(rf.slice(index, lenPosid));

		PosLog.logDebug("mod:"+mod);
		if (posService != null) {
			posService.onGetPosComm(mod, amount, posid);
		}
		PosLog.logDebug("MESSAGE_READ:" +
                 PosUtils.bytesToHex(b));
		setReceiver2(true);
	}

	/**
	 * Polls until a 0x4d-headed frame is complete and returns a copy, without clearing the buffer.
	 * A wrong header, too many bytes, a closed port or need-quit give an empty array.
	 */
	private byte[] readBulk() {
		byte[] b = new byte[0];
		int lastLen = 0;
		int len = 0;
		int frameLen = 0;

		try {
			if (!getReceiver() && !isWriting) {
				return b;
			}
			while (true) {
				if (usbSerial == null) {
					PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
					b = new byte[0];
					return b;
				}

				len = receiveLength;
				if (len > 0 && len != lastLen) {
					byte[] currentContent = new byte[len];
					//这是一个截取缓存有效数据的方法
					System.arraycopy( receiveBuffer, 0, currentContent, 0, len);
				}
				lastLen = len;

				if (len > 3) {
					if (receiveBuffer[0] != (byte) 0x4d) {
						break;
					} else {
						int i = receiveBuffer[2];
						if (i < 0) {
							i = i + 256;
						}
						frameLen = (receiveBuffer[1] * 256) + i + 4;
						if (frameLen == len) { // read complete
							b = new byte[len];
							System.arraycopy(receiveBuffer, 0, b, 0, len);
							break;
						} else if (frameLen<len) { // illegal data
							break;
						}
					}
				}

				if (getNeedQuit()) {
					PosLog.logTagError("[VPosBluetooth_2mode--]read >> isNeedQuit");
					b = new byte[0];
					return b;
				}
			}
		} catch (Exception e) {
			b = new byte[0];
			e.printStackTrace();
		}

		PosLog.logTagError("Read:" + PosUtils.bytesToHex(b));
		return b;
	}

	/**
	 * Used while upgrading. Waits for at least 6 bytes, checks the header, takes the body length
	 * from bytes 4 and 5, then waits for exactly 12 + len bytes; a length of 20 means 32 bytes. A
	 * wrong header, need-quit, a closed port or a check-byte mismatch give an empty array.
	 */
	private byte[] readUpdateResponse() {
		byte[] b = new byte[0];
		try {

			if (isWriting) {

				byte vlen[] = new byte[2];
				int len = 0;
				while (true) {
					if (usbSerial == null) {
						PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
						b = new byte[0];
						return b;
					}

					if (getNeedQuit()) {
						return new byte[0];
					}

					if (receiveLength >= 6) {

						if (this.receiveBuffer[0] != 0x44) {//固定规定为A500的“D”
							PosLog.logDebug("head[0] != 'D'");
							return new byte[0];
						}

						if (this.receiveBuffer[1] != 0x50) {//固定规定为A500的“P"
							PosLog.logDebug("head[1] != 'P'");
							return new byte[0];
						}
						int position = 4;//this is datalenth
						for (int i = 0; i < vlen.length; i++) {

							if (getNeedQuit()) {
								PosLog.logDebug("超时超时超时超时超时6");
								return new byte[0];
							}

							vlen[i] = this.receiveBuffer[position++];
						}
						len = PosUtils.bytesToInt(vlen);
					}

					// Keeps polling until the count equals 12 + len, or until need-quit or a
					// closed port ends the loop.
					if(receiveLength < 13 && len != 0){
						continue;
					}
					if (receiveLength != 12 + len) {
						continue;
					}

					b = new byte[12 + len];
					System.arraycopy(this.receiveBuffer, 0, b, 0, 12 + len);
					PosLog.logDebug("Read: " + PosUtils.bytesToHex(b));

					// byte 11 holds the XOR checksum of all other bytes
					byte check = 0;
					for (int i = 0; i < b.length; i++) {
						if (i != 11) {
							check ^= b[i];
						}
					}
					PosLog.logDebug("crc: " + check + ", check: " + b[11]);
					if (check != b[11]) {
						PosLog.logDebug("-------crc error------------- " + check);
						return new byte[0];
					}
					break;

				}
			} else {
				PosLog.logDebug("Read:!isWrite");
			}
		} catch (Exception e) {
			PosLog.logFailure("Read:" + e.toString());
			b = new byte[0];
			e.printStackTrace();
		}
		return b;
	}

	@Override
	protected void connect(String address) {
	}

	/**
	 * Closes any open port before switching devices; null is stored without closing, and
	 * openConnection then returns false.
	 */
	protected void setUsbDevice(UsbDevice usbDevice) {
		if (usbDevice != null)
			close();
		this.usbDevice = usbDevice;
	}

	@Override
	protected String getDeviceInfo() {
		return null;
	}

	@Override
	protected boolean isConnected() {
		return isOpen;
	}

	@Override
	protected void destroy() {
		disconnectUsb();
	}

	/**
	 * Returns true at once when already open. A port is probed only when none is held. If
	 * openDevice returns null, false is returned. An IOException while opening closes and forgets
	 * the port so the next call probes again. The IO manager is restarted before isOpen becomes
	 * true.
	 */
	@Override
	public boolean openConnection() {

		if (isOpen) {
			return isOpen;
		}
		isOpening = true;
		if (this.usbDevice == null) {
			isOpening = false;
			isOpen = false;
			return false;
		}
		if (usbSerial == null) {
			this.usbDriver = new UsbSerialProber(usbDevice);
			this.usbSerial = usbDriver.getPorts().get(0);
		}
		UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
		UsbDeviceConnection connection = usbManager.openDevice(usbSerial.getDriver().getDevice());
		if (connection == null) {
			return false;
		}

		try {
			usbSerial.open(connection);
			usbSerial.setParameters(115200, 8, 1, 0);
		} catch (IOException e) {
			PosLog.logTagError("OTG USB OPEN EXC e: " + e.getMessage());
			if (usbSerial != null) {
				try {
					usbSerial.close();

				} catch (IOException e2) {
				}
				usbSerial = null;
			}
			return false;
		}

		restartIo();
		isOpen = true;
		return true;
	}

	/**
	 * Single-threaded, so each submitted UsbIoManager runs only after the previous one has
	 * returned.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private boolean isOpening = false;

	/**
	 * Stops the IO manager, closes the port ignoring IOException and clears usbSerial so the next
	 * openConnection probes the device again.
	 */
	private void disconnectUsb() {
		if (usbSerial == null) {
			isOpen = false;
			return;
		}

		try {
			stopIoManager();
			this.usbSerial.close();
		} catch (IOException e) {
		}
		usbSerial = null;
		isOpen = false;
	}

	private void stopIoManager() {
		if (ioManager != null) {
			try {
				ioManager.stop();
			} catch (Exception e) {
			}
			ioManager = null;
		}
	}

	private void startIoManager() {
		if (usbSerial != null) {
			PosLog.logTagError("Starting io manager ..");
			ioManager = new UsbIoManager(usbSerial, ioListener);
			executor.submit(ioManager);
		}
	}

	private void restartIo() {
		stopIoManager();
		startIoManager();
	}

	/**
	 * Need-quit is set first so polling loops exit; the IO manager is stopped even when the port
	 * is not open.
	 */
	@Override
	public void close() {
		PosLog.logTagError("[VPosOTG] close()");
		setNeedQuit(true);
		stopIoManager();
		if (isOpen) {
			synchronized (lock) {
				disconnectUsb();
				isOpen = false;
			}
		}
	}

	/**
	 * Uses the upgrade response format while getUpgrading() is true, otherwise the 0x4d frame
	 * format; any exception becomes an empty array.
	 */
	@Override
	public byte[] read() {
		byte[] b;
		try {
			if (getUpgrading()) {
				PosLog.logDebug("Read:readUpdateResponse");
				b = readUpdateResponse();
			} else {
				b = readBulk();
			}
		} catch (Exception e) {
			b = new byte[0];
		}
		return b;
	}

	/**
	 * Calls setReceiver2(false) before sending; writeString turns the bytes into hex text and back
	 * before they reach the port.
	 */
	@Override
	public void write(byte[] msgArr) {
		this.setReceiver2(false);
		this.setWriteMode(false);
		PosLog.logFailure("Write:" + PosUtils.bytesToHex(msgArr));
		writeString(PosUtils.bytesToHex(msgArr));
		this.setWriteMode(true);
	}

	/**
	 * Resets the buffer for the next reply: length to zero and the header and length bytes
	 * cleared.
	 */
	@Override
	protected void onReceiveFinished() {
		receiveLength = 0;
		for (int i = 0; i < 4; i++) {
			receiveBuffer[i] = 0x00;
		}
	}

	/**
	 * Clears the buffer first so the reply starts at index 0, and passes 5000 as the port write
	 * timeout. isWriting ends true only for a non-negative result; it stays false with no port or
	 * on an exception.
	 */
	private void writeString(String out) {
		onReceiveFinished();
		isWriting = false;
		try {
			if (usbSerial != null) {
				int i = usbSerial.write(PosUtils.hexToBytes(out), 5000);
				
				if(i<0){
					isWriting = false;
				}else{
					isWriting = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.isWriting = false;
		}
	}

}
