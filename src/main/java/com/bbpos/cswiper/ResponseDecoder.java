/*
 * Validates and parses reply frames. unwrap checks and strips the trailing checksum, the is...
 * tests pick a format by first byte and minimum length, and the parse methods read fixed offsets
 * or length-prefixed fields through fields(). Binary parts come back as upper-case hex and text
 * parts as ASCII. decodeError maps a null payload, which is what unwrap gives on a bad checksum,
 * to DECODE_CRC_ERROR.
 */
package com.bbpos.cswiper;

import com.bbpos.cswiper.CSwiperController.DecodeResult;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the frames the reader sends back. A frame is its payload followed by Checksum.compute of
 * the payload. The first payload byte is the format byte, and the rest depends on it:
 * <pre>
 * STATUS           status (1 = accepted), error code, PIN flag (1 = the phone sends key locations)
 * ACK              error code
 * DEVICE_INFO      fields: firmware version (text), firmware settings, product ID (text)
 * KSN              field: KSN
 * BATTERY_VOLTAGE  millivolts, two bytes, high first
 * ENCRYPTED_DATA   field: encrypted data
 * PIN_KEY          key code, 10 to 17
 * COMMAND_GET_EPB  fields: EPB, KSN
 * EXCHANGE_DATA    command set ID, two bytes, high first, then the data
 * APDU             the response APDU, status word included
 * 34 to 55         card: flags (bit 0: has a PIN flag, bit 1: PIN entry required), lengths of
 *                  tracks 1 to 3, then fields: KSN, encrypted tracks, masked PAN,
 *                  cardholder name (text), expiry date YYMM (text)
 * </pre>
 * A field is a length byte and that many bytes. A payload of one byte reports a failure: TIMEOUT,
 * or DECODE_ERROR plus the ordinal of a DecodeResult.
 */
final class ResponseDecoder {

    /**
     * FORMAT_ID_34 and FORMAT_ID_55 are only the bounds of the card range; isCardFrame accepts any
     * format byte between them.
     */
    enum FrameFormat {
        STATUS(0x01),
        ACK(0x06),
        DEVICE_INFO(0x10),
        KSN(0x11),
        BATTERY_VOLTAGE(0x12),
        ENCRYPTED_DATA(0x13),
        PIN_KEY(0x14),
        COMMAND_GET_EPB(0x15),
        EXCHANGE_DATA(0x16),
        APDU(0x17),
        FORMAT_ID_34(34),
        FORMAT_ID_55(55),
        DECODE_ERROR(0x70),
        TIMEOUT(0x7F);

        private final int value;

        FrameFormat(int value) {
            this.value = value;
        }

        final int getValue() {
            return value;
        }

        /**
         * Seconds the reader may take to answer the command of this ordinal once it has heard it.
         */
        static double delayFor(int commandOrdinal) {
            return commandOrdinal == CommandBuilder.Command.BATCH_EXCHANGE_APDU.ordinal() ? 3.0 : 2.0;
        }
    }

    private static final int TLV_DATA = 0x04;

    static byte[] unwrap(byte[] frame) {
        // An empty frame has no checksum byte and is rejected like a bad one.
        if (frame == null || frame.length == 0) {
            return null;
        }
        int length = frame.length - 1;
        // The last byte must equal the XOR of the rest: 06 00 06 passes and unwraps to the ACK
        // payload 06 00.
        if (Checksum.compute(frame, 0, length) != frame[length]) {
            return null;
        }
        // A lone 00 byte also passes, because the checksum of nothing is 0, and gives an empty
        // payload, which decodeError reports as DECODE_COMM_ERROR.
        return Arrays.copyOf(frame, length);
    }

    static DecodeResult decodeError(byte[] payload) {
        if (payload == null) {
            return DecodeResult.DECODE_CRC_ERROR;
        }
        if (payload.length == 0) {
            return DecodeResult.DECODE_COMM_ERROR;
        }
        // The code is how far the format byte lies above DECODE_ERROR, used as a DecodeResult
        // ordinal: 0x72 gives ordinal 2, and a byte below 0x70 gives a negative code.
        int code = (payload[0] & 0xFF) - FrameFormat.DECODE_ERROR.value;
        DecodeResult[] results = DecodeResult.values();
        // Only a one-byte payload with a code from 1 up to the last ordinal names a result;
        // anything else, a code of 0 included, gives DECODE_UNKNOWN_ERROR.
        return (payload.length == 1 && code > 0 && code < results.length) ? results[code] : DecodeResult.DECODE_UNKNOWN_ERROR;
    }

    private static boolean is(byte[] payload, FrameFormat format, int minLength) {
        // minLength covers the fixed offsets the getters read, such as 4 for STATUS because
        // getPinFlag reads payload[3]; an empty payload fails before payload[0] is read.
        return payload.length >= minLength && (payload[0] & 0xFF) == format.value;
    }

