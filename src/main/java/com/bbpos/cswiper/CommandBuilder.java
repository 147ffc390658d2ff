/*
 * Turns reader commands into audio sample bytes for an audio link. There are two entry points.
 * buildCommand sends three commands as plain tone bursts. buildExtendedCommand builds a byte frame
 * for each command and encodes it through toTones. Each frame starts with the command code, a
 * count of the bytes that follow, the power-mode ordinal and a zero byte. Most results then go
 * through wrapCommand, which puts a stationary leading tone in front. Every rejected input gives
 * the shared empty array instead of null.
 */
package com.bbpos.cswiper;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

/**
 * Has only static members. The ReaderSettings object must be in the parameter map under
 * "audioLinkLayerSettings", or both builders return empty.
 */
final class CommandBuilder {

    /**
     * Shared zero-length result for every rejected or unsupported case. Callers test for length 0,
     * not null.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Only four of these hex strings are read, all by the static initializer below.
     */
    private final static String[] encodedParts = new String[]{"2f4375344436316d6864673d0a", "645872474c4145655976733d0a", "4f43527631714c395378673d0a", "67346e6e437638586d49773d0a", "446250757768485974614d3d0a", "346d784c4c4472366d64593d0a", "735a6b352b6142575670343d0a", "4c644c44594a6355356b6f3d0a", "63563138597453555956493d0a", "4e515952452b52453542633d0a", "435a704c63556e6c4d43413d0a", "4366785868524b506b47513d0a"};
    /**
     * A 16-byte key filled once at class load. It is read only when encrypting EXCHANGE_DATA
     * payloads whose commandSetID is 2.
     */
    private final static byte[] keyBytes = new byte[16];
    /**
     * Cache for getPinKeyLocationOrdinals. It stays null until the first SEND_PIN_KEY_LOCATION
     * command is built.
     */
    private static int[] keyLocationOrdinals;

    static {
        // Each of the four lines hex-decodes one entry, Base64-decodes the result and copies its
        // first 4 bytes into the next 4-byte slice of keyBytes. With 12 entries, the indices used
        // are 6, 10, 4 and 9, which fill offsets 0, 4, 8 and 12.
        System.arraycopy(Base64.decode(ReaderSettings.hexToBytes(encodedParts[encodedParts.length / 2]), Base64.DEFAULT), 0, keyBytes, 0, 4);
        System.arraycopy(Base64.decode(ReaderSettings.hexToBytes(encodedParts[encodedParts.length - 2]), Base64.DEFAULT), 0, keyBytes, 4, 4);
        System.arraycopy(Base64.decode(ReaderSettings.hexToBytes(encodedParts[(encodedParts.length / 3)]), Base64.DEFAULT), 0, keyBytes, 8, 4);
        System.arraycopy(Base64.decode(ReaderSettings.hexToBytes(encodedParts[encodedParts.length - 3]), Base64.DEFAULT), 0, keyBytes, 12, 4);
    }

    /**
     * Handles the three commands that are sent as bare tone bursts, with no byte frame. The third
     * argument to toneSamples depends on the command and on whether the power mode is REDUCED. For
     * example, GET_KSN uses 3 in REDUCED mode and 2 otherwise. The tones are then given a leading
     * tone by wrapCommand.
     */
    static byte[] buildCommand(Command cmd, HashMap<String, Object> paramsMap) {
        ReaderSettings settings = (ReaderSettings) paramsMap.get("audioLinkLayerSettings");
        byte[] data;

        if (settings == null) {
            data = EMPTY_BYTES;
        } else {
            ReaderSettings.PowerMode mode = settings.getMode();
            ToneEncoder.Phase phase = ToneEncoder.Phase.IN_PHASE;
            byte[] tones = EMPTY_BYTES;

            // GET_KSN, ENABLE_SWIPE and PIN_ENTRY share code 0x90, so they are told apart by enum
            // identity, and getCode is never consulted here.
            if (cmd == Command.GET_KSN) {
                tones = ToneEncoder.toneSamples(0.2, phase, (mode == ReaderSettings.PowerMode.REDUCED) ? 3 : 2);
            } else if (cmd == Command.ENABLE_SWIPE) {
                tones = ToneEncoder.toneSamples(0.2, phase, (mode == ReaderSettings.PowerMode.REDUCED) ? 9 : 5);
            } else if (cmd == Command.PIN_ENTRY) {
                tones = ToneEncoder.toneSamples(0.2, phase, (mode == ReaderSettings.PowerMode.REDUCED) ? 8 : 7);
            } else {
                // Other commands return at once, without even a leading tone, so callers must
                // route framed commands to buildExtendedCommand.
                return CommandBuilder.EMPTY_BYTES;
            }

            data = wrapCommand(cmd, paramsMap, tones);
        }

        return data;
    }

