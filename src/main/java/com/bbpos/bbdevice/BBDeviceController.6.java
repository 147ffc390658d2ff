package com.bbpos.bbdevice;
import com.bbpos.bb03z.AudioController;
import com.bbpos.bb03z.AudioTypes;
import com.bbpos.bbdevice001.BleController;
import java.util.Hashtable;

/**
 * Each call goes to the audio controller when the mode is AUDIO, otherwise to the BLE connection
 * while sessionActive is set, and otherwise is encoded here as a CommandPacket. The AUDIO check
 * comes first, so it wins even when a session is active. All state is static and shared by every
 * instance.
 */
public class BBDeviceController {
	public enum ConnectionModeInternal {NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB}
    private static ConnectionModeInternal connectionMode;
    protected static BleController activeConnection = null;
    private static AudioController audioController = null;
    private static CommandSession commandQueue;
    protected static byte[] buffer = null;
    protected static boolean sessionActive = false;
    private static boolean audioPending = false;
    /**
     * Stays at -1 until set. Until then selectApplication rejects every index.
     */
    private static int applicationCount = -1;
    /**
     * Sent as the first byte of every payload for command 0x86.
     */
    protected static byte commandPrefix;

    public enum CurrencyCharacter {
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
        RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE,
        SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL
    }

    public enum EmvOption {
        START,
        START_WITH_FORCE_ONLINE
    }

    public enum TransactionType {
        GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
    }

    public enum CheckCardMode {
		/* Swipe, or insert card. */
        SWIPE_OR_INSERT,
		/* Only swipe card. */
        SWIPE,
		/* Only insert card. */
        INSERT,
		/* Only tap card. */
        TAP,
		/* Swipe, or tap card. */
        SWIPE_OR_TAP,
		/* Insert, or tap card. */
        INSERT_OR_TAP,
		/* Swipe, insert, or tap card. */
        SWIPE_OR_INSERT_OR_TAP,
		/* Manual card number entry. */
        MANUAL_PAN_ENTRY
    }

