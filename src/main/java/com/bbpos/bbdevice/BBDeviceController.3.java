package com.bbpos.bbdevice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bb03z.AudioController;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * All state here is static, so every instance shares one connection, one session and one listener.
 * Every listener callback is posted to the main looper, and the listener must be non-null by the
 * time each posted runnable runs.
 */
public class BBDeviceController {

	public static enum ConnectionState { IDLE, CONNECTING, DISCONNECTING, CONNECTED } 

	public static enum CheckCardResult { NO_CARD, INSERTED_CARD, NOT_ICC, BAD_SWIPE, MSR, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED, MANUAL_PAN_ENTRY };
	public static enum TransactionResult { APPROVED, TERMINATED, DECLINED, CANCELED_OR_TIMEOUT, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, APPLICATION_BLOCKED, ICC_CARD_REMOVED, CARD_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED, INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NO_EMV_APPS, CARD_SCHEME_NOT_MATCHED, CANCELED, TIMEOUT };
	public static enum PrintResult { SUCCESS, NO_PAPER_OR_COVER_OPENED, WRONG_PRINTER_COMMAND, OVERHEAT, PRINTER_ERROR };
	public static enum PhoneEntryResult { ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS };
	public static enum PinEntryResult { ENTERED, BYPASS, CANCEL, TIMEOUT, WRONG_PIN_LENGTH, INCORRECT_PIN };
	public static enum TerminalSettingStatus { SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, BOOTLOADER_NOT_SUPPORT, TAG_NOT_ALLOWED_TO_ACCESS, USER_DEFINED_DATA_NOT_ENALBLED, TAG_NOT_WRITTEN_CORRECTLY, INVALID_VALUE };
	
	/**
	 * Runnables posted to one Handler without delay run in posting order. So within one notify
	 * method, the OTA step always runs before the listener callback posted after it.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private static AudioController audioController = null;
	
	protected static boolean sessionActive = false;
	private static ConnectionState connectionState = ConnectionState.IDLE;

	/**
	 * Stays -1 until the first application list arrives.
	 */
	private static int applicationCount = -1;
	/**
	 * Set only when the listener is asked for an amount because no transaction type was known yet.
	 */
	private static boolean amountPending = false;
	private static boolean emvCardNumberRequested = false;

	private static TransactionType transactionType = null;

	private static Context appContext = null;
	private static BluetoothManager bluetoothManager = null;

	protected static BBDeviceControllerListener listener = null;

	protected static boolean bluetoothScanning = false;

	/**
	 * While true, device info is diverted to the OTA controller instead of the listener.
	 */
	private static boolean isResetPending = false;
	
	protected static boolean autoConnect = false;

	/**
	 * Gates every OTA notification sent on disconnect.
	 */
	private static boolean isOtaEnabled = false;

	/**
	* notifies the listener that the serial device is disconnected
	*/
	protected final void notifySerialDisconnected() {
		Logger.log("[BBDeviceController] [onSerialDisconnected]");
		// State is cleared synchronously, before anything is posted. Code that runs after this
		// method returns already sees the session as inactive.
		sessionActive = false;
		resetSession2();

		// The OTA controller is told about the disconnect only when isOtaEnabled is set. Any
		// Throwable it raises is swallowed, so the listener's onSerialDisconnected, posted next,
		// still runs.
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
		
		// The state is set before posting, so the listener already sees CONNECTED inside
		// onUsbConnected.
		connectionState = ConnectionState.CONNECTED;
		resetSession2();
		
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

		// Both flags are reset before the callbacks are queued, so the OTA step and
		// onUsbDisconnected both observe IDLE.
		sessionActive = false;
		connectionState = ConnectionState.IDLE;
		resetSession2();

		// Same ordering as the serial case: the OTA notice runs first, and its failures never
		// block onUsbDisconnected.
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
		
		// Plain results reach the listener with null decodeData. The null is handled when logging
		// the keys.
		notifyCheckCardResultWithData(cardStatus, null);
	}

