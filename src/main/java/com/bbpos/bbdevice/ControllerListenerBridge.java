/*
 * Adapts the reader library's AudioListener callbacks onto a BBDeviceController: each callback
 * from the reader side is forwarded to one matching controller method. Reader enums are translated
 * constant by constant through switch blocks into the controller's own enums. Several reader
 * values collapse onto one controller value, and a null input or an unlisted constant comes out as
 * null. Structured payloads are repackaged before forwarding: APDU data goes into a Hashtable, and
 * CAPK records and event-status values go through TypeConverter. The bridge keeps no state beyond
 * the controller reference, so nothing here imposes an order on the callbacks.
 */
package com.bbpos.bbdevice;

import com.bbpos.bb03z.ReaderController;
import com.bbpos.bb03z.ReaderTypes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

final class ControllerListenerBridge implements ReaderController.AudioListener {
	/**
	 * Set once by the constructor and dereferenced by every forwarding callback, so it must be
	 * non-null before the reader starts calling in.
	 */
	private BBDeviceController controller;

	protected ControllerListenerBridge(BBDeviceController controller) {
		super();
		this.controller = controller;
	}

	@Override
	public final void onRawMessage(boolean decodeData, String data) {
		// The flag and raw text are forwarded as received; no parsing happens in the bridge.
		controller.handleRawMessage(decodeData, data);
	}

	@Override
	public final void onAudioAutoConfigError(ReaderTypes.AudioAutoConfigError error) {
		// Starts as null so that a null error, or any constant the switch does not list, reaches
		// the handler as null; the null check is needed because switching on a null enum throws
		// NullPointerException.
		BBDeviceController.AudioAutoConfigError controllerError = null;
		if (error != null) {
			switch (error) {
				case NOT_SUPPORTED:
					controllerError = BBDeviceController.AudioAutoConfigError.PHONE_NOT_SUPPORTED;
					break;
				case INTERRUPTED:
					controllerError = BBDeviceController.AudioAutoConfigError.INTERRUPTED;
					break;
			}
		}
		// Called even when no mapping applied, so handleAudioAutoConfigError must accept null.
		controller.handleAudioAutoConfigError(controllerError);
	}

	@Override
	public final void onVolumeLevel(double volume) {
		controller.handleVolumeLevel(volume);
	}

	@Override
	public final void onDeviceReady() {
		controller.handleDeviceReady();
	}

	@Override
	public final void onBatteryStatus(ReaderTypes.BatteryStatus batteryStatus) {
		// Only LOW and CRITICALLY_LOW have counterparts here; any other reader status, and null,
		// is forwarded as null.
		BBDeviceController.BatteryStatus controllerStatus = null;
		if (batteryStatus != null) {
			switch (batteryStatus) {
				case LOW:
					controllerStatus = BBDeviceController.BatteryStatus.LOW;
					break;
				case CRITICALLY_LOW:
					controllerStatus = BBDeviceController.BatteryStatus.CRITICALLY_LOW;
					break;
			}
		}
		controller.handleBatteryStatus(controllerStatus);
	}

	@Override
	public final void onPowerChanged(boolean isPowerOn) {
		controller.handlePowerChanged(isPowerOn);
	}

	@Override
	public final void onUpdateStart() {
		controller.handleUpdateStart();
	}

	@Override
	public final void onUpdateEnd() {
		controller.handleUpdateEnd();
	}