	/**
	 * Start an EMV transaction with the given parameters.
	 */
    public void startEmv(Hashtable<String, Object> transactionData) {
        Logger.debug("[BBDeviceController] [startEmv] data : " + transactionData);

        // Only this branch accepts a null transactionData, and it edits the caller's table in
        // place. The other branches call get on it directly, so for them it must be non-null.
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            if (transactionData == null) {
                transactionData = new Hashtable<String, Object>();
            }

            // emvOption may be absent, an EmvOption, or the String "", "START" or
            // "START_WITH_FORCE_ONLINE". Absent or "" means START, and anything else is
            // INPUT_INVALID. Hashtable holds no null values, so a null from get means the key is
            // absent.
            EmvOption emvOption;
            if (transactionData.get("emvOption") == null) {
                emvOption = EmvOption.START;
            } else if (transactionData.get("emvOption") instanceof EmvOption) {
                emvOption = (EmvOption) transactionData.get("emvOption");
            } else if (transactionData.get("emvOption") instanceof String) {
                if (transactionData.get("emvOption").equals("") || transactionData.get("emvOption").equals("START")) {
                    emvOption = EmvOption.START;
                } else if (transactionData.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
                    emvOption = EmvOption.START_WITH_FORCE_ONLINE;
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            } else {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }
            AudioTypes.AudioEmvOption emvOptionForAudio = null;
            if (emvOption != null) {
                switch (emvOption) {
                    case START:
                        emvOptionForAudio = AudioTypes.AudioEmvOption.START;
                        break;
                    case START_WITH_FORCE_ONLINE:
                        emvOptionForAudio = AudioTypes.AudioEmvOption.START_WITH_FORCE_ONLINE;
                        break;
                }
            }
            // The caller's EmvOption is replaced by the audio type in the same table.
            transactionData.put("emvOption", emvOptionForAudio);

            // currencyCharacters is never forwarded to the audio controller.
            if (transactionData.containsKey("currencyCharacters")) {
                transactionData.remove("currencyCharacters");
            }

            if (transactionData.containsKey("transactionType")) {
                TransactionType transactionType;

                try {
                    // A value of another type throws ClassCastException here, which is reported as
                    // INPUT_INVALID.
                    transactionType = (TransactionType) transactionData.get("transactionType");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                AudioTypes.AudioTransactionType transactionTypeForAudio = ResultMapper.toAudioTransactionType(transactionType);
                // A transaction type the audio mapper does not cover gives null and is rejected.
                if (transactionTypeForAudio == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                transactionData.put("transactionType", transactionTypeForAudio);
            }

            if (transactionData.containsKey("checkCardMode")) {
                CheckCardMode mode;

                try {
                    mode = (CheckCardMode) transactionData.get("checkCardMode");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                AudioTypes.AudioCheckCardMode checkCardModeForAudio = ResultMapper.toAudioCheckCardMode(mode);
                if (checkCardModeForAudio == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                transactionData.put("checkCardMode", checkCardModeForAudio);
            } else {
                // When checkCardMode is absent, INSERT is used.
                transactionData.put("checkCardMode", AudioTypes.AudioCheckCardMode.INSERT);
            }

            audioController.startEmv(transactionData);
        } else if (sessionActive) {
            // Only the keys copied below reach the BLE connection. Any other key in
            // transactionData is dropped, and the caller's table is left unchanged.
            Hashtable<String, Object> hash = new Hashtable<String, Object>();
            EmvOption emvOption;

            // Same emvOption parsing rules as the audio branch.
            if (transactionData.get("emvOption") == null) {
                emvOption = EmvOption.START;
            } else if (transactionData.get("emvOption") instanceof EmvOption) {
                emvOption = (EmvOption) transactionData.get("emvOption");
            } else if (transactionData.get("emvOption") instanceof String) {
                if (transactionData.get("emvOption").equals("") || transactionData.get("emvOption").equals("START")) {
                    emvOption = EmvOption.START;
                } else if (transactionData.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
                    emvOption = EmvOption.START_WITH_FORCE_ONLINE;
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            } else {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }

            switch (emvOption) {
                case START:
                    hash.put("emvOption", BleController.BleEmvOption.START);
                    break;
                case START_WITH_FORCE_ONLINE:
                    hash.put("emvOption", BleController.BleEmvOption.START_WITH_FORCE_ONLINE);
                    break;
                default:
                    notifyError(Error.INPUT_INVALID, "");
                    return;
            }
            if (transactionData.containsKey("orderID")) {
                hash.put("orderID", transactionData.get("orderID"));
            }
            if (transactionData.containsKey("randomNumber")) {
                hash.put("randomNumber", transactionData.get("randomNumber"));
            }
            if (transactionData.containsKey("epbRandomNumber")) {
                hash.put("epbRandomNumber", transactionData.get("epbRandomNumber"));
            }
            if (transactionData.containsKey("checkCardTimeout")) {
                hash.put("checkCardTimeout", transactionData.get("checkCardTimeout"));
            }
            if (transactionData.containsKey("pinEntryTimeout")) {
                hash.put("pinEntryTimeout", transactionData.get("pinEntryTimeout"));
            }
            if (transactionData.containsKey("selectApplicationTimeout")) {
                hash.put("selectApplicationTimeout", transactionData.get("selectApplicationTimeout"));
            }
            if (transactionData.containsKey("setAmountTimeout")) {
                hash.put("setAmountTimeout", transactionData.get("setAmountTimeout"));
            }
            if (transactionData.containsKey("onlineProcessTimeout")) {
                hash.put("onlineProcessTimeout", transactionData.get("onlineProcessTimeout"));
            }
            if (transactionData.containsKey("finalConfirmTimeout")) {
                hash.put("finalConfirmTimeout", transactionData.get("finalConfirmTimeout"));
            }
            if (transactionData.containsKey("amount")) {
                hash.put("amount", transactionData.get("amount"));
            }
            if (transactionData.containsKey("cashbackAmount")) {
                hash.put("cashbackAmount", transactionData.get("cashbackAmount"));
            }
            if (transactionData.containsKey("currencyCode")) {
                hash.put("currencyCode", transactionData.get("currencyCode"));
            }
            if (transactionData.containsKey("currencyCharacters")) {
                Object currencyCharacters = transactionData.get("currencyCharacters");
                // On this path currencyCharacters must be a CurrencyCharacter[] and is converted
                // to codes before it is sent. Any other type is INPUT_INVALID.
                if (currencyCharacters instanceof CurrencyCharacter[]) {
                    hash.put("currencyCharacters", TlvUtil.toCurrencyCharacterCodes((CurrencyCharacter[]) currencyCharacters));
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }
            if (transactionData.containsKey("encPinKey")) {
                hash.put("encPinKey", transactionData.get("encPinKey"));
            }
            if (transactionData.containsKey("encDataKey")) {
                hash.put("encDataKey", transactionData.get("encDataKey"));
            }
            if (transactionData.containsKey("encMacKey")) {
                hash.put("encMacKey", transactionData.get("encMacKey"));
            }
            if (transactionData.containsKey("transactionType")) {
                TransactionType transactionType;

                try {
                    transactionType = (TransactionType) transactionData.get("transactionType");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                BleController.BleTransactionType transactionTypeCode = TlvUtil.toBleTransactionType(transactionType);
                // A transaction type with no BLE mapping gives null and is rejected.
                if (transactionTypeCode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                hash.put("transactionType", transactionTypeCode);
            }
            if (transactionData.containsKey("terminalTime")) {
                hash.put("terminalTime", transactionData.get("terminalTime"));
            }
            if (transactionData.containsKey("checkCardMode")) {
                CheckCardMode mode;

                try {
                    mode = (CheckCardMode) transactionData.get("checkCardMode");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                BleController.CardEntryMode cardEntryMode = TlvUtil.toCardEntryMode(mode);
                if (cardEntryMode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                hash.put("checkCardMode", cardEntryMode);
            } else {
                // When checkCardMode is absent, INSERT is used here as well.
                hash.put("checkCardMode", BleController.CardEntryMode.INSERT);
            }
            if (transactionData.containsKey("enableDisplayText")) {
                hash.put("enableDisplayText", transactionData.get("enableDisplayText"));
            }
            if (transactionData.containsKey("systemRef")) {
                hash.put("systemRef", transactionData.get("systemRef"));
            }
            if (transactionData.containsKey("transactionNo")) {
                hash.put("transactionNo", transactionData.get("transactionNo"));
            }
            if (transactionData.containsKey("transactionDate")) {
                hash.put("transactionDate", transactionData.get("transactionDate"));
            }
            if (transactionData.containsKey("voidType")) {
                hash.put("voidType", transactionData.get("voidType"));
            }
            if (transactionData.containsKey("authCode")) {
                hash.put("authCode", transactionData.get("authCode"));
            }
            if (transactionData.containsKey("data")) {
                hash.put("data", transactionData.get("data"));
            }
            if (transactionData.containsKey("agnosInitTransactionParameter")) {
                hash.put("agnosInitTransactionParameter", transactionData.get("agnosInitTransactionParameter"));
            }
            if (transactionData.containsKey("disableQuickChip")) {
                hash.put("disableQuickChip", transactionData.get("disableQuickChip"));
            }
            activeConnection.startEmv(hash);
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && AudioState.ready == false) {
                notifyNoAudioDeviceDetected();
                return;
            }

            // The reset runs before the emvOption check, so the command session is reset even when
            // the input is then rejected.
            commandQueue.reset();

            EmvOption emvOption;

            // Same emvOption parsing rules as the other branches.
            if (transactionData.get("emvOption") == null) {
                emvOption = EmvOption.START;
            } else if (transactionData.get("emvOption") instanceof EmvOption) {
                emvOption = (EmvOption) transactionData.get("emvOption");
            } else if (transactionData.get("emvOption") instanceof String) {
                if (transactionData.get("emvOption").equals("") || transactionData.get("emvOption").equals("START")) {
                    emvOption = EmvOption.START;
                } else if (transactionData.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
                    emvOption = EmvOption.START_WITH_FORCE_ONLINE;
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            } else {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }

            boolean result = false;
            // Devices at or above 0338 take the transaction parameters as TLV after the two option bytes
            if (compareBytes(buffer, CommandCodec.hexToBytes("0338")) >= 0) {
                // Every TLV payload starts with a DF39 element carrying 100.
                String tlv = TlvUtil.encodeTlv(100, "DF39");
                tlv = String.valueOf(tlv);
                try {
                    Object checkCardTimeout = transactionData.get("checkCardTimeout");
                    if (checkCardTimeout != null) {
                        String checkCardTimeoutTlv = TlvUtil.encodeTlv(checkCardTimeout, "DF60");
                        // A null result from encodeTlv means the value could not be encoded, and
                        // the whole call fails with INPUT_INVALID.
                        if (checkCardTimeoutTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + checkCardTimeoutTlv;
                    }
                    Object pinEntryTimeout = transactionData.get("pinEntryTimeout");
                    if (pinEntryTimeout != null) {
                        String pinEntryTimeoutTlv = TlvUtil.encodeTlv(pinEntryTimeout, "DF61");
                        if (pinEntryTimeoutTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + pinEntryTimeoutTlv;
                    }
                    Object selectApplicationTimeout = transactionData.get("selectApplicationTimeout");
                    if (selectApplicationTimeout != null) {
                        String selectApplicationTimeoutTlv = TlvUtil.encodeTlv(selectApplicationTimeout, "DF64");
                        if (selectApplicationTimeoutTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + selectApplicationTimeoutTlv;
                    }
                    Object setAmountTimeout = transactionData.get("setAmountTimeout");
                    if (setAmountTimeout != null) {
                        String setAmountTimeoutTlv = TlvUtil.encodeTlv(setAmountTimeout, "DF65");
                        if (setAmountTimeoutTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + setAmountTimeoutTlv;
                    }
                    Object onlineProcessTimeout = transactionData.get("onlineProcessTimeout");
                    if (onlineProcessTimeout != null) {
                        String onlineProcessTimeoutTlv = TlvUtil.encodeTlv(onlineProcessTimeout, "DF67");
                        if (onlineProcessTimeoutTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + onlineProcessTimeoutTlv;
                    }
                    Object finalConfirmTimeout = transactionData.get("finalConfirmTimeout");
                    if (finalConfirmTimeout != null) {
                        String finalConfirmTimeoutTlv = TlvUtil.encodeTlv(finalConfirmTimeout, "DF68");
                        if (finalConfirmTimeoutTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + finalConfirmTimeoutTlv;
                    }
                    Object systemRef = transactionData.get("systemRef");
                    if (systemRef != null) {
                        String systemRefTlv = TlvUtil.encodeTlv(systemRef, "DF8236");
                        if (systemRefTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        // The length check runs after encoding, so a systemRef that encodes but is
                        // not exactly 24 characters is still rejected. A value that is not a
                        // String fails the cast and reaches the outer catch as INPUT_INVALID.
                        if (((String) systemRef).length() != 24) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + systemRefTlv;
                    }
                    Object transactionNo = transactionData.get("transactionNo");
                    if (transactionNo != null) {
                        String transactionNoTlv = TlvUtil.encodeTlv(transactionNo, "DF826C");
                        if (transactionNoTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + transactionNoTlv;
                    }
                    Object transactionDate = transactionData.get("transactionDate");
                    if (transactionDate != null) {
                        String transactionDateTlv = TlvUtil.encodeTlv(transactionDate, "DF826D");
                        if (transactionDateTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        // transactionDate must be exactly 4 characters. A non-String value fails
                        // the cast and is reported as INPUT_INVALID.
                        if (((String) transactionDate).length() != 4) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + transactionDateTlv;
                    }
                    Object voidType = transactionData.get("voidType");
                    if (voidType != null) {
                        String voidTypeTlv = TlvUtil.encodeTlv(voidType, "DF8234");
                        if (voidTypeTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + voidTypeTlv;
                    }
                    Object authCode = transactionData.get("authCode");
                    if (authCode != null) {
                        String authCodeTlv = TlvUtil.encodeTlv(authCode, "DF8235");
                        if (authCodeTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        // authCode must be exactly 12 characters. A non-String value fails the
                        // cast and is reported as INPUT_INVALID.
                        if (((String) authCode).length() != 12) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + authCodeTlv;
                    }
                    Object checkCardMode = transactionData.get("checkCardMode");
                    if (checkCardMode != null) {
                        String checkCardModeTlv = TlvUtil.encodeTlv(checkCardMode, "DF0E");
                        if (checkCardModeTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + checkCardModeTlv;
                    }
                    Object amount = transactionData.get("amount");
                    Object cashbackAmount = transactionData.get("cashbackAmount");
                    // Amount and cashback are encoded together with currencyCode and
                    // transactionType as one block. Either amount or cashback alone is enough to
                    // emit it.
                    if (amount != null || cashbackAmount != null) {
                        String amountTlv = TlvUtil.encodeAmountTlv(amount, cashbackAmount, transactionData.get("currencyCode"), transactionData.get("transactionType"));
                        if (amountTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + amountTlv;
                    }
                    // Unlike the BLE path, currencyCharacters is passed to the encoder as given,
                    // without conversion.
                    Object currencyCharacters = transactionData.get("currencyCharacters");
                    if (currencyCharacters != null) {
                        String currencyCharactersTlv = TlvUtil.encodeTlv(currencyCharacters, "DF32");
                        if (currencyCharactersTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + currencyCharactersTlv;
                    }
                    Object cardScheme = transactionData.get("cardScheme");
                    if (cardScheme != null) {
                        String cardSchemeTlv = TlvUtil.encodeTlv(cardScheme, "DF8318");
                        if (cardSchemeTlv == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }
                        tlv = String.valueOf(tlv) + cardSchemeTlv;
                    }
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                // The hex TLV string becomes raw bytes and goes after the two leading bytes. For
                // example, a 10-byte TLV gives a 12-byte payload.
                byte[] tmp = TlvUtil.hexToBytes(tlv);

                byte[] value = new byte[2 + tmp.length];
                System.arraycopy(tmp, 0, value, 2, tmp.length);
                // Payload byte 0 is always commandPrefix. Byte 1 is the option: 0 for START, 1 for
                // START_WITH_FORCE_ONLINE.
                value[0] = commandPrefix;
                if (emvOption == EmvOption.START) {
                    value[1] = 0;
                    result = sendCommand(new CommandPacket((byte) 0x86, value));
                } else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
                    value[1] = 1;
                    result = sendCommand(new CommandPacket((byte) 0x86, value));
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            } else {
                // Older devices get only the two option bytes, so every parameter in
                // transactionData is ignored on this path.
                if (emvOption == EmvOption.START) {
                    // For START, byte 1 stays at its default of 0.
                    byte[] value = new byte[2];
                    value[0] = commandPrefix;
                    result = sendCommand(new CommandPacket((byte) 0x86, value));
                } else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
                    byte[] value = new byte[2];
                    value[0] = commandPrefix;
                    value[1] = 1;
                    result = sendCommand(new CommandPacket((byte) 0x86, value));
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }
            // A false result from sendCommand is reported as DEVICE_BUSY. This applies only to the
            // path that builds packets here.
            if (!result) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

	/**
	 * Select an application from the application list.
	 *
	 * @param  index application index, starting from 0.
	 */
    public void selectApplication(int index) {
        Logger.debug("[BBDeviceController] [selectApplication] index : " + index);
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.selectApplication(index);
        } else if (sessionActive) {
            activeConnection.selectApplication(index);
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && AudioState.ready == false) {
                notifyNoAudioDeviceDetected();
                return;
            }

            // While applicationCount is still -1, every index is out of range.
            if (index < 0 || index >= applicationCount) {
                notifyError(Error.INPUT_OUT_OF_RANGE, "");
                // An out-of-range index also sends the cancel command, so the selection is ended
                // rather than only reported as an error.
                cancelSelectApplication();
            } else {
                byte[] value = new byte[1];
                // The device numbers applications from 1, so index 0 is sent as 1. The value 0 is
                // therefore never a selection, and cancel uses it.
                value[0] = (byte) (index + 1);
                boolean result = sendCommand(new CommandPacket((byte) 0x06, value));
                if (!result) {
                    notifyError(Error.DEVICE_BUSY, "");
                }
            }
        }
    }

	/**
	 * Cancel the application selection.
	 */
    public void cancelSelectApplication() {
        Logger.debug("[BBDeviceController] [cancelSelectApplication]");
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.cancelSelectApplication();
        } else if (sessionActive) {
            activeConnection.cancelSelectApplication();
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && AudioState.ready == false) {
                notifyNoAudioDeviceDetected();
                return;
            }

            // A single zero byte on command 0x06 means cancel. selectApplication sends 1 to
            // applicationCount on the same command.
            byte[] value = new byte[1];
            boolean result = sendCommand(new CommandPacket((byte) 0x06, value));
            if (!result) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Sends the online result as a hex TLV string.
     */
    public void sendOnlineProcessResult(String tlv) {
        Logger.debug("[BBDeviceController] [sendOnlineProcessResult] tlv : " + tlv);
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.sendOnlineProcessResult(tlv);
        } else if (sessionActive) {
            activeConnection.sendOnlineProcessResult(tlv);
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && AudioState.ready == false) {
                notifyNoAudioDeviceDetected();
                return;
            }

            boolean result;
            if (tlv != null) {
                // The tlv is sent as raw bytes decoded from hex. A null tlv sends command 0x12
                // with no payload.
                result = sendCommand(new CommandPacket((byte) 0x12, CommandCodec.hexToBytes(tlv)));
            } else {
                result = sendCommand(new CommandPacket((byte) 0x12, null));
            }
            if (!result) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

	/**
	 * Send terminal time.
	 *
	 * @param  terminalTime terminal time as twelve decimal digits.
	 */
    public void sendTerminalTime(String terminalTime) {
        Logger.debug("[BBDeviceController] [sendTerminalTime] terminalTime : " + terminalTime);
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.sendTerminalTime(terminalTime);
        } else if (sessionActive) {
            activeConnection.sendTerminalTime(terminalTime);
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && AudioState.ready == false) {
                notifyNoAudioDeviceDetected();
                return;
            }

            // On this path terminalTime must be non-null and exactly 12 characters. A pair that
            // does not parse as an integer is reported as INPUT_INVALID_FORMAT.
            if (terminalTime.length() != 12) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }

            byte[] value;

            try {
                value = new byte[terminalTime.length() / 2];
                // Each pair of decimal digits becomes one binary byte, not BCD. For example,
                // "123456789012" becomes the bytes 12, 34, 56, 78, 90, 12, which is 0x0C, 0x22,
                // 0x38, 0x4E, 0x5A, 0x0C.
                for (int i = 0; i < terminalTime.length() - 1; i += 2) {
                    value[i / 2] = (byte) Integer.parseInt(terminalTime.substring(i, i + 2));
                }
            } catch (Exception e) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }

            boolean result = sendCommand(new CommandPacket((byte) 0x80, value));
            if (!result) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

	/**
	 * Send final confirm result.
	 *
	 * @param  isConfirmed transaction confirm or not.
	 */
    public void sendFinalConfirmResult(boolean isConfirmed) {
        Logger.debug("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.sendFinalConfirmResult(isConfirmed);
        } else if (sessionActive) {
            activeConnection.sendFinalConfirmResult(isConfirmed);
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && AudioState.ready == false) {
                notifyNoAudioDeviceDetected();
                return;
            }

            boolean result;
            if (isConfirmed) {
                // A confirmed result is sent as one 0x00 byte, and a declined result as 0x01.
                result = sendCommand(new CommandPacket((byte) 0x24, new byte[1]));
            } else {
                result = sendCommand(new CommandPacket((byte) 0x24, new byte[]{(byte) 0x01}));
            }
            if (!result) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }
}