	protected final void notifyCheckCardResultWithData(final CheckCardResult cardStatus, final Hashtable<String, String> decodeData) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);

		Logger.log("[BBDeviceController] [onReturnCheckCardResult] decodeData keys : " + (decodeData == null ? null : decodeData.keySet()));

		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				// INSERTED_CARD and MSR results sleep 100 ms on the main thread before delivery.
				// Every callback posted after this one waits too. An interrupt ends the wait
				// early, but the result is still delivered.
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
				// This branch runs on the caller's thread, not the main looper. It writes into the
				// caller's own table, storing sessionActive as the string "true" or "false".
				deviceInfoTable.put("isNewProtocol", sessionActive+"");
				BBDeviceOTAController.getInstance(null, null).internalFunction2(deviceInfoTable);
			} catch(Throwable e1) {
				// If the OTA hand-off throws anything, the device info is dropped. Only
				// Error.UNKNOWN with an empty message is reported.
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

	/**
	 * The static notify methods only log. Nothing from them reaches the listener.
	 */
	protected static void notifyEmvTransactionLog(String[] transactionLogs) {
		Logger.log("[BBDeviceController] [onReturnEmvTransactionLog] transactionLogs : " + transactionLogs);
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
				// The amount confirmation also waits 100 ms on the main thread. Any exception from
				// the sleep is ignored.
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

		// While emvCardNumberRequested is false, the raw TLV goes to onReturnEmvCardDataResult.
		// Otherwise the TLV is reduced to a card number for onReturnEmvCardNumber.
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
						// Decoding happens inside the posted runnable, so it runs on the main
						// thread.
						Hashtable<String, String> tlvData = decodeTlv(tlv);
						String maskedPan = tlvData.get("maskedPAN");
		
						if (maskedPan != null) {
							// show padding digits as X and drop the trailing ones
							maskedPan = maskedPan.replaceAll("f", "X");
							maskedPan = maskedPan.replaceAll("F", "X");
							// Example: "476173FFFFFF0119FF" becomes "476173XXXXXX0119XX", then
							// "476173XXXXXX0119" once the trailing X's are dropped. A value made
							// only of f/F digits ends up empty and is still reported as success.
							while (maskedPan.endsWith("X")) {
								maskedPan = maskedPan.substring(0, maskedPan.length() - 1);
							}
							listener.onReturnEmvCardNumber(true, maskedPan);
						} else {
							// A failed read and a TLV without a maskedPAN entry both reach the
							// listener the same way: false with an empty string.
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
				// KeyManagement.ControllerEventListener. Otherwise they are dropped. Key exchange
				// maps to onIdle whatever isSuccess is.
				if (listener instanceof KeyManagement.ControllerEventListener) {
					((KeyManagement.ControllerEventListener)listener).onIdle();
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
				// Master key injection maps to onPending whatever isSuccess is.
				if (listener instanceof KeyManagement.ControllerEventListener) {
					((KeyManagement.ControllerEventListener)listener).onPending();
				}
			}
		});
	}

	protected final void notifyIntegrityCheckResult(final boolean isSuccess) {
		Logger.log("[BBDeviceController] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
		
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				// The integrity check maps to onReady whatever isSuccess is.
				if (listener instanceof KeyManagement.ControllerEventListener) {
					((KeyManagement.ControllerEventListener)listener).onReady();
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
		// With a transaction type already set, the amount is sent at once on the caller's thread
		// and the listener is never asked.
		if (BBDeviceController.transactionType != null) {
			sendTransactionData();
		} else {
			// The flag is raised before the request is posted, so it is already true when
			// onRequestSetAmount runs.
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

		// The count is stored on the caller's thread before the listener sees the list. appList
		// must be non-null, or size() throws here and no callback is posted.
		applicationCount = appList.size();
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				listener.onRequestSelectApplication(appList);
			}
		});
	}
}
