package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bb03z.AudioController;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.BleController;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.Hashtable;
import java.util.List;

public class BBDeviceController {

	public enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB,
	}

	public enum TransactionType {
		GOODS,
		SERVICES,
		CASHBACK,
		INQUIRY,
		TRANSFER,
		PAYMENT,
		REFUND,
		VOID,
		REVERSAL,
	}

	public enum BatteryStatus {
		LOW,
		CRITICALLY_LOW;
	}

	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED,
		INVALID_SESSION,
		INVALID_VENDOR_TOKEN,
		SESSION_NOT_INITIALIZED,
	}

	protected static final byte[] headerBytes = new byte[] { (byte) 0xcc, (byte) 0x6d, (byte) 0x61, (byte) 0x1d };

	protected static final Hashtable<String, Integer> currencyCodes = new Hashtable<String, Integer>();

	protected static boolean debugMode = false;
	protected static BBDeviceController instance;
	protected static BBDeviceControllerListener listener;
	private String deviceId = "";
	private String pendingData = "";
	private boolean cancelRequested = false;
	private static boolean isOtaEnabled = false;

	protected static boolean amountInputEnabled;
	private static Context appContext;
	/**
	 * Bound to the main looper, so every listener callback and connect() setup runs on the UI
	 * thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	protected static BleController activeConnection = null;
	private static BluetoothManager bluetoothManager;
	private static AudioController audioController = null;
	protected static boolean sessionActive = false;
	private static ConnectionModeInternal connectionMode;
	private static boolean audioPending = false;
	private static boolean amountPending = false;
	private static SessionManager commandQueue;
	protected static byte commandPrefix;
	protected static boolean autoConnect = false;
	private static String amount = "0";
	private static String cashbackAmount = "0";
	private static String currencyCode = "";
	private static TransactionType transactionType = null;
	private static byte[] capkBytes;
	private static byte[] dataBytes;
	private static CurrencyCharacter[] currencyCharacters = null;
	protected static boolean forceOnlineEnabled = false;
	/**
	 * Shared by sendFirmwareChunk and sendUpdateChunk; it counts chunks already sent.
	 */
	private static int chunkIndex = 0;

	/**
	 * activeConnection is nulled at once; the new controller is built on the main thread.
	 */
	protected final void connect() {
		activeConnection = null;
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// The Bluetooth 2 reader is marked inactive before its socket is handed to the new
			// controller.
			bluetoothManager.readerActive = false;
		}

		mainHandler.post(new Runnable() {
			@SuppressLint("NewApi")
			public final void run() {
				if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
					activeConnection = new BleController(appContext, new ControllerCallbackForwarder(instance));
					bluetoothManager.stopReader();
					activeConnection.startBluetooth2(BluetoothManager.connectedDevice, BluetoothManager.connectedSocket);
					sessionActive = true;
				} else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
					activeConnection = new BleController(appContext, new ControllerCallbackForwarder(instance));
					PipedInputStream pipedInputStream = bluetoothManager.getInputStream();
					// Without an input stream, the BLE controller is created but not started, and
					// sessionActive is left unchanged.
					if (pipedInputStream != null) {
						activeConnection.startBluetooth4(bluetoothManager.gatt, bluetoothManager.writeCharacteristic, pipedInputStream, BluetoothManager.characteristicUuid);
						sessionActive = true;
					}
				} else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
					sessionActive = true;
					activeConnection = new BleController(appContext, new ControllerCallbackForwarder(instance));
					activeConnection.startSerial();
				} else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
					sessionActive = true;
					activeConnection = new BleController(appContext, new ControllerCallbackForwarder(instance));
					activeConnection.startUsb();
				} else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
					sessionActive = true;
					activeConnection = new BleController(appContext, new ControllerCallbackForwarder(instance));
					activeConnection.startAudio();
					activeConnection
							.setCancelRequested(cancelRequested);
				}
			}
		});
	}

	/**
	 * Stops the link by its own type, then releases it. Does nothing when there is no connection.
	 */
	protected static void disconnect() {
		if (activeConnection != null) {
			if (activeConnection.getConnectionType() == BleController.ConnectionType.AUDIO) {
				activeConnection.stopAudio();
			} else if (activeConnection.getConnectionType() == BleController.ConnectionType.USB) {
				activeConnection.stopUsb();
			} else if (activeConnection.getConnectionType() == BleController.ConnectionType.BLUETOOTH_2) {
				activeConnection.stopBluetooth2();
			} else if (activeConnection.getConnectionType() == BleController.ConnectionType.BLUETOOTH_4) {
				activeConnection.stopBluetooth4();
			} else if (activeConnection.getConnectionType() == BleController.ConnectionType.SERIAL) {
				activeConnection.stopSerial();
			}
			activeConnection.release();
			activeConnection = null;
		}
	}

	private void resetSession2() {
		deviceId = "";
		pendingData = "";
		CommandPacket.sessionEnabled = false;
		CommandPacket.sessionKey = null;
	}

	protected final String getDeviceId() {
		return deviceId;
	}

	protected final String getSessionData() {
		return pendingData;
	}

	/**
	 * Storing session data also turns on CommandPacket session use, with the key decoded from the
	 * same string. resetSession2 turns both off again.
	 */
	protected final void setSessionData(String data) {
		pendingData = data;
		CommandPacket.sessionEnabled = true;
		CommandPacket.sessionKey = TlvUtil.decode(pendingData);
	}

	protected static void setConnectionMode(ConnectionModeInternal connectionMode) {
		BBDeviceController.connectionMode = connectionMode;
	}

	protected static ConnectionModeInternal getConnectionMode2() {
		return connectionMode;
	}

	/**
	 * Any CommandPacket clears audioPending and debugMode before it is sent.
	 */
	protected final boolean sendCommand(Command command) {
		if (command instanceof CommandPacket) {
			audioPending = false;
			debugMode = false;
		}
		boolean v0;
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			v0 = ((AudioChannel) null).sendCommand(command);
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			v0 = bluetoothManager.sendCommand(command);
		} else {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
			v0 = true;
		}
		return v0;
	}

	protected final void sendSimpleCommand(byte identifier) {
		sendCommand((Command) new PacketVariant(identifier, (byte) 0));
	}

	protected final void sendAckCommand(byte identifier) {
		// Same as sendSimpleCommand but with 0xf2 as the second byte instead of 0.
		sendCommand((Command) new PacketVariant(identifier, (byte) 0xf2));
	}

	protected final void handleResponse(PacketVariant packetVariant) {
		debugMode = false;
		// 0xfffffff0 as an int literal is -16, so the status has to arrive sign-extended to match.
		// Only these two statuses set debugMode and mark the command acknowledged; they do not
		// complete it.
		if (packetVariant.getStatus() == 0xfffffff0 || packetVariant.getStatus() == 0xfffffff2)
		{
			debugMode = true;
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				packetVariant.getCommandId();

				((AudioChannel) null).onAcknowledged();
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.onAcknowledged();
			}
		} else if (packetVariant.getStatus() == 0xfffffff1) // CMD_NOT_AVAILABLE
		{
			// Acted on only when the reply belongs to the pending command; otherwise it is
			// dropped.
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				if (((AudioChannel) null).getPendingCommandId() == packetVariant.getCommandId()) {
					if (packetVariant.getCommandId() == 0x7e) {
						notifyCancelCheckCardResult(false);
					} else if (packetVariant.getCommandId() == 0x5c) {
						if (amountInputEnabled) {
							notifyEnableInputAmountResult(false);
						} else {
							notifyDisableInputAmountResult(false);
						}
					} else {
						notifyError(Error.CMD_NOT_AVAILABLE, "");
					}

					((AudioChannel) null).completeCommand(packetVariant);
				}
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				if (bluetoothManager.getPendingCommandId() == packetVariant.getCommandId()) {
					if (packetVariant.getCommandId() == 0x7e) {
						notifyCancelCheckCardResult(false);
					} else if (packetVariant.getCommandId() == 0x5c) {
						if (amountInputEnabled) {
							notifyEnableInputAmountResult(false);
						} else {
							notifyDisableInputAmountResult(false);
						}
					} else if (packetVariant.getCommandId() == 0x50) {
						if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
							notifyBt2Connected(BluetoothManager.connectedDevice);
						} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
							notifyBt4Connected(BluetoothManager.connectedDevice);
						}
					} else {
						notifyError(Error.CMD_NOT_AVAILABLE, "");
					}
					bluetoothManager.completeCommand(packetVariant);
				}
			}
		} else if (packetVariant.getStatus() == 0xfffffff3) // TIMEOUT
		{
			notifyError(Error.TIMEOUT, "");

			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).completeCommand(packetVariant);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.completeCommand(packetVariant);
			}
		} else if (packetVariant.getStatus() == 0xfffffff4)
		{
			// this status is ignored
		} else if (packetVariant.getStatus() == 0xfffffff5) // BATTERY_LOW
		{
			// Low battery still counts as success for the command: its result is reported first,
			// then the battery warning, and only then is the command completed.
			if (packetVariant.getCommandId() == 0x7e) {
				notifyCancelCheckCardResult(true);
			} else if (packetVariant.getCommandId() == 0x5c) {
				if (amountInputEnabled) {
					notifyEnableInputAmountResult(true);
				} else {
					notifyDisableInputAmountResult(true);
				}
			} else if (packetVariant.getCommandId() == 0x68) {
				sendUpdateChunk();
			}
			notifyBatteryLow(BatteryStatus.LOW);

			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).completeCommand(packetVariant);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.completeCommand(packetVariant);
			}
		} else if (packetVariant.getStatus() == 0xfffffff6) // BATTERY_CRITICALLY_LOW
		{
			notifyBatteryLow(BatteryStatus.CRITICALLY_LOW);

			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).completeCommand(packetVariant);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.completeCommand(packetVariant);
			}
		} else if (packetVariant.getStatus() == 0xfffffff7) // DEVICE_BUSY
		{
			notifyError(Error.DEVICE_BUSY, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).completeCommand(packetVariant);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.completeCommand(packetVariant);
			}
		} else if (packetVariant.getStatus() == 0xfffffff8) // INVALID_SESSION
		{
			notifySessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).completeCommand(packetVariant);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.completeCommand(packetVariant);
			}
		} else if (packetVariant.getStatus() == 0xfffffff9) // INVALID_SESSION
		{
			notifySessionError(SessionError.INVALID_SESSION, "");

			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).completeCommand(packetVariant);

			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.completeCommand(packetVariant);
			}
		} else {
			// Any other status is treated as success. Here the command is completed before its
			// result is reported, the reverse of the low-battery order.
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).completeCommand(packetVariant);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.completeCommand(packetVariant);
			}

			if (packetVariant.getCommandId() == 0x7e) {
				notifyCancelCheckCardResult(true);
			} else if (packetVariant.getCommandId() == 0x5c) {
				if (amountInputEnabled) {
					notifyEnableInputAmountResult(true);
				} else {
					notifyDisableInputAmountResult(true);
				}
			} else if (packetVariant.getCommandId() == 0x68) {
				sendUpdateChunk();
			}
		}
	}

	protected static void resetTransactionState() {
		amount = "0";
		cashbackAmount = "0";
		transactionType = null;
		currencyCode = "";
	}

	/**
	 * Packs the pending amount, cashback, currency and type into one 0x04 command, then clears
	 * them, so each set of values is sent once. The exponent defaults to 2 when the currency code
	 * is not in currencyCodes.
	 */
	private void sendTransactionData() {
		String amount2 = amount;
		String cashbackAmount2 = cashbackAmount;
		String currencyCode2 = currencyCode;
		TransactionType transactionType2 = transactionType;

		int exponent = 2;
		if (currencyCodes.containsKey(currencyCode2)) {
			exponent = currencyCodes.get(currencyCode2);
		}

		String amount2Exp = "";
		int decimalPoint = amount2.indexOf(".");
		if (decimalPoint == -1) {
			amount2Exp = "";
		} else {
			amount2Exp = amount2.substring(decimalPoint + 1);
			amount2 = amount2.substring(0, decimalPoint);
		}
		// The whole part is left-padded to 12 - exponent digits and the fraction right-padded to
		// exponent digits, giving 12 digits for hexToBytes. Example: "12.5" with exponent 2 gives
		// "0000000012" + "50" = "000000001250", 6 bytes. A fraction longer than exponent is kept
		// as is and lengthens the field.
		StringBuilder amount2Builder = new StringBuilder(amount2);
		while (amount2Builder.length() < (12 - exponent)) {
			amount2Builder.insert(0, "0");
		}
		while (amount2Exp.length() < exponent) {
			amount2Exp = new StringBuilder(amount2Exp).append("0").toString();
		}
		byte[] amount2Bytes = CommandCodec.hexToBytes(amount2Builder.toString() + amount2Exp);

		String cashbackAmount2Exp = "";
		decimalPoint = cashbackAmount2.indexOf(".");
		if (decimalPoint == -1) {
			cashbackAmount2Exp = "";
		} else {
			cashbackAmount2Exp = cashbackAmount2.substring(decimalPoint + 1);
			cashbackAmount2 = cashbackAmount2.substring(0, decimalPoint);
		}
		StringBuilder cashbackAmount2Builder = new StringBuilder(cashbackAmount2);
		while (cashbackAmount2Builder.length() < (12 - exponent)) {
			cashbackAmount2Builder.insert(0, "0");
		}
		while (cashbackAmount2Exp.length() < exponent) {
			cashbackAmount2Exp = new StringBuilder(cashbackAmount2Exp).append("0").toString();
		}
		byte[] cashbackAmount2Bytes = CommandCodec.hexToBytes(cashbackAmount2Builder.toString() + cashbackAmount2Exp);

		ByteArrayOutputStream tagStream = new ByteArrayOutputStream();

		byte[] currencyCodeBytes = CommandCodec.hexToBytes(currencyCode2);

		// Field order is amount, cashback, currency code, then one type byte. When transactionType
		// is null nothing is written here, but the packet is still sent.
		if (transactionType2 == TransactionType.GOODS) // GOODS
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x04);
		} else if (transactionType2 == TransactionType.SERVICES) // SERVICES
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x08);
		} else if (transactionType2 == TransactionType.CASHBACK) // CASHBACK
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x02);
		} else if (transactionType2 == TransactionType.INQUIRY) // INQUIRY
		{
			// Inquiry sends zeroed 6-byte amount and cashback, the same width as a 12-digit
			// amount.
			tagStream.write(new byte[6], 0, 6);
			tagStream.write(new byte[6], 0, 6);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x06);
		} else if (transactionType2 == TransactionType.TRANSFER) // TRANSFER
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x10);
		} else if (transactionType2 == TransactionType.PAYMENT) // PAYMENT
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x12);
		} else if (transactionType2 == TransactionType.REFUND) // REFUND
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x14);
		} else if (transactionType2 == TransactionType.VOID) // VOID
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x5a);
		} else if (transactionType2 == TransactionType.REVERSAL) // REVERSAL
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x5b);
		}

		// The optional tail is the exponent byte, a count byte, then each character's code.
		// write(int) keeps only the low 8 bits, so a count above 255 wraps.
		if (forceOnlineEnabled && currencyCharacters != null) {
			tagStream.write((byte) exponent);
			tagStream.write((byte) currencyCharacters.length);
			for (int i = 0; i < currencyCharacters.length; i++) {
				byte[] byteArray = CurrencyTable.characterCodes.get(currencyCharacters[i]);
				tagStream.write(byteArray, 0, byteArray.length);
			}
		}

		CommandPacket commandPacket = new CommandPacket((byte) 0x04, tagStream.toByteArray());
		sendCommand(commandPacket);

		amountPending = false;

		resetTransactionState();
	}

	/**
	 * Sends one slice of dataBytes as command 0x42: prefix, total chunk count, 1-based chunk
	 * number, data. BLUETOOTH_4 uses 80-byte slices, other modes 240. Example: 500 bytes at 240
	 * gives slices of 240, 240 and 20, with a count of ceil(500/240) = 3.
	 */
	protected final void sendFirmwareChunk() {
		int firmwareChunkSize = 240;
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			firmwareChunkSize = 80;
		}

		int dataLength = firmwareChunkSize;
		// The last slice is trimmed to what remains. When nothing remains dataLength is 0 or less
		// and nothing is sent.
		if ((chunkIndex * firmwareChunkSize + dataLength) > dataBytes.length) {
			dataLength = dataBytes.length - chunkIndex * firmwareChunkSize;
		}

		final int chunkSize = firmwareChunkSize;

		if (dataLength > 0) {
			final byte[] chunk = new byte[dataLength];
			System.arraycopy(dataBytes, chunkIndex * firmwareChunkSize, chunk, 0, chunk.length);
			commandQueue.clear();

			final int stubLen = dataLength;
			new Thread(new Runnable() {
				public final void run() {
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					byteStream.write(commandPrefix);
					byteStream.write((int) Math.ceil(dataBytes.length / (double) chunkSize));
					// chunkIndex is advanced on the worker thread, after the offset above was
					// read. The next call's offset depends on this increment having run.
					byteStream.write(++chunkIndex);
					byteStream.write(chunk, 0, stubLen);
					if (!sendCommand(new CommandPacket((byte) 0x42, byteStream.toByteArray()))) {
						notifyError(Error.DEVICE_BUSY, "");
					}
				}
			}).start();
		}
	}

	/**
	 * Same layout as sendFirmwareChunk, but always 240-byte slices of capkBytes sent as command
	 * 0x68. handleResponse calls it again after each 0x68 reply that succeeds or reports low
	 * battery, so the chunks run one after another. It shares chunkIndex with sendFirmwareChunk.
	 */
	private void sendUpdateChunk() {
		int dataLength = 240;
		if ((chunkIndex * 240 + dataLength) > capkBytes.length) {
			dataLength = capkBytes.length - chunkIndex * 240;
		}

		if (dataLength > 0) {
			final byte[] chunk = new byte[dataLength];
			System.arraycopy(capkBytes, chunkIndex * 240, chunk, 0, chunk.length);

			final int stubLen = dataLength;

			new Thread(new Runnable() {
				public final void run() {
					// While a session is active no chunk is sent and CMD_NOT_AVAILABLE is reported
					// instead.
					if (sessionActive) {
						notifyError(Error.CMD_NOT_AVAILABLE, "");
					} else {
						final ByteArrayOutputStream chunkStream = new ByteArrayOutputStream();
						chunkStream.write(commandPrefix);
						chunkStream.write((int) Math.ceil(capkBytes.length / 240.0));
						chunkStream.write(++chunkIndex);
						chunkStream.write(chunk, 0, stubLen);

						commandQueue.clear();
						if (!sendCommand(new CommandPacket((byte) 0x68, chunkStream.toByteArray()))) {
							notifyError(Error.DEVICE_BUSY, "");
						}
					}
				}
			}).start();
		}
	}

	protected static void onSessionIdle() {
		// do nothing here
	}

	/**
	 * The pending command is dropped when the packet is for a different command or has status 0.
	 * The packet itself is always queued.
	 */
	protected static void enqueuePacket(CommandPacket packet) {
		if (commandQueue.getCurrentCommandId() != packet.getCommandId() || packet.getStatus() == 0x00) {
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).clearPendingCommand();
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.clearPendingCommand();
			}
		}
		commandQueue.enqueue(packet);
	}

	/**
	 * Compares bytes as unsigned values over b1's length, so b2 must be at least as long. A null
	 * b1 is -1, and an equal prefix is 0.
	 */
	private static int compareBytes(byte[] b1, byte[] b2) {
		int compare = 0;
		if (b1 != null) {
			for (int i = 0; i < b1.length; i++) {
				if ((b1[i] & 0xff) > (b2[i] & 0xff)) {
					compare = 1;
					break;
				} else if ((b1[i] & 0xff) < (b2[i] & 0xff)) {
					compare = -1;
					break;
				}
			}
		} else {
			compare = -1;
		}
		return compare;
	}

	protected final void notifyBt2ScanResults(final List<BluetoothDevice> foundDevices) {
		Logger.debug("[BBDeviceController] [onBTReturnScanResults] (2) foundDevices : " + foundDevices);
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}

	/**
	 * The session is cleared before the listener is told, so its callback never sees the previous
	 * session.
	 */
	protected final void notifyBt2Connected(final BluetoothDevice bluetoothDevice) {
		Logger.debug("[BBDeviceController] [onBTConnected] (2) bluetoothDevice : " + bluetoothDevice);
		resetSession2();
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
	}

	/**
	 * All transaction and session state is reset synchronously, before the listener callback runs.
	 * Posts run in order on the main looper, so the OTA notice comes before onBTDisconnected. Any
	 * Throwable from the OTA controller is swallowed, so it cannot stop the listener call.
	 */
	protected final void notifyBt2Disconnected() {
		Logger.debug("[BBDeviceController] [onBTDisconnected] (2)");
		if (isOtaEnabled) {
			// notify BBDeviceOTAController now, but on the main thread
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth disconnected");
					}
					catch (Throwable t) {}
				}
			});
		}
		sessionActive = false;
		connectionMode = ConnectionModeInternal.NONE;
		resetTransactionState();
		resetSession2();
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onBTDisconnected();
			}
		});
	}

	protected final void notifyBt2ScanTimeout() {
		Logger.debug("[BBDeviceController] [onBTScanTimeout] (2)");
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onBTScanTimeout();
			}
		});
	}

	protected final void notifyBt4ScanResults(final List<BluetoothDevice> foundDevices) {
		Logger.debug("[BBDeviceController] [onBTReturnScanResults] (4) foundDevices : " + foundDevices);
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}

	protected final void notifyBt4Connected(final BluetoothDevice bluetoothDevice) {
		Logger.debug("[BBDeviceController] [onBTConnected] (4) bluetoothDevice : " + bluetoothDevice);
		resetSession2();
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
	}

	protected final void notifyBt4Disconnected() {
		Logger.debug("[BBDeviceController] [onBTDisconnected] (4)");
		if (isOtaEnabled) {
			// notify BBDeviceOTAController now, but on the main thread
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "BLE disconnected");
					}
					catch (Throwable t) {}
				}
			});
		}
		sessionActive = false;
		connectionMode = ConnectionModeInternal.NONE;
		resetTransactionState();
		resetSession2();
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onBTDisconnected();
			}
		});
	}

	/**
	 * Posts a no-op; its only effect is a round trip through the main looper.
	 */
	protected final void postEmptyCallback() {
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
			}
		});
	}

	protected final void notifySerialConnected() {
		Logger.debug("[BBDeviceController] [onSerialConnected]");
		resetSession2();
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onSerialConnected();
			}
		});
	}

}
