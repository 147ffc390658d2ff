package com.bbpos.bbdevice;

import com.bbpos.bb03z.ReaderController;
import com.bbpos.bb03z.ReaderTypes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapts reader callbacks to controller handlers. Reader enums are mapped to the controller's own
 * enums; every other argument is passed on as the same reference, with no copying.
 */
final class ControllerListenerBridge implements ReaderController.AudioListener {
	/**
	 * Set once by the constructor and used by every callback, so a null controller makes each
	 * callback throw.
	 */
	private BBDeviceController controller;

	protected ControllerListenerBridge(BBDeviceController controller) {
		super();
		this.controller = controller;
	}

	@Override
	public final void onRawMessage(boolean decodeData, String data) {
		controller.handleRawMessage(decodeData, data);
	}

	/**
	 * Only NOT_SUPPORTED and INTERRUPTED are mapped. Any other value, and null, reach the handler
	 * as null.
	 */
	@Override
	public final void onAudioAutoConfigError(ReaderTypes.AudioAutoConfigError error) {
		BBDeviceController.AudioAutoConfigError camelCaseError = null;
		// Switching on a null enum throws NullPointerException, so null is checked first. The same
		// guard is used in every mapping method here.
		if (error != null) {
			switch (error) {
				// The reader's NOT_SUPPORTED becomes PHONE_NOT_SUPPORTED on the controller side.
				case NOT_SUPPORTED:
					camelCaseError = BBDeviceController.AudioAutoConfigError.PHONE_NOT_SUPPORTED;
					break;
				case INTERRUPTED:
					camelCaseError = BBDeviceController.AudioAutoConfigError.INTERRUPTED;
					break;
			}
		}
		controller.handleAudioAutoConfigError(camelCaseError);
	}

	@Override
	public final void onVolumeLevel(double volume) {
		controller.handleVolumeLevel(volume);
	}

	@Override
	public final void onDeviceReady() {
		controller.handleDeviceReady();
	}