    static boolean isTimeoutFrame(byte[] payload) {
        // A timeout is only a bare format byte; 0x7F followed by anything else does not count.
        return payload.length == 1 && is(payload, FrameFormat.TIMEOUT, 1);
    }

    static boolean isStatusFrame(byte[] payload) {
        return is(payload, FrameFormat.STATUS, 4);
    }

    static boolean isAckFrame(byte[] payload) {
        return is(payload, FrameFormat.ACK, 2);
    }

    static boolean isPinFrame(byte[] payload) {
        return is(payload, FrameFormat.PIN_KEY, 2);
    }

    static boolean isEpbFrame(byte[] payload) {
        return is(payload, FrameFormat.COMMAND_GET_EPB, 1);
    }

    static boolean isExchangeFrame(byte[] payload) {
        return is(payload, FrameFormat.EXCHANGE_DATA, 1);
    }

    static boolean isApduFrame(byte[] payload) {
        return is(payload, FrameFormat.APDU, 1);
    }

    static int getStatusCode(byte[] payload) {
        // Reads payload[1] without checks; pass only a payload that isStatusFrame accepted.
        return payload[1] & 0xFF;
    }

    static int getErrorCode(byte[] payload) {
        // STATUS keeps its error code in byte 2, after the status byte; ACK and any other payload
        // keep it in byte 1.
        return isStatusFrame(payload) ? payload[2] & 0xFF : payload[1] & 0xFF;
    }

    static int getPinFlag(byte[] payload) {
        return isStatusFrame(payload) ? payload[3] & 0xFF : 0;
    }

    static int parsePinResult(byte[] payload) {
        return payload[1] & 0xFF;
    }

    static HashMap<String, String> parseDeviceInfo(byte[] payload) {
        // Reads three fields from offset 1; a payload that ends inside any of them gives null.
        byte[][] fields = is(payload, FrameFormat.DEVICE_INFO, 1) ? fields(payload, 1, 3) : null;
        if (fields == null) {
            return null;
        }
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("firmwareVersion", text(fields[0]));
        info.put("firmwareSettings", hex(fields[1]));
        info.put("productID", text(fields[2]));
        return info;
    }

