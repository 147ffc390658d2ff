/*
 * Receives BBDeviceController listener callbacks and forwards the ones it handles to the single
 * BleController given at construction. Callbacks that carry library enums are translated constant
 * by constant into BleController's own enums through switch statements. A null argument, or any
 * constant without a case, therefore reaches the controller as null. Terminal-setting statuses are
 * the exception and go through EnumMappers instead. Hashtable payloads, TLV strings, ints and
 * booleans are passed on unchanged and uncopied. Many callbacks have empty bodies, so those device
 * events stop here and the controller never hears of them.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Internal class that receives callbacks from the BBDeviceController and forwards them to the
 * BleController
 *
 */
final class DeviceCallbackBridge implements BBDeviceController.BBDeviceControllerListener{

    /**
     * The only state the bridge holds; every forwarding method dereferences it, so a bridge built
     * with null would throw NullPointerException on the first forwarded callback.
     */
    private BleController bleController;

    /**
     * Binds the controller once; nothing in this class reassigns it afterwards.
     */
    protected DeviceCallbackBridge(BleController bleController) {

        this.bleController = bleController;
    }


    /**
     * Swiper waiting for card callback
     * Callback that BB Device is waiting for card swipe
     *
     * @param checkCardMode Mode that BB Device is waiting for card for, possible values are
     *                      SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP,
     *                      MANUAL_PAN_ENTRY
     */
    @Override
    public final void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {

        // Starts as null, so a null checkCardMode, or a constant with no case below, is forwarded
        // as null rather than as some default mode.
        BleController.CardEntryMode mode = null;

        if (checkCardMode != null) {
            // Each case maps to the CardEntryMode constant of the same name, e.g. INSERT_OR_TAP
            // becomes CardEntryMode.INSERT_OR_TAP.
            switch (checkCardMode) {
                case SWIPE_OR_INSERT:
                    mode = BleController.CardEntryMode.SWIPE_OR_INSERT;
                    break;
                case SWIPE:
                    mode = BleController.CardEntryMode.SWIPE;
                    break;
                case INSERT:
                    mode = BleController.CardEntryMode.INSERT;
                    break;
                case TAP:
                    mode = BleController.CardEntryMode.TAP;
                    break;
                case SWIPE_OR_TAP:
                    mode = BleController.CardEntryMode.SWIPE_OR_TAP;
                    break;
                case INSERT_OR_TAP:
                    mode = BleController.CardEntryMode.INSERT_OR_TAP;
                    break;
                case SWIPE_OR_INSERT_OR_TAP:
                    mode = BleController.CardEntryMode.SWIPE_OR_INSERT_OR_TAP;
                    break;
                case MANUAL_PAN_ENTRY:
                    mode = BleController.CardEntryMode.MANUAL_PAN_ENTRY;
                    break;
            }
        }

        // Reached on every path, including the null one, so each waiting-for-card event reaches
        // the controller even when the mode could not be mapped.
        bleController.notifyWaitingForCard(mode);
    }



    /* BTLE Callbacks Start */

    @Override
    public final void onBTReturnScanResults(List<BluetoothDevice> bluetoothDevices) {
        // Not used
    }

