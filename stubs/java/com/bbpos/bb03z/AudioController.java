/*
 * Stand-in for the audio-jack reader engine (com.bbpos.bb03z.AudioController), a vendor library
 * whose protocol no file shows. The reader in the jack is StandInReader. The jack is Android's: the
 * last (sticky) headset-plug broadcast with a microphone means a reader is plugged in. The engine
 * plays at the phone's music volume, and the reader hears it from StandInReader.audioVolumeNeeded
 * on; auto-config turns the volume up step by step until the reader answers, and the settings it
 * reports, or setAutoConfig is given, are that volume. Commands the stand-in does not carry out are
 * answered with CMD_NOT_AVAILABLE.
 */
package com.bbpos.bb03z;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice001.BleController;
import com.bbpos.bbdevice001.StandInReader;

import java.util.Hashtable;

public class AudioController {

	/** The time auto-config listens for the reader at each volume. */
	public static final long AUTO_CONFIG_STEP_MS = 200;

	/** The reader's name for each AudioCheckCardMode, in that enum's order. */
	private static final ReaderTypes.CheckCardMode[] READER_MODES = { ReaderTypes.CheckCardMode.MAG_OR_INSERT,
			ReaderTypes.CheckCardMode.MAG, ReaderTypes.CheckCardMode.INSERT, ReaderTypes.CheckCardMode.SWIPE,
			ReaderTypes.CheckCardMode.MAG_OR_SWIPE, ReaderTypes.CheckCardMode.INSERT_OR_SWIPE, ReaderTypes.CheckCardMode.TAP,
			ReaderTypes.CheckCardMode.MANUAL_KEYIN };
	/** The reader's name for each BleController.CardCheckResult, in that enum's order (MCR: see result). */
	private static final ReaderTypes.CheckCardResult[] READER_RESULTS = { ReaderTypes.CheckCardResult.NO_CARD,
			ReaderTypes.CheckCardResult.NON_INT_CARD, ReaderTypes.CheckCardResult.NON_ICC_CARD,
			ReaderTypes.CheckCardResult.BAD_SWIPE, ReaderTypes.CheckCardResult.MSR_NO_PIN,
			ReaderTypes.CheckCardResult.MAG_HEAD_FAIL, ReaderTypes.CheckCardResult.ICC_CARD,
			ReaderTypes.CheckCardResult.ICC_CARD_SOFT, null, ReaderTypes.CheckCardResult.CARD_PRESENT_MANUAL_ENTRY };

	private final Context context;
	private final ReaderController.AudioListener listener;
	private final AudioManager audioManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean detectPlugged = true;
	private boolean sessionInitialized = false;
	/** The volume auto-config tries next; 0 while it is not running. */
	private int autoConfigVolume = 0;

	private final Runnable autoConfigStep = new Runnable() {
		@Override
		public void run() {
			int volume = autoConfigVolume;
			int maximum = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			listener.onVolumeLevel(100.0 * volume / maximum);
			if (heard()) {
				autoConfigVolume = 0;
				listener.onRawMessage(volume == maximum, String.valueOf(volume));
			} else if (volume == maximum) {
				autoConfigVolume = 0;
				listener.onAudioAutoConfigError(ReaderTypes.AudioAutoConfigError.NOT_SUPPORTED);
			} else {
				autoConfigVolume++;
				handler.postDelayed(this, AUTO_CONFIG_STEP_MS);
			}
		}
	};

