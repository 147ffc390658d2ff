/*
 * Drives a card reader from an Android app through one static controller, over the audio jack,
 * classic or low energy Bluetooth, serial or USB. Each public command takes one of three routes.
 * In audio mode it calls audioController. With an active session it calls activeConnection.
 * Otherwise it builds a CommandPacket, led by commandPrefix, and sends it through sendCommand to
 * the Bluetooth manager. Device replies return through handleResponse and the notify, on and
 * handle methods, which post listener callbacks to mainHandler. All link and transaction state is
 * static and shared, so getInstance must run before any command, and a link may start only while
 * connectionMode is NONE.
 */
package com.bbpos.bbdevice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import com.bbpos.bb03z.AudioController;
import com.bbpos.bb03z.AudioTypes;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.AudioControllerLite;
import com.bbpos.bbdevice001.BleController;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Built only through getInstance. The private constructor wires the collaborators, and every later
 * getInstance call just swaps the listener. The link, session and transaction fields are static,
 * so a second instance made through the protected constructor would share them all with the first.
 */
public class BBDeviceController {

	/**
	 * The direct packet path in checkCard tells only SWIPE_OR_INSERT, SWIPE and INSERT apart,
	 * through getCheckCardModeMap. Every other mode maps to 0, writes no mode byte and so sends
	 * the same payload as SWIPE_OR_INSERT. The audio and session paths translate the mode through
	 * EnumMappings and TlvUtil instead, and report INPUT_INVALID when those return null.
	 */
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
	 * NONE is the idle state, and the only one from which a scan or connection may start.
	 *
	 * Unlike the public ConnectionMode, Bluetooth is split into BLUETOOTH_2 and BLUETOOTH_4. The
	 * command methods above only tell AUDIO apart from the rest.
	 *
	 * This internal form keeps Bluetooth 2.0 and low energy separate. getConnectionMode merges
	 * both into BLUETOOTH for callers.
	 */
	public enum ConnectionModeInternal {
		NONE, /* no connection mode is established */
		AUDIO, /* audio connection mode via audio jack */
		BLUETOOTH_2, /* bluetooth 2.0 connection mode */
		BLUETOOTH_4, /* bluetooth low energy connection mode */
		SERIAL, /* serial connection mode */
		USB, /* usb connection mode */
	}

	/**
	 * Only USB code moves this state. startUsb sets CONNECTING, notifyUsbConnected sets CONNECTED,
	 * and notifyUsbDisconnected and the link-start errors in notifyError set IDLE. stopUsb reads
	 * it and refuses to stop while the value is CONNECTING.
	 */
	public enum ConnectionState {
		IDLE, /* the connection is in idle state */
		CONNECTING, /* the connection is connecting */
		DISCONNECTING, /* the connection is disconnecting */
		CONNECTED, /* the connection is connected */
	}

	/**
	 * Each value is turned into device bytes through CurrencyTable.characterBytes. setAmount and
	 * the direct enableInputAmount path accept one to three of them. enableInputAmount falls back
	 * to DOLLAR when none are given, and sendTransactionData writes them only while
	 * forceOnlineEnabled is set.
	 */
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

	/**
	 * startEmv accepts this either as the enum or as a string. Null or an empty string means
	 * START, and any string other than the two constant names is INPUT_INVALID. On the direct
	 * packet path, START becomes option byte 0 and START_WITH_FORCE_ONLINE becomes option byte 1,
	 * right after commandPrefix.
	 */
	public enum EmvOption {
		START,
		START_WITH_FORCE_ONLINE
	}

	/**
	 * The trailing numbers are the ordinals. On the direct path, sendTransactionData writes one
	 * type byte per value after the amounts and currency, for example 0x04 for GOODS and 0x14 for
	 * REFUND. For INQUIRY it writes zeros in place of both amounts. setAmount checks amount signs
	 * only for GOODS, SERVICES, TRANSFER, PAYMENT, REFUND and CASHBACK.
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

	/**
	 * handleResponse raises LOW or CRITICALLY_LOW from the reply status, and the audio bridge
	 * raises either through handleBatteryStatus. Both reach the listener through notifyBatteryLow.
	 */
	public enum BatteryStatus {
		LOW,
		CRITICALLY_LOW
	}

