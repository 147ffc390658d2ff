/*
 * Turns each reader operation into a parameter map and runs it as an AudioCommandTask, either
 * inline for a few queries that return a value or on a worker thread for the rest, then turns the
 * task's status messages into listener and callback calls on the main thread. A single state field
 * gates everything: a command starts only from STATE_IDLE, passes through waiting-for-device to
 * recording, and returns to idle on a response, error or stop. A headset broadcast receiver tracks
 * plug and noisy events, stops the reader when the device goes away and reports changes while
 * active. An AutoConfigurator shares this controller; while it runs, reader events go to it first
 * and the reported state is auto-configuring. Encryption requests are packed into a TLV block,
 * padded to a multiple of eight bytes and closed by a checksum.
 */
package com.bbpos.cswiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bbpos.cswiper.AudioCommandTask.Status;
import com.bbpos.cswiper.CSwiperController.CSwiperControllerState;
import com.bbpos.cswiper.CSwiperController.DecodeResult;
import com.bbpos.cswiper.CSwiperController.PINKey;
import com.bbpos.cswiper.CommandBuilder.Command;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

/**
 * Package private class handling all the commands to the SDK.
 */
final class SwiperCommandController {

    /**
     * Task for the current or most recent command; stopReader interrupts it and the message
     * handler ignores reader events while it is null.
     */
    private AudioCommandTask readerTask;
    /**
     * Thread running readerTask for asynchronous commands; it stays null for the commands
     * executeCommand runs inline.
     */
    private Thread workerThread;
    private Context context;
    private static int TYPE_DEFAULT = 5;
    static int TYPE_CSWIPER = 1;
    static int TYPE_CPIN = 2;
    static int TYPE_BLUETOOTH = 3;
    static int TYPE_ENHANCED = 4;
    /**
     * Read by isDeviceType to choose command variants and the swipe timeout; with its initial
     * value TYPE_CPIN, enableSwipe sends ENABLE_SWIPE_FOR_CPIN.
     */
    private static int deviceType = TYPE_CPIN;
    /**
     * Only the most recent callback is kept, so a second encrypt request made before the first
     * reply arrives takes over that reply.
     */
    private CSwiperController.EncryptDataCallback encryptCallback = null;
    /**
     * Replaced by each setMasterKey or setMasterKeys call and invoked from the SET_MASTER_KEY_SUCC
     * and SET_MASTER_KEY_FAIL messages.
     */
    private CSwiperController.SetMasterKeyCallback masterKeyCallback = null;

    static boolean isDeviceType(int type) {
        return deviceType == type;
    }

    /**
     * Posts listener calls to the main looper, so callbacks run there whichever thread issued the
     * command.
     */
    private MessageHandler handler = new MessageHandler(this);
    private HeadsetReceiver headsetReceiver;
    /**
     * Only while active does the headset receiver report plug and unplug events to the listener.
     */
    private boolean active;
    /**
     * Last plug state seen, so the receiver reports only changes; setActive refreshes it when
     * activation turns on.
     */
    private boolean headsetInserted;
    /**
     * Set by the becoming-noisy broadcast and cleared by the next headset-plug broadcast; while
     * set, isHeadsetConnected reports false.
     */
    private boolean audioNoisy;
    AutoConfigurator autoConfigurator;
    /**
     * Shared between a sending method and the reply path: executeCommand runs KSN and device-info
     * commands inline only when it is set, and the KSN success message skips the asynchronous
     * callback when it is set.
     */
    private boolean waitForResponse;
    private int retryCount;
    CSwiperController.CSwiperStateChangedListener stateChangedListener;
    /**
     * Read through getState, which reports auto-configuring instead while the configurator runs.
     */
    private CSwiperController.CSwiperControllerState state;

    /**
     * Sent with every command under the key audioLinkLayerSettings; createCommandMap reads it at
     * build time, so later changes affect only later commands.
     */
    private ReaderSettings audioLinkSettings;

    /**
     * Evaluated once at class load, after deviceType has its initial value TYPE_CPIN, which makes
     * it 17; the enhanced and Bluetooth values apply only if the type is enhanced or Bluetooth at
     * that moment.
     */
    private final static double swipeTimeout = isDeviceType(TYPE_ENHANCED) ? 30 : (isDeviceType(TYPE_BLUETOOTH) ? 15 : 17);

    /**
     * Starts idle and registers the headset receiver at once, so plug events are tracked from
     * construction until close.
     */
    public SwiperCommandController(Context context, CSwiperController.CSwiperStateChangedListener stateChangedListener) {
        readerTask = null;
        workerThread = null;

        state = CSwiperController.CSwiperControllerState.STATE_IDLE;
        retryCount = 0;
        this.context = context;
        this.stateChangedListener = stateChangedListener;
        active = false;
        headsetInserted = false;
        audioNoisy = false;
        waitForResponse = false;
        audioLinkSettings = new ReaderSettings();
        autoConfigurator = new AutoConfigurator(this);

        registerHeadsetReceiver();
    }

    /*
	 * package private
	 */

    final void autoConfigure(CSwiperController.CSwiperAutoConfigCallback callback) {
        // Ignored unless idle, so auto-configuration cannot start while a command is in flight.
        if (state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
            if (!isHeadsetConnected()) {
                notifyNoDevice();
            } else {
                // The configurator is recreated if the field was cleared; a configurator that is
                // already running or a null callback means nothing is started.
                if (autoConfigurator == null) {
                    autoConfigurator = new AutoConfigurator(this);
                }
                if (!autoConfigurator.isRunning() && callback != null) {
                    autoConfigurator.start(callback);
                }
            }
        }
    }

    final void setAudioLinkSettingsHex(String audioLinkSettingsHex) {
        // A null hex string leaves the current settings in place instead of resetting them; use
        // resetAudioLinkSettings for that.
        if (audioLinkSettingsHex != null) {
            audioLinkSettings = new ReaderSettings(audioLinkSettingsHex);
        }
    }

    final void resetAudioLinkSettings() {
        audioLinkSettings = new ReaderSettings();
    }