	@Override
	public final void onError(ReaderTypes.Error error, String message) {
		// Most reader errors map one-to-one by name, and the message string passes through
		// untouched whether or not a mapping was found.
		BBDeviceController.Error controllerError = null;
		if (error != null) {
			switch (error) {
				case UNKNOWN:
					controllerError = BBDeviceController.Error.UNKNOWN;
					break;
				case CMD_NOT_AVAILABLE:
					controllerError = BBDeviceController.Error.CMD_NOT_AVAILABLE;
					break;
				case TIMEOUT:
					controllerError = BBDeviceController.Error.TIMEOUT;
					break;
				case DEVICE_BUSY:
					controllerError = BBDeviceController.Error.DEVICE_BUSY;
					break;
				// Four reader input errors (out of range, invalid format, invalid length, invalid)
				// all collapse to INPUT_INVALID, so the handler cannot tell them apart; only the
				// message text still carries the detail.
				case INPUT_OUT_OF_RANGE:
					controllerError = BBDeviceController.Error.INPUT_INVALID;
					break;
				case INPUT_INVALID_FORMAT:
					controllerError = BBDeviceController.Error.INPUT_INVALID;
					break;
				case INPUT_INVALID_LENGTH:
					controllerError = BBDeviceController.Error.INPUT_INVALID;
					break;
				case INPUT_INVALID:
					controllerError = BBDeviceController.Error.INPUT_INVALID;
					break;
				case CASHBACK_NOT_SUPPORTED:
					controllerError = BBDeviceController.Error.CASHBACK_NOT_SUPPORTED;
					break;
				case CRC_ERROR:
					controllerError = BBDeviceController.Error.CRC_ERROR;
					break;
				case COMM_ERROR:
					controllerError = BBDeviceController.Error.COMM_ERROR;
					break;
				case VOLUME_WARNING_NOT_ACCEPTED:
					controllerError = BBDeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED;
					break;
				case FAIL_TO_START_AUDIO:
					controllerError = BBDeviceController.Error.FAIL_TO_START_AUDIO;
					break;
				case COMM_LINK_UNINITIALIZED:
					controllerError = BBDeviceController.Error.COMM_LINK_UNINITIALIZED;
					break;
				case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
					controllerError = BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE;
					break;
				case USB_DEVICE_NOT_FOUND:
					controllerError = BBDeviceController.Error.USB_DEVICE_NOT_FOUND;
					break;
				case USB_DEVICE_PERMISSION_DENIED:
					controllerError = BBDeviceController.Error.USB_DEVICE_PERMISSION_DENIED;
					break;
				case USB_NOT_SUPPORTED:
					controllerError = BBDeviceController.Error.USB_NOT_SUPPORTED;
					break;
			}
		}
		controller.handleError(controllerError, message);
	}

	@Override
	public final void onConnected() {
		// Connection and disconnection are forwarded without the bridge recording any state.
		controller.handleConnected();
	}

	@Override
	public final void onDisconnected() {
		controller.handleDisconnected();
	}

	@Override
	public final void onBluetoothStateChanged() {
		controller.handleBluetoothStateChanged();
	}

	@Override
	@Deprecated
	public final void onLegacyEvent() {
		// Returns without forwarding, so the controller never receives this event.
		return;
	}

	@Override
	public final void onInitialized() {
		controller.handleInitialized();
	}

