/*
 * Stand-in for the card reader at the far end of the session engine (BleController), whose
 * protocol no file shows. It keeps what a test gives it - the card swiped, inserted or tapped, the
 * keys pressed on its keypad, the vendor token, master key and paper provisioned on it, its
 * identity - and what the app stores on it (terminal settings, AIDs, CAPKs, GPRS and Wi-Fi
 * settings, session keys), and answers each command from that state through the engine's notify*
 * methods or its listener. It runs the EMV steps a transaction needs, checks a chip's offline PIN,
 * answers the chip's APDUs, encrypts with the keys injected, and prints what the printer commands
 * draw. One reader stands at the far end of every link, the audio jack's too;
 * reset() puts a new one there.
 */
package com.bbpos.bbdevice001;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StandInReader {

	/** A card: its magnetic stripe tracks, whether it has a chip, and what the chip holds. */
	public static final class Card {
		final String track1;
		final String track2;
		final boolean chip;
		final String pan;
		final String name;
		final String expiry;
		final String serviceCode;
		/** The chip's EMV applications, AID to label, in the chip's order. */
		public final Map<String, String> applications = new LinkedHashMap<String, String>();
		/** The index of the CA public key (tag 8F) the chip's data is signed under. */
		public String capkIndex = "92";
		/** The PIN the chip checks offline; null when it asks for none. */
		public String pin;
		/** The chip's answer to reset. */
		public String atr = "3B021450";
		/** The NDEF records a contactless card holds, as hex. */
		public final List<String> ndefRecords = new ArrayList<String>();

		/** A card with a well-formed stripe; a service code starting with 2 or 6 means a chip. */
		public Card(String pan, String name, String expiryYYMM, String serviceCode) {
			this("%B" + pan + "^" + name + "^" + expiryYYMM + serviceCode + "?",
					";" + pan + "=" + expiryYYMM + serviceCode + "?",
					serviceCode.startsWith("2") || serviceCode.startsWith("6"), pan, name, expiryYYMM, serviceCode);
		}

		/** A card whose stripe reads as the given tracks (null when a track is blank). */
		public Card(String track1, String track2, boolean chip) {
			this(track1, track2, chip, null, null, null, null);
		}

		private Card(String track1, String track2, boolean chip, String pan, String name, String expiry, String serviceCode) {
			this.track1 = track1;
			this.track2 = track2;
			this.chip = chip;
			this.pan = pan;
			this.name = name;
			this.expiry = expiry;
			this.serviceCode = serviceCode;
		}

		/** The chip's cardholder record: track 2 equivalent, PAN, name and expiry date. */
		String record() {
			String track2 = pan + "D" + expiry + serviceCode;
			return BleController.tlv("57", track2.length() % 2 == 0 ? track2 : track2 + "F") + BleController.tlv("5A", bcd(pan))
					+ BleController.tlv("5F20", hex(name.getBytes(StandardCharsets.US_ASCII)))
					+ BleController.tlv("5F24", expiry + YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)),
							Integer.parseInt(expiry.substring(2))).atEndOfMonth().getDayOfMonth());
		}
	}

	private enum Way { SWIPE, INSERT, TAP }
	private enum Step { APPLICATION, AMOUNT, TIME, CONFIRM, PIN, ONLINE }
	private enum Prompt { PIN, PHONE_NUMBER, AMOUNT }

	/** ISO 8583 processing codes (tag 9C), by BleTransactionType. */
	private static final String[] PROCESSING_CODES = { "00", "00", "09", "31", "40", "50", "20", "02", "00" };
	private static final String HEX_BYTES = "([0-9A-Fa-f]{2})+";
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final Pattern TRACK1 = Pattern.compile("%B(\\d{12,19})\\^([^^]{2,26})\\^(\\d{4})(\\d{3})[^?]*\\?");
	private static final Pattern TRACK2 = Pattern.compile(";(\\d{12,19})=(\\d{4})(\\d{3})[^?]*\\?");

	private static StandInReader current = new StandInReader();

	/** The reader's identity and state, as it reports them in device info. */
	public final Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
	/** The vendor token provisioned on the reader; null until one is. */
	public String vendorToken;
	/** The key-encryption key (16 bytes, hex) injected at the factory; session keys come under it. */
	public final String masterKey = hex(random(16));
	/** Whether the reader has a PIN pad; without one it asks the phone for the PIN. */
	public boolean keypad = true;
	/** Whether the printer has paper and its cover is closed. */
	public boolean paperLoaded = true;
	/** What the printer has printed: the dot rows of its images and barcodes, and its text. */
	public final List<boolean[]> printedDots = new ArrayList<boolean[]>();
	public final StringBuilder printedText = new StringBuilder();
	/** The terminal's AIDs, each a table of EMV tag to hex value with the AID under 9F06. */
	public final List<Hashtable<String, String>> aids = new ArrayList<Hashtable<String, String>>();
	/** The CA public keys stored on the reader. */
	public final List<CapkData> capks = new ArrayList<CapkData>();
	final Hashtable<String, String> terminalSettings = new Hashtable<String, String>();
	final Hashtable<String, String> gprsSettings = new Hashtable<String, String>();
	final Hashtable<String, String> wiFiSettings = new Hashtable<String, String>();
	/** The session keys injected, as hex, by index; the key usages TEK, TAK and TPK name indexes 0, 1 and 2. */
	private final String[] sessionKeys = new String[5];
	/** The music volume (AudioManager's steps) from which the reader hears the phone over the audio jack. */
	public int audioVolumeNeeded = 1;

	private boolean sessionInitialized;
	private Card presented;
	private Way presentedWay;
	private BleController.CardEntryMode waitingMode;
	private BiConsumer<BleController.CardCheckResult, Hashtable<String, String>> waitingAnswer;
	private byte[] lastRawCommand;

	// an EMV transaction: its engine while one runs, the step it waits at, what it has so far
	private BleController emvEngine;
	private Step step;
	private Card emvCard;
	private boolean emvInserted;
	private List<String> emvCandidates;
	private String emvAid;
	private String emvAmount;
	private String emvTime;
	private String emvConfirmation;
	private String emvNumber;
	private boolean emvPinDone;
	// what the keypad is prompting for, and for whom
	private Prompt prompt;
	private BleController promptEngine;
	private String pinPan;
	private Currency inputCurrency;
	private boolean iccPowered;
	private boolean applicationSelected;
	private BleController nfcEngine;
	private int ndefIndex;
	private int receipts;
	private int receiptIndex;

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

	/** Takes the inserted card out. */
	public void remove() {
		presented = null;
		iccPowered = false;
	}

	/** The cardholder types digits on the keypad and presses enter: a PIN, a phone number or an amount. */
	public void enterOnKeypad(String digits) {
		BleController engine = promptEngine;
		if (prompt == Prompt.PIN) {
			pinEntered(digits);
		} else if (prompt == Prompt.PHONE_NUMBER) {
			prompt = null;
			boolean valid = digits.matches("\\d{8,15}");
			engine.notifyPhoneNumber(valid ? BleController.PhoneEntryResult.ENTERED : BleController.PhoneEntryResult.WRONG_LENGTH,
					valid ? digits : "");
		} else if (prompt == Prompt.AMOUNT) {
			Hashtable<String, String> amount = new Hashtable<String, String>();
			amount.put("amount", new BigDecimal(new BigInteger(digits), inputCurrency.getDefaultFractionDigits()).toPlainString());
			amount.put("currencyCode", String.format("%03d", inputCurrency.getNumericCode()));
			engine.notifyAmount(amount);
		}
	}

	/** Loads a session key (hex) at an index, as a key-loading bench does; 2 is the PIN key. */
	public void loadKey(int index, String key) {
		sessionKeys[index] = key;
	}

	/** The bytes of the last raw command the reader received, or null. */
	public byte[] lastRawCommand() {
		return lastRawCommand;
	}

	private void present(Card card, Way way) {
		presented = card;
		presentedWay = way;
		iccPowered = false;
		if (waitingMode != null && accepts(waitingMode, way)) {
			answerCheckCard();
		} else if (nfcEngine != null && way == Way.TAP) {
			nfcEngine.listener.onNfcDetectCardResult(BleController.NfcDetectCardResult.CARD_DETECTED, new Hashtable<String, Object>());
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
		if (command == null || !command.matches(HEX_BYTES)) {
			engine.notifyError(BleController.ErrorCode.INPUT_INVALID, "");
			return;
		}
		byte[] bytes = bytes(command);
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
		emvEngine = null;
		prompt = null;
		nfcEngine = null;
		receipts = 0;
		iccPowered = false;
	}

	void checkCard(BleController engine, Hashtable<String, Object> data) {
		emvEngine = null;
		waitForCard(engine, data);
	}

	private void waitForCard(BleController engine, Hashtable<String, Object> data) {
		BleController.CardEntryMode mode = (BleController.CardEntryMode) data.get("checkCardMode");
		mode = mode == null ? BleController.CardEntryMode.SWIPE_OR_INSERT : mode;
		engine.notifyWaitingForCard(mode);
		checkCard(mode, engine::notifyCheckCardResultWithData);
	}

	/** Waits for a card presented in this mode; the result goes to answer. */
	private void checkCard(BleController.CardEntryMode mode, BiConsumer<BleController.CardCheckResult, Hashtable<String, String>> answer) {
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
		if (emvEngine != null && way != Way.SWIPE) {
			emvCardPresented(card, way == Way.INSERT);
			return;
		}
		emvEngine = null;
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
		data.put("maskedPAN", mask(pan));
		data.put("expiryDate", track.group(track2Read ? 2 : 3));
		data.put("serviceCode", track.group(track2Read ? 3 : 4));
		if (track1Read) {
			data.put("cardholderName", track1.group(2).trim());
		}
		return data;
	}

	// ---- an EMV transaction ----

	void startEmv(BleController engine, Hashtable<String, Object> data) {
		emvAmount = data.containsKey("amount") ? amountTlv(data) : null;
		emvTime = data.containsKey("terminalTime") ? timeTlv(data.get("terminalTime")) : null;
		if ((data.containsKey("amount") && emvAmount == null) || (data.containsKey("terminalTime") && emvTime == null)) {
			engine.notifyError(BleController.ErrorCode.INPUT_INVALID, "");
			return;
		}
		emvEngine = engine;
		emvAid = null;
		emvConfirmation = null;
		emvNumber = hex(random(4));
		emvPinDone = false;
		waitForCard(engine, data);
	}

	/** The chip offers its applications; those the terminal's AIDs take are candidates. */
	private void emvCardPresented(Card card, boolean inserted) {
		emvCard = card;
		emvInserted = inserted;
		emvCandidates = new ArrayList<String>();
		ArrayList<String> labels = new ArrayList<String>();
		for (Map.Entry<String, String> application : card.applications.entrySet()) {
			if (aidIndex(application.getKey()) >= 0) {
				emvCandidates.add(application.getKey());
				labels.add(application.getValue());
			}
		}
		if (!card.chip) {
			endEmv(BleController.TransactionResult.NOT_ICC);
		} else if (card.applications.isEmpty()) {
			endEmv(BleController.TransactionResult.NO_EMV_APPS);
		} else if (emvCandidates.isEmpty()) {
			endEmv(BleController.TransactionResult.NOT_ACCEPTED);
		} else if (emvCandidates.size() > 1) {
			step = Step.APPLICATION;
			emvEngine.notifyRequestSelectApplication(labels, false);
		} else {
			select(emvCandidates.get(0));
		}
	}

	private void select(String aid) {
		if (findCapk(aid.substring(0, 10), emvCard.capkIndex) == null) {
			endEmv(BleController.TransactionResult.CAPK_FAIL);
		} else {
			emvAid = aid;
			proceed();
		}
	}

	/** Asks for what the transaction still lacks, in turn; with all of it, goes online. */
	private void proceed() {
		BleController engine = emvEngine;
		if (emvAmount == null) {
			step = Step.AMOUNT;
			engine.notifyRequestSetAmount();
		} else if (emvTime == null) {
			step = Step.TIME;
			engine.notifyTerminalTimeRequested();
		} else if (emvConfirmation == null) {
			step = Step.CONFIRM;
			engine.notifyRequestFinalConfirm();
		} else if (emvCard.pin != null && !emvPinDone) {
			step = Step.PIN;
			requestPin(engine);
		} else {
			step = Step.ONLINE;
			engine.notifyRequestOnlineProcess(emvData("80"));
		}
	}

	private void endEmv(BleController.TransactionResult result) {
		BleController engine = emvEngine;
		emvEngine = null;
		step = null;
		engine.notifyTransactionResult(result);
	}

	/** Whether the transaction waits at that step; if not, the command is not available. */
	private boolean at(Step expected, BleController engine) {
		if (emvEngine != null && step == expected) {
			return true;
		}
		engine.notifyError(BleController.ErrorCode.CMD_NOT_AVAILABLE, "");
		return false;
	}

	void selectApplication(BleController engine, int index) {
		if (!at(Step.APPLICATION, engine)) {
			return;
		}
		if (index < 0 || index >= emvCandidates.size()) {
			engine.notifyError(BleController.ErrorCode.INPUT_INVALID, "");
		} else {
			select(emvCandidates.get(index));
		}
	}

	void cancelSelectApplication(BleController engine) {
		if (at(Step.APPLICATION, engine)) {
			endEmv(BleController.TransactionResult.SELECT_APP_FAIL);
		}
	}

	boolean setAmount(BleController engine, Hashtable<String, Object> data) {
		if (!at(Step.AMOUNT, engine)) {
			return false;
		}
		emvAmount = amountTlv(data);
		if (emvAmount == null) {
			engine.notifyError(BleController.ErrorCode.INPUT_INVALID, "");
			return false;
		}
		proceed();
		return true;
	}

	void cancelSetAmount() {
		if (emvEngine != null && step == Step.AMOUNT) {
			endEmv(BleController.TransactionResult.CANCELED);
		}
	}

	void sendTerminalTime(BleController engine, String terminalTime) {
		if (at(Step.TIME, engine)) {
			emvTime = timeTlv(terminalTime);
			if (emvTime == null) {
				engine.notifyError(BleController.ErrorCode.INPUT_INVALID, "");
			} else {
				proceed();
			}
		}
	}

	/** A confirmed transaction carries the TLV given with the confirmation on to the host. */
	void sendFinalConfirmResult(BleController engine, boolean isConfirmed, String tlv) {
		if (!at(Step.CONFIRM, engine)) {
			return;
		}
		if (!isConfirmed) {
			endEmv(BleController.TransactionResult.TERMINATED);
		} else if (tlv != null && decode(tlv) == null) {
			engine.notifyError(BleController.ErrorCode.INPUT_INVALID, "");
		} else {
			emvConfirmation = tlv == null ? "" : tlv.toUpperCase();
			proceed();
		}
	}

	/**
	 * The host's answer: authorisation response code (8A) "00" approves. An approval the chip
	 * can no longer complete, its card taken out, is handed back as reversal data.
	 */
	void sendOnlineProcessResult(BleController engine, String tlv) {
		if (!at(Step.ONLINE, engine)) {
			return;
		}
		Map<String, String> response = tlv == null ? null : decode(tlv);
		String responseCode = response == null || response.get("8A") == null ? "5A33" : response.get("8A");
		boolean approved = responseCode.equals("3030");
		if (approved && emvInserted && presented != emvCard) {
			engine.notifyReversalData(emvData("00") + BleController.tlv("8A", responseCode));
			endEmv(BleController.TransactionResult.ICC_CARD_REMOVED);
		} else {
			engine.notifyBatchData(emvData(approved ? "40" : "00") + BleController.tlv("8A", responseCode));
			endEmv(approved ? BleController.TransactionResult.APPROVED : BleController.TransactionResult.DECLINED);
		}
	}

	/**
	 * The transaction's data, with its unpredictable number, and the chip's cryptogram (9F26) over
	 * it of the kind asked for (9F27: 80 online request, 40 approval, 00 decline).
	 */
	private String emvData(String cryptogramInformation) {
		String data = BleController.tlv("4F", emvAid) + BleController.tlv("5A", bcd(emvCard.pan)) + emvAmount + emvTime
				+ emvConfirmation + BleController.tlv("9F37", emvNumber) + BleController.tlv("9F27", cryptogramInformation);
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes(data));
			// The cryptogram here is the first eight bytes of a SHA-256 digest of the data, not an
			// EMV application cryptogram, which a chip computes with its own card keys.
			return data + BleController.tlv("9F26", hex(Arrays.copyOf(digest, 8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Amount and cashback (9F02, 9F03) in the currency's minor units, currency (5F2A), type (9C); null if not valid. */
	private static String amountTlv(Hashtable<String, Object> data) {
		Currency currency = currency(data.get("currencyCode"));
		Object type = data.get("transactionType");
		String[] tags = { "9F02", "9F03" };
		Object[] amounts = { data.get("amount"), data.get("cashbackAmount") == null || "".equals(data.get("cashbackAmount")) ? "0"
				: data.get("cashbackAmount") };
		String tlv = "";
		for (int i = 0; i < 2; i++) {
			if (currency == null || !(amounts[i] instanceof String) || !((String) amounts[i]).matches("\\d{1,12}(\\.\\d+)?")) {
				return null;
			}
			BigDecimal amount = new BigDecimal((String) amounts[i]);
			String minorUnits = amount.movePointRight(currency.getDefaultFractionDigits()).toBigInteger().toString();
			if (amount.scale() > currency.getDefaultFractionDigits() || minorUnits.length() > 12 || (i == 0 && amount.signum() == 0)) {
				return null;
			}
			tlv += BleController.tlv(tags[i], String.format("%12s", minorUnits).replace(' ', '0'));
		}
		return tlv + BleController.tlv("5F2A", String.format("%04d", currency.getNumericCode()))
				+ BleController.tlv("9C", PROCESSING_CODES[type instanceof BleController.BleTransactionType ? ((Enum<?>) type).ordinal() : 0]);
	}

	/** Transaction date (9A) and time (9F21) from yyMMddHHmmss; null if that is no time. */
	private static String timeTlv(Object time) {
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		format.setLenient(false);
		try {
			if (!(time instanceof String) || !((String) time).matches("\\d{12}")) {
				return null;
			}
			format.parse((String) time);
		} catch (ParseException e) {
			return null;
		}
		return BleController.tlv("9A", ((String) time).substring(0, 6)) + BleController.tlv("9F21", ((String) time).substring(6));
	}

	/** The currency with that ISO 4217 numeric code, or null. */
	private static Currency currency(Object code) {
		for (Currency currency : Currency.getAvailableCurrencies()) {
			if (code instanceof String && ((String) code).matches("\\d{3,4}") && currency.getNumericCode() == Integer.parseInt((String) code)) {
				return currency;
			}
		}
		return null;
	}

	// ---- PIN, phone number and amount on the keypad ----

	private void requestPin(BleController engine) {
		prompt = Prompt.PIN;
		promptEngine = engine;
		engine.notifyPinEntryRequested(keypad ? BleController.PinEntrySource.KEYPAD : BleController.PinEntrySource.PHONE);
	}

	/** A PIN on its own: entered, it comes back as an ISO 9564 format 0 block under the PIN key. */
	void startPinEntry(BleController engine, Hashtable<String, Object> data) {
		pinPan = data.get("pan") instanceof String ? (String) data.get("pan") : presented == null ? null : presented.pan;
		prompt = Prompt.PIN;
		promptEngine = engine;
		engine.notifyDisplayTextRequested(BleController.DisplayMessage.ENTER_PIN);
	}

	void sendPinEntryResult(BleController engine, String pin) {
		if (prompt == Prompt.PIN) {
			pinEntered(pin);
		} else {
			engine.notifyError(BleController.ErrorCode.CMD_NOT_AVAILABLE, "");
		}
	}

	/** In a transaction the chip checks the PIN and asks again while it is wrong. */
	private void pinEntered(String pin) {
		BleController engine = promptEngine;
		Hashtable<String, String> data = new Hashtable<String, String>();
		boolean inTransaction = emvEngine != null && step == Step.PIN;
		if (pin == null || !pin.matches("\\d{4,12}")) {
			engine.notifyPinEntryResult(BleController.PinEntryResult.WRONG_PIN_LENGTH, data);
		} else if (inTransaction && !pin.equals(emvCard.pin)) {
			engine.notifyDisplayTextRequested(BleController.DisplayMessage.INCORRECT_PIN);
			engine.notifyPinEntryResult(BleController.PinEntryResult.INCORRECT_PIN, data);
		} else if (inTransaction) {
			prompt = null;
			emvPinDone = true;
			engine.notifyPinEntryResult(BleController.PinEntryResult.ENTERED, data);
			proceed();
			return;
		} else {
			prompt = null;
			String epb = pinBlock(pin, pinPan);
			if (epb != null) {
				data.put("epb", epb);
			}
			engine.notifyPinEntryResult(epb == null ? BleController.PinEntryResult.KEY_ERROR : BleController.PinEntryResult.ENTERED, data);
			return;
		}
		if (inTransaction) {
			requestPin(engine);
		}
	}

	/** Cancel (or bypass) the PIN asked for: a transaction is cancelled (or goes on without it). */
	void endPinEntry(BleController engine, BleController.PinEntryResult result) {
		if (prompt != Prompt.PIN) {
			engine.notifyError(BleController.ErrorCode.CMD_NOT_AVAILABLE, "");
			return;
		}
		prompt = null;
		engine.notifyPinEntryResult(result, new Hashtable<String, String>());
		if (emvEngine != null && step == Step.PIN && result == BleController.PinEntryResult.BYPASS) {
			emvPinDone = true;
			proceed();
		} else if (emvEngine != null && step == Step.PIN) {
			endEmv(BleController.TransactionResult.CANCELED);
		}
	}

	void startGetPhoneNumber(BleController engine) {
		prompt = Prompt.PHONE_NUMBER;
		promptEngine = engine;
	}

	void cancelGetPhoneNumber(BleController engine) {
		if (prompt == Prompt.PHONE_NUMBER) {
			prompt = null;
			engine.notifyPhoneNumber(BleController.PhoneEntryResult.CANCEL, "");
		} else {
			engine.notifyError(BleController.ErrorCode.CMD_NOT_AVAILABLE, "");
		}
	}

	/** Amounts typed on the keypad, in the currency's minor units, come back until input is disabled. */
	void enableInputAmount(BleController engine, Hashtable<String, Object> data) {
		inputCurrency = currency(data.get("currencyCode"));
		engine.notifyEnableInputAmountResult(inputCurrency != null);
		if (inputCurrency != null) {
			prompt = Prompt.AMOUNT;
			promptEngine = engine;
			engine.notifyDisplayTextRequested(BleController.DisplayMessage.ENTER_AMOUNT);
		}
	}

	void disableInputAmount(BleController engine) {
		boolean enabled = prompt == Prompt.AMOUNT;
		if (enabled) {
			prompt = null;
		}
		engine.notifyDisableInputAmountResult(enabled);
	}

	// ---- card data, CAPKs and EMV reports ----

	/** The chip card inserted, or null. */
	private Card insertedChip() {
		return presented != null && presentedWay == Way.INSERT && presented.chip && presented.pan != null ? presented : null;
	}

	void getEmvCardData(BleController engine) {
		Card card = insertedChip();
		engine.notifyEmvCardDataResult(card != null, card == null ? "" : card.record());
	}

	void getEmvCardNumber(BleController engine) {
		Card card = insertedChip();
		engine.notifyEmvCardNumber(card != null, card == null ? "" : mask(card.pan));
	}

	CapkData capkAt(String location) {
		for (CapkData capk : capks) {
			if (capk.location.equalsIgnoreCase(location)) {
				return capk;
			}
		}
		return null;
	}

	private CapkData findCapk(String rid, String index) {
		for (CapkData capk : capks) {
			if (capk.rid.equalsIgnoreCase(rid) && capk.index.equalsIgnoreCase(index)) {
				return capk;
			}
		}
		return null;
	}

	void findCapkLocation(BleController engine, Hashtable<String, String> data) {
		CapkData capk = findCapk(data.get("rid"), data.get("index"));
		engine.listener.onCapkLocation(capk == null ? "" : capk.location);
	}

	/** A CAPK whose check value (SHA-1 of RID, index, modulus, exponent) holds is stored at its location. */
	boolean updateCapk(CapkData capk) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			for (String field : new String[] { capk.rid, capk.index, capk.modulus, capk.exponent }) {
				sha1.update(bytes(field));
			}
			if (capk.location == null || !hex(sha1.digest()).equalsIgnoreCase(capk.checksum)) {
				return false;
			}
		} catch (GeneralSecurityException | RuntimeException e) {
			return false;
		}
		capks.remove(capkAt(capk.location));
		capks.add(capk);
		return true;
	}

	/** The EMV report of each application index is its AID's configuration. */
	void getEmvReportList(BleController engine) {
		Hashtable<String, String> list = new Hashtable<String, String>();
		for (int i = 0; i < aids.size(); i++) {
			list.put(String.valueOf(i), aids.get(i).get("9F06"));
		}
		engine.listener.onEmvReportList(list);
	}

	// ---- settings ----

	/** The index of the terminal AID that takes a chip's AID (equal to it, or a start of it), or -1. */
	private int aidIndex(String aid) {
		for (int i = 0; i < aids.size(); i++) {
			if (aid.toUpperCase().startsWith(aids.get(i).get("9F06"))) {
				return i;
			}
		}
		return -1;
	}

	/** An AID's tags and values are stored, over the entry of the same AID (9F06) if there is one. */
	void updateAid(BleController engine, Hashtable<String, String> data) {
		Hashtable<String, BleController.TerminalSettingStatus> statuses = new Hashtable<String, BleController.TerminalSettingStatus>();
		Hashtable<String, String> aid = new Hashtable<String, String>();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			statuses.put(entry.getKey(), !entry.getKey().matches("([0-9A-Fa-f]{2}){1,3}") ? BleController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS
					: !entry.getValue().matches(HEX_BYTES) ? BleController.TerminalSettingStatus.INVALID_VALUE : BleController.TerminalSettingStatus.SUCCESS);
			aid.put(entry.getKey().toUpperCase(), entry.getValue().toUpperCase());
		}
		if (!aid.containsKey("9F06")) {
			statuses.put("9F06", BleController.TerminalSettingStatus.TAG_NOT_FOUND);
		}
		if (Collections.singleton(BleController.TerminalSettingStatus.SUCCESS).containsAll(statuses.values())) {
			int index = aidIndex(aid.get("9F06"));
			if (index >= 0 && aids.get(index).get("9F06").equals(aid.get("9F06"))) {
				aids.set(index, aid);
			} else {
				aids.add(aid);
			}
		}
		engine.listener.onUpdateAidResult(statuses);
	}

	/** The AID at an index: its table, or as its EMV report, the table's TLV. */
	void readAid(BleController engine, String appIndex, boolean report) {
		Hashtable<String, String> aid;
		try {
			aid = aids.get(Integer.parseInt(appIndex));
		} catch (RuntimeException e) {
			engine.notifyError(BleController.ErrorCode.INPUT_INVALID, "");
			return;
		}
		if (report) {
			engine.listener.onEmvReport(BleController.encode(aid));
		} else {
			engine.listener.onReadAidResult(new Hashtable<String, Object>(aid));
		}
	}

	/** One terminal setting as a TLV is stored under its tag. */
	void updateTerminalSetting(BleController engine, String tlv) {
		Map<String, String> setting = tlv == null ? null : decode(tlv);
		if (setting == null || setting.size() != 1) {
			engine.notifyUpdateTerminalSettingResult(BleController.TerminalSettingStatus.TLV_INCORRECT);
		} else {
			terminalSettings.putAll(setting);
			engine.notifyUpdateTerminalSettingResult(BleController.TerminalSettingStatus.SUCCESS);
		}
	}

	void readTerminalSetting(BleController engine, String tag) {
		String value = tag == null ? null : terminalSettings.get(tag.toUpperCase());
		engine.notifyReadTerminalSettingResult(value == null ? BleController.TerminalSettingStatus.TAG_NOT_FOUND
				: BleController.TerminalSettingStatus.SUCCESS, value == null ? "" : BleController.tlv(tag, value));
	}

	/** GPRS or Wi-Fi settings: each value, 1 to 64 characters, is stored when all of them are. */
	void updateSettings(BleController engine, boolean wiFi, Hashtable<String, String> data) {
		Hashtable<String, BleController.TerminalSettingStatus> statuses = new Hashtable<String, BleController.TerminalSettingStatus>();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			statuses.put(entry.getKey(), entry.getValue().isEmpty() ? BleController.TerminalSettingStatus.INVALID_VALUE
					: entry.getValue().length() > 64 ? BleController.TerminalSettingStatus.LENGTH_INCORRECT : BleController.TerminalSettingStatus.SUCCESS);
		}
		boolean success = !data.isEmpty() && Collections.singleton(BleController.TerminalSettingStatus.SUCCESS).containsAll(statuses.values());
		if (success) {
			(wiFi ? wiFiSettings : gprsSettings).putAll(data);
		}
		if (wiFi) {
			engine.listener.onUpdateWiFiSettingsResult(success, statuses);
		} else {
			engine.listener.onUpdateGprsSettingsResult(success, statuses);
		}
	}

	// ---- keys and encryption ----

	/** A session key comes encrypted under the master key (TDES ECB) with its check value. */
	void injectSessionKey(BleController engine, Hashtable<String, String> data) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		try {
			int index = Integer.parseInt(data.get("index"));
			String key = hex(cipher("DESede/ECB/NoPadding", masterKey, bytes(data.get("encSK")), false, null));
			String kcv = hex(cipher("DESede/ECB/NoPadding", key, new byte[8], true, null)).substring(0, 6);
			boolean valid = kcv.equalsIgnoreCase(data.get("kcv"));
			if (valid) {
				sessionKeys[index] = key;
			}
			result.put("index", String.valueOf(index));
			engine.listener.onInjectSessionKeyResult(valid, result);
		} catch (GeneralSecurityException | RuntimeException e) {
			engine.notifyError(BleController.ErrorCode.INPUT_INVALID, "");
		}
	}

	void encryptPin(BleController engine, Hashtable<String, Object> data) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		Object pin = data.get("pin");
		String epb = pin instanceof String && ((String) pin).matches("\\d{4,12}") && data.get("pan") instanceof String
				? pinBlock((String) pin, (String) data.get("pan")) : null;
		if (epb != null) {
			result.put("epb", epb);
		}
		engine.notifyEncryptPinResult(epb != null, result);
	}

	/** ISO 9564 format 0: the PIN block XOR the account number block, under the PIN key; null without one. */
	private String pinBlock(String pin, String pan) {
		if (sessionKeys[2] == null || pan == null || !pan.matches("\\d{13,19}")) {
			return null;
		}
		byte[] block = bytes(String.format("%-16s", "0" + Integer.toHexString(pin.length()) + pin).replace(' ', 'F'));
		byte[] panBlock = bytes("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < block.length; i++) {
			block[i] ^= panBlock[i];
		}
		try {
			return hex(cipher("DESede/ECB/NoPadding", sessionKeys[2], block, true, null));
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/**
	 * Encrypts "data" (hex) by TDES or AES, ECB or CBC (a zero IV), under the session key of the
	 * key usage (TEK when none) stored in the device, padded as asked. Other key sources and the
	 * MAC methods fail.
	 */
	void encryptData(BleController engine, Hashtable<String, Object> data) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		try {
			Object usage = data.get("keyUsage");
			Object source = data.get("encryptionKeySource");
			String method = data.containsKey("encryptionMethod") ? ((Enum<?>) data.get("encryptionMethod")).name() : "TDES_ECB";
			String key = sessionKeys[usage == null ? 0 : ((Enum<?>) usage).ordinal()];
			if (key == null || (source != null && source != BleController.EncryptionKeySource.STORED_IN_DEVICE_16_BYTES_KEY)) {
				throw new GeneralSecurityException("no key");
			}
			String algorithm = method.startsWith("AES") ? "AES" : "DESede";
			int blockSize = algorithm.equals("AES") ? 16 : 8;
			byte[] input = bytes((String) data.get("data"));
			if (data.get("encryptionPaddingMethod") != null) {
				boolean pkcs7 = data.get("encryptionPaddingMethod") == BleController.EncryptionPaddingMethod.PKCS7;
				int padding = pkcs7 || input.length % blockSize != 0 ? blockSize - input.length % blockSize : 0;
				input = Arrays.copyOf(input, input.length + padding);
				Arrays.fill(input, input.length - padding, input.length, pkcs7 ? (byte) padding : 0);
			}
			String mode = method.substring(method.indexOf('_') + 1);
			result.put("encData", hex(cipher(algorithm + "/" + mode + "/NoPadding", key, input, true,
					mode.equals("CBC") ? new byte[blockSize] : null)));
			engine.notifyEncryptDataResult(true, result);
		} catch (GeneralSecurityException | RuntimeException e) {
			engine.notifyEncryptDataResult(false, result);
		}
	}

	/** TDES takes a 16-byte key as K1 K2 K1 and an 8-byte one as single DES. */
	private static byte[] cipher(String transformation, String key, byte[] data, boolean encrypt, byte[] iv)
			throws GeneralSecurityException {
		byte[] keyBytes = bytes(key);
		boolean aes = transformation.startsWith("AES");
		if (!aes) {
			byte[] tripleKey = new byte[24];
			for (int i = 0; i < tripleKey.length; i++) {
				tripleKey[i] = keyBytes[i % keyBytes.length];
			}
			keyBytes = tripleKey;
		}
		Cipher cipher = Cipher.getInstance(transformation);
		SecretKeySpec spec = new SecretKeySpec(keyBytes, aes ? "AES" : "DESede");
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (iv == null) {
			cipher.init(mode, spec);
		} else {
			cipher.init(mode, spec, new IvParameterSpec(iv));
		}
		return cipher.doFinal(data);
	}

	// ---- the chip's APDUs and the contactless card ----

	void powerOnIcc(BleController engine) {
		Card card = insertedChip();
		iccPowered = card != null;
		applicationSelected = false;
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("atr", iccPowered ? card.atr : "");
		data.put("atrLength", String.valueOf(iccPowered ? card.atr.length() / 2 : 0));
		engine.listener.onPowerOnIccResult(iccPowered, data);
	}

	void powerOffIcc(BleController engine) {
		engine.listener.onPowerOffIccResult(iccPowered);
		iccPowered = false;
	}

	void sendApdu(BleController engine, Hashtable<String, Object> data) {
		Object apdu = data.get("apdu");
		if (!iccPowered || !(apdu instanceof String) || !((String) apdu).matches("([0-9A-Fa-f]{2}){4,}")) {
			engine.listener.onApduResult(false, null);
			return;
		}
		String response = respond(presented, ((String) apdu).toUpperCase());
		Hashtable<String, String> result = new Hashtable<String, String>();
		result.put("apdu", response);
		result.put("apduLength", String.valueOf(response.length() / 2));
		engine.listener.onApduResult(true, result);
	}

	/** The chip answers SELECT by name and READ RECORD 1 of the application selected. */
	private String respond(Card card, String apdu) {
		try {
			if (apdu.startsWith("00A404")) {
				String name = apdu.substring(10, 10 + 2 * Integer.parseInt(apdu.substring(8, 10), 16));
				for (Map.Entry<String, String> application : card.applications.entrySet()) {
					if (application.getKey().toUpperCase().startsWith(name)) {
						applicationSelected = true;
						return BleController.tlv("6F", BleController.tlv("84", application.getKey()) + BleController.tlv("A5",
								BleController.tlv("50", hex(application.getValue().getBytes(StandardCharsets.US_ASCII))))) + "9000";
					}
				}
				return "6A82";
			} else if (apdu.startsWith("00B2")) {
				return applicationSelected && apdu.startsWith("00B201") ? BleController.tlv("70", card.record()) + "9000" : "6A83";
			}
			return "6D00";
		} catch (RuntimeException e) {
			return "6700";
		}
	}

	void startNfcDetection(BleController engine) {
		nfcEngine = engine;
		ndefIndex = 0;
		engine.listener.onNfcDetectCardResult(presented != null && presentedWay == Way.TAP ? BleController.NfcDetectCardResult.CARD_DETECTED
				: BleController.NfcDetectCardResult.WAITING_FOR_CARD, new Hashtable<String, Object>());
	}

	void stopNfcDetection(BleController engine) {
		if (nfcEngine == null) {
			engine.notifyError(BleController.ErrorCode.CMD_NOT_AVAILABLE, "");
			return;
		}
		nfcEngine = null;
		engine.listener.onNfcDetectCardResult(presented != null && presentedWay == Way.TAP ? BleController.NfcDetectCardResult.WAITING_CARD_REMOVAL
				: BleController.NfcDetectCardResult.CARD_REMOVED, new Hashtable<String, Object>());
	}

	/** Reads the tapped card's NDEF records, the first or the next. */
	void nfcDataExchange(BleController engine, Hashtable<String, Object> data) {
		Card card = nfcEngine != null && presented != null && presentedWay == Way.TAP ? presented : null;
		Hashtable<String, String> result = new Hashtable<String, String>();
		if (data.get("readNdefRecord") == BleController.NdefRecord.READ_1ST) {
			ndefIndex = 0;
		}
		if (card != null && ndefIndex < card.ndefRecords.size()) {
			result.put("ndefRecord", card.ndefRecords.get(ndefIndex++));
		}
		engine.listener.onNfcDataExchangeResult(!result.isEmpty(), result);
	}

	// ---- the printer ----

	void startPrint(BleController engine, Hashtable<String, Object> data) {
		if (!paperLoaded) {
			engine.notifyPrintResult(BleController.PrintResult.NO_PAPER_OR_COVER_OPENED);
			return;
		}
		receipts = (Integer) data.get("numOfReceipt");
		receiptIndex = 0;
		engine.notifyPrintData(receiptIndex, false);
	}

	/** Each receipt's data is printed in turn; after the last, the print ends. */
	void sendPrintData(BleController engine, byte[] data) {
		if (receiptIndex >= receipts) {
			engine.notifyError(BleController.ErrorCode.CMD_NOT_AVAILABLE, "");
		} else if (!print(data)) {
			receipts = 0;
			engine.notifyPrintResult(BleController.PrintResult.WRONG_PRINTER_COMMAND);
		} else if (++receiptIndex < receipts) {
			engine.notifyPrintData(receiptIndex, false);
		} else {
			engine.notifyPrintDataEnd();
			engine.notifyPrintResult(BleController.PrintResult.SUCCESS);
		}
	}

	/**
	 * Prints bit-image bands (ESC * 0: width, one byte a column, top row in bit 7), run-length
	 * rows (ESC * C: width, alternate white and black runs), UTF-16 text (FS U: length, text),
	 * ASCII text and line feeds. False, and nothing printed, on anything else.
	 */
	private boolean print(byte[] data) {
		List<boolean[]> dots = new ArrayList<boolean[]>();
		StringBuilder text = new StringBuilder();
		try {
			for (int i = 0; i < data.length;) {
				int b = data[i++] & 0xFF;
				if (b == 0x1B && data[i] == 0x2A) {
					int mode = data[i + 1];
					int width = (data[i + 2] & 0xFF) | (data[i + 3] & 0xFF) << 8;
					i += 4;
					if (mode == 0x00) {
						boolean[][] band = new boolean[8][width];
						for (int x = 0; x < width; x++, i++) {
							for (int bit = 0; bit < 8; bit++) {
								band[bit][x] = (data[i] & (0x80 >> bit)) != 0;
							}
						}
						dots.addAll(Arrays.asList(band));
					} else if (mode == 0x43) {
						boolean[] row = new boolean[width];
						boolean black = false;
						for (int x = 0; x < width; black = !black) {
							int run = data[i++] & 0xFF;
							Arrays.fill(row, x, x + run, black);
							x += run;
						}
						dots.add(row);
					} else {
						return false;
					}
					if (data[i++] != 0x0A) {
						return false;
					}
				} else if (b == 0x1C && data[i] == 0x55) {
					int length = (data[i + 1] & 0xFF) | (data[i + 2] & 0xFF) << 8;
					text.append(new String(data, i + 3, length, StandardCharsets.UTF_16BE));
					i += 3 + length;
				} else if (b == 0x0A || (b >= 0x20 && b < 0x7F)) {
					text.append((char) b);
				} else {
					return false;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			return false;
		}
		printedDots.addAll(dots);
		printedText.append(text);
		return true;
	}

	// ---- values ----

	/** The first six and last four digits, the rest as X. */
	private static String mask(String pan) {
		return pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll("\\d", "X") + pan.substring(pan.length() - 4);
	}

	private static String bcd(String digits) {
		return digits.length() % 2 == 0 ? digits : digits + "F";
	}

	/** Decodes BER-TLV into tag and value (hex), in order; null when it is not well formed. */
	public static Map<String, String> decode(String tlv) {
		Map<String, String> data = new LinkedHashMap<String, String>();
		try {
			for (int i = 0; i < tlv.length();) {
				int start = i;
				if ((Integer.parseInt(tlv.substring(i, i += 2), 16) & 0x1F) == 0x1F) {
					while ((Integer.parseInt(tlv.substring(i, i += 2), 16) & 0x80) != 0) {
					}
				}
				String tag = tlv.substring(start, i).toUpperCase();
				int length = Integer.parseInt(tlv.substring(i, i += 2), 16);
				if (length > 0x80) {
					length = Integer.parseInt(tlv.substring(i, i += 2 * (length - 0x80)), 16);
				}
				data.put(tag, tlv.substring(i, i += 2 * length).toUpperCase());
			}
		} catch (RuntimeException e) {
			return null;
		}
		return data;
	}

	static String hex(byte[] bytes) {
		return SerialConnection.toHexString(bytes);
	}

	static byte[] bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}
}
