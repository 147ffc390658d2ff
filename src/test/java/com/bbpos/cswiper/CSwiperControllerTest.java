/*
 * Drives CSwiperController as an app would and checks each job end to end: presence and plug
 * events, swipe decoding in several start forms, errors, PIN entry, KSN and info queries, auto
 * config, key loading and encryption, and APDU or data exchange. setUp pairs a fresh
 * AudioJackSwiper built on MASTER_KEY with a new controller whose listener turns every callback
 * into a string in events. Replies can arrive off the main thread, so waitFor and waitForIdle poll
 * those strings while idling the main looper. tdes and hex recompute the expected cryptograms
 * independently of the code under test.
 */
package com.bbpos.cswiper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.bbpos.cswiper.CSwiperController.*;
import com.bbpos.cswiper.device.AudioJackSwiper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Each job as an app runs it, through CSwiperController, against the stand-in reader on the line. */
@RunWith(RobolectricTestRunner.class)
public class CSwiperControllerTest {
    static final String MASTER_KEY = "0123456789ABCDEFFEDCBA9876543210";
    static final String WORKING_KEY = "11111111111111112222222222222222";
    /**
     * The PAN 4761739001010119 is shared by both tracks. Track 1 also carries the name that
     * decoding must split out.
     */
    static final String TRACK1 = "B4761739001010119^DOE/JOHN                  ^25121010000000000000";
    static final String TRACK2 = "4761739001010119=25121010000000000000";
    static final String SELECT = "00A4040007A0000000031010";