	@Override
	public final void onDisplayText(ReaderTypes.DisplayText displayText) {
		// Each listed constant maps to the controller constant of the same name; an unlisted value
		// or null is forwarded as null.
		BBDeviceController.DisplayText controllerText = null;
		if (displayText != null) {
			switch (displayText) {
				case APPROVED:
					controllerText = BBDeviceController.DisplayText.APPROVED;
					break;
				case CALL_YOUR_BANK:
					controllerText = BBDeviceController.DisplayText.CALL_YOUR_BANK;
					break;
				case DECLINED:
					controllerText = BBDeviceController.DisplayText.DECLINED;
					break;
				case ENTER_AMOUNT:
					controllerText = BBDeviceController.DisplayText.ENTER_AMOUNT;
					break;
				case ENTER_PIN:
					controllerText = BBDeviceController.DisplayText.ENTER_PIN;
					break;
				case INCORRECT_PIN:
					controllerText = BBDeviceController.DisplayText.INCORRECT_PIN;
					break;
				case INSERT_CARD:
					controllerText = BBDeviceController.DisplayText.INSERT_CARD;
					break;
				case NOT_ACCEPTED:
					controllerText = BBDeviceController.DisplayText.NOT_ACCEPTED;
					break;
				case PIN_OK:
					controllerText = BBDeviceController.DisplayText.PIN_OK;
					break;
				case PLEASE_WAIT:
					controllerText = BBDeviceController.DisplayText.PLEASE_WAIT;
					break;
				case REMOVE_CARD:
					controllerText = BBDeviceController.DisplayText.REMOVE_CARD;
					break;
				case USE_MAG_STRIPE:
					controllerText = BBDeviceController.DisplayText.USE_MAG_STRIPE;
					break;
				case TRY_AGAIN:
					controllerText = BBDeviceController.DisplayText.TRY_AGAIN;
					break;
				case REFER_TO_YOUR_PAYMENT_DEVICE:
					controllerText = BBDeviceController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
					break;
				case TRANSACTION_TERMINATED:
					controllerText = BBDeviceController.DisplayText.TRANSACTION_TERMINATED;
					break;
				case PROCESSING:
					controllerText = BBDeviceController.DisplayText.PROCESSING;
					break;
				case LAST_PIN_TRY:
					controllerText = BBDeviceController.DisplayText.LAST_PIN_TRY;
					break;
				case PRESENT_CARD:
					controllerText = BBDeviceController.DisplayText.PRESENT_CARD;
					break;
				case SELECT_ACCOUNT:
					controllerText = BBDeviceController.DisplayText.SELECT_ACCOUNT;
					break;
				case APPROVED_PLEASE_SIGN:
					controllerText = BBDeviceController.DisplayText.APPROVED_PLEASE_SIGN;
					break;
				case PRESENT_CARD_AGAIN:
					controllerText = BBDeviceController.DisplayText.PRESENT_CARD_AGAIN;
					break;
				case AUTHORISING:
					controllerText = BBDeviceController.DisplayText.AUTHORISING;
					break;
				case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
					controllerText = BBDeviceController.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
					break;
				case INSERT_OR_SWIPE_CARD:
					controllerText = BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD;
					break;
				case MULTIPLE_CARDS_DETECTED:
					controllerText = BBDeviceController.DisplayText.MULTIPLE_CARDS_DETECTED;
					break;
				case NOT_ICC_CARD:
					controllerText = BBDeviceController.DisplayText.NOT_ICC_CARD;
					break;
				case CARD_INSERTED:
					controllerText = BBDeviceController.DisplayText.CARD_INSERTED;
					break;
				case CARD_REMOVED:
					controllerText = BBDeviceController.DisplayText.CARD_REMOVED;
					break;
			}
		}
		controller.handleDisplayText(controllerText);
	}

	@Override
	public final void onStandby() {
		controller.handleStandby();
	}

	@Override
	public final void onDataReceived(String data) {
		controller.handleDataReceived(data);
	}

	@Override
	@Deprecated
	public final void onLegacyTimeout() {
		// Unlike the other two deprecated callbacks, this one still forwards to the controller.
		controller.handleLegacyTimeout();
	}

	@Override
	@Deprecated
	public final void onLegacyNotice() {
		// Dropped without forwarding, the same as onLegacyEvent.
		return;
	}

	@Override
	public final void onDeviceList(ArrayList<String> devices) {
		// The reader's ArrayList is handed over as the same reference.
		controller.handleDeviceList(devices);
	}

	@Override
	public final void onPeripheralFound() {
		controller.handlePeripheralFound();
	}

	@Override
	public final void onPeripheralLost() {
		controller.handlePeripheralLost();
	}

	@Override
	public final void onDeviceName(String deviceName) {
		controller.handleDeviceName(deviceName);
	}

	/**
	 * Hashtable rejects null keys and values, so a null apdu throws before the handler is
	 * called. The length is stored as a boxed Integer under "apduLength".
	 */
	@Override
	public final void onApduResponseLength(boolean fromCommand, String apdu, int responseBufferLength) {
		Hashtable<String, Object> dataTable = new Hashtable<String, Object>();
		dataTable.put("apdu", apdu);
		dataTable.put("apduLength", responseBufferLength);
		controller.handleApduResponse(fromCommand, dataTable);
	}

