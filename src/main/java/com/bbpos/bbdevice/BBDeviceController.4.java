package com.bbpos.bbdevice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bb03z.AudioController;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.BleController;
import java.util.Hashtable;

/**
 * This is a singleton facade over the device connections. Almost all state lives in static fields,
 * so it is shared by every getInstance call and survives releaseBBDeviceController, except for
 * what that method resets. Device events arrive through the protected on* methods and are passed
 * on to the listener.
 */
public class BBDeviceController {
    private static byte[] dataBytes;
    private static byte[] capkBytes;
    private static boolean emvCardNumberRequested;

    protected static BBDeviceController instance;
    protected static BBDeviceControllerListener listener;
    private static ConnectionModeInternal connectionMode;

    /**
     * This handler is bound to the main looper when the class loads. Every listener callback in
     * this class is posted through it, so listener methods run on the main thread rather than on
     * the thread that reported the event.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    protected static BleController activeConnection = null;

    private static AudioController audioController = null;
    private static ControllerListenerBridge audioListener = null;
    private static com.bbpos.bbdevice001.SecondaryAudioController audioController2 = null;
    private static AudioCallback audioCallback = null;

    /**
     * getDeviceInfo uses this flag to choose between the active connection and a raw command
     * packet.
     */
    protected static boolean sessionActive = false;
    private static SessionManager commandQueue;
    private static ConnectionState connectionState = ConnectionState.IDLE;

    private static boolean audioPending = false;
    private static int applicationCount = -1;
    private static boolean amountPending = false;
    private static String amount = "0";
    private static String cashbackAmount = "0";
    private static String currencyCode = "";
    private static TransactionType transactionType = null;
    private static CurrencyCharacter[] currencyCharacters = null;
    private static int chunkIndex = 0;
    /**
     * This byte is sent as the whole payload of the pre-session device-info command.
     */
    protected static byte commandPrefix;
    private static boolean isResetPending = false;
    private static boolean isOtaEnabled = false;

    private String cachedValue = "";
    private String cachedExtra = "";
    private boolean hasCachedValue = false;

    public enum AudioAutoConfigError {
        PHONE_NOT_SUPPORTED,
        INTERRUPTED
    }

    public enum BatteryStatus {
        LOW,
        CRITICALLY_LOW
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

    public enum ConnectionModeInternal {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }

    public enum ConnectionState {
        IDLE,
        CONNECTING,
        DISCONNECTING,
        CONNECTED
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

    public enum NfcDetectCardResult {
        WAITING_FOR_CARD,
        CARD_DETECTED,
        WAITING_CARD_REMOVAL,
        CARD_REMOVED,
        TIMEOUT,
        CARD_NOT_SUPPORTED,
        MULTIPLE_CARD_DETECTED
    }

    public enum PinEntrySource {
        PHONE,
        KEYPAD
    }

    public enum SessionError {
        FIRMWARE_NOT_SUPPORTED,
        INVALID_SESSION,
        INVALID_VENDOR_TOKEN,
        SESSION_NOT_INITIALIZED
    }

    protected final void onRequestPinEntry(final PinEntrySource pinEntrySource) {
        Logger.debug("[BBDeviceController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The static listener is read when this runnable runs, not when it is posted. If
                // getInstance replaces the listener in between, the new listener receives the
                // callback. Callbacks posted from any thread run on the main thread in the order
                // they were posted.
                listener.onRequestPinEntry(pinEntrySource);
            }
        });
    }

