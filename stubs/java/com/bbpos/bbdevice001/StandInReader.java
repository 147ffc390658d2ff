/*
 * Stand-in for the card reader at the far end of the session engine (BleController), whose
 * protocol no file shows. It keeps what a test gives it - the card swiped, inserted or tapped, the
 * vendor token provisioned on it, its identity - and answers each command from that state through
 * the engine's notify* methods. One reader stands at the far end of every link, the audio jack's
 * too; reset() puts a new one there.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInReader {

	/** A card: its magnetic stripe tracks, and whether it has a chip. */
	public static final class Card {
		final String track1;
		final String track2;
		final boolean chip;

		/** A card with a well-formed stripe; a service code starting with 2 or 6 means a chip. */
		public Card(String pan, String name, String expiryYYMM, String serviceCode) {
			this("%B" + pan + "^" + name + "^" + expiryYYMM + serviceCode + "?",
					";" + pan + "=" + expiryYYMM + serviceCode + "?",
					serviceCode.startsWith("2") || serviceCode.startsWith("6"));
		}

		/** A card whose stripe reads as the given tracks (null when a track is blank). */
		public Card(String track1, String track2, boolean chip) {
			this.track1 = track1;
			this.track2 = track2;
			this.chip = chip;
		}
	}

	private enum Way { SWIPE, INSERT, TAP }

	private static final Pattern TRACK1 = Pattern.compile("%B(\\d{12,19})\\^([^^]{2,26})\\^(\\d{4})(\\d{3})[^?]*\\?");
	private static final Pattern TRACK2 = Pattern.compile(";(\\d{12,19})=(\\d{4})(\\d{3})[^?]*\\?");

	private static StandInReader current = new StandInReader();

	/** The reader's identity and state, as it reports them in device info. */
	public final Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
	/** The vendor token provisioned on the reader; null until one is. */
	public String vendorToken;
	/** The music volume (AudioManager's steps) from which the reader hears the phone over the audio jack. */
	public int audioVolumeNeeded = 1;

	private boolean sessionInitialized;
	private Card presented;
	private Way presentedWay;
	private BleController.CardEntryMode waitingMode;
	private BiConsumer<BleController.CardCheckResult, Hashtable<String, String>> waitingAnswer;
	private byte[] lastRawCommand;

	private StandInReader() {
		deviceInfo.put("serialNumber", "0000000000000000");
		deviceInfo.put("firmwareVersion", "1.00.00");
		deviceInfo.put("batteryLevel", "100");
	}

	public static StandInReader get() {
		return current;
	}

	/** Puts a new reader, as it left the factory, at the far end. */
	public static StandInReader reset() {
		current = new StandInReader();
		return current;
	}

	// ---- what a test does to the reader ----

	public void swipe(Card card) { present(card, Way.SWIPE); }
	public void insert(Card card) { present(card, Way.INSERT); }
	public void tap(Card card) { present(card, Way.TAP); }

	/** The bytes of the last raw command the reader received, or null. */
	public byte[] lastRawCommand() {
		return lastRawCommand;
	}

	private void present(Card card, Way way) {
		presented = card;
		presentedWay = way;
		if (waitingMode != null && accepts(waitingMode, way)) {
			answerCheckCard();
		}
	}

	// ---- commands ----

	void getDeviceInfo(BleController engine) {
		Hashtable<String, String> info = new Hashtable<String, String>(deviceInfo);
		info.put("isUsbConnected", String.valueOf(engine.getConnectionType() == BleController.ConnectionType.USB));
		info.put("isSessionInitialized", String.valueOf(sessionInitialized));
		engine.notifyDeviceInfo(info);
	}

	/** Powers the reader down and up again: what was going on and the session are gone. */
	void restart(BleController engine) {
		linkLost();
		engine.notifyDeviceReset();
	}

	void rawCommand(BleController engine, String command) {
		if (command == null || !command.matches("([0-9A-Fa-f]{2})+")) {
			engine.notifyError(BleController.ErrorCode.INPUT_INVALID, "");
			return;
		}
		byte[] bytes = new byte[command.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(command.substring(2 * i, 2 * i + 2), 16);
		}
		lastRawCommand = bytes;
		if (!engine.write(bytes)) {
			engine.notifyError(BleController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
		}
	}

	void initSession(BleController engine, String token) {
		sessionInitialized = vendorToken != null && vendorToken.equals(token);
		if (sessionInitialized) {
			engine.listener.onSessionInitialized();
		} else {
			engine.listener.onSessionError(BleController.SessionError.INVALID_VENDOR_TOKEN, "");
		}
	}

	boolean isSessionInitialized() {
		return sessionInitialized;
	}

	void resetSession() {
		sessionInitialized = false;
	}

	/** The link to the reader is gone: it forgets what it was doing and its session. */
	public void linkLost() {
		waitingMode = null;
		waitingAnswer = null;
		sessionInitialized = false;
	}

	void checkCard(BleController engine, Hashtable<String, Object> data) {
		BleController.CardEntryMode mode = (BleController.CardEntryMode) data.get("checkCardMode");
		mode = mode == null ? BleController.CardEntryMode.SWIPE_OR_INSERT : mode;
		engine.notifyWaitingForCard(mode);
		checkCard(mode, engine::notifyCheckCardResultWithData);
	}

	/** Waits for a card presented in this mode; the result goes to answer (the audio engine's way in). */
	public void checkCard(BleController.CardEntryMode mode, BiConsumer<BleController.CardCheckResult, Hashtable<String, String>> answer) {
		waitingMode = mode;
		waitingAnswer = answer;
		if (presented != null && accepts(waitingMode, presentedWay)) {
			answerCheckCard();
		}
	}

	void cancelCheckCard(BleController engine) {
		boolean waiting = waitingMode != null;
		waitingMode = null;
		waitingAnswer = null;
		engine.notifyCancelCheckCardResult(waiting);
	}

	private static boolean accepts(BleController.CardEntryMode mode, Way way) {
		return mode.name().contains(way.name());
	}

	private void answerCheckCard() {
		BiConsumer<BleController.CardCheckResult, Hashtable<String, String>> answer = waitingAnswer;
		BleController.CardEntryMode mode = waitingMode;
		Card card = presented;
		Way way = presentedWay;
		waitingMode = null;
		waitingAnswer = null;
		if (way != Way.INSERT) {
			presented = null;
		}
		if (way == Way.TAP) {
			answer.accept(BleController.CardCheckResult.TAP_CARD_DETECTED, null);
		} else if (way == Way.INSERT) {
			answer.accept(card.chip ? BleController.CardCheckResult.INSERTED_CARD
					: BleController.CardCheckResult.NOT_ICC, null);
		} else {
			Hashtable<String, String> data = decodeStripe(card);
			if (data == null) {
				answer.accept(BleController.CardCheckResult.BAD_SWIPE, null);
			} else if (card.chip && accepts(mode, Way.INSERT)) {
				answer.accept(BleController.CardCheckResult.USE_ICC_CARD, null);
			} else {
				answer.accept(BleController.CardCheckResult.MCR, data);
			}
		}
	}

	/** Reads the stripe as ISO 7813 tracks 1 and 2; null when neither track reads. */
	private static Hashtable<String, String> decodeStripe(Card card) {
		Matcher track1 = card.track1 == null ? null : TRACK1.matcher(card.track1);
		Matcher track2 = card.track2 == null ? null : TRACK2.matcher(card.track2);
		boolean track1Read = track1 != null && track1.matches();
		boolean track2Read = track2 != null && track2.matches();
		if (!track1Read && !track2Read) {
			return null;
		}
		Matcher track = track2Read ? track2 : track1;
		String pan = track.group(1);
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("maskedPAN", pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll("\\d", "X")
				+ pan.substring(pan.length() - 4));
		data.put("expiryDate", track.group(track2Read ? 2 : 3));
		data.put("serviceCode", track.group(track2Read ? 3 : 4));
		if (track1Read) {
			data.put("cardholderName", track1.group(2).trim());
		}
		return data;
	}
}