	@Override
	public final void onApduResponse(boolean fromCommand, String apdu) {
		// Builds the same table as onApduResponseLength but without the apduLength entry, so a
		// handler calling get("apduLength") receives null on this path; put also throws here if
		// apdu is null.
		Hashtable<String, Object> dataTable = new Hashtable<String, Object>();
		dataTable.put("apdu", apdu);
		controller.handleApduResponse(fromCommand, dataTable);
	}

	@Override
	public final void onKsnReceived(String ksn) {
		controller.handleKsnReceived(ksn);
	}

	@Override
	public final void onCapkEntry(com.bbpos.bb03z.CapkData capkData) {
		// Conversion of the reader's CAPK record is left to TypeConverter.toCapk, and its return
		// value is forwarded as is.
		controller.handleCapkEntry(TypeConverter.toCapk(capkData));
	}

	@Override
	public final void onCapkList(List<com.bbpos.bb03z.CapkData> capkList) {
		// Converts element by element into a new ArrayList and keeps list order. An empty input
		// forwards an empty list, while a null capkList throws NullPointerException at size()
		// before the handler is reached.
		List<CAPK> result = new ArrayList<CAPK>();
		for (int i = 0; i < capkList.size(); i++) {
			result.add(TypeConverter.toCapk(capkList.get(i)));
		}
		controller.handleCapkList(result);
	}

	@Override
	public final void onKeyInfo(String id) {
		controller.handleKeyInfo(id);
	}

	@Override
	public final void onCommStatus(boolean reachable) {
		controller.handleCommStatus(reachable);
	}

	@Override
	public final void onCheckCardResult(ReaderTypes.CheckCardResult result, Hashtable<String, String> decodeData) {
		// Several results are renamed rather than matched by name: NON_INT_CARD becomes
		// INSERTED_CARD, NON_ICC_CARD becomes NOT_ICC, ICC_CARD becomes USE_ICC_CARD,
		// ICC_CARD_SOFT becomes TAP_CARD_DETECTED and CARD_PRESENT_MANUAL_ENTRY becomes
		// MANUAL_PAN_ENTRY.
		BBDeviceController.CheckCardResult controllerResult = null;
		if (result != null) {
			switch (result) {
				case NO_CARD:
					controllerResult = BBDeviceController.CheckCardResult.NO_CARD;
					break;
				case NON_INT_CARD:
					controllerResult = BBDeviceController.CheckCardResult.INSERTED_CARD;
					break;
				case NON_ICC_CARD:
					controllerResult = BBDeviceController.CheckCardResult.NOT_ICC;
					break;
				case BAD_SWIPE:
					controllerResult = BBDeviceController.CheckCardResult.BAD_SWIPE;
					break;
				case MAG_HEAD_FAIL:
					controllerResult = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
					break;
				case ICC_CARD:
					controllerResult = BBDeviceController.CheckCardResult.USE_ICC_CARD;
					break;
				case ICC_CARD_SOFT:
					controllerResult = BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
					break;
				// Both stripe results, with and without PIN, collapse to MSR, so the handler
				// cannot see the PIN distinction.
				case MSR_NO_PIN:
					controllerResult = BBDeviceController.CheckCardResult.MSR;
					break;
				case MSR_PIN:
					controllerResult = BBDeviceController.CheckCardResult.MSR;
					break;
				case CARD_PRESENT_MANUAL_ENTRY:
					controllerResult = BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY;
					break;
			}
		}
		// decodeData is forwarded as received; nothing here reads or alters it, even when the
		// result maps to null.
		controller.handleCheckCardResult(controllerResult, decodeData);
	}

	@Override
	public final void onDeviceInfo(Hashtable<String, String> deviceInfoData) {
		controller.handleDeviceInfo(deviceInfoData);
	}