	/**
	 * Only LOW and CRITICALLY_LOW are mapped. Any other battery value is forwarded as null.
	 */
	@Override
	public final void onBatteryStatus(ReaderTypes.BatteryStatus batteryStatus) {
		BBDeviceController.BatteryStatus camelCaseStatus = null;
		if (batteryStatus != null) {
			switch (batteryStatus) {
				case LOW:
					camelCaseStatus = BBDeviceController.BatteryStatus.LOW;
					break;
				case CRITICALLY_LOW:
					camelCaseStatus = BBDeviceController.BatteryStatus.CRITICALLY_LOW;
					break;
			}
		}
		controller.handleBatteryStatus(camelCaseStatus);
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

	/**
	 * Reader errors with no case below are forwarded as null, and the message text is still passed
	 * on.
	 */
	@Override
	public final void onError(ReaderTypes.Error error, String message) {
		BBDeviceController.Error camelCaseError = null;
		if (error != null) {
			switch (error) {
				case UNKNOWN:
					camelCaseError = BBDeviceController.Error.UNKNOWN;
					break;
				case CMD_NOT_AVAILABLE:
					camelCaseError = BBDeviceController.Error.CMD_NOT_AVAILABLE;
					break;
				case TIMEOUT:
					camelCaseError = BBDeviceController.Error.TIMEOUT;
					break;
				case DEVICE_BUSY:
					camelCaseError = BBDeviceController.Error.DEVICE_BUSY;
					break;
				// All four input errors (out of range, invalid format, invalid length, invalid)
				// collapse into INPUT_INVALID, so the controller cannot tell them apart.
				case INPUT_OUT_OF_RANGE:
					camelCaseError = BBDeviceController.Error.INPUT_INVALID;
					break;
				case INPUT_INVALID_FORMAT:
					camelCaseError = BBDeviceController.Error.INPUT_INVALID;
					break;
				case INPUT_INVALID_LENGTH:
					camelCaseError = BBDeviceController.Error.INPUT_INVALID;
					break;
				case INPUT_INVALID:
					camelCaseError = BBDeviceController.Error.INPUT_INVALID;
					break;
				case CASHBACK_NOT_SUPPORTED:
					camelCaseError = BBDeviceController.Error.CASHBACK_NOT_SUPPORTED;
					break;
				case CRC_ERROR:
					camelCaseError = BBDeviceController.Error.CRC_ERROR;
					break;
				case COMM_ERROR:
					camelCaseError = BBDeviceController.Error.COMM_ERROR;
					break;
				case VOLUME_WARNING_NOT_ACCEPTED:
					camelCaseError = BBDeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED;
					break;
				case FAIL_TO_START_AUDIO:
					camelCaseError = BBDeviceController.Error.FAIL_TO_START_AUDIO;
					break;
				case COMM_LINK_UNINITIALIZED:
					camelCaseError = BBDeviceController.Error.COMM_LINK_UNINITIALIZED;
					break;
				case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
					camelCaseError = BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE;
					break;
				case USB_DEVICE_NOT_FOUND:
					camelCaseError = BBDeviceController.Error.USB_DEVICE_NOT_FOUND;
					break;
				case USB_DEVICE_PERMISSION_DENIED:
					camelCaseError = BBDeviceController.Error.USB_DEVICE_PERMISSION_DENIED;
					break;
				case USB_NOT_SUPPORTED:
					camelCaseError = BBDeviceController.Error.USB_NOT_SUPPORTED;
					break;
			}
		}
		controller.handleError(camelCaseError, message);
	}

	@Override
	public final void onConnected() {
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

	/**
	 * Dropped: nothing reaches the controller.
	 */
	@Override
	@Deprecated
	public final void onLegacyEvent() {
		return;
	}

	@Override
	public final void onInitialized() {
		controller.handleInitialized();
	}

	/**
	 * Unlisted display texts are forwarded as null. Adding a reader value needs a new case here,
	 * or it is silently nulled.
	 */
	@Override
	public final void onDisplayText(ReaderTypes.DisplayText displayText) {
		BBDeviceController.DisplayText camelCaseDisplayText = null;
		if (displayText != null) {
			switch (displayText) {
				case APPROVED:
					camelCaseDisplayText = BBDeviceController.DisplayText.APPROVED;
					break;
				case CALL_YOUR_BANK:
					camelCaseDisplayText = BBDeviceController.DisplayText.CALL_YOUR_BANK;
					break;
				case DECLINED:
					camelCaseDisplayText = BBDeviceController.DisplayText.DECLINED;
					break;
				case ENTER_AMOUNT:
					camelCaseDisplayText = BBDeviceController.DisplayText.ENTER_AMOUNT;
					break;
				case ENTER_PIN:
					camelCaseDisplayText = BBDeviceController.DisplayText.ENTER_PIN;
					break;
				case INCORRECT_PIN:
					camelCaseDisplayText = BBDeviceController.DisplayText.INCORRECT_PIN;
					break;
				case INSERT_CARD:
					camelCaseDisplayText = BBDeviceController.DisplayText.INSERT_CARD;
					break;
				case NOT_ACCEPTED:
					camelCaseDisplayText = BBDeviceController.DisplayText.NOT_ACCEPTED;
					break;
				case PIN_OK:
					camelCaseDisplayText = BBDeviceController.DisplayText.PIN_OK;
					break;
				case PLEASE_WAIT:
					camelCaseDisplayText = BBDeviceController.DisplayText.PLEASE_WAIT;
					break;
				case REMOVE_CARD:
					camelCaseDisplayText = BBDeviceController.DisplayText.REMOVE_CARD;
					break;
				case USE_MAG_STRIPE:
					camelCaseDisplayText = BBDeviceController.DisplayText.USE_MAG_STRIPE;
					break;
				case TRY_AGAIN:
					camelCaseDisplayText = BBDeviceController.DisplayText.TRY_AGAIN;
					break;
				case REFER_TO_YOUR_PAYMENT_DEVICE:
					camelCaseDisplayText = BBDeviceController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
					break;
				case TRANSACTION_TERMINATED:
					camelCaseDisplayText = BBDeviceController.DisplayText.TRANSACTION_TERMINATED;
					break;
				case PROCESSING:
					camelCaseDisplayText = BBDeviceController.DisplayText.PROCESSING;
					break;
				case LAST_PIN_TRY:
					camelCaseDisplayText = BBDeviceController.DisplayText.LAST_PIN_TRY;
					break;
				case PRESENT_CARD:
					camelCaseDisplayText = BBDeviceController.DisplayText.PRESENT_CARD;
					break;
				case SELECT_ACCOUNT:
					camelCaseDisplayText = BBDeviceController.DisplayText.SELECT_ACCOUNT;
					break;
				case APPROVED_PLEASE_SIGN:
					camelCaseDisplayText = BBDeviceController.DisplayText.APPROVED_PLEASE_SIGN;
					break;
				case PRESENT_CARD_AGAIN:
					camelCaseDisplayText = BBDeviceController.DisplayText.PRESENT_CARD_AGAIN;
					break;
				case AUTHORISING:
					camelCaseDisplayText = BBDeviceController.DisplayText.AUTHORISING;
					break;
				case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
					camelCaseDisplayText = BBDeviceController.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
					break;
				case INSERT_OR_SWIPE_CARD:
					camelCaseDisplayText = BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD;
					break;
				case MULTIPLE_CARDS_DETECTED:
					camelCaseDisplayText = BBDeviceController.DisplayText.MULTIPLE_CARDS_DETECTED;
					break;
				case NOT_ICC_CARD:
					camelCaseDisplayText = BBDeviceController.DisplayText.NOT_ICC_CARD;
					break;
				case CARD_INSERTED:
					camelCaseDisplayText = BBDeviceController.DisplayText.CARD_INSERTED;
					break;
				case CARD_REMOVED:
					camelCaseDisplayText = BBDeviceController.DisplayText.CARD_REMOVED;
					break;
			}
		}
		controller.handleDisplayText(camelCaseDisplayText);
	}

	@Override
	public final void onStandby() {
		controller.handleStandby();
	}

	@Override
	public final void onDataReceived(String data) {
		controller.handleDataReceived(data);
	}

	/**
	 * Unlike the other two legacy callbacks, this one is forwarded.
	 */
	@Override
	@Deprecated
	public final void onLegacyTimeout() {
		controller.handleLegacyTimeout();
	}

	/**
	 * Dropped: nothing reaches the controller.
	 */
	@Override
	@Deprecated
	public final void onLegacyNotice() {
		return;
	}

	@Override
	public final void onDeviceList(ArrayList<String> devices) {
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
	 * Hashtable rejects null keys and values, so a null ber_tlv throws before the handler is
	 * called. The length is stored as a boxed Integer under "apduLength".
	 */
	@Override
	public final void onApduResponseLength(boolean fromCommand, String ber_tlv, int responseBufferLength) {
		Hashtable<String, Object> dataTable = new Hashtable<String, Object>();
		dataTable.put("apdu", ber_tlv);
		dataTable.put("apduLength", responseBufferLength);
		controller.handleApduResponse(fromCommand, dataTable);
	}

	/**
	 * Same handler as onApduResponseLength, but the table has no "apduLength" key, so consumers
	 * must allow for it to be missing.
	 */
	@Override
	public final void onApduResponse(boolean fromCommand, String ber_tlv) {
		Hashtable<String, Object> dataTable = new Hashtable<String, Object>();
		dataTable.put("apdu", ber_tlv);
		controller.handleApduResponse(fromCommand, dataTable);
	}

	@Override
	public final void onKsnReceived(String ksn) {
		controller.handleKsnReceived(ksn);
	}

	@Override
	public final void onCapkEntry(com.bbpos.bb03z.CapkData capkData) {
		controller.handleCapkEntry(TypeConverter.toCapk(capkData));
	}

	/**
	 * Each entry is converted in order into a new list. An empty list gives an empty list, and a
	 * null list throws before anything is forwarded.
	 */
	@Override
	public final void onCapkList(List<com.bbpos.bb03z.CapkData> capkList) {
		List<CAPK> camelCaseList = new ArrayList<CAPK>();
		for (int i = 0; i < capkList.size(); i++) {
			camelCaseList.add(TypeConverter.toCapk(capkList.get(i)));
		}
		controller.handleCapkList(camelCaseList);
	}

	@Override
	public final void onKeyInfo(String id) {
		controller.handleKeyInfo(id);
	}

	@Override
	public final void onCommStatus(boolean reachable) {
		controller.handleCommStatus(reachable);
	}

	/**
	 * Several reader results share one controller value, so the distinction is lost downstream.
	 * Unlisted results are forwarded as null, and decodeData is passed through unchanged.
	 */
	@Override
	public final void onCheckCardResult(ReaderTypes.CheckCardResult result, Hashtable<String, String> decodeData) {
		BBDeviceController.CheckCardResult camelCaseResult = null;
		if (result != null) {
			switch (result) {
				case NO_CARD:
					camelCaseResult = BBDeviceController.CheckCardResult.NO_CARD;
					break;
				case NON_INT_CARD:
					camelCaseResult = BBDeviceController.CheckCardResult.INSERTED_CARD;
					break;
				case NON_ICC_CARD:
					camelCaseResult = BBDeviceController.CheckCardResult.NOT_ICC;
					break;
				case BAD_SWIPE:
					camelCaseResult = BBDeviceController.CheckCardResult.BAD_SWIPE;
					break;
				case MAG_HEAD_FAIL:
					camelCaseResult = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
					break;
				case ICC_CARD:
					camelCaseResult = BBDeviceController.CheckCardResult.USE_ICC_CARD;
					break;
				case ICC_CARD_SOFT:
					camelCaseResult = BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
					break;
				// MSR_NO_PIN and MSR_PIN both become MSR, so whether a PIN applies is not carried
				// by the enum.
				case MSR_NO_PIN:
					camelCaseResult = BBDeviceController.CheckCardResult.MSR;
					break;
				case MSR_PIN:
					camelCaseResult = BBDeviceController.CheckCardResult.MSR;
					break;
				case CARD_PRESENT_MANUAL_ENTRY:
					camelCaseResult = BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY;
					break;
			}
		}
		controller.handleCheckCardResult(camelCaseResult, decodeData);
	}

	@Override
	public final void onDeviceInfo(Hashtable<String, String> deviceInfoData) {
		controller.handleDeviceInfo(deviceInfoData);
	}

	@Override
	public final void onEmvCardBalanceOrSimilar(boolean hasNfcResponse, String balance) {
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

	/**
	 * Forwards to onReturnEncryptPinResult, not to a handle-prefixed method like its neighbours.
	 */
	@Override
	public final void onEncryptPinResult(boolean fromResponse, Hashtable<String, String> decodeData) {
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

	/**
	 * Unlisted results are forwarded as null, and dataTable is passed on unchanged.
	 */
	@Override
	public final void onNfcDetectCardResult(ReaderTypes.NfcDetectCardResult result, Hashtable<String, Object> dataTable) {
		BBDeviceController.NfcDetectCardResult resultCamelCase = null;
		if (result != null) {
			switch (result) {
			case WAITING_FOR_CARD:
				resultCamelCase = BBDeviceController.NfcDetectCardResult.WAITING_FOR_CARD;
				break;
			case CARD_DETECTED:
				resultCamelCase = BBDeviceController.NfcDetectCardResult.CARD_DETECTED;
				break;
			case WAITING_CARD_REMOVAL:
				resultCamelCase = BBDeviceController.NfcDetectCardResult.WAITING_CARD_REMOVAL;
				break;
			case CARD_REMOVED:
				resultCamelCase = BBDeviceController.NfcDetectCardResult.CARD_REMOVED;
				break;
			case TIMEOUT:
				resultCamelCase = BBDeviceController.NfcDetectCardResult.TIMEOUT;
				break;
			case CARD_NOT_SUPPORTED:
				resultCamelCase = BBDeviceController.NfcDetectCardResult.CARD_NOT_SUPPORTED;
				break;
			case MULTIPLE_CARD_DETECTED:
				resultCamelCase = BBDeviceController.NfcDetectCardResult.MULTIPLE_CARD_DETECTED;
				break;
			}
		}

		controller.handleNfcDetectCardResult(resultCamelCase, dataTable);
	}

	@Override
	public final void onCardPresent(boolean hasNfcResponse) {
		controller.handleCardPresent(hasNfcResponse);
	}

	@Override
	public final void onPrompt(boolean fromResponse, String promptMessage, String formatID, int timeout) {
		controller.handlePrompt(fromResponse, promptMessage, formatID, timeout);
	}

	/**
	 * Event conversion is left to TypeConverter. The data string is forwarded as is.
	 */
	@Override
	public final void onEmvEvent(ReaderTypes.EventStatus event, String data) {
		controller.handleEmvEvent(TypeConverter.convertEventStatus(event), data);
	}

	@Override
	public final void onReversalData(String tlv) {
		controller.handleReversalData(tlv);
	}

	/**
	 * Some reader results are renamed or merged. For example, DEVICE_ERROR and DECLINED both reach
	 * the controller as DECLINED.
	 */
	@Override
	public final void onTransactionResult(ReaderTypes.TransactionResult transactionResult, Hashtable<String, String> decodeData) {
		BBDeviceController.TransactionResult resultCamelCase = null;
		if (transactionResult != null) {
			switch (transactionResult) {
			case APPROVED:
				resultCamelCase = BBDeviceController.TransactionResult.APPROVED;
				break;
			case TERMINATED:
				resultCamelCase = BBDeviceController.TransactionResult.TERMINATED;
				break;
			case DECLINED:
				resultCamelCase = BBDeviceController.TransactionResult.DECLINED;
				break;
			case CANCEL_OR_TIMEOUT:
				resultCamelCase = BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT;
				break;
			case CAPK_FAIL:
				resultCamelCase = BBDeviceController.TransactionResult.CAPK_FAIL;
				break;
			case NOT_ICC:
				resultCamelCase = BBDeviceController.TransactionResult.NOT_ICC;
				break;
			case SELECT_APP_FAIL:
				resultCamelCase = BBDeviceController.TransactionResult.SELECT_APP_FAIL;
				break;
			// The controller sees DECLINED here, the same as for a real decline.
			case DEVICE_ERROR:
				resultCamelCase = BBDeviceController.TransactionResult.DECLINED;
				break;
			case CARD_NOT_SUPPORTED:
				resultCamelCase = BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED;
				break;
			case MISSING_MANDATORY_DATA:
				resultCamelCase = BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA;
				break;
			case NO_EMV_APPS:
				resultCamelCase = BBDeviceController.TransactionResult.NO_EMV_APPS;
				break;
			case INVALID_ICC_DATA:
				resultCamelCase = BBDeviceController.TransactionResult.INVALID_ICC_DATA;
				break;
			case COND_NOT_SATISFIED:
				resultCamelCase = BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
				break;
			case APP_BLOCKED:
				resultCamelCase = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
				break;
			case FALLBACK:
				resultCamelCase = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
				break;
			case CANCELLED:
				resultCamelCase = BBDeviceController.TransactionResult.CANCELED;
				break;
			case TIMEOUT:
				resultCamelCase = BBDeviceController.TransactionResult.TIMEOUT;
				break;
			}
		}
		controller.handleTransactionResult(resultCamelCase, decodeData);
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
		controller.handleIntegerTable(dataTable);
	}

	@Override
	public final void onStringEvent(String event) {
		controller.handleStringEvent(event);
	}

	@Override
	public final void onStop() {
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
	public final void onCheckCardMode(ReaderTypes.CheckCardMode result) {
		BBDeviceController.CheckCardMode resultCamelCase = null;
		if (result != null) {
			switch (result) {
				case MAG:
					resultCamelCase = BBDeviceController.CheckCardMode.SWIPE;
					break;
				case INSERT:
					resultCamelCase = BBDeviceController.CheckCardMode.INSERT;
					break;
				case SWIPE:
					resultCamelCase = BBDeviceController.CheckCardMode.TAP;
					break;
				case TAP:
					resultCamelCase = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
					break;
				case MAG_OR_INSERT:
					resultCamelCase = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
					break;
				case MAG_OR_SWIPE:
					resultCamelCase = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
					break;
				case INSERT_OR_SWIPE:
					resultCamelCase = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
					break;
				case MANUAL_KEYIN:
					resultCamelCase = BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY;
					break;
			}
		}
		controller.handleCheckCardMode(resultCamelCase);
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

	/**
	 * FW_NOT_SUPPORTED is renamed FIRMWARE_NOT_SUPPORTED. Unlisted errors are forwarded as null
	 * with the message.
	 */
	@Override
	public final void onSessionError(ReaderTypes.SessionError error, String message) {
		BBDeviceController.SessionError errorCamelCase = null;
		if (error != null) {
			switch (error) {
			case FW_NOT_SUPPORTED:
				errorCamelCase = BBDeviceController.SessionError.FIRMWARE_NOT_SUPPORTED;
				break;
			case INVALID_SESSION:
				errorCamelCase = BBDeviceController.SessionError.INVALID_SESSION;
				break;
			case INVALID_VENDOR_TOKEN:
				errorCamelCase = BBDeviceController.SessionError.INVALID_VENDOR_TOKEN;
				break;
			case SESSION_NOT_INITIALIZED:
				errorCamelCase = BBDeviceController.SessionError.SESSION_NOT_INITIALIZED;
				break;
			}
		}
		controller.handleSessionError(errorCamelCase, message);
	}

	@Override
	public final void onPowerDown() {
		controller.handlePowerDown();
	}

	/**
	 * The table is converted by TypeConverter before it reaches the controller.
	 */
	@Override
	public final void onObjectTable(Hashtable<String, Object> dataTable) {
		controller.handleObjectTable(TypeConverter.convertObjectTable(dataTable));
	}

	@Override
	public final void onTlvTable(Hashtable<String, ReaderTypes.EventStatus> dataTable) {
		controller.handleTlvTable(TypeConverter.convertEventStatusTable(dataTable));
	}

	@Override
	public final void onPreparing() {
		controller.handlePreparing();
	}

	@Override
	public final void onCancel() {
		controller.handleCancel();
	}
}
