package com.bbpos.bbdevice;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.bbpos.bb03z.AudioController;
import com.bbpos.bbdevice001.BleController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BBDeviceController {
    /**
     * These fields are static, so every BBDeviceController object shares one connection, mode and
     * session state.
     */
    protected static BBDeviceController instance = null;
    private static Context appContext = null;
    /**
     * Set to one of the ConnectionModeInternal values. Anything other than AUDIO routes commands
     * through the session or the packet path.
     */
    private static ConnectionModeInternal connectionMode;
    /**
     * Bound to the main looper when the class loads, so posted tasks always run on the main
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    protected static BleController activeConnection = null;
    private static AudioController audioController = null;

    /**
     * While true, non-audio commands bypass packet building and go through activeConnection.
     */
    protected static boolean sessionActive = false;

    private static SessionManager commandQueue = null;

    private static boolean audioPending = false;
    private static int pendingRequestCode = -1;
    private static boolean isRequestPending = false;
    private static boolean isResetPending = false;
    /**
     * This is the first payload byte of every packet built in this class. It defaults to 0x00.
     */
    protected static byte commandPrefix = 0x00;

    /**
     * Below API 23 (M) permissions are granted at install, so this is always true there. From M
     * on, coarse location must be granted at runtime.
     */
    private static boolean hasLocationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reacts to headset plug broadcasts. On plug with a microphone, it raises the music volume to
     * the maximum minus a per-model offset. On unplug, it sets the volume to 0.
     */
    final class HeadsetPlugReceiver extends BroadcastReceiver {
        private boolean headsetPlugged = false;

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int headsetPlugState = intent.getExtras().getInt("state");
                int headsetMicrophoneState = intent.getExtras().getInt("microphone");
                // Counts as plugged only when both the state and microphone extras are nonzero. A
                // headset without a microphone takes the unplugged path, so it is reported as
                // unplugged and the music volume is set to 0.
                headsetPlugged = (headsetPlugState != 0 && headsetMicrophoneState != 0);
                final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // The initial 1 is replaced in every plugged branch and unused when unplugged.
                int deviceVolumeOffset = 1;
                if (headsetPlugged) {
                    // The listener is told about the plug before the volume is adjusted. In the
                    // posted and threaded cases this happens well before the adjustment.
                    BBDeviceController.instance.notifyAudioDevicePlugged();

                    // per-model amount subtracted from the maximum music volume
                    if (Build.MODEL.equalsIgnoreCase("HTC One")) {
                        deviceVolumeOffset = 4;
                    } else if (Build.MODEL.equalsIgnoreCase("HYUNDAI H6")) {
                        deviceVolumeOffset = 3;
                    } else if (Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("mb860") ||
                            Build.MODEL.equalsIgnoreCase("DROID RAZR") || Build.MODEL.equalsIgnoreCase("droid2") ||
                            Build.MODEL.equalsIgnoreCase("GT-P3100") || Build.MODEL.equalsIgnoreCase("GT-P3110") || Build.MODEL.equalsIgnoreCase("GT-P3113") ||
                            Build.MODEL.equalsIgnoreCase("GT-I8250") ||
                            Build.MODEL.equalsIgnoreCase("GT-S5570I") || Build.MODEL.equalsIgnoreCase("ME525+")) {
                        deviceVolumeOffset = 2;
                    } else if (Build.MANUFACTURER.equalsIgnoreCase("motorola") || Build.MODEL.equalsIgnoreCase("Galaxy Nexus") ||
                            Build.MODEL.equalsIgnoreCase("GT-P7510") || Build.MODEL.equalsIgnoreCase("U9500") || Build.MODEL.equalsIgnoreCase("T9200") ||
                            Build.MODEL.equalsIgnoreCase("MT870") ||
                            Build.MODEL.equalsIgnoreCase("GT-I9300") || Build.MODEL.equalsIgnoreCase("GT-I9500") || Build.MODEL.equalsIgnoreCase("GT-I9505") ||
                            Build.MODEL.equalsIgnoreCase("GT-S7568") ||
                            Build.MODEL.equalsIgnoreCase("ZTE N881E") ||
                            Build.MODEL.equalsIgnoreCase("XT1058") ||
                            Build.MODEL.equalsIgnoreCase("HTC One_M8")) {
                        // Branches are tried in order and the first match wins. A motorola phone
                        // whose model is in the offset-2 list keeps 2 and never reaches this
                        // branch.
                        deviceVolumeOffset = 1;
                    } else {
                        // Models not listed get the full maximum volume.
                        deviceVolumeOffset = 0;
                    }

                    // This is a final copy because the anonymous Runnables below cannot capture
                    // deviceVolumeOffset, which is reassigned above.
                    final int offset = deviceVolumeOffset;
                    if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
                        // For this model the volume change is posted to the main looper, so it
                        // runs after onReceive returns. The 50 ms sleep then happens inside that
                        // posted task.
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - offset, 0);
                            }
                        });
                    } else if (Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830") ||
                            Build.MODEL.equalsIgnoreCase("SPH-M950")) {
                        // These three models set the volume on a new thread after 300 ms.
                        // onReceive returns at once and the volume change lands later.
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - offset, 0);
                            }
                        }).start();
                    } else {
                        // All other models sleep 50 ms on the receiver's own thread and set the
                        // volume before onReceive returns.
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The target is the stream maximum minus the per-model offset. For
                        // example, a maximum of 15 with offset 4 gives 11, and an unlisted model
                        // gets the full 15. Flags 0 means no volume UI is shown.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - deviceVolumeOffset, 0);
                    }
                } else {
                    BBDeviceController.instance.notifyAudioDeviceUnplugged();
                    // The same three models that delay on plug also delay the mute by 300 ms on a
                    // background thread.
                    if (Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830") ||
                            Build.MODEL.equalsIgnoreCase("SPH-M950")) {
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                            }
                        }).start();
                    } else {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Sends a text command. AUDIO mode goes straight to the audio controller. Other modes use
     * activeConnection while a session is active. Otherwise the command is wrapped in a 0x90
     * packet and sent through sendCommand.
     */
    public void internalFunction3(String command) {
        Logger.info("[BBDeviceController] [internalFunction3] command : " + "" + command);

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.sendText(command);
        } else {
            if (sessionActive) {
                activeConnection.sendText(command);
            } else {
                if (connectionMode == ConnectionModeInternal.AUDIO &&
                        !((HeadsetPlugReceiver) null).headsetPlugged) {
                    notifyNoAudioDeviceDetected();
                    return;
                }

                // A null or empty command is reported as INPUT_INVALID and nothing is sent.
                if (command != null && !command.equals("")) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The payload is the commandPrefix byte followed by the bytes from
                    // CommandCodec.hexToBytes, so it is always one byte longer than that result.
                    baos.write(commandPrefix);
                    byte[] b = CommandCodec.hexToBytes(command);
                    baos.write(b, 0, b.length);
                    Command cmd = new CommandPacket((byte) 0x90, baos.toByteArray());

                    // A false return from sendCommand is reported as DEVICE_BUSY. The command is
                    // not retried or queued again.
                    if (!sendCommand(cmd)) {
                        notifyError(Error.DEVICE_BUSY, "");
                    }
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                }
            }
        }
    }

    /**
     * Cancels or resets using the same routing as internalFunction3. AUDIO cancels the audio
     * controller, an active session resets activeConnection, and otherwise a 0x08 packet is sent.
     */
    public void internalFunction4() {
        Logger.info("[BBDeviceController] [internalFunction4]");
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.cancel();
        } else {
            if (sessionActive) {
                activeConnection.reset();
            } else {
                if (connectionMode == ConnectionModeInternal.AUDIO &&
                        !((HeadsetPlugReceiver) null).headsetPlugged) {
                    notifyNoAudioDeviceDetected();
                    return;
                }

                // The queue is cleared before the reset packet is sent, so earlier queued commands
                // do not go out after it.
                commandQueue.reset();
                // The flag is set before sendCommand runs, so it is already true by the time the
                // packet is sent.
                isResetPending = true;
                // The payload is only the single commandPrefix byte.
                Command cmd = new CommandPacket((byte) 0x08, new byte[]{commandPrefix});
                // Unlike internalFunction3, a false return here is not reported to the listener.
                sendCommand(cmd);
            }
        }
    }

    /**
     * This and getDetectAudioDevicePlugged always call audioController, whatever the connection
     * mode.
     */
    public void setDetectAudioDevicePlugged(boolean detectDeviceChange) {
        Logger.debug("[BBDeviceController] [setDetectAudioDevicePlugged] detectDeviceChange : " + "" + detectDeviceChange);
        audioController.setDetectPlugged(detectDeviceChange);
    }

    public boolean getDetectAudioDevicePlugged() {
        boolean ret = audioController.isDetectPlugged();
        Logger.debug("[BBDeviceController] [getDetectAudioDevicePlugged] result : " + "" + ret);
        return ret;
    }

    /**
     * Static, so it needs no controller object. Decoding goes through BluetoothManager.TlvDecoder,
     * while encodeTlv uses BleController.encode.
     */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Logger.debug("[BBDeviceController] [decodeTlv] tlv : " + "" + tlv);
        return BluetoothManager.TlvDecoder.decode(tlv);
    }

    public static String encodeTlv(Hashtable<String, String> tlv) {
        Logger.debug("[BBDeviceController] [encodeTlv] data : " + "" + tlv);
        return BleController.encode(tlv);
    }

    public static void setDebugLogEnabled(boolean debugLogEnabled) {
        Logger.debug("[BBDeviceController] [setDebugLogEnabled] isEnabled : " + "" + debugLogEnabled);
        // Passes the static instance, which is null until it is assigned.
        Logger.setEnabled(debugLogEnabled, BBDeviceController.instance);
    }

    public static boolean isDebugLogEnabled() {
        boolean ret = Logger.isEnabled();
        Logger.debug("[BBDeviceController] [isDebugLogEnabled] result : " + "" + ret);
        return ret;
    }

    public enum AmountInputType {
        AMOUNT_ONLY,
        AMOUNT_AND_CASHBACK,
        CASHBACK_ONLY,
    }

    /**
     * audio-related error
     */
    public enum AudioAutoConfigError {
        /**
         * phone not supported for auto config
         */
        PHONE_NOT_SUPPORTED,
        /**
         * audio auto config interrupted
         */
        INTERRUPTED
    }

    public enum BatteryStatus {
        LOW,
        CRITICALLY_LOW
    }

    public enum CardScheme {
        VISA,
        MASTER,
        UNIONPAY
    }

    public enum CheckCardMode {
        SWIPE_OR_INSERT,
        SWIPE,
        INSERT,
        TAP,
        SWIPE_OR_TAP,
        INSERT_OR_TAP,
        SWIPE_OR_INSERT_OR_TAP,
        MANUAL_PAN_ENTRY
    }

    public enum CheckCardResult {
        NO_CARD,
        INSERTED_CARD,
        NOT_ICC,
        BAD_SWIPE,
        MSR,
        MAG_HEAD_FAIL,
        USE_ICC_CARD,
        TAP_CARD_DETECTED,
        MANUAL_PAN_ENTRY
    }

    /**
     * This public mode has a single BLUETOOTH value, while ConnectionModeInternal distinguishes
     * two.
     */
    public enum ConnectionMode {
        NONE,
        AUDIO,
        BLUETOOTH,
        SERIAL,
        USB
    }

    public enum ConnectionState {
        IDLE,
        CONNECTING,
        DISCONNECTING,
        CONNECTED,
    }

    public enum ContactlessStatus {
        NOT_READY,
        IDLE,
        READY_TO_READ,
        PROCESSING,
        CARD_READ_SUCCESS,
        PROCESSING_ERROR_OR_CARD_NOT_REMOVED
    }

    public enum ContactlessStatusTone {
        SUCCESS,
        ALERT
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
        SPACE,
        SLASH_AND_DOT,
        DOT,
        YUAN,
        NEW_SHEKEL
    }

    public enum DisplayText {
        APPROVED,
        CALL_YOUR_BANK,
        DECLINED,
        ENTER_AMOUNT,
        ENTER_PIN,
        INCORRECT_PIN,
        INSERT_CARD,
        NOT_ACCEPTED,
        PIN_OK,
        PLEASE_WAIT,
        REMOVE_CARD,
        USE_MAG_STRIPE,
        TRY_AGAIN,
        REFER_TO_YOUR_PAYMENT_DEVICE,
        TRANSACTION_TERMINATED,
        PROCESSING,
        LAST_PIN_TRY,
        PRESENT_CARD,
        SELECT_ACCOUNT,
        APPROVED_PLEASE_SIGN,
        PRESENT_CARD_AGAIN,
        AUTHORISING,
        INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
        INSERT_OR_SWIPE_CARD,
        MULTIPLE_CARDS_DETECTED,
        TIMEOUT,
        APPLICATION_EXPIRED,
        FINAL_CONFIRM,
        SHOW_THANK_YOU,
        PIN_TRY_LIMIT_EXCEEDED,
        NOT_ICC_CARD,
        CARD_INSERTED,
        CARD_REMOVED
    }

    public enum EmvOption {
        START,
        START_WITH_FORCE_ONLINE
    }

    /**
     * The trailing numbers equal ordinal(). Inserting or reordering constants shifts every value
     * after the change.
     */
    public enum EncryptionKeySource {
        BY_DEVICE_16_BYTES_RANDOM_NUMBER, // 0
        BY_DEVICE_8_BYTES_RANDOM_NUMBER, // 1
        BOTH, // 2
        BY_SERVER_16_BYTES_WORKING_KEY, // 3
        BY_SERVER_8_BYTES_WORKING_KEY, // 4
        STORED_IN_DEVICE_16_BYTES_KEY // 5
    }

    public enum EncryptionKeyUsage {
        TEK,
        TAK,
        TPK
    }

    /**
     * The trailing numbers equal ordinal(). Adding a constant anywhere but the end changes the
     * values that follow.
     */
    public enum EncryptionMethod {
        TDES_ECB, // 0
        TDES_CBC, // 1
        AES_ECB, // 2
        AES_CBC, // 3
        MAC_ANSI_X9_9, // 4
        MAC_ANSI_X9_19, // 5
        MAC_METHOD_1, // 6
        MAC_METHOD_2 // 7
    }

    public enum EncryptionPaddingMethod {
        ZERO_PADDING,
        PKCS7
    }

    /**
     * The listener receives these through onError. DEVICE_BUSY and INPUT_INVALID are the values
     * raised in this class.
     */
    public enum Error {
        UNKNOWN,
        CMD_NOT_AVAILABLE,
        TIMEOUT,
        DEVICE_BUSY,
        INPUT_OUT_OF_RANGE,
        INPUT_INVALID_FORMAT,
        INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED,
        CRC_ERROR,
        COMM_ERROR,
        FAIL_TO_START_BT,
        VOLUME_WARNING_NOT_ACCEPTED,
        FAIL_TO_START_AUDIO,
        INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
        COMM_LINK_UNINITIALIZED,
        @Deprecated
        BTV4_NOT_SUPPORTED,
        FAIL_TO_START_SERIAL,
        USB_DEVICE_NOT_FOUND,
        USB_DEVICE_PERMISSION_DENIED,
        USB_NOT_SUPPORTED,
        CHANNEL_BUFFER_FULL,
        BLUETOOTH_PERMISSION_DENIED,
    }

    public enum NfcDetectCardResult {
        WAITING_FOR_CARD,
        CARD_DETECTED,
        WAITING_CARD_REMOVAL,
        CARD_REMOVED,
        TIMEOUT,
        CARD_NOT_SUPPORTED,
        MULTIPLE_CARD_DETECTED
    }

    public enum PhoneEntryResult {
        ENTERED,
        TIMEOUT,
        CANCEL,
        WRONG_LENGTH,
        BYPASS
    }

    public enum PinEntryResult {
        ENTERED,
        BYPASS,
        CANCEL,
        TIMEOUT,
        WRONG_PIN_LENGTH,
        INCORRECT_PIN
    }

    public enum PinEntrySource {
        PHONE,
        KEYPAD
    }

    public enum PrintResult {
        SUCCESS,
        NO_PAPER_OR_COVER_OPENED,
        WRONG_PRINTER_COMMAND,
        OVERHEAT,
        PRINTER_ERROR,
    }

    public enum ReadNdefRecord {
        READ_1ST,
        READ_NEXT
    }

    public enum SerialDriverStatus {
        OK,
        POS_LIB_ERROR,
        POS_LIB_NOT_FOUND,
        SERIAL_PORT_LIB_ERROR,
        SERIAL_PORT_LIB_NOT_FOUND,
    }

    public enum SessionError {
        FIRMWARE_NOT_SUPPORTED,
        INVALID_SESSION,
        INVALID_VENDOR_TOKEN,
        /**
         * session not initialized
         */
        SESSION_NOT_INITIALIZED,
    }

    public enum TerminalSettingStatus {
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

    public enum TransactionResult {
        APPROVED,
        TERMINATED,
        DECLINED,
        CANCELED_OR_TIMEOUT,
        CAPK_FAIL,
        NOT_ICC,
        SELECT_APP_FAIL,
        DEVICE_ERROR,
        APPLICATION_BLOCKED,
        ICC_CARD_REMOVED,
        CARD_BLOCKED,
        CARD_NOT_SUPPORTED,
        CONDITION_NOT_SATISFIED,
        INVALID_ICC_DATA,
        MISSING_MANDATORY_DATA,
        NO_EMV_APPS,
        CARD_SCHEME_NOT_MATCHED,
        CANCELED,
        TIMEOUT,
    }

    /**
     * The trailing numbers equal ordinal(), so the order of these constants must stay fixed.
     */
    public enum TransactionType {
        GOODS, // 0
        SERVICES, // 1
        CASHBACK, // 2
        INQUIRY, // 3
        TRANSFER, // 4
        PAYMENT, // 5
        REFUND, // 6
        VOID, // 7
        REVERSAL // 8
    }

    public interface BBDeviceControllerListener {
        void onAudioAutoConfigCompleted(boolean isDefaultSettings, String musicVolumeAndMode);

        void onAudioAutoConfigError(AudioAutoConfigError errorState);

        void onAudioAutoConfigProgressUpdate(double percentage);

        void onAudioDevicePlugged();

        void onAudioDeviceUnplugged();

        /**
         * Invoked when a Bluetooth device is connected.
         *
         * @param bluetoothDevice The device having connected.
         */
        void onBTConnected(BluetoothDevice bluetoothDevice);

        /**
         * Invoked when the Bluetooth device is disconnected.
         */
        void onBTDisconnected();

        /**
         * Invoked when the Bluetooth device scan times out.
         */
        void onBTScanTimeout();

        /**
         * Invoked when the list of the found Bluetooth devices is returned by the scan.
         *
         * @param bluetoothDevices The list of the devices found during scan.
         */
        void onBTReturnScanResults(List<BluetoothDevice> bluetoothDevices);

        /**
         * Invoked when the Bluetooth device scan was stopped.
         */
        void onBTScanStopped();

        /**
         * Invoked when a barcode reader is connected.
         */
        void onBarcodeReaderConnected();

        /**
         * Invoked when a barcode reader is disconnected.
         */
        void onBarcodeReaderDisconnected();

        /**
         * Invoked when the battery level is low or critically low.
         *
         * @param status the battery level.
         */
        void onBatteryLow(BatteryStatus status);

        void onDeviceHere(boolean exists);

        /**
         * Invoked on reset of the device.
         */
        void onDeviceReset();

        /**
         * Invoked when a general error occurred.
         *
         * @param errorState the error state.
         * @param errorMessage the error message.
         */
        void onError(Error errorState, String errorMessage);

        void onNoAudioDeviceDetected();

        void onPowerButtonPressed();

        void onPowerDown();

        void onPrintDataCancelled();

        void onPrintDataEnd();

        /**
         * Request display text modes
         *
         * @param textMode the text mode.
         */
        void onRequestDisplayText(DisplayText textMode);

        void onRequestFinalConfirm();

        void onRequestOnlineProcess(String compatibleAppNames);
        void onRequestSetAmount();

        void onRequestSelectApplication(ArrayList<String> arrayList);
        void onRequestDisplayLEDIndicator(ContactlessStatus status);

        void onRequestProduceAudioTone(ContactlessStatusTone tone);

        void onRequestTerminalTime();

        void onReturnAmountConfirmResult(boolean confirm);

        void onReturnApduResult(boolean success, Hashtable<String, Object> apduResponseHash);

        /**
         * Invoked when a barcode is returned by the scan.
         *
         * @param barcode the barcode.
         */
        void onReturnBarcode(String barcode);

        void onReturnBatchData(String tlv);

        void onReturnCAPKDetail(CAPK capkDetail);

        void onReturnCAPKList(List<CAPK> capkList);

        void onReturnCAPKLocation(String s);

        void onReturnCancelCheckCardResult(boolean isSuccess);

        void onReturnEmvCardDataResult(boolean success, String tlv);

        void onReturnEmvCardNumber(boolean success, String cardNumberString);

        void onReturnEnableInputAmountResult(boolean isSuccess);

        void onReturnDisableInputAmountResult(boolean isSuccess);

        void onReturnEmvReport(String emvReport);

        void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

        void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> result);

        void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> result);

        void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> injectSessionKeyResultHash);

        void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> nfcDataExchangeResultHash);

        void onReturnNfcDetectCardResult(NfcDetectCardResult cardResult, Hashtable<String, Object> decodeData);

        void onReturnPowerOnIccResult(boolean isSuccess, String sessionId, String atr, int atrLength);

        void onReturnPowerOffIccResult(boolean isSuccess);

        /**
         * Invoked with the result of the print command.
         *
         * @param printResult the result of the print.
         */
        void onReturnPrintResult(PrintResult printResult);

        void onWaitingReprintOrPrintNext();

        void onReturnReadAIDResult(Hashtable<String, Object> aidListHash);

        void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> gprsSettingHash);

        void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String tlv);

        void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> wifiSettingsHash);

        void onReturnReversalData(String reversalData);

        void onReturnTransactionResult(BBDeviceController.TransactionResult result);

        void onReturnUpdateCAPKResult(boolean isSuccess);

        void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> result);

        void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> result);

        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus settingStatus);

        void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> result);

        void onReturnAmount(Hashtable<String, String> result);

        void onReturnEmvReportList(Hashtable<String, String> resultTable);

        void onReturnPhoneNumber(PhoneEntryResult result, String phoneNumber);

        void onReturnPinEntryResult(PinEntryResult entryResult, Hashtable<String, String> decodeData);

        void onUsbConnected();

        void onUsbDisconnected();

        void onSerialConnected();

        void onSerialDisconnected();

        void onWaitingForCard(CheckCardMode checkCardMode);

        void onRequestClearDisplay();

        void onRequestPrintData(int index, boolean isUtf8);

        void onRequestPinEntry(PinEntrySource pinEntrySource);

        void onRequestDisplayAsterisk(int dispAsteriskLength);

        void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> decodeData);

        void onSessionInitialized();

        void onSessionError(SessionError errorState, String errorMessage);
    }

    /**
     * Unlike the public ConnectionMode, Bluetooth is split into BLUETOOTH_2 and BLUETOOTH_4. The
     * command methods above only tell AUDIO apart from the rest.
     */
    public enum ConnectionModeInternal {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }
}