	@Override
	public final void onEmvCardBalanceOrSimilar(boolean hasNfcResponse, String balance) {
		// Each of the three EMV card callbacks passes its hasNfcResponse flag and string straight
		// to the matching handler.
		controller.handleEmvCardBalance(hasNfcResponse, balance);
	}

	@Override
	public final void onEmvCardDataOrSimilar(boolean hasNfcResponse, String cardData) {
		controller.handleEmvCardData(hasNfcResponse, cardData);
	}

	@Override
	public final void onEmvCardNumberOrSimilar(boolean hasNfcResponse, String pan) {
		controller.handleEmvCardNumber(hasNfcResponse, pan);
	}

	@Override
	public final void onStringArray(String[] dataArray) {
		controller.handleStringArray(dataArray);
	}

	@Override
	public final void onReportString(String data) {
		controller.handleReportString(data);
	}

	@Override
	public final void onTagData(Hashtable<String, String> tlvTable) {
		controller.handleTagData(tlvTable);
	}

	@Override
	public final void onStringsAvailable(String[] list) {
		controller.handleStringsAvailable(list);
	}

	@Override
	public final void onBooleanTable(boolean success, Hashtable<String, String> dataTable) {
		controller.handleBooleanTable(success, dataTable);
	}

	@Override
	public final void onEncryptPinResult(boolean fromResponse, Hashtable<String, String> decodeData) {
		// The only callback here that routes to an onReturn-prefixed controller method instead of
		// a handle method.
		controller.onReturnEncryptPinResult(fromResponse, decodeData);
	}

	@Override
	public final void onHashtableCommand(Hashtable<String, String> table) {
		controller.handleHashtableCommand(table);
	}

	@Override
	public final void onConfigResult(boolean result, Hashtable<String, String> dataTable) {
		controller.handleConfigResult(result, dataTable);
	}

	@Override
	public final void onNfcDetectCardResult(ReaderTypes.NfcDetectCardResult result, Hashtable<String, Object> dataTable) {
		// Each listed reader result maps to the controller constant of the same name; null or an
		// unlisted value is forwarded as null alongside the untouched dataTable.
		BBDeviceController.NfcDetectCardResult controllerResult = null;
		if (result != null) {
			switch (result) {
			case WAITING_FOR_CARD:
				controllerResult = BBDeviceController.NfcDetectCardResult.WAITING_FOR_CARD;
				break;
			case CARD_DETECTED:
				controllerResult = BBDeviceController.NfcDetectCardResult.CARD_DETECTED;
				break;
			case WAITING_CARD_REMOVAL:
				controllerResult = BBDeviceController.NfcDetectCardResult.WAITING_CARD_REMOVAL;
				break;
			case CARD_REMOVED:
				controllerResult = BBDeviceController.NfcDetectCardResult.CARD_REMOVED;
				break;
			case TIMEOUT:
				controllerResult = BBDeviceController.NfcDetectCardResult.TIMEOUT;
				break;
			case CARD_NOT_SUPPORTED:
				controllerResult = BBDeviceController.NfcDetectCardResult.CARD_NOT_SUPPORTED;
				break;
			case MULTIPLE_CARD_DETECTED:
				controllerResult = BBDeviceController.NfcDetectCardResult.MULTIPLE_CARD_DETECTED;
				break;
			}
		}

		controller.handleNfcDetectCardResult(controllerResult, dataTable);
	}

	@Override
	public final void onCardPresent(boolean hasNfcResponse) {
		controller.handleCardPresent(hasNfcResponse);
	}

	@Override
	public final void onPrompt(boolean fromResponse, String promptMessage, String formatID, int timeout) {
		// All four prompt arguments, including the timeout, are forwarded without checks or
		// conversion.
		controller.handlePrompt(fromResponse, promptMessage, formatID, timeout);
	}