    /**
     * Picks a frame builder for each framed command, encodes the frame to tones, and in most
     * branches adds the leading tone. BATCH_EXCHANGE_APDU and SEND_PIN_KEY_LOCATION return early,
     * so their wrapping is decided inside their own branches.
     */
    static byte[] buildExtendedCommand(Command cmd, HashMap<String, Object> paramsMap) {
        ReaderSettings settings = (ReaderSettings) paramsMap.get("audioLinkLayerSettings");
        byte[] data;

        if (settings == null) {
            data = EMPTY_BYTES;
        } else {
            byte[] tones = EMPTY_BYTES;
            int commandSetID;

            // Example: GET_DEVICE_INFO with mode ordinal 1 gives the frame {0x00, 0x02, 0x01,
            // 0x00}. The 0x02 counts the two bytes after it.
            if (cmd == Command.GET_DEVICE_INFO || cmd == Command.GET_BATTERY_VOLTAGE || cmd == Command.GET_KSN_BY_COMMAND) {
                int mode = settings.getMode().ordinal();
                byte[] code = new byte[]{(byte) cmd.getCode(), 0x02, (byte) mode, 0x00};
                tones = toTones(code, settings);
            } else if (cmd == Command.ENABLE_SWIPE_BY_COMMAND) {
                // Zero keys with null arrays passes the builder's check, because the arrays are
                // only validated when the count is above zero. The frame then uses
                // ENABLE_SWIPE_WITH_WK's code, which is 0x07, the same as this command.
                tones = buildWorkingKeysCommand(0, null, null, settings);
            } else if (cmd == Command.ENABLE_SWIPE_WITH_WK) {
                // The map must hold an Integer under "numOfKeys". Unboxing a missing value throws
                // NullPointerException before the builder runs.
                tones = buildWorkingKeysCommand((int) paramsMap.get("numOfKeys"), (String[]) paramsMap.get("encWorkingKeys"), (String[]) paramsMap.get("kcvOfWorkingKeys"), settings);
            } else if (cmd == Command.ENABLE_SWIPE_FOR_CPIN || cmd == Command.ENABLE_SWIPE_WITH_PIN_BY_COMMAND || cmd == Command.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) {
                // "numOfKeys" and "keyLength" must both be present for the same unboxing reason.
                // "amount" is only parsed for ENABLE_SWIPE_WITH_WK_AND_AMOUNT.
                tones = buildAmountWorkingKeysCommand(cmd, (String) paramsMap.get("amount"), (int) paramsMap.get("numOfKeys"), (int) paramsMap.get("keyLength"), (String[]) paramsMap.get("encWorkingKeys"), (String[]) paramsMap.get("kcvOfWorkingKeys"), settings);
            } else if (cmd == Command.EXCHANGE_APDU || cmd == Command.SET_KEY || cmd == Command.SET_MASTER_KEY || cmd == Command.ENABLE_SWIPE_WITH_RANDOM_NUMBER || cmd == Command.ENCRYPT_EXTERNAL_DATA) {
                // The key index and time are passed as empty strings because buildApduCommand
                // reads them only for BATCH_EXCHANGE_APDU.
                tones = buildApduCommand(cmd, (String) paramsMap.get("data"), "", "", settings);
            } else if (cmd == Command.BATCH_EXCHANGE_APDU) {
                // The map must hold a Boolean under "needStopTone". When it is false, the raw
                // frame tones are returned with no leading tone.
                boolean needStopTone = (boolean) paramsMap.get("needStopTone");
                String keyIndex = (String) paramsMap.get("keyIndex");
                String time = (String) paramsMap.get("time");
                tones = buildApduCommand(cmd, (String) paramsMap.get("data"), keyIndex, time, settings);
                if (needStopTone) {
                    tones = wrapCommand(cmd, paramsMap, tones);
                }
                return tones;
            } else if (cmd == Command.EXCHANGE_DATA) {
                // Without a commandSetID the command is dropped. wrapCommand also reads this key
                // when choosing the leading-tone length.
                if (paramsMap.get("commandSetID") == null) {
                    return EMPTY_BYTES;
                }

                commandSetID = (int) paramsMap.get("commandSetID");
                // Set ID 2 expects raw bytes in "data" and encrypts them with keyBytes before
                // framing. Every other set ID expects a hex string of even, nonzero length. Any
                // other string leaves tones empty, and wrapCommand then returns empty.
                if (commandSetID == 0x0002) {
                    byte[] b = (byte[]) paramsMap.get("data");
                    tones = buildDataCommand(cmd, commandSetID, ReaderSettings.encrypt(keyBytes, b), settings);
                } else {
                    String s = (String) paramsMap.get("data");
                    if (s != null && s.length() != 0 && s.length() % 2 == 0) {
                        tones = buildDataCommand(cmd, commandSetID, ReaderSettings.hexToBytes(s), settings);
                    }
                }
            } else if (cmd == Command.SEND_PIN_KEY_LOCATION) {
                // Sends a five-byte frame: the length byte is 3 and the last byte is the location
                // code. The enum constant is first mapped to a case number, then to the code. For
                // example, LOCATION_0 goes to case 11 and gives 7, and LOCATION_4 goes to case 4
                // and gives 2. A location left at 0 in the table matches no case, so the last byte
                // stays 0. The result skips wrapCommand, so no leading tone is added.
                CSwiperController.PINKeyLocation pinKeyLocation = (CSwiperController.PINKeyLocation) paramsMap.get("pinKeyLocation");
                int mode = settings.getMode().ordinal();

                byte[] frame = new byte[]{(byte) cmd.getCode(), 0x03, (byte) mode, 0x00, 0};

                switch (getPinKeyLocationOrdinals()[pinKeyLocation.ordinal()]) {
                    case 1: //LOCATION_1
                        frame[4] = 1;
                        break;
                    case 2: //LOCATION_2
                        frame[4] = 4;
                        break;
                    case 3: //LOCATION_3
                        frame[4] = 8;
                        break;
                    case 4: //LOCATION_4
                        frame[4] = 2;
                        break;
                    case 5: //LOCATION_5
                        frame[4] = 5;
                        break;
                    case 6: //LOCATION_6
                        frame[4] = 9;
                        break;
                    case 7: //LOCATION_7
                        frame[4] = 3;
                        break;
                    case 8: //LOCATION_8
                        frame[4] = 6;
                        break;
                    case 9: //LOCATION_9
                        frame[4] = 10;
                        break;
                    case 10: //LOCATION_C
                        frame[4] = 11;
                        break;
                    case 11: //LOCATION_0
                        frame[4] = 7;
                        break;
                    case 12: //LOCATION_E
                        frame[4] = 12;
                        break;
                }

                return toTones(frame, settings);
            } else if (cmd == Command.PIN_ENTRY_BY_COMMAND) {
                // With no pin mode the frame is four bytes with a length of 2. Otherwise the pin
                // mode's ordinal is appended and the length becomes 3.
                CSwiperController.PINMode pinMode = (CSwiperController.PINMode) paramsMap.get("pinMode");
                int mode = settings.getMode().ordinal();

                byte[] frame;
                if (pinMode == null) {
                    frame = new byte[]{(byte) cmd.getCode(), 0x02, (byte) mode, 0x00};
                } else {
                    frame = new byte[]{(byte) cmd.getCode(), 0x03, (byte) mode, 0x00, (byte) pinMode.ordinal()};
                }

                tones = toTones(frame, settings);
            } else {
                return EMPTY_BYTES;
            }

            data = wrapCommand(cmd, paramsMap, tones);
        }

        return data;
    }