    /**
     * Chooses between the BT2 and BT4 notifications from the connected device's type. getType()
     * exists only from API level 18, so older platforms, and devices without the Bluetooth LE
     * system feature, skip the type check. It reads bleController.context directly, so that
     * context must be set before any connection arrives.
     */
    @Override
    public final void onBTConnected(BluetoothDevice bluetoothDevice) {
        // Only LE devices are reported as BT4; dual-mode, classic and unknown devices are reported as BT2
        if (Build.VERSION.SDK_INT >= 18 && bleController.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Each branch calls getType() again; a type that matches none of the four DEVICE_TYPE
            // constants falls through every branch and sends no connected notification at all.
            if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                bleController.notifyBt2Connected(bluetoothDevice);
            } else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                bleController.notifyBt4Connected(bluetoothDevice);

            }
            else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                bleController.notifyBt2Connected(bluetoothDevice);
            }
            else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                bleController.notifyBt2Connected(bluetoothDevice);
            }
        } else {
            // Taken when the API level is below 18 or the LE feature is absent, whatever the
            // device's real type.
            bleController.notifyBt2Connected(bluetoothDevice);
        }
    }

    /**
     * Disconnection is not forwarded, so the controller receives no Bluetooth disconnect notice
     * from this bridge.
     */
    @Override
    public final void onBTDisconnected() {
        // Not used
    }

    /**
     * Scan stop and scan timeout are both swallowed here, like scan results above.
     */
    @Override
    public final void onBTScanStopped() {
        // Not used
    }

    @Override
    public final void onBTScanTimeout() {
        // Not used
    }


    /* BTLE Callbacks End */



    /**
     * Callback for the result of checking for a card.
     */
    @Override
    public final void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult,
                                        Hashtable<String, String> decodeData) {

        // Same null-default pattern as card entry mode: a null checkCardResult is still forwarded,
        // together with decodeData.
        BleController.CardCheckResult cardCheck = null;

        if (checkCardResult != null) {
            switch (checkCardResult) {
                case NO_CARD:
                    cardCheck = BleController.CardCheckResult.NO_CARD;
                    break;
                case INSERTED_CARD:
                    cardCheck = BleController.CardCheckResult.INSERTED_CARD;
                    break;
                case NOT_ICC:
                    cardCheck = BleController.CardCheckResult.NOT_ICC;
                    break;
                case BAD_SWIPE:
                    cardCheck = BleController.CardCheckResult.BAD_SWIPE;
                    break;
                // The library's MSR result is reported under the controller's MCR constant; every
                // other case here keeps its name.
                case MSR:
                    cardCheck = BleController.CardCheckResult.MCR;
                    break;
                case MAG_HEAD_FAIL:
                    cardCheck = BleController.CardCheckResult.MAG_HEAD_FAIL;
                    break;
                case USE_ICC_CARD:
                    cardCheck = BleController.CardCheckResult.USE_ICC_CARD;
                    break;
                case TAP_CARD_DETECTED:
                    cardCheck = BleController.CardCheckResult.TAP_CARD_DETECTED;
                    break;
                case MANUAL_PAN_ENTRY:
                    cardCheck = BleController.CardCheckResult.MANUAL_PAN_ENTRY;
                    break;
            }
        }

        // decodeData is passed by reference, so the controller receives the same Hashtable object
        // the library delivered and any change it makes is visible to the library side.
        bleController.notifyCheckCardResultWithData(cardCheck, decodeData);
    }



    /**
     * Plain pass-through: the success flag reaches the controller unchanged.
     */
    @Override
    public final void onReturnCancelCheckCardResult(boolean isSuccess) {
        bleController.notifyCancelCheckCardResult(isSuccess);
    }

    /**
     * The success flag and the data table travel together in one call, unchanged and uncopied.
     */
    @Override
    public final void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data) {
        bleController.notifyEncryptPinResult(isSuccess, data);
    }

    /**
     * The device information table is handed over as received, with no filtering of its keys.
     */
    @Override
    public final void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        bleController.notifyDeviceInfo(deviceInfoData);
    }


    @Override
    public final void onReturnTransactionResult(BBDeviceController.TransactionResult transResult) {

        // A null transResult, or a constant with no case, is forwarded as null.
        BleController.TransactionResult result = null;

        if (transResult != null) {
            // All eighteen cases map to the same-named TransactionResult constant;
            // CANCELED_OR_TIMEOUT, CANCELED and TIMEOUT stay three distinct results.
            switch (transResult) {
                case APPROVED:
                    result = BleController.TransactionResult.APPROVED;
                    break;
                case TERMINATED:
                    result = BleController.TransactionResult.TERMINATED;
                    break;
                case DECLINED:
                    result = BleController.TransactionResult.DECLINED;
                    break;
                case CANCELED_OR_TIMEOUT:
                    result = BleController.TransactionResult.CANCELED_OR_TIMEOUT;
                    break;
                case CAPK_FAIL:
                    result = BleController.TransactionResult.CAPK_FAIL;
                    break;
                case NOT_ICC:
                    result = BleController.TransactionResult.NOT_ICC;
                    break;
                case SELECT_APP_FAIL:
                    result = BleController.TransactionResult.SELECT_APP_FAIL;
                    break;
                case DEVICE_ERROR:
                    result = BleController.TransactionResult.DEVICE_ERROR;
                    break;
                case APPLICATION_BLOCKED:
                    result = BleController.TransactionResult.APPLICATION_BLOCKED;
                    break;
                case ICC_CARD_REMOVED:
                    result = BleController.TransactionResult.ICC_CARD_REMOVED;
                    break;
                case CARD_BLOCKED:
                    result = BleController.TransactionResult.CARD_BLOCKED;
                    break;
                case CARD_NOT_SUPPORTED:
                    result = BleController.TransactionResult.CARD_NOT_SUPPORTED;
                    break;
                case CONDITION_NOT_SATISFIED:
                    result = BleController.TransactionResult.CONDITION_NOT_SATISFIED;
                    break;
                case INVALID_ICC_DATA:
                    result = BleController.TransactionResult.INVALID_ICC_DATA;
                    break;
                case MISSING_MANDATORY_DATA:
                    result = BleController.TransactionResult.MISSING_MANDATORY_DATA;
                    break;
                case NO_EMV_APPS:
                    result = BleController.TransactionResult.NO_EMV_APPS;
                    break;
                case CANCELED:
                    result = BleController.TransactionResult.CANCELED;
                    break;
                case TIMEOUT:
                    result = BleController.TransactionResult.TIMEOUT;
                    break;
            }
        }

        // Called on every path so the controller sees each transaction result, even an unmapped
        // one.
        bleController.notifyTransactionResult(result);
    }

    @Override
    public final void onReturnBatchData(String tlv) {
        // The TLV string goes through as raw text; the bridge does no parsing of it.
        bleController.notifyBatchData(tlv);
    }

    @Override
    public final void onReturnReversalData(String tlv) {
        // Reversal TLV is forwarded the same way as batch TLV, through its own notify method.
        bleController.notifyReversalData(tlv);
    }

    /**
     * AID update results stop here, so no status table reaches the controller.
     */
    @Override
    public final void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> status) {
        // Not implemented
    }

    /**
     * AID read results are dropped as well, including the aidData table.
     */
    @Override
    public final void onReturnReadAIDResult(Hashtable<String, Object> aidData) {
        // Not implemented
    }

    @Override
    public final void onReturnAmountConfirmResult(boolean isSuccess) {
        // The amount-confirmation flag is forwarded unchanged.
        bleController.notifyAmountConfirmResult(isSuccess);
    }

    @Override
    public final void onReturnPinEntryResult(BBDeviceController.PinEntryResult result,
                                       Hashtable<String, String> data) {

        // Stays null for a null result or a constant with no case, and that null is forwarded with
        // data.
        BleController.PinEntryResult pinEntryResult = null;

        if (result != null) {
            // Six outcomes map by name; INCORRECT_PIN and WRONG_PIN_LENGTH remain separate
            // controller values.
            switch (result) {
                case ENTERED:
                    pinEntryResult = BleController.PinEntryResult.ENTERED;
                    break;
                case BYPASS:
                    pinEntryResult = BleController.PinEntryResult.BYPASS;
                    break;
                case CANCEL:
                    pinEntryResult = BleController.PinEntryResult.CANCEL;
                    break;
                case TIMEOUT:
                    pinEntryResult = BleController.PinEntryResult.TIMEOUT;
                    break;
                case WRONG_PIN_LENGTH:
                    pinEntryResult = BleController.PinEntryResult.WRONG_PIN_LENGTH;
                    break;
                case INCORRECT_PIN:
                    pinEntryResult = BleController.PinEntryResult.INCORRECT_PIN;
                    break;
            }
        }

        bleController.notifyPinEntryResult(pinEntryResult, data);
    }

    @Override
    public final void onReturnPrintResult(BBDeviceController.PrintResult result) {
        // Only five printer outcomes have cases; null or any other constant reaches
        // notifyPrintResult as null.
        BleController.PrintResult printResult = null;

        if (result != null) {
            switch (result) {
                case SUCCESS:
                    printResult = BleController.PrintResult.SUCCESS;
                    break;
                case NO_PAPER_OR_COVER_OPENED:
                    printResult = BleController.PrintResult.NO_PAPER_OR_COVER_OPENED;
                    break;
                case WRONG_PRINTER_COMMAND:
                    printResult = BleController.PrintResult.WRONG_PRINTER_COMMAND;
                    break;
                case OVERHEAT:
                    printResult = BleController.PrintResult.OVERHEAT;
                    break;
                case PRINTER_ERROR:
                    printResult = BleController.PrintResult.PRINTER_ERROR;
                    break;
            }
        }

        bleController.notifyPrintResult(printResult);
    }

    @Override
    public final void onReturnAmount(Hashtable<String, String> data) {
        // The amount table is forwarded by reference without reading any of its entries.
        bleController.notifyAmount(data);
    }


    @Override
    public final void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus status) {

        // Unlike the other enum callbacks, translation is delegated to
        // EnumMappers.mapTerminalSettingStatus, which the read callback below also uses, so update
        // and read report status through one mapping.
        bleController.notifyUpdateTerminalSettingResult(EnumMappers.mapTerminalSettingStatus(status));
    }


    @Override
    public final void onReturnReadTerminalSettingResult(BBDeviceController.TerminalSettingStatus status, String value) {
        // The raw setting value string is forwarded beside the mapped status, unchanged.
        bleController.notifyReadTerminalSettingResult(EnumMappers.mapTerminalSettingStatus(status), value);
    }

    @Override
    public final void onReturnEnableInputAmountResult(boolean isSuccess) {
        // Enable and disable input-amount results each use their own notify method with the flag
        // unchanged.
        bleController.notifyEnableInputAmountResult(isSuccess);
    }

    @Override
    public final void onReturnDisableInputAmountResult(boolean isSuccess) {
        bleController.notifyDisableInputAmountResult(isSuccess);
    }


    @Override
    public final void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult result, String phoneNumber) {

        // A null result, or one with no case, is forwarded as null together with phoneNumber.
        BleController.PhoneEntryResult phoneEntryResult = null;

        if (result != null) {
            // Five entry outcomes map by name; WRONG_LENGTH here is distinct from the PIN
            // callback's WRONG_PIN_LENGTH.
            switch (result) {
                case ENTERED:
                    phoneEntryResult = BleController.PhoneEntryResult.ENTERED;
                    break;
                case TIMEOUT:
                    phoneEntryResult = BleController.PhoneEntryResult.TIMEOUT;
                    break;
                case CANCEL:
                    phoneEntryResult = BleController.PhoneEntryResult.CANCEL;
                    break;
                case WRONG_LENGTH:
                    phoneEntryResult = BleController.PhoneEntryResult.WRONG_LENGTH;
                    break;
                case BYPASS:
                    phoneEntryResult = BleController.PhoneEntryResult.BYPASS;
                    break;
            }
        }

        bleController.notifyPhoneNumber(phoneEntryResult, phoneNumber);
    }

    @Override
    public final void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
        // Success flag and TLV are forwarded as a pair, unchanged.
        bleController.notifyEmvCardDataResult(isSuccess, tlv);
    }

    @Override
    public final void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
        // The card number string is forwarded without masking or formatting.
        bleController.notifyEmvCardNumber(isSuccess, cardNumber);
    }


    /**
     * All four CAPK callbacks are empty, so CAPK list, location, update and detail results never
     * reach the controller.
     */
    @Override
    public final void onReturnCAPKList(List<CAPK> capkList){
        /*Not implemented*/
    }


    @Override
    public final void onReturnCAPKLocation(String location){
        /*Not implemented*/
    }


    @Override
    public final void onReturnUpdateCAPKResult(boolean isSuccess){
        /*Not implemented*/
    }

    @Override
    public final void onReturnCAPKDetail(CAPK capk){
        /*Not implemented*/
    }


    @Override
    public final void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
        // Encrypted-data result and its table are forwarded together, uncopied.
        bleController.notifyEncryptDataResult(isSuccess, data);
    }

    /**
     * ICC power-on results are dropped, including ksn, atr and atrLength.
     */
    @Override
    public final void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
        /*Not used*/
    }



    @Override
    public final void onReturnPowerOffIccResult(boolean isSuccess){
        /*Not used*/
    }

    /**
     * The application list is forwarded by reference with a constant false second argument; this
     * bridge never passes true.
     */
    @Override
    public final void onRequestSelectApplication(ArrayList<String> appList) {
        bleController.notifyRequestSelectApplication(appList, false);
    }

    @Override
    public final void onRequestSetAmount() {
        // Carries no data; the controller is only told that an amount is requested.
        bleController.notifyRequestSetAmount();
    }

    @Override
    public final void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {

        // Only PHONE and KEYPAD have cases; null or any other source is forwarded as null.
        BleController.PinEntrySource pinEntry = null;

        if (pinEntrySource != null) {
            switch (pinEntrySource) {
                case PHONE:
                    pinEntry = BleController.PinEntrySource.PHONE;
                    break;
                case KEYPAD:
                    pinEntry = BleController.PinEntrySource.KEYPAD;
                    break;
            }
        }

        bleController.notifyPinEntryRequested(pinEntry);
    }

    @Override
    public final void onRequestOnlineProcess(String tlv) {
        // The online-process TLV is passed through untouched.
        bleController.notifyRequestOnlineProcess(tlv);
    }


    @Override
    public final void onRequestTerminalTime() {
        // The controller is asked for the terminal time; this bridge sends nothing back to the
        // device.
        bleController.notifyTerminalTimeRequested();
    }


    @Override
    public final void onRequestDisplayText(BBDeviceController.DisplayText displayText) {

        // Null, or a constant with no case, leaves the message null, and that null is still
        // forwarded.
        BleController.DisplayMessage displayMessage = null;

        if (displayText != null) {
            // Most cases map by name, but PRESENT_CARD becomes INSERT_OR_TAP_CARD and
            // PRESENT_CARD_AGAIN becomes TAP_CARD_AGAIN, so controller code must match on those
            // names.
            switch(displayText) {
                case APPROVED:
                    displayMessage = BleController.DisplayMessage.APPROVED;
                    break;
                case CALL_YOUR_BANK:
                    displayMessage = BleController.DisplayMessage.CALL_YOUR_BANK;
                    break;
                case DECLINED:
                    displayMessage = BleController.DisplayMessage.DECLINED;
                    break;
                case ENTER_AMOUNT:
                    displayMessage = BleController.DisplayMessage.ENTER_AMOUNT;
                    break;
                case ENTER_PIN:
                    displayMessage = BleController.DisplayMessage.ENTER_PIN;
                    break;
                case INCORRECT_PIN:
                    displayMessage = BleController.DisplayMessage.INCORRECT_PIN;
                    break;
                case INSERT_CARD:
                    displayMessage = BleController.DisplayMessage.INSERT_CARD;
                    break;
                case NOT_ACCEPTED:
                    displayMessage = BleController.DisplayMessage.NOT_ACCEPTED;
                    break;
                case PIN_OK:
                    displayMessage = BleController.DisplayMessage.PIN_OK;
                    break;
                case PLEASE_WAIT:
                    displayMessage = BleController.DisplayMessage.PLEASE_WAIT;
                    break;
                case REMOVE_CARD:
                    displayMessage = BleController.DisplayMessage.REMOVE_CARD;
                    break;
                case USE_MAG_STRIPE:
                    displayMessage = BleController.DisplayMessage.USE_MAG_STRIPE;
                    break;
                case TRY_AGAIN:
                    displayMessage = BleController.DisplayMessage.TRY_AGAIN;
                    break;
                case REFER_TO_YOUR_PAYMENT_DEVICE:
                    displayMessage = BleController.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
                    break;
                case TRANSACTION_TERMINATED:
                    displayMessage = BleController.DisplayMessage.TRANSACTION_TERMINATED;
                    break;
                case PROCESSING:
                    displayMessage = BleController.DisplayMessage.PROCESSING;
                    break;
                case LAST_PIN_TRY:
                    displayMessage = BleController.DisplayMessage.LAST_PIN_TRY;
                    break;
                case PRESENT_CARD:
                    displayMessage = BleController.DisplayMessage.INSERT_OR_TAP_CARD;
                    break;
                case SELECT_ACCOUNT:
                    displayMessage = BleController.DisplayMessage.SELECT_ACCOUNT;
                    break;
                case APPROVED_PLEASE_SIGN:
                    displayMessage = BleController.DisplayMessage.APPROVED_PLEASE_SIGN;
                    break;
                case PRESENT_CARD_AGAIN:
                    displayMessage = BleController.DisplayMessage.TAP_CARD_AGAIN;
                    break;
                case AUTHORISING:
                    displayMessage = BleController.DisplayMessage.AUTHORISING;
                    break;
                case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
                    displayMessage = BleController.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
                    break;
                case INSERT_OR_SWIPE_CARD:
                    displayMessage = BleController.DisplayMessage.INSERT_OR_SWIPE_CARD;
                    break;
                case MULTIPLE_CARDS_DETECTED:
                    displayMessage = BleController.DisplayMessage.MULTIPLE_CARDS_DETECTED;
                    break;
                case TIMEOUT:
                    displayMessage = BleController.DisplayMessage.TIMEOUT;
                    break;
                case APPLICATION_EXPIRED:
                    displayMessage = BleController.DisplayMessage.APPLICATION_EXPIRED;
                    break;
                case FINAL_CONFIRM:
                    displayMessage = BleController.DisplayMessage.FINAL_CONFIRM;
                    break;
                case SHOW_THANK_YOU:
                    displayMessage = BleController.DisplayMessage.SHOW_THANK_YOU;
                    break;
                case PIN_TRY_LIMIT_EXCEEDED:
                    displayMessage = BleController.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED;
                    break;
            }
        }

        // Called on every path, so each display request reaches the controller even when unmapped.
        bleController.notifyDisplayTextRequested(displayMessage);
    }

    /**
     * The asterisk count is discarded, so the controller gets no asterisk updates from this bridge.
     */
    @Override
    public final void onRequestDisplayAsterisk(int asteriskCount) {
        /*Not implemented*/
    }

    @Override
    public final void onRequestClearDisplay() {
        // A clear-display request is forwarded with no data.
        bleController.notifyClearDisplay();
    }

    @Override
    public final void onRequestFinalConfirm() {
        // Final-confirm requests go straight through; the confirmation answer is not handled here.
        bleController.notifyRequestFinalConfirm();
    }

    @Override
    public final void onRequestPrintData(int printMessage, boolean isReprint) {
        // printMessage is forwarded as the raw int the library sent, together with the reprint
        // flag.
        bleController.notifyPrintData(printMessage, isReprint);
    }

    @Override
    public final void onPrintDataCancelled() {
        // Cancellation and end of print data each use a separate notify method.
        bleController.notifyPrintDataCancelled();
    }

    @Override
    public final void onPrintDataEnd() {
        bleController.notifyPrintDataEnd();
    }

    /**
     * The wait-for-reprint-or-next event is not forwarded.
     */
    @Override
    public final void onWaitingReprintOrPrintNext() {
        // Not used
    }

    @Override
    public final void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {

        // Only LOW and CRITICALLY_LOW are mapped; anything else, including null, arrives at the
        // controller as null.
        BleController.BatteryStatus status = null;

        if (batteryStatus != null) {
            switch (batteryStatus) {
                case LOW:
                    status = BleController.BatteryStatus.LOW;
                    break;
                case CRITICALLY_LOW:
                    status = BleController.BatteryStatus.CRITICALLY_LOW;
                    break;
            }
        }

        bleController.notifyBatteryLow(status);
    }

    /**
     * Audio plug and unplug events are not forwarded to the controller.
     */
    @Override
    public final void onAudioDevicePlugged() {
        // Not used
    }

    @Override
    public final void onAudioDeviceUnplugged() {
        // Not used
    }

    @Override
    public final void onError(BBDeviceController.Error errorState, String errorMessage) {

        // Null, or an error constant with no case, is forwarded as a null errorCode.
        BleController.ErrorCode errorCode = null;

        if (errorState != null) {
            // Besides the INPUT group below, FAIL_TO_START_BT is reported as FAIL_TO_START_BTV2
            // and INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE as INVALID_FUNCTION_IN_CURRENT_MODE;
            // the rest keep their names.
            switch (errorState) {
                case UNKNOWN:
                    errorCode = BleController.ErrorCode.UNKNOWN;
                    break;
                case CMD_NOT_AVAILABLE:
                    errorCode = BleController.ErrorCode.CMD_NOT_AVAILABLE;
                    break;
                case TIMEOUT:
                    errorCode = BleController.ErrorCode.TIMEOUT;
                    break;
                case DEVICE_BUSY:
                    errorCode = BleController.ErrorCode.DEVICE_BUSY;
                    break;
                // Out-of-range, bad-format and generic invalid input all collapse into
                // INPUT_INVALID. Only errorMessage keeps them apart.
                case INPUT_OUT_OF_RANGE:
                    errorCode = BleController.ErrorCode.INPUT_INVALID;
                    break;
                case INPUT_INVALID_FORMAT:
                    errorCode = BleController.ErrorCode.INPUT_INVALID;
                    break;
                case INPUT_INVALID:
                    errorCode = BleController.ErrorCode.INPUT_INVALID;
                    break;
                case CRC_ERROR:
                    errorCode = BleController.ErrorCode.CRC_ERROR;
                    break;
                case COMM_ERROR:
                    errorCode = BleController.ErrorCode.COMM_ERROR;
                    break;
                case FAIL_TO_START_BT:
                    errorCode = BleController.ErrorCode.FAIL_TO_START_BTV2;
                    break;
                case FAIL_TO_START_AUDIO:
                    errorCode = BleController.ErrorCode.FAIL_TO_START_AUDIO;
                    break;
                case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
                    errorCode = BleController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE;
                    break;
                case COMM_LINK_UNINITIALIZED:
                    errorCode = BleController.ErrorCode.COMM_LINK_UNINITIALIZED;
                    break;
                case BTV4_NOT_SUPPORTED:
                    errorCode = BleController.ErrorCode.BTV4_NOT_SUPPORTED;
                    break;
                case FAIL_TO_START_SERIAL:
                    errorCode = BleController.ErrorCode.FAIL_TO_START_SERIAL;
                    break;
            }
        }

        // errorMessage is forwarded even when errorCode is null, so its text still reaches the
        // controller.
        bleController.notifyError(errorCode, errorMessage);
    }


    /**
     * Barcode reader connect, disconnect and data callbacks are all empty.
     */
    @Override
    public final void onBarcodeReaderConnected() {
        // Not used
    }

    @Override
    public final void onBarcodeReaderDisconnected() {
        // Not used
    }

    @Override
    public final void onReturnBarcode(String barcodeData) {
        // Not used
    }

    /**
     * USB connect and disconnect events stop here.
     */
    @Override
    public final void onUsbConnected() {
        // Not used
    }

    @Override
    public final void onUsbDisconnected() {
        // Not used
    }

    /**
     * Serial connect and disconnect reach the controller from SerialConnection's open and close,
     * not from these callbacks.
     */
    @Override
    public final void onSerialConnected() {
        /*not used*/
    }

    @Override
    public final void onSerialDisconnected() {
        /*not used*/
    }

    /**
     * Audio auto-configuration progress, completion and errors are all dropped.
     */
    @Override
    public final void onAudioAutoConfigProgressUpdate(double percentage) {
        /*not used*/
    }

    @Override
    public final void onAudioAutoConfigCompleted(boolean isSuccess, String settings) {
    /*not used*/
    }

    @Override
    public final void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError error) {
    /*not used*/
    }

    /**
     * Session-key injection results are not forwarded.
     */
    @Override
    public final void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data) {
    /*not used*/
    }

    /**
     * EMV report and report list callbacks are both empty.
     */
    @Override
    public final void onReturnEmvReport(String tlv) {
    /*not used*/
    }

    @Override
    public final void onReturnEmvReportList(Hashtable<String, String> data) {
        /*not used*/
    }

    /**
     * Device-presence and no-audio-device events do not reach the controller.
     */
    @Override
    public final void onDeviceHere(boolean isHere) {
       /*not used*/
    }

    @Override
    public final void onNoAudioDeviceDetected() {
       /*not used*/
    }

    /**
     * Session errors and session initialisation are both dropped, so the controller gets no
     * session events from here.
     */
    @Override
    public final void onSessionError(BBDeviceController.SessionError sessionError, String errorMessage) {
        /*not used*/
    }


    @Override
    public final void onSessionInitialized() {

        /*not used*/

    }

    @Override
    public final void onDeviceReset() {
        // Device reset, power button and power down each forward with no data.
        bleController.notifyDeviceReset();
    }

    @Override
    public final void onPowerButtonPressed() {
        bleController.notifyPowerButtonPressed();
    }

	@Override
	public final void onPowerDown() {
		bleController.notifyPowerDown();
	}

    /**
     * NFC, APDU, GPRS and WiFi result callbacks are all empty, so none of that data reaches the
     * controller.
     */
    @Override
    public final void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
        /*not used*/
    }

    @Override
    public final void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult result, Hashtable<String, Object> data) { /*not used*/
    }

    @Override
    public final void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data) { /*not used*/
    }

    @Override
    public final void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data) { /*not used*/
    }

    @Override
    public final void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data) { /*not used*/
    }

    @Override
    public final void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> status) { /*not used*/
    }

    @Override
    public final void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> status) { /*not used*/
    }


    /**
     * Contactless LED and tone requests are dropped.
     */
    @Override
    public final void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) { /*not used*/
    }

    @Override
    public final void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessStatusTone) { /*not used*/
    }




}