	@Override
	public final void onEmvEvent(ReaderTypes.EventStatus event, String data) {
		// Event status goes through TypeConverter.convertEventStatus, the same conversion
		// onCardStatus uses, so both callbacks report status in one set of values.
		controller.handleEmvEvent(TypeConverter.convertEventStatus(event), data);
	}

	@Override
	public final void onReversalData(String tlv) {
		controller.handleReversalData(tlv);
	}

	@Override
	public final void onTransactionResult(ReaderTypes.TransactionResult transactionResult, Hashtable<String, String> decodeData) {
		// Mostly a by-name mapping with the renames noted below; a null or unlisted result is
		// forwarded as null together with decodeData.
		BBDeviceController.TransactionResult controllerResult = null;
		if (transactionResult != null) {
			switch (transactionResult) {
			case APPROVED:
				controllerResult = BBDeviceController.TransactionResult.APPROVED;
				break;
			case TERMINATED:
				controllerResult = BBDeviceController.TransactionResult.TERMINATED;
				break;
			case DECLINED:
				controllerResult = BBDeviceController.TransactionResult.DECLINED;
				break;
			// The combined CANCEL_OR_TIMEOUT is kept apart from the separate CANCELLED and TIMEOUT
			// results further down, which map to CANCELED and TIMEOUT.
			case CANCEL_OR_TIMEOUT:
				controllerResult = BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT;
				break;
			case CAPK_FAIL:
				controllerResult = BBDeviceController.TransactionResult.CAPK_FAIL;
				break;
			case NOT_ICC:
				controllerResult = BBDeviceController.TransactionResult.NOT_ICC;
				break;
			case SELECT_APP_FAIL:
				controllerResult = BBDeviceController.TransactionResult.SELECT_APP_FAIL;
				break;
			// DEVICE_ERROR has no counterpart of its own and is reported as DECLINED, so the
			// handler cannot tell it from a DECLINED result.
			case DEVICE_ERROR:
				controllerResult = BBDeviceController.TransactionResult.DECLINED;
				break;
			case CARD_NOT_SUPPORTED:
				controllerResult = BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED;
				break;
			case MISSING_MANDATORY_DATA:
				controllerResult = BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA;
				break;
			case NO_EMV_APPS:
				controllerResult = BBDeviceController.TransactionResult.NO_EMV_APPS;
				break;
			case INVALID_ICC_DATA:
				controllerResult = BBDeviceController.TransactionResult.INVALID_ICC_DATA;
				break;
			// COND_NOT_SATISFIED and APP_BLOCKED map to the spelled-out CONDITION_NOT_SATISFIED
			// and APPLICATION_BLOCKED.
			case COND_NOT_SATISFIED:
				controllerResult = BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
				break;
			case APP_BLOCKED:
				controllerResult = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
				break;
			case FALLBACK:
				// FALLBACK is reported as ICC_CARD_REMOVED.
				controllerResult = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
				break;
			case CANCELLED:
				controllerResult = BBDeviceController.TransactionResult.CANCELED;
				break;
			case TIMEOUT:
				controllerResult = BBDeviceController.TransactionResult.TIMEOUT;
				break;
			}
		}
		controller.handleTransactionResult(controllerResult, decodeData);
	}

	@Override
	public final void onTransactionStarted(boolean isCardPresent) {
		controller.handleTransactionStarted(isCardPresent);
	}

	@Override
	public final void onCardStatus(ReaderTypes.EventStatus event) {
		controller.handleCardStatus(TypeConverter.convertEventStatus(event));
	}

	@Override
	public final void onIntegerTable(Hashtable<Integer, String> dataTable) {
		// Integer-keyed table forwarded as received, with no key or value conversion.
		controller.handleIntegerTable(dataTable);
	}

	@Override
	public final void onStringEvent(String event) {
		controller.handleStringEvent(event);
	}

	@Override
	public final void onStop() {
		// onStop, onProgress and onComplete carry no data, so the controller receives only the
		// notification.
		controller.handleStop();
	}

	@Override
	public final void onProgress() {
		controller.handleProgress();
	}

