/*
 * Turns each public call into a job on one daemon worker thread, where a handler takes the current
 * PosTransport and talks to the device; results travel back through the protected on... relays to
 * the listener. Shared trade state sits in this object: the app writes it, and the handlers read
 * it through the protected getters while they run. The expected order is setContext and
 * setListener, then open or openUsb, then jobs. close drops the transport, so jobs that run after
 * it get null.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The POS SDK's facade. The app creates it for a communication mode, sets its Context and a
 * QPOSServiceListener, opens the device and calls jobs. Each job runs its handler on one worker
 * thread, in call order, and its results reach the listener from that thread. The calls that
 * answer a handler's request (selectEmvApp, sendPin, sendOnlineProcessResult, setAmount and their
 * cancels) return at once and release the waiting handler. The ...ForResult forms run on the
 * caller's thread and return their table.
 */
public class QPOSService {

    /**
     * The mode is fixed at construction and picks the transport in transportFor; UART_K7 and
     * UART_POWER power the board there, before the link is opened.
     */
    public enum CommunicationMode {
        /** VPosUart: a serial node, /dev/ttyS1 unless open() names another. */
        UART,
        /** VPosUartK7: switches the board's UART and power, then opens the node open() names. */
        UART_K7,
        /** UartChannel: powers the reader through the board's switches and opens its UART. */
        UART_POWER,
        /** VPosUsb: a USB serial node, /dev/ttyACM0 unless open() names another. */
        USB,
        /** UsbChannel: the USB serial node /dev/ttyACM0. */
        USB_SERIAL,
        /** SerialPortChannel: the built-in card reader, traded through TradeFlow. */
        CONSOLE,
        /** BluetoothPosChannel: an RFCOMM link to the device address open() names. */
        BLUETOOTH,
        /** Bluetooth2ModeChannel: the same through BluetoothService. */
        BLUETOOTH_2MODE,
        /** BluetoothPos: through BluetoothManager, pairing first and reporting the pairing. */
        BLUETOOTH_BRIDGE,
        /** UsbPos: a USB serial device on the OTG port, opened by openUsb. */
        USB_OTG,
        /** VposAudioBridge: the audio jack, through the audio modem. */
        AUDIO
    }

    /**
     * Within this class only responseError produces values: TIMEOUT for no reply and UNKNOWN for a
     * wrong frame. onError and checkResponseForTable both keep the latest error in lastError.
     */
    public enum Error {
        TIMEOUT, INPUT_INVALID_FORMAT, APDU_ERROR, CMD_TIMEOUT, ICC_ONLINE_TIMEOUT, MAC_ERROR, UNKNOWN
    }

    public enum TransactionResult {
        APPROVED, DECLINED, CANCEL, CAPK_FAIL, CARD_BLOCKED_OR_NO_EMV_APPS, SELECT_APP_FAIL, TERMINATED, DEVICE_ERROR
    }

    public enum Display {
        TRANSACTION_TERMINATED, PIN_OK, PROCESSING, REMOVE_CARD, PLEASE_WAIT
    }

    public enum DoTradeResult {
        NONE, MCR, ICC, BAD_SWIPE, NOT_ICC, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED
    }

    public enum UpdateInformationResult {
        UPDATE_SUCCESS, UPDATE_FAIL, UPDATE_PACKET_VEFIRY_ERROR, UPDATE_PACKET_LEN_ERROR
    }

    public enum EMVDataOperation {
        Clear, Add, Delete, AttainList, update, getEmv
    }

    /**
     * doEmvApp and doEmvAppForResult store this on the caller's thread; the EMV handler reads it
     * through getEmvOption.
     */
    public enum EmvOption {
        START, START_WITH_FORCE_ONLINE
    }

    /**
     * Defaults to SWIPE_TAP_INSERT_CARD; doTrade and doTradeForResult pass the current value to
     * the trade handler, and doTradeWithMode does not.
     */
    public enum CardTradeMode {
        ONLY_INSERT_CARD, ONLY_SWIPE_CARD, SWIPE_INSERT_CARD, UNALLOWED_LOW_TRADE, SWIPE_TAP_INSERT_CARD,
        SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE, ONLY_TAP_CARD
    }

    public enum DoTradeMode {
        COMMON, CHECK_CARD_NO_IPNUT_PIN, IS_DEBIT_OR_CREDIT
    }

    /**
     * AUTO is the only value and the default; open hands it to every transport.
     */
    public enum BTCONNTYPE {
        AUTO
    }