    /**
     * Puts a stationary leading tone in front of already encoded tones. If
     * Logger.bypassLeadingTone is set, the input is returned unchanged, even when it is empty.
     * Otherwise empty input stays empty, so a leading tone is never produced on its own.
     */
    private static byte[] wrapCommand(Command cmd, HashMap<String, Object> paramsMap, byte[] tones) {
        if (Logger.bypassLeadingTone) {
            return tones;
        }

        if (tones == null || tones.length == 0) {
            return EMPTY_BYTES;
        }

        byte[] data = EMPTY_BYTES;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            ToneEncoder.Phase phase = ToneEncoder.Phase.IN_PHASE;
            ReaderSettings settings = (ReaderSettings) paramsMap.get("audioLinkLayerSettings");
            byte[] leadingTones;

            // Both builders stop earlier when settings is null, so from them this fallback of a
            // fixed 0.2 seconds is not reached.
            if (settings == null) {
                leadingTones = ToneEncoder.toneSamples(0.2, phase, 1);
            } else {
                // The base length is 0.2 seconds scaled by the multiplier. It drops to 0.05
                // seconds only for APDU exchanges and non-ID-2 data exchanges, and only when the
                // multiplier is exactly 1.0. With a multiplier of 2.0, even EXCHANGE_APDU gets 0.4
                // seconds.
                double stationarySeconds = 0.2;
                //Exceptions to 0.2 (for multiplier factor 1x speed)
                if ((cmd == Command.EXCHANGE_APDU || cmd == Command.BATCH_EXCHANGE_APDU || (cmd == Command.EXCHANGE_DATA && paramsMap.get("commandSetID") != null && (int) paramsMap.get("commandSetID") != 2)) && settings.getMultiplierFactor() == 1.0) {
                    stationarySeconds = 0.05;
                }
                leadingTones = ToneEncoder.toneSamples(stationarySeconds * settings.getMultiplierFactor(), phase, 1);
            }
            // OutputStream.write(byte[]) declares IOException, which is why the catch exists.
            // ByteArrayOutputStream grows in memory as needed.
            stream.write(leadingTones);
            stream.write(tones);
            data = stream.toByteArray();
        } catch (IOException e) {
            data = EMPTY_BYTES;
        }

