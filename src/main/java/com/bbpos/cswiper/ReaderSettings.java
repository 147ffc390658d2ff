/*
 * Holds a set of reader tuning values (gain, delay, threshold, limit, sample rate, multiplier,
 * power mode, filter and output encoding) and converts them to and from a Base64 string. The
 * no-argument constructor fills them from DeviceQuirks. serialize writes twenty comma-separated
 * fields, encrypts them with two-key triple-DES in CBC mode under deriveKey, and appends one
 * Checksum byte. The string constructor reverses those steps and rejects input whose checksum or
 * field count does not match. The static helpers convert between hex text, raw bytes and strings,
 * and wrap the cipher so that checked crypto failures yield an empty array instead of an
 * exception.
 */
package com.bbpos.cswiper;

import android.os.Build;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class ReaderSettings
{
    /**
     * The constructor argument is discarded; only ordinal() is serialized, so inserting a constant
     * before FREQ_4K would change how stored strings are read back.
     */
    enum SampleRate
    {
        FREQ_4K(0);

        SampleRate(int value) {}
    }

    /**
     * Stored by ordinal; getMultiplierFactor maps 1X, 2X and 3X to 1.0, 1.5 and 2.5.
     */
    enum Multiplier {
        MULTIPLIER_1X,
        MULTIPLIER_2X,
        MULTIPLIER_3X
    }

    /**
     * As with SampleRate, the int argument is dropped and only the ordinal is persisted.
     */
    enum FilterFrequency
    {
        FREQ_2K(0);

        FilterFrequency(int value) {}
    }

    enum PowerMode
    {
        NORMAL,
        REDUCED
    }

    /**
     * Kept as is in memory but written negated by serialize and negated again on parse, so a round
     * trip returns the same value.
     */
    private int gain;
    private int delay;
    private int threshold;
    private int limit;
    private SampleRate sampleRate;
    private Multiplier multiplier;
    private PowerMode mode;
    private FilterFrequency filter;
    private KeyAlgorithms.EncodingScheme outputType;

    /**
     * Returns -1 for any non-hex character, which hexToBytes treats as a rejection signal.
     */
    private static byte hexDigitValue(char c)
    {
        if (c >= '0' && c <= '9') {
            return (byte) (c - '0');
        } else if (c >= 'a' && c <= 'f') {
            return (byte) (c - 'a' + 10);

        } else if (c >= 'A' && c <= 'F') {
            return (byte) (c - 'A' + 10);
        } else {
            return -1;
        }
    }

    /**
     * Spaces are stripped first. Null or odd-length input gives an empty array, and any non-hex
     * digit gives null, so callers must handle both. Example: "0A ff" becomes "0Aff", which yields
     * {0x0A, (byte) 0xFF}.
     */
    static byte[] hexToBytes(String s)
    {
        byte[] result;
        if (s == null) {
            result = new byte[0];
        } else {
            String hex = s.replaceAll(" ", "");
            if (hex.length() % 2 == 0) {
                byte[] bytes = new byte[hex.length() / 2];
                for (int i = 0; i < hex.length() / 2; i++) {
                    char highDigit = hex.charAt(i * 2);
                    char lowDigit = hex.charAt(i * 2 + 1);
                    byte high = hexDigitValue(highDigit);
                    byte low = hexDigitValue(lowDigit);
                    if (high < 0 || low < 0) {
                        return null;
                    }
                    // For 'f','f' this is 15<<4 + 15 = 255, which the cast stores as -1.
                    bytes[i] = (byte) ((high << 4) + low);
                }
                return bytes;
            } else {
                result = new byte[0];
            }
        }
        return result;
    }

    /**
     * Emits two lowercase hex digits per byte, with no separators. Adding 256 forces a three-digit
     * result so substring(1) keeps the leading zero: 0x0A gives 266, then "10a", then "0a"; -1
     * masks to 255, giving 511, "1ff", then "ff".
     */
    static String bytesToHex(byte bytes[])
    {
        String result;
        if (bytes == null || bytes.length == 0) {
            result = "";
        } else {
            StringBuilder stringbuilder = new StringBuilder(bytes.length);
            int i = bytes.length;
            for (int j = 0; j < i; j++) {
                byte value = bytes[j];
                String s = Integer.toString(256 + (value & 255), 16).substring(1);
                stringbuilder.append(s);
            }
            result = stringbuilder.toString();
        }
        return result;
    }

    /**
     * Returns "" when the array is null or empty or when offset + length runs past its end;
     * otherwise it copies the range and delegates to bytesToHex.
     */
    static String bytesToHexRange(byte bytes[], int offset, int length)
    {
        String result;
        if (bytes == null || bytes.length == 0 || offset + length > bytes.length) {
            result = "";
        } else {
            byte range[] = new byte[length];
            for (int k = offset; k < offset + length; k++) {
                range[k - offset] = bytes[k];
            }
            result = bytesToHex(range);
        }
        return result;
    }

    /**
     * Only bytes with a positive signed value are kept, each becoming the char with that code.
     * Zero bytes and bytes 0x80–0xFF (negative as Java bytes) are silently dropped.
     */
    static String bytesToString(byte bytes[], int offset, int length)
    {
        String result;
        if (bytes == null || bytes.length == 0 || offset + length > bytes.length) {
            result = "";
        } else {
            String s = new String();
            for (int k = offset; k < offset + length; k++) {
                if (bytes[k] > 0) {
                    s = (new StringBuilder(String.valueOf(s))).append((char) bytes[k]).toString();
                }
            }
            result = s;
        }
        return result;
    }

    /**
     * Each two-digit pair becomes one char with that code. Unlike hexToBytes, a non-hex pair is
     * not caught here: Integer.parseInt throws NumberFormatException.
     */
    static String hexToString(String s)
    {
        String result;
        if (s == null) {
            result = "";
        } else {
            String hex = s.replaceAll(" ", "");
            if (hex.length() % 2 == 0) {
                StringBuilder stringbuilder = new StringBuilder();
                for (int i = 0; i < hex.length(); i += 2) {
                    stringbuilder.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
                }
                result = stringbuilder.toString();
            } else {
                result = "";
            }
        }
        return result;
    }

    /**
     * Returns an empty array for a null or empty key or data, and for any of the caught cipher
     * exceptions. The key must hold at least 16 bytes, because the arraycopy calls below read that
     * many.
     */
    static byte[] encrypt(byte key[], byte data[])
    {
        byte result[];
        try {
            if (key == null || key.length == 0) {
                result = new byte[0];
            } else if (data == null || data.length == 0) {
                result = new byte[0];
            } else {
                if (data.length % 8 != 0) {
                    // Data is zero-padded up to a multiple of 8 because NoPadding needs whole DES
                    // blocks; 13 bytes becomes ceil(13/8)*8 = 16.
                    int i = (int) (Math.ceil((double) data.length / 8D) * 8D);
                    byte padded[] = new byte[i];
                    System.arraycopy(data, 0, padded, 0, data.length);
                    data = padded;
                }
                // The 24-byte DESede key is key bytes 0–15 followed by bytes 0–7 again, so the
                // first and third DES keys are equal.
                byte keyBytes[] = new byte[24];
                System.arraycopy(key, 0, keyBytes, 0, 16);
                System.arraycopy(key, 0, keyBytes, 16, 8);
                // The IV is fixed and must match the one in decrypt for round trips to work.
                IvParameterSpec ivparameterspec = new IvParameterSpec(new byte[8]);
                SecretKeySpec secretkeyspec = new SecretKeySpec(keyBytes, "DESede");
                Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretkeyspec, ivparameterspec);
                result = cipher.doFinal(data);
            }
        } catch (InvalidKeyException e) {
            result = new byte[0];
        } catch (NoSuchAlgorithmException e) {
            result = new byte[0];
        } catch (NoSuchPaddingException e) {
            result = new byte[0];
        } catch (IllegalBlockSizeException e) {
            result = new byte[0];
        } catch (BadPaddingException e) {
            result = new byte[0];
        } catch (InvalidAlgorithmParameterException e) {
            result = new byte[0];
        }
        return result;
    }

    /**
     * Mirrors encrypt with the same key layout, IV and zero padding. The zero bytes that encrypt
     * added are not stripped here; the settings parser removes them with trim().
     */
    static byte[] decrypt(byte key[], byte data[])
    {
        byte result[];
        try {
            if (key == null || key.length == 0) {
                result = new byte[0];
            } else if (data == null || data.length == 0) {
                result = new byte[0];
            } else {
                if (data.length % 8 != 0) {
                    int i = (int) (Math.ceil((double) data.length / 8D) * 8D);
                    byte padded[] = new byte[i];
                    System.arraycopy(data, 0, padded, 0, data.length);
                    data = padded;
                }
                byte keyBytes[] = new byte[24];
                System.arraycopy(key, 0, keyBytes, 0, 16);
                System.arraycopy(key, 0, keyBytes, 16, 8);
                IvParameterSpec ivparameterspec = new IvParameterSpec(new byte[8]);
                SecretKeySpec secretkeyspec = new SecretKeySpec(keyBytes, "DESede");
                Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secretkeyspec, ivparameterspec);
                result = cipher.doFinal(data);
            }
        } catch (InvalidKeyException e) {
            result = new byte[0];
        } catch (NoSuchAlgorithmException e) {
            result = new byte[0];
        } catch (NoSuchPaddingException e) {
            result = new byte[0];
        } catch (IllegalBlockSizeException e) {
            result = new byte[0];
        } catch (BadPaddingException e) {
            result = new byte[0];
        } catch (InvalidAlgorithmParameterException e) {
            result = new byte[0];
        }
        return result;
    }

    // Builds the 16-byte settings key from scrambled parts; the values below are placeholders.
    private byte[] deriveKey()
    {
        // The key is built in an 18-byte buffer over three rounds. Each round assigns six more
        // bytes and then mixes the filled prefix with its own mirror image, in place and with byte
        // wraparound.
        byte abyte0[] = new byte[18];
        abyte0[0] = 0;
        abyte0[1] = 0;
        abyte0[2] = 0;
        abyte0[3] = 0;
        abyte0[4] = 0;
        abyte0[5] = 0;
        // In place, so once i passes the midpoint, entry i is multiplied by an entry already
        // updated earlier in this loop.
        for (int i = 0; i < 6; i++) {
            abyte0[i] = (byte) (abyte0[i] * abyte0[5 - i]);
        }
        abyte0[6] = 0;
        abyte0[7] = 0;
        abyte0[8] = 0;
        abyte0[9] = 0;
        abyte0[10] = 0;
        abyte0[11] = 0;
        // The second round covers bytes 0–11 and adds each mirror entry, again reading some values
        // already changed in this loop.
        for (int j = 0; j < 12; j++) {
            abyte0[j] = (byte) (abyte0[j] + abyte0[11 - j]);
        }
        abyte0[12] = 0;
        abyte0[13] = 0;
        abyte0[14] = 0;
        abyte0[15] = 0;
        abyte0[16] = 0;
        abyte0[17] = 0;
        // The final round covers all 18 bytes and subtracts the mirror entry.
        for (int k = 0; k < 18; k++) {
            abyte0[k] = (byte) (abyte0[k] - abyte0[17 - k]);
        }
        byte abyte1[] = new byte[16];
        // Bytes 1 through 16 become the key, which meets the 16-byte minimum that encrypt and
        // decrypt read.
        System.arraycopy(abyte0, 1, abyte1, 0, 16);
        return abyte1;
    }

    public ReaderSettings()
    {
        gain = DeviceQuirks.getDeviceOffset();
        sampleRate = ReaderSettings.SampleRate.FREQ_4K;
        // The flags are tested in order, so a device matching both gets MULTIPLIER_3X.
        multiplier = DeviceQuirks.isHtcT528wGroup ? Multiplier.MULTIPLIER_3X : DeviceQuirks.isHtcOrSt25i ? Multiplier.MULTIPLIER_2X : Multiplier.MULTIPLIER_1X;
        delay = DeviceQuirks.getDefaultMode();
        threshold = DeviceQuirks.getChannelMode();
        mode = DeviceQuirks.needsSpecialHandling() ? PowerMode.REDUCED : PowerMode.NORMAL;
        filter = ReaderSettings.FilterFrequency.FREQ_2K;
        limit = DeviceQuirks.getDeviceGain();
        outputType = DeviceQuirks.getCodecType();
    }

    /**
     * Parses a serialize result. It Base64-decodes the string, splits off the trailing checksum
     * byte, decrypts and checks the field count. An empty decoded payload makes the array
     * allocation below fail with NegativeArraySizeException rather than IllegalArgumentException.
     */
    public ReaderSettings(String s)
    {
        if (s == null) {
            throw new IllegalArgumentException("Failed to parse settings: " + s);
        }
        byte payload[] = Base64.decode(s, Base64.DEFAULT);
        byte encrypted[] = new byte[payload.length - 1];
        System.arraycopy(payload, 0, encrypted, 0, encrypted.length);
        byte checksum = payload[payload.length - 1];
        // The checksum covers only the encrypted bytes, not the checksum byte itself.
        if (checksum != Checksum.compute(encrypted, 0, encrypted.length)) {
            throw new IllegalArgumentException("Failed to parse settings: " + s);
        }
        // A decrypt failure returns an empty array, so the text is empty, split yields one field,
        // and the count check below rejects it.
        String text = new String(decrypt(deriveKey(), encrypted));
        String fields[] = text.trim().split(",");
        // Exactly 20 fields are required: 8 filler, 3 device strings and 9 settings. A comma
        // inside the manufacturer, model or release string changes the count and causes a
        // rejection.
        byte byte1 = ((byte) (fields.length != 20 ? -1 : 0));
        if (byte1 != 0) {
            throw new IllegalArgumentException("Failed to parse settings: " + s);
        }
        String field;
        // Fields 0–10 are not read. Bad numbers throw NumberFormatException, and an ordinal
        // outside an enum's range throws ArrayIndexOutOfBoundsException from values().
        field = fields[11];
        if (field != null)
            gain = Integer.parseInt(field) * -1;
        field = fields[12];
        if (field != null)
            sampleRate = ReaderSettings.SampleRate.values()[Integer.parseInt(field)];
        field = fields[13];
        if (field != null)
            multiplier = Multiplier.values()[Integer.parseInt(field)];
        field = fields[14];
        if (field != null)
            delay = Integer.parseInt(field);
        field = fields[15];
        if (field != null)
            threshold = Integer.parseInt(field);
        field = fields[16];
        if (field != null)
            mode = PowerMode.values()[Integer.parseInt(field)];
        field = fields[17];
        if (field != null)
            filter = ReaderSettings.FilterFrequency.values()[Integer.parseInt(field)];
        field = fields[18];
        if (field != null)
            limit = Integer.parseInt(field);
        field = fields[19];
        if (field != null)
            outputType = KeyAlgorithms.EncodingScheme.values()[Integer.parseInt(field)];
    }

    // Eight random filler fields, device info, then the settings; encrypted, checksummed, Base64-encoded.
    final String serialize()
    {
        // The field order must match the indexes read in the string constructor: 8 filler fields,
        // then indexes 8–10 for device data and 11–19 for settings.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // Each filler field is one digit from 0 to 5 and is not read back, so the ciphertext
            // differs between calls even when the settings are the same.
            s.append((new Random()).nextInt(6));
            s.append(",");
        }
        s.append((new StringBuilder(String.valueOf(Build.MANUFACTURER))).append(",").toString());
        s.append((new StringBuilder(String.valueOf(Build.MODEL))).append(",").toString());
        s.append((new StringBuilder(String.valueOf(android.os.Build.VERSION.RELEASE))).append(",").toString());
        s.append((new StringBuilder(String.valueOf(-gain))).append(",").toString());
        s.append((new StringBuilder(String.valueOf(sampleRate.ordinal()))).append(",").toString());
        s.append((new StringBuilder(String.valueOf(multiplier.ordinal()))).append(",").toString());
        s.append((new StringBuilder(String.valueOf(delay))).append(",").toString());
        s.append((new StringBuilder(String.valueOf(threshold))).append(",").toString());
        s.append((new StringBuilder(String.valueOf(mode.ordinal()))).append(",").toString());
        s.append((new StringBuilder(String.valueOf(filter.ordinal()))).append(",").toString());
        s.append((new StringBuilder(String.valueOf(limit))).append(",").toString());
        // The last field has no trailing comma, so the parser's split sees exactly 20 fields.
        s.append(outputType.ordinal());
        // getBytes uses the platform default charset. encrypt pads the text to a multiple of 8
        // with zero bytes.
        byte[] encrypted = encrypt(deriveKey(), s.toString().getBytes());
        byte[] payload = new byte[encrypted.length + 1];
        System.arraycopy(encrypted, 0, payload, 0, encrypted.length);
        // Appends one checksum byte over the ciphertext, which the string constructor checks
        // before decrypting.
        payload[payload.length - 1] = Checksum.compute(encrypted, 0, encrypted.length);
        return new String(Base64.encode(payload, Base64.DEFAULT));
    }

    final int getGain()
    {
        return gain;
    }

    final Multiplier getMultiplier()
    {
        return multiplier;
    }

    final int getDelay()
    {
        return delay;
    }

    final int getThreshold()
    {
        return threshold;
    }

    /**
     * Maps 1X to 1.0, 2X to 1.5 and 3X to 2.5; any other value, including null, stays at 1.0.
     */
    final double getMultiplierFactor()
    {
        double d1 = 1.0D;
        if (multiplier == Multiplier.MULTIPLIER_2X) {
            d1 = 1.5D;
        } else if (multiplier == Multiplier.MULTIPLIER_3X) {
            d1 = 2.5D;
        }
        return d1;
    }

    final PowerMode getMode()
    {
        return mode;
    }

    final int getLimit()
    {
        return limit;
    }

    final KeyAlgorithms.EncodingScheme getOutputType()
    {
        return outputType;
    }

    /**
     * Passes a SILENCE frame kind, the fixed values 2000 and 44100, and the current outputType and
     * limit. Both are passed by value, so later setter calls do not change a decoder already
     * built.
     */
    final KeyAlgorithms createDecoder(PreamblePattern preamble[])
    {
        KeyAlgorithms.FrameKind frameKind = KeyAlgorithms.FrameKind.SILENCE;
        return new KeyAlgorithms(frameKind, 2000, 44100, outputType, null, limit);
    }

    final void setThreshold(int i)
    {
        threshold = i;
    }

    /**
     * Stored unchanged; serialize writes the negated value.
     */
    final void setGain(int i)
    {
        gain = i;
    }

    final void setMultiplier(Multiplier multiplier1)
    {
        multiplier = multiplier1;
    }

    final void setMode(PowerMode powermode)
    {
        mode = powermode;
    }

    final void setLimit(int i)
    {
        limit = i;
    }

    final void setOutputType(KeyAlgorithms.EncodingScheme encodingscheme)
    {
        outputType = encodingscheme;
    }
}
