/*
 * Keeps the controller's Bluetooth state. It runs classic discovery and LE scanning with
 * name-prefix filtering, connects over an RFCOMM socket or a GATT link, tears either one down, and
 * tracks one command waiting for its reply. Scans report a fresh copy of the whole device list
 * each time a new match appears. A link that comes up calls controller.connect, and one that fails
 * reports FAIL_TO_START_BT and resets the connection mode. GATT notifications are written into a
 * pipe whose reading end the controller gets through getInputStream. Device, socket and
 * characteristic UUID are static; the pending command id is guarded by the instance lock.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth links (classic and low energy) of the controller, the command waiting for its
 * reply on them, and the BER-TLV decoder the controller uses.
 */
final class BluetoothManager {

	enum NotifyID {
		NotifyOnBTv2Disconnected,
		NotifyOnBTv4Disconnected
	}

	/** The serial port profile, which classic readers offer over RFCOMM. */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** The descriptor that turns a characteristic's notifications on. */
	private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	/**
	 * These are static, so all instances share them. The connect paths set them; disconnectBTv2
	 * clears only the socket.
	 */
	static BluetoothDevice connectedDevice;
	static BluetoothSocket connectedSocket;
	static UUID characteristicUuid;

	/**
	 * True while a session runs. A GATT drop at that time is treated as the reader going away
	 * instead of a failed connect.
	 */
	boolean readerActive = false;
	BluetoothGatt gatt;
	BluetoothGattCharacteristic writeCharacteristic;

	private final Context context;
	private final BBDeviceController controller;
	/**
	 * Scan timeouts and the GATT disconnect report run on the main looper through this handler.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PipedInputStream inputStream;
	private PipedOutputStream notificationPipe;
	/**
	 * -1 means no command is waiting for a reply.
	 */
	private int pendingCommandId = -1;
	/**
	 * Both scans use this field, so starting either scan replaces the prefixes the other one uses.
	 */
	private String[] deviceNamePrefixes;
	private final List<BluetoothDevice> btv2Devices = new ArrayList<BluetoothDevice>();
	private final List<BluetoothDevice> btv4Devices = new ArrayList<BluetoothDevice>();
	private boolean btv2Scanning = false;
	private boolean btv4Scanning = false;