	/**
	 * onSessionError reports each value to the listener. When the OTA controller class is present,
	 * it also hands that controller a message of its own for each value. handleResponse raises
	 * INVALID_SESSION for two different reply statuses.
	 */
	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED,
		INVALID_SESSION,
		INVALID_VENDOR_TOKEN,
		/**
		 * session not initialized
		 */
		SESSION_NOT_INITIALIZED,
	}

	/**
	 * notifyCheckCardResultWithData holds INSERTED_CARD and MSR results for 100 ms on the main
	 * thread before the listener sees them. The other results are passed on without that wait.
	 */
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
	 * Results reach the listener through notifyTransactionResult, which hands on only the enum;
	 * the data table it receives does not travel with it.
	 */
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
	 * Only the session path can produce print results, since sendPrintData and startPrint report
	 * CMD_NOT_AVAILABLE in audio mode and when no session is active.
	 */
	public enum PrintResult {
		SUCCESS,
		NO_PAPER_OR_COVER_OPENED,
		WRONG_PRINTER_COMMAND,
		OVERHEAT,
		PRINTER_ERROR,
	}

	public enum PhoneEntryResult {
		ENTERED,
		TIMEOUT,
		CANCEL,
		WRONG_LENGTH,
		BYPASS
	}

	/**
	 * The audio bridge builds these from text through handleStringEvent, which calls valueOf. The
	 * event string must therefore match a constant name exactly; any other text makes valueOf
	 * throw IllegalArgumentException.
	 */
	public enum PinEntryResult {
		ENTERED,
		BYPASS,
		CANCEL,
		TIMEOUT,
		WRONG_PIN_LENGTH,
		INCORRECT_PIN
	}

	/**
	 * updateTerminalSetting and readTerminalSetting raise TLV_INCORRECT when the hex holds no tag,
	 * and TAG_NOT_ALLOWED_TO_ACCESS when the tag lies outside their allow list. From the audio
	 * bridge, handleConfigResult maps true and false to SUCCESS and TAG_NOT_FOUND.
	 * handleSettingChanged maps them to SUCCESS and TLV_INCORRECT.
	 */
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

	/**
	 * Delivered through onReturnNfcDetectCardResult, which the audio bridge reaches through
	 * handleNfcDetectCardResult. startNfcDetection and stopNfcDetection work only in audio mode or
	 * with a session.
	 */
	public enum NfcDetectCardResult {
		WAITING_FOR_CARD,
		CARD_DETECTED,
		WAITING_CARD_REMOVAL,
		CARD_REMOVED,
		TIMEOUT,
		CARD_NOT_SUPPORTED,
		MULTIPLE_CARD_DETECTED
	}

	/**
	 * The no-argument onRequestPinEntry always reports PHONE; only the overload that takes a
	 * source can report KEYPAD.
	 */
	public enum PinEntrySource {
		PHONE,
		KEYPAD
	}

	/**
	 * enableInputAmount writes AMOUNT_ONLY, AMOUNT_AND_CASHBACK and CASHBACK_ONLY as 0x00, 0x01
	 * and 0x02. It does so only when a type is given and compareBytes rates the stored device
	 * buffer at or above the bytes of 0321; otherwise the byte is left out.
	 */
	public enum AmountInputType {
		AMOUNT_ONLY,
		AMOUNT_AND_CASHBACK,
		CASHBACK_ONLY,
	}

	/**
	 * The trailing numbers are the ordinals. In audio mode, encryptDataWithSettings swaps each
	 * value for the audio enum of the same name; with a session, TlvUtil.convertEncryptionMethod
	 * does the conversion.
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
	 * The trailing numbers are the ordinals. Both the audio and the session paths of
	 * encryptDataWithSettings replace this value in the caller's table with their own key-source
	 * type before passing the table on.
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
	 * The public view of ConnectionModeInternal. getConnectionMode folds BLUETOOTH_2 and
	 * BLUETOOTH_4 into BLUETOOTH and reports NONE for a null internal mode.
	 */
	public enum ConnectionMode {
		NONE, /* no connection mode is established */
		AUDIO, /* audio connection mode via audio jack */
		BLUETOOTH, /* bluetooth connection mode */
		SERIAL, /* serial connection mode */
		USB, /* usb connection mode */
	}

	/**
	 * nfcDataExchange converts this value on a copy of the caller's table. In audio mode it
	 * becomes the audio NdefReadMode; with a session it goes through DataHelper.toNdefRecordType.
	 */
	public enum ReadNdefRecord {
		READ_1ST, /* read the first record */
		READ_NEXT, /* read the next record of the last read record */
	}

	/**
	 * Registered by startAudio, and unregistered by stopAudio or by releaseBBDeviceController in
	 * audio mode. On each headset broadcast it tells the listener about the plug change and sets
	 * the music stream volume. A reader plugged in gets close to the maximum; a reader pulled out
	 * gets zero.
	 */
	final class HeadsetPlugReceiver extends BroadcastReceiver {
		/**
		 * True only while the last broadcast reported both a plug and a microphone, so a plain
		 * headphone without a microphone counts as unplugged.
		 */
		private boolean headsetPlugged = false;

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Only headset broadcasts are registered for, but the action is still checked before
			// the extras are read.
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int headsetPlugState = intent.getExtras().getInt("state");
				int headsetMicrophoneState = intent.getExtras().getInt("microphone");
				// Example: state 1 with microphone 0 gives false, which takes the unplug branch
				// below and mutes the music stream.
				headsetPlugged = (headsetPlugState != 0 && headsetMicrophoneState != 0);
				final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// The plug branch overwrites this default from the model table, and the unplug
				// branch never reads it.
				int deviceVolumeOffset = 1;
				if (headsetPlugged) {
					// The listener call is posted to mainHandler, so it runs only after this
					// onReceive returns, after any volume change made inline below.
					BBDeviceController.instance.onAudioDevicePlugged();

					// per-model amount subtracted from the maximum music volume
					if (Build.MODEL.equalsIgnoreCase("HTC One")) {
						// The first matching test wins, so a model listed in an earlier group
						// never reaches a later one. The chosen offset is subtracted from the
						// stream maximum: with a maximum of 15 and an offset of 2, the volume
						// becomes 13. A model matched by no test gets 0 and so runs at full
						// volume.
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
						// The test above this line also matches a whole manufacturer string, not
						// only model names, so any model from that manufacturer not caught earlier
						// gets offset 1.
						deviceVolumeOffset = 1;
					} else {
						deviceVolumeOffset = 0;
					}

					// A final copy is needed because the anonymous Runnables below capture the
					// offset.
					final int offset = deviceVolumeOffset;
					// For this one model the change is posted to mainHandler, so it runs after
					// this receiver returns. The posted task then still sleeps 50 ms on the main
					// thread before it sets the volume.
					if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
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
						// For these three models the change runs on a new thread after a 300 ms
						// sleep. This receiver returns at once, and the volume is set later from
						// outside the main thread.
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
						// Every other model sleeps 50 ms inside onReceive itself, then sets the
						// volume using deviceVolumeOffset directly.
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - deviceVolumeOffset, 0);
					}
				} else {
					// Unplugging mutes the music stream. Most models are muted at once; the same
					// three models that delay the plug-in change are muted from a new thread after
					// 300 ms.
					BBDeviceController.instance.onAudioDeviceUnplugged();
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
	 * Only the direct startEmv path encodes this, turning a cardScheme entry into the DF8318 TLV.
	 * The session path does not copy that key, and the audio path passes it on untouched in the
	 * caller's table.
	 */
	public enum CardScheme {
		VISA,
		MASTER,
		UNIONPAY
	}

	/**
	 * The audio bridge forwards these through handleDisplayText to notifyDisplayTextRequested,
	 * which posts them to the listener unchanged.
	 */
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

	/**
	 * notifyError resets connectionState to IDLE for the link-start failures: the USB errors,
	 * Bluetooth permission, BTV4_NOT_SUPPORTED and the FAIL_TO_START values. When the OTA
	 * controller is present, it also hands seven of these values to that controller as text.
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

	public enum SerialDriverStatus {
		OK,
		POS_LIB_ERROR,
		POS_LIB_NOT_FOUND,
		SERIAL_PORT_LIB_ERROR,
		SERIAL_PORT_LIB_NOT_FOUND,
	}

	/**
	 * Every call the controller makes to these methods comes from a Runnable posted to
	 * mainHandler, and each Runnable reads the static listener field when it runs. A getInstance
	 * call that swaps the listener therefore also redirects callbacks that were posted but have
	 * not yet run.
	 */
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

		/**
		 * Answers isDeviceHere. The audio bridge reaches it through handleCommStatus with its
		 * reachable flag.
		 */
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

		/**
		 * Raised by notifyNoAudioDeviceDetected, which the audio bridge also calls through
		 * handlePeripheralLost.
		 */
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

		/**
		 * Receives whatever string onRequestOnlineProcess(String) is given; the audio bridge
		 * reaches it through handleDataReceived. Answer with sendOnlineProcessResult.
		 */
		void onRequestOnlineProcess(String compatibleAppNames);
		/**
		 * Posted only when the amount could not be sent at once. Answer with setAmount, which
		 * finds amountPending set and sends the amount command straight away instead of waiting
		 * for the device to request it.
		 */
		void onRequestSetAmount();

		/**
		 * Before posting, notifyRequestSelectApplication stores the list size in applicationCount.
		 * Answer with a zero-based selectApplication index below that size, or with
		 * cancelSelectApplication.
		 */
		void onRequestSelectApplication(ArrayList<String> arrayList);
		void onRequestDisplayLEDIndicator(ContactlessStatus status);

		void onRequestProduceAudioTone(ContactlessStatusTone tone);

		/**
		 * Answer with sendTerminalTime; on the direct path the time must be exactly twelve decimal
		 * digits.
		 */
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

		/**
		 * On the direct path, handleResponse reports false when the device answers the cancel
		 * command 0x7e as not available, and true on a normal or battery-low reply. handleCancel
		 * from the audio bridge always reports true.
		 */
		void onReturnCancelCheckCardResult(boolean isSuccess);

		/**
		 * Posted only when the last card-data request came from getEmvCardData. After
		 * getEmvCardNumber, the same device reply is turned into onReturnEmvCardNumber instead.
		 */
		void onReturnEmvCardDataResult(boolean success, String tlv);

		/**
		 * When built from card data, the number is the maskedPAN tag with each F digit shown as X
		 * and the trailing X characters removed. A failure or a missing tag gives false with an
		 * empty string.
		 */
		void onReturnEmvCardNumber(boolean success, String cardNumberString);

		/**
		 * handleResponse picks between this and the disable callback for command 0x5c by
		 * amountInputEnabled. enableInputAmount sets that flag true and disableInputAmount sets it
		 * false, each before sending.
		 */
		void onReturnEnableInputAmountResult(boolean isSuccess);

		void onReturnDisableInputAmountResult(boolean isSuccess);

		void onReturnEmvReport(String emvReport);

		/**
		 * Not posted while isResetPending is set; notifyDeviceInfo then hands the table to the OTA
		 * controller instead.
		 */
		void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

		void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> result);

		void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> result);

		void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> injectSessionKeyResultHash);

		void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> nfcDataExchangeResultHash);

		void onReturnNfcDetectCardResult(NfcDetectCardResult cardResult, Hashtable<String, Object> decodeData);

		/**
		 * The audio bridge fills this through handlePrompt, which passes its four arguments in
		 * order as the flag, the session value, the ATR and the ATR length.
		 */
		void onReturnPowerOnIccResult(boolean isSuccess, String sessionId, String atr, int atrLength);

		/**
		 * handlePowerChanged from the audio bridge reports the negation of its power flag here, so
		 * a power-on event arrives as false.
		 */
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

		/**
		 * decodeData is null when the result came through notifyCheckCardResult, which passes no
		 * table.
		 */
		void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> decodeData);

		/**
		 * Raised through onSessionInitialized, which the audio bridge calls from
		 * handleInitialized.
		 */
		void onSessionInitialized();

		void onSessionError(SessionError errorState, String errorMessage);
	}

	/**
	 * The TLV-encoded CAPK that updateCAPK builds on the direct path. sendUpdateChunk sends it in
	 * 240-byte slices, stepping chunkIndex.
	 */
	private static byte[] capkBytes;
	/**
	 * Chooses what a card-data reply becomes. getEmvCardNumber sets it true on the non-audio
	 * paths, and getEmvCardData sets it false on every path, because both send the same direct
	 * command 44.
	 */
	private static boolean emvCardNumberRequested;
	/**
	 * The hex-decoded data that encryptDataWithSettings sends on the direct path.
	 * sendFirmwareChunk slices it, sharing chunkIndex with the CAPK upload.
	 */
	private static byte[] dataBytes;
	/**
	 * Set once by getInstance. HeadsetPlugReceiver, connect, startAudio and setDebugLogEnabled
	 * read it.
	 */
	protected static BBDeviceController instance;
	/**
	 * Replaced on every getInstance call. Posted callbacks read it when they run, not when they
	 * are posted.
	 */
	protected static BBDeviceControllerListener listener;
	protected static boolean isLogEnabled;
	/**
	 * The context from the first getInstance call. startAudio and stopAudio register and
	 * unregister the headset receiver on it, and the USB, Bluetooth and permission checks read its
	 * package manager.
	 */
	private static Context appContext;
	/**
	 * Reset before most direct commands. A session is started on it before the terminal-setting,
	 * card-data and CAPK commands, and it is cleared before each upload chunk. enqueuePacket feeds
	 * it incoming packets.
	 */
	private static CommandSession commandQueue;
	/**
	 * Carries direct packets in both Bluetooth modes through sendCommand. It also holds the
	 * device, socket, GATT objects and reader that connect hands to a new session.
	 */
	private static BluetoothManager bluetoothManager;
	/**
	 * This field has no initializer, so it reads null until it is first set. The start methods
	 * open a link only when the mode is NONE.
	 *
	 * This stays null until first assigned. A null mode matches no enum branch, so most methods fall
	 * into their final else and return without reporting anything. disconnectBT is the exception: it
	 * reports COMM_LINK_UNINITIALIZED.
	 *
	 * Set to one of the ConnectionModeInternal values. Anything other than AUDIO routes commands
	 * through the session or the packet path.
	 */
	private static ConnectionModeInternal connectionMode;
	protected static final byte[] headerBytes = new byte[] { (byte) 0xCC, 0x6D, 0x61, 0x1D };
	protected static byte[] prefixBytes = new byte[] { 0x43, 0x42, 0x2F, 0x4E, 0x6F, 0x50, 0x61 }; // CB/NoPa
	// ISO 4217 numeric currency code -> number of minor-unit digits
	/**
	 * Maps a 4-character numeric currency code to the number of decimal digits allowed in amounts
	 * for that currency.
	 *
	 * Keys are 4-digit hex currency codes as produced by the left padding in enableInputAmount,
	 * such as "0840", not "840".
	 */
	protected static final Hashtable<String, Integer> currencyExponents = new Hashtable<>();
	protected static boolean handleSwipeDirectWhenDetected = false;
	/**
	 * Bound to the main looper, so every listener callback and connect() setup runs on the UI
	 * thread.
	 *
	 * Runnables posted to one Handler without delay run in posting order. So within one notify
	 * method, the OTA step always runs before the listener callback posted after it.
	 *
	 * This handler is bound to the main looper when the class loads. Every listener callback in
	 * this class is posted through it, so listener methods run on the main thread rather than on
	 * the thread that reported the event.
	 *
	 * The handler is bound to the main looper, so listener callbacks run on the UI thread whatever
	 * thread called the controller.
	 *
	 * Bound to the main looper when the class loads, so posted tasks always run on the main
	 * thread.
	 *
	 * Runnables posted through this handler run on the main thread, whichever thread posts them.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * connect sets this to null at once and assigns the new BleController only when its posted
	 * task runs on the main thread. disconnect releases and clears it. Command methods use it only
	 * while sessionActive is true.
	 */
	protected static BleController activeConnection = null;
	/**
	 * Built by the constructor, and rebuilt on demand by getInstance and startAudio after
	 * releaseBBDeviceController clears it. The audio-config, detect-plug and audio-mode command
	 * methods call it directly.
	 */
	private static AudioController audioController = null;
	/**
	 * The bridge that turns audio reader events into the handle methods at the end of this class.
	 * It is created with the controller and rebuilt once release has cleared it.
	 */
	private static ControllerListenerBridge audioListener = null;
	private static HeadsetPlugReceiver headsetPlugReceiver;
	/**
	 * A separate audio reader used only by the barcode methods, independent of connectionMode.
	 */
	private static AudioControllerLite barcodeReader = null;
	private static AudioCallback audioCallback = null;
	/**
	 * Compared with fixed two-byte thresholds through compareBytes; the result decides which
	 * payload form startEmv and enableInputAmount send. startUsb sets it to an empty array, and an
	 * empty array compares as equal to any threshold, so the threshold-gated forms are chosen
	 * after that.
	 */
	protected static byte[] buffer = null;
	protected static boolean isProtocol3Set = false;
	private static ConnectionState connectionState = ConnectionState.IDLE;
	private static boolean reversalPending = false;
	/**
	 * Stays -1 until the first application list arrives.
	 *
	 * Stays at -1 until set. Until then selectApplication rejects every index.
	 *
	 * The value -1 lies outside any real count, so it stands apart from a count of zero.
	 */
	private static int applicationCount = -1;
	/**
	 * Set by notifyRequestSetAmount when it has to ask the listener. While it is true, setAmount
	 * sends the transaction data at once. sendTransactionData and cancelSetAmount clear it.
	 */
	private static boolean amountPending = false;
	/**
	 * The validated amount as a dot-decimal string, or "0" for zero. It is held from setAmount
	 * until sendTransactionData packs it, and resetTransactionState puts it back to "0".
	 */
	private static String amount = "0";
	private static String cashbackAmount = "0";
	/**
	 * The four-character code that setAmount validated; empty when nothing is pending.
	 */
	private static String currencyCode = "";
	/**
	 * Null means no amount is pending. notifyRequestSetAmount sends the amount at once only when
	 * this is non-null.
	 */
	private static TransactionType transactionType = null;
	/**
	 * Neither resetTransactionState nor cancelSetAmount clears this, so the last array given to
	 * setAmount stays in place for later transactions.
	 */
	private static CurrencyCharacter[] currencyCharacters = null;
	/**
	 * Gates the exponent and currency-character bytes that sendTransactionData appends after the
	 * type byte.
	 */
	protected static boolean forceOnlineEnabled = false;
	/**
	 * Counts the chunks already sent for whichever upload is running. updateCAPK and
	 * encryptDataWithSettings reset it to 0, and the worker thread of each chunk sender raises it
	 * by one as it builds the packet.
	 */
	private static int chunkIndex = 0;
	/**
	 * Set to true by injectSessionKey after the link accepts its command.
	 */
	protected static boolean bluetoothScanning = false;
	/**
	 * Set by internalFunction4 and cleared by getDeviceInfo, each before it sends command 0x08.
	 * notifyDeviceInfo reads it to route the reply to the OTA controller instead of the listener.
	 */
	private static boolean isResetPending = false;
	/**
	 * sendApdu sets this to false when the caller gives apduLength and to true when it does not.
	 */
	protected static boolean autoConnect = false;
	/**
	 * True when the OTA controller class is present at construction; it gates every hand-off to
	 * that controller.
	 */
	private static boolean isOtaEnabled = false;
	/**
	 * Read only by the static initializer, where it helps pick commandPrefix. The listed models
	 * get 2000 or 4000; every other model keeps 7350.
	 */
	private static int maxPacketSize = 7350;
	/**
	 * This byte is sent as the whole payload of the pre-session device-info command.
	 *
	 * The first payload byte of most direct command packets.
	 *
	 * Sent as the first byte of every payload for command 0x86.
	 *
	 * Written as the first byte of every payload built in this class.
	 *
	 * This is the first payload byte of every packet built in this class. It defaults to 0x00.
	 */
	protected static byte commandPrefix = (byte) 0x00;
	/**
	 * Unlike the static state, this is per instance. Only the direct checkCard path sets it.
	 *
	 * This is per instance and null until a card-check mode is chosen, unlike most of the state
	 * here, which is static.
	 */
	protected CheckCardMode checkCardMode = null;
	private String otaFirmwareURL = "";
	private String otaECC256URL = "";
	private boolean ignoreMsrDataFromSimulation = false;
	/**
	 * Cleared whenever a CommandPacket is sent and at the start of handleResponse. Set only when a
	 * reply carries one of the two acknowledgement statuses.
	 */
	protected static boolean debugMode = false;
	/**
	 * Holds the vendor token passed to initSession on the direct path; clearSession empties it.
	 */
	private String deviceId = "";
	/**
	 * Set through setSessionData. Without audio or a session, isSessionInitialized reports true
	 * only while this is non-empty.
	 */
	private String sessionData = "";
	/**
	 * Copied into the audio BleController that connect creates.
	 */
	private boolean cancelRequested = false;
	/**
	 * Set true by the direct enableInputAmount before sending, and false by disableInputAmount.
	 * handleResponse uses it to decide whether a reply to command 0x5c answers enable or disable.
	 */
	protected static boolean amountInputEnabled;
	/**
	 * getDeviceInfo uses this flag to choose between the active connection and a raw command
	 * packet.
	 *
	 * This flag decides whether commands outside audio mode may go to activeConnection.
	 *
	 * While true, non-audio commands bypass packet building and go through activeConnection.
	 */
	protected static boolean sessionActive = false;
	/**
	 * Cleared whenever a CommandPacket goes through sendCommand.
	 */
	private static boolean audioPending = false;
	private String cachedValue = "";
	private String cachedExtra = "";
	private boolean hasCachedValue = false;
	private static int pendingRequestCode = -1;
	private static boolean isRequestPending = false;

	static {
		// check certain conditions for commandPrefix
		boolean isCommandPrefixForProtocol2 = false;
		// Runs once at class load, before any instance exists. It first marks the listed phone
		// models as protocol 2, then picks maxPacketSize, derives commandPrefix from both, and
		// fills currencyExponents. Model names are compared without regard to case, and the first
		// matching branch wins.
		if (Build.MODEL.equalsIgnoreCase("mb860")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("droid2")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("LG-P920")) {
			isCommandPrefixForProtocol2 = true;
		}  else if (Build.MODEL.equalsIgnoreCase("DROIDX")) {
			isCommandPrefixForProtocol2 = true;
		}  else if (Build.MODEL.equalsIgnoreCase("MB525")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("ME722")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("MT870")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("XT800")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("XT882")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("ME600")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("HTC T528w")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("milestone")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("MB855")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("DROID RAZR HD")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("MT680")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("GT-P3110")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("XT702")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("ST25i")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("Q10")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("ME525+")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("MB612")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("XT1058")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("DROID Pro")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("DROID X2")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("Motorola Electrify")) {
			isCommandPrefixForProtocol2 = true;
		} else if (Build.MODEL.equalsIgnoreCase("MT620")) {
			isCommandPrefixForProtocol2 = true;
		}


		// set maxPacketSize
		if (Build.MODEL.equalsIgnoreCase("L39H")) {
			// The first match in this chain wins, so a model listed in more than one group takes
			// the size of its first entry. Names up to the upper-case tests further down are
			// compared whole.
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("C6902")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("C6903")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("C6906")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("GT-I8268")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("vivo S3")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("G17")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("GHONG W100")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A65")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A366t")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A520")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A500")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("XT390")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("VS930 4G")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("GT-S6102")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("SCH-R680")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("MT620")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("Huawei-M835")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("VS840 4G")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("LG-LS840")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("LG-P999")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("SCH-I200")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("SGH-T769")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("HUAWEI T8950")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("YUSUN--W 800")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("ZTE-T U830")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("IM-A850K")) {
			maxPacketSize = 2000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A360")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A690")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A789")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A798T")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo S720")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo S880")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Nexus One")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("HTC One X")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("HTC X920e")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("TOOKY T1982")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("TOOKY T85")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Hyundai H6")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("HUAWEI T8951")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("R801")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("XT800")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("MI-One Plus")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("MI 2")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("MI 2S")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("LG-LS970")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("LG-E975")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("ST25i")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("LT22i")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("K-Touch W619")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("U705T")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("HTC One X+")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("C771")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("ADR6400L")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("VS920 4G")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("LG-E739")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("LG-MS840")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("7260A")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo P700i")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("R811")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("GT-I9082i")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("R821T")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("2013022")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("Lenovo A750")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("H30-T00")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("HTC S720t")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("GT-I9082")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("S36h")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("SM-N9009")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.equalsIgnoreCase("SM-N9005")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300")) {
			// This branch and the ones after it upper-case the model with Locale.ENGLISH, so the
			// conversion does not depend on the phone's language. They match with contains, so a
			// model string that holds the listed code plus a suffix also matches.
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510")) {
			maxPacketSize = 4000;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905")) {
			maxPacketSize = 4000;
		}


		// set commandPrefix
		if (isCommandPrefixForProtocol2) {
			// Two facts pick the prefix from this table. On the protocol-2 list, sizes 2000, 4000
			// and any other size give 0x03, 0x01 and 0x11; off the list they give 0x02, 0x00 and
			// 0x10. A model on neither list keeps 7350 and ends with 0x10, the value that then
			// leads most direct command payloads.
			if (maxPacketSize == 2000) {
				commandPrefix = (byte) 0x03;
			} else if (maxPacketSize == 4000) {
				commandPrefix = (byte) 0x01;
			} else {
				commandPrefix = (byte) 0x11;
			}
		} else {
			if (maxPacketSize == 2000) {
				commandPrefix = (byte) 0x02;
			} else if (maxPacketSize == 4000) {
				commandPrefix = (byte) 0x00;
			} else {
				commandPrefix = (byte) 0x10;
			}
		}

		// Keys are four-digit zero-padded codes, and values are minor-unit digit counts, grouped
		// here as 0, then 2, then 3. setAmount and the direct enableInputAmount path reject a code
		// missing from this table with INPUT_INVALID; sendTransactionData falls back to 2 for it.
		currencyExponents.put("0108", 0);
		currencyExponents.put("0152", 0);
		currencyExponents.put("0174", 0);
		currencyExponents.put("0218", 0);
		currencyExponents.put("0262", 0);
		currencyExponents.put("0324", 0);
		currencyExponents.put("0352", 0);
		currencyExponents.put("0392", 0);
		currencyExponents.put("0410", 0);
		currencyExponents.put("0548", 0);
		currencyExponents.put("0600", 0);
		currencyExponents.put("0646", 0);
		currencyExponents.put("0704", 0);
		currencyExponents.put("0800", 0);
		currencyExponents.put("0940", 0);
		currencyExponents.put("0950", 0);
		currencyExponents.put("0952", 0);
		currencyExponents.put("0953", 0);
		currencyExponents.put("0974", 0);
		currencyExponents.put("0990", 0);
		currencyExponents.put("0008", 2);
		currencyExponents.put("0012", 2);
		currencyExponents.put("0032", 2);
		currencyExponents.put("0036", 2);
		currencyExponents.put("0044", 2);
		currencyExponents.put("0050", 2);
		currencyExponents.put("0051", 2);
		currencyExponents.put("0052", 2);
		currencyExponents.put("0060", 2);
		currencyExponents.put("0064", 2);
		currencyExponents.put("0068", 2);
		currencyExponents.put("0072", 2);
		currencyExponents.put("0084", 2);
		currencyExponents.put("0090", 2);
		currencyExponents.put("0096", 2);
		currencyExponents.put("0104", 2);
		currencyExponents.put("0116", 2);
		currencyExponents.put("0124", 2);
		currencyExponents.put("0132", 2);
		currencyExponents.put("0136", 2);
		currencyExponents.put("0144", 2);
		currencyExponents.put("0156", 2);
		currencyExponents.put("0170", 2);
		currencyExponents.put("0188", 2);
		currencyExponents.put("0191", 2);
		currencyExponents.put("0192", 2);
		currencyExponents.put("0203", 2);
		currencyExponents.put("0208", 2);
		currencyExponents.put("0214", 2);
		currencyExponents.put("0222", 2);
		currencyExponents.put("0230", 2);
		currencyExponents.put("0232", 2);
		currencyExponents.put("0238", 2);
		currencyExponents.put("0242", 2);
		currencyExponents.put("0270", 2);
		currencyExponents.put("0292", 2);
		currencyExponents.put("0320", 2);
		currencyExponents.put("0328", 2);
		currencyExponents.put("0332", 2);
		currencyExponents.put("0340", 2);
		currencyExponents.put("0344", 2);
		currencyExponents.put("0348", 2);
		currencyExponents.put("0356", 2);
		currencyExponents.put("0360", 2);
		currencyExponents.put("0364", 2);
		currencyExponents.put("0376", 2);
		currencyExponents.put("0388", 2);
		currencyExponents.put("0398", 2);
		currencyExponents.put("0404", 2);
		currencyExponents.put("0408", 2);
		currencyExponents.put("0417", 2);
		currencyExponents.put("0418", 2);
		currencyExponents.put("0422", 2);
		currencyExponents.put("0426", 2);
		currencyExponents.put("0428", 2);
		currencyExponents.put("0430", 2);
		currencyExponents.put("0440", 2);
		currencyExponents.put("0446", 2);
		currencyExponents.put("0454", 2);
		currencyExponents.put("0458", 2);
		currencyExponents.put("0462", 2);
		currencyExponents.put("0478", 2);
		currencyExponents.put("0480", 2);
		currencyExponents.put("0484", 2);
		currencyExponents.put("0496", 2);
		currencyExponents.put("0498", 2);
		currencyExponents.put("0504", 2);
		currencyExponents.put("0516", 2);
		currencyExponents.put("0524", 2);
		currencyExponents.put("0532", 2);
		currencyExponents.put("0533", 2);
		currencyExponents.put("0554", 2);
		currencyExponents.put("0558", 2);
		currencyExponents.put("0566", 2);
		currencyExponents.put("0578", 2);
		currencyExponents.put("0586", 2);
		currencyExponents.put("0590", 2);
		currencyExponents.put("0598", 2);
		currencyExponents.put("0604", 2);
		currencyExponents.put("0608", 2);
		currencyExponents.put("0634", 2);
		currencyExponents.put("0643", 2);
		currencyExponents.put("0654", 2);
		currencyExponents.put("0678", 2);
		currencyExponents.put("0682", 2);
		currencyExponents.put("0690", 2);
		currencyExponents.put("0694", 2);
		currencyExponents.put("0702", 2);
		currencyExponents.put("0706", 2);
		currencyExponents.put("0710", 2);
		currencyExponents.put("0728", 2);
		currencyExponents.put("0748", 2);
		currencyExponents.put("0752", 2);
		currencyExponents.put("0756", 2);
		currencyExponents.put("0760", 2);
		currencyExponents.put("0764", 2);
		currencyExponents.put("0776", 2);
		currencyExponents.put("0780", 2);
		currencyExponents.put("0784", 2);
		currencyExponents.put("0807", 2);
		currencyExponents.put("0818", 2);
		currencyExponents.put("0826", 2);
		currencyExponents.put("0834", 2);
		currencyExponents.put("0840", 2);
		currencyExponents.put("0858", 2);
		currencyExponents.put("0860", 2);
		currencyExponents.put("0882", 2);
		currencyExponents.put("0886", 2);
		currencyExponents.put("0901", 2);
		currencyExponents.put("0931", 2);
		currencyExponents.put("0932", 2);
		currencyExponents.put("0934", 2);
		currencyExponents.put("0936", 2);
		currencyExponents.put("0937", 2);
		currencyExponents.put("0938", 2);
		currencyExponents.put("0941", 2);
		currencyExponents.put("0943", 2);
		currencyExponents.put("0944", 2);
		currencyExponents.put("0946", 2);
		currencyExponents.put("0947", 2);
		currencyExponents.put("0948", 2);
		currencyExponents.put("0949", 2);
		currencyExponents.put("0951", 2);
		currencyExponents.put("0967", 2);
		currencyExponents.put("0968", 2);
		currencyExponents.put("0969", 2);
		currencyExponents.put("0970", 2);
		currencyExponents.put("0971", 2);
		currencyExponents.put("0972", 2);
		currencyExponents.put("0973", 2);
		currencyExponents.put("0975", 2);
		currencyExponents.put("0976", 2);
		currencyExponents.put("0977", 2);
		currencyExponents.put("0978", 2);
		currencyExponents.put("0979", 2);
		currencyExponents.put("0980", 2);
		currencyExponents.put("0981", 2);
		currencyExponents.put("0984", 2);
		currencyExponents.put("0985", 2);
		currencyExponents.put("0986", 2);
		currencyExponents.put("0997", 2);
		currencyExponents.put("0998", 2);
		currencyExponents.put("0933", 2);
		currencyExponents.put("0048", 3);
		currencyExponents.put("0368", 3);
		currencyExponents.put("0400", 3);
		currencyExponents.put("0414", 3);
		currencyExponents.put("0434", 3);
		currencyExponents.put("0512", 3);
		currencyExponents.put("0788", 3);
	}

	/**
	 * Wires the controller once. It stores the static listener and context, resets the transaction
	 * fields, and builds the command session, Bluetooth manager, audio bridge, audio controller
	 * and barcode reader, each around this instance. connectionMode becomes NONE only after every
	 * collaborator exists, so the start methods can run as soon as getInstance returns.
	 */
	private BBDeviceController(Context context, BBDeviceControllerListener wisePadControllerListener) {
		Logger.debug("[BBDeviceController] [BBDeviceController]");
		appContext = context;
		listener = wisePadControllerListener;
		Logger.init();
		ControllerRegistry.controller = this;
		resetTransactionState();
		commandQueue = new CommandSession(this);
		bluetoothManager = new BluetoothManager(context, this);
		audioListener = new ControllerListenerBridge(this);
		audioController = AudioController.getInstance(context, audioListener);
		audioCallback = new AudioCallback(this);
		barcodeReader = new AudioControllerLite(context, audioCallback);
		headsetPlugReceiver = new HeadsetPlugReceiver();
		connectionMode = ConnectionModeInternal.NONE;
		// OTA support depends on whether the OTA controller class is bundled
		isOtaEnabled = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");
	}

	/**
	 * For a subclass; it sets up nothing, so getInstance stays the way to a working controller.
	 */
	protected BBDeviceController() {
	}

	/**
	 * Class.forName also initializes the class when it loads it. Only ClassNotFoundException is
	 * caught here, so any other failure while loading propagates to the caller.
	 */
	private static boolean isClassAvailable(String className) {
		boolean available = false;
		try {
			Class.forName(className);
			available = true;
		} catch (ClassNotFoundException e) {}
		return available;
	}

	/**
	 * Replaces activeConnection with a fresh BleController that matches connectionMode and starts
	 * it on that mode's transport. The work is posted to mainHandler, so the mode is read again
	 * when the task runs, and the caller returns before the session exists. startSerial and
	 * startUsb call this right after setting their mode.
	 */
	protected final void connect() {
		activeConnection = null;
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// Lowered at once on the caller's thread, ahead of the posted task that calls
			// stopReader and hands the connected socket to the new session.
			bluetoothManager.readerActive = false;
		}

		// Posting keeps BleController creation and start on the main thread, whichever thread
		// called connect.
		mainHandler.post(new Runnable() {
			@SuppressLint("NewApi")
			public final void run() {
				if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
					activeConnection = new BleController(appContext, new ControllerCallbackForwarder(instance));
					bluetoothManager.stopReader();
					activeConnection.startBluetooth2(BluetoothManager.connectedDevice, BluetoothManager.connectedSocket);
					sessionActive = true;
				} else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
					activeConnection = new BleController(appContext, new ControllerCallbackForwarder(instance));
					PipedInputStream pipedInputStream = bluetoothManager.getInputStream();
					// The low energy session starts only when the Bluetooth manager has an input
					// stream. Without one, activeConnection is set but never started and
					// sessionActive is left unchanged, so commands keep taking the packet path.
					if (pipedInputStream != null) {
						activeConnection.startBluetooth4(bluetoothManager.gatt, bluetoothManager.writeCharacteristic, pipedInputStream, BluetoothManager.characteristicUuid);
						sessionActive = true;
					}
				} else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
					sessionActive = true;
					activeConnection = new BleController(appContext, new ControllerCallbackForwarder(instance));
					activeConnection.startSerial();
				} else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
					sessionActive = true;
					activeConnection = new BleController(appContext, new ControllerCallbackForwarder(instance));
					activeConnection.startUsb();
				} else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
					sessionActive = true;
					activeConnection = new BleController(appContext, new ControllerCallbackForwarder(instance));
					activeConnection.startAudio();
					// Only the audio session receives the per-instance cancelRequested flag.
					activeConnection
							.setCancelRequested(cancelRequested);
				}
			}
		});
	}

	/**
	 * Stops the transport that matches the connection's own type, then releases it and clears the
	 * field; with no active connection it does nothing. It leaves connectionMode and sessionActive
	 * as they are, so callers that need those changed must change them themselves.
	 */
	protected static void disconnect() {
		if (activeConnection != null) {
			if (activeConnection.getConnectionType() == BleController.ConnectionType.AUDIO) {
				activeConnection.stopAudio();
			} else if (activeConnection.getConnectionType() == BleController.ConnectionType.USB) {
				activeConnection.stopUsb();
			} else if (activeConnection.getConnectionType() == BleController.ConnectionType.BLUETOOTH_2) {
				activeConnection.stopBluetooth2();
			} else if (activeConnection.getConnectionType() == BleController.ConnectionType.BLUETOOTH_4) {
				activeConnection.stopBluetooth4();
			} else if (activeConnection.getConnectionType() == BleController.ConnectionType.SERIAL) {
				activeConnection.stopSerial();
			}
			activeConnection.release();
			activeConnection = null;
		}
	}

	/**
	 * Called on every connect and disconnect notice, and by resetSession when no session is
	 * active. Each new link therefore starts with no vendor token, no session data and packet
	 * sessions switched off.
	 */
	private void clearSession() {
		deviceId = "";
		sessionData = "";
		CommandPacket.sessionEnabled = false;
		CommandPacket.sessionKey = null;
	}

	protected final String getDeviceId() {
		return deviceId;
	}

	protected final String getSessionData() {
		return sessionData;
	}

	/**
	 * Storing session data also turns on CommandPacket session use, with the key decoded from the
	 * same string. clearSession turns both off again.
	 */
	protected final void setSessionData(String data) {
		sessionData = data;
		CommandPacket.sessionEnabled = true;
		CommandPacket.sessionKey = BluetoothManager.TlvDecoder.decode(sessionData);
	}

	/**
	 * Writes the shared mode with no checks, unlike the start methods, which move only from NONE.
	 */
	protected static void setConnectionMode(ConnectionModeInternal connectionMode) {
		BBDeviceController.connectionMode = connectionMode;
	}

	/**
	 * Returns the same field as getConnectionModeInternal.
	 */
	protected static ConnectionModeInternal getConnectionMode2() {
		return connectionMode;
	}

	/**
	 * Hands a command to the current link and returns whether it was accepted; callers report
	 * DEVICE_BUSY when this returns false. In the Bluetooth modes the answer comes from
	 * bluetoothManager. For SERIAL, USB, NONE or a null mode, the link error is reported here
	 * instead.
	 */
	protected final boolean sendCommand(Command command) {
		if (command instanceof CommandPacket) {
			// Each CommandPacket clears audioPending and debugMode before it goes out, so a flag
			// left from an earlier reply does not carry over.
			audioPending = false;
			debugMode = false;
		}
		boolean accepted;
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			accepted = ((AudioChannel) null).sendCommand(command);
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			accepted = bluetoothManager.sendCommand(command);
		} else {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
			// Returning true after this error means callers, which add DEVICE_BUSY only on false,
			// report just the link error.
			accepted = true;
		}
		return accepted;
	}

	/**
	 * Wraps an identifier in a PacketVariant with status byte 0 and sends it through sendCommand;
	 * the accepted flag is dropped.
	 */
	protected final void sendSimpleCommand(byte identifier) {
		sendCommand(new PacketVariant(identifier, (byte) 0));
	}

	/**
	 * Same as sendSimpleCommand, but with status byte 0xf2. Widened to int, the byte 0xf2 is
	 * 0xfffffff2, one of the two values handleResponse treats as an acknowledgement.
	 */
	protected final void sendAckCommand(byte identifier) {
		sendCommand(new PacketVariant(identifier, (byte) 0xf2));
	}

	/**
	 * Dispatches one reply by its status. The constants compare as sign-extended bytes, so
	 * 0xfffffff3 is the byte 0xf3. Acknowledgements and the ignored status leave the pending
	 * command open; every other status completes it on the link. The success, battery-low and
	 * not-available paths also answer cancel-check-card, input-amount and CAPK-upload replies.
	 */
	protected final void handleResponse(PacketVariant packetVariant) {
		// Cleared first, so that only the two acknowledgement statuses leave it set.
		debugMode = false;
		if (packetVariant.getStatus() == 0xfffffff0 || packetVariant.getStatus() == 0xfffffff2)
		{
			debugMode = true;
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				packetVariant.getCommandId();

				((AudioChannel) null).onAcknowledged();
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				// An acknowledgement only tells the Bluetooth manager the command arrived; the
				// pending command stays open for its real reply.
				bluetoothManager.onAcknowledged();
			}
		} else if (packetVariant.getStatus() == 0xfffffff1) // CMD_NOT_AVAILABLE
		{
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				if (((AudioChannel) null).getPendingCommandId() == packetVariant.getCommandId()) {
					if (packetVariant.getCommandId() == 0x7e) {
						notifyCancelCheckCardResult(false);
					} else if (packetVariant.getCommandId() == 0x5c) {
						if (amountInputEnabled) {
							notifyEnableInputAmountResult(false);
						} else {
							notifyDisableInputAmountResult(false);
						}
					} else {
						notifyError(Error.CMD_NOT_AVAILABLE, "");
					}

					((AudioChannel) null).completeCommand(packetVariant);
				}
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				// A not-available reply counts only when its id matches the command the link is
				// waiting on. A reply for an earlier command is dropped with no callback and no
				// completion.
				if (bluetoothManager.getPendingCommandId() == packetVariant.getCommandId()) {
					if (packetVariant.getCommandId() == 0x7e) {
						notifyCancelCheckCardResult(false);
					} else if (packetVariant.getCommandId() == 0x5c) {
						if (amountInputEnabled) {
							notifyEnableInputAmountResult(false);
						} else {
							notifyDisableInputAmountResult(false);
						}
					} else if (packetVariant.getCommandId() == 0x50) {
						// Command 0x50 is the id initSession sends. When the device answers it as
						// not available, the link is reported as connected for the current
						// Bluetooth mode rather than as an error, and no session is set up.
						if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
							notifyBt2Connected(BluetoothManager.connectedDevice);
						} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
							notifyBt4Connected(BluetoothManager.connectedDevice);
						}
					} else {
						notifyError(Error.CMD_NOT_AVAILABLE, "");
					}
					bluetoothManager.completeCommand(packetVariant);
				}
			}
		} else if (packetVariant.getStatus() == 0xfffffff3) // TIMEOUT
		{
			// A timeout is reported and the pending command completed, with none of the
			// per-command callbacks such as the cancel or input-amount results.
			notifyError(Error.TIMEOUT, "");

			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).completeCommand(packetVariant);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.completeCommand(packetVariant);
			}
		} else if (packetVariant.getStatus() == 0xfffffff4)
		{
			// this status is ignored
		} else if (packetVariant.getStatus() == 0xfffffff5) // BATTERY_LOW
		{
			// A battery-low reply still carries the command's result, so it is handled like
			// success. The cancel and input-amount callbacks report true, a CAPK upload sends its
			// next chunk, and only then is the battery warning posted.
			if (packetVariant.getCommandId() == 0x7e) {
				notifyCancelCheckCardResult(true);
			} else if (packetVariant.getCommandId() == 0x5c) {
				if (amountInputEnabled) {
					notifyEnableInputAmountResult(true);
				} else {
					notifyDisableInputAmountResult(true);
				}
			} else if (packetVariant.getCommandId() == 0x68) {
				sendUpdateChunk();
			}
			notifyBatteryLow(BatteryStatus.LOW);

			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).completeCommand(packetVariant);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.completeCommand(packetVariant);
			}
		} else if (packetVariant.getStatus() == 0xfffffff6) // BATTERY_CRITICALLY_LOW
		{
			// Critically low differs from low: only the warning is sent. A pending cancel or
			// input-amount call gets no result, and a CAPK upload stops after this chunk.
			notifyBatteryLow(BatteryStatus.CRITICALLY_LOW);

			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).completeCommand(packetVariant);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.completeCommand(packetVariant);
			}
		} else if (packetVariant.getStatus() == 0xfffffff7) // DEVICE_BUSY
		{
			// Busy is reported as a general error, and the command is completed so the link can
			// take the next one.
			notifyError(Error.DEVICE_BUSY, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).completeCommand(packetVariant);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.completeCommand(packetVariant);
			}
		} else if (packetVariant.getStatus() == 0xfffffff8) // INVALID_SESSION
		{
			// This status and the next are both reported as INVALID_SESSION, which also reaches
			// the OTA controller when that controller is present.
			onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).completeCommand(packetVariant);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.completeCommand(packetVariant);
			}
		} else if (packetVariant.getStatus() == 0xfffffff9) // INVALID_SESSION
		{
			onSessionError(SessionError.INVALID_SESSION, "");

			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).completeCommand(packetVariant);

			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.completeCommand(packetVariant);
			}
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).completeCommand(packetVariant);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				// On a normal reply the command is completed before the per-command callbacks. The
				// thread that sendUpdateChunk starts for the next CAPK chunk is therefore created
				// only after the link has released the previous command.
				bluetoothManager.completeCommand(packetVariant);
			}

			if (packetVariant.getCommandId() == 0x7e) {
				notifyCancelCheckCardResult(true);
			} else if (packetVariant.getCommandId() == 0x5c) {
				if (amountInputEnabled) {
					notifyEnableInputAmountResult(true);
				} else {
					notifyDisableInputAmountResult(true);
				}
			} else if (packetVariant.getCommandId() == 0x68) {
				// Each accepted 0x68 reply triggers the next upload chunk. Once chunkIndex has
				// passed the end, sendUpdateChunk sends nothing, and the upload ends without a
				// callback here.
				sendUpdateChunk();
			}
		}
	}

	/**
	 * Clears only the four amount fields; amountPending and currencyCharacters are left untouched.
	 */
	protected static void resetTransactionState() {
		amount = "0";
		cashbackAmount = "0";
		transactionType = null;
		currencyCode = "";
	}

	/**
	 * Packs the pending amount, cashback, currency and type into one 0x04 command, then clears
	 * them, so each set of values is sent once. The exponent defaults to 2 when the currency code
	 * is not in currencyExponents.
	 */
	private void sendTransactionData() {
		// The shared fields are read once into locals at the start, and the packet is built from
		// these copies; the shared fields are reset at the end.
		String amount2 = amount;
		String cashbackAmount2 = cashbackAmount;
		String currencyCode2 = currencyCode;
		TransactionType transactionType2 = transactionType;

		// The exponent also shrinks the integer field, since the two parts together always make 12
		// digits.
		int exponent = 2;
		if (currencyExponents.containsKey(currencyCode2)) {
			exponent = currencyExponents.get(currencyCode2);
		}

		String amount2Exp = "";
		// The amount is split at the first dot into an integer part and a fraction part. With no
		// dot the fraction starts empty and is filled with zeros below.
		int decimalPoint = amount2.indexOf(".");
		if (decimalPoint == -1) {
			amount2Exp = "";
		} else {
			amount2Exp = amount2.substring(decimalPoint + 1);
			amount2 = amount2.substring(0, decimalPoint);
		}
		StringBuilder amount2Builder = new StringBuilder(amount2);
		// Worked example with exponent 2: "12.5" splits into "12" and "5". The integer is padded
		// on the left to "0000000012" and the fraction on the right to "50", giving
		// "000000001250", which hexToBytes turns into six bytes. With exponent 0, "100" becomes
		// "000000000100".
		while (amount2Builder.length() < (12 - exponent)) {
			amount2Builder.insert(0, "0");
		}
		// The fraction is padded but never cut. On the direct path, setAmount's pattern already
		// limits it to at most exponent digits after the dot.
		while (amount2Exp.length() < exponent) {
			amount2Exp = new StringBuilder(amount2Exp).append("0").toString();
		}
		byte[] amount2Bytes = CommandCodec.hexToBytes(amount2Builder.toString() + amount2Exp);

		String cashbackAmount2Exp = "";
		decimalPoint = cashbackAmount2.indexOf(".");
		if (decimalPoint == -1) {
			cashbackAmount2Exp = "";
		} else {
			cashbackAmount2Exp = cashbackAmount2.substring(decimalPoint + 1);
			cashbackAmount2 = cashbackAmount2.substring(0, decimalPoint);
		}
		StringBuilder cashbackAmount2Builder = new StringBuilder(cashbackAmount2);
		while (cashbackAmount2Builder.length() < (12 - exponent)) {
			cashbackAmount2Builder.insert(0, "0");
		}
		while (cashbackAmount2Exp.length() < exponent) {
			cashbackAmount2Exp = new StringBuilder(cashbackAmount2Exp).append("0").toString();
		}
		byte[] cashbackAmount2Bytes = CommandCodec.hexToBytes(cashbackAmount2Builder.toString() + cashbackAmount2Exp);

		ByteArrayOutputStream tagStream = new ByteArrayOutputStream();

		// The currency code is the four-character string that setAmount padded, so it decodes to
		// two bytes.
		byte[] currencyCodeBytes = CommandCodec.hexToBytes(currencyCode2);

		// Every type writes six amount bytes, six cashback bytes, two currency bytes and one type
		// byte, fifteen in all. A null type writes none of them. setAmount rejects a null type,
		// and notifyRequestSetAmount calls here only with a type set.
		if (transactionType2 == TransactionType.GOODS) // GOODS
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x04);
		} else if (transactionType2 == TransactionType.SERVICES) // SERVICES
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x08);
		} else if (transactionType2 == TransactionType.CASHBACK) // CASHBACK
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x02);
		} else if (transactionType2 == TransactionType.INQUIRY) // INQUIRY
		{
			// An inquiry carries no amount, so both amount fields go out as six zero bytes,
			// whatever setAmount stored.
			tagStream.write(new byte[6], 0, 6);
			tagStream.write(new byte[6], 0, 6);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x06);
		} else if (transactionType2 == TransactionType.TRANSFER) // TRANSFER
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x10);
		} else if (transactionType2 == TransactionType.PAYMENT) // PAYMENT
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x12);
		} else if (transactionType2 == TransactionType.REFUND) // REFUND
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x14);
		} else if (transactionType2 == TransactionType.VOID) // VOID
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x5a);
		} else if (transactionType2 == TransactionType.REVERSAL) // REVERSAL
		{
			tagStream.write(amount2Bytes, 0, amount2Bytes.length);
			tagStream.write(cashbackAmount2Bytes, 0, cashbackAmount2Bytes.length);
			tagStream.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			tagStream.write((byte) 0x5b);
		}

		// Force-online transactions append, after the type byte, the exponent byte, the character
		// count and the bytes of each character from CurrencyTable.
		if (forceOnlineEnabled && currencyCharacters != null) {
			tagStream.write((byte) exponent);
			tagStream.write((byte) currencyCharacters.length);
			for (int i = 0; i < currencyCharacters.length; i++) {
				byte[] byteArray = CurrencyTable.characterBytes.get(currencyCharacters[i]);
				tagStream.write(byteArray, 0, byteArray.length);
			}
		}

		// Sent as command 0x04; cancelSetAmount uses the same id with the single byte 0xf4. The
		// accepted flag is not checked here.
		CommandPacket commandPacket = new CommandPacket((byte) 0x04, tagStream.toByteArray());
		sendCommand(commandPacket);

		// Cleared after sending. resetTransactionState also sets transactionType to null, so the
		// next device request for an amount asks the listener again instead of resending these
		// values.
		amountPending = false;

		resetTransactionState();
	}

	/**
	 * Sends the next slice of dataBytes as command 0x42 from a new thread. Slices are 240 bytes,
	 * or 80 on Bluetooth low energy. Each payload is commandPrefix, the total slice count, the
	 * one-based slice number and the data. Worked example for 500 bytes at 240: chunkIndex 0, 1
	 * and 2 give slices of 240, 240 and 20 bytes, each headed by a count of 3. At chunkIndex 3 the
	 * length is negative and nothing is sent.
	 */
	protected final void sendFirmwareChunk() {
		int firmwareChunkSize = 240;
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			firmwareChunkSize = 80;
		}

		int dataLength = firmwareChunkSize;
		if ((chunkIndex * firmwareChunkSize + dataLength) > dataBytes.length) {
			dataLength = dataBytes.length - chunkIndex * firmwareChunkSize;
		}

		final int chunkSize = firmwareChunkSize;

		if (dataLength > 0) {
			final byte[] chunk = new byte[dataLength];
			System.arraycopy(dataBytes, chunkIndex * firmwareChunkSize, chunk, 0, chunk.length);
			commandQueue.clear();

			final int chunkLength = dataLength;
			new Thread(new Runnable() {
				public final void run() {
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					byteStream.write(commandPrefix);
					// ByteArrayOutputStream.write(int) keeps only the low eight bits, so a count
					// or slice number above 255 wraps: 300 slices would be sent as a count of 44.
					byteStream.write((int) Math.ceil(dataBytes.length / (double) chunkSize));
					// chunkIndex advances inside the worker thread. The next call must not start
					// before this thread has built its packet, or both would read the same index.
					byteStream.write(++chunkIndex);
					byteStream.write(chunk, 0, chunkLength);
					// A refused send is reported as DEVICE_BUSY. The index has already advanced by
					// then, so a repeated call sends the following slice.
					if (!sendCommand(new CommandPacket((byte) 0x42, byteStream.toByteArray()))) {
						notifyError(Error.DEVICE_BUSY, "");
					}
				}
			}).start();
		}
	}

	/**
	 * Sends the next 240-byte slice of capkBytes as command 0x68 from a new thread, using the same
	 * header as sendFirmwareChunk. updateCAPK sends the first slice. handleResponse calls this
	 * again after each accepted or battery-low reply, so the upload moves one slice per device
	 * reply.
	 */
	private void sendUpdateChunk() {
		int dataLength = 240;
		if ((chunkIndex * 240 + dataLength) > capkBytes.length) {
			dataLength = capkBytes.length - chunkIndex * 240;
		}

		// A non-positive length means every slice has gone; nothing is sent and no completion
		// callback is raised here.
		if (dataLength > 0) {
			final byte[] chunk = new byte[dataLength];
			System.arraycopy(capkBytes, chunkIndex * 240, chunk, 0, chunk.length);

			final int chunkLength = dataLength;

			new Thread(new Runnable() {
				public final void run() {
					// sessionActive is read when the thread runs. With a session, the slice is not
					// sent and CMD_NOT_AVAILABLE is reported instead.
					if (sessionActive) {
						notifyError(Error.CMD_NOT_AVAILABLE, "");
					} else {
						final ByteArrayOutputStream chunkStream = new ByteArrayOutputStream();
						chunkStream.write(commandPrefix);
						// Example: 500 CAPK bytes give ceil(500 / 240.0) = 3, written as the slice
						// count in every payload.
						chunkStream.write((int) Math.ceil(capkBytes.length / 240.0));
						chunkStream.write(++chunkIndex);
						chunkStream.write(chunk, 0, chunkLength);

						commandQueue.clear();
						if (!sendCommand(new CommandPacket((byte) 0x68, chunkStream.toByteArray()))) {
							notifyError(Error.DEVICE_BUSY, "");
						}
					}
				}
			}).start();
		}
	}

	protected static void onSessionIdle() {
		// do nothing here
	}

	/**
	 * Hands a received packet to the command session. If the packet belongs to a different command
	 * than the one in progress, or carries status 0, the link's pending command is cleared first.
	 */
	protected static void enqueuePacket(CommandPacket packet) {
		if (commandQueue.getCurrentCommandId() != packet.getCommandId() || packet.getStatus() == 0x00) {
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				((AudioChannel) null).clearPendingCommand();
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothManager.clearPendingCommand();
			}
		}
		commandQueue.enqueue(packet);
	}

	/**
	 * Compares b1 with b2 as unsigned bytes over b1's length and returns 1, -1 or 0. A null b1
	 * gives -1, and an empty b1 gives 0, so an empty buffer counts as equal to any threshold.
	 * Example: {0x03, 0x21} against the bytes of 0338 is equal at index 0 and lower at index 1,
	 * giving -1. b2 must be at least as long as b1.
	 */
	private static int compareBytes(byte[] b1, byte[] b2) {
		int compare = 0;
		if (b1 != null) {
			for (int i = 0; i < b1.length; i++) {
				if ((b1[i] & 0xff) > (b2[i] & 0xff)) {
					compare = 1;
					break;
				} else if ((b1[i] & 0xff) < (b2[i] & 0xff)) {
					compare = -1;
					break;
				}
			}
		} else {
			compare = -1;
		}
		return compare;
	}

	protected final void notifyBt2ScanResults(final List<BluetoothDevice> foundDevices) {
		Logger.debug("[BBDeviceController] [onBTReturnScanResults] (2) foundDevices : " + foundDevices);
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}

	protected final void notifyBt2Connected(final BluetoothDevice bluetoothDevice) {
		Logger.debug("[BBDeviceController] [onBTConnected] (2) bluetoothDevice : " + bluetoothDevice);
		clearSession();
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
	}

	protected final void notifyBt2Disconnected() {
		Logger.debug("[BBDeviceController] [onBTDisconnected] (2)");
		if (isOtaEnabled) {
			// notify BBDeviceOTAController now, but on the main thread
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth disconnected");
					}
					catch (Throwable t) {}
				}
			});
		}
		sessionActive = false;
		connectionMode = ConnectionModeInternal.NONE;
		resetTransactionState();
		clearSession();
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onBTDisconnected();
			}
		});
	}

	protected final void notifyBt2ScanTimeout() {
		Logger.debug("[BBDeviceController] [onBTScanTimeout] (2)");
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onBTScanTimeout();
			}
		});
	}

	protected final void notifyBt4ScanResults(final List<BluetoothDevice> foundDevices) {
		Logger.debug("[BBDeviceController] [onBTReturnScanResults] (4) foundDevices : " + foundDevices);
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}

	protected final void notifyBt4Connected(final BluetoothDevice bluetoothDevice) {
		Logger.debug("[BBDeviceController] [onBTConnected] (4) bluetoothDevice : " + bluetoothDevice);
		clearSession();
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
	}

	protected final void notifyBt4Disconnected() {
		Logger.debug("[BBDeviceController] [onBTDisconnected] (4)");
		if (isOtaEnabled) {
			// notify BBDeviceOTAController now, but on the main thread
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "BLE disconnected");
					}
					catch (Throwable t) {}
				}
			});
		}
		sessionActive = false;
		connectionMode = ConnectionModeInternal.NONE;
		resetTransactionState();
		clearSession();
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onBTDisconnected();
			}
		});
	}

	protected final void postEmptyCallback() {
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
			}
		});
	}

	protected final void notifySerialConnected() {
		Logger.debug("[BBDeviceController] [onSerialConnected]");
		clearSession();
		mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				listener.onSerialConnected();
			}
		});
	}


	/**
	 * notifies the listener that the serial device is disconnected
	 */
	protected final void notifySerialDisconnected() {
		Logger.log("[BBDeviceController] [onSerialDisconnected]");
		sessionActive = false;
		clearSession();

		if (isOtaEnabled) {
			mainHandler.post(new Runnable(){
				@Override
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Serial disconnected");
					} catch (Throwable e1) {}
				}
			});
		}
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onSerialDisconnected();
			}
		});
	}

	/**
	 * notifies the listener that the USB device is connected
	 */
	protected final void notifyUsbConnected() {
		Logger.log("[BBDeviceController] [onUsbConnected]");
		
		connectionState = ConnectionState.CONNECTED;
		clearSession();
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onUsbConnected();
			}
		});
	}

	/**
	 * notifies the listener that the USB device is disconnected
	 */
	protected final void notifyUsbDisconnected() {
		Logger.log("[BBDeviceController] [onUsbDisconnected]");

		sessionActive = false;
		connectionState = ConnectionState.IDLE;
		clearSession();

		if (isOtaEnabled) {
			mainHandler.post(new Runnable(){
				@Override
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "USB disconnected");
					} catch(Throwable e1) {}
				}
			});
		}

		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onUsbDisconnected();
			}
		});
	}

	protected final void notifyCheckCardResult(CheckCardResult cardStatus) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);
		
		notifyCheckCardResultWithData(cardStatus, null);
	}

	protected final void notifyCheckCardResultWithData(final CheckCardResult cardStatus, final Hashtable<String, String> decodeData) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);

		Logger.log("[BBDeviceController] [onReturnCheckCardResult] decodeData keys : " + (decodeData == null ? null : decodeData.keySet()));

		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				if (cardStatus == CheckCardResult.INSERTED_CARD) {
					try {
						Thread.sleep(100);
					} catch(InterruptedException e1) {}
				} else if (cardStatus == CheckCardResult.MSR) {
					try {
						Thread.sleep(100);
					} catch(InterruptedException e1) {}
				}
				
				listener.onReturnCheckCardResult(cardStatus, decodeData);
			}
		});
	}

	protected final void notifyCancelCheckCardResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnCancelCheckCardResult(isSuccess);
			}
		});
	}

	protected final void notifyDeviceInfo(final Hashtable<String, String> deviceInfoTable) {
		Logger.log("[BBDeviceController] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);
				
		// the device info goes to the OTA controller instead of the listener
		if (isResetPending) {
			try {
				deviceInfoTable.put("isNewProtocol", sessionActive+"");
				BBDeviceOTAController.getInstance(null, null).internalFunction2(deviceInfoTable);
			} catch(Throwable e1) {
				notifyError(Error.UNKNOWN, "");
			}
		} else {
			mainHandler.post(new Runnable(){
				@Override
				public void run() {
					listener.onReturnDeviceInfo(deviceInfoTable);
				}
			});
		}
	}

	protected static void notifyEmvTransactionLog(String[] transactionLogs) {
		Logger.log("[BBDeviceController] [onReturnEmvTransactionLog] transactionLogs : " + transactionLogs);
	}

	protected static void notifyBatchDataTable(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnBatchDataTable] data : " + data);
	}

	protected static void notifyDeviceEvent(String eventType, String event) {
		Logger.log("[BBDeviceController] [onDeviceEvent] eventType : " + eventType + ", event : " + event);
	}

	protected static void notifyReaderStatus(String status) {
		Logger.log("[BBDeviceController] [onReaderStatus] status : " + status);
	}

	protected static void notifyReaderIndicator(String indicator) {
		Logger.log("[BBDeviceController] [onReaderIndicator] indicator : " + indicator);
	}

	protected static void notifyEmvLoadLog(String[] loadLogs) {
		Logger.log("[BBDeviceController] [onReturnEmvLoadLog] loadLogs : " + loadLogs);
	}

	protected final void notifyTransactionResult(final TransactionResult transResult, Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnTransactionResult] transResult : " + transResult);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnTransactionResult(transResult);
			}
		});
	}

	protected final void notifyBatchData(final String tlvTable) {
		Logger.log("[BBDeviceController] [onReturnBatchData]");
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnBatchData(tlvTable);
			}
		});
	}

	protected final void notifyReversalData(final String tlvTable) {
		Logger.log("[BBDeviceController] [onReturnReversalData]");
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnReversalData(tlvTable);
			}
		});
	}

	protected final void notifyAmountConfirmResult(final boolean isConfirmed) {
		Logger.log("[BBDeviceController] [onReturnAmountConfirmResult] isConfirmed : " + isConfirmed);
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (Exception e) {}
				listener.onReturnAmountConfirmResult(isConfirmed);
			}
		});
	}

	protected final void notifyPinEntryResult(final PinEntryResult pinEntryResult, final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnPinEntryResult] pinEntryResult : " + pinEntryResult);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnPinEntryResult(pinEntryResult, data);
			}
		});
	}

	protected final void notifyPhoneNumber(final PhoneEntryResult phoneEntryResult, final String phoneNumber) {
		Logger.log("[BBDeviceController] [onReturnPhoneNumber] phoneEntryResult : " + phoneEntryResult + ", phoneNumber : " + phoneNumber);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnPhoneNumber(phoneEntryResult, phoneNumber);
			}
		});
	}

	protected static void notifyEmvCardBalance(boolean isSuccess, String tlv) {
		Logger.log("[BBDeviceController] [onReturnEmvCardBalance] isSuccess : " + isSuccess);
	}

	protected final void notifyEmvCardDataResult(final boolean isSuccess, final String tlv) {
		Logger.log("[BBDeviceController] [onReturnEmvCardDataResult] isSuccess : " + isSuccess);

		if (!emvCardNumberRequested) {
			mainHandler.post(new Runnable(){
				@Override
				public void run() {
					listener.onReturnEmvCardDataResult(isSuccess, tlv);
				}
			});
		} else {
			mainHandler.post(new Runnable(){
				@Override
				public void run() {
					if (!isSuccess) {
						listener.onReturnEmvCardNumber(false, "");
					} else {
						Hashtable<String, String> tlvData = decodeTlv(tlv);
						String maskedPan = tlvData.get("maskedPAN");
		
						if (maskedPan != null) {
							// show padding digits as X and drop the trailing ones
							maskedPan = maskedPan.replaceAll("f", "X");
							maskedPan = maskedPan.replaceAll("F", "X");
							while (maskedPan.endsWith("X")) {
								maskedPan = maskedPan.substring(0, maskedPan.length() - 1);
							}
							listener.onReturnEmvCardNumber(true, maskedPan);
						} else {
							listener.onReturnEmvCardNumber(false, "");
						}
					}
				}
			});
		}
	}

	protected final void notifyEmvCardNumber(final boolean isSuccess, final String cardNumber) {
		Logger.log("[BBDeviceController] [onReturnEmvCardNumber] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnEmvCardNumber(isSuccess, cardNumber);
			}
		});
	}

	protected final void notifyCapkList(final List<CAPK> capkList) {
		Logger.log("[BBDeviceController] [onReturnCAPKList] capkList : " + capkList);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnCAPKList(capkList);
			}
		});
	}

	protected final void notifyCapkDetail(final CAPK capk) {
		Logger.log("[BBDeviceController] [onReturnCAPKDetail] capk : " + capk);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnCAPKDetail(capk);
			}
		});
	}

	protected final void notifyCapkLocation(final String location) {
		Logger.log("[BBDeviceController] [onReturnCAPKLocation] location : " + location);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnCAPKLocation(location);
			}
		});
	}

	protected final void notifyUpdateCapkResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnUpdateCAPKResult(isSuccess);
			}
		});
	}

	protected final void notifyEmvReportList(final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnEmvReportList] data : " + data);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnEmvReportList(data);
			}
		});
	}

	protected final void notifyEmvReport(final String tlv) {
		Logger.log("[BBDeviceController] [onReturnEmvReport] tlv : " + tlv);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnEmvReport(tlv);
			}
		});
	}

	protected static void notifyMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber) {
		Logger.log("[BBDeviceController] [onReturnMagStripeCardNumber] checkCardResult : " + checkCardResult);
	}

	public void onReturnEncryptPinResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnEncryptPinResult] isSuccess : " + isSuccess);
		
		mainHandler.post(new Runnable(){

			@Override
			public void run() {
				listener.onReturnEncryptPinResult(isSuccess, data);
			}
		});
	}

	protected final void notifyEncryptDataResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnEncryptDataResult] isSuccess : " + isSuccess);
	
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnEncryptDataResult(isSuccess, data);
			}
		});
	}

	protected final void notifyInjectSessionKeyResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnInjectSessionKeyResult] isSuccess : " + isSuccess);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnInjectSessionKeyResult(isSuccess, data);
			}
		});
	}

	protected static void notifyViposBatchExchangeApduResult(Hashtable<Integer, String> data) {
		Logger.log("[BBDeviceController] [onReturnViposBatchExchangeApduResult] data : " + data);
	}

	protected static void notifyViposExchangeApduResult(String apdu) {
		Logger.log("[BBDeviceController] [onReturnViposExchangeApduResult] apdu : " + apdu);
		
	}

	protected final void notifyPowerOnIccResult(final boolean isSuccess, final String ksn, final String atr, final int atrLength) {
		Logger.log("[BBDeviceController] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", ksn : " + ksn + ", atr : " + atr + ", atrLength : " + atrLength);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
			}
		});
	}

	protected final void notifyPowerOffIccResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnPowerOffIccResult(isSuccess);
			}
		});
	}

	protected final void notifyApduResult(final boolean isSuccess, final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnApduResult] isSuccess : " + isSuccess);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnApduResult(isSuccess, data);
			}
		});
	}

	protected final void notifyPrintResult(final PrintResult printResult) {
		Logger.log("[BBDeviceController] [onReturnPrintResult] printResult : " + printResult);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnPrintResult(printResult);
			}
		});
	}

	protected final void notifyAmount(final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnAmount] data : " + data);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnAmount(data);
			}
		});
	}

	protected final void notifyUpdateAidResult(final Hashtable<String, TerminalSettingStatus> data) {
		Logger.log("[BBDeviceController] [onReturnUpdateAIDResult] data : " + data);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnUpdateAIDResult(data);
			}
		});
	}

	protected final void notifyUpdateGprsSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> data) {
		Logger.log("[BBDeviceController] [onReturnUpdateGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnUpdateGprsSettingsResult(isSuccess, data);
			}
		});
	}

	protected final void notifyUpdateTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus) {
		Logger.log("[BBDeviceController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnUpdateTerminalSettingResult(terminalSettingStatus);
			}
		});
	}

	protected final void notifyUpdateWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> data) {
		Logger.log("[BBDeviceController] [onReturnUpdateWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnUpdateWiFiSettingsResult(isSuccess, data);
			}
		});
	}

	protected final void notifyReadAidResult(final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnReadAIDResult] data : " + data);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnReadAIDResult(data);
			}
		});
	}

	protected final void notifyReadGprsSettingsResult(final boolean isSuccess, final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnReadGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnReadGprsSettingsResult(isSuccess, data);
			}
		});
	}

	protected final void notifyReadTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus, final String value) {
		Logger.log("[BBDeviceController] [onReturnReadTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus + ", value : " + value);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnReadTerminalSettingResult(terminalSettingStatus, value);
			}
		});
	}

	protected final void notifyReadWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [onReturnReadWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnReadWiFiSettingsResult(isSuccess, data);
			}
		});
	}

	protected final void notifyEnableInputAmountResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnEnableInputAmountResult(isSuccess);
			}
		});
	}

	protected final void notifyDisableInputAmountResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onReturnDisableInputAmountResult(isSuccess);
			}
		});
	}

	protected final void notifyPrintDataCancelled() {
		Logger.log("[BBDeviceController] [onPrintDataCancelled]");
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onPrintDataCancelled();
			}
		});
	}

	protected final void notifyPrintDataEnd() {
		Logger.log("[BBDeviceController] [onPrintDataEnd]");
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onPrintDataEnd();
			}
		});
	}

	protected final void notifyKeyExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnKeyExchangeResult] isSuccess : " + isSuccess);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				// Key-management events reach the listener only when it implements
				// ControllerBase.ControllerEventListener. Otherwise they are dropped. Key exchange
				// maps to onIdle whatever isSuccess is.
				if (listener instanceof ControllerBase.ControllerEventListener) {
					((ControllerBase.ControllerEventListener)listener).onIdle();
				}
			}
		});
	}

	protected static void notifyRequestPanConfirm() {
		Logger.log("[BBDeviceController] [onRequestPanConfirm]");
		
	}

	protected static void notifyPanConfirmResult() {
		Logger.log("[BBDeviceController] [onReturnPanConfirmResult]");
		
	}

	protected final void notifyInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				if (listener instanceof ControllerBase.ControllerEventListener) {
					((ControllerBase.ControllerEventListener)listener).onPending();
				}
			}
		});
	}

	protected final void notifyIntegrityCheckResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				if (listener instanceof ControllerBase.ControllerEventListener) {
					((ControllerBase.ControllerEventListener)listener).onReady();
				}
			}
		});
	}

	protected final void notifyDisableInjectMasterKey(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {}
		});
	}

	protected final void notifyRequestSetAmount() {
		Logger.log("[BBDeviceController] [onRequestSetAmount]");
		// With a transaction type already set by a direct setAmount, the amount is sent at once on
		// the caller's thread and the listener is never asked. The audio engine and a session take
		// the amount only through setAmount, so they always ask the listener.
		if (BBDeviceController.transactionType != null && !sessionActive
				&& connectionMode != ConnectionModeInternal.AUDIO) {
			sendTransactionData();
		} else {
			amountPending = true;
			mainHandler.post(new Runnable(){
				@Override
				public void run() {
					listener.onRequestSetAmount();
				}
			});
		}
	}

	protected final void notifyRequestSelectApplication(final ArrayList<String> appList) {
		Logger.log("[BBDeviceController] [onRequestSelectApplication] appList : " + appList);

		applicationCount = appList.size();
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onRequestSelectApplication(appList);
			}
		});
	}

	protected final void onRequestPinEntry(final PinEntrySource pinEntrySource) {
		Logger.debug("[BBDeviceController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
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

	protected final void notifyDisplayTextRequested(final DisplayText displayText) {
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

	protected final void notifyWaitingForCard(final CheckCardMode checkCardMode) {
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

	protected final void notifyBatteryLow(final BatteryStatus batteryStatus) {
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

	protected final void notifyNoAudioDeviceDetected() {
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

	protected final void onSessionError(final SessionError sessionError, final String errorMessage) {
		Logger.debug("[BBDeviceController] [onSessionError] sessionError : " + sessionError + ", errorMessage : "
				+ errorMessage);
		if (isOtaEnabled) {
			if (sessionError == SessionError.SESSION_NOT_INITIALIZED) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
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

	protected final void notifyError(final Error error, final String errorMessage) {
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
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			appContext.unregisterReceiver(headsetPlugReceiver);
		}
		connectionMode = ConnectionModeInternal.NONE;
	}

	/*********************************************************************************************************************
	 * void getDeviceInfo()
	 * <p>
	 * Requests the information of the device over the current connection.
	 *********************************************************************************************************************/
	public void getDeviceInfo() {
		Logger.debug("[BBDeviceController] [getDeviceInfo]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.getDeviceInfo();
		} else {
			if (sessionActive) {
				activeConnection.getDeviceInfo();
			} else {
				if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
					notifyNoAudioDeviceDetected();
					return;
				}

				commandQueue.reset();
				isResetPending = false;
				sendCommand(new CommandPacket((byte) 0x08, new byte[] { commandPrefix }));
			}
		}
	}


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
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			data.put("amount", amount);
			data.put("cashbackAmount", cashbackAmount);
			data.put("currencyCode", currencyCode);

			BleController.BleTransactionType type = TlvUtil.toBleTransactionType(transactionType);
			if (type == null) {
				notifyError(Error.INPUT_INVALID, "");
				boolRet = false;
			} else {
				data.put("transactionType", type);

				if (currencyCharacters != null) {
					data.put("currencyCharacters",
							TlvUtil.toCurrencyCharacterCodes(currencyCharacters));
				}

				boolRet = activeConnection.setAmount(data);
			}
		} else if (connectionMode != ConnectionModeInternal.AUDIO
				|| ((HeadsetPlugReceiver) null).headsetPlugged) {


			// check input is okay
			if (amount == null || amount.equals(""))
				amount = "0";
			if (cashbackAmount == null || cashbackAmount.equals(""))
				cashbackAmount = "0";

			amount = amount.replaceAll(",", "."); // use dot as decimal point
													// character
			cashbackAmount = cashbackAmount.replaceAll(",", "."); // use dot as
																	// decimal
																	// point
																	// character

			// currency code must be 4 characters
			if (currencyCode == null) {
				notifyError(Error.INPUT_INVALID, "");
				return false;
			}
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

			if (currencyExponents.containsKey(currencyCode)) {
				boolean hasError = false;
				int decimalDigits = currencyExponents.get(currencyCode);

				if (currencyCharacters != null
						&& (currencyCharacters.length <= 0 || currencyCharacters.length > 3)) {
					notifyError(Error.INPUT_INVALID, "");
					return false;
				}

				String amountRegexFmt;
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

				if (hasError)
					return false;

				BBDeviceController.amount = amountValue == 0 ? "0" : amount;
				BBDeviceController.cashbackAmount = cashBackAmountValue == 0 ? "0"
						: cashbackAmount;
				BBDeviceController.currencyCode = currencyCode;
				BBDeviceController.transactionType = transactionType;
				BBDeviceController.currencyCharacters = currencyCharacters;

				if (amountPending == true) {
					sendTransactionData();
				} else {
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
				&& !((HeadsetPlugReceiver) null).headsetPlugged) {
			notifyNoAudioDeviceDetected();
		} else {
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
	 * The value the direct checkCard path switches on, by CheckCardMode ordinal: 1 for
	 * SWIPE_OR_INSERT, 2 for SWIPE, 3 for INSERT and 0 for every other mode.
	 */
	private static int[] getCheckCardModeMap() {
		int[] map = new int[CheckCardMode.values().length];
		map[CheckCardMode.SWIPE_OR_INSERT.ordinal()] = 1;
		map[CheckCardMode.SWIPE.ordinal()] = 2;
		map[CheckCardMode.INSERT.ordinal()] = 3;
		return map;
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
			if (data == null) {
				data = new Hashtable<String, Object>();
			}

			if (data.containsKey("checkCardMode")) {
				CheckCardMode assignedMode;
				try {
					assignedMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				AudioTypes.AudioCheckCardMode transMode = EnumMappings
						.toAudioCheckCardMode(assignedMode);
				if (transMode == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				data.put("checkCardMode", transMode);
			} else {
				data.put("checkCardMode",
						AudioTypes.AudioCheckCardMode.SWIPE_OR_INSERT);
			}

			audioController.checkCard(data);
		} else if (sessionActive == true) {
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
						.toCardEntryMode(assignedMode);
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
					&& !((HeadsetPlugReceiver) null).headsetPlugged) {
				notifyNoAudioDeviceDetected();
				return;
			}

			checkCardMode = null;
			ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
			dataBuffer.write(commandPrefix);
			switch (getCheckCardModeMap()[assignedCheckCardMode.ordinal()]) {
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
			data.put("checkCardMode", BleController.CardEntryMode.SWIPE);

			activeConnection.checkCard(data);
		} else if (connectionMode == ConnectionModeInternal.AUDIO
				&& !((HeadsetPlugReceiver) null).headsetPlugged) {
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
				&& !((HeadsetPlugReceiver) null).headsetPlugged) {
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
			Hashtable<String, Object> sendData = new Hashtable<String, Object>();
			if (data.containsKey("randomNumber"))
				sendData.put("randomNumber", data.get("randomNumber"));

			if (data.containsKey("pinEntryTimeout"))
				sendData.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			
			if (data.containsKey("pan"))
				sendData.put("pan", data.get("pan"));

			activeConnection.startPinEntry(sendData);
		} else if (connectionMode == ConnectionModeInternal.AUDIO
				&& !((HeadsetPlugReceiver) null).headsetPlugged) {
			notifyNoAudioDeviceDetected();
		} else {
			commandQueue.reset();
			
			boolean boolRet = true;
			if (data.containsKey("pan")) {
				String pan = "";
				try {
					Object panObj = data.get("pan");
					if (panObj != null) {
						String panStr = TlvUtil.encodeTlv(panObj, "DF03");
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
				byte[] panData = CommandCodec.hexToBytes(pan);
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
				&& !((HeadsetPlugReceiver) null).headsetPlugged) {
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
				&& !((HeadsetPlugReceiver) null).headsetPlugged) {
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
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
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
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
			notifyNoAudioDeviceDetected();
		} else {
			commandQueue.reset();
			
			if (sendCommand(new CommandPacket((byte) 0x74, new byte[] { commandPrefix }))) {
				
			} else {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}


	/**
	 * Start an EMV transaction with the given parameters.
	 */
	public void startEmv(Hashtable<String, Object> transactionData) {
		Logger.debug("[BBDeviceController] [startEmv] data : " + transactionData);

		if (connectionMode == ConnectionModeInternal.AUDIO) {
			if (transactionData == null) {
				transactionData = new Hashtable<String, Object>();
			}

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
			transactionData.put("emvOption", emvOptionForAudio);

			if (transactionData.containsKey("currencyCharacters")) {
				transactionData.remove("currencyCharacters");
			}

			if (transactionData.containsKey("transactionType")) {
				TransactionType transactionType;

				try {
					transactionType = (TransactionType) transactionData.get("transactionType");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				AudioTypes.AudioTransactionType transactionTypeForAudio = EnumMappings.toAudioTransactionType(transactionType);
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

				AudioTypes.AudioCheckCardMode checkCardModeForAudio = EnumMappings.toAudioCheckCardMode(mode);
				if (checkCardModeForAudio == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				transactionData.put("checkCardMode", checkCardModeForAudio);
			} else {
				transactionData.put("checkCardMode", AudioTypes.AudioCheckCardMode.INSERT);
			}

			audioController.startEmv(transactionData);
		} else if (sessionActive) {
			Hashtable<String, Object> hash = new Hashtable<String, Object>();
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
			if (connectionMode == ConnectionModeInternal.AUDIO && ((HeadsetPlugReceiver) null).headsetPlugged == false) {
				notifyNoAudioDeviceDetected();
				return;
			}

			commandQueue.reset();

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

			boolean result = false;
			// Devices at or above 0338 take the transaction parameters as TLV after the two option bytes
			if (compareBytes(buffer, CommandCodec.hexToBytes("0338")) >= 0) {
				String tlv = TlvUtil.encodeTlv(100, "DF39");
				tlv = String.valueOf(tlv);
				try {
					Object checkCardTimeout = transactionData.get("checkCardTimeout");
					if (checkCardTimeout != null) {
						String checkCardTimeoutTlv = TlvUtil.encodeTlv(checkCardTimeout, "DF60");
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
					if (amount != null || cashbackAmount != null) {
						String amountTlv = TlvUtil.encodeAmountTlv(amount, cashbackAmount, transactionData.get("currencyCode"), transactionData.get("transactionType"));
						if (amountTlv == null) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
						tlv = String.valueOf(tlv) + amountTlv;
					}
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

				byte[] tlvBytes = CommandCodec.hexToBytes(tlv);

				byte[] value = new byte[2 + tlvBytes.length];
				System.arraycopy(tlvBytes, 0, value, 2, tlvBytes.length);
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
				if (emvOption == EmvOption.START) {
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
			if (connectionMode == ConnectionModeInternal.AUDIO && ((HeadsetPlugReceiver) null).headsetPlugged == false) {
				notifyNoAudioDeviceDetected();
				return;
			}

			if (index < 0 || index >= applicationCount) {
				notifyError(Error.INPUT_OUT_OF_RANGE, "");
				cancelSelectApplication();
			} else {
				byte[] value = new byte[1];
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
			if (connectionMode == ConnectionModeInternal.AUDIO && ((HeadsetPlugReceiver) null).headsetPlugged == false) {
				notifyNoAudioDeviceDetected();
				return;
			}

			byte[] value = new byte[1];
			boolean result = sendCommand(new CommandPacket((byte) 0x06, value));
			if (!result) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void sendOnlineProcessResult(String tlv) {
		Logger.debug("[BBDeviceController] [sendOnlineProcessResult] tlv : " + tlv);
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.sendOnlineProcessResult(tlv);
		} else if (sessionActive) {
			activeConnection.sendOnlineProcessResult(tlv);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && ((HeadsetPlugReceiver) null).headsetPlugged == false) {
				notifyNoAudioDeviceDetected();
				return;
			}

			boolean result;
			if (tlv != null) {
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
			if (connectionMode == ConnectionModeInternal.AUDIO && ((HeadsetPlugReceiver) null).headsetPlugged == false) {
				notifyNoAudioDeviceDetected();
				return;
			}

			if (terminalTime.length() != 12) {
				notifyError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}

			byte[] value;

			try {
				value = new byte[terminalTime.length() / 2];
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
			if (connectionMode == ConnectionModeInternal.AUDIO && ((HeadsetPlugReceiver) null).headsetPlugged == false) {
				notifyNoAudioDeviceDetected();
				return;
			}

			boolean result;
			if (isConfirmed) {
				result = sendCommand(new CommandPacket((byte) 0x24, new byte[1]));
			} else {
				result = sendCommand(new CommandPacket((byte) 0x24, new byte[]{(byte) 0x01}));
			}
			if (!result) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}


	/**
	 * This method sends the print data to the device.
	 * 
	 * @param data print data
	 */
	public void sendPrintData(byte[] data) {
		Logger.log("[BBDeviceController] [sendPrintData] data : " + data);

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

		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.sendFinalConfirmResult(isConfirmed, tlv);
		} else if (sessionActive) {
			activeConnection.sendFinalConfirmResult(isConfirmed, tlv);
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
			notifyNoAudioDeviceDetected();
		} else {
			boolean result;
			if (isConfirmed) {
				byte[] bytes = { 0x00 };
				result = sendCommand(new CommandPacket((byte) 36, bytes));
			} else {
				result = sendCommand(new CommandPacket((byte) 36, new byte[]{ 0x01 }));
			}

			if (!result) {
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
			try {
				currencyCode = (String)data.get("currencyCode");
				currencyCharacters = (CurrencyCharacter[])data.get("currencyCharacters");
				amountInputType = (AmountInputType)data.get("amountInputType");
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
			if (currencyCode == null) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
			if (sessionActive) {
				Hashtable<String, Object> command = new Hashtable<String, Object>();
				command.put("currencyCode", currencyCode);
				command.put("currencyCharacters", TlvUtil.toCurrencyCharacterCodes(currencyCharacters));
				activeConnection.enableInputAmount(command);
			} else if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
				notifyNoAudioDeviceDetected();
			} else {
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

				if (!currencyExponents.containsKey(currencyCode)) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				int currencyExponent = currencyExponents.get(currencyCode);
				if (currencyCharacters != null) {
					if (currencyCharacters.length <= 0 || currencyCharacters.length > 3) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} else {
					currencyCharacters = new CurrencyCharacter[]{ CurrencyCharacter.DOLLAR };
				}
				amountInputEnabled = true;

				// Payload layout: prefix, sub-op 0x00 (enable), 2 currency-code bytes, one byte of
				// currencyExponent, character count, the bytes for each character, then an optional
				// input-type byte.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(commandPrefix);
				baos.write(0x00);
				baos.write(bytes, 0, bytes.length);
				// write(int) keeps only the low 8 bits of currencyExponent.
				baos.write(currencyExponent);
				baos.write(currencyCharacters.length);
				for (int i = 0; i < currencyCharacters.length; ++i) {
					byte[] characterData = CurrencyTable.characterBytes.get(currencyCharacters[i]);
					baos.write(characterData, 0, characterData.length);
				}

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
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
			notifyNoAudioDeviceDetected();
		} else {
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
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
			notifyNoAudioDeviceDetected();
		} else if (tlv.length() > 480) { // 240 bytes
			notifyError(Error.INPUT_OUT_OF_RANGE, "");
		} else if (tlv.length() %2 != 0) {
			notifyError(Error.INPUT_INVALID_FORMAT, "");
		} else if (!TlvUtil.isHex(tlv)) {
			notifyError(Error.INPUT_INVALID, "Invalid HEX string");
		} else {
			Hashtable<String, String> tlvDecoded = BluetoothManager.TlvDecoder.decode(tlv);
			if (tlvDecoded.size() > 1) { // consider valid if 1 or zero tag is detected
				notifyError(Error.INPUT_INVALID, "Multiple TLV");
			} else if (tlvDecoded.size() == 0) {
				notifyUpdateTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT);
			} else {

				Object[] keyOrders = tlvDecoded.keySet().toArray();
				Arrays.sort(keyOrders);

				for (Object key1 : keyOrders) {
					String key = (String)key1;
					int keyInt = 0;
					try {
						keyInt = Integer.parseInt(key, 16);
					} catch (Exception e) {
						notifyError(Error.INPUT_INVALID, "");
					}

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
						if (keyInt < 0xdf8400 || keyInt > 0xdf847f) {
							notifyUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
							return;
						}
					}
				}

				byte[] bytes = CommandCodec.hexToBytes(tlv);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(commandPrefix);
				baos.write(bytes, 0, bytes.length);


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
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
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
					tagInt = Integer.parseInt(tag, 16);
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
				}

				if (tag.equalsIgnoreCase("9F01") || tag.equalsIgnoreCase("9F1A") || tag.equalsIgnoreCase("5F2A") || tag.equalsIgnoreCase("5F36") || tag.equalsIgnoreCase("9F4E") || tag.equalsIgnoreCase("9F16") || tag.equalsIgnoreCase("9F1C") || 
					tag.equalsIgnoreCase("DF8238") || tag.equalsIgnoreCase("DF8272") || tag.equalsIgnoreCase("DF8273") || tag.equalsIgnoreCase("DF8274") || tag.equalsIgnoreCase("DF8275") || tag.equalsIgnoreCase("DF8276") || tag.equalsIgnoreCase("DF8277") || 
					tag.equalsIgnoreCase("9F33") || tag.equalsIgnoreCase("9F35") || tag.equalsIgnoreCase("DF8367") || tag.equalsIgnoreCase("DF8370") || tag.equalsIgnoreCase("DF837B") ||
					tag.equalsIgnoreCase("DFDF02") || tag.equalsIgnoreCase("DFDF45") || tag.equalsIgnoreCase("DFDF46") ||
					(tagInt >= 0xdf8400 && tagInt <= 0xdf847f)) {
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

		emvCardNumberRequested = false;
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.getEmvCardData();
		} else {
			if (sessionActive) {
				activeConnection.getEmvCardData();
			} else if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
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
			emvCardNumberRequested = true;
			if (sessionActive) {
				activeConnection.getEmvCardNumber();
			} else if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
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
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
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
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
			notifyNoAudioDeviceDetected();
		} else if (!TlvUtil.isHex(location)) {
			notifyError(Error.INPUT_INVALID, "Invalid HEX string");
		} else {
			Hashtable<String, String> tlvDictionary = new Hashtable<String, String>();
			tlvDictionary.put("location", location);
			if (!TlvUtil.isValidLocation(tlvDictionary)) {
				notifyError(Error.INPUT_INVALID, "Invalid CAPK location");
			} else {
				if (location.length() % 2 != 0) {
					location = "0" + location;
				}
				int len = location.length() / 2;
				location = "DF824A" + BluetoothManager.TlvDecoder.encodeLength(len) + location;
				byte[]bytes = CommandCodec.hexToBytes(location);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(commandPrefix);
				baos.write(bytes, 0, location.length() / 2);

				commandQueue.startSession();
				if (!sendCommand(new CommandPacket((byte) 100, baos.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}


	public void findCAPKLocation(Hashtable<String, String> tlvData) {
		Logger.log("[BBDeviceController] [findCAPKLocation] data : " + tlvData);
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.findCapkLocation(tlvData);
			return;
		}
		
		if (sessionActive) {
			activeConnection.findCapkLocation(tlvData);
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
			notifyNoAudioDeviceDetected();
			return;
		}
		
		String rid = tlvData.get("rid");
		String index = tlvData.get("index");
		if (rid == null || index == null) {
			notifyError(Error.INPUT_INVALID, "");
			return;
		}
		if (!TlvUtil.isValidCapkLocationInput(tlvData)) {
			notifyError(Error.INPUT_INVALID, "Invalid input");
			return;
		}
		
		if (index.length() % 2 != 0)
			index = "0" + index;
		String dataStr = "9F22" + BluetoothManager.TlvDecoder.encodeLength(index.length() / 2) + index;
		if (rid.length() % 2 != 0)
			rid = "0" + rid;
		dataStr += "DF824B" + BluetoothManager.TlvDecoder.encodeLength(rid.length() / 2) + rid;
		
		ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();;
		baOutputStream.write( commandPrefix );
		byte[] dataBuffer = CommandCodec.hexToBytes(dataStr);
		baOutputStream.write(dataBuffer, 0, dataStr.length()/2);
		
		commandQueue.reset();
		if (!sendCommand(new CommandPacket((byte) 102, baOutputStream.toByteArray()))) {
			notifyError(Error.DEVICE_BUSY, "");
		}
	}

	public void updateCAPK(CAPK capk) {
		Logger.log("[BBDeviceController] [updateCAPK] CAPK : " + TlvUtil.capkToString(capk));
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			com.bbpos.bb03z.CapkData capkData = null;
			if (capk != null) {
				capkData = new com.bbpos.bb03z.CapkData();
				capkData.checksum = capk.checksum;
				capkData.exponent = capk.exponent;
				capkData.index = capk.index;
				capkData.location = capk.location;
				capkData.modulus = capk.modulus;
				capkData.rid = capk.rid;
				capkData.size = capk.size;
			}
			audioController.updateCapk(capkData);
			return;
		}
		
		if (sessionActive) {
			activeConnection.updateCapk(TlvUtil.convertCapk(capk));
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
			notifyNoAudioDeviceDetected();
			return;
		}
		
		if (!TlvUtil.isValidCapk(capk)) {
			notifyError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
			return;
		}
		
		String tempCheckSum = TlvUtil.calculateCapkChecksum(capk);
		if (!tempCheckSum.equalsIgnoreCase(capk.checksum)) {
			notifyError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
			return;
		}
		
		String capkTempStr = "";
		String tempInput = "";
		
		tempInput = capk.location;
		if(tempInput.length()%2!=0) {
			tempInput = "0" + tempInput;
		}
		capkTempStr += "DF824A" + BluetoothManager.TlvDecoder.encodeLength(tempInput.length() / 2) + tempInput;
		tempInput = capk.rid;
		if(tempInput.length()%2!=0) {
			tempInput = "0" + tempInput;
		}
		capkTempStr += "DF824B" + BluetoothManager.TlvDecoder.encodeLength(tempInput.length() / 2) + tempInput;
		tempInput = capk.index;
		if(tempInput.length()%2!=0) {
			tempInput = "0" + tempInput;
		}
		capkTempStr += "9F22" + BluetoothManager.TlvDecoder.encodeLength(tempInput.length() / 2) + tempInput;
		tempInput = capk.exponent;
		if(tempInput.length()%2!=0) {
			tempInput = "0" + tempInput;
		}
		capkTempStr += "DF824D" + BluetoothManager.TlvDecoder.encodeLength(tempInput.length() / 2) + tempInput;
		tempInput = capk.size;
		if(tempInput.length()%2!=0) {
			tempInput = "0" + tempInput;
		}
		capkTempStr += "DF8250" + BluetoothManager.TlvDecoder.encodeLength(tempInput.length() / 2) + tempInput;
		tempInput = capk.modulus;
		if(tempInput.length()%2!=0) {
			tempInput = "0" + tempInput;
		}
		capkTempStr += "DF824E" + BluetoothManager.TlvDecoder.encodeLength(tempInput.length() / 2) + tempInput;
		tempInput = capk.checksum;
		if(tempInput.length()%2!=0) {
			tempInput = "0" + tempInput;
		}
		capkTempStr += "DF824F" + BluetoothManager.TlvDecoder.encodeLength(tempInput.length() / 2) + tempInput;
		capkBytes = CommandCodec.hexToBytes(capkTempStr);
		chunkIndex = 0;
		sendUpdateChunk();
		return;
	}

	/**
	 * Requests the list of EMV reports from the device.
	 */
	public void getEmvReportList() {
		Logger.log("[BBDeviceController] [getEmvReportList]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.getEmvReportList();
		} else {
			if (sessionActive) {
				activeConnection.getEmvReportList();
				return;
			}
			if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
				notifyNoAudioDeviceDetected();
				return;
			}

			commandQueue.reset();
			if (!sendCommand(new CommandPacket((byte) 106, new byte[]{commandPrefix})))
				notifyError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Requests one EMV report from the device.
	 * 
	 * @param applicationIndex
	 *            string index of application to get report
	 */
	public void getEmvReport(String applicationIndex) {
		Logger.log("[BBDeviceController] [getEmvReport] applicationIndex : " + applicationIndex);
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.getEmvReport(applicationIndex);
		} else {
			if (sessionActive) {
				activeConnection.getEmvReport(applicationIndex);
				return;
			}
			if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
				notifyNoAudioDeviceDetected();
				return;
			}
			
			String applicationIndexHexStr = applicationIndex;
			if ((applicationIndexHexStr.length() % 2) != 0)
				applicationIndexHexStr = "0" + applicationIndexHexStr;
			String tlv = "DF24"
					+ BluetoothManager.TlvDecoder.encodeLength((applicationIndexHexStr.length() / 2))
					+ applicationIndexHexStr;

			ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();;
			baOutputStream.write( commandPrefix );
			byte[] dataBuffer = CommandCodec.hexToBytes(tlv);
			baOutputStream.write(dataBuffer, 0, tlv.length()/2);
	
			commandQueue.reset();
			if (!sendCommand(new CommandPacket((byte) 108, baOutputStream.toByteArray())))
				notifyError(Error.DEVICE_BUSY, "");
		}
	}

	public void encryptPin(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [encryptPin]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.encryptPin(data);
		} else if (sessionActive) {
			activeConnection.encryptPin(data);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void encryptDataWithSettings(Hashtable<String, Object> data) {
		com.bbpos.bb03z.AudioEncryption.KeyUsage audioKeyUsage = null;
		Logger.log("[BBDeviceController] [encryptDataWithSettings]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			try {
				// the audio controller expects its own enum types
				if (data.containsKey("encryptionMethod")) {
					EncryptionMethod method = (EncryptionMethod) data.get("encryptionMethod");
					com.bbpos.bb03z.AudioEncryption.Method audioMethod = null;
					if (method != null) {
						switch (method) {
							case TDES_ECB:
								audioMethod = com.bbpos.bb03z.AudioEncryption.Method.TDES_ECB;
								break;
							case TDES_CBC:
								audioMethod = com.bbpos.bb03z.AudioEncryption.Method.TDES_CBC;
								break;
							case AES_ECB:
								audioMethod = com.bbpos.bb03z.AudioEncryption.Method.AES_ECB;
								break;
							case AES_CBC:
								audioMethod = com.bbpos.bb03z.AudioEncryption.Method.AES_CBC;
								break;
							case MAC_ANSI_X9_9:
								audioMethod = com.bbpos.bb03z.AudioEncryption.Method.MAC_ANSI_X9_9;
								break;
							case MAC_ANSI_X9_19:
								audioMethod = com.bbpos.bb03z.AudioEncryption.Method.MAC_ANSI_X9_19;
								break;
							case MAC_METHOD_1:
								audioMethod = com.bbpos.bb03z.AudioEncryption.Method.MAC_METHOD_1;
								break;
							case MAC_METHOD_2:
								audioMethod = com.bbpos.bb03z.AudioEncryption.Method.MAC_METHOD_2;
								break;
							default:
								audioMethod = null;
								break;
						}
					}
					data.put("encryptionMethod", audioMethod);
				}
				if (data.containsKey("encryptionKeySource")) {
					EncryptionKeySource source = (EncryptionKeySource) data.get("encryptionKeySource");
					com.bbpos.bb03z.AudioEncryption.KeySource audioKeySource = null;
					if (source != null) {
						switch (source) {
							case BY_DEVICE_16_BYTES_RANDOM_NUMBER:
								audioKeySource = com.bbpos.bb03z.AudioEncryption.KeySource.BY_DEVICE_16_BYTES_RANDOM_NUMBER;
								break;
							case BY_DEVICE_8_BYTES_RANDOM_NUMBER:
								audioKeySource = com.bbpos.bb03z.AudioEncryption.KeySource.BY_DEVICE_8_BYTES_RANDOM_NUMBER;
								break;
							case BOTH:
								audioKeySource = com.bbpos.bb03z.AudioEncryption.KeySource.BOTH;
								break;
							case BY_SERVER_16_BYTES_WORKING_KEY:
								audioKeySource = com.bbpos.bb03z.AudioEncryption.KeySource.BY_SERVER_16_BYTES_WORKING_KEY;
								break;
							case BY_SERVER_8_BYTES_WORKING_KEY:
								audioKeySource = com.bbpos.bb03z.AudioEncryption.KeySource.BY_SERVER_8_BYTES_WORKING_KEY;
								break;
							case STORED_IN_DEVICE_16_BYTES_KEY:
								audioKeySource = com.bbpos.bb03z.AudioEncryption.KeySource.STORED_IN_DEVICE_16_BYTES_KEY;
								break;
							default:
								audioKeySource = null;
								break;
						}
					}
					data.put("encryptionKeySource", audioKeySource);
				}
				if (data.containsKey("encryptionPaddingMethod")) {
					EncryptionPaddingMethod method = (EncryptionPaddingMethod) data.get("encryptionPaddingMethod");
					com.bbpos.bb03z.AudioEncryption.PaddingMethod audioPaddingMethod = null;
					if (method != null) {
						switch (method) {
							case ZERO_PADDING:
								audioPaddingMethod = com.bbpos.bb03z.AudioEncryption.PaddingMethod.ZERO_PADDING;
								break;
							case PKCS7:
								audioPaddingMethod = com.bbpos.bb03z.AudioEncryption.PaddingMethod.PKCS7;
								break;
							default:
								audioPaddingMethod = null;
								break;
						}
					}
					data.put("encryptionPaddingMethod", audioPaddingMethod);
				}
				if (data.containsKey("keyUsage")) {
					EncryptionKeyUsage usage = (EncryptionKeyUsage) data.get("keyUsage");
					if (usage != null) {
						switch (usage) {
							case TEK:
								audioKeyUsage = com.bbpos.bb03z.AudioEncryption.KeyUsage.TEK;
								break;
							case TAK:
								audioKeyUsage = com.bbpos.bb03z.AudioEncryption.KeyUsage.TAK;
								break;
							case TPK:
								audioKeyUsage = com.bbpos.bb03z.AudioEncryption.KeyUsage.TPK;
								break;
							default:
								break;
						}
					}
					data.put("keyUsage", audioKeyUsage);
				}
				audioController.encryptDataWithSettings(data);
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
			}
		} else if (sessionActive) {
			try {
				if (data.containsKey("encryptionMethod")) {
					data.put("encryptionMethod", TlvUtil.convertEncryptionMethod((EncryptionMethod) data.get("encryptionMethod")));
				}
				if (data.containsKey("encryptionKeySource")) {
					data.put("encryptionKeySource", TlvUtil.convertEncryptionKeySource((EncryptionKeySource) data.get("encryptionKeySource")));
				}
				if (data.containsKey("encryptionPaddingMethod")) {
					data.put("encryptionPaddingMethod",
							TlvUtil.convertEncryptionPaddingMethod((EncryptionPaddingMethod) data.get("encryptionPaddingMethod")));
				}
				if (data.containsKey("keyUsage")) {
					data.put("keyUsage", TlvUtil.convertEncryptionKeyUsage((EncryptionKeyUsage) data.get("keyUsage")));
				}
				activeConnection.encryptDataWithSettings(data);
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
			notifyNoAudioDeviceDetected();
		} else {
			commandQueue.reset();
			if (!data.containsKey("data")) {
				notifyError(Error.INPUT_INVALID, "");
			} else {
				String dataStr;
				try {
					dataStr = (String) data.get("data");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				if (dataStr.length() % 16 != 0) {
					notifyError(Error.INPUT_INVALID, "");
				} else {
					dataBytes = CommandCodec.hexToBytes(dataStr);
					chunkIndex = 0;
					sendFirmwareChunk();
				}
			}
		}
	}

	/**
	 * Injects a session key into the device.
	 * 
	 * @param data	key/value data. If "data" is given, the other fields are ignored; otherwise
	 * 					index : key index, from 0 to 4
	 * 					encSK : encrypted session key, 8 or 16 bytes as hex string
	 * 					kcv : key check value, 3 bytes as hex string
	 */
	public void injectSessionKey(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [injectSessionKey]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "injectSessionKey is not available in audio channel");
		} else {
			if (sessionActive) {
				activeConnection.injectSessionKey(data);
			} else {
				if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
					notifyNoAudioDeviceDetected();
					return;
				}
				
				String dataStr = data.get("data");
				String indexStr = data.get("index");
				String encSKStr = data.get("encSK");
				String kcvStr = data.get("kcv");
				if (dataStr!=null && !dataStr.equals("")) { //injectSessionKey("data") has higher priority
					commandQueue.reset();
					
					String tempDataStr = "";
					String dataTlv = "";
					dataStr = (String) data.get("data");
					if (dataStr != null) {
						dataTlv = TlvUtil.encodeTlv(dataStr, "DF827D");
						if (dataTlv == null) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
						tempDataStr += dataTlv;
					}
					
					ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();;
					byte[] dataBuffer = CommandCodec.hexToBytes(tempDataStr);
					baOutputStream.write( commandPrefix );
					baOutputStream.write( dataBuffer, 0, dataBuffer.length);
					if(sendCommand(new CommandPacket((byte) -94, baOutputStream.toByteArray())) == false) {
						notifyError(Error.DEVICE_BUSY, "");
					} else {
						bluetoothScanning = true;
					}
				}
				else if (indexStr == null || encSKStr == null || kcvStr == null || indexStr.equals("") || encSKStr.equals("") || kcvStr.equals("")) {
					notifyError(Error.INPUT_INVALID, "");
				} else {
					int index = 0;
					byte[] encryptedSessionKey;
					byte[] KCV;
					
					try {
						index = Integer.parseInt(indexStr);
						if (index < 0 || index > 4) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
						
						encryptedSessionKey = CommandCodec.hexToBytes(encSKStr);
						if (encryptedSessionKey.length != 16 && encryptedSessionKey.length != 8) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
						
						KCV = CommandCodec.hexToBytes(kcvStr);
						if (KCV.length != 3) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
					} catch (Exception e) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
					
					// length covers the index byte, the key and the KCV
					byte len = (byte) (encryptedSessionKey.length+1+KCV.length);
					
					String dataStr2 = "A8000101" + CommandCodec.encodeByte(len);
					
					commandQueue.reset();
					ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();;
					byte[] dataBuffer = CommandCodec.hexToBytes(dataStr2);
					baOutputStream.write( commandPrefix );
					baOutputStream.write( dataBuffer, 0, dataBuffer.length);
					baOutputStream.write( index );
					baOutputStream.write( encryptedSessionKey, 0, encryptedSessionKey.length );
					baOutputStream.write( KCV, 0, KCV.length );
					if(sendCommand(new CommandPacket((byte) -112, baOutputStream.toByteArray()))==false) {
						notifyError(Error.DEVICE_BUSY, "");
					} else {
						bluetoothScanning = true;
					}
				}
			}
		}
	}

	/**
	 * turn on the ICC power
	 */
	public void powerOnIcc(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [powerOnIcc]");
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.powerOnIcc();
		} else {
			if (sessionActive) {
				activeConnection.powerOnIcc(data);
				return;
			}
			if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
				notifyNoAudioDeviceDetected();
				return;
			}
			
			commandQueue.reset();
			if(sendCommand(new CommandPacket((byte) 38, new byte[]{commandPrefix})) == false) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * turn off the ICC power
	 */
	public void powerOffIcc() {
		Logger.log("[BBDeviceController] [powerOffIcc]");
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.powerOffIcc();
		} else {
			if (sessionActive) {
				activeConnection.powerOffIcc();
				return;
			}
			
			if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
				notifyNoAudioDeviceDetected();
				return;
			}
			
			commandQueue.reset();
			if(sendCommand(new CommandPacket((byte) 40, new byte[]{commandPrefix})) == false) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Sends an APDU to the card.
	 * 
	 * @param data	"apdu" : hex string of the APDU, "apduLength" : optional length, as String or Integer
	 */
	public void sendApdu(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [sendApdu] data : " + data);
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			if (!data.containsKey("apdu")) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
			if (!(data.get("apdu") instanceof String)) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
			String apdu = (String) data.get("apdu");
			if (!data.containsKey("apduLength")) {
				audioController.sendApdu(apdu);
				return;
			} else {
				if (data.get("apduLength") instanceof String) {
					try {
						int apduLength = Integer.parseInt((String) data.get("apduLength"));
						audioController.sendApduWithLength(apdu, apduLength);
						return;
					} catch (Exception e) {}
				} else if (data.get("apduLength") instanceof Integer) {
					int apduLength = (Integer) data.get("apduLength");
					audioController.sendApduWithLength(apdu, apduLength);
					return;
				}
			}
			notifyError(Error.INPUT_INVALID, "");
			return;
		}
		
		if (sessionActive) {
			activeConnection.sendApdu(data);
			return;
		}
		
		String apdu = null;
		int apduLength = 0;
		
		if (!data.containsKey("apdu") || !(data.get("apdu") instanceof String)) {
			notifyError(Error.INPUT_INVALID, "");
			return;
		}
		apdu = (String) data.get("apdu");
		
		if (data.containsKey("apduLength")) {
			if (data.get("apduLength") instanceof String) {
				try {
					apduLength = Integer.parseInt((String) data.get("apduLength"));
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
			} else if (data.get("apduLength") instanceof Integer) {
				apduLength = (Integer) data.get("apduLength");
			} else {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
		}
			
		if(apdu.length()==0 || !TlvUtil.isHex(apdu)){
			notifyError(Error.INPUT_INVALID, "");
		}else{
			
			if (data.containsKey("apduLength")) {
				autoConnect = false;
			}else{
				autoConnect = true;
			}
			commandQueue.reset();
			ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();;
			byte[] dataBuffer = new byte[2];
			dataBuffer[0] = (byte) (apduLength>>8);
			dataBuffer[1] = (byte) (apduLength&0xff);
			baOutputStream.write(dataBuffer,0,dataBuffer.length);
			dataBuffer = CommandCodec.hexToBytes(apdu);
			baOutputStream.write(dataBuffer,0,dataBuffer.length);
			if(sendCommand(new CommandPacket((byte) 120,baOutputStream.toByteArray()))==false) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * initialize Session
	 * 
	 * @param vendorToken token of the vendor
	 */
	public void initSession(String vendorToken) {
		Logger.log("[BBDeviceController] [initSession]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.initSession(vendorToken);
		} else {
			if (sessionActive) {
				activeConnection.initSession(vendorToken);
				return;
			}
			if (connectionMode == ConnectionModeInternal.AUDIO && !((HeadsetPlugReceiver) null).headsetPlugged) {
				notifyNoAudioDeviceDetected();
				return;
			}

			commandQueue.reset();
			String tempDataStr = "";
			String vendorTokenTlv = "";
			if (vendorToken != null) {
				try {
					if (!vendorToken.equalsIgnoreCase("")) {
						vendorTokenTlv = TlvUtil.encodeTlv(vendorToken, "DF8303");
						if (vendorTokenTlv == null) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						} else {
							tempDataStr += vendorTokenTlv;
						}
					}
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
			}
			deviceId = vendorToken;
			byte[] tlvBytes = CommandCodec.hexToBytes(tempDataStr);
		
			byte[] outData = new byte[tlvBytes.length + 3];
			System.arraycopy(tlvBytes, 0, outData, 3, tlvBytes.length);
			outData[0] = commandPrefix;
			outData[1] = 0x00;
			outData[2] = (byte) 0xFA;
			sendCommand(new CommandPacket((byte) 80, outData));
		}
	}

	public boolean isSessionInitialized() {
		Logger.log("[BBDeviceController] [isSessionInitialized]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			return audioController.isSessionInitialized();
		}
		if (sessionActive) {
			return activeConnection.isSessionInitialized();
		}
		// Without audio or a session, this is true only when sessionData is non-null and
		// non-empty.
		return (sessionData!=null&&!sessionData.equalsIgnoreCase(""));
	}


	/**
	 * reset the session to prepare for next transaction
	 */
	public void resetSession() {
		Logger.log("[BBDeviceController] [resetSession]");
		// Audio mode always goes to audioController, and other modes go to activeConnection only
		// while a session is active. With no session, clearSession handles the call instead of
		// reporting an error as the NFC methods do.
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.resetSession();
		} else if (sessionActive) {
			activeConnection.resetSession();
		} else {
			clearSession();
		}
	}

	/**
	 * perform the audio auto configure function
	 */
	public void startAudioAutoConfig() {
		Logger.log("[BBDeviceController] [startAudioAutoConfig]");
		audioController.startAutoConfig();
	}

	/**
	 * cancel the audio auto configure function
	 */
	public void cancelAudioAutoConfig() {
		Logger.log("[BBDeviceController] [cancelAudioAutoConfig]");
		audioController.cancelAutoConfig();
	}

	/**
	 * set the configuration for audio auto config
	 *
	 * @param settings the audio auto configuration settings
	 */
	public void setAudioAutoConfig(String settings) {
		Logger.log("[BBDeviceController] [setAudioAutoConfig] settings : " + settings);
		audioController.setAutoConfig(settings);
	}

	/**
	 * reset the audio configuration
	 */
	public void resetAudioConfig() {
		Logger.log("[BBDeviceController] [resetConfig]");
		audioController.resetConfig();
	}

	/**
	 * start detecting NFC cards
	 *
	 * @param data the input data
	 */
	public void startNfcDetection(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [startNfcDetection] data : " + data);
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.startNfcDetection(data);
		} else if (sessionActive) {
			activeConnection.startNfcDetection(data);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void startBarcodeReader(){
		Logger.log("[BBDeviceController] [startBarcodeReader]");
		barcodeReader.start();
	}

	public void stopBarcodeReader(){
		Logger.log("[BBDeviceController] [stopBarcodeReader]");
		barcodeReader.stop();
	}

	public boolean getBarcode() {
		Logger.log("[BBDeviceController] [getBarcode]");
		return barcodeReader.getBarcode();
	}

	/**
	 * stop the operations that are initiated by startNfcDetection()
	 *
	 * @param data the input data
	 */
	public void stopNfcDetection(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [stopNfcDetection] data : " + data);
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.stopNfcDetection(data);
		} else if (sessionActive) {
			activeConnection.stopNfcDetection(data);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * perform data exchange with NFC card
	 *
	 * @param data the input data
	 */
	public void nfcDataExchange(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [nfcDataExchange] data : " + data);
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			Hashtable<String, Object> data2 = (Hashtable<String, Object>)data.clone();
			if (data.containsKey("readNdefRecord")) {
				AudioTypes.NdefReadMode audioRecord = null;
				ReadNdefRecord record = (ReadNdefRecord)data.get("readNdefRecord");
				if (record != null) {
					switch (record) {
					case READ_1ST:
						audioRecord = AudioTypes.NdefReadMode.READ_1ST;
						break;
					case READ_NEXT:
						audioRecord = AudioTypes.NdefReadMode.READ_NEXT;
						break;
					}
				}
				data2.put("readNdefRecord", audioRecord);
			}
			audioController.nfcDataExchange(data2);
		} else if (sessionActive) {
			Hashtable<String, Object> data2 = (Hashtable<String, Object>)data.clone();
			if (data.containsKey("readNdefRecord")) {
				data2.put("readNdefRecord", DataHelper.toNdefRecordType((ReadNdefRecord)data.get("readNdefRecord")));
			}
			activeConnection.nfcDataExchange(data2);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * check whether the device is present
	 */
	public void isDeviceHere() {
		Logger.log("[BBDeviceController] [isDeviceHere]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			audioController.isDeviceHere();
		} else if (sessionActive) {
			activeConnection.isDeviceHere();
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * @return whether the audio jack device is plugged in
	 */
	public boolean isAudioDevicePlugged() {
		Logger.log("[BBDeviceController] [isAudioDevicePlugged]");
		return (audioController != null ? audioController.isDevicePlugged() : false);
	}

	/**
	 * get the API version
	 */
	public static String getApiVersion() {
		String versionStr = "3.1.0";
		Logger.log("[BBDeviceController] [getApiVersion] versionStr " + versionStr);
		return versionStr;
	}

	/**
	 * get the current connection mode
	 */
	public ConnectionMode getConnectionMode() {
		ConnectionMode result = ConnectionMode.NONE;
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			result = ConnectionMode.AUDIO;
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			result = ConnectionMode.BLUETOOTH;
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			result = ConnectionMode.BLUETOOTH;
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			result = ConnectionMode.NONE;
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			result = ConnectionMode.SERIAL;
		} else if (connectionMode == ConnectionModeInternal.USB) {
			result = ConnectionMode.USB;
		} else{
			result = ConnectionMode.NONE;
		}
		Logger.log("[BBDeviceController] [getConnectionMode] result : " + result);
		return result;
	}

	protected static ConnectionModeInternal getConnectionModeInternal() {
		return connectionMode;
	}

	/**
	 * convert bitmap to printing image command for printing
	 *
	 * @param bitmap  bitmap should have max width of 384 pixel
	 * @param threshold  threshold for transferring color pixel to black and white pixel
	 */
	public static byte[] getImageCommand(Bitmap bitmap, int threshold) {
		Logger.log("[BBDeviceController] [getImageCommand] bitmap : " + bitmap + ", threshold : " + threshold);

		if (bitmap.getWidth() > 384) {
			return null;
		}
		byte[] result = null;

		{
			boolean tempBitmap[] = null;

			// run-length encoding
			int runLength = 0;
			boolean isSequenceBlack = false;
			ByteArrayOutputStream dataCommand2 = new ByteArrayOutputStream();
			tempBitmap = new boolean[bitmap.getWidth() * bitmap.getHeight()];
			for (int y = 0; y < bitmap.getHeight(); y++) {
				byte[] HEADER_BYTES = CommandCodec.hexToBytes("1B2A43");
				dataCommand2.write(HEADER_BYTES, 0, HEADER_BYTES.length);
				dataCommand2.write((byte)bitmap.getWidth());
				dataCommand2.write((byte)(bitmap.getWidth() >> 8));
				isSequenceBlack = false;
				for (int x = 0; x < bitmap.getWidth(); x++) {
					int pixel = bitmap.getPixel(x, y);
					if ((pixel >>> 24 >= 0x32) && (((pixel & 0xFF) + ((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF)) / 3 < threshold)) {
						tempBitmap[y * bitmap.getWidth() + x] = true;
						if (isSequenceBlack) {
							runLength++;
							if (runLength > 0xFF) {
								dataCommand2.write(0xFF);
								dataCommand2.write(0);
								runLength -= 0xFF;
								continue;
							}
							continue;
						} else {
							isSequenceBlack = true;
							dataCommand2.write((byte)runLength);
							runLength = 1;
							continue;
						}
					} else {
						tempBitmap[y * bitmap.getWidth() + x] = false;
						if (!isSequenceBlack) {
							runLength++;
							if (runLength > 0xFF) {
								dataCommand2.write(0xFF);
								dataCommand2.write(0);
								runLength -= 0xFF;
								continue;
							}
							continue;
						} else {
							isSequenceBlack = false;
							dataCommand2.write((byte)runLength);
							runLength = 1;
							continue;
						}
					}

				}
				if (runLength > 0) {
					dataCommand2.write((byte)runLength);
					runLength = 0;
				}
				dataCommand2.write(0x0A);
			}

			byte[] runLengthImageCommand = dataCommand2.toByteArray();
			byte[] dataCommandArray = new byte[bitmap.getWidth() * (int) Math.ceil(bitmap.getHeight() / 8.0)];
			for (int x = 0; x < bitmap.getWidth(); x++) {
				for (int y = 0; y < (int) Math.ceil(bitmap.getHeight() / 8.0); y++) {
					for (int bi = 0; bi < 8; bi++) {
						if (y * 8 + bi < bitmap.getHeight()) {
							dataCommandArray[y * bitmap.getWidth() + x] |= (tempBitmap[(y * 8 + bi) * bitmap.getWidth() + x] ? 1 : 0) << (7 - bi);
						}
					}
				}
			}

			ByteArrayOutputStream dataCommand = new ByteArrayOutputStream();
			dataCommand.reset();
			for (int y = 0; y < dataCommandArray.length / bitmap.getWidth(); y++) {
				byte[] strHeader = CommandCodec.hexToBytes("1B2A00");
				dataCommand.write(strHeader, 0, strHeader.length);
				dataCommand.write((byte)bitmap.getWidth());
				dataCommand.write((byte)(bitmap.getWidth() >> 8));
				byte[] bandBytes = new byte[bitmap.getWidth()];
				System.arraycopy(dataCommandArray, y * bitmap.getWidth(), bandBytes, 0, bandBytes.length);
				dataCommand.write(bandBytes, 0, bandBytes.length);
				dataCommand.write(0x0A);
			}

			byte[] bitmapImageCommand = dataCommand.toByteArray();

			// return the imageCommand with smaller size between runLengthImageCommand and bitmapImageCommand
			result = (runLengthImageCommand.length < bitmapImageCommand.length ? runLengthImageCommand : bitmapImageCommand);
		}

		return result;
	}

	/**
	 * convert barcode to barcode command for printing
	 *
	 * @param barcodeData  barcode data in hashtable format
	 *                     example data contains:
	 *                     {
	 *                      barcodeDataString : strings of input barcode
	 *                      barcodeType       : 39
	 *                      barcodeHeight     : 100
	 *                     }
	 */
	public static byte[] getBarcodeCommand(Hashtable<String, String> barcodeData) {
		Logger.log("[BBDeviceController] [getBarcodeCommand] barcodeData : " + barcodeData);
		byte[] barcodeCommand = null;
		String dataStr = (String) barcodeData.get("barcodeDataString");
		String heightStr = (String) barcodeData.get("barcodeHeight");
		String type = (String) barcodeData.get("barcodeType");
		if (dataStr != null && heightStr != null && type != null ) {
			if (!(dataStr.equals(""))) {
				int height = 0;
				try {
					height = Integer.parseInt(heightStr);
				} catch (Exception e) {
					return barcodeCommand;
				}
				if (type.equals("39")) {
					String dataBit = "1001011011010";
					for (int i=0; i<dataStr.length(); i++) {
						char dataChar = dataStr.charAt(i);
						if (!BarcodeTables.code39Map.containsKey(dataChar)) {
							return null;
						}
						int index = BarcodeTables.code39Map.get(dataChar);
						String bit = BarcodeTables.code39Patterns[index];
						dataBit += bit;
						dataBit += "0";
					}
					dataBit += "100101101101";
					if (dataBit.length() > 384) {
						return null;
					}
					barcodeCommand = DataHelper.encodeBarcodeBits(dataBit, height);
				} else if (type.equals("128")) {
					String dataBit = "11010010000";

					int total = 104;
					for (int i=0; i<dataStr.length(); i++) {
						char dataChar = dataStr.charAt(i);
						if (!BarcodeTables.code128Map.containsKey(dataChar)) {
							return null;
						}
						int index = BarcodeTables.code128Map.get(dataChar);
						String bit = BarcodeTables.code128Patterns[index];
						dataBit += bit;
						total += index*(i+1);
					}
					int index = total%103;
					String bit = BarcodeTables.code128Patterns[index];
					dataBit += bit;
					dataBit += "1100011101011";
					if (dataBit.length() > 384) {
						return null;
					}
					barcodeCommand = DataHelper.encodeBarcodeBits(dataBit, height);
				}
			}
		}
		return barcodeCommand;
	}

	/**
	 * convert unicode string to unicode command for printing chinese characters
	 *
	 * @param s  unicode string
	 */
	public static byte[] getUnicodeCommand(String s) {
		Logger.log("[BBDeviceController] [getUnicodeCommand] s : " + s);
		byte[] result;
		if (s != null) {
			byte[] data = new byte[s.length()<<1];
			for (int j = 0; j<s.length(); j++){
				char c = s.charAt(j);
				data[j<<1] = (byte)(c>>8);
				data[(j<<1)+1] = (byte)c;
			}
			result = new byte[4+data.length];
			result[0] = 0x1C;
			result[1] = 0x55;
			result[2] = (byte)(data.length);
			result[3] = (byte)(data.length>>8);
			System.arraycopy(data, 0, result, 4, data.length);
		}
		else{
			result = new byte[0];
		}
		return result;
	}

	/**
	 * start the communication with the device using the serial communication channel
	 */
	public void startSerial() {
		Logger.log("[BBDeviceController] [startSerial]");
		Logger.log("[BBDeviceController] [startSerial] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		if (connectionMode == ConnectionModeInternal.NONE) {
			connectionMode = ConnectionModeInternal.SERIAL;
			connect();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while USB is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial again while serial is connected");
		}
	}

	/**
	 * stop the communication with the device using the serial communication channel
	 */
	public void stopSerial() {
		Logger.log("[BBDeviceController] [stopSerial]");
		if (connectionMode == ConnectionModeInternal.SERIAL) {
			if (activeConnection != null) {
				activeConnection.stopSerial();
			}
			connectionMode = ConnectionModeInternal.NONE;
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is USB");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop serial because serial is not connected.");
		}
	}

	/**
	 * start the communication with the device using the audio jack communication channel
	 */
	public void startAudio() {
		Logger.log("[BBDeviceController] [startAudio]");
		Logger.log("[BBDeviceController] [startAudio] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		if (connectionMode == ConnectionModeInternal.NONE) {
			connectionMode = ConnectionModeInternal.AUDIO;

			if (audioListener == null) {
				audioListener = new ControllerListenerBridge(instance);
			}

			if (audioController == null) {
				audioController = AudioController.getInstance(appContext, audioListener);
			}
			// Plug events are followed while audio is started; a plug state already broadcast
			// (sticky) arrives at once.
			appContext.registerReceiver(headsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
			audioController.start();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio again while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while USB is connected");
		}
	}

	/**
	 * stop the communication with the device using the audio jack communication channel
	 */
	public void stopAudio() {
		Logger.log("[BBDeviceController] [stopAudio]");
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			appContext.unregisterReceiver(headsetPlugReceiver);
			audioController.stop();
			connectionMode = ConnectionModeInternal.NONE;
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is USB");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop audio because audio is not started.");
		}
	}

	/**
	 * start the communication with the device using the USB communication channel
	 */
	public void startUsb() {
		Logger.log("[BBDeviceController] [startUsb]");
		Logger.log("[BBDeviceController] [startUsb] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ||
			!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			notifyError(Error.USB_NOT_SUPPORTED, "");
			return;
		}

		if (connectionMode == ConnectionModeInternal.NONE) {
			connectionMode = ConnectionModeInternal.USB;
			connectionState = ConnectionState.CONNECTING;
			buffer = new byte[0];

			disconnect();
			connect();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB again while USB is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while serial is connected");
		}
	}

	/**
	 * stop the communication with the device using the USB communication channel
	 */
	public void stopUsb() {
		Logger.log("[BBDeviceController] [stopUsb]");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ||
			!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			notifyError(Error.USB_NOT_SUPPORTED, "");
			return;
		}

		if (connectionMode == ConnectionModeInternal.USB) {
			if (connectionState == ConnectionState.CONNECTING) {
				notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is connecting.");
			}
			else{
				disconnect();
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop USB because USB is not connected.");
		}
	}


	public void startBTScan(String[] deviceName, int scanTimeout) {
		Logger.log("[BBDeviceController] [startScan] deviceNamePrefix : " + Arrays.toString(deviceName) + ", scanTimeout : " + scanTimeout);
		
		if (connectionMode == ConnectionModeInternal.NONE) {
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while audio is started");
			return;
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth 2.0 is connected");
			return;
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth low energy is connected");
			return;
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while serial is connected");
			return;
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while USB is connected");
			return;
		} else {
			return;
		}

		if (!hasLocationPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "");
			return;
		}

		if (scanTimeout < 0) {
			scanTimeout = 0;
		}

		if (connectionMode == ConnectionModeInternal.NONE) {
			bluetoothManager.scanBTv2(deviceName, scanTimeout);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while USB is connected");
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
			return;
		}
		
		
		if (connectionMode == ConnectionModeInternal.NONE) {
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while audio is started");
			return;
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while bluetooth 2.0 is connected");
			return;
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while bluetooth low energy is connected");
			return;
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while serial is connected");
			return;
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while USB is connected");
			return;
		} else {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
			bluetoothManager.scanBTv4(deviceName, scanTimeout);
		} else {
			notifyError(Error.BTV4_NOT_SUPPORTED, "");
		}

	}

	public void stopBTScan() {
		Logger.log("[BBDeviceController] [stopScan]");
		
		if (connectionMode == ConnectionModeInternal.NONE) {
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is audio");
			return;
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth 2.0");
			return;
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth low energy");
			return;
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is serial");
			return;
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is USB");
			return;
		} else {
			return;
		}

		if (connectionMode == ConnectionModeInternal.NONE) {
			bluetoothManager.stopBTv2Scan();

		}
		
		Logger.log("[BBDeviceController] [onBTScanStopped] (2)");
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onBTScanStopped();
				}
			}
		});
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
			return;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
			bluetoothManager.stopBTv4Scan();

			mainHandler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.onBTScanStopped();
					}
				}
			});
		} else {
			notifyError(Error.BTV4_NOT_SUPPORTED, "");
		}

	}

	public void connectBT(BluetoothDevice bluetoothDevice) {
		Logger.log("[BBDeviceController] [connectBT] bluetoothDevice : " + bluetoothDevice);
		Logger.log("[BBDeviceController] [connectBT] "+Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		if (connectionMode == ConnectionModeInternal.NONE) {
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
			return;
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth 2.0 is connected");
			return;
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth low energy is connected");
			return;
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
			return;
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
			return;
		} else {
			return;
		}
		
		if (!hasLocationPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "");
			return;
		}
		
		bluetoothManager.stopBTv2Scan();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
			bluetoothManager.stopBTv4Scan();
		}
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
			startBTv2Connection(bluetoothDevice);
			return;
		}

		
		if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
			startBTv2Connection(bluetoothDevice);
			return;
		} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
			BluetoothDevice btDevice = bluetoothManager.findBTv2Device(bluetoothDevice);

			if (btDevice == null) {
				if (connectionMode == ConnectionModeInternal.NONE) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
						connectionMode = ConnectionModeInternal.BLUETOOTH_4;
						bluetoothManager.stopBTv4Scan();
						bluetoothManager.connectBTv4(bluetoothDevice);
					} else {
						notifyError(Error.BTV4_NOT_SUPPORTED, "");
					}
				} else if (connectionMode == ConnectionModeInternal.AUDIO) {
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
					return;
				} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
					return;
				} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
					return;
				} else if (connectionMode == ConnectionModeInternal.SERIAL) {
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
					return;
				} else if (connectionMode == ConnectionModeInternal.USB) {
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
					return;
				}
				
			} else {
				startBTv2Connection(btDevice);
			}
			
		} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
			startBTv2Connection(bluetoothDevice);
		} else {
			startBTv2Connection(bluetoothDevice);
		}

	}

	private void startBTv2Connection(BluetoothDevice bluetoothDevice) {
		
		if (connectionMode == ConnectionModeInternal.NONE) {
			connectionMode = ConnectionModeInternal.BLUETOOTH_2;
			bluetoothManager.connectBTv2(bluetoothDevice);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 again while bluetooth is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while USB is connected");
		}

		
	}

	public void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
		Logger.logInternal("[BBDeviceController] [internalFunction1] bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);

		if (connectionMode == ConnectionModeInternal.NONE) {
			connectionMode = ConnectionModeInternal.BLUETOOTH_2;
			bluetoothManager.connectBTv2Socket(bluetoothDevice, bluetoothSocket);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}

	}

	public void disconnectBT() {
		Logger.log("[BBDeviceController] [disconnectBT]");

		if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
				if (sessionActive) {
					activeConnection.onBTv2Disconnected();
				}
				
				bluetoothManager.disconnectBTv2(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
				connectionMode = ConnectionModeInternal.NONE;

			} else if (connectionMode == ConnectionModeInternal.AUDIO) {
				notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is audio");
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is bluetooth low energy");
			} else if (connectionMode == ConnectionModeInternal.SERIAL) {
				notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is serial");
			} else if (connectionMode == ConnectionModeInternal.USB) {
				notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is USB");
			} else {
				notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop BTv2 because blutooth 2.0 is not connected.");
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
				if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
						if (sessionActive) {
							activeConnection.onBTv4Disconnected();
						}
						bluetoothManager.disconnectBTv4();
						connectionMode = ConnectionModeInternal.NONE;
					} else {
						notifyError(Error.BTV4_NOT_SUPPORTED, "");
					}
				} else if (connectionMode == ConnectionModeInternal.AUDIO) {
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is audio");
				} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is bluetooth low energy");
				} else if (connectionMode == ConnectionModeInternal.SERIAL) {
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is serial");
				} else if (connectionMode == ConnectionModeInternal.USB) {
					notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is USB");
				} else {
					notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected.");
				}
			}
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is USB");
		} else {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth because bluetooth is not connected.");
		}

	}

	public void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream myPipedInputStream, Object lock) {
		Logger.logInternal("[BBDeviceController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + lock);

		if (connectionMode == ConnectionModeInternal.NONE) {
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
			return;
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
			return;
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
			return;
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
			return;
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
			return;
		} else {
			return;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && appContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
			connectionMode = ConnectionModeInternal.BLUETOOTH_4;
			bluetoothManager.connectBTv4Gatt(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, lock);
		} else {
			notifyError(Error.BTV4_NOT_SUPPORTED, "");
		}

	}

	private static boolean hasLocationPermission() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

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

				if (command != null && !command.equals("")) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					baos.write(commandPrefix);
					byte[] b = CommandCodec.hexToBytes(command);
					baos.write(b, 0, b.length);
					Command cmd = new CommandPacket((byte) 0x90, baos.toByteArray());

					if (!sendCommand(cmd)) {
						notifyError(Error.DEVICE_BUSY, "");
					}
				} else {
					notifyError(Error.INPUT_INVALID, "");
				}
			}
		}
	}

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

				commandQueue.reset();
				isResetPending = true;
				Command cmd = new CommandPacket((byte) 0x08, new byte[]{commandPrefix});
				sendCommand(cmd);
			}
		}
	}

	public void setDetectAudioDevicePlugged(boolean detectDeviceChange) {
		Logger.debug("[BBDeviceController] [setDetectAudioDevicePlugged] detectDeviceChange : " + "" + detectDeviceChange);
		audioController.setDetectPlugged(detectDeviceChange);
	}

	public boolean getDetectAudioDevicePlugged() {
		boolean ret = audioController.isDetectPlugged();
		Logger.debug("[BBDeviceController] [getDetectAudioDevicePlugged] result : " + "" + ret);
		return ret;
	}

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
		Logger.setEnabled(debugLogEnabled, BBDeviceController.instance);
	}

	public static boolean isDebugLogEnabled() {
		boolean ret = Logger.isEnabled();
		Logger.debug("[BBDeviceController] [isDebugLogEnabled] result : " + "" + ret);
		return ret;
	}

	/*
	 * The audio reader's events as ControllerListenerBridge hands them on, each to the notify* or
	 * on* method that reports the same result. Those with no such method are only logged.
	 */

	protected final void handleRawMessage(boolean decodeData, String data) {
		onAudioAutoConfigCompleted(decodeData, data);
	}

	protected final void handleAudioAutoConfigError(AudioAutoConfigError error) {
		onAudioAutoConfigError(error);
	}

	protected final void handleVolumeLevel(double volume) {
		onAudioAutoConfigProgressUpdate(volume);
	}

	protected final void handleDeviceReady() {
		Logger.debug("[BBDeviceController] [handleDeviceReady]");
	}

	protected final void handleBatteryStatus(BatteryStatus status) {
		notifyBatteryLow(status);
	}

	protected final void handlePowerChanged(boolean isPowerOn) {
		notifyPowerOffIccResult(!isPowerOn);
	}

	protected final void handleUpdateStart() {
		Logger.debug("[BBDeviceController] [handleUpdateStart]");
	}

	protected final void handleUpdateEnd() {
		Logger.debug("[BBDeviceController] [handleUpdateEnd]");
	}

	protected final void handleError(Error error, String message) {
		notifyError(error, message);
	}

	protected final void handleConnected() {
		Logger.debug("[BBDeviceController] [handleConnected]");
	}

	protected final void handleDisconnected() {
		Logger.debug("[BBDeviceController] [handleDisconnected]");
	}

	protected final void handleBluetoothStateChanged() {
		Logger.debug("[BBDeviceController] [handleBluetoothStateChanged]");
	}

	protected final void handleInitialized() {
		onSessionInitialized();
	}

	protected final void handleDisplayText(DisplayText displayText) {
		notifyDisplayTextRequested(displayText);
	}

	protected final void handleStandby() {
		onRequestPinEntry();
	}

	protected final void handleDataReceived(String data) {
		onRequestOnlineProcess(data);
	}

	protected final void handleLegacyTimeout() {
		Logger.debug("[BBDeviceController] [handleLegacyTimeout]");
	}

	protected final void handleDeviceList(ArrayList<String> devices) {
		notifyRequestSelectApplication(devices);
	}

	protected final void handlePeripheralFound() {
		Logger.debug("[BBDeviceController] [handlePeripheralFound]");
	}

	protected final void handlePeripheralLost() {
		notifyNoAudioDeviceDetected();
	}

	protected final void handleDeviceName(String deviceName) {
		Logger.debug("[BBDeviceController] [handleDeviceName]");
	}

	protected final void handleApduResponse(boolean fromCommand, Hashtable<String, Object> dataTable) {
		notifyApduResult(fromCommand, dataTable);
	}

	protected final void handleKsnReceived(String ksn) {
		Logger.debug("[BBDeviceController] [handleKsnReceived]");
	}

	protected final void handleCapkEntry(CAPK data) {
		notifyCapkDetail(data);
	}

	protected final void handleCapkList(List<CAPK> list) {
		notifyCapkList(list);
	}

	protected final void handleKeyInfo(String id) {
		notifyCapkLocation(id);
	}

	protected final void handleCommStatus(boolean reachable) {
		onDeviceHere(reachable);
	}

	protected final void handleCheckCardResult(CheckCardResult result, Hashtable<String, String> decodeData) {
		notifyCheckCardResultWithData(result, decodeData);
	}

	protected final void handleDeviceInfo(Hashtable<String, String> deviceInfoData) {
		notifyDeviceInfo(deviceInfoData);
	}

	protected final void handleEmvCardBalance(boolean hasNfcResponse, String balance) {
		notifyEmvCardBalance(hasNfcResponse, balance);
	}

	protected final void handleEmvCardData(boolean hasNfcResponse, String cardData) {
		notifyEmvCardDataResult(hasNfcResponse, cardData);
	}

	protected final void handleEmvCardNumber(boolean hasNfcResponse, String pan) {
		notifyEmvCardNumber(hasNfcResponse, pan);
	}

	protected final void handleStringArray(String[] dataArray) {
		notifyEmvTransactionLog(dataArray);
	}

	protected final void handleReportString(String data) {
		notifyEmvReport(data);
	}

	protected final void handleTagData(Hashtable<String, String> tlvTable) {
		notifyBatchData(encodeTlv(tlvTable));
	}

	protected final void handleStringsAvailable(String[] list) {
		notifyEmvLoadLog(list);
	}

	protected final void handleBooleanTable(boolean success, Hashtable<String, String> dataTable) {
		notifyEncryptDataResult(success, dataTable);
	}

	protected final void handleHashtableCommand(Hashtable<String, String> table) {
		notifyEmvReportList(table);
	}

	protected final void handleConfigResult(boolean result, Hashtable<String, String> dataTable) {
		notifyReadTerminalSettingResult(result ? TerminalSettingStatus.SUCCESS : TerminalSettingStatus.TAG_NOT_FOUND, encodeTlv(dataTable));
	}

	protected final void handleNfcDetectCardResult(NfcDetectCardResult result, Hashtable<String, Object> dataTable) {
		onReturnNfcDetectCardResult(result, dataTable);
	}

	protected final void handleCardPresent(boolean hasNfcResponse) {
		Logger.debug("[BBDeviceController] [handleCardPresent]");
	}

	protected final void handlePrompt(boolean fromResponse, String promptMessage, String formatID, int timeout) {
		notifyPowerOnIccResult(fromResponse, promptMessage, formatID, timeout);
	}

	protected final void handleEmvEvent(String event, String data) {
		notifyDeviceEvent(event, data);
	}

	protected final void handleReversalData(String tlv) {
		notifyReversalData(tlv);
	}

	protected final void handleTransactionResult(TransactionResult result, Hashtable<String, String> decodeData) {
		notifyTransactionResult(result, decodeData);
	}

	protected final void handleTransactionStarted(boolean isCardPresent) {
		Logger.debug("[BBDeviceController] [handleTransactionStarted]");
	}

	protected final void handleCardStatus(String event) {
		Logger.debug("[BBDeviceController] [handleCardStatus]");
	}

	protected final void handleIntegerTable(Hashtable<Integer, String> dataTable) {
		notifyViposBatchExchangeApduResult(dataTable);
	}

	protected final void handleStringEvent(String event) {
		notifyPinEntryResult(PinEntryResult.valueOf(event), new Hashtable<String, String>());
	}

	protected final void handleStop() {
		Logger.debug("[BBDeviceController] [handleStop]");
	}

	protected final void handleProgress() {
		onRequestTerminalTime();
	}

	protected final void handleComplete() {
		onRequestFinalConfirm();
	}

	protected final void handleCheckCardMode(CheckCardMode result) {
		notifyWaitingForCard(result);
	}

	protected final void handleSettingChanged(boolean reportable, Hashtable<String, String> dataTable) {
		notifyUpdateTerminalSettingResult(reportable ? TerminalSettingStatus.SUCCESS : TerminalSettingStatus.TLV_INCORRECT);
	}

	protected final void handleAcknowledge(boolean reportable) {
		notifyUpdateCapkResult(reportable);
	}

	protected final void handleAcknowledgeWithData(boolean reportable, Hashtable<String, String> dataTable) {
		onReturnNfcDataExchangeResult(reportable, dataTable);
	}

	protected final void handleSessionError(SessionError error, String message) {
		onSessionError(error, message);
	}

	protected final void handlePowerDown() {
		onPowerDown();
	}

	protected final void handleObjectTable(Hashtable<String, Object> dataTable) {
		notifyReadAidResult(dataTable);
	}

	protected final void handleTlvTable(Hashtable<String, String> dataTable) {
		Logger.debug("[BBDeviceController] [handleTlvTable]");
	}

	protected final void handlePreparing() {
		notifyRequestSetAmount();
	}

	protected final void handleCancel() {
		notifyCancelCheckCardResult(true);
	}
}