    static double parseBatteryVoltage(byte[] payload) {
        if (!is(payload, FrameFormat.BATTERY_VOLTAGE, 3)) {
            return -1;
        }
        // Big-endian millivolts to volts: 0F A0 is 4000 mV, so 4.0 comes back. The wrong format or
        // fewer than three bytes gives -1.
        return (((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF)) / 1000.0;
    }

    static String parseKsn(byte[] payload) {
        byte[][] fields = is(payload, FrameFormat.KSN, 1) ? fields(payload, 1, 1) : null;
        return (fields == null || fields[0].length == 0) ? null : hex(fields[0]);
    }

    static HashMap<String, String> parseEncryptedData(byte[] payload) {
        byte[][] fields = is(payload, FrameFormat.ENCRYPTED_DATA, 1) ? fields(payload, 1, 1) : null;
        if (fields == null || fields[0].length == 0) {
            return null;
        }
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("encData", hex(fields[0]));
        return data;
    }

    static void parseEpb(byte[] payload, HashMap<String, String> epbData) {
        // The format byte is not checked; a payload cut short leaves epbData as it was, so
        // isEpbValid then fails.
        byte[][] fields = fields(payload, 1, 2);
        if (fields != null) {
            epbData.put("epb", hex(fields[0]));
            epbData.put("ksn", hex(fields[1]));
        }
    }

    static boolean isEpbValid(HashMap<String, String> epbData) {
        String epb = epbData.get("epb");
        String ksn = epbData.get("ksn");
        // Sixteen hex digits make one 8-byte PIN block; a KSN of any non-zero length passes.
        return epb != null && epb.length() == 16 && ksn != null && ksn.length() > 0;
    }

    static HashMap<String, Object> parseExchangeData(byte[] payload) {
        // Needs the format byte and the two-byte set ID; 16 00 02 AB gives cmdSetID 2 and data
        // "AB".
        if (payload.length < 3) {
            return null;
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("cmdSetID", ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF));
        data.put("data", hex(Arrays.copyOfRange(payload, 3, payload.length)));
        return data;
    }

    /**
     * The reply to command set 2 holds tag-length-value entries, lengths as in the request; the
     * result is the value of the data tag.
     */
    static HashMap<String, String> extractEncryptedData(HashMap<String, Object> exchangeData) {
        // parseExchangeData stored the data as hex, so it is turned back into bytes for the walk.
        byte[] tlv = ReaderSettings.hexToBytes((String) exchangeData.get("data"));
        int i = 0;
        while (tlv != null && i + 1 < tlv.length) {
            int tag = tlv[i] & 0xFF;
            int length = tlv[i + 1] & 0xFF;
            i += 2;
            // 0x81 and 0x82 announce one or two more length bytes: 04 81 90 gives a 144-byte
            // value. Any other length byte is the length itself.
            if (length == 0x81 && i < tlv.length) {
                length = tlv[i++] & 0xFF;
            } else if (length == 0x82 && i + 1 < tlv.length) {
                length = ((tlv[i] & 0xFF) << 8) | (tlv[i + 1] & 0xFF);
                i += 2;
            }
            // A value that runs past the end stops the walk, and null comes back.
            if (i + length > tlv.length) {
                break;
            }
            // The first non-empty entry with the data tag wins; empty ones and other tags are
            // skipped.
            if (tag == TLV_DATA && length > 0) {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("encData", hex(Arrays.copyOfRange(tlv, i, i + length)));
                return data;
            }
            i += length;
        }
        return null;
    }

    static String parseApdu(byte[] payload) {
        // Needs the format byte plus at least a two-byte status word; everything after the format
        // byte is returned.
        return payload.length < 3 ? null : hex(Arrays.copyOfRange(payload, 1, payload.length));
    }

    private static boolean isCardFrame(byte[] payload) {
        // The byte is compared signed, so 0x80 and above are negative and fall outside the range;
        // five bytes hold the format, the flags and three track lengths.
        return payload.length >= 5 && payload[0] >= FrameFormat.FORMAT_ID_34.value && payload[0] <= FrameFormat.FORMAT_ID_55.value;
    }

    static void parseCardFields(byte[] payload, HashMap<String, String> cardData) {
        // A payload that ends inside any of the five fields leaves cardData unchanged.
        byte[][] fields = isCardFrame(payload) ? fields(payload, 5, 5) : null;
        if (fields == null) {
            return;
        }
        cardData.put("formatID", Integer.toString(payload[0]));
        cardData.put("track1Length", Integer.toString(payload[2] & 0xFF));
        cardData.put("track2Length", Integer.toString(payload[3] & 0xFF));
        cardData.put("track3Length", Integer.toString(payload[4] & 0xFF));
        cardData.put("ksn", hex(fields[0]));
        cardData.put("encTracks", hex(fields[1]));
        cardData.put("maskedPAN", text(fields[2]));
        cardData.put("cardholderName", text(fields[3]));
        cardData.put("expiryDate", text(fields[4]));
    }

    /**
     * The encrypted tracks are whole cipher blocks that hold at least the track lengths given.
     */
    static boolean validateCard(byte[] payload, HashMap<String, String> cardData) {
        String encTracks = cardData.get("encTracks");
        // Run parseCardFields first, because maskedPAN is read without a null check.
        if (!isCardFrame(payload) || encTracks == null || cardData.get("maskedPAN").length() == 0) {
            return false;
        }
        // Track lengths 37, 40 and 0 make 77 bytes, so at least 80 encrypted bytes, or 160 hex
        // digits, are needed.
        int trackBytes = (payload[2] & 0xFF) + (payload[3] & 0xFF) + (payload[4] & 0xFF);
        int encBytes = encTracks.length() / 2;
        return encBytes > 0 && encBytes % 8 == 0 && encBytes >= trackBytes;
    }

    static boolean hasPinFlag(byte[] payload) {
        // Tests bit 0 of the flag byte without checking the frame type, so pass only a card frame.
        return (payload[1] & 0x01) != 0;
    }

    static boolean isPinEntryRequired(byte[] payload) {
        return (payload[1] & 0x02) != 0;
    }

    /* Trims every value, as track data comes padded with spaces, and drops those left empty */
    static void normalizeFields(HashMap<String, String> fields) {
        // Removal goes through the iterator, since removing from the map mid-loop would throw
        // ConcurrentModificationException; values must not be null.
        Iterator<Map.Entry<String, String>> entries = fields.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            entry.setValue(entry.getValue().trim());
            if (entry.getValue().length() == 0) {
                entries.remove();
            }
        }
    }

    /* The length-prefixed fields from offset on; null when the payload ends inside one */
    private static byte[][] fields(byte[] payload, int offset, int count) {
        // From offset 1 with count 2, the payload 22 02 AA BB 00 gives AA BB and an empty field;
        // bytes after the last field are ignored.
        byte[][] fields = new byte[count][];
        for (int i = 0; i < count; i++) {
            if (offset >= payload.length) {
                return null;
            }
            int length = payload[offset++] & 0xFF;
            if (offset + length > payload.length) {
                return null;
            }
            fields[i] = Arrays.copyOfRange(payload, offset, offset + length);
            offset += length;
        }
        return fields;
    }

    private static String hex(byte[] bytes) {
        return ReaderSettings.bytesToHex(bytes).toUpperCase(Locale.US);
    }

    private static String text(byte[] bytes) {
        // Bytes above 0x7F are not US-ASCII and become the replacement character.
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
