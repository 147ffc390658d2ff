package com.bbpos.bbdevice;

import com.bbpos.bb03z.AudioController;
import com.bbpos.bbdevice001.BleController;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Routes each device command by connection mode. AUDIO is checked first, so it either goes to
 * audioController or is rejected. Otherwise an active session hands the call to activeConnection,
 * and only without a session is a CommandPacket built here and passed to sendCommand. All state is
 * static, so every instance shares one connection, session flag and prefix.
 */
public class BBDeviceController {

    /**
     * Written as the last byte of the enable-amount command: AMOUNT_ONLY 0x00, AMOUNT_AND_CASHBACK
     * 0x01, CASHBACK_ONLY 0x02.
     */
    public static enum AmountInputType {
        AMOUNT_ONLY, AMOUNT_AND_CASHBACK, CASHBACK_ONLY,
    }
    
    public static enum ConnectionModeInternal {
        NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB,
    }
    
    public static enum CurrencyCharacter {
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL,
    }
    
    public static enum TerminalSettingStatus {
        SUCCESS,
        TAG_NOT_FOUND,
        LENGTH_INCORRECT,
        TLV_INCORRECT,
        BOOTLOADER_NOT_SUPPORT,
        TAG_NOT_ALLOWED_TO_ACCESS,
        USER_DEFINED_DATA_NOT_ENALBLED,
        TAG_NOT_WRITTEN_CORRECTLY,
        INVALID_VALUE,
    }

    /**
     * Both card-data requests send the same command 44, and this flag is the only thing that tells
     * them apart.
     */
    private static boolean emvCardNumberRequested = false;
    /**
     * Keys are 4-digit hex currency codes as produced by the left padding in enableInputAmount,
     * such as "0840", not "840".
     */
    protected static final Hashtable<String, Integer> currencyCodes = new Hashtable<String, Integer>();

    protected static BleController activeConnection = null;
    private static SessionManager commandQueue;
    private static ConnectionModeInternal connectionMode;
    private static AudioController audioController = null;

    protected static boolean amountInputEnabled = false;
    
    /**
     * Written as the first byte of every payload built in this class.
     */
    protected static byte commandPrefix;
    protected static byte[] buffer = null;
    protected static boolean sessionActive = false;
    private static boolean audioPending = false;