        return data;
    }

    /**
     * The frame is a 4-byte header, a key-count byte, then 25 bytes per key: an index byte, a
     * 16-byte encrypted key and an 8-byte check value. For two keys, length is 55 and byte 1 is
     * 53. When the count is above zero, both arrays must have exactly that many entries.
     */
    private static byte[] buildWorkingKeysCommand(int numOfKeys, String[] encWorkingKeys, String[] kcvOfWorkingKeys, ReaderSettings settings) {
        if (numOfKeys > 0 && (encWorkingKeys == null || kcvOfWorkingKeys == null || encWorkingKeys.length != numOfKeys || kcvOfWorkingKeys.length != numOfKeys || encWorkingKeys.length != kcvOfWorkingKeys.length)) {
            return EMPTY_BYTES;
        }

        int length = 4 + 1 + 25 * numOfKeys; //headers length + each key length
        int mode = settings.getMode().ordinal();
        byte[] code = new byte[length];
        code[0] = (byte) Command.ENABLE_SWIPE_WITH_WK.getCode();
        // The length byte only holds the true count up to 10 keys, where length is 255 and the
        // byte is 253. Above that the cast wraps.
        code[1] = (byte) (length - 2); //length of bytes to follow
        code[2] = (byte) mode;
        code[3] = 0x00;
        code[4] = (byte) numOfKeys;

        int pos = 5;
        for (int i = 0; i < numOfKeys; i++) {
            code[pos] = (byte) i;
            pos++;
            // The write position moves by a fixed 16 bytes, and only when a key string is present.
            // A missing key therefore puts its check value at the key's offset, and the unused
            // tail of the frame stays zero.
            if (encWorkingKeys[i] != null && encWorkingKeys[i].length() > 0) {
                byte[] encWorkingKeysBytes = ReaderSettings.hexToBytes(encWorkingKeys[i]);
                System.arraycopy(encWorkingKeysBytes, 0, code, pos, encWorkingKeysBytes.length);
                pos += 16;
            }
            if (kcvOfWorkingKeys[i] != null && kcvOfWorkingKeys[i].length() > 0) {
                byte[] kcvOfWorkingKeysBytes = ReaderSettings.hexToBytes(kcvOfWorkingKeys[i]);
                System.arraycopy(kcvOfWorkingKeysBytes, 0, code, pos, kcvOfWorkingKeysBytes.length);
                pos += 8; //key check value length
            }
        }

        return toTones(code, settings);
    }

    /**
     * The frame is a 4-byte header, then a 4-byte packed amount only for
     * ENABLE_SWIPE_WITH_WK_AND_AMOUNT, then a key-length byte, a key-count byte, and per key an
     * index byte, keyLength key bytes and 8 check-value bytes. Example: amount command, keyLength
     * 16, one key gives length 4+2+25+4 = 35, and byte 1 is 33.
     */
    private static byte[] buildAmountWorkingKeysCommand(Command cmd, String amount, int numOfKeys, int keyLength, String[] encWorkingKeys, String[] kcvOfWorkingKeys, ReaderSettings settings) {
        if (numOfKeys > 0 && (encWorkingKeys == null || kcvOfWorkingKeys == null || encWorkingKeys.length != numOfKeys || kcvOfWorkingKeys.length != numOfKeys || encWorkingKeys.length != kcvOfWorkingKeys.length)) {
            return EMPTY_BYTES;
        }

        int length = 4 + 2 + (1 + keyLength + 8) * numOfKeys; //headers length + each key length
        if (cmd == Command.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) {
            length += 4;
        }

        int mode = settings.getMode().ordinal();
        byte[] code = new byte[length];
        code[0] = (byte) cmd.getCode();
        code[1] = (byte) (length - 2); //length of bytes to follow
        code[2] = (byte) mode;
        code[3] = 0x00;

        int pos = 4;
        if (cmd == Command.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) {
            //send amount as 4 bytes of packed digits, leading zero digits sent as 0xF
            try {
                double a = Double.parseDouble(amount);
                // The amount is formatted to exactly two decimals and stripped of its point.
                // Locale.ENGLISH fixes the separator as '.', so the replace removes it. A locale
                // comma would survive, fail parseInt and give empty.
                DecimalFormat df = new DecimalFormat("000000.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                String amountStr = df.format(a).replace(".", "");

                boolean leadingZero = true;
                // Digits are packed in pairs, two per byte. Leading zeros become 0xF nibbles until
                // the first nonzero digit. Example: "12.5" formats to "000012.50", then
                // "00001250", and packs to FF FF 12 50.
                for (int i = 0; i < 8; i = i + 2) {
                    int b1 = Integer.parseInt(amountStr.substring(i, i + 1));
                    int b2 = Integer.parseInt(amountStr.substring(i + 1, i + 2));

                    if (leadingZero) {
                        leadingZero = (b1 == 0);
                        if (b1 == 0) {
                            b1 = 0xff;
                        }
                    }
                    if (leadingZero) {
                        leadingZero = (b2 == 0);
                        if (b2 == 0) {
                            b2 = 0xff;
                        }
                    }
                    // & binds tighter than |, so the high nibble comes from b1 and the low nibble
                    // from b2. A value of 0xff therefore yields an F in either nibble.
                    code[pos] = (byte) (0xF0 & (b1 << 4) | (0x0F & b2));
                    pos++;
                }

            } catch (NumberFormatException e) {
                // A non-numeric amount drops the whole command.
                return EMPTY_BYTES;
            }
        }

        code[pos] = (byte) keyLength;
        pos++;
        code[pos] = (byte) numOfKeys;
        pos++;
        for (int i = 0; i < numOfKeys; i++) {
            code[pos] = (byte) i;
            pos++;
            if (encWorkingKeys[i] != null && encWorkingKeys[i].length() > 0) {
                byte[] encWorkingKeysBytes = ReaderSettings.hexToBytes(encWorkingKeys[i]);
                System.arraycopy(encWorkingKeysBytes, 0, code, pos, encWorkingKeysBytes.length);
                pos += keyLength;
            }
            if (kcvOfWorkingKeys[i] != null && kcvOfWorkingKeys[i].length() > 0) {
                byte[] kcvOfWorkingKeysBytes = ReaderSettings.hexToBytes(kcvOfWorkingKeys[i]);
                System.arraycopy(kcvOfWorkingKeysBytes, 0, code, pos, kcvOfWorkingKeysBytes.length);
                pos += 8; //key check value length
            }
        }

        return toTones(code, settings);
    }

    /**
     * data must be a hex string of even, nonzero length. dataLength counts bytes, so "00A4" gives
     * 2.
     */
    private static byte[] buildApduCommand(Command cmd, String data, String keyIndex, String time, ReaderSettings settings) {
        if (data == null || data.length() == 0 || data.length() % 2 != 0) {
            return EMPTY_BYTES;
        }

        int dataLength = data.length() / 2;
        int headerLength = 4; //for EXCHANGE_APDU cmd, it is 6
        int length = dataLength + headerLength;
        if (cmd == Command.EXCHANGE_APDU) {
            length = length + 2;
        } else if (cmd == Command.BATCH_EXCHANGE_APDU) {
            // The extra 10 bytes hold a 2-byte length, one key-index byte and 7 time bytes. The
            // frame size therefore assumes a 14-digit time string.
            length = length + 10;
        }

        int mode = settings.getMode().ordinal();
        byte[] code = new byte[length];
        code[0] = (byte) cmd.getCode();
        // 0xFF in the length byte marks a frame whose real length is not in that byte. For the two
        // exchange commands the real length is carried in bytes 4 and 5. Other commands get 0xFF
        // only when the data exceeds 255 bytes.
        if (dataLength > 255 || cmd == Command.EXCHANGE_APDU || cmd == Command.BATCH_EXCHANGE_APDU) {
            code[1] = (byte) 0xFF;
        } else {
            code[1] = (byte) (length - 2); //length of bytes to follow
        }
        code[2] = (byte) mode;
        code[3] = 0x00;

        if (cmd == Command.EXCHANGE_APDU) {
            //add length of apdu in hex into 2 bytes, high byte first
            code[4] = (byte) (dataLength >> 8);
            code[5] = (byte) (dataLength);
            headerLength = 6;
        } else if (cmd == Command.BATCH_EXCHANGE_APDU) {
            //add length of data plus 8 into 2 bytes, high byte first
            code[4] = (byte) ((dataLength + 8) >> 8);
            code[5] = (byte) (dataLength + 8);
            // Checked after bytes 4 and 5 are written, but the partly filled array is simply
            // discarded on failure.
            if (keyIndex == null || keyIndex.length() != 2 || time == null || time.length() == 0 || time.length() % 2 != 0) {
                return EMPTY_BYTES;
            }

            // keyIndex is packed as two decimal digits in one byte, so "07" becomes 0x07. A
            // non-digit makes Integer.parseInt throw NumberFormatException, which is not caught
            // here.
            int b1 = Integer.parseInt(keyIndex.substring(0, 1));
            int b2 = Integer.parseInt(keyIndex.substring(1, 2));
            code[6] = (byte) (0xF0 & (b1 << 4) | (0x0F & b2));

            int length2 = time.length();
            int pos2 = 7;
            for (int i = 0; i < length2; i = i + 2) {
                b1 = Integer.parseInt(time.substring(i, i + 1));
                b2 = Integer.parseInt(time.substring(i + 1, i + 2));
                code[pos2] = (byte) (0xF0 & (b1 << 4) | (0x0F & b2));
                pos2++;
            }

            // The data starts right after the packed time. For a 14-digit time that is offset 14.
            headerLength = pos2;
        }
        if (data != null && data.length() > 0) {
            byte[] dataBytes = ReaderSettings.hexToBytes(data);
            System.arraycopy(dataBytes, 0, code, headerLength, dataBytes.length);
        }

        return toTones(code, settings);
    }

    /**
     * The frame is the code, 0xFF, the mode, 0, a 2-byte big-endian length, a 2-byte big-endian
     * set ID, then the data. For 3 data bytes and set ID 1, bytes 4 to 7 are 00 05 00 01, because
     * the length counts the data plus the two ID bytes.
     */
    private static byte[] buildDataCommand(Command cmd, int commandSetID, byte[] data, ReaderSettings settings) {
        if (data == null || data.length == 0) {
            return EMPTY_BYTES;
        }

        int mode = settings.getMode().ordinal();
        byte code[] = new byte[8 + data.length];

        code[0] = (byte) cmd.getCode();
        code[1] = (byte) 0xFF;
        code[2] = (byte) mode;
        code[3] = 0x00;

        int length = data.length + 2;  //command length + 2bytes of command set id length
        code[4] = (byte) (length >> 8);
        code[5] = (byte) length;

        code[6] = (byte) (commandSetID >> 8);
        code[7] = (byte) commandSetID;
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, code, 8, data.length);
        }

        return toTones(code, settings);
    }

    /**
     * Every framed command passes through here, so the settings' delay and threshold apply to all
     * of them the same way.
     */
    private static byte[] toTones(byte[] data, ReaderSettings settings) {
        return ToneEncoder.encodeFrame(data, 4000.0, false, settings.getDelay(), settings.getThreshold());
    }

    /**
     * Built once and then served from keyLocationOrdinals. It maps each PINKeyLocation ordinal to
     * the switch case number, so the frame codes do not depend on the enum's declaration order. If
     * a constant cannot be resolved at runtime, NoSuchFieldError is swallowed and its slot stays
     * 0, which matches no case.
     */
    private static int[] getPinKeyLocationOrdinals() {
        int[] ordinals = keyLocationOrdinals;
        if (ordinals == null) {
            ordinals = new int[CSwiperController.PINKeyLocation.values().length];

            try {
                ordinals[CSwiperController.PINKeyLocation.LOCATION_0.ordinal()] = 11;
            } catch (NoSuchFieldError e) {
            }

            try {
                ordinals[CSwiperController.PINKeyLocation.LOCATION_1.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }

            try {
                ordinals[CSwiperController.PINKeyLocation.LOCATION_2.ordinal()] = 2;
            } catch (NoSuchFieldError e) {
            }

            try {
                ordinals[CSwiperController.PINKeyLocation.LOCATION_3.ordinal()] = 3;
            } catch (NoSuchFieldError e) {
            }

            try {
                ordinals[CSwiperController.PINKeyLocation.LOCATION_4.ordinal()] = 4;
            } catch (NoSuchFieldError e) {
            }

            try {
                ordinals[CSwiperController.PINKeyLocation.LOCATION_5.ordinal()] = 5;
            } catch (NoSuchFieldError e) {
            }

            try {
                ordinals[CSwiperController.PINKeyLocation.LOCATION_6.ordinal()] = 6;
            } catch (NoSuchFieldError e) {
            }

            try {
                ordinals[CSwiperController.PINKeyLocation.LOCATION_7.ordinal()] = 7;
            } catch (NoSuchFieldError e) {
            }

            try {
                ordinals[CSwiperController.PINKeyLocation.LOCATION_8.ordinal()] = 8;
            } catch (NoSuchFieldError e) {
            }

            try {
                ordinals[CSwiperController.PINKeyLocation.LOCATION_9.ordinal()] = 9;
            } catch (NoSuchFieldError e) {
            }

            try {
                ordinals[CSwiperController.PINKeyLocation.LOCATION_C.ordinal()] = 10;
            } catch (NoSuchFieldError e) {
            }

            try {
                ordinals[CSwiperController.PINKeyLocation.LOCATION_E.ordinal()] = 12;
            } catch (NoSuchFieldError e) {
            }

            keyLocationOrdinals = ordinals;
        }

        return ordinals;
    }

    /**
     * The code becomes the first frame byte. Codes are not unique: 0x07, 0x1d and 0x90 are each
     * shared. The builders therefore always compare constants by identity, not by code.
     */
    enum Command {
        GET_DEVICE_INFO(0x00),
        GET_MCU_ID(0x01),
        GET_KSN_BY_COMMAND(0x02),
        ENABLE_SWIPE_WITH_WK(0x07),
        GET_BATTERY_VOLTAGE(0x09),
        ENABLE_SWIPE_BY_COMMAND(0x07),

        ENCRYPT_EXTERNAL_DATA(0x1A),
        EXCHANGE_APDU(0x1B),
        BATCH_EXCHANGE_APDU(0x21),
        ENABLE_SWIPE_WITH_RANDOM_NUMBER(0x1c),
        ENABLE_SWIPE_WITH_PIN_BY_COMMAND(0x1d),
        /**
         * This constant may call getCode on a constant declared earlier, because enum constants
         * are built in declaration order.
         */
        ENABLE_SWIPE_FOR_CPIN(ENABLE_SWIPE_WITH_PIN_BY_COMMAND.getCode()),
        ENABLE_SWIPE_WITH_WK_AND_AMOUNT(0x1e),
        PIN_ENTRY_BY_COMMAND(0x10),
        SET_MASTER_KEY(0x1f),
        SEND_PIN_KEY_LOCATION(0x20),
        EXCHANGE_DATA(0x22),
        SET_KEY(0x23),

        /**
         * These three codes are never written into a frame, since buildCommand sends only tone
         * bursts for them.
         */
        GET_KSN(0x90),
        ENABLE_SWIPE(0x90),
        PIN_ENTRY(0x90),
        ENABLE_SWIPE_WITH_PIN(0x80);

        private final int code;

        Command(int code) {
            this.code = code;
        }

        final int getCode() {
            return code;
        }
    }
}
