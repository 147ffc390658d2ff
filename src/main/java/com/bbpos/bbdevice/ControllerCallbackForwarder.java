/*
 * Translates the callbacks of the lower-level BleController listener into calls on one
 * BBDeviceController, so the controller's own listeners see the controller's enum types rather
 * than the engine's. Most callbacks are forwarded unchanged or after a one-to-one enum mapping.
 * Some results are renamed, collapsed into another value or dropped, and a few are rerouted to the
 * controller's error path. A few data tables are reshaped on the way, for example through TlvUtil
 * converters or BleController.encode. USB disconnection and certain connection errors also reset
 * shared static state on BBDeviceController (session flag, buffer, connection mode) before the app
 * is told.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;
import com.bbpos.bbdevice.BBDeviceController.ConnectionModeInternal;
import com.bbpos.bbdevice.BBDeviceController.DisplayText;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.PhoneEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntrySource;
import com.bbpos.bbdevice.BBDeviceController.PrintResult;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice001.BleController;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds no state of its own besides the controller reference, so every forwarded call acts on that
 * one controller and on the static fields of BBDeviceController and BluetoothManager.
 */
final class ControllerCallbackForwarder implements BleController.Listener {
	/**
	 * Receiver of every forwarded event; it is assigned once in the constructor, and a null here
	 * would make the first forwarded callback throw NullPointerException.
	 */
	private BBDeviceController controller;
	/**
	 * Created inside the package with the controller that should receive the engine's events; the
	 * argument is stored without a null check.
	 */
	protected ControllerCallbackForwarder(BBDeviceController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onDeviceDetected() {
		
	}
	@Override
	public void onBt2Connected() {
		// The device passed on is whatever BluetoothManager.connectedDevice holds when this
		// callback runs, so that static field has to be set before the classic link reports
		// connected.
		controller.notifyBt2Connected(BluetoothManager.connectedDevice);
	}
	@Override
	public void onBt2Disconnected() {
		controller.notifyBt2Disconnected();
	}
	@Override
	public void onBt4Connected() {
		// Reads the same static BluetoothManager.connectedDevice as the classic path, so a BLE
		// connection reports the device last stored there.
		controller.notifyBt4Connected(BluetoothManager.connectedDevice);
	}
	@Override
	public void onBt4Disconnected() {
		
	}
	@Override
	public void onSerialConnected() {
		controller.notifySerialConnected();
	}
	@Override
	public void onSerialDisconnected() {
		controller.notifySerialDisconnected();
	}
	@Override
	public void onUsbConnected() {
		controller.notifyUsbConnected();
	}
	
	/**
	 * Resets the shared static state before the app hears about it: the session flag and buffer
	 * are cleared, the mode goes to NONE and disconnect runs, and only then does
	 * notifyUsbDisconnected fire, so a listener reacting to it sees an already idle controller.
	 */
	@Override
	public void onUsbDisconnected() {
		BBDeviceController.sessionActive = false;
		BBDeviceController.buffer = null;
		BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
		BBDeviceController.disconnect();
		controller.notifyUsbDisconnected();
	}
	@Override
	public void onWaitingForCard(com.bbpos.bbdevice001.BleController.CardEntryMode mode) {
		// Each engine card-entry mode maps to the CheckCardMode constant of the same name; a value
		// outside these seven falls to default and produces no callback at all.
		switch(mode) {
		case SWIPE: controller.notifyWaitingForCard(CheckCardMode.SWIPE); break;
		case INSERT: controller.notifyWaitingForCard(CheckCardMode.INSERT); break;
		case TAP: controller.notifyWaitingForCard(CheckCardMode.TAP); break;
		case SWIPE_OR_INSERT: controller.notifyWaitingForCard(CheckCardMode.SWIPE_OR_INSERT); break;
		case SWIPE_OR_TAP: controller.notifyWaitingForCard(CheckCardMode.SWIPE_OR_TAP); break;
		case INSERT_OR_TAP: controller.notifyWaitingForCard(CheckCardMode.INSERT_OR_TAP); break;
		case SWIPE_OR_INSERT_OR_TAP: controller.notifyWaitingForCard(CheckCardMode.SWIPE_OR_INSERT_OR_TAP); break;
		default: break;
		}
	}
	@Override
	public void onWaitingReprintOrPrintNext() {
		controller.onWaitingReprintOrPrintNext();
	}
	@Override
	public void onDisplayIdle() {
		
	}
	
	@Override
	public void onDisplayBusy() {
		
	}
	
	@Override
	public void onDisplayPrompt() {
		
	}
	
	@Override
	public void onClearDisplay() {
		controller.onRequestClearDisplay();
	}
	
	@Override
	public void onDisplayAsterisk(int asteriskCount) {
		controller.onRequestDisplayAsterisk(asteriskCount);
	}
	
	@Override
	public void onDisplayText(com.bbpos.bbdevice001.BleController.DisplayMessage message) {
		// Most messages map to the DisplayText constant of the same name, but some have no
		// counterpart and just break, so the app never sees them: AMOUNT, AMOUNT_OK_OR_NOT,
		// CANCEL_OR_ENTER, CARD_ERROR, PROCESSING_ERROR, USE_CHIP_READER, WELCOME,
		// PRESENT_ONLY_ONE_CARD, TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED and CAPK_LOADING_FAILED.
		switch (message) {
		case AMOUNT: break;
		case AMOUNT_OK_OR_NOT: break;
		case APPROVED: controller.notifyDisplayTextRequested(DisplayText.APPROVED); break;
		case CALL_YOUR_BANK: controller.notifyDisplayTextRequested(DisplayText.CALL_YOUR_BANK); break;
		case CANCEL_OR_ENTER: break;
		case CARD_ERROR: break;
		case DECLINED: controller.notifyDisplayTextRequested(DisplayText.DECLINED); break;
		case ENTER_AMOUNT: controller.notifyDisplayTextRequested(DisplayText.ENTER_AMOUNT); break;
		case ENTER_PIN: controller.notifyDisplayTextRequested(DisplayText.ENTER_PIN); break;
		case INCORRECT_PIN: controller.notifyDisplayTextRequested(DisplayText.INCORRECT_PIN); break;
		case INSERT_CARD: controller.notifyDisplayTextRequested(DisplayText.INSERT_CARD); break;
		case NOT_ACCEPTED: controller.notifyDisplayTextRequested(DisplayText.NOT_ACCEPTED); break;
		case PIN_OK: controller.notifyDisplayTextRequested(DisplayText.PIN_OK); break;
		case PLEASE_WAIT: controller.notifyDisplayTextRequested(DisplayText.PLEASE_WAIT); break;
		case PROCESSING_ERROR: break;
		case REMOVE_CARD: controller.notifyDisplayTextRequested(DisplayText.REMOVE_CARD); break;
		case USE_CHIP_READER: break;
		case USE_MAG_STRIPE: controller.notifyDisplayTextRequested(DisplayText.USE_MAG_STRIPE); break;
		case TRY_AGAIN: controller.notifyDisplayTextRequested(DisplayText.TRY_AGAIN); break;
		case WELCOME: break;
		// Renamed on the way: the engine's INSERT_OR_TAP_CARD reaches the app as PRESENT_CARD.
		case INSERT_OR_TAP_CARD: controller.notifyDisplayTextRequested(DisplayText.PRESENT_CARD); break;
		case PROCESSING: controller.notifyDisplayTextRequested(DisplayText.PROCESSING); break;
		case INSERT_OR_SWIPE_CARD: controller.notifyDisplayTextRequested(DisplayText.INSERT_OR_SWIPE_CARD); break;
		case PRESENT_ONLY_ONE_CARD: break;
		case APPROVED_PLEASE_SIGN: controller.notifyDisplayTextRequested(DisplayText.APPROVED_PLEASE_SIGN);break;
		case AUTHORISING: controller.notifyDisplayTextRequested(DisplayText.AUTHORISING);break;
		case INSERT_SWIPE_OR_TRY_ANOTHER_CARD: controller.notifyDisplayTextRequested(DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD);break;
		case REFER_TO_YOUR_PAYMENT_DEVICE: controller.notifyDisplayTextRequested(DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE); break;
		// Renamed as well: TAP_CARD_AGAIN is reported as PRESENT_CARD_AGAIN.
		case TAP_CARD_AGAIN: controller.notifyDisplayTextRequested(DisplayText.PRESENT_CARD_AGAIN); break;
		case LAST_PIN_TRY: controller.notifyDisplayTextRequested(DisplayText.LAST_PIN_TRY); break;
		case TRANSACTION_TERMINATED: controller.notifyDisplayTextRequested(DisplayText.TRANSACTION_TERMINATED); break;
		case SELECT_ACCOUNT: controller.notifyDisplayTextRequested(DisplayText.SELECT_ACCOUNT); break;
		case TRY_ANOTHER_INTERFACE: break;
		case ONLINE_REQUIRED: break;
		case CAPK_LOADING_FAILED: break;
		case MULTIPLE_CARDS_DETECTED: controller.notifyDisplayTextRequested(DisplayText.MULTIPLE_CARDS_DETECTED); break;
		case TIMEOUT: controller.notifyDisplayTextRequested(DisplayText.TIMEOUT); break;
		case APPLICATION_EXPIRED: controller.notifyDisplayTextRequested(DisplayText.APPLICATION_EXPIRED);break;
		case FINAL_CONFIRM: controller.notifyDisplayTextRequested(DisplayText.FINAL_CONFIRM);break;
		case SHOW_THANK_YOU: controller.notifyDisplayTextRequested(DisplayText.SHOW_THANK_YOU);break;
		case PIN_TRY_LIMIT_EXCEEDED: controller.notifyDisplayTextRequested(DisplayText.PIN_TRY_LIMIT_EXCEEDED);break;
		case NOT_ICC_CARD: controller.notifyDisplayTextRequested(DisplayText.NOT_ICC_CARD);break;
		case CARD_INSERTED: controller.notifyDisplayTextRequested(DisplayText.CARD_INSERTED);break;
		case CARD_REMOVED: controller.notifyDisplayTextRequested(DisplayText.CARD_REMOVED);break;
		default: break;
		}
	}

	@Override
	public void onFinalConfirm() {
		// Device-side prompts such as this one, online processing, PIN entry, print data, terminal
		// time and ID checks go to the controller's onRequest methods instead of its notify
		// methods.
		controller.onRequestFinalConfirm();
	}

	@Override
	public void onOnlineProcessRequested(String tlv) {
		// The TLV string is handed over unchanged; any parsing happens in the controller.
		controller.onRequestOnlineProcess(tlv);
	}

	@Override
	public void onPinEntryRequested(com.bbpos.bbdevice001.BleController.PinEntrySource source) {
		// Only PHONE and KEYPAD sources are forwarded; any other source is dropped without a
		// request to the app.
		switch(source){
		case PHONE:controller.onRequestPinEntry(PinEntrySource.PHONE);break;
		case KEYPAD:controller.onRequestPinEntry(PinEntrySource.KEYPAD);break;
		default :break;
		}
	}

	@Override
	public void onPrintData(int count, boolean hasNext) {
		// Count and the hasNext flag pass through as received, so the controller decides whether
		// to ask for the next block.
		controller.onRequestPrintData(count, hasNext);
	}

	@Override
	public void onSelectApplication(List<String> appList) {
		// The raw cast requires the engine to hand over an ArrayList or a subclass; any other List
		// implementation would throw ClassCastException here before the controller is reached.
		controller.notifyRequestSelectApplication((ArrayList)appList);
	}

	@Override
	public void onSetAmountRequested() {
		controller.notifyRequestSetAmount();
	}

	@Override
	public void onTerminalTimeRequested() {
		controller.onRequestTerminalTime();
	}

	@Override
	public void onVerifyId(String ccid) {
		controller.onRequestVerifyID(ccid);
	}
	@Override
	public void onAmount(Hashtable<String, String> data) {
		controller.notifyAmount(data);
	}
	@Override
	public void onAmountConfirmResult(boolean isConfirmed) {
		controller.notifyAmountConfirmResult(isConfirmed);
	}

	@Override
	public void onApduResult(boolean isSuccess, Hashtable<String, String> data) {
		// With no data the controller receives an empty table, so it gets no apdu key at all,
		// whereas the non-null branch always supplies one.
		if (data == null) {
			controller.notifyApduResult(isSuccess, new Hashtable<String, Object>());
		} else {
			// A missing apdu entry becomes the empty string, so the forwarded table always carries
			// an apdu value when data exists.
			String apdu = data.get("apdu");
			if (apdu == null)
				apdu = "";
			// Starts from the string's own length so the variable has a value before the reported
			// length is parsed.
			int apduLength = apdu.length();
			boolean validApduLength = true;
			// Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
			// entry; that is caught and marks the length invalid. Example: apdu "9000" with
			// apduLength "4" forwards both keys, length as Integer 4; with apduLength "x" only
			// apdu "9000" is forwarded.
			try {
				apduLength = Integer.parseInt(data.get("apduLength"));
			} catch (Exception e) {
				apduLength = apdu.length();
				validApduLength = false;
			}
			
			// The length is only passed on when the device reported a parsable one
			Hashtable<String, Object> result = new Hashtable<String, Object>();
			result.put("apdu", apdu);
			if (validApduLength) {
				// Autoboxed to Integer, which is why the result table is typed Object rather than
				// String.
				result.put("apduLength", apduLength);
			}
			
			controller.notifyApduResult(isSuccess, result);
		}
	}

	@Override
	public void onBatchData(String data) {
		controller.notifyBatchData(data);
	}
	@Override
	public void onCancelCheckCardResult(boolean isSuccess) {
		controller.notifyCancelCheckCardResult(isSuccess);
	}
	@Override
	public void onCapkDetail(com.bbpos.bbdevice001.CapkData capk) {
		// The engine's CAPK record is converted to the controller's CAPK type by TlvUtil.toCapk
		// before forwarding.
		controller.notifyCapkDetail(TlvUtil.toCapk(capk));
	}
	@Override
	public void onCapkList(List<com.bbpos.bbdevice001.CapkData> capkList) {
		// Builds a new list in the engine's order, converting each entry; an empty list forwards
		// an empty list, and a null list throws NullPointerException on size().
		List<CAPK> result = new ArrayList<CAPK>();
		for (int i = 0; i < capkList.size(); i++)
			result.add(TlvUtil.toCapk(capkList.get(i)));

		controller.notifyCapkList(result);
	}
	@Override
	public void onCapkLocation(String capkLocation) {
		controller.notifyCapkLocation(capkLocation);
	}
	@Override
	public void onCheckCardResult(com.bbpos.bbdevice001.BleController.CardCheckResult result, Hashtable<String, String> data) {
		// Maps the engine's card check result to CheckCardResult, mostly by name; the local is
		// assigned on every path that reaches the final notify, so the compiler accepts it.
		CheckCardResult checkResult;
		switch (result){
		case NO_CARD:
			checkResult = CheckCardResult.NO_CARD;
			break;
		case INSERTED_CARD:
			checkResult = CheckCardResult.INSERTED_CARD;
			break;
		case NOT_ICC:
			checkResult = CheckCardResult.NOT_ICC;
			break;
		case BAD_SWIPE:
			checkResult = CheckCardResult.BAD_SWIPE;
			break;
		case MCR:
			// The engine's MCR value is reported to the app as MSR.
			checkResult = CheckCardResult.MSR;
			break;
		case MAG_HEAD_FAIL:
			checkResult = CheckCardResult.MAG_HEAD_FAIL;
			break;
		case TAP_CARD_DETECTED:
			checkResult = CheckCardResult.TAP_CARD_DETECTED;
			break;
		case USE_ICC_CARD:
			checkResult = CheckCardResult.USE_ICC_CARD;
			break;
		case KEY_ERROR:
			// A key error is not a card result: it is reported through notifyError as
			// INPUT_INVALID with an empty message, and the method returns without a check-card
			// callback.
			controller.notifyError(Error.INPUT_INVALID, "");
			return;
		case MANUAL_PAN_ENTRY:
			checkResult = CheckCardResult.MANUAL_PAN_ENTRY;
			break;
		// Any other result value ends the method without notifying the app.
		default:
			return;
		}
		// The data table is passed on as received, with no copying or key changes.
		controller.notifyCheckCardResultWithData(checkResult, data);
	}
	@Override
	public void onReadAidData(Hashtable<String, String> data) {
		controller.notifyReadAidResult(TlvUtil.toAidData(data));
	}
	@Override
	public void onUpdateCapkResult(boolean isSuccess) {
		controller.notifyUpdateCapkResult(isSuccess);
	}
	@Override
	public void onEmvCardBalance(boolean success, String balance) {
		controller.notifyEmvCardBalance(success, balance);
	}
	@Override
	public void onEmvCardDataResult(boolean success, String data) {
		controller.notifyEmvCardDataResult(success, data);
	}
	@Override
	public void onEmvCardNumber(boolean success, String cardNumber) {
		controller.notifyEmvCardNumber(success, cardNumber);
	}
	@Override
	public void onEmvTransactionLog(String[] transactionLog) {
		controller.notifyEmvTransactionLog(transactionLog);
	}
	@Override
	public void onEmvReport(String report) {
		controller.notifyEmvReport(report);
	}
	@Override
	public void onEmvReportList(Hashtable<String, String> data) {
		controller.notifyEmvReportList(data);
	}
	@Override
	public void onBatchDataTable(Hashtable<String, String> data) {
		controller.notifyBatchDataTable(data);
	}
	@Override
	public void onEmvLoadLog(String[] loadLog) {
		controller.notifyEmvLoadLog(loadLog);
	}
	@Override
	public void onTransactionStarted() {
		
	}
	@Override
	public void onPowerOffIccResult(boolean success) {
		controller.notifyPowerOffIccResult(success);
	}
	@Override
	public void onEncryptDataResult(boolean success, Hashtable<String, String> data) {
		controller.notifyEncryptDataResult(success, data);
	}
	@Override
	public void onEncryptPinResult(boolean success, Hashtable<String, String> data) {
		controller.onReturnEncryptPinResult(success, data);
	}
	@Override
	public void onInjectMasterKeyResult(boolean success, Hashtable<String, String> data) {
		controller.notifyInjectMasterKeyResult(success, data);
	}
	@Override
	public void onDeviceInfo(Hashtable<String, String> data) {
		controller.notifyDeviceInfo(data);
	}
	@Override
	public void onMagStripeCardNumber(com.bbpos.bbdevice001.BleController.CardCheckResult result, String data) {
		CheckCardResult checkResult;
		// Same mapping as the check-card result but with fewer cases: TAP_CARD_DETECTED,
		// USE_ICC_CARD and KEY_ERROR fall to default here, so those results produce no card-number
		// callback.
		switch (result){
		case NO_CARD:
			checkResult = CheckCardResult.NO_CARD;
			break;
		case INSERTED_CARD:
			checkResult = CheckCardResult.INSERTED_CARD;
			break;
		case NOT_ICC:
			checkResult = CheckCardResult.NOT_ICC;
			break;
		case BAD_SWIPE:
			checkResult = CheckCardResult.BAD_SWIPE;
			break;
		case MCR:
			checkResult = CheckCardResult.MSR;
			break;
		case MAG_HEAD_FAIL:
			checkResult = CheckCardResult.MAG_HEAD_FAIL;
			break;
		case MANUAL_PAN_ENTRY:
			checkResult = CheckCardResult.MANUAL_PAN_ENTRY;
			break;
		default:
			return;
		}
		controller.notifyMagStripeCardNumber(checkResult, data);
	}
	@Override
	public void onPhoneNumber(com.bbpos.bbdevice001.BleController.PhoneEntryResult result, String phoneNumber) {
		PhoneEntryResult pResult;
		// The five phone-entry outcomes map by name; an unlisted value returns without a callback.
		switch (result){
		case ENTERED:pResult = PhoneEntryResult.ENTERED;break;
		case TIMEOUT:pResult = PhoneEntryResult.TIMEOUT;break;
		case CANCEL:pResult = PhoneEntryResult.CANCEL;break;
		case WRONG_LENGTH:pResult = PhoneEntryResult.WRONG_LENGTH;break;
		case BYPASS:pResult = PhoneEntryResult.BYPASS;break;
		default:return;
		}
		controller.notifyPhoneNumber(pResult, phoneNumber);
	}
	@Override
	public void onPinEntryResult(com.bbpos.bbdevice001.BleController.PinEntryResult result, Hashtable<String, String> data) {
		PinEntryResult pinResult;
		// PIN outcomes map by name, except KEY_ERROR, which goes to notifyError as INPUT_INVALID
		// with an empty message, as in the check-card path.
		switch(result){
		case ENTERED:pinResult = PinEntryResult.ENTERED;break;
		case BYPASS:pinResult = PinEntryResult.BYPASS;break;
		case CANCEL:pinResult = PinEntryResult.CANCEL;break;
		case TIMEOUT:pinResult = PinEntryResult.TIMEOUT;break;
		case KEY_ERROR: 
			controller.notifyError(Error.INPUT_INVALID, "");
			return;
		case WRONG_PIN_LENGTH:pinResult = PinEntryResult.WRONG_PIN_LENGTH;break;
		case INCORRECT_PIN:pinResult = PinEntryResult.INCORRECT_PIN;break;
		default:return;
		}
		controller.notifyPinEntryResult(pinResult, data);
	}
	@Override
	public void onEnableInputAmountResult(boolean isSuccess) {
		controller.notifyEnableInputAmountResult(isSuccess);
	}
	@Override
	public void onPowerOnIccResult(boolean success, Hashtable<String, String> data) {
		// Requires a non-null table whose atrLength entry is numeric: otherwise
		// NullPointerException or NumberFormatException propagates out of this callback and the
		// controller is not called. The table's entries are split into separate ksn, atr and
		// length arguments.
		String atr = data.get("atr");
		int atrLen = Integer.parseInt(data.get("atrLength"));
		String ksn = data.get("ksn");
		controller.notifyPowerOnIccResult(success, ksn, atr, atrLen);
	}
	@Override
	public void onPrintResult(com.bbpos.bbdevice001.BleController.PrintResult result) {
		// Five print outcomes map by name; any other value is dropped silently.
		switch (result) {
		case SUCCESS:controller.notifyPrintResult(PrintResult.SUCCESS);break;
		case NO_PAPER_OR_COVER_OPENED:controller.notifyPrintResult(PrintResult.NO_PAPER_OR_COVER_OPENED);break;
		case WRONG_PRINTER_COMMAND:controller.notifyPrintResult(PrintResult.WRONG_PRINTER_COMMAND);break;
		case OVERHEAT:controller.notifyPrintResult(PrintResult.OVERHEAT);break;
		case PRINTER_ERROR:controller.notifyPrintResult(PrintResult.PRINTER_ERROR);break;
		default:break;
		}
	}
	@Override
	public void onSettingStatusWithData(com.bbpos.bbdevice001.BleController.TerminalSettingStatus status, String emvData) {
		// The engine status is converted by TlvUtil.toSettingStatus while the EMV data string is
		// passed unchanged.
		controller.notifyReadTerminalSettingResult(TlvUtil.toSettingStatus(status), emvData);
	}
	@Override
	public void onReversalData(String reversalData) {
		controller.notifyReversalData(reversalData);
	}
	@Override
	public void onTransactionResult(com.bbpos.bbdevice001.BleController.TransactionResult result) {
		// Transaction results map to TransactionResult mostly by name; unlisted values return
		// before the controller is called.
		TransactionResult trxResult;
		switch (result) {
		case APPROVED:
			trxResult = TransactionResult.APPROVED;
			break;
		case TERMINATED:
			trxResult = TransactionResult.TERMINATED;
			break;
		case DECLINED:
			trxResult = TransactionResult.DECLINED;
			break;
		case CANCELED_OR_TIMEOUT:
			trxResult = TransactionResult.CANCELED_OR_TIMEOUT;
			break;
		case CAPK_FAIL:
			trxResult = TransactionResult.CAPK_FAIL;
			break;
		case NOT_ICC:
			trxResult = TransactionResult.NOT_ICC;
			break;
		case CARD_BLOCKED:
			trxResult = TransactionResult.CARD_BLOCKED;
			break;
		case DEVICE_ERROR:
			trxResult = TransactionResult.DEVICE_ERROR;
			break;
		case CARD_NOT_SUPPORTED:
			trxResult = TransactionResult.CARD_NOT_SUPPORTED;
			break;
		case MISSING_MANDATORY_DATA:
			trxResult = TransactionResult.MISSING_MANDATORY_DATA;
			break;
		case NO_EMV_APPS:
			trxResult = TransactionResult.NO_EMV_APPS;
			break;
		case INVALID_ICC_DATA:
			trxResult = TransactionResult.INVALID_ICC_DATA;
			break;
		case CONDITION_NOT_SATISFIED:
			trxResult = TransactionResult.CONDITION_NOT_SATISFIED;
			break;
		case APPLICATION_BLOCKED:
			trxResult = TransactionResult.APPLICATION_BLOCKED;
			break;
		case ICC_CARD_REMOVED:
			trxResult = TransactionResult.ICC_CARD_REMOVED;
			break;
		case NOT_ACCEPTED:
			// NOT_ACCEPTED has no own constant on the controller side and is reported as
			// TERMINATED, so the app cannot tell the two apart.
			trxResult = TransactionResult.TERMINATED;
			break;
		case SELECT_APP_FAIL:
			trxResult = TransactionResult.SELECT_APP_FAIL;
			break;
		case CARD_SCHEME_NOT_MATCHED:
			trxResult = TransactionResult.CARD_SCHEME_NOT_MATCHED;
			break;
		case CANCELED:
			trxResult = TransactionResult.CANCELED;
			break;
		case TIMEOUT:
			trxResult = TransactionResult.TIMEOUT;
			break;
		default:
			return;
		}
		// Every forwarded transaction result carries a fresh empty table; no result data comes
		// through this path.
		controller.notifyTransactionResult(trxResult, new Hashtable<String, String>());
	}
	@Override
	public void onDisableInputAmountResult(boolean isSuccess) {
		controller.notifyDisableInputAmountResult(isSuccess);
	}
	@Override
	public void onSettingStatus(com.bbpos.bbdevice001.BleController.TerminalSettingStatus status) {
		// Unlike onSettingStatusWithData, this status goes to the update-setting callback, not the
		// read-setting one.
		controller.notifyUpdateTerminalSettingResult(TlvUtil.toSettingStatus(status));
	}
	@Override
	public void onViposBatchExchangeApduResult(Hashtable<Integer, String> data) {
		// The table keyed by Integer is forwarded as is; any ordering of the batch is left to the
		// controller.
		controller.notifyViposBatchExchangeApduResult(data);
		
	}
	@Override
	public void onViposExchangeApduResult(String emvData) {
		controller.notifyViposExchangeApduResult(emvData);
	}
	@Override
	public void onStatusMessage(boolean isSuccess, String data) {
		
	}
	@Override
	public void onSetupError(com.bbpos.bbdevice001.BleController.SetupError error) {
		
	}
	@Override
	public void onSetupProgress(double progress) {
		
	}
	@Override
	public void onPrintDataCancelled() {
		controller.notifyPrintDataCancelled();
	}
	@Override
	public void onPrintDataEnd() {
		controller.notifyPrintDataEnd();
	}
	@Override
	public void onBatteryLow(com.bbpos.bbdevice001.BleController.BatteryStatus status) {
		// Only LOW and CRITICALLY_LOW are forwarded, converted to the controller's BatteryStatus;
		// other statuses are ignored.
		switch (status) {
		case LOW:controller.notifyBatteryLow(com.bbpos.bbdevice.BBDeviceController.BatteryStatus.LOW);break;
		case CRITICALLY_LOW:controller.notifyBatteryLow(com.bbpos.bbdevice.BBDeviceController.BatteryStatus.CRITICALLY_LOW);break;
		default:break;
		}
	}
	@Override
	public void onDeviceAbsent() {
	}
	@Override
	public void onDeviceHere(boolean isSuccess) {
		controller.onDeviceHere(isSuccess);
	}
	@Override
	public void onAudioDevicePlugged() {
		controller.onAudioDevicePlugged();
	}
	@Override
	public void onAudioDeviceUnplugged() {
		controller.onAudioDeviceUnplugged();
	}
	@Override
	public void onError(com.bbpos.bbdevice001.BleController.ErrorCode code, String errorMsg) {
		// Several engine codes collapse onto one controller error: CMD_NOT_SUPPORT becomes
		// CMD_NOT_AVAILABLE and WAITING_FOR_DEVICE becomes DEVICE_BUSY. FIRMWARE_NOT_SUPPORTED,
		// FAIL_TO_START_BTV4, FAIL_TO_START_AUDIO and BTV4_NOT_SUPPORTED report nothing, and with
		// no default branch any unlisted code is also ignored.
		switch (code) {
		case CMD_NOT_AVAILABLE:controller.notifyError(Error.CMD_NOT_AVAILABLE, errorMsg);break;
		case CMD_NOT_SUPPORT:controller.notifyError(Error.CMD_NOT_AVAILABLE, errorMsg);break;
		case COMM_ERROR:controller.notifyError(Error.COMM_ERROR, errorMsg);break;
		case COMM_LINK_UNINITIALIZED:controller.notifyError(Error.COMM_LINK_UNINITIALIZED, errorMsg);break;
		case CRC_ERROR:controller.notifyError(Error.CRC_ERROR, errorMsg);break;
		case DEVICE_BUSY:controller.notifyError(Error.DEVICE_BUSY, errorMsg);break;
		case FIRMWARE_NOT_SUPPORTED:break;
		case INPUT_INVALID:controller.notifyError(Error.INPUT_INVALID, errorMsg);break;
		case CASHBACK_NOT_SUPPORTED:controller.notifyError(Error.CASHBACK_NOT_SUPPORTED, errorMsg);break;
		case TIMEOUT:controller.notifyError(Error.TIMEOUT, errorMsg);break;
		case UNKNOWN:controller.notifyError(Error.UNKNOWN, errorMsg);break;
		case VOLUME_WARNING_NOT_ACCEPTED:controller.notifyError(Error.VOLUME_WARNING_NOT_ACCEPTED, errorMsg);break;
		case WAITING_FOR_DEVICE:controller.notifyError(Error.DEVICE_BUSY, errorMsg);break;
		// The engine's mode error is reported under the controller's longer connection-mode name.
		case INVALID_FUNCTION_IN_CURRENT_MODE:controller.notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, errorMsg);break;
		// Both an illegal state and a classic Bluetooth start failure reach the app as
		// FAIL_TO_START_BT.
		case ILLEGAL_STATE:controller.notifyError(Error.FAIL_TO_START_BT, errorMsg);break;
		case FAIL_TO_START_BTV2:controller.notifyError(Error.FAIL_TO_START_BT, errorMsg);break;
		case FAIL_TO_START_BTV4:
			break;
		case FAIL_TO_START_AUDIO:
			break;
		case BTV4_NOT_SUPPORTED:
			break;
		case FAIL_TO_START_SERIAL:
			// A serial start failure clears the session flag and buffer and sets the mode to NONE,
			// but unlike the USB cases below it does not call disconnect before reporting.
			BBDeviceController.sessionActive = false;
			BBDeviceController.buffer = null;
			BBDeviceController.setConnectionMode(ConnectionModeInternal.NONE);
			controller.notifyError(Error.FAIL_TO_START_SERIAL, errorMsg);
			break;
		case USB_DEVICE_NOT_FOUND:
			// The three USB failures repeat the tear-down of onUsbDisconnected: state reset, mode
			// NONE, disconnect, and only then the error, so the app sees the failure with the
			// controller already idle.
			BBDeviceController.sessionActive = false;
			BBDeviceController.buffer = null;
			BBDeviceController.setConnectionMode(ConnectionModeInternal.NONE);
			BBDeviceController.disconnect();
			controller.notifyError(Error.USB_DEVICE_NOT_FOUND, errorMsg);
			break;
		case USB_DEVICE_PERMISSION_DENIED:
			BBDeviceController.sessionActive = false;
			BBDeviceController.buffer = null;
			BBDeviceController.setConnectionMode(ConnectionModeInternal.NONE);
			BBDeviceController.disconnect();
			controller.notifyError(Error.USB_DEVICE_PERMISSION_DENIED, errorMsg);
			break;
		case USB_NOT_SUPPORTED:
			BBDeviceController.sessionActive = false;
			BBDeviceController.buffer = null;
			BBDeviceController.setConnectionMode(ConnectionModeInternal.NONE);
			BBDeviceController.disconnect();
			controller.notifyError(Error.USB_NOT_SUPPORTED, errorMsg);
			break;
		case CHANNEL_BUFFER_FULL:
			controller.notifyError(Error.CHANNEL_BUFFER_FULL, errorMsg);break;
		case BLUETOOTH_PERMISSION_DENIED:
			controller.notifyError(Error.BLUETOOTH_PERMISSION_DENIED, errorMsg);
			break;
		}
	}
	@Override
	public void onStandbyEntered() {
	}
	@Override
	public void onStandbyExited() {
	}
	@Override
	public void onKeyPressed() {
	}
	@Override
	public void onKeyReleased() {
	}
	@Override
	public void onKeyExchangeResult(boolean success, Hashtable<String, String> data) {
		// Key exchange and key injection results pass their success flag and data table through
		// unchanged.
		controller.notifyKeyExchangeResult(success, data);
	}
	@Override
	public void onDisableInjectMasterKey(boolean isSuccess) {
		controller.notifyDisableInjectMasterKey(isSuccess);
	}
	@Override
	public void onInjectSessionKeyResult(boolean success, Hashtable<String, String> data) {
		controller.notifyInjectSessionKeyResult(success, data);
	}
	@Override
	public void onRequestPanConfirm() {
		controller.notifyRequestPanConfirm();
	}
	@Override
	public void onPanConfirmResult(boolean success) {
		controller.notifyPanConfirmResult();
	}
	@Override
	public void onIntegrityCheckResult(boolean success) {
		controller.notifyIntegrityCheckResult(success);
	}
	@Override
	public void onUpdateStarted() {
		
	}
	@Override
	public void onUpdateProgress() {
	}
	@Override
	public void onUpdateFinished() {
	}
	@Override
	public void onReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data) {
		controller.notifyReadGprsSettingsResult(isSuccess, data);
	}
	@Override
	public void onReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data) {
		controller.notifyReadWiFiSettingsResult(isSuccess, data);
	}
	@Override
	public void onUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, com.bbpos.bbdevice001.BleController.TerminalSettingStatus> data) {
		// The per-field status table is converted entry by entry by TlvUtil.toSettingStatusTable;
		// the same helper serves the WiFi and AID update results below.
		controller.notifyUpdateGprsSettingsResult(isSuccess, TlvUtil.toSettingStatusTable(data));
	}
	@Override
	public void onUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, com.bbpos.bbdevice001.BleController.TerminalSettingStatus> data) {
		controller.notifyUpdateWiFiSettingsResult(isSuccess, TlvUtil.toSettingStatusTable(data));
	}
	@Override
	public void onReadTerminalSettingResult(com.bbpos.bbdevice001.BleController.TerminalSetting field, Hashtable<String, Object> data) {
		// The engine's field is converted by TlvUtil.toTerminalSetting and its data table is
		// turned into a string by BleController.encode, because the controller's read-setting
		// method takes a string, the same one onSettingStatusWithData feeds.
		controller.notifyReadTerminalSettingResult(TlvUtil.toTerminalSetting(field), BleController.encode(data));
	}
	@Override
	public void onNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
		controller.onReturnNfcDataExchangeResult(isSuccess, data);
	}
	@Override
	public void onNfcDetectCardResult(com.bbpos.bbdevice001.BleController.NfcDetectCardResult result, Hashtable<String, Object> data) {
		// The NFC detect result is converted with TlvUtil.byName into the controller's enum, while
		// the data table passes through unchanged.
		controller.onReturnNfcDetectCardResult(TlvUtil.byName(result, BBDeviceController.NfcDetectCardResult.class), data);
	}
	@Override
	public void onDeviceEvent(com.bbpos.bbdevice001.BleController.DeviceEventType eventType, String event) {
		// The engine's event type is converted by TlvUtil.toDeviceEventType; the event string is
		// passed as received.
		controller.notifyDeviceEvent(TlvUtil.toDeviceEventType(eventType), event);
	}
	@Override
	public void onSessionInitialized() {
		// Session start and the session error below are the only session callbacks forwarded;
		// closed and timeout are not passed to the controller.
		controller.onSessionInitialized();
	}
	/**
	 * Each engine session error is the controller's error of the same name.
	 */
	@Override
	public void onSessionError(com.bbpos.bbdevice001.BleController.SessionError error, String message) {
		controller.onSessionError(TlvUtil.byName(error, BBDeviceController.SessionError.class), message);
	}
	@Override
	public void onSessionClosed() {
	}
	@Override
	public void onSessionTimeout() {
	}
	@Override
	public void onReaderStatus(com.bbpos.bbdevice001.BleController.ReaderStatus status) {
		// Reader status and reader indicator go through their own TlvUtil converters before
		// reaching the controller.
		controller.notifyReaderStatus(TlvUtil.toReaderStatus(status));
	}
	@Override
	public void onReaderIndicator(com.bbpos.bbdevice001.BleController.ReaderIndicator indicator) {
		controller.notifyReaderIndicator(TlvUtil.toReaderIndicator(indicator));
	}
	@Override
	public void onReadAidResult(Hashtable<String, Object> data) {
		// Two engine callbacks end at the same controller method: this one with an Object-valued
		// table and onReadAidData with a String-valued one, each converted by the matching
		// TlvUtil.toAidData.
		controller.notifyReadAidResult(TlvUtil.toAidData(data));
	}
	@Override
	public void onUpdateAidResult(Hashtable<String, com.bbpos.bbdevice001.BleController.TerminalSettingStatus> data) {
		// Update results for AIDs are reported as a per-entry status table converted like the GPRS
		// and WiFi results.
		controller.notifyUpdateAidResult(TlvUtil.toSettingStatusTable(data));
	}
	@Override
	public void onPowerDown() {
		// Power-down, power-button, reset and disconnect-request events go to controller methods
		// rather than its notify methods.
		controller.onPowerDown();
	}
	@Override
	public void onPowerButtonPressed() {
		controller.onPowerButtonPressed();
	}
	@Override
	public void onDeviceReset() {
		controller.onDeviceReset();
	}
	@Override
	public void onDisconnectRequest() {
		// The device's request to disconnect is only passed on; unlike onUsbDisconnected, no
		// static state is reset here.
		controller.onRequestDisconnect();
	}

}
