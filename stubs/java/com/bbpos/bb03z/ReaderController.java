/*
 * Stand-in for the audio-jack reader engine's listener (com.bbpos.bb03z.ReaderController), a vendor
 * library whose protocol no file shows: the callbacks the product's ControllerListenerBridge takes.
 */
package com.bbpos.bb03z;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ReaderController {

	public interface AudioListener {
		void onRawMessage(boolean decodeData, String data);
		void onAudioAutoConfigError(ReaderTypes.AudioAutoConfigError error);
		void onVolumeLevel(double volume);
		void onDeviceReady();
		void onBatteryStatus(ReaderTypes.BatteryStatus batteryStatus);
		void onPowerChanged(boolean isPowerOn);
		void onUpdateStart();
		void onUpdateEnd();
		void onError(ReaderTypes.Error error, String message);
		void onConnected();
		void onDisconnected();
		void onBluetoothStateChanged();
		void onLegacyEvent();
		void onInitialized();
		void onDisplayText(ReaderTypes.DisplayText displayText);
		void onStandby();
		void onDataReceived(String data);
		void onLegacyTimeout();
		void onLegacyNotice();
		void onDeviceList(ArrayList<String> devices);
		void onPeripheralFound();
		void onPeripheralLost();
		void onDeviceName(String deviceName);
		void onApduResponseLength(boolean fromCommand, String apdu, int responseBufferLength);
		void onApduResponse(boolean fromCommand, String apdu);
		void onKsnReceived(String ksn);
		void onCapkEntry(CapkData capkData);
		void onCapkList(List<CapkData> capkList);
		void onKeyInfo(String id);
		void onCommStatus(boolean reachable);
		void onCheckCardResult(ReaderTypes.CheckCardResult result, Hashtable<String, String> decodeData);
		void onDeviceInfo(Hashtable<String, String> deviceInfoData);
		void onEmvCardBalanceOrSimilar(boolean hasNfcResponse, String balance);
		void onEmvCardDataOrSimilar(boolean hasNfcResponse, String cardData);
		void onEmvCardNumberOrSimilar(boolean hasNfcResponse, String pan);
		void onStringArray(String[] dataArray);
		void onReportString(String data);
		void onTagData(Hashtable<String, String> tlvTable);
		void onStringsAvailable(String[] list);
		void onBooleanTable(boolean success, Hashtable<String, String> dataTable);
		void onEncryptPinResult(boolean fromResponse, Hashtable<String, String> decodeData);
		void onHashtableCommand(Hashtable<String, String> table);
		void onConfigResult(boolean result, Hashtable<String, String> dataTable);
		void onNfcDetectCardResult(ReaderTypes.NfcDetectCardResult result, Hashtable<String, Object> dataTable);
		void onCardPresent(boolean hasNfcResponse);
		void onPrompt(boolean fromResponse, String promptMessage, String formatID, int timeout);
		void onEmvEvent(ReaderTypes.EventStatus event, String data);
		void onReversalData(String tlv);
		void onTransactionResult(ReaderTypes.TransactionResult transactionResult, Hashtable<String, String> decodeData);
		void onTransactionStarted(boolean isCardPresent);
		void onCardStatus(ReaderTypes.EventStatus event);
		void onIntegerTable(Hashtable<Integer, String> dataTable);
		void onStringEvent(String event);
		void onStop();
		void onProgress();
		void onComplete();
		void onCheckCardMode(ReaderTypes.CheckCardMode mode);
		void onSettingChanged(boolean reportable, Hashtable<String, String> dataTable);
		void onAcknowledge(boolean reportable);
		void onAcknowledgeWithData(boolean reportable, Hashtable<String, String> dataTable);
		void onSessionError(ReaderTypes.SessionError error, String message);
		void onPowerDown();
		void onObjectTable(Hashtable<String, Object> dataTable);
		void onTlvTable(Hashtable<String, ReaderTypes.EventStatus> dataTable);
		void onPreparing();
		void onCancel();
	}
}