	private AudioController(Context context, ReaderController.AudioListener listener) {
		this.context = context;
		this.listener = listener;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static AudioController getInstance(Context context, ReaderController.AudioListener listener) {
		return new AudioController(context, listener);
	}

	private static StandInReader reader() {
		return StandInReader.get();
	}

	private void unsupported(String command) {
		listener.onError(ReaderTypes.Error.CMD_NOT_AVAILABLE, command + " is not supported by the reader");
	}

	private boolean heard() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) >= reader().audioVolumeNeeded;
	}

	/** Whether a command gets to the reader; if not, says why: no reader in the jack, or no answer. */
	private boolean reaches() {
		if (detectPlugged && !isDevicePlugged()) {
			listener.onPeripheralLost();
		} else if (!heard()) {
			listener.onError(ReaderTypes.Error.TIMEOUT, "");
		} else {
			return true;
		}
		return false;
	}

	public void start() {
		if (detectPlugged && !isDevicePlugged()) {
			listener.onPeripheralLost();
		}
	}

	public void stop() {
		handler.removeCallbacks(autoConfigStep);
		autoConfigVolume = 0;
		reader().linkLost();
	}

	public void release() { stop(); }
	public void cancel() { unsupported("cancel"); }

	public boolean isDevicePlugged() {
		Intent plug = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		return plug != null && plug.getIntExtra("state", 0) != 0 && plug.getIntExtra("microphone", 0) != 0;
	}

	public void setDetectPlugged(boolean detectPlugged) { this.detectPlugged = detectPlugged; }
	public boolean isDetectPlugged() { return detectPlugged; }

	public void startAutoConfig() {
		if (detectPlugged && !isDevicePlugged()) {
			listener.onPeripheralLost();
		} else if (autoConfigVolume == 0) {
			autoConfigVolume = 1;
			handler.postDelayed(autoConfigStep, AUTO_CONFIG_STEP_MS);
		}
	}

	public void cancelAutoConfig() {
		if (autoConfigVolume != 0) {
			handler.removeCallbacks(autoConfigStep);
			autoConfigVolume = 0;
			listener.onAudioAutoConfigError(ReaderTypes.AudioAutoConfigError.INTERRUPTED);
		}
	}

	/** The settings are a music volume, as auto-config reports them. */
	public void setAutoConfig(String settings) {
		try {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(settings), 0);
		} catch (NumberFormatException e) {
			listener.onError(ReaderTypes.Error.INPUT_INVALID_FORMAT, settings);
		}
	}

	/** Back to the default: full volume. */
	public void resetConfig() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}

	public void checkCard(Hashtable<String, Object> data) {
		if (reaches()) {
			AudioTypes.AudioCheckCardMode mode = (AudioTypes.AudioCheckCardMode) data.get("checkCardMode");
			listener.onCheckCardMode(READER_MODES[mode.ordinal()]);
			reader().checkCard(BleController.CardEntryMode.valueOf(mode.name()), (result, decoded) -> listener.onCheckCardResult(result(result, decoded), decoded));
		}
	}

	/** A stripe whose service code asks for a PIN (third digit 0, 3 or 5) reads as MSR_PIN. */
	private static ReaderTypes.CheckCardResult result(BleController.CardCheckResult result, Hashtable<String, String> decoded) {
		if (result == BleController.CardCheckResult.MCR && "035".indexOf(decoded.get("serviceCode").charAt(2)) >= 0) {
			return ReaderTypes.CheckCardResult.MSR_PIN;
		}
		return READER_RESULTS[result.ordinal()];
	}

	public void getDeviceInfo() { unsupported("getDeviceInfo"); }
	public void isDeviceHere() { unsupported("isDeviceHere"); }
	public void sendText(String command) { unsupported("sendText"); }
	public void initSession(String vendorToken) { unsupported("initSession"); }
	public boolean isSessionInitialized() { return sessionInitialized; }
	public void resetSession() { sessionInitialized = false; }
	public boolean setAmount(String amount, String cashbackAmount, String currencyCode, AudioTypes.AudioTransactionType type) { unsupported("setAmount"); return false; }
	public void cancelSetAmount() { unsupported("cancelSetAmount"); }
	public void startSwipe() { unsupported("startSwipe"); }
	public void cancelCheckCard() { unsupported("cancelCheckCard"); }
	public void cancelPinEntry() { unsupported("cancelPinEntry"); }
	public void bypassPinEntry() { unsupported("bypassPinEntry"); }
	public void sendPinEntryResult(String pin) { unsupported("sendPinEntryResult"); }
	public void startEmv(Hashtable<String, Object> data) { unsupported("startEmv"); }
	public void selectApplication(int index) { unsupported("selectApplication"); }
	public void cancelSelectApplication() { unsupported("cancelSelectApplication"); }
	public void sendOnlineProcessResult(String tlv) { unsupported("sendOnlineProcessResult"); }
	public void sendTerminalTime(String terminalTime) { unsupported("sendTerminalTime"); }
	public void sendFinalConfirmResult(boolean isConfirmed) { unsupported("sendFinalConfirmResult"); }
	public void sendFinalConfirmResult(boolean isConfirmed, String tlv) { unsupported("sendFinalConfirmResult"); }
	public void updateTerminalSetting(String tlv) { unsupported("updateTerminalSetting"); }
	public void readTerminalSetting(String tag) { unsupported("readTerminalSetting"); }
	public void getEmvCardData() { unsupported("getEmvCardData"); }
	public void getEmvCardNumber() { unsupported("getEmvCardNumber"); }
	public void getCAPKList() { unsupported("getCAPKList"); }
	public void getCAPKDetail(String location) { unsupported("getCAPKDetail"); }
	public void findCapkLocation(Hashtable<String, String> data) { unsupported("findCapkLocation"); }
	public void updateCapk(CapkData capk) { unsupported("updateCapk"); }
	public void getEmvReportList() { unsupported("getEmvReportList"); }
	public void getEmvReport(String applicationIndex) { unsupported("getEmvReport"); }
	public void encryptPin(Hashtable<String, Object> data) { unsupported("encryptPin"); }
	public void encryptDataWithSettings(Hashtable<String, Object> data) { unsupported("encryptDataWithSettings"); }
	public void powerOnIcc() { unsupported("powerOnIcc"); }
	public void powerOffIcc() { unsupported("powerOffIcc"); }
	public void sendApdu(String apdu) { unsupported("sendApdu"); }
	public void sendApduWithLength(String apdu, int apduLength) { unsupported("sendApduWithLength"); }
	public void startNfcDetection(Hashtable<String, Object> data) { unsupported("startNfcDetection"); }
	public void stopNfcDetection(Hashtable<String, Object> data) { unsupported("stopNfcDetection"); }
	public void nfcDataExchange(Hashtable<String, Object> data) { unsupported("nfcDataExchange"); }
}
