package com.bbpos.bbdevice;

import com.bbpos.bb03z.AudioCardReader;
import com.bbpos.bb03z.AudioController;
import com.bbpos.bbdevice001.BleController;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Each method dispatches in the same order: audio controller first, then an active Bluetooth
 * session, otherwise a direct command packet. The state fields are static, so all instances share
 * them.
 */
public class BBDeviceController {
	public enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB,
	}
	
	public enum CurrencyCharacter {
		A,
		B,
		C,
		D,
		E,
		F,
		G,
		H,
		I,
		J,
		K,
		L,
		M,
		N,
		O,
		P,
		Q,
		R,
		S,
		T,
		U,
		V,
		W,
		X,
		Y,
		Z,
		RUPEE,
		YEN,
		POUND,
		EURO,
		WON,
		DIRHAM,
		RIYAL,
		RIYAL_2,
		DOLLAR,
		SPACE, // space
		SLASH_AND_DOT, // slash and dot
		DOT, // dot
		YUAN, // yuan
		NEW_SHEKEL, // new shekel
	};
	
	/**
	 * The direct checkCard path indexes a map by ordinal(), so reordering these constants changes
	 * the command bytes sent.
	 */
	public enum CheckCardMode {
		SWIPE_OR_INSERT,
		SWIPE,
		INSERT,
		TAP,
		SWIPE_OR_TAP,
		INSERT_OR_TAP,
		SWIPE_OR_INSERT_OR_TAP,
		MANUAL_PAN_ENTRY,
	};
	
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

	private static ConnectionModeInternal connectionMode;
	private static SessionManager commandQueue;
	/**
	 * Maps a 4-character numeric currency code to the number of decimal digits allowed in amounts
	 * for that currency.
	 */
	protected static final Hashtable<String, Integer> currencyCodes = new Hashtable<String, Integer>();
	
	protected static BleController activeConnection = null;

	private static AudioController audioController = null;
	
	protected static boolean sessionActive = false;

	private static boolean audioPending = false;
	private static boolean amountPending = false;
	private static String amount = "0";
	private static String cashbackAmount = "0";
	private static String currencyCode = "";
	private static TransactionType transactionType = null;
	private static CurrencyCharacter[] currencyCharacters = null;
	
	/**
	 * The first payload byte of most direct command packets.
	 */
	protected static byte commandPrefix;
	/**
	 * Unlike the static state, this is per instance. Only the direct checkCard path sets it.
	 */
	protected CheckCardMode checkCardMode = null;

	/**
	 * Set the amount for the transaction.
	 * 
	 * @param amount
	 *            This value is a numeric string containing the integer part and optional
	 *            fractional part, at most 12 digits altogether.<br>
	 *            A comma is treated as the decimal point character.<br>
	 *            When commands are sent directly, a null or empty amount is set to "0".
	 * @param cashbackAmount
	 *            This value has the same format as amount.<br>
	 *            When commands are sent directly, a null or empty cashbackAmount is set to "0".
	 * @param currencyCode
	 *            Numeric currency code, 0-filled to 4 characters when commands are sent directly.
	 * @param transactionType
	 *            Transaction type.
	 * @param currencyCharacters
	 *            Up to 3 characters for the currency sign, or null.
	 * @return false if the request was rejected
	 */
	public boolean setAmount(String amount, String cashbackAmount, String currencyCode,
			TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
		String methodName = "[setAmount] ";
		Logger.debug("[BBDeviceController] " + methodName + "amount : " + amount
				+ ", cashbackAmount : " + cashbackAmount + ", currencyCode : "
				+ currencyCode + ", transactionType : " + transactionType
				+ ", currencyCharacters : " + currencyCharacters);
		boolean boolRet = true;

		if (connectionMode == ConnectionModeInternal.AUDIO) {
			boolRet = audioController.setAmount(amount, cashbackAmount, currencyCode,
					EnumMappings.toAudioTransactionType(transactionType));
		} else if (sessionActive == true) {
			// In a session the values are passed through as given. No padding, comma replacement
			// or format check is applied.
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			data.put("amount", amount);
			data.put("cashbackAmount", cashbackAmount);
			data.put("currencyCode", currencyCode);

			BleController.TransactionType type = TlvUtil.toBleTransactionType(transactionType);
			if (type == null) {
				notifyError(Error.INPUT_INVALID, "");
				boolRet = false;
			} else {
				data.put("transactionType", type);

				if (currencyCharacters != null) {
					data.put("currencyCharacters",
							TlvUtil.toBleCurrencyCharacters(currencyCharacters));
				}

				boolRet = activeConnection.setAmount(data);
			}
		} else if (connectionMode != ConnectionModeInternal.AUDIO
				|| ((AudioState) null).deviceDetected) {


			// check input is okay
			if (amount == null || amount.equals(""))
				amount = "0";
			if (cashbackAmount == null || cashbackAmount.equals(""))
				cashbackAmount = "0";

			// The stored amounts always use a dot, so "12,50" is validated and stored as "12.50".
			amount = amount.replaceAll(",", "."); // use dot as decimal point
													// character
			cashbackAmount = cashbackAmount.replaceAll(",", "."); // use dot as
																	// decimal
																	// point
																	// character

			// currency code must be 4 characters
			while (currencyCode.length() < 4) {
				currencyCode = "0" + currencyCode;
			}

			try {
				byte[] tempBuffer = CommandCodec.hexToBytes(currencyCode);
				if (tempBuffer.length != 2) {
					notifyError(Error.INPUT_INVALID, "");
					return false;
				}
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
				return false;
			}

			// transaction type must not be null
			if (transactionType == null) {
				notifyError(Error.INPUT_INVALID, "");
				return false;
			}

			// The lookup uses the padded code, so the table's keys must be the 4-character form.
			// Any code not in the table is rejected as INPUT_INVALID.
			if (currencyCodes.containsKey(currencyCode)) {
				boolean hasError = false;
				int decimalDigits = currencyCodes.get(currencyCode);

				// An empty array or one with more than 3 entries is rejected. Null means no
				// currency sign. This is only checked once the currency code is known.
				if (currencyCharacters != null
						&& (currencyCharacters.length <= 0 || currencyCharacters.length > 3)) {
					notifyError(Error.INPUT_INVALID, "");
					return false;
				}

				String amountRegexFmt;
				// The whole part and fraction share 12 digits. With 2 decimal digits the pattern
				// is \d{1,10}(\.\d{1,2})?, so "12.5" passes and "12.345" fails. With 0 decimal
				// digits no decimal point is allowed.
				if (decimalDigits > 0)
					amountRegexFmt = "\\d{1," + (12 - decimalDigits)
							+ "}(\\.\\d{1," + decimalDigits + "})?";
				else
					amountRegexFmt = "\\d{1,12}";
				double amountValue;
				double cashBackAmountValue;

				if (!Pattern.matches(amountRegexFmt, amount)) {
					notifyError(Error.INPUT_INVALID_FORMAT, "");
					return false;
				} else
					amountValue = Double.parseDouble(amount);

				if (!Pattern.matches(amountRegexFmt, cashbackAmount)) {
					notifyError(Error.INPUT_INVALID_FORMAT, "");
					return false;
				} else
					cashBackAmountValue = Double.parseDouble(cashbackAmount);

				// These types need a positive amount and no cashback. CASHBACK only needs a
				// positive cashback amount. INQUIRY, VOID and REVERSAL get only the format check.
				if (transactionType == TransactionType.GOODS
						|| transactionType == TransactionType.SERVICES
						|| transactionType == TransactionType.TRANSFER
						|| transactionType == TransactionType.PAYMENT
						|| transactionType == TransactionType.REFUND) {
					if (amountValue <= 0) {
						notifyError(Error.INPUT_INVALID, "");
						hasError = true;
					} else {
						if (cashBackAmountValue > 0) {
							notifyError(Error.CASHBACK_NOT_SUPPORTED, "");
							hasError = true;
						}
					}
				} else if (transactionType == TransactionType.CASHBACK) {
					if (cashBackAmountValue <= 0) {
						notifyError(Error.INPUT_INVALID, "");
						hasError = true;
					}
				}

				// Every rule above has already sent its own notification, so the caller only sees
				// false here.
				if (hasError)
					return false;

				// A zero value such as "0.00" or "000" is stored as plain "0". The values are
				// saved before either send path runs.
				BBDeviceController.amount = amountValue == 0 ? "0" : amount;
				BBDeviceController.cashbackAmount = cashBackAmountValue == 0 ? "0"
						: cashbackAmount;
				BBDeviceController.currencyCode = currencyCode;
				BBDeviceController.transactionType = transactionType;
				BBDeviceController.currencyCharacters = currencyCharacters;

				if (amountPending == true) {
					sendTransactionData();
				} else {
					// Only this path resets the queue. When an amount is pending, the data goes
					// out without a reset.
					commandQueue.reset();

					if (!sendCommand(new CommandPacket((byte) 0x7c,
							new byte[] { commandPrefix }))) {
						notifyError(Error.DEVICE_BUSY, "");
					}
				}
			} else {
				notifyError(Error.INPUT_INVALID, "");
				boolRet = false;
			}
		} else {
			notifyNoAudioDeviceDetected();
			// The result stays true. The missing device is reported only through the notification.
			boolRet = true;
		}

		return boolRet;
	}

	/**
	 * Cancel set amount.
	 */
	public void cancelSetAmount() {
		Logger.debug("[BBDeviceController] [cancelSetAmount]");
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.cancelSetAmount();
		} else if (sessionActive == true) {
			activeConnection.cancelSetAmount();
		} else if (connectionMode == ConnectionModeInternal.AUDIO
				&& !((AudioState) null).deviceDetected) {
			notifyNoAudioDeviceDetected();
		} else {
			// The pending amount state is cleared before sending, so it stays cleared even when
			// the device is busy.
			amountPending = false;
			amount = "0";
			cashbackAmount = "0";
			currencyCode = "";
			transactionType = null;

			if (sendCommand(new CommandPacket((byte) 0x04,
					new byte[] { (byte) 0xf4 }))) {

			} else {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Check card and store the information.
	 * 
	 * @param data
	 *            Hashtable with items below
	 *            <li><b>checkCardMode: CheckCardMode</b> - SWIPE_OR_INSERT if absent in audio and Bluetooth session mode</li>
	 *            <li><b>checkCardTimeout</b>, <b>orderID</b>, <b>randomNumber</b>, <b>encPinKey</b>,
	 *            <b>encDataKey</b>, <b>encMacKey</b>, <b>amount</b>, <b>data</b> - optional, passed on in Bluetooth session mode</li>
	 */
	public void checkCard(Hashtable<String, Object> data) {
		String methodName = "[checkCard] ";
		Logger.debug("[BBDeviceController] " + methodName + "data keys : "
				+ (data == null ? null : data.keySet()));

		if (connectionMode == ConnectionModeInternal.AUDIO) {
			// A null table is replaced. A caller's table is changed in place, because
			// checkCardMode is overwritten with the audio enum value.
			if (data == null) {
				data = new Hashtable<String, Object>();
			}

			if (data.containsKey("checkCardMode")) {
				CheckCardMode assignedMode;
				// A value of the wrong type fails the cast and is reported as INPUT_INVALID.
				try {
					assignedMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				AudioCardReader.CheckCardMode transMode = EnumMappings
						.toAudioCheckCardMode(assignedMode);
				if (transMode == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				data.put("checkCardMode", transMode);
			} else {
				data.put("checkCardMode",
						AudioCardReader.CheckCardMode.SWIPE_OR_INSERT);
			}

			audioController.checkCard(data);
		} else if (sessionActive == true) {
			// Only the keys listed below are copied to the session. Any other key is dropped.
			Hashtable<String, Object> checkData = new Hashtable<String, Object>();

			if (data.containsKey("checkCardMode")) {
				CheckCardMode assignedMode;
				try {
					assignedMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				BleController.CardEntryMode transMode = TlvUtil
						.toBleCheckCardMode(assignedMode);
				if (transMode == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				checkData.put("checkCardMode", transMode);
			} else {
				checkData.put("checkCardMode",
						BleController.CardEntryMode.SWIPE_OR_INSERT);
			}

			if (data.containsKey("checkCardTimeout"))
				checkData.put("checkCardTimeout", data.get("checkCardTimeout"));

			if (data.containsKey("orderID"))
				checkData.put("orderID", data.get("orderID"));

			if (data.containsKey("randomNumber"))
				checkData.put("randomNumber", data.get("randomNumber"));

			if (data.containsKey("encPinKey"))
				checkData.put("encPinKey", data.get("encPinKey"));

			if (data.containsKey("encDataKey"))
				checkData.put("encDataKey", data.get("encDataKey"));

			if (data.containsKey("encMacKey"))
				checkData.put("encMacKey", data.get("encMacKey"));

			if (data.containsKey("amount"))
				checkData.put("amount", data.get("amount"));

			if (data.containsKey("data"))
				checkData.put("data", data.get("data"));

			activeConnection.checkCard(checkData);
		} else {
			CheckCardMode assignedCheckCardMode;
			try {
				assignedCheckCardMode = (CheckCardMode) data
						.get("checkCardMode");
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}

			if (connectionMode == ConnectionModeInternal.AUDIO
					&& !((AudioState) null).deviceDetected) {
				notifyNoAudioDeviceDetected();
				return;
			}

			// Cleared first so a mode from an earlier call isn't kept. A mapped value other than
			// 1, 2 or 3 leaves it null and sends the prefix alone.
			checkCardMode = null;
			ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
			dataBuffer.write(commandPrefix);
			switch (getCheckCardModeMap()[assignedCheckCardMode.ordinal()]) {
			// SWIPE_OR_INSERT sends only the prefix byte. SWIPE appends 2 and INSERT appends 1, so
			// SWIPE gives the payload {commandPrefix, 2}.
			case 1:
				checkCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
				break;
			case 2:
				checkCardMode = BBDeviceController.CheckCardMode.SWIPE;
				dataBuffer.write(2);
				break;
			case 3:
				checkCardMode = BBDeviceController.CheckCardMode.INSERT;
				dataBuffer.write(1);
				break;
			}

			commandQueue.reset();

			if (sendCommand(new CommandPacket((byte) 0x7a, dataBuffer
					.toByteArray()))) {
			} else {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Start swipe mode.
	 */
	public void startSwipe() {
		Logger.debug("[BBDeviceController] [startSwipe]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.startSwipe();
		} else if (sessionActive == true) {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			// In a session, swipe is just checkCard restricted to SWIPE.
			data.put("checkCardMode", BleController.CardEntryMode.SWIPE);

			activeConnection.checkCard(data);
		} else if (connectionMode == ConnectionModeInternal.AUDIO
				&& !((AudioState) null).deviceDetected) {
			notifyNoAudioDeviceDetected();
		} else {
			commandQueue.reset();

			if (sendCommand(new CommandPacket((byte) 0xfa,
					new byte[] { commandPrefix }))) {

			} else {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}
	
	/**
	 * Cancel current check card operation.
	 */
	public void cancelCheckCard() {
		Logger.debug("[BBDeviceController] [cancelCheckCard]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.cancelCheckCard();
		} else if (sessionActive == true) {
			activeConnection.cancelCheckCard();
		} else if (connectionMode == ConnectionModeInternal.AUDIO
				&& !((AudioState) null).deviceDetected) {
			notifyNoAudioDeviceDetected();
		} else {
			commandQueue.reset();

			if (sendCommand(new CommandPacket((byte) 0x7e, null))) {

			} else {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Start pin entry process. Not available in audio mode.
	 * 
	 * @param data
	 *            Hashtable with items below<br>
	 *            (optional) pinEntryTimeout<br>
	 *            (optional) randomNumber<br>
	 *            (optional) pan<br>
	 */
	public void startPinEntry(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [startPinEntry] data keys : "
				+ (data == null ? null : data.keySet()));
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE,
					"startPinEntry is not available in audio channel");
		} else if (sessionActive == true) {
			// Only randomNumber, pinEntryTimeout and pan are forwarded.
			Hashtable<String, Object> sendData = new Hashtable<String, Object>();
			if (data.containsKey("randomNumber"))
				sendData.put("randomNumber", data.get("randomNumber"));

			if (data.containsKey("pinEntryTimeout"))
				sendData.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			
			if (data.containsKey("pan"))
				sendData.put("pan", data.get("pan"));

			activeConnection.startPinEntry(sendData);
		} else if (connectionMode == ConnectionModeInternal.AUDIO
				&& !((AudioState) null).deviceDetected) {
			notifyNoAudioDeviceDetected();
		} else {
			commandQueue.reset();
			
			boolean boolRet = true;
			if (data.containsKey("pan")) {
				String pan = "";
				try {
					Object panObj = data.get("pan");
					if (panObj != null) {
						// The pan is TLV-encoded under tag DF03. A null result means the value
						// could not be encoded.
						String panStr = TlvUtil.encodeTlvValue(panObj, "DF03");
						if (panStr==null) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
						pan += panStr;
					}
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				byte[] panData = TlvUtil.hexToBytes(pan);
				// The payload is the prefix byte followed by the encoded pan, so a 10-byte TLV
				// gives an 11-byte payload.
				byte[] panDataInput = new byte[panData.length+1];
				System.arraycopy(panData, 0, panDataInput, 1, panData.length);
				panDataInput[0] = commandPrefix;
				boolRet = sendCommand(new CommandPacket((byte) 0x70, panDataInput));
			} else {
				boolRet = sendCommand(new CommandPacket((byte) 0x70, new byte[] { commandPrefix }));
			}
			
			if (boolRet) {

			} else {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Cancel pin entry process. Not available in audio mode.
	 */
	public void cancelPinEntry() {
		Logger.debug("[BBDeviceController] [cancelPinEntry]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE,
					"cancelPinEntry is not available in audio channel");
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.cancelPinEntry();
		} else if (sessionActive == true) {
			activeConnection.cancelPinEntry();
		} else if (connectionMode == ConnectionModeInternal.AUDIO
				&& !((AudioState) null).deviceDetected) {
			notifyNoAudioDeviceDetected();
		} else {
			commandQueue.reset();
			if (sendCommand(new CommandPacket((byte) 0x0a, new byte[] { (byte) 0xfe }))) {

			} else {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Bypass pin entry.
	 */
	public void bypassPinEntry() {
		Logger.debug("[BBDeviceController] [bypassPinEntry]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.bypassPinEntry();
		} else if (sessionActive == true) {
			activeConnection.bypassPinEntry();
		} else if (connectionMode == ConnectionModeInternal.AUDIO
				&& !((AudioState) null).deviceDetected) {
			notifyNoAudioDeviceDetected();
		} else {
			commandQueue.reset();
			
			if (sendCommand(new CommandPacket((byte) 0x0a,
					new byte[] { (byte) 0xff }))) {

			} else {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Send the PIN entry result. Available in audio and Bluetooth session mode only.
	 */
	public void sendPinEntryResult(String pin) {
		Logger.debug("[BBDeviceController] [sendPinEntryResult]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.sendPinEntryResult(pin);
		} else if (sessionActive == true) {
			activeConnection.sendPinEntryResult(pin);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}
	
	/**
	 * Start get phone number. Not available in audio mode.
	 */
	public void startGetPhoneNumber() {
		Logger.debug("[BBDeviceController] [startGetPhoneNumber]");
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE,
					"startGetPhoneNumber is not available in audio channel");
		} else if (sessionActive == true) {
			activeConnection.startGetPhoneNumber();
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioState) null).deviceDetected) {
			notifyNoAudioDeviceDetected();
		} else {
			commandQueue.reset();
			
			if (sendCommand(new CommandPacket((byte) 0x72, new byte[] { commandPrefix }))) {
				
			} else {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}
	
	/**
	 * Cancel get phone number. Not available in audio mode.
	 */
	public void cancelGetPhoneNumber() {
		Logger.debug("[BBDeviceController] [cancelGetPhoneNumber]");
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE,
					"cancelGetPhoneNumber is not available in audio channel");
		} else if (sessionActive == true) {
			activeConnection.cancelGetPhoneNumber();
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioState) null).deviceDetected) {
			notifyNoAudioDeviceDetected();
		} else {
			commandQueue.reset();
			
			if (sendCommand(new CommandPacket((byte) 0x74, new byte[] { commandPrefix }))) {
				
			} else {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}
}
