/*
 * Stand-in for the card reader's session engine (com.bbpos.bbdevice001.BleController), a vendor
 * library whose wire protocol no file shows. It opens the link the controller asks for (serial
 * through SerialConnection, USB through Android's UsbManager, the Bluetooth socket or GATT it is
 * handed) and answers each command through its Listener as the reader would. The reader itself is
 * StandInReader: the card presented, the keys pressed and what is stored on it decide the answer.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class BleController {

	public enum ConnectionType { NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB }
	public enum CardEntryMode { SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, MANUAL_PAN_ENTRY }
	public enum CardCheckResult { NO_CARD, INSERTED_CARD, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED, KEY_ERROR, MANUAL_PAN_ENTRY }
	public enum BleTransactionType { GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL }
	public enum BleEmvOption { START, START_WITH_FORCE_ONLINE }
	public enum DisplayMessage {
		AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_AMOUNT, ENTER_PIN,
		INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD, USE_CHIP_READER,
		USE_MAG_STRIPE, TRY_AGAIN, WELCOME, INSERT_OR_TAP_CARD, PROCESSING, INSERT_OR_SWIPE_CARD, PRESENT_ONLY_ONE_CARD,
		APPROVED_PLEASE_SIGN, AUTHORISING, INSERT_SWIPE_OR_TRY_ANOTHER_CARD, REFER_TO_YOUR_PAYMENT_DEVICE, TAP_CARD_AGAIN,
		LAST_PIN_TRY, TRANSACTION_TERMINATED, SELECT_ACCOUNT, TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED, CAPK_LOADING_FAILED,
		MULTIPLE_CARDS_DETECTED, TIMEOUT, APPLICATION_EXPIRED, FINAL_CONFIRM, SHOW_THANK_YOU, PIN_TRY_LIMIT_EXCEEDED,
		NOT_ICC_CARD, CARD_INSERTED, CARD_REMOVED
	}
	public enum ErrorCode {
		CMD_NOT_AVAILABLE, CMD_NOT_SUPPORT, COMM_ERROR, COMM_LINK_UNINITIALIZED, CRC_ERROR, DEVICE_BUSY,
		FIRMWARE_NOT_SUPPORTED, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, TIMEOUT, UNKNOWN, VOLUME_WARNING_NOT_ACCEPTED,
		WAITING_FOR_DEVICE, INVALID_FUNCTION_IN_CURRENT_MODE, ILLEGAL_STATE, FAIL_TO_START_BTV2, FAIL_TO_START_BTV4,
		FAIL_TO_START_AUDIO, BTV4_NOT_SUPPORTED, FAIL_TO_START_SERIAL, USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED,
		USB_NOT_SUPPORTED, CHANNEL_BUFFER_FULL, BLUETOOTH_PERMISSION_DENIED
	}
	public enum SessionError { FIRMWARE_NOT_SUPPORTED, INVALID_SESSION, INVALID_VENDOR_TOKEN, SESSION_NOT_INITIALIZED }
	public enum TransactionResult {
		APPROVED, TERMINATED, DECLINED, CANCELED_OR_TIMEOUT, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR,
		APPLICATION_BLOCKED, ICC_CARD_REMOVED, CARD_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED,
		INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NO_EMV_APPS, CARD_SCHEME_NOT_MATCHED, NOT_ACCEPTED, CANCELED, TIMEOUT
	}
	public enum PinEntrySource { PHONE, KEYPAD }
	public enum PinEntryResult { ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, WRONG_PIN_LENGTH, INCORRECT_PIN }
	public enum PhoneEntryResult { ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS }
	public enum PrintResult { SUCCESS, NO_PAPER_OR_COVER_OPENED, WRONG_PRINTER_COMMAND, OVERHEAT, PRINTER_ERROR }
	public enum BatteryStatus { LOW, CRITICALLY_LOW }
	public enum TerminalSettingStatus {
		SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, BOOTLOADER_NOT_SUPPORT, TAG_NOT_ALLOWED_TO_ACCESS,
		USER_DEFINED_DATA_NOT_ENALBLED, TAG_NOT_WRITTEN_CORRECTLY, INVALID_VALUE
	}
	/** The status of a terminal-setting read; its names are those of TerminalSettingStatus. */
	public enum TerminalSetting {
		SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, BOOTLOADER_NOT_SUPPORT, TAG_NOT_ALLOWED_TO_ACCESS,
		USER_DEFINED_DATA_NOT_ENALBLED, TAG_NOT_WRITTEN_CORRECTLY, INVALID_VALUE
	}
	public enum DeviceEventType { KEY_PRESSED, CARD_INSERTED, CARD_REMOVED, POWER_CHANGED }
	public enum ReaderStatus { IDLE, BUSY, STANDBY }
	public enum ReaderIndicator { OFF, READY, PROCESSING, SUCCESS, ERROR }
	public enum SetupError { PHONE_NOT_SUPPORTED, INTERRUPTED }
	public enum EncryptionMethod { TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19, MAC_METHOD_1, MAC_METHOD_2 }
	public enum EncryptionPaddingMethod { ZERO_PADDING, PKCS7 }
	public enum EncryptionKeySource {
		BY_DEVICE_16_BYTES_RANDOM_NUMBER, BY_DEVICE_8_BYTES_RANDOM_NUMBER, BOTH, BY_SERVER_16_BYTES_WORKING_KEY,
		BY_SERVER_8_BYTES_WORKING_KEY, STORED_IN_DEVICE_16_BYTES_KEY
	}
	public enum EncryptionKeyUsage { TEK, TAK, TPK }
	public enum NdefRecord { READ_1ST, READ_NEXT }
	public enum NfcDetectCardResult {
		WAITING_FOR_CARD, CARD_DETECTED, WAITING_CARD_REMOVAL, CARD_REMOVED, TIMEOUT, CARD_NOT_SUPPORTED, MULTIPLE_CARD_DETECTED
	}

	/** Everything the engine reports; the product's ControllerCallbackForwarder implements it. */
	public interface Listener {
		void onDeviceDetected();
		void onBt2Connected();
		void onBt2Disconnected();
		void onBt4Connected();
		void onBt4Disconnected();
		void onSerialConnected();
		void onSerialDisconnected();
		void onUsbConnected();
		void onUsbDisconnected();
		void onWaitingForCard(CardEntryMode mode);
		void onWaitingReprintOrPrintNext();
		void onDisplayIdle();
		void onDisplayBusy();
		void onDisplayPrompt();
		void onClearDisplay();
		void onDisplayAsterisk(int asteriskCount);
		void onDisplayText(DisplayMessage message);
		void onFinalConfirm();
		void onOnlineProcessRequested(String tlv);
		void onPinEntryRequested(PinEntrySource source);
		void onPrintData(int count, boolean hasNext);
		void onSelectApplication(List<String> appList);
		void onSetAmountRequested();
		void onTerminalTimeRequested();
		void onVerifyId(String ccid);
		void onAmount(Hashtable<String, String> data);
		void onAmountConfirmResult(boolean isConfirmed);
		void onApduResult(boolean isSuccess, Hashtable<String, String> data);
		void onBatchData(String data);
		void onCancelCheckCardResult(boolean isSuccess);
		void onCapkDetail(CapkData capk);
		void onCapkList(List<CapkData> capkList);
		void onCapkLocation(String capkLocation);
		void onCheckCardResult(CardCheckResult result, Hashtable<String, String> data);
		void onReadAidData(Hashtable<String, String> data);
		void onUpdateCapkResult(boolean isSuccess);
		void onEmvCardBalance(boolean success, String balance);
		void onEmvCardDataResult(boolean success, String data);
		void onEmvCardNumber(boolean success, String cardNumber);
		void onEmvTransactionLog(String[] transactionLog);
		void onEmvReport(String report);
		void onEmvReportList(Hashtable<String, String> data);
		void onBatchDataTable(Hashtable<String, String> data);
		void onEmvLoadLog(String[] loadLog);
		void onTransactionStarted();
		void onPowerOffIccResult(boolean success);
		void onEncryptDataResult(boolean success, Hashtable<String, String> data);
		void onEncryptPinResult(boolean success, Hashtable<String, String> data);
		void onInjectMasterKeyResult(boolean success, Hashtable<String, String> data);
		void onDeviceInfo(Hashtable<String, String> data);
		void onMagStripeCardNumber(CardCheckResult result, String data);
		void onPhoneNumber(PhoneEntryResult result, String phoneNumber);
		void onPinEntryResult(PinEntryResult result, Hashtable<String, String> data);
		void onEnableInputAmountResult(boolean isSuccess);
		void onPowerOnIccResult(boolean success, Hashtable<String, String> data);
		void onPrintResult(PrintResult result);
		void onSettingStatusWithData(TerminalSettingStatus status, String emvData);
		void onReversalData(String reversalData);
		void onTransactionResult(TransactionResult result);
		void onDisableInputAmountResult(boolean isSuccess);
		void onSettingStatus(TerminalSettingStatus status);
		void onViposBatchExchangeApduResult(Hashtable<Integer, String> data);
		void onViposExchangeApduResult(String emvData);
		void onStatusMessage(boolean isSuccess, String data);
		void onSetupError(SetupError error);
		void onSetupProgress(double progress);
		void onPrintDataCancelled();
		void onPrintDataEnd();
		void onBatteryLow(BatteryStatus status);
		void onDeviceAbsent();
		void onDeviceHere(boolean isSuccess);
		void onAudioDevicePlugged();
		void onAudioDeviceUnplugged();
		void onError(ErrorCode code, String errorMsg);
		void onStandbyEntered();
		void onStandbyExited();
		void onKeyPressed();
		void onKeyReleased();
		void onKeyExchangeResult(boolean success, Hashtable<String, String> data);
		void onDisableInjectMasterKey(boolean isSuccess);
		void onInjectSessionKeyResult(boolean success, Hashtable<String, String> data);
		void onRequestPanConfirm();
		void onPanConfirmResult(boolean success);
		void onIntegrityCheckResult(boolean success);
		void onUpdateStarted();
		void onUpdateProgress();
		void onUpdateFinished();
		void onReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data);
		void onReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data);
		void onUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> data);
		void onUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> data);
		void onReadTerminalSettingResult(TerminalSetting field, Hashtable<String, Object> data);
		void onNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data);
		void onNfcDetectCardResult(NfcDetectCardResult result, Hashtable<String, Object> data);
		void onDeviceEvent(DeviceEventType eventType, String event);
		void onSessionInitialized();
		void onSessionError(SessionError error, String message);
		void onSessionClosed();
		void onSessionTimeout();
		void onReaderStatus(ReaderStatus status);
		void onReaderIndicator(ReaderIndicator indicator);
		void onReadAidResult(Hashtable<String, Object> data);
		void onUpdateAidResult(Hashtable<String, TerminalSettingStatus> data);
		void onPowerDown();
		void onPowerButtonPressed();
		void onDeviceReset();
		void onDisconnectRequest();
	}

	public final Context context;
	final Listener listener;
	private ConnectionType connectionType = ConnectionType.NONE;
	private SerialConnection serialConnection;
	private DataSender sender;
	private boolean cancelRequested;

	public BleController(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
	}

	private StandInReader reader() {
		return StandInReader.get();
	}

	// ---- links ----

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	final boolean isConnected() {
		return connectionType != ConnectionType.NONE;
	}

	public void startSerial() {
		serialConnection = new SerialConnection(this);
		serialConnection.open();
	}

	public void stopSerial() {
		if (serialConnection != null) {
			serialConnection.close();
		}
	}

	final void notifySerialConnected(InputStream inputStream, OutputStream outputStream) {
		connectionType = ConnectionType.SERIAL;
		sender = new StreamSender(serialConnection, outputStream);
		listener.onSerialConnected();
	}

	final void notifySerialDisconnected() {
		connectionType = ConnectionType.NONE;
		sender = null;
		reader().linkLost();
		listener.onSerialDisconnected();
	}

	/**
	 * Takes the first USB device Android lists. The result of a stop is reported once the link is
	 * down, after the call has returned, as the link's own thread would.
	 */
	public void startUsb() {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		List<UsbDevice> devices = new ArrayList<UsbDevice>(usbManager.getDeviceList().values());
		if (devices.isEmpty()) {
			listener.onError(ErrorCode.USB_DEVICE_NOT_FOUND, "");
		} else if (!usbManager.hasPermission(devices.get(0))) {
			listener.onError(ErrorCode.USB_DEVICE_PERMISSION_DENIED, "");
		} else {
			connectionType = ConnectionType.USB;
			listener.onUsbConnected();
		}
	}

	public void stopUsb() {
		if (connectionType == ConnectionType.USB) {
			connectionType = ConnectionType.NONE;
			reader().linkLost();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onUsbDisconnected();
				}
			});
		}
	}

	public void startBluetooth2(BluetoothDevice device, BluetoothSocket socket) {
		try {
			sender = new StreamSender(null, socket.getOutputStream());
		} catch (IOException e) {
			listener.onError(ErrorCode.FAIL_TO_START_BTV2, e.getMessage());
			return;
		}
		connectionType = ConnectionType.BLUETOOTH_2;
		listener.onBt2Connected();
	}

	public void stopBluetooth2() {
		onBTv2Disconnected();
	}

	public void onBTv2Disconnected() {
		connectionType = ConnectionType.NONE;
		sender = null;
		reader().linkLost();
	}

	/** Writes go out as values of the reader's write characteristic. */
	public void startBluetooth4(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, PipedInputStream inputStream, UUID uuid) {
		sender = new DataSender() {
			@Override
			protected void flush() {
			}

			@Override
			protected void send(byte[] data) {
				characteristic.setValue(data);
				gatt.writeCharacteristic(characteristic);
			}
		};
		connectionType = ConnectionType.BLUETOOTH_4;
		listener.onBt4Connected();
	}

	public void stopBluetooth4() {
		onBTv4Disconnected();
	}

	public void onBTv4Disconnected() {
		connectionType = ConnectionType.NONE;
		sender = null;
		reader().linkLost();
	}

	/** The reader in the jack hears what is written (StandInReader.lastRawCommand). */
	public void startAudio() {
		sender = new DataSender() {
			@Override
			protected void flush() {
			}

			@Override
			protected void send(byte[] data) {
			}
		};
		connectionType = ConnectionType.AUDIO;
	}

	public void stopAudio() {
		connectionType = ConnectionType.NONE;
		sender = null;
	}

	public void setCancelRequested(boolean cancelRequested) {
		this.cancelRequested = cancelRequested;
	}

	public void release() {
		sender = null;
	}

	/** Writes bytes onto the open link, as a raw command does. */
	final boolean write(byte[] data) {
		if (sender == null) {
			return false;
		}
		sender.send(data);
		sender.flush();
		return true;
	}

	/** Encodes a tag-to-value table (hex strings) as BER-TLV, tags in ascending order. */
	public static String encode(Hashtable<String, ?> data) {
		StringBuilder tlv = new StringBuilder();
		for (java.util.Map.Entry<String, ?> entry : new TreeMap<String, Object>(data).entrySet()) {
			tlv.append(tlv(entry.getKey(), String.valueOf(entry.getValue())));
		}
		return tlv.toString();
	}

	/** One BER-TLV element: the tag, the length of the hex value in bytes, the value. */
	static String tlv(String tag, String value) {
		int length = value.length() / 2;
		String lengthHex = length < 0x80 ? "" : length < 0x100 ? "81" : "82";
		lengthHex += String.format(length < 0x100 ? "%02X" : "%04X", length);
		return tag.toUpperCase() + lengthHex + value.toUpperCase();
	}

	// ---- commands: each goes to the reader, which answers through the notify* methods ----

	public void getDeviceInfo() { reader().getDeviceInfo(this); }
	public void isDeviceHere() { listener.onDeviceHere(isConnected()); }
	public void reset() { reader().restart(this); }
	public void sendText(String command) { reader().rawCommand(this, command); }
	public void initSession(String vendorToken) { reader().initSession(this, vendorToken); }
	public boolean isSessionInitialized() { return reader().isSessionInitialized(); }
	public void resetSession() { reader().resetSession(); }
	public void checkCard(Hashtable<String, Object> data) { reader().checkCard(this, data); }
	public void cancelCheckCard() { reader().cancelCheckCard(this); }

	public boolean setAmount(Hashtable<String, Object> data) { return reader().setAmount(this, data); }
	public void cancelSetAmount() { reader().cancelSetAmount(); }
	public void startPinEntry(Hashtable<String, Object> data) { reader().startPinEntry(this, data); }
	public void cancelPinEntry() { reader().endPinEntry(this, PinEntryResult.CANCEL); }
	public void bypassPinEntry() { reader().endPinEntry(this, PinEntryResult.BYPASS); }
	public void sendPinEntryResult(String pin) { reader().sendPinEntryResult(this, pin); }
	public void startGetPhoneNumber() { reader().startGetPhoneNumber(this); }
	public void cancelGetPhoneNumber() { reader().cancelGetPhoneNumber(this); }
	public void startEmv(Hashtable<String, Object> data) { reader().startEmv(this, data); }
	public void selectApplication(int index) { reader().selectApplication(this, index); }
	public void cancelSelectApplication() { reader().cancelSelectApplication(this); }
	public void sendOnlineProcessResult(String tlv) { reader().sendOnlineProcessResult(this, tlv); }
	public void sendTerminalTime(String terminalTime) { reader().sendTerminalTime(this, terminalTime); }
	public void sendFinalConfirmResult(boolean isConfirmed) { reader().sendFinalConfirmResult(this, isConfirmed, ""); }
	public void sendFinalConfirmResult(boolean isConfirmed, String tlv) { reader().sendFinalConfirmResult(this, isConfirmed, tlv); }
	public void startPrint(Hashtable<String, Object> data) { reader().startPrint(this, data); }
	public void sendPrintData(byte[] data) { reader().sendPrintData(this, data); }
	public void enableInputAmount(Hashtable<String, Object> data) { reader().enableInputAmount(this, data); }
	public void disableInputAmount() { reader().disableInputAmount(this); }
	public void updateAID(Hashtable<String, String> data) { reader().updateAid(this, data); }
	public void readAID(String appIndex) { reader().readAid(this, appIndex, false); }
	public void updateGprsSettings(Hashtable<String, String> data) { reader().updateSettings(this, false, data); }
	public void readGprsSettings() { listener.onReadGprsSettingsResult(true, new Hashtable<String, Object>(reader().gprsSettings)); }
	public void updateWiFiSettings(Hashtable<String, String> data) { reader().updateSettings(this, true, data); }
	public void readWiFiSettings() { listener.onReadWiFiSettingsResult(true, new Hashtable<String, Object>(reader().wiFiSettings)); }
	public void updateTerminalSetting(String tlv) { reader().updateTerminalSetting(this, tlv); }
	public void readTerminalSetting(String tag) { reader().readTerminalSetting(this, tag); }
	public void getEmvCardData() { reader().getEmvCardData(this); }
	public void getEmvCardNumber() { reader().getEmvCardNumber(this); }
	public void getCAPKList() { listener.onCapkList(new ArrayList<CapkData>(reader().capks)); }
	public void getCAPKDetail(String location) { listener.onCapkDetail(reader().capkAt(location)); }
	public void findCapkLocation(Hashtable<String, String> data) { reader().findCapkLocation(this, data); }
	public void updateCapk(CapkData capk) { listener.onUpdateCapkResult(reader().updateCapk(capk)); }
	public void getEmvReportList() { reader().getEmvReportList(this); }
	public void getEmvReport(String applicationIndex) { reader().readAid(this, applicationIndex, true); }
	public void encryptPin(Hashtable<String, Object> data) { reader().encryptPin(this, data); }
	public void encryptDataWithSettings(Hashtable<String, Object> data) { reader().encryptData(this, data); }
	public void injectSessionKey(Hashtable<String, String> data) { reader().injectSessionKey(this, data); }
	public void powerOnIcc(Hashtable<String, Object> data) { reader().powerOnIcc(this); }
	public void powerOffIcc() { reader().powerOffIcc(this); }
	public void sendApdu(Hashtable<String, Object> data) { reader().sendApdu(this, data); }
	public void startNfcDetection(Hashtable<String, Object> data) { reader().startNfcDetection(this); }
	public void stopNfcDetection(Hashtable<String, Object> data) { reader().stopNfcDetection(this); }
	public void nfcDataExchange(Hashtable<String, Object> data) { reader().nfcDataExchange(this, data); }

	// ---- what the reader reports ----

	final void notifyWaitingForCard(CardEntryMode mode) { listener.onWaitingForCard(mode); }
	final void notifyBt2Connected(BluetoothDevice device) { listener.onBt2Connected(); }
	final void notifyBt4Connected(BluetoothDevice device) { listener.onBt4Connected(); }
	final void notifyCheckCardResultWithData(CardCheckResult result, Hashtable<String, String> data) { listener.onCheckCardResult(result, data); }
	final void notifyCancelCheckCardResult(boolean isSuccess) { listener.onCancelCheckCardResult(isSuccess); }
	final void notifyEncryptPinResult(boolean isSuccess, Hashtable<String, String> data) { listener.onEncryptPinResult(isSuccess, data); }
	final void notifyDeviceInfo(Hashtable<String, String> data) { listener.onDeviceInfo(data); }
	final void notifyTransactionResult(TransactionResult result) { listener.onTransactionResult(result); }
	final void notifyBatchData(String tlv) { listener.onBatchData(tlv); }
	final void notifyReversalData(String tlv) { listener.onReversalData(tlv); }
	final void notifyAmountConfirmResult(boolean isConfirmed) { listener.onAmountConfirmResult(isConfirmed); }
	final void notifyPinEntryResult(PinEntryResult result, Hashtable<String, String> data) { listener.onPinEntryResult(result, data); }
	final void notifyPrintResult(PrintResult result) { listener.onPrintResult(result); }
	final void notifyAmount(Hashtable<String, String> data) { listener.onAmount(data); }
	final void notifyUpdateTerminalSettingResult(TerminalSettingStatus status) { listener.onSettingStatus(status); }
	final void notifyReadTerminalSettingResult(TerminalSettingStatus status, String tlv) { listener.onSettingStatusWithData(status, tlv); }
	final void notifyEnableInputAmountResult(boolean isSuccess) { listener.onEnableInputAmountResult(isSuccess); }
	final void notifyDisableInputAmountResult(boolean isSuccess) { listener.onDisableInputAmountResult(isSuccess); }
	final void notifyPhoneNumber(PhoneEntryResult result, String phoneNumber) { listener.onPhoneNumber(result, phoneNumber); }
	final void notifyEmvCardDataResult(boolean isSuccess, String tlv) { listener.onEmvCardDataResult(isSuccess, tlv); }
	final void notifyEmvCardNumber(boolean isSuccess, String cardNumber) { listener.onEmvCardNumber(isSuccess, cardNumber); }
	final void notifyEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) { listener.onEncryptDataResult(isSuccess, data); }
	final void notifyRequestSelectApplication(ArrayList<String> appList, boolean isReselect) { listener.onSelectApplication(appList); }
	final void notifyRequestSetAmount() { listener.onSetAmountRequested(); }
	final void notifyPinEntryRequested(PinEntrySource source) { listener.onPinEntryRequested(source); }
	final void notifyRequestOnlineProcess(String tlv) { listener.onOnlineProcessRequested(tlv); }
	final void notifyTerminalTimeRequested() { listener.onTerminalTimeRequested(); }
	final void notifyDisplayTextRequested(DisplayMessage message) { listener.onDisplayText(message); }
	final void notifyClearDisplay() { listener.onClearDisplay(); }
	final void notifyRequestFinalConfirm() { listener.onFinalConfirm(); }
	final void notifyPrintData(int index, boolean isReprint) { listener.onPrintData(index, isReprint); }
	final void notifyPrintDataCancelled() { listener.onPrintDataCancelled(); }
	final void notifyPrintDataEnd() { listener.onPrintDataEnd(); }
	final void notifyBatteryLow(BatteryStatus status) { listener.onBatteryLow(status); }
	final void notifyError(ErrorCode code, String message) { listener.onError(code, message); }
	final void notifyDeviceReset() { listener.onDeviceReset(); }
	final void notifyPowerButtonPressed() { listener.onPowerButtonPressed(); }
	final void notifyPowerDown() { listener.onPowerDown(); }
}