	@Override
	public final void onComplete() {
		controller.handleComplete();
	}

	/**
	 * The reader names the stripe MAG, the contactless field SWIPE, and all three ways TAP.
	 * Unlisted modes are forwarded as null.
	 */
	@Override
	public final void onCheckCardMode(ReaderTypes.CheckCardMode mode) {
		// Combined modes follow the per-mode renames in the doc comment. For example, MAG_OR_SWIPE
		// becomes SWIPE_OR_TAP, INSERT_OR_SWIPE becomes INSERT_OR_TAP, and MAG_OR_INSERT becomes
		// SWIPE_OR_INSERT.
		BBDeviceController.CheckCardMode controllerMode = null;
		if (mode != null) {
			switch (mode) {
				case MAG:
					controllerMode = BBDeviceController.CheckCardMode.SWIPE;
					break;
				case INSERT:
					controllerMode = BBDeviceController.CheckCardMode.INSERT;
					break;
				case SWIPE:
					controllerMode = BBDeviceController.CheckCardMode.TAP;
					break;
				case TAP:
					controllerMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
					break;
				case MAG_OR_INSERT:
					controllerMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
					break;
				case MAG_OR_SWIPE:
					controllerMode = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
					break;
				case INSERT_OR_SWIPE:
					controllerMode = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
					break;
				case MANUAL_KEYIN:
					controllerMode = BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY;
					break;
			}
		}
		controller.handleCheckCardMode(controllerMode);
	}

	@Override
	public final void onSettingChanged(boolean reportable, Hashtable<String, String> dataTable) {
		controller.handleSettingChanged(reportable, dataTable);
	}

	@Override
	public final void onAcknowledge(boolean reportable) {
		controller.handleAcknowledge(reportable);
	}

	@Override
	public final void onAcknowledgeWithData(boolean reportable, Hashtable<String, String> dataTable) {
		controller.handleAcknowledgeWithData(reportable, dataTable);
	}

	@Override
	public final void onSessionError(ReaderTypes.SessionError error, String message) {
		// FW_NOT_SUPPORTED is the one renamed constant, becoming FIRMWARE_NOT_SUPPORTED; the other
		// three match by name, and the message passes through whether or not one matched.
		BBDeviceController.SessionError controllerError = null;
		if (error != null) {
			switch (error) {
			case FW_NOT_SUPPORTED:
				controllerError = BBDeviceController.SessionError.FIRMWARE_NOT_SUPPORTED;
				break;
			case INVALID_SESSION:
				controllerError = BBDeviceController.SessionError.INVALID_SESSION;
				break;
			case INVALID_VENDOR_TOKEN:
				controllerError = BBDeviceController.SessionError.INVALID_VENDOR_TOKEN;
				break;
			case SESSION_NOT_INITIALIZED:
				controllerError = BBDeviceController.SessionError.SESSION_NOT_INITIALIZED;
				break;
			}
		}
		controller.handleSessionError(controllerError, message);
	}

	@Override
	public final void onPowerDown() {
		controller.handlePowerDown();
	}

	@Override
	public final void onObjectTable(Hashtable<String, Object> dataTable) {
		// The handler receives the table as returned by TypeConverter.convertObjectTable, not the
		// reader's own table.
		controller.handleObjectTable(TypeConverter.convertObjectTable(dataTable));
	}

	@Override
	public final void onTlvTable(Hashtable<String, ReaderTypes.EventStatus> dataTable) {
		// Event-status values inside the table go through TypeConverter.convertEventStatusTable,
		// the table counterpart of the single-value conversion used by onEmvEvent and
		// onCardStatus.
		controller.handleTlvTable(TypeConverter.convertEventStatusTable(dataTable));
	}

	@Override
	public final void onPreparing() {
		// onPreparing and onCancel are plain notifications forwarded with no translation.
		controller.handlePreparing();
	}

	@Override
	public final void onCancel() {
		controller.handleCancel();
	}
}