	/**
	 * Classic discovery: each device found, and the end of a discovery round, which Android
	 * closes after about 12 seconds; the scan goes on until its timeout or stop.
	 */
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When a discovery round ends, discovery is started again, so the classic scan goes on
			// until stopBTv2Scan unregisters this receiver.
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				BluetoothAdapter.getDefaultAdapter().startDiscovery();
			} else if (found(btv2Devices, (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
				// A copy is handed over, so later finds do not change the list the controller
				// holds.
				controller.notifyBt2ScanResults(new ArrayList<BluetoothDevice>(btv2Devices));
			}
		}
	};

	private final ScanCallback leScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			if (found(btv4Devices, result.getDevice())) {
				controller.notifyBt4ScanResults(new ArrayList<BluetoothDevice>(btv4Devices));
			}
		}
	};

	/** Only the classic scan reports its timeout, so one startBTScan gets one onBTScanTimeout. */
	private final Runnable btv2ScanTimeout = new Runnable() {
		@Override
		public void run() {
			stopBTv2Scan();
			controller.notifyBt2ScanTimeout();
		}
	};

	private final Runnable btv4ScanTimeout = new Runnable() {
		@Override
		public void run() {
			stopBTv4Scan();
		}
	};

	/**
	 * The reader's GATT link: once it is up, its services are looked up; the first characteristic
	 * that takes writes carries the commands, and every one that notifies feeds the input pipe.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
			// Callbacks from any link other than the current one are ignored. This covers a link
			// that was replaced, or one that disconnectBTv4 or a failed lookup already cleared.
			if (link != gatt) {
				return;
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Service discovery is started at once, and its result arrives in
				// onServicesDiscovered.
				link.discoverServices();
			} else if (readerActive) {
				// A drop during a session is passed to controller.disconnectBT on the main looper,
				// instead of on the thread that delivers GATT callbacks.
				handler.post(new Runnable() {
					@Override
					public void run() {
						controller.disconnectBT();
					}
				});
			} else {
				// Any other state before a session, such as the link going down while it connects,
				// counts as a failed connect.
				failed("GATT connection state " + newState + ", status " + status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt link, int status) {
			BluetoothGattCharacteristic writable = null;
			for (BluetoothGattService service : link.getServices()) {
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					int properties = characteristic.getProperties();
					// Only the first writable characteristic across all services is kept, and both
					// write with and without response qualify.
					if (writable == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
						writable = characteristic;
					}
					// Every notifying characteristic is enabled, locally and, where it has one,
					// through its client configuration descriptor. All of them then feed the same
					// pipe.
					if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						link.setCharacteristicNotification(characteristic, true);
						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION);
						if (descriptor != null) {
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							link.writeDescriptor(descriptor);
						}
					}
				}
			}
			// Without a writable characteristic no command can be sent. gatt is cleared before
			// close, so any later callback from this link is ignored.
			if (writable == null) {
				gatt = null;
				link.close();
				failed("The reader has no write characteristic");
				return;
			}
			// Each connection gets a new pipe. onCharacteristicChanged writes into
			// notificationPipe, and the controller reads the other end through getInputStream.
			PipedInputStream pipe = new PipedInputStream();
			try {
				notificationPipe = new PipedOutputStream(pipe);
			} catch (IOException e) {
				// a new pipe is never connected already
			}
			connectBTv4Gatt(link, writable, pipe, null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt link, BluetoothGattCharacteristic characteristic) {
			try {
				// A PipedOutputStream write blocks while the reading end's buffer is full, and it
				// throws once the pipe is closed or its reader is gone. In that case the bytes are
				// only logged.
				notificationPipe.write(characteristic.getValue());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	BluetoothManager(Context context, BBDeviceController controller) {
		this.context = context;
		this.controller = controller;
	}

	/**
	 * Scans until the timeout (seconds; 0 for none) or stopBTv2Scan, reporting the whole list each
	 * time a device named with one of the prefixes (any name when there are none) turns up.
	 */
	void scanBTv2(String[] deviceNamePrefixes, int scanTimeout) {
		// The receiver is registered before discovery starts, so no early ACTION_FOUND is missed.
		this.deviceNamePrefixes = deviceNamePrefixes;
		btv2Devices.clear();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(discoveryReceiver, filter);
		// The flag is set before startDiscovery, so that on failure stopBTv2Scan really
		// unregisters the receiver.
		btv2Scanning = true;
		if (!BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
			stopBTv2Scan();
			controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "Bluetooth discovery did not start");
		} else if (scanTimeout > 0) {
			// The timeout is converted to milliseconds as a long, so 15 gives 15000 ms. A timeout
			// of 0 or less posts nothing, and the scan runs until stopped.
			handler.postDelayed(btv2ScanTimeout, scanTimeout * 1000L);
		}
	}

	void scanBTv4(String[] deviceNamePrefixes, int scanTimeout) {
		this.deviceNamePrefixes = deviceNamePrefixes;
		btv4Devices.clear();
		// There is no LE scanner while Bluetooth is off.
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		if (scanner == null) {
			controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "Bluetooth is off");
			return;
		}
		// The flag is set only after startScan, so stopBTv4Scan never stops a scan that was not
		// started.
		scanner.startScan(leScanCallback);
		btv4Scanning = true;
		if (scanTimeout > 0) {
			handler.postDelayed(btv4ScanTimeout, scanTimeout * 1000L);
		}
	}

	/** Safe to call when no scan runs. */
	void stopBTv2Scan() {
		// Removing the timeout first keeps a pending one from firing after an explicit stop. The
		// flag guards against unregistering the receiver twice, which Android rejects with an
		// exception.
		handler.removeCallbacks(btv2ScanTimeout);
		if (btv2Scanning) {
			btv2Scanning = false;
			context.unregisterReceiver(discoveryReceiver);
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		}
	}

	void stopBTv4Scan() {
		handler.removeCallbacks(btv4ScanTimeout);
		// The scanner is looked up again because it is null once Bluetooth is off. In that case
		// only the flag is cleared.
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		if (btv4Scanning && scanner != null) {
			scanner.stopScan(leScanCallback);
		}
		btv4Scanning = false;
	}

	/** Adds a device named with one of the prefixes, once; true when it was added. */
	private boolean found(List<BluetoothDevice> devices, BluetoothDevice device) {
		// Unnamed devices are skipped because the prefix test needs a name. contains relies on
		// BluetoothDevice equality, which compares addresses, so each device is listed once.
		String name = device.getName();
		if (name == null || devices.contains(device)) {
			return false;
		}
		// With no prefixes, every named device matches. With prefixes {"AB", "CD"}, a device named
		// CD-7 fails on AB, matches on CD, and the loop stops there.
		boolean named = deviceNamePrefixes == null || deviceNamePrefixes.length == 0;
		for (int i = 0; !named && i < deviceNamePrefixes.length; i++) {
			named = name.startsWith(deviceNamePrefixes[i]);
		}
		// List.add returns true, so the result is true exactly when the name matched.
		return named && devices.add(device);
	}

	/**
	 * The device the classic scan found under the name of this LE one: a dual-mode reader shows
	 * up in both scans, under two addresses.
	 */
	BluetoothDevice findBTv2Device(BluetoothDevice device) {
		// Matching is by name only. The first classic device with the same name is returned, or
		// null when none matches or the classic scan found nothing.
		for (BluetoothDevice classic : btv2Devices) {
			if (classic.getName().equals(device.getName())) {
				return classic;
			}
		}
		return null;
	}

	void connectBTv2(BluetoothDevice device) {
		try {
			// Creating the socket can already throw here, before any thread starts; that is
			// reported the same way as a failed connect.
			connectBTv2Socket(device, device.createRfcommSocketToServiceRecord(SERIAL_PORT));
		} catch (IOException e) {
			failed(e.getMessage());
		}
	}

	/**
	 * Connects the socket (unless it is already) on a thread of its own, as connect blocks, then
	 * has the controller start its session over it.
	 */
	void connectBTv2Socket(final BluetoothDevice device, final BluetoothSocket socket) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A socket that is already connected is used as it is.
					if (!socket.isConnected()) {
						socket.connect();
					}
				} catch (IOException e) {
					// A socket that failed to connect is closed before the failure is reported,
					// and no session state is set.
					close(socket);
					failed(e.getMessage());
					return;
				}
				// Session state is set only after a successful connect. controller.connect runs on
				// this worker thread, not on the main looper.
				connectedDevice = device;
				connectedSocket = socket;
				readerActive = true;
				controller.connect();
			}
		}).start();
	}

	/**
	 * Opens the reader's GATT link; onServicesDiscovered goes on from there.
	 */
	void connectBTv4(BluetoothDevice device) {
		// Passing false for autoConnect asks for a direct connection. The returned link is stored
		// so gattCallback can tell its callbacks from those of other links.
		gatt = device.connectGatt(context, false, gattCallback);
	}

	/**
	 * Starts the session over a GATT link that is up, its write characteristic, and the pipe its
	 * notifications arrive on.
	 */
	void connectBTv4Gatt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipedInputStream inputStream, Object lock) {
		// All link fields are set and readerActive is raised before controller.connect, so the
		// session starts with the link in place.
		this.gatt = gatt;
		writeCharacteristic = characteristic;
		this.inputStream = inputStream;
		characteristicUuid = characteristic.getUuid();
		connectedDevice = gatt.getDevice();
		readerActive = true;
		controller.connect();
	}

	void disconnectBTv2(NotifyID notifyId) {
		// The socket is closed and forgotten. Which disconnect the controller hears depends only
		// on notifyId, so a classic link can be reported as a BTv4 disconnect.
		readerActive = false;
		close(connectedSocket);
		connectedSocket = null;
		if (notifyId == NotifyID.NotifyOnBTv2Disconnected) {
			controller.notifyBt2Disconnected();
		} else {
			controller.notifyBt4Disconnected();
		}
	}

	void disconnectBTv4() {
		// readerActive is cleared and gatt is nulled before disconnect. The state change that
		// disconnect causes is then ignored in gattCallback instead of being reported again.
		readerActive = false;
		BluetoothGatt link = gatt;
		gatt = null;
		if (link != null) {
			link.disconnect();
			link.close();
		}
		// Closing the writing end lets reads on getInputStream end once the buffered bytes are
		// used up.
		close(notificationPipe);
		notificationPipe = null;
		controller.notifyBt4Disconnected();
	}

	/** A connect that did not come up leaves no mode behind. */
	private void failed(String message) {
		// The connection mode is a static setting on BBDeviceController, so this resets it for the
		// class as a whole.
		BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
		controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, message);
	}

	/**
	 * Null is accepted, and a failed close is only logged, so teardown goes on.
	 */
	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void stopReader() {
		// Only the flag is cleared and the link stays open. A GATT drop after this counts as a
		// failed connect.
		readerActive = false;
	}

	PipedInputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Refused (false) while another command still waits for its reply.
	 */
	synchronized boolean sendCommand(Command command) {
		// One command at a time: its id is claimed here and stays taken until completeCommand sees
		// a reply with that id or clearPendingCommand runs. Nothing is written to the link here.
		if (pendingCommandId != -1) {
			return false;
		}
		pendingCommandId = command.getCommandId();
		return true;
	}

	synchronized void onAcknowledged() {
	}

	synchronized int getPendingCommandId() {
		return pendingCommandId;
	}

	synchronized void completeCommand(PacketVariant packetVariant) {
		// A reply for a different command leaves the pending one waiting.
		if (packetVariant.getCommandId() == pendingCommandId) {
			pendingCommandId = -1;
		}
	}

	synchronized void clearPendingCommand() {
		pendingCommandId = -1;
	}

	/**
	 * BER-TLV as hex strings: tags of one or more bytes, lengths in the short form or as 81 xx /
	 * 82 xx xx.
	 */
	static final class TlvDecoder {

		private TlvDecoder() {
		}

		/**
		 * The end of the tag that starts at index i, or -1 when it is cut short. A first byte with
		 * all five low bits set is followed by more bytes, each with bit 8 set but the last.
		 */
		static int tagEnd(String hex, int i) {
			// Each tag byte takes two hex digits. For example, in 9F26 the first byte 9F has its
			// low five bits set, so 26 is read next. Its bit 8 is clear, so the tag ends at index
			// 4, while a tag 5A ends at index 2. parseInt throws on non-hex text, which decode
			// rules out beforehand.
			if (i + 2 > hex.length()) {
				return -1;
			}
			boolean more = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F;
			i += 2;
			while (more) {
				if (i + 2 > hex.length()) {
					return -1;
				}
				more = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x80) != 0;
				i += 2;
			}
			return i;
		}

		/**
		 * The length field for a value of this many bytes, such as "06", "8180" or "820100".
		 */
		static String encodeLength(int length) {
			// The length is written as one byte below 128, after 81 below 256, and as two bytes
			// after 82 otherwise. So 150 gives 8196 and 400 gives 820190. Lengths must be below
			// 65536 to fit in the two bytes.
			if (length < 0x80) {
				return CommandCodec.encodeByte((byte) length);
			} else if (length < 0x100) {
				return "81" + CommandCodec.encodeByte((byte) length);
			}
			return "82" + CommandCodec.encodeByte((byte) (length >> 8)) + CommandCodec.encodeByte((byte) length);
		}

		/**
		 * Tag to value, both upper-case hex. Input that is not hex, or not whole TLV elements to
		 * its end, gives an empty table.
		 */
		static Hashtable<String, String> decode(String tlv) {
			Hashtable<String, String> result = new Hashtable<String, String>();
			// Null, odd-length and non-hex input give an empty table before any parsing, so
			// parseInt never meets non-hex text below.
			if (tlv == null || tlv.length() % 2 != 0 || !TlvUtil.isHex(tlv)) {
				return result;
			}
			int i = 0;
			while (i < tlv.length()) {
				int tagEnd = tagEnd(tlv, i);
				// A tag that is cut short, or no room left for the length byte, drops everything
				// decoded so far rather than returning part of it.
				if (tagEnd < 0 || tagEnd + 2 > tlv.length()) {
					return new Hashtable<String, String>();
				}
				int length = Integer.parseInt(tlv.substring(tagEnd, tagEnd + 2), 16);
				int valueStart = tagEnd + 2;
				// 81 and 82 mean the length follows in one or two bytes, so valueStart skips 2 or
				// 4 more digits. For 82 01 00 the length is 256, and the value starts 6 digits
				// after the tag.
				if (length == 0x81 || length == 0x82) {
					valueStart += 2 * (length - 0x80);
					if (valueStart > tlv.length()) {
						return new Hashtable<String, String>();
					}
					length = Integer.parseInt(tlv.substring(tagEnd + 2, valueStart), 16);
				} else if (length > 0x7F) {
					return new Hashtable<String, String>();
				}
				// Lengths count bytes, so the value spans twice as many hex digits. A tag 5A with
				// length 08 takes the 16 digits after the length.
				int valueEnd = valueStart + 2 * length;
				if (valueEnd > tlv.length()) {
					return new Hashtable<String, String>();
				}
				// A repeated tag keeps only its last value because put replaces the earlier one.
				// Tags and values are upper-cased, so lookups must use upper-case keys.
				result.put(tlv.substring(i, tagEnd).toUpperCase(), tlv.substring(valueStart, valueEnd).toUpperCase());
				i = valueEnd;
			}
			return result;
		}
	}
}