    protected final void onRequestOnlineProcess(final String tlv) {
        Logger.debug("[BBDeviceController] [onRequestOnlineProcess] tlv : " + tlv);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestOnlineProcess(tlv);
            }
        });
    }

    protected final void onRequestTerminalTime() {
        Logger.debug("[BBDeviceController] [onRequestTerminalTime]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestTerminalTime();
            }
        });
    }

    protected final void onRequestDisplayText(final DisplayText displayText) {
        Logger.debug("[BBDeviceController] [onRequestDisplayText] displayText : " + displayText);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayText(displayText);
            }
        });
    }

    protected final void onRequestDisplayAsterisk(final int asteriskCount) {
        Logger.debug("[BBDeviceController] [onRequestDisplayAsterisk] numofAsterisk : " + asteriskCount);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayAsterisk(asteriskCount);
            }
        });
    }

    protected final void onRequestDisplayLEDIndicator(final ContactlessStatus contactlessStatus) {
        Logger.debug("[BBDeviceController] [onRequestDisplayLEDIndicator] status : " + contactlessStatus);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayLEDIndicator(contactlessStatus);
            }
        });
    }

    protected final void onRequestProduceAudioTone(final ContactlessStatusTone contactlessStatusTone) {
        Logger.debug("[BBDeviceController] [onRequestProduceAudioTone] tone : " + contactlessStatusTone);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestProduceAudioTone(contactlessStatusTone);
            }
        });
    }

    protected final void onRequestClearDisplay() {
        Logger.debug("[BBDeviceController] [onRequestClearDisplay]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestClearDisplay();
            }
        });
    }

    protected static void onRequestReferProcess(String pan) {
        Logger.debug("[BBDeviceController] [onRequestReferProcess] pan : " + pan);
    }

    protected static void onRequestAdviceProcess(String resultTable) {
        Logger.debug("[BBDeviceController] [onRequestAdviceProcess] resultTable : " + resultTable);
    }

    protected final void onRequestFinalConfirm() {
        Logger.debug("[BBDeviceController] [onRequestFinalConfirm]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFinalConfirm();
            }
        });
    }

    protected static void onRequestVerifyID(String tlv) {
        Logger.debug("[BBDeviceController] [onRequestVerifyID] tlv : " + tlv);
    }

    protected final void onWaitingForCard(final CheckCardMode checkCardMode) {
        Logger.debug("[BBDeviceController] [onWaitingForCard] checkCardMode : " + checkCardMode);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingForCard(checkCardMode);
            }
        });
    }

    protected final void onWaitingReprintOrPrintNext() {
        Logger.debug("[BBDeviceController] [onWaitingReprintOrPrintNext]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingReprintOrPrintNext();
            }
        });
    }

    protected final void onRequestPrintData(final int index, final boolean isReprint) {
        Logger.debug("[BBDeviceController] [onRequestPrintData] index : " + index + ", isReprint : " + isReprint);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPrintData(index, isReprint);
            }
        });
    }

    protected final void onBatteryLow(final BatteryStatus batteryStatus) {
        Logger.debug("[BBDeviceController] [onBatteryLow] batteryStatus : " + batteryStatus);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBatteryLow(batteryStatus);
            }
        });
    }

    protected static void onBTv2DeviceNotFound() {
        Logger.debug("[BBDeviceController] [onBTv2DeviceNotFound]");
    }

    protected final void onNoAudioDeviceDetected() {
        Logger.debug("[BBDeviceController] [onNoAudioDeviceDetected]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAudioDeviceDetected();
            }
        });
    }

    protected final void onDeviceHere(final boolean isConnected) {
        Logger.debug("[BBDeviceController] [onDeviceHere]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                listener.onDeviceHere(isConnected);
            }
        });
    }

    protected final void onAudioDevicePlugged() {
        Logger.debug("[BBDeviceController] [onAudioDevicePlugged]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDevicePlugged();
            }
        });
    }

    protected final void onAudioDeviceUnplugged() {
        Logger.debug("[BBDeviceController] [onAudioDeviceUnplugged]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDeviceUnplugged();
            }
        });
    }

    protected final void onSessionInitialized() {
        Logger.debug("[BBDeviceController] [onSessionInitialized]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionInitialized();
            }
        });

    }

    /**
     * With OTA enabled, each of the four session errors is also reported to the OTA controller as
     * a failure, with a message per error. That post is queued before the listener post below, so
     * on the main thread the OTA controller always sees the error first. The listener is notified
     * whether or not OTA is enabled.
     */
    protected final void onSessionError(final SessionError sessionError, final String errorMessage) {
        Logger.debug("[BBDeviceController] [onSessionError] sessionError : " + sessionError + ", errorMessage : "
                + errorMessage);
        if (isOtaEnabled) {
            if (sessionError == SessionError.SESSION_NOT_INITIALIZED) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every throwable is swallowed here because this runnable runs on the main
                        // looper. Anything that escaped it would propagate out of the looper's
                        // dispatch rather than stay inside this one notification.
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Session not initialized");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (sessionError == SessionError.FIRMWARE_NOT_SUPPORTED) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Fimware not supported");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (sessionError == SessionError.INVALID_SESSION) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid session");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (sessionError == SessionError.INVALID_VENDOR_TOKEN) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid Vendor Token");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionError(sessionError, errorMessage);
            }
        });
    }

    /**
     * This works like onSessionError. With OTA enabled, seven transport and device errors are
     * echoed to the OTA controller ahead of the listener. The checks are separate ifs, but error
     * is a single value, so at most one of them matches. Errors outside those seven reach only the
     * listener.
     */
    protected final void onError(final Error error, final String errorMessage) {
        Logger.debug("[BBDeviceController] [onError] errorState : " + error + ", errorMessage" + errorMessage);
        if (isOtaEnabled) {
            if (error == Error.COMM_ERROR) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Communication error");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (error == Error.CRC_ERROR) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "CRC error");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (error == Error.DEVICE_BUSY) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device busy");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (error == Error.INPUT_INVALID) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Input invalid");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (error == Error.UNKNOWN) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Unknown");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (error == Error.CMD_NOT_AVAILABLE) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (error == Error.TIMEOUT) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
        }

        // These errors mean a connection could not be started, so the state falls back to IDLE.
        // This check runs whether or not OTA is enabled. The state is set synchronously, before
        // the listener post, so code in the listener callback already sees IDLE.
        if (error == Error.USB_DEVICE_NOT_FOUND || error == Error.USB_DEVICE_PERMISSION_DENIED
                || error == Error.USB_NOT_SUPPORTED || error == Error.BLUETOOTH_PERMISSION_DENIED
                || error == Error.BTV4_NOT_SUPPORTED || error == Error.FAIL_TO_START_AUDIO
                || error == Error.FAIL_TO_START_BT || error == Error.FAIL_TO_START_SERIAL) {
            connectionState = ConnectionState.IDLE;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error, errorMessage);
            }
        });
    }

    protected final void onAudioAutoConfigProgressUpdate(final double percentage) {
        Logger.debug("[BBDeviceController] [onAudioAutoConfigProgressUpdate] percentage : " + percentage);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigProgressUpdate(percentage);
            }
        });
    }

    protected final void onAudioAutoConfigCompleted(final boolean isDefaultSettings, final String audioSampleRate) {
        Logger.debug("[BBDeviceController] [onAudioAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings
                + ", autoConfigSettings : " + audioSampleRate);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigCompleted(isDefaultSettings, audioSampleRate);
            }
        });
    }

    protected final void onAudioAutoConfigError(final AudioAutoConfigError autoConfigError) {
        Logger.debug("[BBDeviceController] [onAudioAutoConfigError] autoConfigError : " + autoConfigError);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigError(autoConfigError);
            }
        });
    }

    protected static void onBatchDataDetected() {
        Logger.debug("[BBDeviceController] [onBatchDataDetected]");
    }

    protected static void onOnlineProcessDataDetected() {
        Logger.debug("[BBDeviceController] [onOnlineProcessDataDetected]");
    }

    protected final void onPowerDown() {
        Logger.debug("[BBDeviceController] [onPowerDown]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerDown();
            }
        });
    }

    protected final void onPowerButtonPressed() {
        Logger.debug("[BBDeviceController] [onPowerButtonPressed]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerButtonPressed();
            }
        });
    }

    protected final void onDeviceReset() {
        Logger.debug("[BBDeviceController] [onDeviceReset]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceReset();
            }
        });
    }

    // Disconnects using whichever connection mode is currently active
    protected final void onRequestDisconnect() {
        Logger.debug("[BBDeviceController] [onRequestDisconnect]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The mode is read when this runnable runs on the main thread. Any mode change
                // between the request and that moment decides which transport is stopped. Both
                // Bluetooth versions go through disconnectBT, and NONE falls through with no
                // action.
                if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
                    disconnectBT();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
                    disconnectBT();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
                    stopAudio();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
                    stopSerial();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
                    stopUsb();
                }
            }
        });
    }

    protected static void onReturnKsn(Hashtable<String, String> ksnTable) {
        Logger.debug("[BBDeviceController] [onReturnKsn] ksntable : " + ksnTable);
    }

    protected final void onReturnNfcDataExchangeResult(final boolean isSuccess,
            final Hashtable<String, String> data) {
        Logger.debug("[BBDeviceController] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDataExchangeResult(isSuccess, data);
            }
        });
    }

    protected final void onReturnNfcDetectCardResult(final NfcDetectCardResult nfcDetectCardResult,
            final Hashtable<String, Object> data) {
        Logger.debug("[BBDeviceController] [onReturnNfcDetectCardResult] nfcDetectCardResult : " + nfcDetectCardResult
                + ", data : " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDetectCardResult(nfcDetectCardResult, data);
            }
        });
    }

    protected static void onReversalDataDetected() {
        Logger.debug("[BBDeviceController] [onReversalDataDetected]");
    }

    // PIN entry requested without a source: reported as phone entry
    protected final void onRequestPinEntry() {
        Logger.debug("[BBDeviceController] [onRequestPinEntry]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPinEntry(PinEntrySource.PHONE);
            }
        });
    }

    protected final void onBarcodeReaderConnected() {
        Logger.debug("[BBDeviceController] [onBarcodeReaderConnected]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeReaderConnected();
            }
        });
    }

    protected final void onBarcodeReaderDisconnected() {
        Logger.debug("[BBDeviceController] [onBarcodeReaderDisconnected]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeReaderDisconnected();
            }
        });
    }

    protected final void onReturnBarcode(final String barcode) {
        Logger.debug("[BBDeviceController] [onReturnBarcode] barcode : " + barcode);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnBarcode(barcode);
            }
        });
    }

    // Posts an empty task to the main thread
    protected final void postNoOp() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /*********************************************************************************************************************
     * static BBDeviceController getInstance(Context context,
     * BBDeviceControllerListener listener)
     *
     * Get the static instance of BBDeviceController, creating it on first use.
     *
     * @param context The context of the application.
     * @param listener The listener to be set for this BBDeviceController.
     * @return Returns the static instance of BBDeviceController.
     * @throws IllegalArgumentException if listener is null, or if context is null when no instance exists yet.
     *********************************************************************************************************************/
    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        // The listener is required on every call, but the context is checked only when the
        // instance is first created. Later calls replace the shared listener, so only the most
        // recently passed listener receives callbacks.
        Logger.debug("[BBDeviceController] [getInstance] context : " + context + ", listener : " + listener);

        if (listener == null) {
            throw new IllegalArgumentException("BBDeviceControllerListener cannot be null");
        }

        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }

            instance = new BBDeviceController(context, listener);
        } else {
            BBDeviceController.listener = listener;
        }

        // The bridge and the audio controller are created once and then reused.
        // releaseBBDeviceController nulls both, so the next getInstance call builds them again
        // around the same instance.
        if (audioListener == null) {
            audioListener = new ControllerListenerBridge(instance);
        }

        // audio controller initialization
        if (audioController == null) {
            audioController = AudioController.getInstance(context, audioListener);
        }

        return instance;
    }


    /*********************************************************************************************************************
     * void releaseBBDeviceController()
     * <p>
     * Disconnects any active connection and releases the audio controller.
     *********************************************************************************************************************/
    public void releaseBBDeviceController() {
        // This tears down connections but keeps the singleton and its listener, so getInstance
        // afterwards returns the same object. The active connection is disconnected before the
        // audio controller is dropped.
        Logger.debug("[BBDeviceController] [releaseBBDeviceController]");

        if (activeConnection != null) {
            disconnect();
        }

        if (audioController != null) {
            if (audioController instanceof AudioController) {
                audioController.release();
            } else {
                audioController.stop();
            }

            audioController = null;
        }

        audioListener = null;
        // Once the mode is NONE, a later onRequestDisconnect matches no branch and does nothing,
        // and getDeviceInfo no longer takes the audio path.
        connectionMode = ConnectionModeInternal.NONE;
    }

    /*********************************************************************************************************************
     * void getDeviceInfo()
     * <p>
     * Requests the information of the device over the current connection.
     *********************************************************************************************************************/
    public void getDeviceInfo() {
        // Audio mode goes straight to the audio controller. Other modes use the active connection
        // once a session is active. Before that, the request goes out as a raw command packet.
        Logger.debug("[BBDeviceController] [getDeviceInfo]");
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.getDeviceInfo();
        } else {
            if (sessionActive) {
                activeConnection.getDeviceInfo();
            } else {
                if (connectionMode == ConnectionModeInternal.AUDIO && !((AudioJackState) null).devicePlugged) {
                    onNoAudioDeviceDetected();
                    return;
                }

                // On the pre-session path, the command queue is reset and any pending reset is
                // forgotten before the packet is sent.
                commandQueue.reset();
                isResetPending = false;
                // The packet's only payload byte is commandPrefix, so that field must hold its
                // intended value before this path runs.
                sendCommand((Command) new CommandPacket((byte) 0x08, new byte[] { commandPrefix }));
            }
        }
    }
}
