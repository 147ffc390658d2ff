/*
 * Stand-in for the audio-jack reader engine (com.bbpos.bb03z.AudioController), a vendor library
 * whose protocol no file shows. It has the members the controller calls and keeps the listener
 * it is given; no audio reader answers through it yet.
 */
package com.bbpos.bb03z;

import android.content.Context;

import java.util.Hashtable;

public class AudioController {

	private final Context context;
	private final ReaderController.AudioListener listener;
	private boolean detectPlugged = true;
	private boolean sessionInitialized = false;

	private AudioController(Context context, ReaderController.AudioListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public static AudioController getInstance(Context context, ReaderController.AudioListener listener) {
		return new AudioController(context, listener);
	}

	public void start() {}
	public void stop() {}
	public void release() {}
	public void cancel() {}
	public boolean isDevicePlugged() { return false; }
	public void setDetectPlugged(boolean detectPlugged) { this.detectPlugged = detectPlugged; }
	public boolean isDetectPlugged() { return detectPlugged; }
	public void startAutoConfig() {}
	public void cancelAutoConfig() {}
	public void setAutoConfig(String settings) {}
	public void resetConfig() {}
	public void getDeviceInfo() {}
	public void isDeviceHere() {}
	public void sendText(String command) {}
	public void initSession(String vendorToken) {}
	public boolean isSessionInitialized() { return sessionInitialized; }
	public void resetSession() { sessionInitialized = false; }
	public boolean setAmount(String amount, String cashbackAmount, String currencyCode, AudioTypes.AudioTransactionType type) { return false; }
	public void cancelSetAmount() {}
	public void checkCard(Hashtable<String, Object> data) {}
	public void startSwipe() {}
	public void cancelCheckCard() {}
	public void cancelPinEntry() {}
	public void bypassPinEntry() {}
	public void sendPinEntryResult(String pin) {}
	public void startEmv(Hashtable<String, Object> data) {}
	public void selectApplication(int index) {}
	public void cancelSelectApplication() {}
	public void sendOnlineProcessResult(String tlv) {}
	public void sendTerminalTime(String terminalTime) {}
	public void sendFinalConfirmResult(boolean isConfirmed) {}
	public void sendFinalConfirmResult(boolean isConfirmed, String tlv) {}
	public void updateTerminalSetting(String tlv) {}
	public void readTerminalSetting(String tag) {}
	public void getEmvCardData() {}
	public void getEmvCardNumber() {}
	public void getCAPKList() {}
	public void getCAPKDetail(String location) {}
	public void findCapkLocation(Hashtable<String, String> data) {}
	public void updateCapk(CapkData capk) {}
	public void getEmvReportList() {}
	public void getEmvReport(String applicationIndex) {}
	public void encryptPin(Hashtable<String, Object> data) {}
	public void encryptDataWithSettings(Hashtable<String, Object> data) {}
	public void powerOnIcc() {}
	public void powerOffIcc() {}
	public void sendApdu(String apdu) {}
	public void sendApduWithLength(String apdu, int apduLength) {}
	public void startNfcDetection(Hashtable<String, Object> data) {}
	public void stopNfcDetection(Hashtable<String, Object> data) {}
	public void nfcDataExchange(Hashtable<String, Object> data) {}
}
