/*
 * Stand-in for the audio-jack reader engine (com.bbpos.bb03z.AudioController), a vendor library
 * whose protocol no file shows. The reader in the jack is StandInReader, the one behind the session
 * engine too: each command goes to it through a BleController of this engine's own, and the
 * reader's answers, as that engine's Listener calls, come back as this engine's AudioListener
 * callbacks (see answer). The jack is Android's: the last (sticky) headset-plug broadcast with a
 * microphone means a reader is plugged in. The engine plays at the phone's music volume, and the
 * reader hears it from StandInReader.audioVolumeNeeded on; a command it does not hear times out.
 * Auto-config turns the volume up step by step until the reader answers, and the settings it
 * reports, or setAutoConfig is given, are that volume. cancel is answered with CMD_NOT_AVAILABLE.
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

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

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
	/**
	 * The reader's name for each BleController.TransactionResult, in that enum's order; a card taken
	 * out, a scheme or an application not accepted end the transaction as TERMINATED.
	 */
	private static final ReaderTypes.TransactionResult[] TRANSACTION_RESULTS = { ReaderTypes.TransactionResult.APPROVED,
			ReaderTypes.TransactionResult.TERMINATED, ReaderTypes.TransactionResult.DECLINED,
			ReaderTypes.TransactionResult.CANCEL_OR_TIMEOUT, ReaderTypes.TransactionResult.CAPK_FAIL,
			ReaderTypes.TransactionResult.NOT_ICC, ReaderTypes.TransactionResult.SELECT_APP_FAIL,
			ReaderTypes.TransactionResult.DEVICE_ERROR, ReaderTypes.TransactionResult.APP_BLOCKED,
			ReaderTypes.TransactionResult.TERMINATED, ReaderTypes.TransactionResult.APP_BLOCKED,
			ReaderTypes.TransactionResult.CARD_NOT_SUPPORTED, ReaderTypes.TransactionResult.COND_NOT_SATISFIED,
			ReaderTypes.TransactionResult.INVALID_ICC_DATA, ReaderTypes.TransactionResult.MISSING_MANDATORY_DATA,
			ReaderTypes.TransactionResult.NO_EMV_APPS, ReaderTypes.TransactionResult.TERMINATED,
			ReaderTypes.TransactionResult.TERMINATED, ReaderTypes.TransactionResult.CANCELLED,
			ReaderTypes.TransactionResult.TIMEOUT };
	/** The session engine's type, of the same constant names, for each request type a command's table holds. */
	private static final Map<String, Class<?>> ENGINE_TYPES = Map.of("checkCardMode", BleController.CardEntryMode.class,
			"transactionType", BleController.BleTransactionType.class, "emvOption", BleController.BleEmvOption.class,
			"readNdefRecord", BleController.NdefRecord.class, "encryptionMethod", BleController.EncryptionMethod.class,
			"encryptionKeySource", BleController.EncryptionKeySource.class,
			"encryptionPaddingMethod", BleController.EncryptionPaddingMethod.class, "keyUsage", BleController.EncryptionKeyUsage.class);

	private final Context context;
	private final ReaderController.AudioListener listener;
	private final AudioManager audioManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The link to the reader in the jack: commands go through it, answers come back to answer(). */
	private final BleController link;
	private boolean detectPlugged = true;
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
		link = new BleController(context, (BleController.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BleController.Listener.class }, (proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(this, args);
					}
					answer(method.getName(), args);
					return null;
				}));
		link.startAudio();
	}

	public static AudioController getInstance(Context context, ReaderController.AudioListener listener) {
		return new AudioController(context, listener);
	}

	private static StandInReader reader() {
		return StandInReader.get();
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

	/** Plays the command to the reader, if it gets there. */
	private void send(Runnable command) {
		if (reaches()) {
			command.run();
		}
	}

	/**
	 * The reader's answer, a BleController.Listener call, as the callback of this engine that the
	 * product's ControllerListenerBridge hands on to the controller method reporting that result.
	 * Nothing to cancel or to power off is CMD_NOT_AVAILABLE.
	 */
	@SuppressWarnings("unchecked")
	private void answer(String callback, Object[] a) {
		switch (callback) {
			case "onDeviceInfo": listener.onDeviceInfo((Hashtable<String, String>) a[0]); break;
			case "onSessionInitialized": listener.onInitialized(); break;
			case "onSessionError":
				listener.onSessionError(ReaderTypes.SessionError.values()[((Enum<?>) a[0]).ordinal()], (String) a[1]);
				break;
			case "onWaitingForCard":
				listener.onCheckCardMode(READER_MODES[byName(a[0], AudioTypes.AudioCheckCardMode.class, null).ordinal()]);
				break;
			case "onCheckCardResult":
				Hashtable<String, String> decoded = (Hashtable<String, String>) a[1];
				listener.onCheckCardResult(result((BleController.CardCheckResult) a[0], decoded), decoded);
				break;
			case "onCancelCheckCardResult": answerOrNotAvailable((Boolean) a[0], listener::onCancel); break;
			case "onSelectApplication": listener.onDeviceList(new ArrayList<String>((List<String>) a[0])); break;
			case "onSetAmountRequested": listener.onPreparing(); break;
			case "onTerminalTimeRequested": listener.onProgress(); break;
			case "onFinalConfirm": listener.onComplete(); break;
			case "onPinEntryRequested": listener.onStandby(); break;
			case "onPinEntryResult": listener.onStringEvent(((Enum<?>) a[0]).name()); break;
			case "onOnlineProcessRequested": listener.onDataReceived((String) a[0]); break;
			case "onDisplayText":
				ReaderTypes.DisplayText text = byName(a[0], ReaderTypes.DisplayText.class, null);
				if (text != null) {
					listener.onDisplayText(text);
				}
				break;
			case "onBatchData": listener.onTagData(tags((String) a[0])); break;
			case "onReversalData": listener.onReversalData((String) a[0]); break;
			case "onTransactionResult":
				listener.onTransactionResult(TRANSACTION_RESULTS[((Enum<?>) a[0]).ordinal()], new Hashtable<String, String>());
				break;
			case "onEmvCardDataResult": listener.onEmvCardDataOrSimilar((Boolean) a[0], (String) a[1]); break;
			case "onEmvCardNumber": listener.onEmvCardNumberOrSimilar((Boolean) a[0], (String) a[1]); break;
			case "onCapkList": listener.onCapkList(capks((List<?>) a[0])); break;
			case "onCapkDetail": listener.onCapkEntry(copy(a[0], new CapkData())); break;
			case "onCapkLocation": listener.onKeyInfo((String) a[0]); break;
			case "onUpdateCapkResult": listener.onAcknowledge((Boolean) a[0]); break;
			case "onEmvReportList": listener.onHashtableCommand((Hashtable<String, String>) a[0]); break;
			case "onEmvReport": listener.onReportString((String) a[0]); break;
			case "onSettingStatus":
				listener.onSettingChanged(a[0] == BleController.TerminalSettingStatus.SUCCESS, new Hashtable<String, String>());
				break;
			case "onSettingStatusWithData":
				listener.onConfigResult(a[0] == BleController.TerminalSettingStatus.SUCCESS, tags((String) a[1]));
				break;
			case "onEncryptPinResult": listener.onEncryptPinResult((Boolean) a[0], (Hashtable<String, String>) a[1]); break;
			case "onEncryptDataResult": listener.onBooleanTable((Boolean) a[0], (Hashtable<String, String>) a[1]); break;
			case "onPowerOnIccResult":
				Hashtable<String, String> atr = (Hashtable<String, String>) a[1];
				listener.onPrompt((Boolean) a[0], null, atr.get("atr"), Integer.parseInt(atr.get("atrLength")));
				break;
			case "onPowerOffIccResult": answerOrNotAvailable((Boolean) a[0], () -> listener.onPowerChanged(false)); break;
			case "onApduResult":
				Hashtable<String, String> response = (Hashtable<String, String>) a[1];
				if ((Boolean) a[0]) {
					listener.onApduResponseLength(true, response.get("apdu"), Integer.parseInt(response.get("apduLength")));
				} else {
					listener.onApduResponse(false, "");
				}
				break;
			case "onNfcDetectCardResult":
				listener.onNfcDetectCardResult(byName(a[0], ReaderTypes.NfcDetectCardResult.class, null), (Hashtable<String, Object>) a[1]);
				break;
			case "onNfcDataExchangeResult": listener.onAcknowledgeWithData((Boolean) a[0], (Hashtable<String, String>) a[1]); break;
			case "onError": listener.onError(byName(a[0], ReaderTypes.Error.class, ReaderTypes.Error.UNKNOWN), (String) a[1]); break;
			default: break;
		}
	}

	/** The answer when there was something to do; otherwise the command was not available. */
	private void answerOrNotAvailable(boolean done, Runnable answer) {
		if (done) {
			answer.run();
		} else {
			notAvailable();
		}
	}

	private void notAvailable() {
		listener.onError(ReaderTypes.Error.CMD_NOT_AVAILABLE, "");
	}

	/** The constant of that type with the value's name, or otherwise. */
	private static <E extends Enum<E>> E byName(Object value, Class<E> type, E otherwise) {
		for (E constant : type.getEnumConstants()) {
			if (constant.name().equals(((Enum<?>) value).name())) {
				return constant;
			}
		}
		return otherwise;
	}

	/** A BER-TLV string as its tags and values. */
	private static Hashtable<String, String> tags(String tlv) {
		return new Hashtable<String, String>(StandInReader.decode(tlv));
	}

	/** The command's table with each request type as the session engine's type of the same name. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Hashtable<String, Object> engineData(Hashtable<String, Object> data) {
		Hashtable<String, Object> converted = new Hashtable<String, Object>(data);
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			if (ENGINE_TYPES.containsKey(entry.getKey()) && entry.getValue() instanceof Enum) {
				converted.put(entry.getKey(), byName(entry.getValue(), (Class) ENGINE_TYPES.get(entry.getKey()), null));
			}
		}
		return converted;
	}

	/** The reader's CAPK record and this engine's have the same fields; a null record stays null. */
	private static <T> T copy(Object from, T to) {
		if (from == null) {
			return null;
		}
		try {
			for (Field field : to.getClass().getFields()) {
				field.set(to, from.getClass().getField(field.getName()).get(from));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return to;
	}

	private static List<CapkData> capks(List<?> stored) {
		List<CapkData> list = new ArrayList<CapkData>();
		for (Object capk : stored) {
			list.add(copy(capk, new CapkData()));
		}
		return list;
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
	public void cancel() { notAvailable(); }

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

	/** A stripe whose service code asks for a PIN (third digit 0, 3 or 5) reads as MSR_PIN. */
	private static ReaderTypes.CheckCardResult result(BleController.CardCheckResult result, Hashtable<String, String> decoded) {
		if (result == BleController.CardCheckResult.MCR && "035".indexOf(decoded.get("serviceCode").charAt(2)) >= 0) {
			return ReaderTypes.CheckCardResult.MSR_PIN;
		}
		return READER_RESULTS[result.ordinal()];
	}

	/** Whether the reader answers: it is in the jack and hears the phone. */
	public void isDeviceHere() { listener.onCommStatus((!detectPlugged || isDevicePlugged()) && heard()); }

	public void checkCard(Hashtable<String, Object> data) { send(() -> link.checkCard(engineData(data))); }
	public void getDeviceInfo() { send(link::getDeviceInfo); }
	public void sendText(String command) { send(() -> link.sendText(command)); }
	public void initSession(String vendorToken) { send(() -> link.initSession(vendorToken)); }
	public boolean isSessionInitialized() { return link.isSessionInitialized(); }
	public void resetSession() { link.resetSession(); }
	public void cancelSetAmount() { send(link::cancelSetAmount); }
	public void cancelCheckCard() { send(link::cancelCheckCard); }
	public void cancelPinEntry() { send(link::cancelPinEntry); }
	public void bypassPinEntry() { send(link::bypassPinEntry); }
	public void sendPinEntryResult(String pin) { send(() -> link.sendPinEntryResult(pin)); }
	public void startEmv(Hashtable<String, Object> data) { send(() -> link.startEmv(engineData(data))); }
	public void selectApplication(int index) { send(() -> link.selectApplication(index)); }
	public void cancelSelectApplication() { send(link::cancelSelectApplication); }
	public void sendOnlineProcessResult(String tlv) { send(() -> link.sendOnlineProcessResult(tlv)); }
	public void sendTerminalTime(String terminalTime) { send(() -> link.sendTerminalTime(terminalTime)); }
	public void sendFinalConfirmResult(boolean isConfirmed) { send(() -> link.sendFinalConfirmResult(isConfirmed)); }
	public void sendFinalConfirmResult(boolean isConfirmed, String tlv) { send(() -> link.sendFinalConfirmResult(isConfirmed, tlv)); }
	public void updateTerminalSetting(String tlv) { send(() -> link.updateTerminalSetting(tlv)); }
	public void readTerminalSetting(String tag) { send(() -> link.readTerminalSetting(tag)); }
	public void getEmvCardData() { send(link::getEmvCardData); }
	public void getEmvCardNumber() { send(link::getEmvCardNumber); }
	public void getCAPKList() { send(link::getCAPKList); }
	public void getCAPKDetail(String location) { send(() -> link.getCAPKDetail(location)); }
	public void findCapkLocation(Hashtable<String, String> data) { send(() -> link.findCapkLocation(data)); }
	public void updateCapk(CapkData capk) { send(() -> link.updateCapk(copy(capk, new com.bbpos.bbdevice001.CapkData()))); }
	public void getEmvReportList() { send(link::getEmvReportList); }
	public void getEmvReport(String applicationIndex) { send(() -> link.getEmvReport(applicationIndex)); }
	public void encryptPin(Hashtable<String, Object> data) { send(() -> link.encryptPin(data)); }
	public void encryptDataWithSettings(Hashtable<String, Object> data) { send(() -> link.encryptDataWithSettings(engineData(data))); }
	public void powerOnIcc() { send(() -> link.powerOnIcc(new Hashtable<String, Object>())); }
	public void powerOffIcc() { send(link::powerOffIcc); }
	public void sendApduWithLength(String apdu, int apduLength) { sendApdu(apdu); }
	public void startNfcDetection(Hashtable<String, Object> data) { send(() -> link.startNfcDetection(data)); }
	public void stopNfcDetection(Hashtable<String, Object> data) { send(() -> link.stopNfcDetection(data)); }
	public void nfcDataExchange(Hashtable<String, Object> data) { send(() -> link.nfcDataExchange(engineData(data))); }

	/** The reader answers with the response and its length in bytes. */
	public void sendApdu(String apdu) {
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("apdu", apdu);
		send(() -> link.sendApdu(data));
	}

	public boolean setAmount(String amount, String cashbackAmount, String currencyCode, AudioTypes.AudioTransactionType type) {
		String[] keys = { "amount", "cashbackAmount", "currencyCode" };
		String[] values = { amount, cashbackAmount, currencyCode };
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				data.put(keys[i], values[i]);
			}
		}
		if (type != null) {
			data.put("transactionType", type);
		}
		return reaches() && link.setAmount(engineData(data));
	}

	public void startSwipe() {
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("checkCardMode", AudioTypes.AudioCheckCardMode.SWIPE);
		checkCard(data);
	}
}