    /**
     * What the app implements to get results. Every method does nothing unless overridden.
     */
    public interface QPOSServiceListener {
        /**
         * Sent by the open job when openConnection succeeds.
         */
        default void onRequestQposConnected() {}
        /**
         * Sent when open fails, and on every close, even when nothing was open.
         */
        default void onRequestQposDisconnected() {}
        default void onBluetoothBonding() {}
        default void onBluetoothBonded() {}
        default void onBluetoothBondFailed() {}
        default void onBluetoothBondTimeout() {}
        /**
         * Comes after lastError is set, so getLastError inside this callback returns the same
         * error.
         */
        default void onError(Error error) {}
        default void onQposIdResult(Hashtable<String, String> posId) {}
        default void onQposInfoResult(Hashtable<String, String> info) {}
        default void onQposIsCardExist(boolean cardExist) {}
        default void onSetBuzzerResult(boolean isSuccess) {}
        default void onReturnSetSleepTimeResult(boolean isSuccess) {}
        default void onSetSleepModeTime(boolean isSuccess) {}
        default void onSetManagementKey(boolean isSuccess) {}
        /**
         * Answer with setAmount or cancelSetAmount; the waiting doTrade job goes on only after
         * that.
         */
        default void onRequestSetAmount() {}
        default void onRequestWaitingUser() {}
        default void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData) {}
        /**
         * Answer with selectEmvApp(index) or cancelSelectEmvApp.
         */
        default void onRequestSelectEmvApp(ArrayList<String> appList) {}
        /**
         * Answer with sendPin, bypassPin or cancelPin.
         */
        default void onRequestSetPin() {}
        /**
         * Answer with sendOnlineProcessResult.
         */
        default void onRequestOnlineProcess(String tlv) {}
        default void onRequestDisplay(Display displayMsg) {}
        default void onRequestTransactionResult(TransactionResult transactionResult) {}
        default void onRequestBatchData(String tlv) {}
        default void onReturnReversalData(String tlv) {}
        default void onEmvICCExceptionData(String tlv) {}
        default void onReturniccCashBack(Hashtable<String, String> result) {}
        default void onGetCardNoResult(String cardNo) {}
        default void onReturnGetPinResult(Hashtable<String, String> result) {}
        default void onPinKey_TDES_Result(String result) {}
        default void onGetInputAmountResult(boolean isSuccess, String amount) {}
        default void onConfirmAmountResult(boolean isSuccess) {}
        default void onRequestCalculateMac(String mac) {}
        default void onCbcMacResult(String mac) {}
        default void onRequestUpdateWorkKeyResult(UpdateInformationResult result) {}
        default void onReturnSetMasterKeyResult(boolean isSuccess) {}
        default void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result) {}
        default void onReturnUpdateIPEKResult(boolean isSuccess) {}
        default void onReturnDownloadRsaPublicKey(HashMap<String, String> result) {}
        default void onReturnUpdateEMVResult(boolean isSuccess) {}
        default void onReturnUpdateEMVRIDResult(boolean isSuccess) {}
        default void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result) {}
        default void onReturnCustomConfigResult(boolean isSuccess, String result) {}
        default void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) {}
        default void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen) {}
        default void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) {}
        default void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen) {}
        default void onReturnPowerOffIccResult(boolean isSuccess) {}
        default void onReturnPowerOffNFCResult(boolean isSuccess) {}
        default void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> result) {}
        default void onSearchMifareCardResult(Hashtable<String, String> result) {}
        default void onReadBusinessCardResult(boolean isSuccess, String result) {}
        default void onWriteBusinessCardResult(boolean isSuccess) {}
        default void onGetPosComm(int mod, String amount, String posId) {}
        default void onRequestSignatureResult(byte[] signature) {}
        /**
         * The updatePosFirmware job calls this directly, with no relay method in between.
         */
        default void onUpdatePosFirmwareResult(PosTransport.UpgradeResult result) {}
    }

    private static final String SDK_VERSION = "1.0";

    private final CommunicationMode mode;
    /**
     * One thread runs every queued job in call order, so two handlers never use the transport at
     * the same time; as a daemon it does not keep the process alive. If a job throws, its thread
     * ends and the executor starts a fresh one for the next job.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "QPOSService");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A do-nothing listener stands in until setListener, so relays never meet null;
     * setListener(null) would make the next callback throw NullPointerException.
     */
    private QPOSServiceListener listener = new QPOSServiceListener() {};
    private Context context;
    /**
     * Kept until open, which hands it to the transport.
     */
    private BTCONNTYPE btConnType = BTCONNTYPE.AUTO;

    /**
     * Null until an open succeeds, and null again after close; each job reads it when it runs, not
     * when it was queued.
     */
    protected PosTransport posTransport;
    /**
     * Set by onError and checkResponseForTable and never cleared, so getLastError can return an
     * error from an earlier call.
     */
    protected Error lastError;

    /**
     * Every handler gets this service at construction to reach the shared trade state and the
     * relays; only ThermalPrinter is built without it.
     */
    private final QposResultHandler qposResultHandler = new QposResultHandler(this);
    private final PosCommandHandler commandHandler = new PosCommandHandler(this);
    private final TradeResultHandler tradeHandler = new TradeResultHandler(this);
    protected final EmvTransactionHandler emvHandler = new EmvTransactionHandler(this);
    private final ApduCommandHandler apduHandler = new ApduCommandHandler(this);
    private final NfcCommands nfcCommands = new NfcCommands(this);
    private final MifareReader mifareReader = new MifareReader(this);
    private final CardNoReader cardNoReader = new CardNoReader(this);
    private final CustomParamTransfer customParamTransfer = new CustomParamTransfer(this);
    private final SignatureHelper signatureHelper = new SignatureHelper(this);
    private final AmountWaiter amountWaiter = new AmountWaiter(this);
    private final ThermalPrinter printer = new ThermalPrinter();
    /**
     * Takes the trade instead of TradeResultHandler when the mode is CONSOLE.
     */
    protected final TradeFlow console = new TradeFlow(this);

    // trade state, set by the app and read by the handlers
    private volatile boolean tradeActive = false;
    /**
     * The volatile fields are written on the app's thread while a handler on the worker may be
     * reading them; emvMode is reset to 0 whenever a trade starts.
     */
    private volatile int emvMode = 0;
    private volatile int selectedAppIndex = 0;
    /**
     * Empty means no PIN. sendPin sets it, bypassPin stores the EMPTYPIN marker, and finishTrade
     * clears it, so a PIN never outlives its trade.
     */
    private volatile String inputPin = "";
    private EmvOption emvOption = EmvOption.START;
    private DoTradeMode doTradeMode = DoTradeMode.COMMON;
    private CardTradeMode cardTradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD;
    private boolean onlineSkipped = false;
    private boolean onlineModeSupported = false;
    private boolean pinEncryptSupported = true;
    private boolean retrySwipe = true;
    /**
     * Only setAmount sets these, and nothing here resets them, so a trade started without a fresh
     * setAmount reuses the earlier values; doTradeForResult and doTradeWithMode read them as they
     * stand.
     */
    private String amount = "";
    private String cashbackAmount = "";
    private String currencyCode = "";
    private String transactionType = "";
    private String amountIcon = "";
    private String customDisplayString = "";

    public QPOSService(CommunicationMode mode) {
        // The mode cannot change later; a different link needs a new QPOSService.
        this.mode = mode;
    }

    public void setContext(Context context) {
        // Call this before open, because the open job passes this context to the transport.
        this.context = context;
        DeviceInfo.init(context, SDK_VERSION);
    }

    public void setListener(QPOSServiceListener listener) {
        this.listener = listener;
    }

    public void setBtConnType(BTCONNTYPE type) {
        btConnType = type;
    }

    public CommunicationMode getMode() {
        return mode;
    }

    private void run(Runnable job) {
        // Queues the job and returns at once; an exception inside the job never reaches the
        // caller.
        worker.execute(job);
    }

    // ---- link ----

    private PosTransport transportFor(CommunicationMode mode) {
        // Transports come from getInstance, so the same object may have served an earlier open;
        // open sets it up again each time.
        switch (mode) {
            case UART:
                return VPosUart.getInstance();
            case UART_K7:
                VPosUartK7.getInstance().powerUpDevice();
                return VPosUartK7.getInstance();
            case UART_POWER:
                UartChannel.getInstance().powerOn();
                return UartChannel.getInstance();
            case USB:
                return VPosUsb.getInstance();
            case USB_SERIAL:
                return UsbChannel.getInstance();
            case CONSOLE:
                return SerialPortChannel.getInstance();
            case BLUETOOTH:
                return BluetoothPosChannel.getInstance();
            case BLUETOOTH_2MODE:
                return Bluetooth2ModeChannel.getInstance();
            case BLUETOOTH_BRIDGE:
                return BluetoothPos.getInstance();
            case USB_OTG:
                return UsbPos.getInstance();
            case AUDIO:
                return VposAudioBridge.getInstance();
            // Every constant has a case, so null comes only from a constant added without one;
            // open then reports a disconnect.
            default:
                return null;
        }
    }

    /**
     * Opens the device over the service's mode; address is the node (or device address) where the
     * mode takes one, else null or "". Ends in onRequestQposConnected, or
     * onRequestQposDisconnected when the device cannot be opened.
     */
    public void open(final String address) {
        // The whole open runs on the worker, behind any jobs already queued.
        run(() -> {
            PosTransport transport = transportFor(mode);
            boolean opened = false;
            // The service, context and connection type are handed over again on every open, before
            // connect and openConnection.
            if (transport != null) {
                transport.setPosService(this);
                transport.setContext(context);
                transport.setBtConnType(btConnType);
                // A null or empty address skips connect, leaving the transport's own node or
                // device, such as /dev/ttyS1 for UART or the device openUsb stored.
                if (address != null && !address.isEmpty()) {
                    transport.connect(address);
                }
                opened = transport.openConnection();
            }
            // The mode is recorded even when the open fails.
            DeviceInfo.setCommunicationMode(mode.name());
            // A failed open leaves posTransport null, so later jobs get null rather than a link
            // that did not open.
            posTransport = opened ? transport : null;
            if (opened) {
                onRequestQposConnected();
            } else {
                onRequestQposDisconnected();
            }
        });
    }

    /**
     * Opens the device over USB OTG (mode USB_OTG): the USB device the app found with UsbManager
     * and holds the permission for. Ends as open does.
     */
    public void openUsb(UsbDevice device) {
        // UsbPos keeps the device; open(null) then skips connect, so openConnection works with the
        // device stored here.
        UsbPos.getInstance().setUsbDevice(device);
        open(null);
    }

    /**
     * Closes the device at once (a read in progress stops) and reports onRequestQposDisconnected.
     */
    public void close() {
        // Runs on the caller's thread, not the worker. posTransport is cleared first, so jobs that
        // start afterwards see null, and the trade ends before the link goes down. The disconnect
        // callback also comes on the caller's thread.
        PosTransport transport = posTransport;
        posTransport = null;
        finishTrade();
        if (transport != null) {
            transport.close();
            transport.destroy();
        }
        onRequestQposDisconnected();
    }

    protected void resetTransport(PosTransport pos) {
        // Ends the trade and flags the given transport with setNeedQuit but, unlike close, leaves
        // posTransport and the link as they are.
        finishTrade();
        if (pos != null) {
            pos.setNeedQuit(true);
        }
    }

    /**
     * Sends a 0x22 poll and reads the frame the device has ready next.
     */
    protected ResponseFrame readNextResponse(PosTransport pos) {
        // The same 30 goes into the poll packet and into the receive wait; a null result counts as
        // TIMEOUT in checkResponse.
        pos.sendCommand(new CommandPacket(0x22, 0x00, 0x00, 30));
        return pos.receiveCommandResult(30);
    }

    // ---- response checks ----

    /**
     * A reply frame is good when it is there and is a result (0x24); its result code is left to
     * the caller. Otherwise onError reports TIMEOUT for no reply or UNKNOWN for another frame.
     */
    protected boolean checkResponse(ResponseFrame response) {
        // Only the command ID is tested: a 0x24 frame passes even when its result code reports a
        // failure, so the caller must check that code.
        Error error = responseError(response);
        if (error != null) {
            onError(error);
        }
        return error == null;
    }

    /**
     * checkResponse for the forms that return a table: the error goes to lastError and to the
     * table ("code" false, "error"), with no callback.
     */
    protected boolean checkResponseForTable(ResponseFrame response, Hashtable<String, Object> table) {
        // The table is written only on failure; on success "code" keeps the false that
        // newResultTable put there until the handler sets it. No onError callback is made.
        Error error = responseError(response);
        if (error != null) {
            lastError = error;
            table.put("code", false);
            table.put("error", error);
        }
        return error == null;
    }

    private Error responseError(ResponseFrame response) {
        if (response == null) {
            return Error.TIMEOUT;
        }
        return response.getCmdId() == 0x24 ? null : Error.UNKNOWN;
    }

    public Error getLastError() {
        return lastError;
    }

    // ---- state read by the handlers ----

    protected boolean isTradeActive() {
        return tradeActive;
    }

    protected void setTradeActive(boolean active) {
        tradeActive = active;
    }

    protected void finishTrade() {
        // Clears only the active flag and the PIN; the amounts, the chosen app and the EMV option
        // stay for the next trade.
        tradeActive = false;
        clearInputPin();
    }

    protected int getEmvMode() {
        return emvMode;
    }

    protected void setEmvMode(int mode) {
        emvMode = mode;
    }

    protected boolean isConsoleMode() {
        // CONSOLE is the only mode whose doTrade goes through TradeFlow.
        return mode == CommunicationMode.CONSOLE;
    }

    protected EmvOption getEmvOption() {
        return emvOption;
    }

    protected int getSelectedAppIndex() {
        return selectedAppIndex;
    }

    protected String getInputPin() {
        return inputPin;
    }

    protected void clearInputPin() {
        inputPin = "";
    }

    public boolean isOnlineSkipped() {
        return onlineSkipped;
    }

    public void setOnlineSkipped(boolean skipped) {
        onlineSkipped = skipped;
    }

    public DoTradeMode getDoTradeMode() {
        return doTradeMode;
    }

    public void setDoTradeMode(DoTradeMode mode) {
        doTradeMode = mode;
    }

    public void setCardTradeMode(CardTradeMode mode) {
        cardTradeMode = mode;
    }

    public boolean isOnlineModeSupported() {
        return onlineModeSupported;
    }

    /** Read by the next trade only; it then goes back to false. */
    public void setOnlineModeSupported(boolean supported) {
        onlineModeSupported = supported;
    }

    public boolean isPinEncryptSupported() {
        return pinEncryptSupported;
    }

    /** Read by the next trade only; it then goes back to true. */
    public void setPinEncryptSupported(boolean supported) {
        pinEncryptSupported = supported;
    }

    protected boolean shouldRetrySwipe() {
        // Even with retries on, a cancelled or finished trade stops retrying, because tradeActive
        // is false then.
        return retrySwipe && tradeActive;
    }

    /** Whether a trade keeps waiting for another swipe after a bad one (default true). */
    public void setRetrySwipe(boolean retry) {
        retrySwipe = retry;
    }

    public void setAmountIcon(String amountIcon) {
        this.amountIcon = amountIcon;
    }

    public void setCustomDisplayString(String customDisplayString) {
        this.customDisplayString = customDisplayString;
    }

    /** The key (hex, 8 or 16 bytes) of the MAC that guards trade commands and card results. */
    public void setTckKey(String key) {
        // hexToBytes turns null into an empty array and drops an odd last digit, so a 33-digit key
        // is stored as 16 bytes.
        ApduPacket.setTckKey(PosUtils.hexToBytes(key));
    }

    // ---- calls that release a handler's wait ----

    /** Answers onRequestSetAmount; amounts in minor units, currency as its numeric code. */
    public void setAmount(String amount, String cashbackAmount, String currencyCode, String transactionType) {
        // The fields are written before the waiter is released, so the handler sees them when it
        // resumes.
        this.amount = amount;
        this.cashbackAmount = cashbackAmount;
        this.currencyCode = currencyCode;
        this.transactionType = transactionType;
        amountWaiter.confirmWaitSetAmount();
    }

    public void cancelSetAmount() {
        amountWaiter.cancelWaitSetAmount();
    }

    /** Answers onRequestSelectEmvApp with the index of the chosen application. */
    public void selectEmvApp(int index) {
        // The index is stored before the state changes to SET, so the resumed handler reads the
        // new choice.
        selectedAppIndex = index;
        emvHandler.setTradeState(EmvTransactionHandler.EmvTradeState.SET);
    }

    public void cancelSelectEmvApp() {
        // Unlike cancelPin, this also clears tradeActive, which stops swipe retries.
        tradeActive = false;
        emvHandler.setTradeState(EmvTransactionHandler.EmvTradeState.CANCEL);
    }

    /** Answers onRequestSetPin. */
    public void sendPin(String pin) {
        // The PIN is stored before SET releases the handler; it stays until finishTrade clears it.
        inputPin = pin;
        emvHandler.setTradeState(EmvTransactionHandler.EmvTradeState.SET);
    }

    public void bypassPin() {
        // The EMPTYPIN marker travels the same path as a typed PIN.
        sendPin("EMPTYPIN");
    }

    public void cancelPin() {
        // Leaves tradeActive set; only the EMV handler's wait is cancelled.
        emvHandler.setTradeState(EmvTransactionHandler.EmvTradeState.CANCEL);
    }

    /** Answers onRequestOnlineProcess with the host's reply (TLV hex). */
    public void sendOnlineProcessResult(String tlv) {
        // The host data is handed over before SET, so it is in place when the handler resumes.
        emvHandler.setOnlineData(tlv);
        emvHandler.setTradeState(EmvTransactionHandler.EmvTradeState.SET);
    }

    /** Stops the trade in progress: the handler that waits for the app gives up. */
    public void cancelTrade() {
        // Both waits are cancelled because the trade may be paused at the amount or at an EMV
        // prompt; tradeActive is cleared first, so the released handler already sees the trade as
        // stopped.
        tradeActive = false;
        amountWaiter.cancelWaitSetAmount();
        emvHandler.setTradeState(EmvTransactionHandler.EmvTradeState.CANCEL);
    }

    // ---- device facts (QposResultHandler) ----

    public void getQposId(final int timeout) {
        // posTransport is read when the job runs, so a job queued before close gets null.
        run(() -> qposResultHandler.handlePosIdResult(posTransport, timeout));
    }

    public Hashtable<String, String> getQposIdForResult(int timeout) {
        // Runs on the caller's thread and is not queued, so it can run while a worker job is using
        // the same transport.
        return qposResultHandler.parsePosIdInfo(posTransport, timeout);
    }

    public void getQposInfo() {
        run(() -> qposResultHandler.handleDeviceInfo(posTransport));
    }

    public void getKsn() {
        run(() -> qposResultHandler.handleKsnResult(posTransport));
    }

    public void isCardExist(final int timeout) {
        run(() -> qposResultHandler.handleCardExist(posTransport, timeout));
    }

    public void setBuzzer(final int times) {
        run(() -> qposResultHandler.handleBuzzerResult(posTransport, times));
    }

    public void setSleepTime(final int seconds) {
        run(() -> qposResultHandler.handleSleepTimeResult(posTransport, seconds));
    }

    public void setSleepModeTime(final int seconds) {
        run(() -> qposResultHandler.handleSleepMode(posTransport, seconds));
    }

    public void setManagementKey(final String data) {
        run(() -> qposResultHandler.handleManagementKey(posTransport, data));
    }

    // ---- trade (TradeResultHandler, TradeFlow, PosCommandHandler) ----

    private String terminalTime() {
        // Terminal time as 14 digits, from year down to seconds, in the default time zone; a new
        // formatter is made on each call because SimpleDateFormat instances must not be shared
        // between threads, and this runs on both the worker and caller threads.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /**
     * Starts a trade: asks the app for the amount (onRequestSetAmount), then waits for a card.
     * The result comes in onDoTradeResult; after ICC the app goes on with doEmvApp.
     */
    public void doTrade(final String random, final String extra, final int keyIndex, final int timeout) {
        run(() -> {
            // The trade state is set inside the job, so jobs queued earlier still see the previous
            // trade as it was.
            tradeActive = true;
            emvMode = 0;
            // A false return stops the job before any card command, and finishTrade clears the
            // trade state.
            if (!amountWaiter.waitSetAmount()) {
                finishTrade();
                return;
            }
            boolean finished;
            // CONSOLE mode trades through TradeFlow and every other mode through
            // TradeResultHandler, with the same arguments.
            if (isConsoleMode()) {
                // terminalTime is taken here, after the amount has arrived, not when doTrade was
                // called.
                finished = console.startTrade(posTransport, amount, timeout, amountIcon, terminalTime(), random, extra,
                        keyIndex, cardTradeMode, transactionType, currencyCode, customDisplayString);
            } else {
                finished = tradeHandler.startCardTrade(posTransport, amount, timeout, amountIcon, terminalTime(), random,
                        extra, keyIndex, cardTradeMode, transactionType, currencyCode, customDisplayString);
            }
            // A false return leaves the trade active with its PIN and chosen app for the call that
            // carries it on, such as doEmvApp after an ICC result.
            if (finished) {
                finishTrade();
            }
        });
    }

    /** The trade with its result returned (no amount request; setAmount first). */
    public Hashtable<String, Object> doTradeForResult(String random, String extra, int keyIndex, int timeout) {
        // Runs on the caller's thread with the amount from the last setAmount. It goes to
        // TradeResultHandler in every mode, CONSOLE included, and does not call finishTrade.
        tradeActive = true;
        emvMode = 0;
        return tradeHandler.startTradeForResult(posTransport, amount, timeout, amountIcon, terminalTime(), random, extra,
                keyIndex, cardTradeMode);
    }

    public void doTradeWithMode(final int tradeMode, final String random, final String extra, final int timeout) {
        run(() -> {
            tradeActive = true;
            emvMode = 0;
            // There is no amount request here: the current amount is used as it stands, and the
            // trade ends here only when the handler returns true.
            if (tradeHandler.startTradeWithMode(tradeMode, random, amount, extra, timeout, posTransport)) {
                finishTrade();
            }
        });
    }

    public void doTradeMcr(final int timeout) {
        run(() -> commandHandler.doTradeMcr(posTransport, timeout));
    }

    public void requestPinBlock(final String pinTransactionData) {
        run(() -> tradeHandler.requestPinBlock(posTransport, pinTransactionData));
    }

    public void getInputAmount(final String data, final int timeout) {
        run(() -> commandHandler.getInputAmount(posTransport, data, timeout));
    }

    public void confirmAmount(final String data, final int timeout) {
        run(() -> commandHandler.confirmAmount(posTransport, data, timeout));
    }

    // ---- EMV (EmvTransactionHandler) ----

    public void doEmvApp(final EmvOption option) {
        // The option is set on the caller's thread before queueing; amount, currency and the rest
        // are read when the job runs, so a setAmount made in between is seen.
        emvOption = option;
        run(() -> emvHandler.startEmvTransaction(amount, transactionType, terminalTime(), currencyCode, posTransport,
                cashbackAmount));
    }

    public Hashtable<String, Object> doEmvAppForResult(EmvOption option) {
        emvOption = option;
        return emvHandler.startEmvTransactionForResult(amount, transactionType, terminalTime(), currencyCode,
                posTransport, cashbackAmount);
    }

    public Hashtable<String, Object> selectEmvAppForResult(int index) {
        // The index is set before the handler call; the result table starts with code false.
        selectedAppIndex = index;
        return emvHandler.selectEmvAppWithTable(posTransport, newResultTable());
    }

    public Hashtable<String, Object> sendPinForResult(String pin) {
        inputPin = pin;
        // SET is raised before the handler runs; selectEmvAppForResult, by contrast, leaves the
        // trade state alone.
        emvHandler.setTradeState(EmvTransactionHandler.EmvTradeState.SET);
        return emvHandler.setEmvPinWithTable(posTransport, newResultTable());
    }

    public Hashtable<String, Object> sendOnlineProcessResultForResult(String tlv, String iccData) {
        // The host data reaches the EMV handler before the completion runs; iccData is passed on
        // as given.
        emvHandler.setOnlineData(tlv);
        return emvHandler.completeOnlineTransaction(iccData, posTransport, newResultTable());
    }

    private Hashtable<String, Object> newResultTable() {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        // Every table result starts with code false, so a handler that stops early still reports
        // failure.
        table.put("code", false);
        return table;
    }

    /** Reads the chip (application chosen through onRequestSelectEmvApp): 01 the card number, 02 service code and track, else its data. */
    public void startCardReadTransaction(final String funType, final String random) {
        run(() -> {
            // tradeActive is raised only for the length of the read, and finishTrade runs whatever
            // the read returned.
            tradeActive = true;
            emvHandler.startCardReadTransaction(posTransport, funType, terminalTime(), random);
            finishTrade();
        });
    }

    public String getEmvTag(String tag) {
        // The tag is hex: "9F26" becomes the two bytes 9F 26 before the lookup.
        return emvHandler.getEmvTag(PosUtils.hexToBytes(tag));
    }

    public Hashtable<String, String> parseTlvData(String tlv) {
        return emvHandler.parseTlvData(tlv);
    }

    public boolean isIssScriptRes() {
        return emvHandler.isIssScriptRes();
    }

    // ---- card number and PIN ----

    public void getCardNo() {
        run(() -> cardNoReader.readCardNo(posTransport));
    }

    public void getPin(final String data, final int timeout) {
        run(() -> commandHandler.getPin(posTransport, data, timeout));
    }

    public void pinKeyTdes(final String data, final int timeout) {
        run(() -> commandHandler.pinKeyTdes(posTransport, data, timeout));
    }

    // ---- keys (PosCommandHandler) ----

    public void updateWorkKey(final String keys, final int timeout) {
        // The hex is decoded on the worker, so malformed hex throws there and never reaches the
        // caller.
        run(() -> commandHandler.updateWorkKey(posTransport, PosUtils.hexToBytes(keys), timeout));
    }

    public void updateWorkKeyPackets(final String keys) {
        run(() -> commandHandler.updateWorkKeyPackets(posTransport, PosUtils.hexToBytes(keys)));
    }

    public void updateWorkKeyAndTransfer(final String workKey, final String transferKey, final int timeout) {
        run(() -> commandHandler.updateWorkKeyAndTransfer(posTransport, PosUtils.hexToBytes(workKey),
                PosUtils.hexToBytes(transferKey), timeout));
    }

    public void updateWorkKeyAfterHeader(final String keys, final int timeout) {
        run(() -> commandHandler.updateWorkKeyAfterHeader(posTransport, keys, timeout));
    }

    public void setMasterKey(final String key, final int timeout) {
        run(() -> commandHandler.setMasterKey(posTransport, key, timeout));
    }

    public void updateMasterKeyStep1(final String data, final int timeout) {
        run(() -> commandHandler.updateMasterKeyStep1(posTransport, data, timeout));
    }

    public void updateMasterKeyStep2(final String data, final int timeout) {
        run(() -> commandHandler.updateMasterKeyStep2(posTransport, data, timeout));
    }

    public void updateMasterKeyStep3(final String data, final int timeout) {
        run(() -> commandHandler.updateMasterKeyStep3(posTransport, data, timeout));
    }

    public void updateMasterKeyWithType(final String data, final int timeout) {
        run(() -> commandHandler.updateMasterKeyWithType(posTransport, data, timeout));
    }

    public void updateIpek(final String ipekGroup, final String trackKsn, final String trackIpek,
                           final String trackIpekCheckValue, final String emvKsn, final String emvIpek,
                           final String emvIpekCheckValue, final String pinKsn, final String pinIpek,
                           final String pinIpekCheckValue) {
        run(() -> commandHandler.updateIpek(posTransport, ipekGroup, trackKsn, trackIpek, trackIpekCheckValue, emvKsn,
                emvIpek, emvIpekCheckValue, pinKsn, pinIpek, pinIpekCheckValue));
    }

    public void downloadRsaPublicKey(final String data, final int timeout) {
        run(() -> commandHandler.downloadRsaPublicKey(posTransport, data, timeout));
    }

    // ---- EMV data, parameters, config ----

    public void updateEmv(final EMVDataOperation operation, final String data) {
        run(() -> commandHandler.updateEmv(posTransport, operation, data));
    }

    public void checkEmvResult(final EMVDataOperation operation, final String data) {
        run(() -> commandHandler.checkEmvResult(posTransport, operation, data));
    }

    public void updateEmvFlag(final EMVDataOperation operation, final boolean flag) {
        run(() -> commandHandler.updateEmvFlag(posTransport, operation, flag));
    }

    public void updateEmvRid(final EMVDataOperation operation, final String data) {
        run(() -> commandHandler.updateEmvRid(posTransport, operation, data));
    }

    public boolean writeCustomParam(CustomParamTransfer.CustomParamSeg segment, int offset, String content) {
        // Runs on the caller's thread, outside the worker's order.
        return customParamTransfer.writeCustomParam(posTransport, segment, offset, content);
    }

    public boolean readCustomParam(CustomParamTransfer.CustomParamSeg segment, int offset, int size) {
        return customParamTransfer.readCustomParam(posTransport, segment, offset, size);
    }

    public void getCustomConfig(final String data, final int timeout) {
        run(() -> commandHandler.getCustomConfig(posTransport, data, timeout));
    }

    public void setParams(final String data, final int timeout) {
        run(() -> commandHandler.setParams(posTransport, data, timeout));
    }

    public void setParamsWithFlag(final String data, final int timeout) {
        run(() -> commandHandler.setParamsWithFlag(posTransport, data, timeout));
    }

    public void setParamsMode(final String data, final int timeout) {
        run(() -> commandHandler.setParamsMode(posTransport, data, timeout));
    }

    public void setTerminalAndMerchant(final String terminalId, final String merchantId, final int timeout) {
        run(() -> commandHandler.setTerminalAndMerchant(posTransport, terminalId, merchantId, timeout));
    }

    // ---- MAC ----

    public void calculateMac(final String data, final int timeout) {
        run(() -> commandHandler.calculateMac(posTransport, PosUtils.hexToBytes(data), timeout));
    }

    public void calculateMacAlt(final String data, final int timeout) {
        run(() -> commandHandler.calculateMacAlt(posTransport, PosUtils.hexToBytes(data), timeout));
    }

    public void calculateMacDouble(final String data, final int timeout) {
        run(() -> commandHandler.calculateMacDouble(posTransport, PosUtils.hexToBytes(data), timeout));
    }

    public Hashtable<String, Object> calculateMacToTable(String data, int timeout) {
        // Here the hex is decoded on the caller's thread, so a NumberFormatException from bad hex
        // reaches the caller.
        return commandHandler.calculateMacToTable(posTransport, PosUtils.hexToBytes(data), timeout, newResultTable());
    }

    public Hashtable<String, Object> calculateMacDoubleToTable(String data, int timeout) {
        return commandHandler.calculateMacDoubleToTable(posTransport, PosUtils.hexToBytes(data), timeout,
                newResultTable());
    }

    public void calculateCbcMac(final int keyLen, final int algorithmType, final int operatorType,
                                final String data, final int timeout) {
        run(() -> commandHandler.calculateCbcMac(posTransport, keyLen, algorithmType, operatorType, data, timeout));
    }

    // ---- ICC, NFC, Mifare, business card, pos comm ----

    public void powerOnIcc() {
        run(() -> apduHandler.powerOnIcc(posTransport));
    }

    public void sendApdu(final String apdu) {
        run(() -> apduHandler.readApduResult(posTransport, apdu));
    }

    public void powerOffIcc() {
        run(() -> apduHandler.powerOffIcc(posTransport));
    }

    public void sendBatchApdu(final LinkedHashMap<Integer, String[]> batchApdu) {
        run(() -> apduHandler.sendBatchApdu(posTransport, batchApdu));
    }

    public LinkedHashMap<Integer, String> sendBatchApduForResult(LinkedHashMap<Integer, String[]> batchApdu) {
        return apduHandler.sendBatchApduForResult(posTransport, batchApdu);
    }

    public void powerOnNFC(final int timeout) {
        run(() -> nfcCommands.powerOnNfc(posTransport, timeout));
    }

    public void sendNFCApdu(final String apdu, final int timeout) {
        run(() -> nfcCommands.transceiveNfcApdu(posTransport, apdu, timeout));
    }

    public void powerOffNFC(final int timeout) {
        run(() -> nfcCommands.powerOffNfc(posTransport, timeout));
    }

    public void searchMifareCard(final String data) {
        run(() -> mifareReader.handleMifareResult(posTransport, data));
    }

    public void readBusinessCard(final String data, final int timeout) {
        run(() -> commandHandler.readBusinessCard(posTransport, data, timeout));
    }

    public void writeBusinessCard(final String data, final int timeout) {
        run(() -> commandHandler.writeBusinessCard(posTransport, data, timeout));
    }

    public void getPosComm(final String data, final int timeout) {
        run(() -> commandHandler.getPosComm(posTransport, data, timeout));
    }

    // ---- signature ----

    public void getSignature() {
        run(() -> signatureHelper.requestSignature(posTransport));
    }

    // ---- printer and firmware ----

    /** Prints text on the device's printer; ThermalPrinter.SUCCESS or NO_PAPER. */
    public int printText(String text, Integer verticalSpacing) {
        // Runs on the caller's thread and returns the printer's status code.
        return printer.printText(posTransport, text, verticalSpacing);
    }

    public void printBitmap(byte[] bitmap) {
        printer.printBitmap(posTransport, bitmap);
    }

    /**
     * Runs the upgrade file's records (the link is closed and opened again as they say); the
     * outcome comes in onUpdatePosFirmwareResult, the progress from getUpdateProgress.
     */
    public void updatePosFirmware(final byte[] upgradeFile, final String address) {
        run(() -> {
            // The device must be open: posTransport is read once when the job runs and used
            // without a null check, so this same object is loaded and upgraded even if close runs
            // in the meantime.
            PosTransport transport = posTransport;
            transport.loadUpgradeData(upgradeFile);
            listener.onUpdatePosFirmwareResult(transport.upgradeDevice(address));
        });
    }

    public int getUpdateProgress() {
        PosTransport transport = posTransport;
        // Can be polled from any thread while the upgrade job runs; returns 0 when no device is
        // open.
        return transport == null ? 0 : transport.getUpgradeProgress();
    }

    // ---- callbacks: each goes to the listener ----

    protected void onRequestQposConnected() { listener.onRequestQposConnected(); }
    /**
     * The relays are protected, so a subclass can override one to see or change a result before
     * the listener does; each runs on whichever thread calls it.
     */
    protected void onRequestQposDisconnected() { listener.onRequestQposDisconnected(); }
    protected void onBluetoothBonding() { listener.onBluetoothBonding(); }
    protected void onBluetoothBonded() { listener.onBluetoothBonded(); }
    protected void onBluetoothBondFailed() { listener.onBluetoothBondFailed(); }
    protected void onBluetoothBondTimeout() { listener.onBluetoothBondTimeout(); }
    /**
     * lastError is set before the listener runs, so getLastError inside onError already returns
     * this error.
     */
    protected void onError(Error error) { lastError = error; listener.onError(error); }
    protected void onQposIdResult(Hashtable<String, String> posId) { listener.onQposIdResult(posId); }
    protected void onQposInfoResult(Hashtable<String, String> info) { listener.onQposInfoResult(info); }
    protected void onQposIsCardExist(boolean cardExist) { listener.onQposIsCardExist(cardExist); }
    protected void onSetBuzzerResult(boolean isSuccess) { listener.onSetBuzzerResult(isSuccess); }
    protected void onReturnSetSleepTimeResult(boolean isSuccess) { listener.onReturnSetSleepTimeResult(isSuccess); }
    protected void onSetSleepModeTime(boolean isSuccess) { listener.onSetSleepModeTime(isSuccess); }
    protected void onSetManagementKey(boolean isSuccess) { listener.onSetManagementKey(isSuccess); }
    protected void onRequestSetAmount() { listener.onRequestSetAmount(); }
    protected void onRequestWaitingUser() { listener.onRequestWaitingUser(); }
    protected void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData) { listener.onDoTradeResult(result, decodeData); }
    protected void onRequestSelectEmvApp(ArrayList<String> appList) { listener.onRequestSelectEmvApp(appList); }
    protected void onRequestSetPin() { listener.onRequestSetPin(); }
    protected void onRequestOnlineProcess(String tlv) { listener.onRequestOnlineProcess(tlv); }
    protected void onRequestDisplay(Display displayMsg) { listener.onRequestDisplay(displayMsg); }
    protected void onRequestTransactionResult(TransactionResult result) { listener.onRequestTransactionResult(result); }
    protected void onRequestBatchData(String tlv) { listener.onRequestBatchData(tlv); }
    protected void onReturnReversalData(String tlv) { listener.onReturnReversalData(tlv); }
    protected void onEmvICCExceptionData(String tlv) { listener.onEmvICCExceptionData(tlv); }
    protected void onReturniccCashBack(Hashtable<String, String> result) { listener.onReturniccCashBack(result); }
    protected void onGetCardNoResult(String cardNo) { listener.onGetCardNoResult(cardNo); }
    protected void onReturnGetPinResult(Hashtable<String, String> result) { listener.onReturnGetPinResult(result); }
    protected void onPinKey_TDES_Result(String result) { listener.onPinKey_TDES_Result(result); }
    protected void onGetInputAmountResult(boolean isSuccess, String amount) { listener.onGetInputAmountResult(isSuccess, amount); }
    protected void onConfirmAmountResult(boolean isSuccess) { listener.onConfirmAmountResult(isSuccess); }
    protected void onRequestCalculateMac(String mac) { listener.onRequestCalculateMac(mac); }
    protected void onCbcMacResult(String mac) { listener.onCbcMacResult(mac); }
    protected void onRequestUpdateWorkKeyResult(UpdateInformationResult result) { listener.onRequestUpdateWorkKeyResult(result); }
    protected void onReturnSetMasterKeyResult(boolean isSuccess) { listener.onReturnSetMasterKeyResult(isSuccess); }
    protected void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result) { listener.onUpdateMasterKeyResult(isSuccess, result); }
    protected void onReturnUpdateIPEKResult(boolean isSuccess) { listener.onReturnUpdateIPEKResult(isSuccess); }
    protected void onReturnDownloadRsaPublicKey(HashMap<String, String> result) { listener.onReturnDownloadRsaPublicKey(result); }
    protected void onReturnUpdateEMVResult(boolean isSuccess) { listener.onReturnUpdateEMVResult(isSuccess); }
    protected void onReturnUpdateEMVRIDResult(boolean isSuccess) { listener.onReturnUpdateEMVRIDResult(isSuccess); }
    protected void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result) { listener.onSetParamsResult(isSuccess, result); }
    protected void onReturnCustomConfigResult(boolean isSuccess, String result) { listener.onReturnCustomConfigResult(isSuccess, result); }
    protected void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) { listener.onReturnApduResult(isSuccess, apdu, apduLen); }
    protected void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen) { listener.onReturnNFCApduResult(isSuccess, apdu, apduLen); }
    protected void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) { listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLen); }
    protected void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen) { listener.onReturnPowerOnNFCResult(isSuccess, ksn, atr, atrLen); }
    protected void onReturnPowerOffIccResult(boolean isSuccess) { listener.onReturnPowerOffIccResult(isSuccess); }
    protected void onReturnPowerOffNFCResult(boolean isSuccess) { listener.onReturnPowerOffNFCResult(isSuccess); }
    protected void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> result) { listener.onReturnBatchSendAPDUResult(result); }
    protected void onSearchMifareCardResult(Hashtable<String, String> result) { listener.onSearchMifareCardResult(result); }
    protected void onReadBusinessCardResult(boolean isSuccess, String result) { listener.onReadBusinessCardResult(isSuccess, result); }
    protected void onWriteBusinessCardResult(boolean isSuccess) { listener.onWriteBusinessCardResult(isSuccess); }
    protected void onGetPosComm(int mod, String amount, String posId) { listener.onGetPosComm(mod, amount, posId); }
    protected void onRequestSignatureResult(byte[] signature) { listener.onRequestSignatureResult(signature); }
}
