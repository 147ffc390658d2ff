/*
 * Runs the card reader controller over a serial session to the StandInReader and checks EMV
 * transactions, PIN and amount entry, card data and CAPKs, terminal settings, key injection with
 * PIN and data encryption, ICC and NFC commands, and printing. setUp points a system property at a
 * temporary serial node, then calls startSerial and waits for onSerialConnected, so every test
 * starts with a live link. Callbacks are collected by RecordingListener and read with last();
 * result() also clears the record between phases of one test. The JCE triple DES helper encrypts
 * injected keys, builds key check values and decrypts the reader's PIN blocks and data to check
 * them against known clear values.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController.CurrencyCharacter;
import com.bbpos.bbdevice.BBDeviceController.DisplayText;
import com.bbpos.bbdevice.BBDeviceController.EncryptionKeySource;
import com.bbpos.bbdevice.BBDeviceController.EncryptionMethod;
import com.bbpos.bbdevice.BBDeviceController.EncryptionKeyUsage;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.NfcDetectCardResult;
import com.bbpos.bbdevice.BBDeviceController.PhoneEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntrySource;
import com.bbpos.bbdevice.BBDeviceController.PrintResult;
import com.bbpos.bbdevice.BBDeviceController.ReadNdefRecord;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;
import com.bbpos.bbdevice001.StandInReader;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The card reader SDK's jobs D5-D11 from the public entry, over the serial session to the stand-in
 * engine and reader.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderSessionTest {

	private static final String PAN = "4761739001010119";
	private static final String CREDIT = "A0000000031010";
	private static final String DEBIT = "A0000000032010";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Collects the controller's callbacks; its name and argument lists are cleared by result().
	 */
	private final RecordingListener recorder = new RecordingListener();
	private StandInReader reader;
	private BBDeviceController controller;

	@Before
	public void setUp() throws Exception {
		// The node must be set before startSerial, which opens the session over it.
		System.setProperty("bbdevice001.serial.node", folder.newFile("ttyMT1").getPath());
		reader = StandInReader.reset();
		controller = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), recorder.listener());
		controller.startSerial();
		last("onSerialConnected");
	}

	@After
	public void tearDown() {
		controller.releaseBBDeviceController();
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty("bbdevice001.serial.node");
	}

	private Object[] last(String callback) {
		return recorder.last(callback);
	}

	/** The transaction's result; the calls recorded so far are then forgotten. */
	private Object result() {
		// Clearing afterwards means the next phase of a test sees only the callbacks it causes
		// itself, not an earlier transaction's result or requests.
		Object result = last("onReturnTransactionResult")[0];
		recorder.names.clear();
		recorder.args.clear();
		return result;
	}

	private Hashtable<String, String> tlv(String callback) {
		// The first argument of the callback, a TLV hex string, becomes a table from tag to value.
		return BBDeviceController.decodeTlv((String) last(callback)[0]);
	}

	/** A chip card with a credit and a debit application; the terminal takes both, with their CAPK. */
	private StandInReader.Card chipCard() {
		StandInReader.Card card = new StandInReader.Card(PAN, "DOE/JOHN", "2502", "201");
		card.applications.put(CREDIT, "VISA CREDIT");
		card.applications.put(DEBIT, "VISA DEBIT");
		Hashtable<String, String> aid = new Hashtable<String, String>();
		aid.put("9F06", "A000000003");
		reader.aids.add(aid);
		// The CAPK is stored at location 01, so the CAPK list in d7 holds this one and the one
		// added there.
		reader.capks.add(TlvUtil.convertCapk(capk("01")));
		return card;
	}

	private static CAPK capk(String location) {
		CAPK capk = new CAPK();
		capk.rid = "A000000003";
		capk.index = "92";
		capk.exponent = "03";
		capk.modulus = "996AF56F569187D09293C14810450ED8EE3357397B18A2458EFAA92DA3B6DF6514EC060195318FD43BE9B8F0CC669E3F";
		capk.location = location;
		// The size 30, read as hex, is 48, the byte length of the 96-digit modulus.
		capk.size = "30";
		// The checksum is computed from the other fields, so a field changed afterwards makes the
		// CAPK fail to update until it is computed again, as d7 shows.
		capk.checksum = TlvUtil.calculateCapkChecksum(capk);
		return capk;
	}

	/** A purchase of 12.50 USD at a set time. */
	private static Hashtable<String, Object> purchase() {
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("amount", "12.50");
		data.put("currencyCode", "840");
		data.put("currencyCharacters", new CurrencyCharacter[] { CurrencyCharacter.DOLLAR });
		data.put("transactionType", TransactionType.GOODS);
		data.put("terminalTime", "250228101500");
		return data;
	}

	private static byte[] tdes(int mode, String key, String data, boolean cbc) throws Exception {
		Cipher cipher = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
		byte[] k = CommandCodec.hexToBytes(key);
		// A 16-byte key is widened to 24 bytes as key 1, key 2, key 1: copyOf pads with zeros and
		// the first 8 bytes are then copied into the last 8.
		byte[] tripleKey = Arrays.copyOf(k, 24);
		System.arraycopy(k, 0, tripleKey, 16, 8);
		if (cbc) {
			// CBC starts from an all-zero IV, and NoPadding needs input a multiple of 8 bytes.
			cipher.init(mode, new SecretKeySpec(tripleKey, "DESede"), new IvParameterSpec(new byte[8]));
		} else {
			cipher.init(mode, new SecretKeySpec(tripleKey, "DESede"));
		}
		return cipher.doFinal(CommandCodec.hexToBytes(data));
	}

	/** Injects a session key at an index: encrypted under the reader's master key, with its check value. */
	private void injectKey(int index, String key, boolean rightCheckValue) throws Exception {
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("index", String.valueOf(index));
		// The session key is encrypted with ECB under the reader's master key, as the reader
		// expects to decrypt it.
		data.put("encSK", TlvUtil.toHex(tdes(Cipher.ENCRYPT_MODE, reader.masterKey, key, false)));
		// The check value is the first 3 bytes (6 hex digits) of 8 zero bytes encrypted under the
		// key; "000000" serves as a wrong value.
		data.put("kcv", rightCheckValue ? TlvUtil.toHex(tdes(Cipher.ENCRYPT_MODE, key, "0000000000000000", false)).substring(0, 6) : "000000");
		controller.injectSessionKey(data);
	}

	/** The clear ISO 9564 format 0 PIN block of an encrypted one. */
	private static String clearPinBlock(String epb, String key) throws Exception {
		byte[] block = tdes(Cipher.DECRYPT_MODE, key, epb, false);
		// The PAN block is four zeros and the 12 PAN digits before the check digit: substring(3,
		// 15) of the 16-digit PAN.
		byte[] pan = CommandCodec.hexToBytes("0000" + PAN.substring(3, 15));
		// Only the 8 bytes of the block are XORed; decrypting and XORing gives the clear PIN
		// block.
		for (int i = 0; i < 8; i++) {
			block[i] ^= pan[i];
		}
		return TlvUtil.toHex(block);
	}

	@Test
	public void d5EmvTransactionIsApproved() {
		reader.insert(chipCard());
		controller.startEmv(new Hashtable<String, Object>());
		assertEquals(Arrays.asList("VISA CREDIT", "VISA DEBIT"), last("onRequestSelectApplication")[0]);
		controller.selectApplication(1);
		last("onRequestSetAmount");
		// Three decimals in the amount are invalid input, and setAmount returns false.
		assertFalse(controller.setAmount("12.505", "", "840", TransactionType.GOODS, null));
		assertEquals(Error.INPUT_INVALID, last("onError")[0]);
		assertTrue(controller.setAmount("12.50", "0", "840", TransactionType.GOODS, new CurrencyCharacter[] { CurrencyCharacter.DOLLAR }));
		last("onRequestTerminalTime");
		// The day given does not exist in that month, so the time is rejected with INPUT_INVALID
		// and asked for again.
		controller.sendTerminalTime("250230101500");
		assertEquals(Error.INPUT_INVALID, last("onError")[0]);
		controller.sendTerminalTime("250228101500");
		last("onRequestFinalConfirm");
		// The extra TLV given with the confirmation (tag 9F1E, 8 bytes) shows up in the online
		// request.
		controller.sendFinalConfirmResult(true, "9F1E083132333435363738");

		Hashtable<String, String> request = tlv("onRequestOnlineProcess");
		assertEquals(DEBIT, request.get("4F"));
		assertEquals("000000001250", request.get("9F02"));
		// Tag 5F2A holds the currency code padded to four digits, and 9A the date part of the
		// terminal time.
		assertEquals("0840", request.get("5F2A"));
		assertEquals("250228", request.get("9A"));
		assertEquals("3132333435363738", request.get("9F1E"));
		assertEquals("80", request.get("9F27"));
		controller.sendOnlineProcessResult("8A023030");
		Hashtable<String, String> batch = tlv("onReturnBatchData");
		assertEquals("40", batch.get("9F27"));
		assertEquals("3030", batch.get("8A"));
		assertEquals(TransactionResult.APPROVED, result());
	}

	@Test
	public void d5AmountSetWithoutALinkIsAskedForOverTheSession() {
		controller.stopSerial();
		// No amount request is pending, so the amount is kept for the next one.
		controller.cancelSetAmount();
		assertTrue(controller.setAmount("1.00", "0", "840", TransactionType.GOODS, null));
		assertEquals(Error.COMM_LINK_UNINITIALIZED, last("onError")[0]);
		controller.startSerial();
		last("onSerialConnected");
		reader.insert(chipCard());
		controller.startEmv(new Hashtable<String, Object>());
		controller.selectApplication(1);
		last("onRequestSetAmount");
		controller.stopSerial();
		controller.cancelSetAmount();
	}

	@Test
	public void d5TransactionEndsDeclinedTerminatedOrReversed() {
		StandInReader.Card card = chipCard();
		// With one application left there is no application selection, and purchase() gives amount
		// and time, so the flow goes straight to final confirmation.
		card.applications.remove(DEBIT);
		reader.insert(card);
		controller.startEmv(purchase());
		controller.sendFinalConfirmResult(true);
		// An online result with a different tag 8A value leads to decline, with tag 9F27 going to
		// 00 in the batch data.
		controller.sendOnlineProcessResult("8A023035");
		assertEquals("00", tlv("onReturnBatchData").get("9F27"));
		assertEquals(TransactionResult.DECLINED, result());

		controller.startEmv(purchase());
		controller.sendFinalConfirmResult(false);
		assertEquals(TransactionResult.TERMINATED, result());

		controller.startEmv(purchase());
		controller.sendFinalConfirmResult(true);
		last("onRequestOnlineProcess");
		// The card is removed while the online result is pending, so the result ends in reversal
		// data and ICC_CARD_REMOVED instead of batch data.
		reader.remove();
		controller.sendOnlineProcessResult("8A023030");
		assertEquals("3030", tlv("onReturnReversalData").get("8A"));
		assertEquals(TransactionResult.ICC_CARD_REMOVED, result());

		card.applications.put(DEBIT, "VISA DEBIT");
		reader.insert(card);
		controller.startEmv(purchase());
		controller.cancelSelectApplication();
		assertEquals(TransactionResult.SELECT_APP_FAIL, result());

		// The terminal's only AID entry now has another RID, so no application on the card is
		// accepted.
		reader.aids.get(0).put("9F06", "A000000004");
		controller.startEmv(purchase());
		assertEquals("not accepted", TransactionResult.TERMINATED, result());

		reader.aids.get(0).put("9F06", "A000000003");
		// Without any CAPK the selected application fails with CAPK_FAIL.
		reader.capks.clear();
		controller.startEmv(purchase());
		controller.selectApplication(0);
		assertEquals(TransactionResult.CAPK_FAIL, result());

		// A card with no applications and a service code starting with 1 rather than 2 is not
		// taken as a chip card.
		reader.insert(new StandInReader.Card("4761739001010119", "DOE/JOHN", "2502", "101"));
		controller.startEmv(purchase());
		assertEquals(TransactionResult.NOT_ICC, result());
	}

	@Test
	public void d6PinEntryOnTheKeypadAndFromThePhone() throws Exception {
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("pan", PAN);
		controller.startPinEntry(data);
		assertEquals(DisplayText.ENTER_PIN, last("onRequestDisplayText")[0]);
		// Before a PIN key has been injected, keypad entry ends with INPUT_INVALID.
		reader.enterOnKeypad("1234");
		assertEquals("no PIN key", Error.INPUT_INVALID, last("onError")[0]);

		String pinKey = "0123456789ABCDEFFEDCBA9876543210";
		// Index 2 holds the PIN key, the same index encryptPin uses in d9.
		injectKey(2, pinKey, true);
		controller.startPinEntry(data);
		// Three digits give WRONG_PIN_LENGTH, and the entry stays open for the next try.
		reader.enterOnKeypad("123");
		assertEquals(PinEntryResult.WRONG_PIN_LENGTH, last("onReturnPinEntryResult")[0]);
		reader.enterOnKeypad("1234");
		Object[] entered = last("onReturnPinEntryResult");
		assertEquals(PinEntryResult.ENTERED, entered[0]);
		// The block for PIN 1234 is format 0: 0, length 4, the digits, then F padding.
		assertEquals("041234FFFFFFFFFF", clearPinBlock((String) ((Hashtable<?, ?>) entered[1]).get("epb"), pinKey));
		controller.startPinEntry(data);
		controller.cancelPinEntry();
		assertEquals(PinEntryResult.CANCEL, last("onReturnPinEntryResult")[0]);
		controller.startPinEntry(data);
		controller.bypassPinEntry();
		assertEquals(PinEntryResult.BYPASS, last("onReturnPinEntryResult")[0]);

		StandInReader.Card card = chipCard();
		card.pin = "4321";
		reader.keypad = false;
		reader.insert(card);
		controller.startEmv(purchase());
		controller.selectApplication(0);
		controller.sendFinalConfirmResult(true);
		assertEquals(PinEntrySource.PHONE, last("onRequestPinEntry")[0]);
		controller.sendPinEntryResult("1111");
		assertEquals(PinEntryResult.INCORRECT_PIN, last("onReturnPinEntryResult")[0]);
		// A wrong phone PIN must not let the transaction go online; only the right PIN leads on to
		// the online request.
		assertFalse(recorder.names.contains("onRequestOnlineProcess"));
		controller.sendPinEntryResult("4321");
		assertEquals(PinEntryResult.ENTERED, last("onReturnPinEntryResult")[0]);
		// selectApplication(0) picked the first application, CREDIT.
		assertEquals(CREDIT, tlv("onRequestOnlineProcess").get("4F"));
	}

	@Test
	public void d6PhoneNumberAndAmountOnTheKeypad() {
		controller.startGetPhoneNumber();
		reader.enterOnKeypad("85291234567");
		assertArrayEquals(new Object[] { PhoneEntryResult.ENTERED, "85291234567" }, last("onReturnPhoneNumber"));
		controller.startGetPhoneNumber();
		controller.cancelGetPhoneNumber();
		assertEquals(PhoneEntryResult.CANCEL, last("onReturnPhoneNumber")[0]);

		Hashtable<String, Object> data = new Hashtable<String, Object>();
		// A four-digit currency code is rejected, and enabling amount input returns false.
		data.put("currencyCode", "1000");
		controller.enableInputAmount(data);
		assertEquals(false, last("onReturnEnableInputAmountResult")[0]);
		data.put("currencyCode", "978");
		data.put("currencyCharacters", new CurrencyCharacter[] { CurrencyCharacter.EURO });
		controller.enableInputAmount(data);
		assertEquals(true, last("onReturnEnableInputAmountResult")[0]);
		assertEquals(DisplayText.ENTER_AMOUNT, last("onRequestDisplayText")[0]);
		// Keypad digits are minor units: 1250 becomes 12.50.
		reader.enterOnKeypad("1250");
		Hashtable<?, ?> amount = (Hashtable<?, ?>) last("onReturnAmount")[0];
		assertEquals("12.50", amount.get("amount"));
		assertEquals("978", amount.get("currencyCode"));
		controller.disableInputAmount();
		assertEquals(true, last("onReturnDisableInputAmountResult")[0]);
	}

	@Test
	public void d6AmountWithoutACurrencyCodeIsInvalidInput() {
		controller.enableInputAmount(new Hashtable<String, Object>());
		assertEquals(Error.INPUT_INVALID, last("onError")[0]);
		controller.stopSerial();
		controller.enableInputAmount(new Hashtable<String, Object>());
		// After the link is stopped, a null currency code makes setAmount return false with
		// INPUT_INVALID.
		assertFalse(controller.setAmount("1.00", "0", null, TransactionType.GOODS, null));
		assertEquals(Error.INPUT_INVALID, last("onError")[0]);
	}

	@Test
	public void d7CardDataCapksAndReports() {
		controller.getEmvCardNumber();
		// With no card inserted, the number is reported as false with an empty string.
		assertArrayEquals(new Object[] { false, "" }, last("onReturnEmvCardNumber"));
		reader.insert(chipCard());
		controller.getEmvCardData();
		Hashtable<String, String> card = BBDeviceController.decodeTlv((String) last("onReturnEmvCardDataResult")[1]);
		assertEquals(PAN, card.get("5A"));
		// Track 2 joins PAN, separator D, expiry and service code, taken from the card's
		// constructor arguments.
		assertEquals("4761739001010119D2502201", card.get("57"));
		// Tag 5F24 is the track 2 expiry with the last day of that month appended.
		assertEquals("250228", card.get("5F24"));
		controller.getEmvCardNumber();
		assertArrayEquals(new Object[] { true, "476173XXXXXX0119" }, last("onReturnEmvCardNumber"));

		CAPK capk = capk("02");
		// Changing the index after capk() computed the checksum makes it wrong for this key, so
		// the first update is refused.
		capk.index = "94";
		controller.updateCAPK(capk);
		assertEquals("checksum of another key", false, last("onReturnUpdateCAPKResult")[0]);
		capk.checksum = TlvUtil.calculateCapkChecksum(capk);
		controller.updateCAPK(capk);
		assertEquals(true, last("onReturnUpdateCAPKResult")[0]);
		controller.getCAPKList();
		assertEquals(2, ((List<?>) last("onReturnCAPKList")[0]).size());
		// CAPK detail is looked up by location, the one given to capk("02").
		controller.getCAPKDetail("02");
		assertEquals("94", ((CAPK) last("onReturnCAPKDetail")[0]).index);
		Hashtable<String, String> location = new Hashtable<String, String>();
		location.put("rid", "A000000003");
		location.put("index", "94");
		controller.findCAPKLocation(location);
		assertEquals("02", last("onReturnCAPKLocation")[0]);

		controller.getEmvReportList();
		assertEquals("A000000003", ((Hashtable<?, ?>) last("onReturnEmvReportList")[0]).get("0"));
		controller.getEmvReport("0");
		// The report holds the AID entry as TLV: tag 9F06, length 05, and the RID.
		assertEquals("9F0605A000000003", last("onReturnEmvReport")[0]);
	}

	@Test
	public void d8SettingsReadBackWhatWasWritten() {
		controller.updateTerminalSetting("9F1A020840");
		assertEquals(TerminalSettingStatus.SUCCESS, last("onReturnUpdateTerminalSettingResult")[0]);
		controller.readTerminalSetting("9F1A");
		assertArrayEquals(new Object[] { TerminalSettingStatus.SUCCESS, "9F1A020840" }, last("onReturnReadTerminalSettingResult"));
		controller.readTerminalSetting("9F1B");
		assertEquals(TerminalSettingStatus.TAG_NOT_FOUND, last("onReturnReadTerminalSettingResult")[0]);
		// The length byte says two bytes follow but none do, so the TLV is rejected as
		// TLV_INCORRECT.
		controller.updateTerminalSetting("9F1A0208");
		assertEquals(TerminalSettingStatus.TLV_INCORRECT, last("onReturnUpdateTerminalSettingResult")[0]);

		Hashtable<String, String> aid = new Hashtable<String, String>();
		aid.put("9F06", CREDIT);
		aid.put("9F09", "0096");
		controller.updateAID(aid);
		assertEquals(TerminalSettingStatus.SUCCESS, ((Hashtable<?, ?>) last("onReturnUpdateAIDResult")[0]).get("9F09"));
		controller.readAID("0");
		assertEquals(aid, last("onReturnReadAIDResult")[0]);
		// A non-hex digit in the value is reported per tag as INVALID_VALUE.
		aid.put("9F09", "00X6");
		controller.updateAID(aid);
		assertEquals(TerminalSettingStatus.INVALID_VALUE, ((Hashtable<?, ?>) last("onReturnUpdateAIDResult")[0]).get("9F09"));

		Hashtable<String, String> gprs = new Hashtable<String, String>();
		gprs.put("apn", "internet.example");
		gprs.put("username", "reader");
		controller.updateGprsSettings(gprs);
		assertEquals(true, last("onReturnUpdateGprsSettingsResult")[0]);
		controller.readGprsSettings();
		assertEquals(gprs, last("onReturnReadGprsSettingsResult")[1]);
		Hashtable<String, String> wiFi = new Hashtable<String, String>();
		wiFi.put("ssid", "shop");
		// An empty password is refused: the update returns false, with INVALID_VALUE for that key.
		wiFi.put("password", "");
		controller.updateWiFiSettings(wiFi);
		Object[] update = last("onReturnUpdateWiFiSettingsResult");
		assertEquals(false, update[0]);
		assertEquals(TerminalSettingStatus.INVALID_VALUE, ((Hashtable<?, ?>) update[1]).get("password"));
		wiFi.put("password", "secret");
		controller.updateWiFiSettings(wiFi);
		controller.readWiFiSettings();
		assertEquals(wiFi, last("onReturnReadWiFiSettingsResult")[1]);
	}

	@Test
	public void d9SessionKeysEncryptPinAndData() throws Exception {
		String dataKey = "00112233445566778899AABBCCDDEEFF";
		// A wrong check value makes injection fail; the same key with the right check value
		// succeeds.
		injectKey(0, dataKey, false);
		assertEquals(false, last("onReturnInjectSessionKeyResult")[0]);
		injectKey(0, dataKey, true);
		assertEquals(true, last("onReturnInjectSessionKeyResult")[0]);

		Hashtable<String, Object> data = new Hashtable<String, Object>();
		// 16 bytes, a multiple of the 8-byte block, as CBC without padding needs.
		data.put("data", "3132333435363738393A3B3C3D3E3F40");
		data.put("encryptionMethod", EncryptionMethod.TDES_CBC);
		data.put("encryptionKeySource", EncryptionKeySource.STORED_IN_DEVICE_16_BYTES_KEY);
		data.put("keyUsage", EncryptionKeyUsage.TEK);
		controller.encryptDataWithSettings(data);
		Object[] encrypted = last("onReturnEncryptDataResult");
		assertEquals(true, encrypted[0]);
		// The reader's output is decrypted with the injected key, CBC and a zero IV, and must give
		// back the clear data.
		assertEquals("3132333435363738393A3B3C3D3E3F40",
				TlvUtil.toHex(tdes(Cipher.DECRYPT_MODE, dataKey, (String) ((Hashtable<?, ?>) encrypted[1]).get("encData"), true)));

		data = new Hashtable<String, Object>();
		data.put("pin", "987654");
		data.put("pan", PAN);
		controller.encryptPin(data);
		assertEquals("no PIN key", false, last("onReturnEncryptPinResult")[0]);
		String pinKey = "FEDCBA98765432100123456789ABCDEF";
		injectKey(2, pinKey, true);
		controller.encryptPin(data);
		String epb = (String) ((Hashtable<?, ?>) last("onReturnEncryptPinResult")[1]).get("epb");
		// The format 0 block for PIN 987654: 0, length 6, the digits, F padding.
		assertEquals("06987654FFFFFFFF", clearPinBlock(epb, pinKey));
	}

	@Test
	public void d10IccApdusAndNfc() {
		controller.powerOnIcc(new Hashtable<String, Object>());
		// Without a card, power-on returns false, an empty ATR and length 0.
		assertArrayEquals(new Object[] { false, null, "", 0 }, last("onReturnPowerOnIccResult"));
		reader.insert(chipCard());
		controller.powerOnIcc(new Hashtable<String, Object>());
		assertArrayEquals(new Object[] { true, null, "3B021450", 4 }, last("onReturnPowerOnIccResult"));
		Hashtable<String, Object> apdu = new Hashtable<String, Object>();
		apdu.put("apdu", "00B2010C00");
		controller.sendApdu(apdu);
		// Reading a record before any application is selected returns status 6A83 and no data.
		assertEquals("nothing selected", "6A83", ((Hashtable<?, ?>) last("onReturnApduResult")[1]).get("apdu"));
		apdu.put("apdu", "00A4040007" + DEBIT + "00");
		controller.sendApdu(apdu);
		Hashtable<?, ?> response = (Hashtable<?, ?>) last("onReturnApduResult")[1];
		assertEquals("6F178407A0000000032010A50C500A564953412044454249549000", response.get("apdu"));
		// 54 hex digits of response make 27 bytes.
		assertEquals(27, response.get("apduLength"));
		apdu.put("apdu", "00B2010C00");
		controller.sendApdu(apdu);
		String record = (String) ((Hashtable<?, ?>) last("onReturnApduResult")[1]).get("apdu");
		// The record is a template starting 70 with tag 5A, length 08 (16 PAN digits) and status
		// 9000.
		assertTrue(record, record.startsWith("70") && record.contains("5A08" + PAN) && record.endsWith("9000"));
		controller.powerOffIcc();
		assertEquals(true, last("onReturnPowerOffIccResult")[0]);
		// After power-off the same command fails.
		controller.sendApdu(apdu);
		assertEquals(false, last("onReturnApduResult")[0]);

		StandInReader.Card tag = new StandInReader.Card(PAN, "DOE/JOHN", "2502", "201");
		tag.ndefRecords.add("D1010B5402656E48656C6C6F");
		controller.startNfcDetection(new Hashtable<String, Object>());
		assertEquals(NfcDetectCardResult.WAITING_FOR_CARD, last("onReturnNfcDetectCardResult")[0]);
		reader.tap(tag);
		assertEquals(NfcDetectCardResult.CARD_DETECTED, last("onReturnNfcDetectCardResult")[0]);
		Hashtable<String, Object> exchange = new Hashtable<String, Object>();
		exchange.put("readNdefRecord", ReadNdefRecord.READ_1ST);
		controller.nfcDataExchange(exchange);
		assertEquals("D1010B5402656E48656C6C6F", ((Hashtable<?, ?>) last("onReturnNfcDataExchangeResult")[1]).get("ndefRecord"));
		exchange.put("readNdefRecord", ReadNdefRecord.READ_NEXT);
		controller.nfcDataExchange(exchange);
		// The tag holds one NDEF record, so READ_NEXT after the first has nothing to return.
		assertEquals(false, last("onReturnNfcDataExchangeResult")[0]);
		controller.stopNfcDetection(new Hashtable<String, Object>());
		assertEquals(NfcDetectCardResult.WAITING_CARD_REMOVAL, last("onReturnNfcDetectCardResult")[0]);
	}

	private static Hashtable<String, String> barcode(String value, String type, int height) {
		Hashtable<String, String> barcode = new Hashtable<String, String>();
		barcode.put("barcodeDataString", value);
		barcode.put("barcodeType", type);
		barcode.put("barcodeHeight", String.valueOf(height));
		return barcode;
	}

	private static BitArray row(boolean[] dots) {
		// 20 empty bits on each side of the dots give the one-dimensional readers the quiet zones
		// they look for.
		BitArray row = new BitArray(dots.length + 40);
		for (int x = 0; x < dots.length; x++) {
			if (dots[x]) {
				row.set(x + 20);
			}
		}
		return row;
	}

	@Test
	public void d11PrintsImagesBarcodesAndText() throws Exception {
		// Code 39 cannot encode lower-case letters, so no command is built.
		assertNull(BBDeviceController.getBarcodeCommand(barcode("lower case", "39", 8)));
		Bitmap wide = Bitmap.createBitmap(300, 2, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.WHITE);
		for (int x = 10; x < 280; x++) {
			wide.setPixel(x, 1, Color.BLACK);
		}
		Bitmap checks = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 64; i++) {
			// Black where x + y is even: i + i / 8 has the same parity as x + 9y and so as x + y,
			// a checkerboard.
			checks.setPixel(i % 8, i / 8, (i + i / 8) % 2 == 0 ? Color.BLACK : Color.WHITE);
		}
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		first.write(BBDeviceController.getBarcodeCommand(barcode("HELLO-39", "39", 16)));
		first.write(BBDeviceController.getBarcodeCommand(barcode("Receipt 128", "128", 8)));
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		second.write(BBDeviceController.getImageCommand(wide, 128));
		second.write(BBDeviceController.getImageCommand(checks, 128));
		second.write(BBDeviceController.getUnicodeCommand("\u6536\u636E Total"));

		// Two blocks of print data, so data is requested with index 0 and then 1 before the print
		// ends.
		controller.startPrint(2, 10);
		assertEquals(0, last("onRequestPrintData")[0]);
		controller.sendPrintData(first.toByteArray());
		assertEquals(1, last("onRequestPrintData")[0]);
		controller.sendPrintData(second.toByteArray());
		last("onPrintDataEnd");
		assertEquals(PrintResult.SUCCESS, last("onReturnPrintResult")[0]);

		List<boolean[]> paper = reader.printedDots;
		// Barcode heights 16 and 8 rows, then the images' 2 and 8 rows: 34 rows of dots.
		assertEquals(16 + 8 + 2 + 8, paper.size());
		// Row 15 is the last of the first barcode and row 16 the first of the second; each must
		// decode to its text.
		assertEquals("HELLO-39", new Code39Reader().decodeRow(15, row(paper.get(15)), null).getText());
		assertEquals("Receipt 128", new Code128Reader().decodeRow(16, row(paper.get(16)), null).getText());
		for (int y = 0; y < 10; y++) {
			Bitmap image = y < 2 ? wide : checks;
			for (int x = 0; x < image.getWidth(); x++) {
				// Image rows start at 24 on the paper: rows 0 and 1 come from the wide image, the
				// rest from the checkerboard's rows y - 2.
				assertEquals(x + "," + y, image.getPixel(x, y < 2 ? y : y - 2) == Color.BLACK, paper.get(24 + y)[x]);
			}
		}
		assertEquals("\u6536\u636E Total", reader.printedText.toString());

		controller.startPrint(1, 10);
		// Bytes not produced by the command builders are refused with WRONG_PRINTER_COMMAND.
		controller.sendPrintData(new byte[] { 0x1B, 0x40 });
		assertEquals(PrintResult.WRONG_PRINTER_COMMAND, last("onReturnPrintResult")[0]);
		reader.paperLoaded = false;
		// Without paper, starting a print fails at once, before any data is requested.
		controller.startPrint(1, 10);
		assertEquals(PrintResult.NO_PAPER_OR_COVER_OPENED, last("onReturnPrintResult")[0]);
	}
}
