/*
 * Builds hex TLV strings for the device from strings, numbers, bytes, currency characters and
 * enums, including the amount block of a transaction. It also checks CAPK fields and computes
 * their SHA-1 check value. It converts values between the controller's types and the BLE engine's,
 * mostly by matching enum constant names or public field names. Everything is static and keeps no
 * state; length encoding and tag boundaries come from BluetoothManager.TlvDecoder.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.BleController;
import com.bbpos.bbdevice001.CapkData;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * TLV building and checking for the command paths, CAPK checks, and the conversions between the
 * controller's types and the session engine's.
 */
final class TlvUtil {

	/**
	 * The transaction-type byte the device expects, by TransactionType ordinal.
	 */
	private static final int[] TRANSACTION_TYPE_CODES = { 0x04, 0x08, 0x02, 0x06, 0x10, 0x12, 0x14, 0x5a, 0x5b };

	private TlvUtil() {
	}

	// ---- TLV ----

	static boolean isHex(String s) {
		// Accepts the empty string, so callers that need content check the length themselves, as
		// isValidCapk does.
		return s != null && s.matches("[0-9A-Fa-f]*");
	}

	/**
	 * One TLV element. The value may be a hex string, an Integer (big-endian, as few bytes as it
	 * needs), a byte array, the currency characters or an enum (its ordinal as one byte). Anything
	 * else, or a string that is not whole hex bytes, gives null.
	 */
	static String encodeTlv(Object value, String tag) {
		String hex;
		if (value instanceof String) {
			hex = (String) value;
			// A string must already be whole bytes: "ABC" is rejected, not padded.
			if (hex.length() % 2 != 0 || !isHex(hex)) {
				return null;
			}
		} else if (value instanceof Integer) {
			// Integer.toHexString gives no leading zeros: 255 gives "ff", and 256 gives "100",
			// which is padded here to "0100". A negative value gives eight digits of two's
			// complement.
			hex = Integer.toHexString((Integer) value);
			if (hex.length() % 2 != 0) {
				hex = "0" + hex;
			}
		} else if (value instanceof byte[]) {
			hex = toHex((byte[]) value);
		} else if (value instanceof BBDeviceController.CurrencyCharacter[]) {
			hex = toCurrencyCharacterCodes((BBDeviceController.CurrencyCharacter[]) value);
		} else if (value instanceof Enum) {
			hex = CommandCodec.encodeByte((byte) ((Enum<?>) value).ordinal());
		} else {
			return null;
		}
		// The length is counted in bytes, half the hex digits, and the value is upper-cased so
		// that lower-case input comes out in the same form.
		return tag + BluetoothManager.TlvDecoder.encodeLength(hex.length() / 2) + hex.toUpperCase();
	}

	/**
	 * Amount (9F02) and cashback (9F03) as twelve digits in the currency's minor units, the
	 * currency code (5F2A) and the device's transaction-type byte (9C). Null when an amount is not
	 * a decimal number, or the currency or type is missing.
	 */
	static String encodeAmountTlv(Object amount, Object cashbackAmount, Object currencyCode, Object transactionType) {
		// Currency and type are checked before anything is encoded, so a bad one gives null even
		// when the amounts are valid.
		if (!(currencyCode instanceof String) || !(transactionType instanceof BBDeviceController.TransactionType)) {
			return null;
		}
		String currency = (String) currencyCode;
		// Currency codes are padded on the left to four digits, so "826" becomes "0826". The
		// exponent table is looked up with that form, and 5F2A is sent in it.
		while (currency.length() < 4) {
			currency = "0" + currency;
		}
		Integer exponent = BBDeviceController.currencyExponents.get(currency);
		String tlv = "";
		String[] tags = { "9F02", "9F03" };
		Object[] amounts = { amount, cashbackAmount };
		for (int i = 0; i < 2; i++) {
			// A missing amount counts as zero, and a comma is read as the decimal point, so "1,50"
			// becomes "1.50".
			String value = amounts[i] == null ? "0" : amounts[i].toString().replace(',', '.');
			// Only unsigned decimals pass: "-1", "1e3" and "1." all give null.
			if (!value.matches("\\d+(\\.\\d+)?")) {
				return null;
			}
			// An unknown currency defaults to two minor digits, and extra digits are cut, not
			// rounded: "12.345" with exponent 2 gives 1234.5, then 1234.
			String minorUnits = new java.math.BigDecimal(value).movePointRight(exponent == null ? 2 : exponent)
					.setScale(0, java.math.RoundingMode.DOWN).toPlainString();
			if (minorUnits.length() > 12) {
				return null;
			}
			// Left-padded to twelve digits, so 1234 becomes "000000001234"; a value longer than
			// twelve digits already returned null.
			tlv += encodeTlv(String.format("%12s", minorUnits).replace(' ', '0'), tags[i]);
		}
		// The device byte is taken from the table by the type's ordinal, not by the enum's name.
		String typeCode = CommandCodec.encodeByte((byte) TRANSACTION_TYPE_CODES[((Enum<?>) transactionType).ordinal()]);
		return tlv + encodeTlv(currency, "5F2A") + encodeTlv(typeCode, "9C");
	}