    /**
     * Same exchange command as sendRawData, but with command set ID 3 and the short default
     * timeout.
     */
    final void sendIdentifiedData(String data) {
        HashMap<String, Object> params = createCommandMap(false);
        params.put("commandSetID", 0x03);
        params.put("data", data);

        sendCommand(Command.EXCHANGE_DATA, params);
    }
    protected final void setAudioLinkSettings(ReaderSettings settings) {
        audioLinkSettings = settings;
    }
    /**
     * Called by the configurator path of the message handler; the state goes back to idle before
     * the configurator sees the event, so it can issue its next command.
     */
    protected final void handleReaderEvent(Status status, Object param, int readMode) {
        state = CSwiperControllerState.STATE_IDLE;

        // The configurator claims the events it needs; only unclaimed failure statuses reach the
        // listener, and each of those also stops auto-configuration. Other unclaimed statuses are
        // dropped.
        boolean eventIsHandled = autoConfigurator.handleEvent(status, param, readMode);

        if (status != null) {
            if (!eventIsHandled) {
                switch (status) {
                    case FAIL_TO_START:
                        notifyError(CSwiperController.ERROR_FAIL_TO_START, "");
                        autoConfigurator.stop();
                        break;
                    case ERROR:
                        notifyError(CSwiperController.ERROR, "");
                        autoConfigurator.stop();
                        break;
                    case INTERRUPTED:
                        notifyInterrupted();
                        autoConfigurator.stop();
                        break;
                    case NO_DEVICES_DETECTED:
                        notifyNoDevice();
                        autoConfigurator.stop();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With waited set, the KSN comes back from this call through the inline path; otherwise the
     * command runs on a worker thread, this returns null, and the KSN arrives later through
     * onGetKsnCompleted.
     */
    final String getKsn(boolean waited) {
        HashMap<String, Object> params = createCommandMap(false);
        waitForResponse = waited;
        if (waited) {
            return (String) sendCommandForResult(CommandBuilder.Command.GET_KSN_BY_COMMAND, params);
        } else {
            // The asynchronous form sends GET_KSN only for the default device type and
            // GET_KSN_BY_COMMAND for all others.
            sendCommand(isDeviceType(TYPE_DEFAULT) ? CommandBuilder.Command.GET_KSN : CommandBuilder.Command.GET_KSN_BY_COMMAND, params);
            return null;
        }
    }

    /**
     * Uses the swipe timeout. CPIN readers get the CPIN variant with zero keys of length zero;
     * types other than enhanced, default and CPIN get the working-key variant with zero keys.
     */
    final void enableSwipe() {
        HashMap<String, Object> params = createCommandMap(true);
        if (isDeviceType(TYPE_ENHANCED) || isDeviceType(TYPE_DEFAULT)) {
            sendCommand(CommandBuilder.Command.ENABLE_SWIPE, params);
        } else if (isDeviceType(TYPE_CPIN)) {
            params.put("numOfKeys", 0);
            params.put("keyLength", 0);
            sendCommand(CommandBuilder.Command.ENABLE_SWIPE_FOR_CPIN, params);
        } else {
            params.put("numOfKeys", 0);
            sendCommand(CommandBuilder.Command.ENABLE_SWIPE_WITH_WK, params);
        }
    }

    /**
     * Key length is fixed at 16 here; enableSwipeWithWorkingKeysAndAmount lets the caller choose
     * it.
     */
    final void enableSwipeWithWorkingKeys(int numOfKeys, String[] encWorkingKeys, String[] kcvOfWorkingKeys) {
        HashMap<String, Object> params = createCommandMap(true);
        params.put("numOfKeys", numOfKeys);
        params.put("keyLength", 16);
        params.put("encWorkingKeys", encWorkingKeys);
        params.put("kcvOfWorkingKeys", kcvOfWorkingKeys);
        sendCommand(CommandBuilder.Command.ENABLE_SWIPE_WITH_WK, params);
    }

    final void enableSwipeWithRandomNumber(String randomNumber) {
        HashMap<String, Object> params = createCommandMap(true);
        params.put("data", randomNumber);
        sendCommand(CommandBuilder.Command.ENABLE_SWIPE_WITH_RANDOM_NUMBER, params);
    }

    /**
     * Converts the bytes to hex and sends them on the same path as sendRawData.
     */
    final void sendBytes(byte[] data) {
        sendRawData(ReaderSettings.bytesToHex(data));
    }

    final void sendRawData(String data) {
        // Data starting with E102, matched in any letter case, gets the long swipe timeout;
        // anything else gets the short default timeout.
        HashMap<String, Object> params = createCommandMap(data.toUpperCase(Locale.US).startsWith("E102"));
        params.put("commandSetID", 0x00);
        params.put("data", data);
        sendCommand(CommandBuilder.Command.EXCHANGE_DATA, params);
    }

    final void setKey(int keyID) {
        HashMap<String, Object> params = createCommandMap(false);
        // The key ID is sent as text with a leading zero, so key 3 becomes "03".
        params.put("data", new String("0" + keyID));
        sendCommand(CommandBuilder.Command.SET_KEY, params);
    }

    final void encryptExternalData(String data, CSwiperController.EncryptDataCallback callback) {
        encryptCallback = callback;
        HashMap<String, Object> params = createCommandMap(false);
        params.put("data", data);
        sendCommand(CommandBuilder.Command.ENCRYPT_EXTERNAL_DATA, params);
    }

    /**
     * The random number and the data are joined as plain strings, with the random number first,
     * and sent as one data field.
     */
    final void encryptExternalDataConcatenated(String randomNumber, String data, CSwiperController.EncryptDataCallback callback) {
        encryptCallback = callback;
        HashMap<String, Object> params = createCommandMap(false);
        params.put("data", randomNumber + data);
        sendCommand(CommandBuilder.Command.ENCRYPT_EXTERNAL_DATA, params);
    }

    /**
     * The target map must hold non-null encryptionMethod, encryptionKeySource and
     * encryptionPaddingMethod entries, since their IDs are read without checks; macLength defaults
     * to 8. The command uses set ID 2 and a timeout of 5.0 instead of the default.
     */
    final void encryptData(HashMap<String, Object> target, CSwiperController.EncryptDataCallback callback) {
        encryptCallback = callback;
        HashMap<String, Object> params = createCommandMap(false);
        params.put("commandSetID", 2);
        params.put("timeout", 5.0);

        CSwiperController.EncryptionMethod encMethod = (CSwiperController.EncryptionMethod) target.get("encryptionMethod");
        CSwiperController.EncryptionKeySource keySource = (CSwiperController.EncryptionKeySource) target.get("encryptionKeySource");
        CSwiperController.EncryptionPaddingMethod paddingMethod = (CSwiperController.EncryptionPaddingMethod) target.get("encryptionPaddingMethod");
        int macLength = target.get("macLength") == null ? 8 : (int) target.get("macLength");

        byte[] methodTlv = new byte[0];
        byte[] randomNumberTlv = new byte[0];
        byte[] encWkTlv = new byte[0];
        byte[] dataTlv = new byte[0];
        byte[] ivTlv = new byte[0];
        byte[] keyUsageTlv = new byte[0];

        // The method TLV always has four value bytes: method ID, key source ID, padding method ID
        // and MAC length, for a TLV of 6 bytes.
        byte[] method = new byte[] {
                (byte) encMethod.getId(),
                (byte) keySource.getId(),
                (byte) paddingMethod.getId(),
                (byte) macLength};
        methodTlv = buildTlv(EncryptionTag.ENCRYPTION_METHOD, method);

        String randomNumber = (String) target.get("randomNumber");
        if (randomNumber != null) {
            randomNumberTlv = buildTlv(EncryptionTag.RANDOM_NUMBER, ReaderSettings.hexToBytes(randomNumber));
        }

        String encWorkingKey = (String) target.get("encWorkingKey");
        String kcvOfWorkingKey = (String) target.get("kcvOfWorkingKey");
        if (encWorkingKey != null && kcvOfWorkingKey != null) {
            // The first six hex characters of the check value, which is three bytes, are appended
            // to the encrypted key before both go into one TLV.
            String encWk = encWorkingKey + kcvOfWorkingKey.substring(0,6);
            encWkTlv = buildTlv(EncryptionTag.ENCRYPTED_WORKING_KEY, ReaderSettings.hexToBytes(encWk));
        }

        String data = (String) target.get("data");
        if (data != null) {
            dataTlv = buildTlv(EncryptionTag.DATA, ReaderSettings.hexToBytes(data));
        }

        String iv = (String) target.get("initialVector");
        if (iv != null) {
            ivTlv = buildTlv(EncryptionTag.INITIAL_VECTOR, ReaderSettings.hexToBytes(iv));
        }

        CSwiperController.EncryptionKeyUsage keyUsage = (CSwiperController.EncryptionKeyUsage) target.get("encryptionKeyUsage");
        if (keyUsage != null) {
            // The key usage byte is the enum ordinal, so reordering EncryptionKeyUsage changes
            // what the reader receives.
            keyUsageTlv = buildTlv(EncryptionTag.KEY_USAGE, new byte[]{(byte) keyUsage.ordinal()});
        }

        int length = methodTlv.length +
                randomNumberTlv.length +
                encWkTlv.length +
                dataTlv.length +
                ivTlv.length;
        length += keyUsageTlv.length;
        int addedPadding = 0;
        // The padding rounds the total up to a multiple of 8. Example: method TLV 6 plus a 10-byte
        // data TLV 12 gives 18, rounded up to 24, so 6 bytes of padding.
        if ((length % 8) != 0) {
            addedPadding = (int) Math.ceil((double) length/8) * 8 - length;
        }
        // The padding TLV needs a tag byte, a length byte and at least one value byte to hold the
        // checksum, so a gap of 0, 1 or 2 grows by 8. Example: 6 plus an 18-byte data TLV gives
        // 24, a gap of 0, so the padding becomes 8 and the total 32.
        if (addedPadding >= 0 && addedPadding < 3) {
            addedPadding += 8;
        }
        length += addedPadding;

        // The padding value is addedPadding minus 2 bytes, between 1 and 8, so buildTlv uses a
        // one-byte length and the whole TLV is exactly addedPadding bytes long.
        byte[] paddingTlv = buildTlv(EncryptionTag.PADDING_AND_CRC, new byte[addedPadding-2]);

        byte[] encData = new byte[length];
        int index = 0;
        // TLVs are copied in a fixed order: method, random number, encrypted key, data, IV, key
        // usage, padding; optional parts that were not supplied are empty and skipped.
        if (methodTlv.length > 0) {
            System.arraycopy(methodTlv, 0, encData, index, methodTlv.length);
            index += methodTlv.length;
        }
        if (randomNumberTlv.length > 0) {
            System.arraycopy(randomNumberTlv, 0, encData, index, randomNumberTlv.length);
            index += randomNumberTlv.length;
        }
        if (encWkTlv.length > 0) {
            System.arraycopy(encWkTlv, 0, encData, index, encWkTlv.length);
            index += encWkTlv.length;
        }
        if (dataTlv.length > 0) {
            System.arraycopy(dataTlv, 0, encData, index, dataTlv.length);
            index += dataTlv.length;
        }
        if (ivTlv.length > 0) {
            System.arraycopy(ivTlv, 0, encData, index, ivTlv.length);
            index += ivTlv.length;
        }
        if (keyUsageTlv.length > 0) {
            System.arraycopy(keyUsageTlv, 0, encData, index, keyUsageTlv.length);
            index += keyUsageTlv.length;
        }
        if (paddingTlv.length > 0) {
            System.arraycopy(paddingTlv, 0, encData, index, paddingTlv.length);
            index += paddingTlv.length;
        }
        // The checksum covers every byte before it and replaces the last padding value byte, so
        // the block keeps the length computed above.
        encData[encData.length - 1] = Checksum.compute(encData, 0, encData.length - 1);
        params.put("data", encData);
        sendCommand(CommandBuilder.Command.EXCHANGE_DATA, params);
    }

    /**
     * Length bytes follow a BER-like form: one byte below 128, 0x81 plus one byte below 256,
     * otherwise 0x82 plus two bytes, high byte first. Example: a 200-byte value gives tag, 0x81,
     * 0xC8, then the data.
     */
    private static byte[] buildTlv(EncryptionTag tag, byte[] data) {
        int numOfLengthBytes;
        if (data.length < 128) {
            numOfLengthBytes = 1;
        } else if (data.length < 256) {
            numOfLengthBytes = 2;
        } else {
            numOfLengthBytes = 3;
        }

        int totalLength = 1 + numOfLengthBytes + data.length;
        byte[] tlv = new byte[totalLength];

        int firstCopyIndex;
        tlv[0] = (byte) tag.getTagValue();

        if (numOfLengthBytes == 1) {
            tlv[1] = (byte) data.length;
            firstCopyIndex = 2;
        } else if (numOfLengthBytes == 2) {
            tlv[1] = (byte) 0x81;
            tlv[2] = (byte) data.length;
            firstCopyIndex = 3;
        } else {    /* default to 3 bytes */
            tlv[1] = (byte) 0x82;
            tlv[2] = (byte) (data.length >> 8);
            tlv[3] = (byte) data.length;
            firstCopyIndex = 4;
        }

        System.arraycopy(data, 0, tlv, firstCopyIndex, data.length);
        return tlv;
    }

    /**
     * Each tag value is written as a single byte at the start of its TLV by buildTlv.
     */
    enum EncryptionTag {
        ENCRYPTION_METHOD(0x01),
        RANDOM_NUMBER(0x02),
        ENCRYPTED_WORKING_KEY(0x03),
        DATA(0x04),
        INITIAL_VECTOR(0x05),
        KEY_USAGE(0x8),
        PADDING_AND_CRC(0xFF);

        final int getTagValue() {
            return tagValue;
        }

        private final int tagValue;
        EncryptionTag(int tag) {
            this.tagValue = tag;
        }
    }

    final void exchangeApdu(String data) {
        HashMap<String, Object> params = createCommandMap(false);
        params.put("data", data);
        sendCommand(CommandBuilder.Command.EXCHANGE_APDU, params);
    }

    /**
     * The map of APDUs goes to the command builder unchanged; replies come back as a map through
     * onBatchApduResponseReceived.
     */
    final void exchangeBatchApdu(HashMap<Integer, String[]> data) {
        HashMap<String, Object> params = createCommandMap(false);
        params.put("data", data);
        sendCommand(CommandBuilder.Command.BATCH_EXCHANGE_APDU, params);
    }

    /**
     * Builds header bytes 0x01, key length, key count, then for each key its index, keyLength key
     * bytes and 3 check-value bytes. Example: 2 keys of 16 bytes give 3 + 20 * 2 = 43 bytes. A
     * null or empty key or check value is skipped, so later fields shift forward and the unused
     * tail stays zero.
     */
    final void setMasterKeys(int numOfKeys, int keyLength, String[] encWorkingKeys, String[] kcvOfWorkingKeys, CSwiperController.SetMasterKeyCallback callback) {
        masterKeyCallback = callback;
        byte[] key = new byte[3 + (keyLength + 1 + 3)*numOfKeys];

        int offset = 3;
        key[0] = (byte) 0x01;
        key[1] = (byte) keyLength;
        key[2] = (byte) numOfKeys;
        for (int i = 0; i < numOfKeys; i++) {
            key[offset] = (byte) i;
            offset++;
            if (encWorkingKeys[i] != null && encWorkingKeys[i].length() > 0) {
                System.arraycopy(ReaderSettings.hexToBytes(encWorkingKeys[i]), 0, key, offset, keyLength);
                offset += keyLength;
            }
            if (kcvOfWorkingKeys[i] != null && kcvOfWorkingKeys[i].length() > 0) {
                System.arraycopy(ReaderSettings.hexToBytes(kcvOfWorkingKeys[i]), 0, key, offset, 3);
                offset += 3;
            }
        }

        HashMap<String, Object> params = createCommandMap(false);
        params.put("data", ReaderSettings.bytesToHex(key));
        sendCommand(CommandBuilder.Command.SET_MASTER_KEY, params);
    }

    /**
     * The master key hex string goes out unchanged; the result comes back through the callback on
     * the SET_MASTER_KEY_SUCC or SET_MASTER_KEY_FAIL message.
     */
    final void setMasterKey(String masterKey, CSwiperController.SetMasterKeyCallback callback) {
        masterKeyCallback = callback;
        HashMap<String, Object> params = createCommandMap(false);
        params.put("data", masterKey);
        sendCommand(CommandBuilder.Command.SET_MASTER_KEY, params);
    }

    final void setPinMode(CSwiperController.PINMode pinMode) {
        HashMap<String, Object> params = createCommandMap(false);
        params.put("pinMode", pinMode);
        sendCommand(CommandBuilder.Command.PIN_ENTRY_BY_COMMAND, params);
    }

    final void enableSwipeWithWorkingKeysAndAmount(String amount, int numOfKeys, int keyLength, String[] encWorkingKeys, String[] kcvOfWorkingKeys) {
        HashMap<String, Object> params = createCommandMap(true);
        params.put("amount", amount);
        params.put("numOfKeys", numOfKeys);
        params.put("keyLength", keyLength);
        params.put("encWorkingKeys", encWorkingKeys);
        params.put("kcvOfWorkingKeys", kcvOfWorkingKeys);
        sendCommand(CommandBuilder.Command.ENABLE_SWIPE_WITH_WK_AND_AMOUNT, params);
    }

    /**
     * Only acts while a reader task is recording, and hands the command to that running task
     * instead of starting a new one; in any other state the call does nothing and the state is
     * left as it is.
     */
    final void sendPinKeyLocation(CSwiperController.PINKeyLocation pinKeyLocation) {
        HashMap<String, Object> params = createCommandMap(false);
        params.put("pinKeyLocation", pinKeyLocation);

        Command command = CommandBuilder.Command.SEND_PIN_KEY_LOCATION;
        if (state == CSwiperController.CSwiperControllerState.STATE_RECORDING) {
            readerTask.startCommand(command, params);
        }
    }

    /**
     * Stops auto-configuration first and then the reader, so no configurator step can start a new
     * command; stopReader blocks until the worker thread has finished.
     */
    final void reset() {
        autoConfigurator.stop();
        stopReader();
    }

    /*
	 * package private getter
	 */
    final CSwiperControllerState getState() {
        // Auto-configuration takes precedence over the stored state, which may still show idle
        // between configurator steps.
        if (autoConfigurator.isRunning()) {
            return CSwiperControllerState.STATE_AUTO_CONFIGURING;
        }
        return state;
    }

    final boolean isHeadsetConnected() {
        // A becoming-noisy event counts as disconnected until the next headset-plug broadcast
        // clears the flag.
        if (audioNoisy) {
            return false;
        }
        boolean inserted = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Registering a null receiver returns the last sticky headset-plug broadcast without
        // subscribing; no broadcast yet means not connected.
        Intent intent = context.registerReceiver(null, filter);
        if (intent != null) {
            int status = intent.getExtras().getInt("state");
            int microphone = intent.getExtras().getInt("microphone");
            // Only a plugged headset that reports a microphone counts, so a headset without a
            // microphone reads as not connected.
            if (status == 1 && microphone == 1) {
                inserted = true;
            }
        }
        return inserted;
    }

    final boolean isActive() {
        return active;
    }

    /**
     * Reads the headset state when activation turns on, so a device already plugged in is not
     * reported as a new plug event.
     */
    final void setActive(boolean enabled) {
        if (active != enabled) {
            if (enabled) {
                headsetInserted = isHeadsetConnected();
            }
        }
        active = enabled;
    }

    final void close() {
        if (headsetReceiver != null) {
            try {
                // Android throws IllegalArgumentException for a receiver that is not registered,
                // which is ignored so close can be called more than once.
                context.unregisterReceiver(headsetReceiver);
            } catch (IllegalArgumentException ex) {
                // do nothing
            }
            headsetReceiver = null;
        }
        stopReader();
        System.gc();
    }

    private void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            // The null check stops duplicate registration; executeCommand calls this on every
            // command so the receiver comes back after close.
            headsetReceiver = new HeadsetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            context.registerReceiver(headsetReceiver, filter);
        }
    }

    final class HeadsetReceiver extends BroadcastReceiver {
        private SwiperCommandController owner;

        private HeadsetReceiver() {
            owner = SwiperCommandController.this;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // A becoming-noisy event stops any running command at once, without telling the
            // listener.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                owner.audioNoisy = true;
                owner.stopReader();
            }
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                owner.audioNoisy = false;
                int status = intent.getExtras().getInt("state");
                int microphone = intent.getExtras().getInt("microphone");
                boolean inserted = false;
                if (status == 1 && microphone == 1) {
                    inserted = true;
                }

                // Only a change from the last known state acts. The listener calls are posted to
                // the main thread and happen only while active, but an unplug stops the reader
                // whether or not the controller is active.
                if (inserted != owner.headsetInserted) {
                    owner.headsetInserted = inserted;
                    if (inserted) {
                        if (owner.active) {
                            owner.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (owner.stateChangedListener != null) {
                                        owner.stateChangedListener.onDevicePlugged();
                                    }
                                }
                            });
                        }
                    } else {
                        if (owner.active) {
                            owner.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (owner.stateChangedListener != null) {
                                        owner.stateChangedListener.onDeviceUnplugged();
                                    }
                                }
                            });
                        }
                        owner.stopReader();
                    }
                }
            }
        }
    }

    final boolean checkProductId() {
        HashMap<String, Object> params = createCommandMap(false);
        {
            // GET_DEVICE_INFO runs synchronously only with waitForResponse set.
            waitForResponse = true;
            HashMap<String, String> info = (HashMap<String, String>) sendCommandForResult(CommandBuilder.Command.GET_DEVICE_INFO, params);
            if (info == null)
                return false;
            else {
                String productId = info.get("productID");
                try {
                    // The expected product ID is 1 for the Bluetooth type and 0 for all others; a
                    // missing or non-numeric ID makes parseInt throw, which returns false.
                    int pid = isDeviceType(TYPE_BLUETOOTH) ? 1 : 0;
                    if (pid == Integer.parseInt(productId))
                        return true;
                    else
                        return false;
                } catch (Exception e) {
                    return false;
                }
            }
        }
    }

    /**
     * Same pattern as getKsn: waited returns the info from this call, otherwise the command runs
     * on a worker thread and this returns null.
     */
    final HashMap<String, String> getDeviceInfo(boolean waited) {
        HashMap<String, Object> params = createCommandMap(false);
        waitForResponse = waited;
        if (waited) {
            return (HashMap<String, String>) sendCommandForResult(CommandBuilder.Command.GET_DEVICE_INFO, params);
        } else {
            sendCommand(CommandBuilder.Command.GET_DEVICE_INFO, params);
        }
        return null;

    }

    /**
     * Returns the text "null" when no info comes back. Otherwise the settings value is appended in
     * upper case after a dot, so version 1.2 with settings ab12 gives "1.2.AB12"; a missing
     * version gives an empty string even when settings are present.
     */
    final String getFirmwareVersion() {
        HashMap<String, String> info = getDeviceInfo(true);
        if (info == null)
            return "null";
        else {
            String firmwareVersion = info.get("firmwareVersion");
            String firmwareCheckValue = info.get("firmwareSettings");
            if (firmwareVersion == null) {
                firmwareVersion = "";
            } else if (firmwareCheckValue != null) {
                firmwareVersion += ".";
                firmwareVersion += firmwareCheckValue.toUpperCase(Locale.ENGLISH);
            }
            return firmwareVersion;
        }
    }

    /**
     * Always synchronous, because executeCommand runs GET_BATTERY_VOLTAGE inline whatever
     * waitForResponse holds; a busy controller, a missing headset or no reply gives an empty
     * string.
     */
    final String getBatteryVoltage() {
        HashMap<String, Object> params = createCommandMap(false);
        Object result = sendCommandForResult(CommandBuilder.Command.GET_BATTERY_VOLTAGE, params);

        return (String) (result == null ? "" : result);
    }

    final Context getContext() {
        return context;
    }

    /**
     * Every command starts from this map: current link settings, plus the swipe timeout for swipe
     * commands or 2.0 for all others.
     */
    private HashMap<String, Object> createCommandMap(boolean swipe) {
        HashMap<String, Object> command = new HashMap<String, Object>();
        command.put("audioLinkLayerSettings", audioLinkSettings);
        command.put("timeout", swipe ? swipeTimeout : 2.);
        return command;
    }

    // send the command and return immediately.
    private void sendCommand(CommandBuilder.Command commandType, HashMap<String, Object> commandMap) {
        // Commands are dropped without notice unless the controller is idle. With no headset,
        // notifyNoDevice resets the state to idle, so executeCommand below finds no waiting state
        // and starts nothing.
        if (state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
            if (!isHeadsetConnected()) {
                notifyNoDevice();
            } else {
                state = CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Suppressed while auto-configuring so the listener does not see waiting
                        // events for the configurator's own commands.
                        if (!autoConfigurator.isRunning()) {
                            if (stateChangedListener != null) {
                                stateChangedListener.onWaitingForDevice();
                            }
                        }
                    }
                });
            }
            executeCommand(commandType, commandMap);
        }
    }

    /**
     * Returns null without telling the listener when busy or when no headset is present; after an
     * inline run it puts the state back to idle itself, because no message handler step does it
     * for these calls.
     */
    private Object sendCommandForResult(Command commandType, HashMap<String, Object> commandMap) {
        if (state == CSwiperController.CSwiperControllerState.STATE_IDLE) {
            if (!isHeadsetConnected()) {
                return null;
            } else {
                state = CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
            }
            Object result = executeCommand(commandType, commandMap);
            state = CSwiperController.CSwiperControllerState.STATE_IDLE;
            return result;
        }

        return null;
    }

    private Object executeCommand(CommandBuilder.Command commandType, HashMap<String, Object> commandMap) {

        Object result = null;
        // Only a caller that has just moved the state to waiting-for-device gets a task; any other
        // state returns null and starts nothing.
        if (state == CSwiperController.CSwiperControllerState.STATE_WAITING_FOR_DEVICE) {
            readerTask = new AudioCommandTask(handler, context, commandType, commandMap);
            if (readerTask == null) {
                state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stateChangedListener != null) {
                            stateChangedListener.onError(CSwiperController.ERROR_FAIL_TO_START, "");
                        }
                    }
                });
                if (autoConfigurator.isRunning()) {
                    autoConfigurator.stop();
                }
            } else {
                // Registering again here restores headset tracking after close before the command
                // records.
                registerHeadsetReceiver();
                state = CSwiperController.CSwiperControllerState.STATE_RECORDING;
                // These queries run on the calling thread and block it until the task finishes,
                // then read the result from the task; every other command runs on a new worker
                // thread and returns null here.
                if (commandType == Command.GET_KSN_BY_COMMAND && waitForResponse) {
                    readerTask.execute();
                    result = readerTask.getKsn();
                } else if (commandType == Command.GET_DEVICE_INFO && waitForResponse) {
                    readerTask.execute();
                    result = readerTask.getDeviceInfo();
                } else if (commandType == Command.GET_BATTERY_VOLTAGE) {
                    readerTask.execute();
                    result = readerTask.getBatteryVoltage();
                } else {
                    workerThread = new Thread(readerTask);
                    workerThread.start();
                }
            }
        }
        return result;
    }

    /**
     * Joining blocks the caller until the worker thread finishes after the interrupt, so
     * stopReader must not run on that worker thread; the state ends idle either way.
     */
    private void stopReader() {
        if (readerTask != null) {
            readerTask.interrupt();
        }

        try {
            if (workerThread != null && workerThread.isAlive()) {
                workerThread.join();
            }
        } catch (InterruptedException e) {
        }
        state = CSwiperController.CSwiperControllerState.STATE_IDLE;
    }

    /**
     * Unlike notifyError and notifyInterrupted, the listener call is posted to the main thread,
     * since callers such as sendCommand may run on another thread.
     */
    private void notifyNoDevice() {
        state = CSwiperController.CSwiperControllerState.STATE_IDLE;

        final SwiperCommandController self = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (self.stateChangedListener != null) {
                    self.stateChangedListener.onNoDeviceDetected();
                }
            }
        });
    }

    /**
     * Calls the listener on the current thread; the callers here are the message handler and
     * handleReaderEvent, which run on the main looper.
     */
    private void notifyError(int errCode, String errMessage) {
        state = CSwiperController.CSwiperControllerState.STATE_IDLE;
        if (stateChangedListener != null) {
            stateChangedListener.onError(errCode, errMessage);
        }
    }

    private void notifyInterrupted() {
        state = CSwiperController.CSwiperControllerState.STATE_IDLE;
        if (stateChangedListener != null) {
            stateChangedListener.onInterrupted();
        }
    }

    public final void handleExchangeDataResponse(HashMap<String,Object> data) {
        state = CSwiperController.CSwiperControllerState.STATE_IDLE;
        if (data == null) {
            if (stateChangedListener != null) {
                stateChangedListener.onError(CSwiperController.ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE, "");
            }
        } else {
            // Command set 0 passes the data on as raw bytes; set 1 carries a two-character command
            // ID and a two-character identifier before the payload; any other set ID produces no
            // callback.
            int cmdSetId = (int) data.get("cmdSetID");
            String dataStr = (String) data.get("data");
            if (dataStr == null) {
                if (stateChangedListener != null) {
                    stateChangedListener.onError(CSwiperController.ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE, "");
                }
            } else {
                if (cmdSetId == 0) {
                    invokeListenerMethod("onExchangeDataReceived", ReaderSettings.hexToBytes(dataStr), new Class[]{byte[].class});
                } else if (cmdSetId == 1) { // for viPOS
                    // command id and identifier are both read before the check below passes
                    if (dataStr.length() < 4) {
                        if (stateChangedListener != null) {
                            stateChangedListener.onError(CSwiperController.ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE, "");
                        }
                    } else {
                        // Both fields are parsed as decimal text, so "0101" followed by the
                        // payload gives command ID 1 and identifier 1.
                        int identifier = Integer.parseInt(dataStr.substring(2, 4));
                        if (identifier != 0x01) {
                            if (stateChangedListener != null) {
                                stateChangedListener.onError(CSwiperController.ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE, "");
                            }
                        } else {
                            int commandId = Integer.parseInt(dataStr.substring(0, 2));
                            // The PIN pad mapping is characters 4 to 23 of the reply, and the EPB
                            // is characters 4 to 19; a reply too short for its field is an error.
                            if ((commandId == 0x01 && dataStr.length() < 24) || (commandId == 0x02 && dataStr.length() < 20)) {
                                if (stateChangedListener != null) {
                                    stateChangedListener.onError(CSwiperController.ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE, "");
                                }
                            } else if (commandId == 0x01) {
                                invokeListenerMethod("onReturnPinPadMappingFromViPOS", dataStr.substring(4, 24), new Class[] {String.class});
                            } else if (commandId == 0x02) {
                                invokeListenerMethod("onReturnEPBFromViPOS", dataStr.substring(4, 20), new Class[] {String.class});
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The state goes back to idle before the listener runs, so the listener can send the next
     * command from inside its callback.
     */
    public final void handleApduResponse(String apduResponse) {
        state = CSwiperController.CSwiperControllerState.STATE_IDLE;
        invokeListenerMethod("onApduResponseReceived", apduResponse, new Class[]{String.class});
    }

    public final void handleBatchApduResponse(HashMap<Integer, String> batchApduResponse) {
        state = CSwiperController.CSwiperControllerState.STATE_IDLE;
        invokeListenerMethod("onBatchApduResponseReceived", batchApduResponse, new Class[]{HashMap.class});
    }

    public final void handleEncryptDataResponse(HashMap<String, String> encryptedData) {
        state = CSwiperController.CSwiperControllerState.STATE_IDLE;
        if (encryptCallback != null) {
            encryptCallback.onEncryptDataCompleted(encryptedData);
        }
    }

    // looks up the listener callback by name and invokes it with one argument
    private void invokeListenerMethod(String methodName, Object argument, Class<?>[] types) {
        Method method = null;
        try {
            method = CSwiperController.CSwiperStateChangedListener.class.getMethod(methodName, types);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }

        if (method != null) {
            try {
                method.invoke(stateChangedListener, argument);
                return;
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
                e.getTargetException().printStackTrace();
            }
        }

        if (stateChangedListener != null) {
            stateChangedListener.onError(CSwiperController.ERROR, "Failed to invoke callback");
        }
    }

    // looks up the listener callback by name and invokes it without arguments
    private void invokeListenerNoArgs(String methodName) {
        Method method = null;
        try {
            method = CSwiperController.CSwiperStateChangedListener.class.getMethod(methodName);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }

        if (method != null) {
            try {
                method.invoke(stateChangedListener);
                return;
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
                e.getTargetException().printStackTrace();
            }
        }

        if (stateChangedListener != null) {
            stateChangedListener.onError(CSwiperController.ERROR, "Failed to invoke callback");
        }
    }

    /**
     * Holds the controller through a weak reference so queued messages do not keep it alive;
     * messages for a collected controller or a missing reader task are dropped.
     */
    static final class MessageHandler extends Handler {
        private WeakReference<SwiperCommandController> outerRef;

        MessageHandler(SwiperCommandController controller) {
            super(Looper.getMainLooper());
            outerRef = new WeakReference<SwiperCommandController>(controller);
        }

        @Override
        public final void handleMessage(Message msg) {
            final SwiperCommandController outer = outerRef.get();
            switch (msg.what) {
                case 1:
                    break;
                // arg1 carries the Status ordinal, obj the payload or error text, and arg2 an
                // extra code such as the PIN key or an error number.
                case 2: // reader event, status ordinal in arg1
                    if (outer == null || outer.readerTask == null) {
                        return;
                    }

                    Status status = Status.values()[msg.arg1];
                    // While auto-configuring, every status goes to handleReaderEvent and none
                    // reach the normal switch below.
                    if (outer.autoConfigurator.isRunning()) {
                        outer.handleReaderEvent(status, msg.obj, msg.arg2);
                        return;
                    }

                    switch (status) {
                        case FAIL_TO_START:
                            outer.notifyError(CSwiperController.ERROR_FAIL_TO_START, (String) msg.obj);
                            break;
                        case ERROR:
                            outer.notifyError(CSwiperController.ERROR, (String) msg.obj);
                            break;
                        case INTERRUPTED:
                            outer.notifyInterrupted();
                            break;
                        case TIMEOUT:
                            outer.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                            if (outer.stateChangedListener != null) {
                                outer.stateChangedListener.onTimeout();
                            }
                            break;
                        case NO_DEVICES_DETECTED:
                            outer.notifyNoDevice();
                            break;
                        case NO_KSN_DETECTED:
                        case DECODE_KSN_FAIL:
                            outer.notifyError(CSwiperController.ERROR_FAIL_TO_GET_KSN, "");
                            break;
                        case NO_ACK_DETECTED:
                        case DECODE_ACK_FAIL:
                            outer.notifyError(CSwiperController.ERROR_FAIL_TO_SET_MASTER_KEY, "");
                            break;
                        case NO_EXCHANGE_DATA_RESPONSE_DETECTED:
                            outer.notifyError(CSwiperController.ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE, "");
                            break;
                        case NO_APDU_RESPONSE_DETECTED:
                            outer.notifyError(CSwiperController.ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE, "");
                            break;
                        case NO_ENCRYPTED_DATA_DETECTED:
                            outer.notifyError(CSwiperController.ERROR_FAIL_TO_ENCRYPT_DATA, "");
                            break;
                        case RECORDING_CARD:
                            outer.invokeListenerNoArgs("onWaitingForCardSwipe");
                            break;
                        case RECORDING_PIN:
                            // Only an arg2 of 1 reports waiting for PIN entry; other values of
                            // this status are ignored.
                            if (msg.arg2 == 1) {
                                outer.invokeListenerNoArgs("onWaitingForPinEntry");
                            }
                            break;
                        case INVALID_INPUT_DATA:
                            outer.notifyError(CSwiperController.ERROR_INVALID_INPUT_DATA, "");
                            break;
                        case FAIL_TO_START_CARD_SWIPE:
                            outer.notifyError(CSwiperController.ERROR_FAIL_TO_START_CARD_SWIPE, "");
                            break;
                        case INVALID_WORKING_KEYS:
                            outer.notifyError(CSwiperController.ERROR_INVALID_WORKING_KEYS, "Invalid working key pair(s).");
                            break;
                        case WORKING_KEYS_RECEIVE_FAILED:
                            outer.notifyError(CSwiperController.ERROR_WORKING_KEYS_RECEIVE_FAILED, "");
                            break;
                        case FAIL_TO_ENTER_PIN_ENTRY:
                            outer.notifyError(CSwiperController.ERROR_FAIL_TO_START_PIN_ENTRY, "");
                            break;
                        case SET_MASTER_KEY_SUCC:
                            outer.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                            if (outer.masterKeyCallback != null) {
                                outer.masterKeyCallback.onSetMasterKeyCompleted(true);
                            }
                            break;
                        case SET_MASTER_KEY_FAIL:
                            outer.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                            if (outer.masterKeyCallback != null) {
                                outer.masterKeyCallback.onSetMasterKeyCompleted(false);
                            }
                            break;
                        case CARD_SWIPE_DETECTED:
                            outer.invokeListenerNoArgs("onCardSwipeDetected");
                            break;
                        case PIN_ENTRY_CANCEL:
                            outer.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                            break;
                        case EPB_DETECTED:
                            outer.invokeListenerNoArgs("onEPBDetected");
                            break;
                        case DECODE_KSN_SUCCESS:
                            outer.state = CSwiperControllerState.STATE_IDLE;
                            // A synchronous getKsn reads the KSN from the task directly, so the
                            // listener is called only for asynchronous requests.
                            if (!outer.waitForResponse) {
                                outer.invokeListenerMethod("onGetKsnCompleted", (String) msg.obj, new Class[] {String.class});
                            }
                            break;
                        case DECODE_CARD_SUCCESS:
                        case DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED:
                            outer.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                            outer.invokeListenerMethod("onDecodeCompleted", (HashMap<String, String>) msg.obj,
                                    new Class[] {HashMap.class});
                            break;
                        // Device info and battery voltage replies only reset the state, because
                        // their values are read from the task by the inline callers.
                        case DECODE_DEVICE_INFO_SUCCESS:
                            outer.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                            break;
                        case DECODE_BATTERY_VOLTAGE_SUCCESS:
                            outer.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                            break;
                        // The state stays recording because PIN entry goes on after each key. arg2
                        // 10 to 17 map to keys except 14, which returns at once with no callback
                        // and skips super.handleMessage; any other code reports KEY_UNKNOWN.
                        case DECODE_PIN_SUCCESS:
                            PINKey pinKey = PINKey.KEY_UNKNOWN;
                            switch (msg.arg2) {
                                case 10:
                                    pinKey = PINKey.KEY_PIN;
                                    break;
                                case 11:
                                    pinKey = PINKey.KEY_BACK;
                                    break;
                                case 12:
                                    pinKey = PINKey.KEY_CANCEL;
                                    break;
                                case 13:
                                    pinKey = PINKey.KEY_ENTER;
                                    break;
                                case 14:
                                    return;
                                case 15:
                                    pinKey = PINKey.KEY_CLEAR;
                                    break;
                                case 16:
                                    pinKey = PINKey.KEY_ENTER_WITHOUT_PIN;
                                    break;
                                case 17:
                                    pinKey = PINKey.KEY_ENTER_INVALID_PIN_LENGTH;
                                    break;
                            }
                            outer.invokeListenerMethod("onPinEntryDetected", pinKey, new Class[] {PINKey.class});
                            break;
                        case DECODE_EPB_SUCCESS:
                            outer.state = CSwiperController.CSwiperControllerState.STATE_IDLE;
                            outer.invokeListenerMethod("onDecodeCompleted", (HashMap<String, String>) msg.obj,
                                    new Class[] {HashMap.class});
                            break;
                        case DECODE_CARD_FAIL:
                        case DECODE_PIN_FAIL:
                        case DECODE_EPB_FAIL:
                            outer.state = CSwiperController.CSwiperControllerState.STATE_IDLE;

                            outer.invokeListenerMethod("onDecodeError", (CSwiperController.DecodeResult) msg.obj,
                                    new Class[] {DecodeResult.class});
                            break;
                        case DECODE_EXCHANGE_DATA_RESPONSE_SUCC:
                            outer.handleExchangeDataResponse((HashMap<String, Object>) msg.obj);
                            break;
                        case DECODE_EXCHANGE_DATA_FAIL:
                        case FAIL_TO_EXCHANGE_DATA:
                        case DECODE_APDU_RESPONSE_FAIL:
                        case FAIL_TO_EXCHANGE_APDU:
                            outer.notifyError(CSwiperController.ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE, "");
                            break;
                        case DECODE_APDU_RESPONSE_SUCC:
                            outer.handleApduResponse((String) msg.obj);
                            break;
                        case BATCH_EXCHANGE_APDU_SUCC:
                            outer.handleBatchApduResponse((HashMap<Integer, String>) msg.obj);
                            break;
                        case DECODE_ENCRYPTED_DATA_SUCCESS:
                            outer.handleEncryptDataResponse((HashMap<String, String>) msg.obj);
                            break;
                        case DECODE_ENCRYPTED_DATA_FAIL:
                        case FAIL_TO_ENCRYPT_DATA:
                            // The extra error number from arg2 is passed on as the message text,
                            // for example "errno 3".
                            outer.notifyError(CSwiperController.ERROR_FAIL_TO_ENCRYPT_DATA, "errno " + msg.arg2);
                            break;
                        default:
                            break;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