    /**
     * Shared with the callback thread and guarded by locking on itself, both in Listener.add and
     * in waitFor.
     */
    final List<String> events = new ArrayList<String>();
    final Listener listener = new Listener();
    Application app;
    AudioJackSwiper reader;
    CSwiperController controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        reader = new AudioJackSwiper(app, MASTER_KEY);
        controller = CSwiperController.createInstance(app, listener);
    }

    @Test
    public void instanceStateAndDevicePresence() {
        assertSame(controller, CSwiperController.getInstance());
        assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
        assertFalse(controller.isDevicePresent());
        controller.startCSwiper();
        // With nothing plugged in, starting a swipe reports onNoDeviceDetected instead of waiting
        // for a card.
        waitFor("noDevice");

        // Plug and unplug callbacks arrive only after change detection is switched on.
        controller.setDetectDeviceChange(true);
        reader.plugIn();
        waitFor("plugged");
        assertTrue(controller.isDevicePresent());
        assertTrue(controller.isDeviceHere());
        reader.unplug();
        waitFor("unplugged");
        assertFalse(controller.isDevicePresent());

        controller.deleteCSwiper();
        // After deleteCSwiper there is no instance left, so getInstance throws.
        assertThrows(IllegalStateException.class, CSwiperController::getInstance);
    }

    @Test
    public void deletingAReplacedControllerKeepsTheNewOne() {
        CSwiperController replacement = CSwiperController.createInstance(app, listener);
        // Deleting the replaced controller must not clear the instance that createInstance put in
        // its place.
        controller.deleteCSwiper();
        assertSame(replacement, CSwiperController.getInstance());
        reader.plugIn();
        assertTrue(replacement.isDeviceHere());
    }

    @Test
    public void eachSwipeFormDecodesTheCard() throws Exception {
        reader.plugIn();
        reader.swipe(TRACK1, TRACK2);
        // The working key goes to the reader encrypted under the master key (TDES ECB). Its check
        // value is the working key's encryption of a zero block.
        String encWorkingKey = hex(tdes(Cipher.ENCRYPT_MODE, MASTER_KEY, WORKING_KEY, false));
        String kcv = hex(tdes(Cipher.ENCRYPT_MODE, WORKING_KEY, "0000000000000000", false));
        // Indexed by form. Forms 1 and 4 hand the reader a working key, so their tracks are
        // encrypted under it, while forms 0, 2 and 3 use the master key.
        String[] trackKeys = {MASTER_KEY, WORKING_KEY, MASTER_KEY, MASTER_KEY, WORKING_KEY};
        for (int form = 0; form < trackKeys.length; form++) {
            // Cleared on each pass because waitFor returns the first matching event, so a stale
            // "decoded" would otherwise be found again.
            events.clear();
            if (form == 0) {
                controller.startCSwiper();
            } else if (form == 1) {
                controller.startCSwiper(1, new String[] {encWorkingKey}, new String[] {kcv});
            } else if (form == 2) {
                controller.startCSwiperWithRandomNumber("0102");
            } else if (form == 3) {
                controller.startCSwiper("0102", "AABB");
            } else {
                controller.startCSwiper("12.50", 1, 16, new String[] {encWorkingKey}, new String[] {kcv});
            }
            HashMap<String, String> card = listener.card(waitFor("decoded"));
            assertTrue(events.toString(), events.indexOf("waitingForCard") < events.indexOf("swipeDetected"));
            // The mask keeps the first six and last four PAN digits, 476173 and 0119, and stars
            // the six between them.
            assertEquals("476173******0119", card.get("maskedPAN"));
            assertEquals("DOE/JOHN", card.get("cardholderName"));
            // Taken from the four digits after the separator in TRACK2, 2512.
            assertEquals("2512", card.get("expiryDate"));
            // The tracks are decrypted in CBC mode and read as ASCII. Only the start is compared,
            // since the cipher text covers both tracks plus padding.
            String tracks = new String(tdes(Cipher.DECRYPT_MODE, trackKeys[form], card.get("encTracks"), true), "US-ASCII");
            assertTrue("form " + form, tracks.startsWith(TRACK1 + TRACK2));
            // Each form must return the controller to idle before the next pass starts.
            assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
        }
    }

    @Test
    public void anAmountSwipeWorksWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // A German default locale writes decimals with a comma, so "12.50" must still be accepted
        // when it is formatted or parsed for the reader.
        Locale.setDefault(Locale.GERMANY);
        try {
            reader.plugIn();
            reader.swipe(TRACK1, TRACK2);
            String encWorkingKey = hex(tdes(Cipher.ENCRYPT_MODE, MASTER_KEY, WORKING_KEY, false));
            String kcv = hex(tdes(Cipher.ENCRYPT_MODE, WORKING_KEY, "0000000000000000", false));
            controller.startCSwiper("12.50", 1, 16, new String[] {encWorkingKey}, new String[] {kcv});
            assertEquals("476173******0119", listener.card(waitFor("decoded")).get("maskedPAN"));
        } finally {
            // Restored in finally so later tests don't run under the German locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void badSwipeNoCardStopAndWrongWorkingKey() {
        reader.plugIn();
        reader.badSwipe();
        controller.startCSwiper();
        assertEquals("decodeError:DECODE_SWIPE_FAIL", waitFor("decodeError"));

        // A null pair presents no card, so the swipe ends in onTimeout.
        reader.swipe(null, null);
        events.clear();
        controller.startCSwiper();
        waitFor("timeout");

        // In real-time mode the swipe is still recording when the state is checked, and
        // stopCSwiper ends it with onInterrupted.
        reader.setRealTime(true);
        events.clear();
        controller.startCSwiper();
        assertEquals(CSwiperControllerState.STATE_RECORDING, controller.getCSwiperState());
        waitFor("waitingForCard");
        controller.stopCSwiper();
        waitFor("interrupted");
        assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());

        reader.setRealTime(false);
        reader.swipe(TRACK1, TRACK2);
        events.clear();
        // The working key is sent unencrypted with a check value that doesn't match. The pair is
        // rejected with error -6, and no decode follows.
        controller.startCSwiper(1, new String[] {WORKING_KEY}, new String[] {"0000000000000000"});
        assertEquals("error:-6:Invalid working key pair(s).", waitFor("error"));
        assertFalse(events.toString().contains("decoded"));
    }

    @Test
    public void aDamagedReplyIsACrcErrorAndTheVolumeIsRestored() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        reader.plugIn();
        // Cloned so the shared frame in UplinkDecodingTest stays intact. Flipping the low bit of
        // byte 2 makes the frame fail its CRC.
        byte[] damaged = UplinkDecodingTest.KSN_FRAME.clone();
        damaged[2] ^= 0x01;
        // The damaged frame is encoded into audio samples, which the shadow AudioRecord then feeds
        // to the controller in place of microphone input.
        final short[] samples = AudioJackSwiper.f2f(damaged);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int position;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, position++) {
                    // Once the frame is used up, reads return silence, so the controller sees no
                    // second frame.
                    buffer[offset + i] = position < samples.length ? samples[position] : 0;
                }
                return size;
            }
        });
        controller.startCSwiper();
        assertEquals("decodeError:DECODE_CRC_ERROR", waitFor("decodeError"));
        waitForIdle();
        // The media volume raised during the exchange must be back at its earlier level once the
        // controller is idle.
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void pinEntryFromKeyLocationsGivesTheEpb() throws Exception {
        reader.plugIn();
        reader.swipe(TRACK1, TRACK2);
        controller.startPinEntry();
        waitFor("waitingForPin");
        for (PINKeyLocation location : new PINKeyLocation[] {PINKeyLocation.LOCATION_1, PINKeyLocation.LOCATION_9,
                PINKeyLocation.LOCATION_0, PINKeyLocation.LOCATION_4, PINKeyLocation.LOCATION_E}) {
            controller.sendPINKeyLocation(location);
        }
        HashMap<String, String> result = listener.card(waitFor("decoded"));
        // Events 0 and 1 are waitingForDevice and waitingForPin. Each digit location reports
        // KEY_PIN, the E location reports KEY_ENTER, and then the EPB follows.
        assertEquals("[key:KEY_PIN, key:KEY_PIN, key:KEY_PIN, key:KEY_PIN, key:KEY_ENTER, epbDetected]", events.subList(2, 8).toString());
        byte[] block = tdes(Cipher.DECRYPT_MODE, MASTER_KEY, result.get("epb"), false);
        // The twelve PAN digits before the check digit, 173900101011, padded with four zeros to
        // eight bytes, form the PAN block that is XORed out of the decrypted EPB.
        byte[] pan = ReaderSettings.hexToBytes("0000" + TRACK2.substring(3, 15));
        for (int i = 0; i < 8; i++) {
            block[i] ^= pan[i];
        }
        // What remains is the clear PIN block: length 4, digits 1904 from locations 1, 9, 0 and 4,
        // and F padding.
        assertEquals("041904ffffffffff", hex(block));
        assertEquals("FFFF9876543210E00001", result.get("ksn"));
    }

    @Test
    public void keysOnTheReaderClearAndTooShortAPin() {
        reader.plugIn();
        // Keys pressed on the reader itself: 1, 2, clear, 3, enter. Enter with a PIN that is too
        // short gives KEY_ENTER_INVALID_PIN_LENGTH.
        reader.pressKeys("12C3E");
        controller.startPinEntry(PINMode.PIN_CODE);
        waitFor("key:KEY_ENTER_INVALID_PIN_LENGTH");
        assertEquals("[waitingForDevice, waitingForPin, key:KEY_PIN, key:KEY_PIN, key:KEY_CLEAR, key:KEY_PIN, key:KEY_ENTER_INVALID_PIN_LENGTH]", events.toString());
        // The PIN job must still end in idle after the invalid-length key.
        waitForIdle();
    }

    @Test
    public void ksnFirmwareAndBattery() {
        reader.plugIn();
        controller.getCSwiperKsn();
        assertEquals("ksn:FFFF9876543210E00001", waitFor("ksn"));
        waitForIdle();
        assertTrue(controller.isDeviceHere());
        // The block-mode KSN, firmware version and battery voltage are read back synchronously,
        // once the asynchronous KSN job has gone idle.
        assertEquals("FFFF9876543210E00001", controller.getCSwiperKsnInBlockMode());
        assertEquals("1.10.5.0C3A", controller.getFirmwareVersion());
        assertEquals("3.7", controller.getBatteryVoltage());
    }

    @Test
    public void autoConfigFindsSettingsThatWorkAndTheyCanBeSetAndReset() throws Exception {
        reader.plugIn();
        reader.setMaxVolume(13);
        controller.startAutoConfig(new CSwiperAutoConfigCallback() {
            public void onAutoConfigCompleted(boolean isDefaultSettings, String settings) {
                listener.add("autoConfig:" + isDefaultSettings + ":" + settings);
            }

            public void onAutoConfigError(int errorCode) {
                listener.add("autoConfigError:" + errorCode);
            }
        });
        assertEquals(CSwiperControllerState.STATE_AUTO_CONFIGURING, controller.getCSwiperState());
        String result = waitFor("autoConfig");
        // false means the settings found are not the defaults. The settings string after the
        // second colon is reused below.
        assertTrue(result, result.startsWith("autoConfig:false:"));
        // KSN, device info and the one check for the device's firmware, however many passes ran
        assertEquals(3, ((List<?>) field(field(field(controller, "driver"), "autoConfigurator"), "commands")).size());
        waitForIdle();

        controller.resetCSwiperConfigToDefault();
        // With the defaults restored, the block-mode KSN query returns an empty string against
        // this reader. Applying the auto-config string makes it work again.
        assertEquals("", controller.getCSwiperKsnInBlockMode());
        controller.setCSwiperConfig(result.substring("autoConfig:false:".length()));
        assertEquals("FFFF9876543210E00001", controller.getCSwiperKsnInBlockMode());
    }

    @Test
    public void masterKeysSetKeyAndEncryptData() throws Exception {
        reader.plugIn();
        final List<String> results = events;
        // Both callbacks push into events, so waitFor sees their results like any listener
        // callback.
        SetMasterKeyCallback keyCallback = success -> listener.add("masterKey:" + success);
        EncryptDataCallback encryptCallback = data -> listener.add("encData:" + data.get("encData"));

        String key0 = "00112233445566778899AABBCCDDEEFF";
        // key0, loaded in clear, is the key under which the next two master keys are encrypted.
        controller.setMasterKey(key0, 16, keyCallback);
        assertEquals("masterKey:true", waitFor("masterKey"));
        String key1 = "FEDCBA98765432100123456789ABCDEF";
        String[] encKeys = {hex(tdes(Cipher.ENCRYPT_MODE, key0, MASTER_KEY, false)), hex(tdes(Cipher.ENCRYPT_MODE, key0, key1, false))};
        // Each check value is the first three bytes (six hex digits) of the key's encryption of a
        // zero block.
        String[] kcvs = {hex(tdes(Cipher.ENCRYPT_MODE, MASTER_KEY, "0000000000000000", false)).substring(0, 6),
                hex(tdes(Cipher.ENCRYPT_MODE, key1, "0000000000000000", false)).substring(0, 6)};
        results.clear();
        // The second check value doesn't match key1, so the whole load reports false.
        controller.setMasterKey(2, 16, encKeys, new String[] {kcvs[0], "000000"}, keyCallback);
        assertEquals("masterKey:false", waitFor("masterKey"));
        results.clear();
        controller.setMasterKey(2, 16, encKeys, kcvs, keyCallback);
        assertEquals("masterKey:true", waitFor("masterKey"));
        results.clear();
        // Selecting slot 1 makes key1 the active key, and the encryption checks below recompute
        // their results with key1.
        controller.setKey(1);
        assertEquals("masterKey:true", waitFor("masterKey"));

        results.clear();
        controller.encryptData("00112233", encryptCallback);
        // Data shorter than a block is zero-padded to eight bytes and encrypted with TDES CBC
        // under key1. The pad is appended to the joined "AABB"+"CCDD" in the second call too.
        assertEquals("encData:" + hex(tdes(Cipher.ENCRYPT_MODE, key1, "0011223300000000", true)).toUpperCase(), waitFor("encData"));
        results.clear();
        controller.encryptData("AABB", "CCDD", encryptCallback);
        assertEquals("encData:" + hex(tdes(Cipher.ENCRYPT_MODE, key1, "AABBCCDD00000000", true)).toUpperCase(), waitFor("encData"));

        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("encryptionMethod", EncryptionMethod.TDES_CBC);
        settings.put("encryptionKeySource", EncryptionKeySource.STORED_IN_DEVICE_16_BYTES_KEY);
        settings.put("encryptionPaddingMethod", EncryptionPaddingMethod.PKCS7);
        settings.put("encryptionKeyUsage", EncryptionKeyUsage.TEK);
        settings.put("data", "0011223344");
        // This second put replaces TDES_CBC, so the request carries AES_ECB, and the reader
        // answers with error -11.
        settings.put("encryptionMethod", EncryptionMethod.AES_ECB);
        results.clear();
        controller.encryptDataWithSettings(settings, encryptCallback);
        assertEquals("error:-11:errno 1", waitFor("error"));
    }

    @Test
    public void apduBatchAndDataExchangesReachTheApp() {
        reader.plugIn();
        controller.exchangeAPDU(SELECT);
        assertEquals("apdu:9000", waitFor("apdu"));

        HashMap<Integer, String[]> batch = new HashMap<Integer, String[]>();
        // Each entry holds three strings, with the APDU last. Replies come back in one map under
        // the same indices.
        batch.put(1, new String[] {"13", "20240307111735", SELECT});
        batch.put(2, new String[] {"14", "20240307111735", "00A4040007A0000000041010"});
        batch.put(3, new String[] {"15", "20240307111735", "80FA000000"});
        controller.batchExchangeAPDU(batch);
        assertEquals("batch:{1=9000, 2=6A82, 3=6D00}", waitFor("batch"));

        controller.exchangeData(new byte[] {1, 2, 3});
        assertEquals("data:010203", waitFor("data"));
    }

    @Test
    public void aViposReplyTooShortForItsFieldIsAnError() throws Exception {
        // The reflected driver is fed replies directly, without the reader. Each reply's data is
        // too short for the field it declares, and each one yields error -10 with an empty
        // message.
        SwiperCommandController driver = (SwiperCommandController) field(controller, "driver");
        HashMap<String, Object> reply = new HashMap<String, Object>();
        reply.put("cmdSetID", 1);
        reply.put("data", "0101ABCD");
        driver.handleExchangeDataResponse(reply);
        reply.put("data", "0201ABCD");
        driver.handleExchangeDataResponse(reply);
        assertEquals("[error:-10:, error:-10:]", events.toString());
    }

    /**
     * Polls for up to 30 seconds, running main-looper work between checks, then asserts idle so a
     * timeout fails the test.
     */
    void waitForIdle() {
        long end = System.currentTimeMillis() + 30000;
        while (controller.getCSwiperState() != CSwiperControllerState.STATE_IDLE && System.currentTimeMillis() < end) {
            idleBriefly();
        }
        assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
    }

    /**
     * Returns the first event with that prefix. The list is scanned under its lock, because
     * callbacks may append to it from another thread.
     */
    String waitFor(String prefix) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            synchronized (events) {
                for (String e : events) {
                    if (e.startsWith(prefix)) {
                        return e;
                    }
                }
            }
            idleBriefly();
        }
        throw new AssertionError("no " + prefix + " in " + events);
    }

    void idleBriefly() {
        // Main-looper callbacks are delivered here. The sleep gives the controller's own threads
        // time to progress.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] tdes(int mode, String key, String data, boolean cbc) throws Exception {
        // A 16-byte key K1K2 is extended to K1K2K1, the 24 bytes DESede takes. For example, 32 hex
        // digits plus their first 16 give 48.
        byte[] k = ReaderSettings.hexToBytes(key + key.substring(0, 16));
        Cipher cipher = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
        if (cbc) {
            // CBC starts from an all-zero IV, and no padding is added, so data must already be
            // whole 8-byte blocks.
            cipher.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
        } else {
            cipher.init(mode, new SecretKeySpec(k, "DESede"));
        }
        return cipher.doFinal(ReaderSettings.hexToBytes(data));
    }

    static String hex(byte[] bytes) {
        return ReaderSettings.bytesToHex(bytes);
    }

    /**
     * Reads a private field by name. Only fields declared on the object's own class are found, not
     * inherited ones.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    class Listener implements CSwiperStateChangedListener {
        /**
         * Keyed by the exact "decoded:" event string, so card(waitFor("decoded")) finds the map
         * that came with that event.
         */
        final HashMap<String, HashMap<String, String>> cards = new HashMap<String, HashMap<String, String>>();

        void add(String e) {
            synchronized (events) {
                events.add(e);
            }
        }

        HashMap<String, String> card(String event) {
            return cards.get(event);
        }

        public void onError(int errorCode, String errorMessage) { add("error:" + errorCode + ":" + errorMessage); }
        public void onNoDeviceDetected() { add("noDevice"); }
        public void onInterrupted() { add("interrupted"); }
        public void onTimeout() { add("timeout"); }
        public void onDevicePlugged() { add("plugged"); }
        public void onDeviceUnplugged() { add("unplugged"); }
        public void onWaitingForDevice() { add("waitingForDevice"); }
        public void onWaitingForCardSwipe() { add("waitingForCard"); }
        public void onCardSwipeDetected() { add("swipeDetected"); }
        public void onDecodeCompleted(HashMap<String, String> cardData) {
            cards.put("decoded:" + cardData, cardData);
            add("decoded:" + cardData);
        }
        public void onDecodeError(DecodeResult errorState) { add("decodeError:" + errorState); }
        public void onWaitingForPinEntry() { add("waitingForPin"); }
        public void onPinEntryDetected(PINKey key) { add("key:" + key); }
        public void onEPBDetected() { add("epbDetected"); }
        public void onGetKsnCompleted(String ksn) { add("ksn:" + ksn); }
        public void onApduResponseReceived(String apduResponse) { add("apdu:" + apduResponse); }
        public void onBatchApduResponseReceived(HashMap<Integer, String> apduResponseList) { add("batch:" + apduResponseList); }
        public void onExchangeDataReceived(byte[] data) { add("data:" + hex(data)); }
    }
}