    /**
     * This method sends the print data to the device.
     * 
     * @param data print data
     */
    public void sendPrintData(byte[] data) {
        Logger.log("[BBDeviceController] [sendPrintData] data : " + data);

        // Print commands exist only on a session connection; with no session they are refused with
        // an empty message.
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.CMD_NOT_AVAILABLE, "sendPrintData is not available in audio channel");
        } else if (sessionActive) {
            activeConnection.sendPrintData(data);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * This method prepares the device to receive the print data.
     * 
     * @param numOfReceipt number of receipts to print
     * @param reprintOrPrintNextTimeout timeout for reprinting or printing the next receipt
     */
    public void startPrint(int numOfReceipt, int reprintOrPrintNextTimeout) {
        Logger.log("[BBDeviceController] [startPrinting] numOfReceipt : " + numOfReceipt + ", reprintOrPrintNextTimeout : " + reprintOrPrintNextTimeout);

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.CMD_NOT_AVAILABLE, "startPrinting is not available in audio channel");
        } else if (sessionActive) {
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("numOfReceipt", numOfReceipt);
            data.put("reprintTimeout", reprintOrPrintNextTimeout);
            activeConnection.startPrint(data);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * This method sends the final confirmation result to the device.
     *
     * @param isConfirmed Boolean value that indicates whether the transaction has been confirmed
     * @param tlv TLV data
     */
    public void sendFinalConfirmResult(boolean isConfirmed, String tlv) {
        Logger.log("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed + ", tlv : " + tlv);

        // Unlike the print and settings calls, this one is handled in audio mode by
        // audioController instead of being refused.
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.sendFinalConfirmResult(isConfirmed, tlv);
        } else if (sessionActive) {
            activeConnection.sendFinalConfirmResult(isConfirmed, tlv);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioDeviceState) null).devicePresent) {
            notifyNoAudioDeviceDetected();
        } else {
            boolean b;
            // Payload byte 0x00 means confirmed and 0x01 means declined, both sent as command 36.
            if (isConfirmed) {
                byte[] bytes = { 0x00 };
                b = sendCommand(new CommandPacket((byte) 36, bytes));
            } else {
                b = sendCommand(new CommandPacket((byte) 36, new byte[]{ 0x01 }));
            }

            // A false result from sendCommand is always reported as DEVICE_BUSY.
            if (!b) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }

    }

    /**
     * This method is used to allow user to enter the amount in the device.
     *
     * @param data Hashtable data provide the necessary data used in enableInputAmount command
     */
    public void enableInputAmount(Hashtable<String, Object> data) {
        Logger.log("[BBDeviceController] [enableInputAmount] data : " + data);

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.CMD_NOT_AVAILABLE, "enableInputAmount is not available in audio channel");
        } else {
            String currencyCode;
            CurrencyCharacter[] currencyCharacters;
            AmountInputType amountInputType;
            // A ClassCastException from a value of the wrong type, or a null data table, ends here
            // as INPUT_INVALID. A missing key only yields null.
            try {
                currencyCode = (String)data.get("currencyCode");
                currencyCharacters = (CurrencyCharacter[])data.get("currencyCharacters");
                amountInputType = (AmountInputType)data.get("amountInputType");
            } catch (Exception e) {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }
            // The session path passes just the currency code and encoded characters. The padding,
            // table lookup, character count and input type handling below apply only to the direct
            // command.
            if (sessionActive) {
                Hashtable<String, Object> command = new Hashtable<String, Object>();
                command.put("currencyCode", currencyCode);
                command.put("currencyCharacters", TlvUtil.encodeCharacters(currencyCharacters));
                activeConnection.enableInputAmount(command);
            } else if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioDeviceState) null).devicePresent) {
                notifyNoAudioDeviceDetected();
            } else {
                // Left-pads to 4 hex digits so the code fills exactly 2 bytes, for example "840"
                // becomes "0840", which becomes 0x08 0x40. Longer strings give more than 2 bytes
                // and are rejected below.
                while (currencyCode.length() < 4) {
                    currencyCode = "0" + currencyCode;
                }

                byte[] bytes;
                try {
                    bytes = CommandCodec.hexToBytes(currencyCode);
                    if (bytes.length != 2) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                } catch (Exception e2) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                // The lookup uses the padded string, so a code not stored in that 4-digit form is
                // refused.
                if (!currencyCodes.containsKey(currencyCode)) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                int currencyNumCode = currencyCodes.get(currencyCode);
                // Between 1 and 3 characters are allowed. When none are given the symbol defaults
                // to DOLLAR.
                if (currencyCharacters != null) {
                    if (currencyCharacters.length <= 0 || currencyCharacters.length > 3) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                } else {
                    currencyCharacters = new CurrencyCharacter[]{ CurrencyCharacter.DOLLAR };
                }
                // The flag is set before the command is sent, and the send result does not change
                // it.
                amountInputEnabled = true;

                // Payload layout: prefix, sub-op 0x00 (enable), 2 currency-code bytes, one byte of
                // currencyNumCode, character count, the bytes for each character, then an optional
                // input-type byte.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(commandPrefix);
                baos.write(0x00);
                baos.write(bytes, 0, bytes.length);
                // write(int) keeps only the low 8 bits of currencyNumCode.
                baos.write(currencyNumCode);
                baos.write(currencyCharacters.length);
                for (int i = 0; i < currencyCharacters.length; ++i) {
                    // Each character may map to more than one byte, so the count byte gives
                    // characters, not bytes.
                    byte[] characterData = CurrencyTable.characterBytes.get(currencyCharacters[i]);
                    baos.write(characterData, 0, characterData.length);
                }

                // The input-type byte is added only when compareBytes puts buffer at or above 03
                // 21 and a type was given. Otherwise the payload ends after the characters.
                if (compareBytes(buffer, CommandCodec.hexToBytes("0321")) >= 0 && amountInputType != null) {
                    if (amountInputType == AmountInputType.AMOUNT_ONLY) {
                        baos.write((byte)0x00);
                    } else if (amountInputType == AmountInputType.AMOUNT_AND_CASHBACK) {
                        baos.write((byte)0x01);
                    } else if (amountInputType == AmountInputType.CASHBACK_ONLY) {
                        baos.write((byte)0x02);
                    }
                }

                if (!sendCommand(new CommandPacket((byte) 92, baos.toByteArray()))) {
                    notifyError(Error.DEVICE_BUSY, "");
                }
            }
        }
    }

    /**
     * This method is used to disable the Amount Input in the device.
     */
    public void disableInputAmount() {
        Logger.log("[BBDeviceController] [disableInputAmount]");

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.CMD_NOT_AVAILABLE, "disableInputAmount is not available in audio channel");
        } else if (sessionActive) {
            activeConnection.disableInputAmount();
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioDeviceState) null).devicePresent) {
            notifyNoAudioDeviceDetected();
        } else {
            // Same command 92 as enableInputAmount, with sub-op 0x01 instead of 0x00 and no
            // further data.
            amountInputEnabled = false;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(commandPrefix);
            baos.write(0x01);
            if (!sendCommand(new CommandPacket((byte) 92, baos.toByteArray()))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * This method is used to send the data for application Identifier.
     * 
     * @param data Object that provide the necessary data to identify the AID.
     */
    public void updateAID(Hashtable<String, String> data) {
        Logger.log("[BBDeviceController] [updateAID] data : " + data);

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.CMD_NOT_AVAILABLE, "updateAID is not available in audio channel");
        } else if (sessionActive) {
            activeConnection.updateAID(data);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * This method is used to update the GPRS settings.
     *
     * @param data GPRS settings
     */
    public void updateGprsSettings(Hashtable<String, String> data) {
        Logger.log("[BBDeviceController] [updateGprsSettings] data : " + data);

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.CMD_NOT_AVAILABLE, "updateGprsSettings is not available in audio channel");
        } else if (sessionActive) {
            activeConnection.updateGprsSettings(data);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * This method is used to update terminal setting tag.
     * 
     * @param tlv tag set
     */

    public void updateTerminalSetting(String tlv) {
        Logger.log("[BBDeviceController] [updateTerminalSetting] tlv : " + tlv);

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.updateTerminalSetting(tlv);
        } else if (sessionActive) {
            activeConnection.updateTerminalSetting(tlv);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioDeviceState) null).devicePresent) {
            notifyNoAudioDeviceDetected();
        } else if (tlv.length() > 480) { // 240 bytes
            notifyError(Error.INPUT_OUT_OF_RANGE, "");
        } else if (tlv.length() %2 != 0) {
            notifyError(Error.INPUT_INVALID_FORMAT, "");
        } else if (!TlvUtil.isHex(tlv)) {
            notifyError(Error.INPUT_INVALID, "Invalid HEX string");
        } else {
            Hashtable<String, String> tlvDecoded = BluetoothManager.TlvCodec.decode(tlv);
            // More than one tag is a notifyError, while zero tags is reported through the
            // terminal-setting result as TLV_INCORRECT.
            if (tlvDecoded.size() > 1) { // consider valid if 1 or zero tag is detected
                notifyError(Error.INPUT_INVALID, "Multiple TLV");
            } else if (tlvDecoded.size() == 0) {
                notifyUpdateTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT);
            } else {

                // Hashtable iteration order is unspecified. Sorting makes the checks run in a
                // fixed order, and since each failure returns, the first failing key decides the
                // outcome.
                Object[] keyOrders = tlvDecoded.keySet().toArray();
                Arrays.sort(keyOrders);

                for (Object key1 : keyOrders) {
                    String key = (String)key1;
                    int keyInt = 0;
                    // After a parse failure the loop goes on with keyInt 0. That value lies
                    // outside DF8400–DF847F, so an unlisted key is also answered with
                    // TAG_NOT_ALLOWED_TO_ACCESS.
                    try {
                        keyInt = Integer.parseInt(key, 16);
                    } catch (Exception e) {
                        notifyError(Error.INPUT_INVALID, "");
                    }

                    // Tags that may be written. Value lengths are in hex digits, twice the byte
                    // count, so 9F01 needs 12 digits for 6 bytes. Listed tags without a branch
                    // below, such as 9F4E, DF8238 or DFDF02, take a value of any length.
                    if (key.equalsIgnoreCase("9F01") || key.equalsIgnoreCase("9F1A") || key.equalsIgnoreCase("5F2A") || key.equalsIgnoreCase("5F36") || key.equalsIgnoreCase("9F4E") || key.equalsIgnoreCase("9F16") || key.equalsIgnoreCase("9F1C") || 
                        key.equalsIgnoreCase("DF8238") || key.equalsIgnoreCase("DF8272") || key.equalsIgnoreCase("DF8273") || key.equalsIgnoreCase("DF8274") || key.equalsIgnoreCase("DF8275") || key.equalsIgnoreCase("DF8276") || key.equalsIgnoreCase("DF8277") || 
                        key.equalsIgnoreCase("DF8367") || key.equalsIgnoreCase("DF8370") || key.equalsIgnoreCase("DF837B") ||
                        key.equalsIgnoreCase("DFDF02") || key.equalsIgnoreCase("DFDF45") || key.equalsIgnoreCase("DFDF46")) {
                        String value = tlvDecoded.get(key);
                        if (key.equalsIgnoreCase("9F01")) {
                            if (value.length() != 12) {
                                notifyError(Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");
                                return;
                            }
                        } else if (key.equalsIgnoreCase("9F1A")) {
                            if (value.length() != 4) {
                                notifyError(Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
                                return;
                            }
                        } else if (key.equalsIgnoreCase("5F2A")) {
                            if (value.length() != 4) {
                                notifyError(Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
                                return;
                            }
                        } else if (key.equalsIgnoreCase("5F36")) {
                            if (value.length() != 2) {
                                notifyError(Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
                                return;
                            }
                        } else if (key.equalsIgnoreCase("9F4E")) {
                            // no length check

                        } else if (key.equalsIgnoreCase("9F16")) {
                            if (value.length() != 30) {
                                notifyError(Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
                                return;
                            }
                        } else if (key.equalsIgnoreCase("9F1C")) {
                            if (value.length() != 16) {
                                notifyError(Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
                                return;
                            }
                        } else if (key.equalsIgnoreCase("DF8367")) {
                            if (value.length() != 2) {
                                notifyError(Error.INPUT_INVALID, "The length of DF8367 is not equal to 1");
                                return;
                            }
                        } else if (key.equalsIgnoreCase("DF8370")) {
                            if (value.length() != 2) {
                                notifyError(Error.INPUT_INVALID, "The length of DF8370 is not equal to 1");
                                return;
                            }
                        } else if (key.equalsIgnoreCase("DF837B")) {
                            if (value.length() != 2) {
                                notifyError(Error.INPUT_INVALID, "The length of DF837B is not equal to 1");
                                return;
                            }
                        }


                    } else {
                        // Any other tag must fall in DF8400–DF847F inclusive, which is 128 tags.
                        if (keyInt < 0xdf8400 || keyInt > 0xdf847f) {
                            notifyUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
                            return;
                        }
                    }
                }

                // The original tlv string is sent unchanged after the prefix. The decoded table is
                // used only for validation.
                byte[] bytes = CommandCodec.hexToBytes(tlv);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(commandPrefix);
                baos.write(bytes, 0, bytes.length);


                // The session is started before the command is queued. If sendCommand returns
                // false the session is not ended here.
                commandQueue.startSession();
                if (!sendCommand(new CommandPacket((byte) 70, baos.toByteArray()))) {
                    notifyError(Error.DEVICE_BUSY, "");
                }
            }
        }
    }

    /**
     * This method is used to update the WiFi settings.
     *
     * @param data WiFi settings
     */
    public void updateWiFiSettings(Hashtable<String, String> data) {
        Logger.log("[BBDeviceController] [updateWiFiSettings] data : " + data);

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.CMD_NOT_AVAILABLE, "updateWiFiSettings is not available in audio channel");
        } else if (sessionActive) {
            activeConnection.updateWiFiSettings(data);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * This method is used to read the application Identifier.
     *
     * @param appIndex String value representing index of the AID
     */
    public void readAID(String appIndex) {
        Logger.log("[BBDeviceController] [readAID] appIndex : " + appIndex);

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.CMD_NOT_AVAILABLE, "readAID is not available in audio channel");
        } else if (sessionActive) {
            activeConnection.readAID(appIndex);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * This method is used to read the Gprs Settings in the device.
     */
    public void readGprsSettings() {
        Logger.log("[BBDeviceController] [readGprsSettings]");

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.CMD_NOT_AVAILABLE, "readGprsSettings is not available in audio channel");
        } else if (sessionActive) {
            activeConnection.readGprsSettings();
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }


    /**
     * This method is used to read terminal setting tag.
     * 
     * @param tag tag to read.
     */
    public void readTerminalSetting(String tag) {
        Logger.log("[BBDeviceController] [readTerminalSetting] tag : " + tag);

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.readTerminalSetting(tag);
        } else if (sessionActive) {
            activeConnection.readTerminalSetting(tag);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioDeviceState) null).devicePresent) {
            notifyNoAudioDeviceDetected();
        } else if (tag.length() == 0 || tag.length() %2 != 0) {
            notifyError(Error.INPUT_INVALID_FORMAT, "");
        } else if (!TlvUtil.isHex(tag)) {
            notifyError(Error.INPUT_INVALID, "Invalid HEX string");
        } else {
            List<String> tags = TlvUtil.parseTags(tag);
            if (tags.size() > 1) { // consider valid if 1 or zero tag is detected
                notifyError(Error.INPUT_INVALID, "Multiple Tags");
            } else if (tags.size() == 0) {
                notifyReadTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT, "");
            } else {
                int tagInt = 0;
                try {
                    // A tag longer than 7 hex digits overflows int and lands here. tagInt then
                    // stays 0, falls outside the DF84xx range, and the tag is refused below unless
                    // it is named in the list.
                    tagInt = Integer.parseInt(tag, 16);
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                }

                // The readable set is the writable set plus 9F33 and 9F35, together with the same
                // DF8400–DF847F range.
                if (tag.equalsIgnoreCase("9F01") || tag.equalsIgnoreCase("9F1A") || tag.equalsIgnoreCase("5F2A") || tag.equalsIgnoreCase("5F36") || tag.equalsIgnoreCase("9F4E") || tag.equalsIgnoreCase("9F16") || tag.equalsIgnoreCase("9F1C") || 
                    tag.equalsIgnoreCase("DF8238") || tag.equalsIgnoreCase("DF8272") || tag.equalsIgnoreCase("DF8273") || tag.equalsIgnoreCase("DF8274") || tag.equalsIgnoreCase("DF8275") || tag.equalsIgnoreCase("DF8276") || tag.equalsIgnoreCase("DF8277") || 
                    tag.equalsIgnoreCase("9F33") || tag.equalsIgnoreCase("9F35") || tag.equalsIgnoreCase("DF8367") || tag.equalsIgnoreCase("DF8370") || tag.equalsIgnoreCase("DF837B") ||
                    tag.equalsIgnoreCase("DFDF02") || tag.equalsIgnoreCase("DFDF45") || tag.equalsIgnoreCase("DFDF46") ||
                    (tagInt >= 0xdf8400 && tagInt <= 0xdf847f)) {
                    // The payload is the prefix followed by the raw tag bytes, with no length or
                    // value.
                    byte[] bytes = CommandCodec.hexToBytes(tag);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.write(commandPrefix);
                    baos.write(bytes, 0, bytes.length);

                    commandQueue.startSession();
                    if (!sendCommand(new CommandPacket((byte) 72, baos.toByteArray()))) {
                        notifyError(Error.DEVICE_BUSY, "");
                    }
                } else {
                    notifyReadTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS, "");
                }
            }
        }
    }

    /**
     * This method is used to read the Wi-Fi Settings in the device.
     */
    public void readWiFiSettings() {
        Logger.log("[BBDeviceController] [readWiFiSettings]");

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            notifyError(Error.CMD_NOT_AVAILABLE, "readWiFiSettings is not available in audio channel");
        } else if (sessionActive) {
            activeConnection.readWiFiSettings();
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * This method is used to retrieve the EMV card data.
     */
    public void getEmvCardData() {
        Logger.log("[BBDeviceController] [getEmvCardData]");

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.getEmvCardData();
        } else {
            // The flag is cleared before the request, so the reply is handled as full card data.
            emvCardNumberRequested = false;
            if (sessionActive) {
                activeConnection.getEmvCardData();
            } else if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioDeviceState) null).devicePresent) {
                notifyNoAudioDeviceDetected();
            } else {
                commandQueue.startSession();
                if (!sendCommand(new CommandPacket((byte) 44, new byte[]{commandPrefix}))) {
                    notifyError(Error.DEVICE_BUSY, "");
                }
            }
        }
    }

    /**
     * This method is used to retrieve the EMV card number.
     */
    public void getEmvCardNumber() {
        Logger.log("[BBDeviceController] [getEmvCardNumber]");

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.getEmvCardNumber();
        } else {
            // The flag is set before the request, so the reply to the shared command 44 is handled
            // as a card number.
            emvCardNumberRequested = true;
            if (sessionActive) {
                activeConnection.getEmvCardNumber();
            } else if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioDeviceState) null).devicePresent) {
                notifyNoAudioDeviceDetected();
            } else {
                commandQueue.startSession();
                if (!sendCommand(new CommandPacket((byte) 44, new byte[]{commandPrefix}))) {
                    notifyError(Error.DEVICE_BUSY, "");
                }
            }
        }
    }

    /**
     * This method is used to get CAPK list.
     */
    public void getCAPKList() {
        Logger.log("[BBDeviceController] [getCAPKList]");

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.getCAPKList();
        } else if (sessionActive) {
            activeConnection.getCAPKList();
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioDeviceState) null).devicePresent) {
            notifyNoAudioDeviceDetected();
        } else {
            commandQueue.startSession();
            if (!sendCommand(new CommandPacket((byte) 110, new byte[]{commandPrefix}))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * This method is used to retrieve CAPK details.
     * 
     * @param location hex string of the CAPK location.
     */
    public void getCAPKDetail(String location) {
        Logger.log("[BBDeviceController] [getCAPKDetail] location : " + location);

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.getCAPKDetail(location);
        } else if (sessionActive) {
            activeConnection.getCAPKDetail(location);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioDeviceState) null).devicePresent) {
            notifyNoAudioDeviceDetected();
        } else if (!TlvUtil.isHex(location)) {
            notifyError(Error.INPUT_INVALID, "Invalid HEX string");
        } else {
            Hashtable<String, String> tlvDictionary = new Hashtable<String, String>();
            tlvDictionary.put("location", location);
            if (!TlvUtil.isValidLocation(tlvDictionary)) {
                notifyError(Error.INPUT_INVALID, "Invalid CAPK location");
            } else {
                // An odd-length location gets a leading zero to make whole bytes. For example "A"
                // becomes "0A", len is 1, and the payload is "DF824A" + encodeLength(1) + "0A".
                if (location.length() % 2 != 0) {
                    location = "0" + location;
                }
                int len = location.length() / 2;
                // The location is wrapped as a TLV under tag DF824A before sending, unlike
                // readTerminalSetting, which sends a bare tag.
                location = "DF824A" + BluetoothManager.TlvCodec.encodeLength(len) + location;
                byte[]bytes = CommandCodec.hexToBytes(location);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(commandPrefix);
                // location now holds the whole TLV, so length()/2 equals bytes.length and every
                // encoded byte is written.
                baos.write(bytes, 0, location.length() / 2);

                commandQueue.startSession();
                if (!sendCommand(new CommandPacket((byte) 100, baos.toByteArray()))) {
                    notifyError(Error.DEVICE_BUSY, "");
                }
            }
        }
    }
    
}