	/**
	 * The tags of a string of BER-TLV tags, such as "9F1ADF8301" giving 9F1A and DF8301. A tag cut
	 * short ends the list.
	 */
	static List<String> parseTags(String hex) {
		List<String> tags = new ArrayList<String>();
		int i = 0;
		while (i < hex.length()) {
			// A negative end from tagEnd stops parsing and drops the rest of the string.
			int end = BluetoothManager.TlvDecoder.tagEnd(hex, i);
			if (end < 0) {
				break;
			}
			tags.add(hex.substring(i, end).toUpperCase());
			i = end;
		}
		return tags;
	}

	static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(CommandCodec.encodeByte(b));
		}
		return hex.toString();
	}

	// ---- CAPK ----

	/**
	 * A CAPK location is one byte of hex.
	 */
	static boolean isValidLocation(Hashtable<String, String> data) {
		String location = data.get("location");
		// Accepts one or two digits, so "5" passes as well as "05".
		return location != null && location.length() >= 1 && location.length() <= 2 && isHex(location);
	}

	/**
	 * A CAPK is found by its RID (five bytes) and its index (one byte).
	 */
	static boolean isValidCapkLocationInput(Hashtable<String, String> data) {
		String rid = data.get("rid");
		String index = data.get("index");
		// The RID must be exactly ten hex digits; the index, like the location, one or two.
		return rid != null && rid.length() == 10 && isHex(rid) && index != null && index.length() >= 1
				&& index.length() <= 2 && isHex(index);
	}

	/**
	 * Every field is hex; the RID is five bytes, the index and location one, the exponent one or
	 * three, the checksum a SHA-1 digest, and the modulus at most 248 bytes.
	 */
	static boolean isValidCapk(CAPK capk) {
		if (capk == null) {
			return false;
		}
		String[] fields = { capk.rid, capk.index, capk.exponent, capk.modulus, capk.checksum, capk.location, capk.size };
		for (String field : fields) {
			// Each field, size included, must be non-empty hex before any length is checked; size
			// gets no further check.
			if (field == null || field.length() == 0 || !isHex(field)) {
				return false;
			}
		}
		// The location rules are reused by packing the three fields into a table under the keys
		// those checks read.
		Hashtable<String, String> location = new Hashtable<String, String>();
		location.put("rid", capk.rid);
		location.put("index", capk.index);
		location.put("location", capk.location);
		// The exponent must be one or three bytes and the checksum twenty bytes, and the modulus
		// may have at most 496 digits, that is 248 bytes. The checksum is not compared to a
		// computed one here.
		return isValidCapkLocationInput(location) && isValidLocation(location)
				&& (capk.exponent.length() == 2 || capk.exponent.length() == 6)
				&& capk.checksum.length() == 40 && capk.modulus.length() <= 496;
	}

	/**
	 * The EMV CAPK check value: SHA-1 over RID, index, modulus and exponent, as upper-case hex.
	 */
	static String calculateCapkChecksum(CAPK capk) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			for (String field : new String[] { capk.rid, capk.index, capk.modulus, capk.exponent }) {
				// Fields are hashed in the order RID, index, modulus, exponent, and an odd-length
				// field gets a leading zero, so index "5" hashes as the byte 0x05.
				sha1.update(CommandCodec.hexToBytes(field.length() % 2 == 0 ? field : "0" + field));
			}
			// The result is forty upper-case hex digits, the form isValidCapk expects in checksum.
			return toHex(sha1.digest());
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String capkToString(CAPK capk) {
		if (capk == null) {
			return null;
		}
		return "rid : " + capk.rid + ", index : " + capk.index + ", exponent : " + capk.exponent + ", modulus : "
				+ capk.modulus + ", checksum : " + capk.checksum + ", location : " + capk.location + ", size : "
				+ capk.size;
	}

	static CapkData convertCapk(CAPK capk) {
		// Relies on copyFields, so each public field of CapkData needs a public field of the same
		// name in CAPK.
		return copyFields(capk, new CapkData());
	}

	static CAPK toCapk(CapkData capk) {
		return copyFields(capk, new CAPK());
	}

	/**
	 * Copies each public field of the target from the source field of the same name. A null source
	 * gives null.
	 */
	static <T> T copyFields(Object from, T to) {
		if (from == null) {
			return null;
		}
		try {
			// The target's public fields drive the copy: a field missing from the source throws,
			// and a field only the source has is ignored.
			for (Field field : to.getClass().getFields()) {
				field.set(to, from.getClass().getField(field.getName()).get(from));
			}
		} catch (ReflectiveOperationException e) {
			// Reflection failures, such as a missing field, surface as IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
		return to;
	}

	// ---- values for the session engine and back ----

	/**
	 * The constant of the given enum with the same name; null for null or when it has none.
	 */
	static <E extends Enum<E>> E byName(Enum<?> value, Class<E> type) {
		if (value == null) {
			return null;
		}
		try {
			// Enum.valueOf throws IllegalArgumentException for an unknown name, which becomes null
			// here.
			return Enum.valueOf(type, value.name());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static BleController.BleTransactionType toBleTransactionType(BBDeviceController.TransactionType type) {
		return byName(type, BleController.BleTransactionType.class);
	}

	static BleController.CardEntryMode toCardEntryMode(BBDeviceController.CheckCardMode mode) {
		return byName(mode, BleController.CardEntryMode.class);
	}

	/**
	 * The hex of each character's bytes in turn; empty for no characters.
	 */
	static String toCurrencyCharacterCodes(BBDeviceController.CurrencyCharacter[] characters) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; characters != null && i < characters.length; i++) {
			// Each character's bytes come from CurrencyTable, so a two-byte sign adds four hex
			// digits.
			hex.append(toHex(CurrencyTable.characterBytes.get(characters[i])));
		}
		return hex.toString();
	}

	static BleController.EncryptionMethod convertEncryptionMethod(BBDeviceController.EncryptionMethod value) {
		return byName(value, BleController.EncryptionMethod.class);
	}

	static BleController.EncryptionKeySource convertEncryptionKeySource(BBDeviceController.EncryptionKeySource value) {
		return byName(value, BleController.EncryptionKeySource.class);
	}

	static BleController.EncryptionPaddingMethod convertEncryptionPaddingMethod(BBDeviceController.EncryptionPaddingMethod value) {
		return byName(value, BleController.EncryptionPaddingMethod.class);
	}

	static BleController.EncryptionKeyUsage convertEncryptionKeyUsage(BBDeviceController.EncryptionKeyUsage value) {
		return byName(value, BleController.EncryptionKeyUsage.class);
	}

	static BBDeviceController.TerminalSettingStatus toSettingStatus(BleController.TerminalSettingStatus status) {
		return byName(status, BBDeviceController.TerminalSettingStatus.class);
	}

	static BBDeviceController.TerminalSettingStatus toTerminalSetting(BleController.TerminalSetting status) {
		return byName(status, BBDeviceController.TerminalSettingStatus.class);
	}

	static Hashtable<String, BBDeviceController.TerminalSettingStatus> toSettingStatusTable(
			Hashtable<String, BleController.TerminalSettingStatus> data) {
		Hashtable<String, BBDeviceController.TerminalSettingStatus> result = new Hashtable<String, BBDeviceController.TerminalSettingStatus>();
		// Keys are kept and each status is mapped by name into a new table; the input table is
		// left unchanged.
		for (Map.Entry<String, BleController.TerminalSettingStatus> entry : data.entrySet()) {
			result.put(entry.getKey(), toSettingStatus(entry.getValue()));
		}
		return result;
	}

	static Hashtable<String, Object> toAidData(Hashtable<String, ?> data) {
		// A shallow copy: the entries are shared and only the table is new.
		return new Hashtable<String, Object>(data);
	}

	/**
	 * Device events, reader status and indicator have no type of the controller's own: they are
	 * passed on by name.
	 */
	static String toDeviceEventType(BleController.DeviceEventType type) {
		// The name string is the whole conversion, and null stays null.
		return type == null ? null : type.name();
	}

	static String toReaderStatus(BleController.ReaderStatus status) {
		return status == null ? null : status.name();
	}

	static String toReaderIndicator(BleController.ReaderIndicator indicator) {
		return indicator == null ? null : indicator.name();
	}
}
