/*
 * Drives one chip-card (EMV) payment and reports every outcome through callbacks on QPOSService.
 * There are two execution paths. In console mode or EMV mode 1 or 2, the local A01Kernel runs the
 * transaction, and an EmvStatusLoop thread serves its numbered status requests by calling this
 * handler's card, PIN, app-selection and online helpers. In every other mode, the reader device
 * runs the transaction, and this class exchanges CommandPackets with it over a PosTransport and
 * reacts to the command code of each ResponseFrame. The blocking methods pause on the volatile
 * tradeState until another thread moves it off WAITING. The ForResult and WithTable methods return
 * Hashtables instead of waiting, so the caller can drive each step. Both paths share onlineData,
 * issuerScriptResult, packetType and posId, and they map transResult/packType pairs to APPROVED,
 * DECLINED, reversal or UNKNOWN in the same way.
 */
package com.gardazo.xpos;

import java.util.ArrayList;
import java.util.Hashtable;

public class EmvTransactionHandler {

    /**
     * The handshake flag for every user wait: a loop sets it to WAITING, fires a callback, and
     * spins until another thread calls setTradeState with SET or CANCEL. It is volatile so that
     * the polling thread sees that write.
     */
    private volatile EmvTradeState tradeState = EmvTradeState.WAITING;
    private static final byte emvCodeSix = 6;
    private static final byte emvCodeSeven = 7;
    private static final byte emvCodeEight = 8;
    private static final byte emvCodeNine = 9;
    private static final byte emvCodeTen = 10;
    private static final byte emvCodeEleven = 11;
    private static final byte emvCodeTwelve = 12;
    private static final byte emvCodeThirteen = 13;

    private static final String transCodeOne = "01";
    private static final String transCodeTwo = "02";
    private static final String transCodeThree = "03";
    private static final String transCodeFour = "04";
    private static final String transCodeFive = "05";
    private static final String transCodeSix = "06";
    private static final String transCodeSeven = "07";
    private static final String transCodeEight = "08";

    private static final String transCodeTwentyTwo = "22";
    private static final String transCodeTwentyOne = "21";

    private static final String resultCodeOne = "01";
    private static final String resultCodeTwo = "02";
    private static final String resultCodeThree = "03";
    private static final String resultCodeFour = "04";
    private static final String resultCodeFive = "05";
    private static final String resultCodeSix = "06";

    private static final byte flagZero = 0x00;

    private static final byte flagOne = 0x01;

    private static final byte flagTwo = 0x02;

    private static final byte flagThree = 0x03;

    private static final byte flagFour = 0x04;

    private static final byte flagFive = 0x05;


    /**
     * The host's response as a hex string, stored through setOnlineData. goOnlineAndCheck,
     * completeOnlineTransaction and processGoOnline turn it into bytes for the device or the
     * kernel.
     */
    private String onlineData = "";
    /**
     * Written by parseEmvResult on every parse. Handlers blank it when iccData does not start with
     * DF31, and each device-path start resets it to empty. isIssScriptRes reports whether it is
     * non-empty.
     */
    private String issuerScriptResult = "";
    /**
     * Keeps the EmvStatusLoop thread polling. It is set true just before a kernel run and false
     * after java_a01kernel_release, which ends that thread's loop.
     */
    private boolean emvRunning = true;
    /**
     * Taken from the second byte of the last frame parsed by parseEmvResult. It selects the
     * card-data layout in parseTlvResult and is passed to PosUtils.queryCardData.
     */
    private int packetType = 0x00;
    /**
     * Filled only when parseTlvResult runs with flag true. Otherwise the last value is reused in
     * the returned table. goOnlineAndCheck clears it first.
     */
    private String posId = "";
    private QPOSService posService;


    /**
     * All callbacks, mode checks, transports and the console reader are reached through this
     * service.
     */
    protected EmvTransactionHandler(QPOSService service) {
        this.posService = service;
    }

    protected String getOnlineData() {
        return onlineData;
    }

    /**
     * goOnlineAndCheck reads this value only after the trade state leaves WAITING, so the host
     * data must be stored before that state change.
     */
    protected void setOnlineData(String emvGoOnLineData) {
        this.onlineData = emvGoOnLineData;
    }

    /**
     * WAITING is the neutral value that every wait loop spins on. SET and CANCEL both end a wait;
     * the PIN paths then turn them into modes "01" and "00".
     */
    protected enum EmvTradeState {
        CANCEL, SET, WAITING
    }

    protected EmvTradeState getTradeState() {
        return tradeState;
    }

    protected void setTradeState(EmvTradeState emvTradeState) {
        this.tradeState = emvTradeState;
    }

    private QPOSService getPosService() {
        return this.posService;
    }

    /**
     * Serves kernel status 12 by sending the first in_buf_size bytes as hex to
     * encryptEmvOnlineData. An empty or null result becomes an empty array, so the kernel always
     * receives a non-null buffer.
     */
    private byte[] encryptEmvOnlineDataBytes(byte[] in_buf, int in_buf_size) {
        byte[] data = new byte[in_buf_size];
        System.arraycopy(in_buf, 0, data, 0, in_buf_size);
        String res = encryptEmvOnlineData(PosUtils.bytesToHex(data));
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[0];
        }
        return PosUtils.hexToBytes(res);
    }

    /**
     * Serves kernel status 1. Both parameters are ignored: the ATR comes from getIccAtr with no
     * parameters and is returned as bytes, or as an empty array when the reset or the response
     * fails.
     */
    private byte[] iccCardPowerOn(byte[] pout_buf, int out_buf_size) {
        PosLog.logTagError("[DoEmvApp]__icc_card_power_on");
        String res = getIccAtr("");
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[0];
        }
        return PosUtils.hexToBytes(res);
    }

    /**
     * Serves kernel status 2 through powerOffIcc. On success that method returns a fixed hex
     * marker, so the kernel gets those bytes, or an empty array on failure.
     */
    public byte[] iccCardPowerOff(byte[] pout_buf, int out_buf_size) {
        PosLog.logTagError("[DoEmvApp] __icc_card_power_off");
        String res = powerOffIcc("");
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[0];
        }
        return PosUtils.hexToBytes(res);
    }


    /**
     * Serves kernel status 3. The whole pin_data array is sent as an APDU hex string, in_data_size
     * is not used, and the card's reply goes back as bytes (empty when the exchange fails).
     */
    private byte[] iccDataTransmit(byte[] pin_data, int in_data_size) {
        PosLog.logTagError("[DoEmvApp] __icc_data_transmit: " + PosUtils.bytesToHex(pin_data));
        String res = iccTransmit(PosUtils.bytesToHex(pin_data));
        if (res == null || "".equals(res) || res.length() == 0) {
            return new byte[0];
        }
        return PosUtils.hexToBytes(res);
    }

    /**
     * Serves kernel status 4 and returns a PIN length or a negative code. Mode 1 asks the device
     * for the result. Mode 2, or console mode with a card inserted, asks the app through
     * requestPinEntry. Any other mode returns 6 without asking anyone.
     */
    private int getEmvPin(int input_pin_type, int pin_max_len, int input_pin_last_err) {
        A01Kernel a01kernel = A01Kernel.getInstance();
        QPOSService pos = getPosService();
        int r;
        // Packs the kernel's three request values into a 3-byte parameter; for example, type 1,
        // maximum 12 and last error 0 become "010C00".
        if (pos.getEmvMode() == 1) {
            byte[] temp = new byte[3];
            temp[0] = (byte) input_pin_type;
            temp[1] = (byte) pin_max_len;
            temp[2] = (byte) input_pin_last_err;
            r = readEmvPinResult(PosUtils.bytesToHex(temp));
        } else if (pos.getEmvMode() == 2 || (posService.isConsoleMode() && posService.console.protocol.isCardPresent())) {
            byte[] pin = new byte[16];
            for (int i = 0; i < pin.length; i++) {
                pin[i] = 0;
            }
            r = requestPinEntry();
            if (r < 0) {
                // Only -3 (cancel or inactive trade) pushes the two-byte 0xEE 0xEE value into the
                // kernel. A -2 from an empty PIN returns without setting any PIN.
                if (r == -3) {
                    pin[0] = (byte) 0xEE;
                    pin[1] = (byte) 0xEE;
                    a01kernel.java_set_emv_pin(pin, 2);
                }
                return r;
            }
            // The kernel PIN buffer is a length byte followed by the ASCII digits. For "1234", r
            // is 4 and the kernel receives 04 31 32 33 34 with length 5. For "EMPTYPIN", r is 0
            // and only the single byte 00 is set.
            byte[] pins = pos.getInputPin().getBytes();
            pin[0] = (byte) r;
            System.arraycopy(pins, 0, pin, 1, r);
            a01kernel.java_set_emv_pin(pin, r + 1);
            a01kernel.java_set_jni_temp_buf(pins, r);
        } else {
            // In any mode not listed above, no PIN is requested and 6 goes straight back to the
            // kernel.
            r = 6;
        }
        return r;
    }

    /**
     * Serves kernel status 5. It lists the candidate applications to the app, blocks until the
     * trade state changes, and then passes the chosen index to the kernel. It always returns 0,
     * even if the trade ended.
     */
    private int selectEmvAppResult(byte[] ibuf, int ibuf_len, int timeout) {
        PosLog.logTagError("__get_select_emv_app_result: ");
        ArrayList<String> appList = new ArrayList<String>();
        int index = 0;
        // The buffer layout is a count byte, then per application two skipped bytes, a length byte
        // and that many text bytes. For example, 01 xx xx 04 'A' 'B' 'C' 'D' yields one entry,
        // "ABCD".
        int appCount = ibuf[index++];
        for (int i = 0; i < appCount; i++) {
            // two bytes precede each application length
            index += 2;
            int appLen = ibuf[index++];
            byte[] appBytes = new byte[appLen];
            System.arraycopy(ibuf, index, appBytes, 0, appLen);
            String app = new String(appBytes);
            index = index + appLen;
            appList.add(i, app);
        }

        QPOSService service = getPosService();
        // Resetting to WAITING before the callback keeps an earlier SET or CANCEL from ending this
        // wait immediately.
        setTradeState(EmvTradeState.WAITING);
        service.onRequestSelectEmvApp(appList);
        while (getTradeState() == EmvTradeState.WAITING) {
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The state is returned to WAITING so that the next wait, such as the PIN request, starts
        // from a clean state.
        setTradeState(EmvTradeState.WAITING);
        // If the trade was stopped while the user was choosing, no application is set in the
        // kernel.
        if (service.isTradeActive()) {
            A01Kernel a01kernel = A01Kernel.getInstance();
            a01kernel.java_set_emv_app(service.getSelectedAppIndex());
        }
        return 0;
    }

    /**
     * Serves kernel status 6. The first out_buf_size bytes are decoded as text in the platform
     * charset and delivered as the card number.
     */
    private int handleCardNoResult(byte[] pout_buf, int out_buf_size) {
        byte[] cardNoa = new byte[out_buf_size];
        System.arraycopy(pout_buf, 0, cardNoa, 0, out_buf_size);
        String cardNo = new String(cardNoa);
        posService.onGetCardNoResult(cardNo);
        return 0;
    }


    private void noOpFirst() {

    }

    private void noOpSecond() {

    }

    private void noOpThird() {

    }

    /**
     * Serves kernel status 7. It runs the buffer through the same result table as the device path
     * (handleIssuerResponse) and always returns 0, whatever that table reports.
     */
    private int saveEmvWater(byte[] buffer, int len) {
        byte[] temp = new byte[len];
        System.arraycopy(buffer, 0, temp, 0, len);
        handleIssuerResponse(temp);
        return 0;
    }

    /**
     * Serves kernel status 8. processOnlineResponse sees transResult "03" and runs
     * goOnlineAndCheck, which waits for the host. The host's onlineData, stored meanwhile, is then
     * handed back to the kernel as bytes.
     */
    private byte[] processGoOnline(byte[] buff, int len) {
        byte[] aD = new byte[len];
        System.arraycopy(buff, 0, aD, 0, len);
        processOnlineResponse(aD);
        return PosUtils.hexToBytes(getOnlineData());
    }

    /**
     * Serves kernel status 9. It reports the final outcome through handleIssuerResponse and echoes
     * the same bytes back to the kernel.
     */
    private byte[] processGoOnlineResult(byte[] buff, int len) {
        byte[] data = new byte[len];
        System.arraycopy(buff, 0, data, 0, len);
        handleIssuerResponse(data);
        return data;
    }

    /**
     * Serves kernel status 10, where the loop has already removed the leading type byte. It always
     * reports TERMINATED, passes the data as hex, and returns the data length.
     */
    private int emvIccException(int type, byte[] buff, int olen) {
        QPOSService service = getPosService();
        service.onRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
        byte[] data = new byte[olen];
        System.arraycopy(buff, 0, data, 0, olen);
        service.onEmvICCExceptionData(PosUtils.bytesToHex(data));
        service.onRequestTransactionResult(QPOSService.TransactionResult.TERMINATED);
        return olen;
    }

    private int handleForceAccept(int type, int force_accept, byte[] buff, int olen) {
        return olen;
    }

    /**
     * Serves kernel status 11 by turning the kernel's result code into callbacks. Codes without a
     * case produce no callback, and the code is always returned unchanged to the kernel.
     */
    private int hostMakeNoDataPacket(int result) {
        QPOSService pos = getPosService();
        // The mapping is 70 to CAPK_FAIL, 68 to CARD_BLOCKED_OR_NO_EMV_APPS, 69 to
        // SELECT_APP_FAIL, 40 to CANCEL, 51 to TERMINATED and 49 to NOT_ICC. Only 40 and 51 also
        // show TRANSACTION_TERMINATED.
        switch (result) {
            case 70:
                pos.onRequestTransactionResult(QPOSService.TransactionResult.CAPK_FAIL);
                break;
            case 68:
                pos.onRequestTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                break;
            case 69:
                pos.onRequestTransactionResult(QPOSService.TransactionResult.SELECT_APP_FAIL);
                break;
            case 40:
                pos.onRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                pos.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);
                break;
            case 51:
                pos.onRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                pos.onRequestTransactionResult(QPOSService.TransactionResult.TERMINATED);
                break;
            case 49:
                pos.onDoTradeResult(QPOSService.DoTradeResult.NOT_ICC, null);
                break;
        }
        if (result == 70) {
            pos.onRequestTransactionResult(QPOSService.TransactionResult.CAPK_FAIL);
        }
        return result;
    }

    /**
     * 开始EMV交易，交易结果会以回调接口的方式返回。
     *
     * @param tradeAmount:    交易金额
     * @param tradeType:      交易类型
     * @param terminalTime:   当地收单终端时间
     * @param currencyCode:   交易货币代码
     * @param posTransport:   通讯通道
     * @param cashbackAmount: 带有返现交易的返现金额
     */
    protected void startEmvTransaction(String tradeAmount, String tradeType, String terminalTime, String currencyCode, PosTransport posTransport, String cashbackAmount) {
        // A trade that is already inactive is reported as TIMEOUT, and no command is sent.
        if (!posService.isTradeActive()) {
            posService.onError(QPOSService.Error.TIMEOUT);
        } else {
            try {
                // Kernel path. Every failure inside this block, including exceptions such as a
                // too-long amount, ends the method without any result callback.
                if (posService.isConsoleMode() || posService.getEmvMode() == 1 || posService.getEmvMode() == 2) {
                    String rf;
                    if (!posService.isConsoleMode()) {
                        // In device mode the reply to the "00" query becomes the encryption-mode
                        // bytes passed to the kernel. An empty reply is reported as TIMEOUT.
                        rf = sendAndCheckCommand(posTransport, "00");
                        if (rf == null || "".equals(rf)) {
                            posService.onError(QPOSService.Error.TIMEOUT);
                            return;
                        }
                    } else {
                        // Console mode has no device to query, so this fixed value is used
                        // instead.
                        rf = "0008";
                    }

                    A01Kernel a01kernel = A01Kernel.getInstance();
                    PosLog.logTagError("a01 jni init ok");
                    byte[] bss = PosUtils.hexToBytes(rf);
                    a01kernel.java_set_data_encryption_mode(bss, 2);
                    // A negative result from either initialisation call ends the method silently,
                    // without any callback.
                    int ret = a01kernel.java_initializeEMVFile();
                    if (ret < 0) {
                        return;
                    }
                    ret = a01kernel.java_initializeEMVOper();
                    if (ret < 0) {
                        return;
                    }

                    a01kernel.java_initEMVSession();
                    // Only START_WITH_FORCE_ONLINE sets the force-online flag; START and any other
                    // option clear it.
                    if (posService.getEmvOption() == QPOSService.EmvOption.START) {
                        a01kernel.java_set_start_with_force_online(0);
                    } else if (posService.getEmvOption() == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
                        a01kernel.java_set_start_with_force_online(1);
                    } else {
                        a01kernel.java_set_start_with_force_online(0);
                    }

                    // Only the first byte of the tradeType hex is used; for example, "00" gives
                    // transaction type 0.
                    int trans_type = PosUtils.hexToBytes(tradeType)[0];
                    // The date-time is stored as the terminalTime hex followed by one 0xFF byte; a
                    // 14-digit time gives 8 bytes.
                    byte[] adTime = PosUtils.hexToBytes(terminalTime + "FF");
                    a01kernel.java_set_trans_datatime(adTime, adTime.length);

                    // The amount is left-padded with F to 8 hex digits. For example, "100" becomes
                    // "FFFFF100", which is 4 bytes. An amount longer than 8 characters makes
                    // substring throw, so the catch below ends the run.
                    String aStr = "FFFFFFFF";
                    int len = 0;
                    if (tradeAmount == null || "".equals(tradeAmount)) {
                    } else {
                        len = tradeAmount.length();
                    }
                    String amountStr = aStr.substring(0, aStr.length() - len);
                    byte[] adAmt = PosUtils.hexToBytes(amountStr + tradeAmount);
                    a01kernel.java_set_amount(adAmt, adAmt.length);

                    // A 3-digit code such as "840" becomes "0840", exactly the 2 bytes passed.
                    String cur = currencyCode;
                    if (currencyCode.length() == 3) {
                        cur = "0" + currencyCode;
                    }
                    a01kernel.java_set_trans_currency_code(PosUtils.hexToBytes(cur), 2);

                    PosLog.logTagError("a01kernel inti start： " + posService);
                    // The status is cleared and the loop thread started before kernel init. The
                    // kernel's numbered requests during java_startEmvApp are served only by that
                    // thread.
                    emvRunning = true;
                    a01kernel.java_set_emv_status(0);
                    EmvStatusLoop statusLoop = new EmvStatusLoop();
                    new Thread(statusLoop).start();
                    a01kernel.java_a01kernel_init();

                    PosLog.logTagError("java_startEmvApp start>>>>>>>>>");
                    // java_startEmvApp runs on this thread; the release and the stop of the status
                    // loop follow only after it has returned.
                    a01kernel.java_startEmvApp(trans_type);
                    PosLog.logTagError("java_startEmvApp end");
                    a01kernel.java_a01kernel_release();
                    emvRunning = false;
                    PosLog.logTagError("java_a01kernel_release end");
                    // After a console-mode run the card reader is reset, so the next transaction
                    // starts from a fresh reader state.
                    if (posService.isConsoleMode()) {
                        posService.console.protocol.resetCardReader();
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // Device path. The script result is cleared so that a value from an earlier
            // transaction cannot leak into isIssScriptRes.
            issuerScriptResult = "";
            ResponseFrame responseFormat = buildEmvStartPacket(posTransport, posService.getEmvOption(), tradeType, terminalTime, tradeAmount, currencyCode, cashbackAmount);
            if (posService.checkResponse(responseFormat)) {
                // The loop repeats only after an application selection. Every other branch ends in
                // a return once the final frame has been handled.
                do {
                    boolean isPin = false;
                    // Command code 2 carries the application list, in the same count / two skipped
                    // bytes / length / text layout that the kernel path uses.
                    if (responseFormat.getCmdCode() == 2) {
                        PosLog.logDebug("select emv app");
                        PosLog.logDebug("1630:" + PosUtils.bytesToHex(responseFormat.slice(0, responseFormat.length())));
                        ArrayList<String> appList = new ArrayList<String>();
                        int allLen = responseFormat.length();
                        PosLog.logDebug("alllen = " + allLen);
                        int index = 0;
                        int appCount = responseFormat.getByte(index++);
                        PosLog.logDebug("appCount = " + appCount);
                        for (int i = 0; i < appCount; i++) {
                            index += 2;
                            int appLen = responseFormat.getByte(index++);
                            String app = new String(responseFormat.slice(index, appLen));
                            index = index + appLen;
                            appList.add(i, app);
                        }

                        // The wait is ended by SET or CANCEL from another thread. Both continue to
                        // the active check, so the choice itself comes from getSelectedAppIndex.
                        setTradeState(EmvTradeState.WAITING);
                        posService.onRequestSelectEmvApp(appList);
                        while (getTradeState() == EmvTradeState.WAITING) {
                            try {
                                Thread.sleep(pollIntervalMs);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        PosLog.logDebug("select emv app getEmvTradeState()= " + getTradeState());
                        setTradeState(EmvTradeState.WAITING);
                        // A trade stopped during selection returns quietly, without sending any
                        // choice to the device.
                        if (!posService.isTradeActive()) {
                            return;
                        }
                        // After the choice is sent, the new reply may be another list (code 2), so
                        // the loop goes back to the top.
                        responseFormat = sendAppSelection(posTransport, posService.getSelectedAppIndex());
                        if (!posService.checkResponse(responseFormat)) {
                            return;
                        }
                        continue;
                    } else if (responseFormat.getCmdCode() == 67) {
                        String cardNo = new String(responseFormat.slice(0, responseFormat.length()));
                        posService.onGetCardNoResult(cardNo);
                        responseFormat = posService.readNextResponse(posTransport);
                        if (!posService.checkResponse(responseFormat)) {
                            return;
                        }
                    }
                    // The device may ask for a PIN several times, for example after a wrong entry,
                    // so each code-10 frame triggers another app prompt and another PIN frame.
                    while (responseFormat.getCmdCode() == emvCodeTen) {
                        PosLog.logDebug("set pin");
                        isPin = true;
                        setTradeState(EmvTradeState.WAITING);
                        posService.onRequestSetPin();
                        while (getTradeState() == EmvTradeState.WAITING) {
                            try {
                                Thread.sleep(pollIntervalMs);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        PosLog.logDebug("set emv pin getEmvTradeState()= " + getTradeState());

                        // CANCEL sends mode "00", SET sends mode "01", and any other state keeps
                        // the default "00".
                        String pinMode = "00";
                        if (getTradeState() == EmvTradeState.CANCEL) {
                            pinMode = "00";
                        } else if (getTradeState() == EmvTradeState.SET) {
                            pinMode = "01";
                        }
                        setTradeState(EmvTradeState.WAITING);
                        if (!posService.isTradeActive()) {
                            return;
                        }
                        String pin = posService.getInputPin();
                        posService.clearInputPin();
                        // The literal "EMPTYPIN" is turned into mode "FF" with no digits. The
                        // stored PIN is cleared first, so it is not reused by a later prompt.
                        if (pin != null && !"".equals(pin) && pin.equals("EMPTYPIN")) {
                            pinMode = "FF";
                            pin = "";
                        }
                        // A failed PIN response returns without any transaction-result callback.
                        responseFormat = sendPinBlock(posTransport, pinMode, pin);
                        PosLog.logDebug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
                        if (!posService.checkResponse(responseFormat)) {
                            PosLog.logDebug(">>>>>>>>>set emv pin failed");
                            return;
                        }
                    }
                    // PIN_OK and PROCESSING are shown only when at least one PIN frame was
                    // handled.
                    if (isPin) {
                        posService.onRequestDisplay(QPOSService.Display.PIN_OK);
                        posService.onRequestDisplay(QPOSService.Display.PROCESSING);
                    }
                    // Frames with code 'A' (65) are skipped by reading on until a different frame
                    // arrives.
                    while (responseFormat.getCmdCode() == 'A') {
                        responseFormat = posService.readNextResponse(posTransport);
                        if (!posService.checkResponse(responseFormat)) {
                            return;
                        }
                    }
                    // The final frame goes through the shared result mapping, which may also start
                    // online processing.
                    processOnlineResponse(responseFormat.slice(0, responseFormat.length()));
                    return;
                } while (true);
            }
        }
    }

    /**
     * Maps a parsed result frame to callbacks. For transResult "03" it starts online processing;
     * for "01" and "02" it reports approval, decline or reversal; any other pair gives UNKNOWN.
     */
    protected void processOnlineResponse(byte[] data) {
        // An empty array means the device returned nothing. The transport is reset and
        // DEVICE_ERROR is reported. A null array instead skips this branch, parses as an empty
        // table and ends as UNKNOWN.
        if (data != null && data.length == 0) {
            posService.resetTransport(posService.posTransport);
            PosUtils.queryCardData(packetType, new byte[0]);
            posService.onRequestTransactionResult(QPOSService.TransactionResult.DEVICE_ERROR);
        } else {
            Hashtable<String, String> hashtable = parseEmvResult(data);
            PosLog.logTagError("goOnline__ hashtable: " + hashtable);
            String transResult = hashtable.get("transResult");
            String packType = hashtable.get("packType");
            issuerScriptResult = hashtable.get("issScriptRes");
            String s = hashtable.get("forceAccept");
            String iccData = hashtable.get("iccData");
            // "03" means online processing is needed. goOnlineAndCheck returns false only when the
            // issuer's reply maps to no final result, and only then is UNKNOWN raised.
            if ("03".equals(transResult)) {
                posService.onRequestDisplay(QPOSService.Display.PROCESSING);
                if (!goOnlineAndCheck(iccData, posService.posTransport)) {
                    posService.resetTransport(posService.posTransport);
                    posService.onError(QPOSService.Error.UNKNOWN);
                }
            } else {
                // With transResult "02", packType "05" or "06" gives DECLINED with batch data, and
                // "07" gives DECLINED with reversal data.
                if ("02".equals(transResult)) {
                    if ("06".equals(packType) || "05".equals(packType)) {
                        posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                        posService.onRequestBatchData(iccData);
                        posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                        return;
                    } else if ("07".equals(packType)) {
                        posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                        posService.onReturnReversalData(iccData);
                        posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                        return;
                    }
                } else if ("01".equals(transResult)) {
                    if ("07".equals(packType)) {
                        posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                        posService.onReturnReversalData(iccData);
                        posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                        return;
                    } else if ("03".equals(packType) || "04".equals(packType)) {
                        posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                        posService.onRequestBatchData(iccData);
                        posService.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);
                        return;
                    }
                }
                // Any pair not matched above, such as transResult "01" with packType "05", falls
                // through to a transport reset and UNKNOWN.
                posService.resetTransport(posService.posTransport);
                posService.onError(QPOSService.Error.UNKNOWN);
            }
        }
    }

    /**
     * Non-blocking counterpart of the selection step. It is called after
     * startEmvTransactionForResult returned emvAppType 2 and the app has stored its choice. It
     * sends the index and continues as handleTransactionResult does.
     */
    protected Hashtable<String, Object> selectEmvAppWithTable(PosTransport posTransport, Hashtable<String, Object> resultTable) {
        PosLog.logDebug("select emv app getEmvTradeState()= " + getTradeState());
        if (posService.isTradeActive()) {
            ResponseFrame responseFormat = sendAppSelection(posTransport, posService.getSelectedAppIndex());
            if (!posService.checkResponseForTable(responseFormat, resultTable)) {
                return resultTable;
            }
            resultTable = handleTransactionResult(resultTable, responseFormat, posTransport);
        }
        return resultTable;
    }

    /**
     * Non-blocking counterpart of the PIN step, used after emvAppType 0x0A. The caller sets the
     * trade state to SET or CANCEL before calling, because the state chooses the PIN mode here.
     */
    protected Hashtable<String, Object> setEmvPinWithTable(PosTransport posTransport, Hashtable<String, Object> resultTable) {
        String pinMode = "00";
        if (getTradeState() == EmvTradeState.CANCEL) {
            pinMode = "00";
        } else if (getTradeState() == EmvTradeState.SET) {
            pinMode = "01";
        }
        setTradeState(EmvTradeState.WAITING);
        if (posService.isTradeActive()) {
            String pin = posService.getInputPin();

            posService.clearInputPin();
            if (pin != null && !"".equals(pin) && pin.equals("EMPTYPIN")) {
                pinMode = "FF";
                pin = "";
            }
            ResponseFrame responseFormat = sendPinBlock(posTransport, pinMode, pin);
            PosLog.logDebug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
            // On failure the trade is marked inactive and finished. resultTable keeps whatever
            // checkResponseForTable wrote into it.
            if (!posService.checkResponseForTable(responseFormat, resultTable)) {
                PosLog.logDebug(">>>>>>>>>set emv pin failed");
                posService.setTradeActive(false);
                posService.finishTrade();
            } else {
                resultTable = handleTransactionResult(resultTable, responseFormat, posTransport);
            }
        }
        return resultTable;
    }

    /**
     * Starts a device-path transaction and returns after the first step, without waiting for the
     * user. "code" marks success, and "emvAppType" 2, 0x0A or 0 tells the caller whether to select
     * an app, enter a PIN or go online.
     */
    protected Hashtable<String, Object> startEmvTransactionForResult(String tradeAmount, String tradeType, String terminalTime, String currencyCode, PosTransport posTransport, String cashbackAmount) {
        Hashtable<String, Object> resultTable = new Hashtable<String, Object>();
        // "code" stays false unless a branch below sets it. For example, a trade that is already
        // inactive returns with code false and lastError TIMEOUT.
        resultTable.put("code", false);
        if (!posService.isTradeActive()) {
            posService.lastError = QPOSService.Error.TIMEOUT;
            return resultTable;
        }
        issuerScriptResult = "";
        ResponseFrame responseFormat = buildEmvStartPacket(posTransport, posService.getEmvOption(), tradeType, terminalTime, tradeAmount, currencyCode, cashbackAmount);
        if (!posService.checkResponseForTable(responseFormat, resultTable)) {
            return resultTable;
        }
        // The parsed application names are returned under "content"; the caller then chooses one
        // and continues through selectEmvAppWithTable.
        if (responseFormat.getCmdCode() == 2) {
            PosLog.logDebug("select emv app");
            PosLog.logDebug("1630:" + PosUtils.bytesToHex(responseFormat.slice(0, responseFormat.length())));
            ArrayList<String> appList = new ArrayList<String>();
            int allLen = responseFormat.length();
            PosLog.logDebug("alllen = " + allLen);
            int index = 0;
            int appCount = responseFormat.getByte(index++);
            PosLog.logDebug("appCount = " + appCount);
            for (int i = 0; i < appCount; i++) {
                index += 2;
                int appLen = responseFormat.getByte(index++);
                String app = new String(responseFormat.slice(index, appLen));
                index = index + appLen;
                appList.add(i, app);
            }
            resultTable.put("code", true);
            resultTable.put("emvAppType", 0x02);
            resultTable.put("content", appList);
            return resultTable;
        }
        boolean isPin = false;

        // Returns at once with emvAppType 0x0A; the PIN is later sent by setEmvPinWithTable.
        if (responseFormat.getCmdCode() == emvCodeTen) {
            PosLog.logDebug("set pin");
            resultTable.put("code", true);
            resultTable.put("emvAppType", 0x0A);
            return resultTable;
        }

        if (isPin) {
            posService.onRequestDisplay(QPOSService.Display.PIN_OK);
            posService.onRequestDisplay(QPOSService.Display.PROCESSING);
        }
        // Any other frame, such as a card number or a final result, is handled by the shared
        // routine.
        resultTable = handleTransactionResult(resultTable, responseFormat, posTransport);

        return resultTable;
    }

    /**
     * Shared tail of the table-based calls. It skips card-number and code-65 frames, then parses
     * the result. Only transResult "03" on an active trade sets code true, with emvAppType 0 and
     * iccData. Final results are reported through callbacks and leave code false.
     */
    private Hashtable<String, Object> handleTransactionResult(Hashtable<String, Object> resultTable, ResponseFrame responseFormat, PosTransport posTransport) {
        if (responseFormat.getCmdCode() == 67) {
            String cardNo = new String(responseFormat.slice(0, responseFormat.length()));
            posService.onGetCardNoResult(cardNo);
            responseFormat = posService.readNextResponse(posTransport);
            if (!posService.checkResponseForTable(responseFormat, resultTable)) {
                return resultTable;
            }
        }
        // Code 65 is the same 'A' frame that the blocking path skips; each one causes another
        // read.
        while (responseFormat.getCmdCode() == 65) {
            responseFormat = posService.readNextResponse(posTransport);
            if (!posService.checkResponseForTable(responseFormat, resultTable)) {
                return resultTable;
            }
        }
        byte[] dataRf = responseFormat.slice(0, responseFormat.length());
        Hashtable<String, String> hashtable = parseEmvResult(dataRf);
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issuerScriptResult = hashtable.get("issScriptRes");
        String s = hashtable.get("forceAccept");
        String iccData = hashtable.get("iccData");
        // Online is required. The caller sends iccData to the host, stores the reply with
        // setOnlineData, and then calls completeOnlineTransaction.
        if ("03".equals(transResult)) {
            if (posService.isTradeActive()) {
                resultTable.put("code", true);
                resultTable.put("emvAppType", 0);
                resultTable.put("iccData", iccData);
            }
        } else if ("02".equals(transResult)) {
            if ("06".equals(packType) || "05".equals(packType)) {
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
            } else if ("07".equals(packType)) {
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onReturnReversalData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
            } else {
                posService.resetTransport(posTransport);
                posService.onError(QPOSService.Error.UNKNOWN);
            }
        } else if ("01".equals(transResult)) {
            if ("07".equals(packType)) {
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onReturnReversalData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
            } else if ("03".equals(packType) || "04".equals(packType)) {
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);
            } else {
                posService.resetTransport(posTransport);
                posService.onError(QPOSService.Error.UNKNOWN);
            }
        } else {
            posService.resetTransport(posTransport);
            posService.onError(QPOSService.Error.UNKNOWN);
        }
        return resultTable;
    }

    /**
     * Handles transResult "03". Returning true means the outcome was already reported or nothing
     * more is due; false means the issuer's reply matched no final result, and the caller then
     * raises UNKNOWN.
     */
    private boolean goOnlineAndCheck(String iccData, PosTransport posTransport) {
        setTradeState(EmvTradeState.WAITING);
        posId = "";
        // Called with flag true only for its side effect: posId is refreshed from the card data
        // before the app sees the online request. The returned table is ignored.
        parseTlvResult(true, iccData);
        String str;
        ResponseFrame responseFormat;
        byte[] paras;
        int plen;
        if (!posService.isOnlineSkipped()) {
            posService.onRequestOnlineProcess(iccData);
            int s = 0;
            // Polls every 10 ms and gives up after 20000 rounds, at least about 200 seconds plus
            // sleep overhead. The timeout is then reported as ICC_ONLINE_TIMEOUT.
            while (getTradeState() == EmvTradeState.WAITING) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    s++;
                }
                if (s > 20000) {
                    posService.onError(QPOSService.Error.ICC_ONLINE_TIMEOUT);
                    // Returning true after the timeout error keeps the caller from also raising
                    // UNKNOWN.
                    return true;
                }
            }
            PosLog.logDebug("go online getEmvTradeState() = " + getTradeState());
            setTradeState(EmvTradeState.WAITING);
            // A trade stopped while waiting for the host returns true, so no further error is
            // raised.
            if (!posService.isTradeActive()) {
                return true;
            }
            str = getOnlineData();
            if (str != null && !"".equals(str)) {
                str = str.toUpperCase();
            }
            PosLog.logDebug("onlinedata: " + str);
            paras = PosUtils.hexToBytes(str);
            plen = paras.length;
            PosLog.logDebug("plen" + plen);
            // Only the device path sends the host data here. In the kernel modes the kernel
            // collects it itself through processGoOnline, so this method just returns true.
            if (!posService.isConsoleMode() && posService.getEmvMode() != 1 && posService.getEmvMode() != 2) {
                responseFormat = sendEmvCommand(posTransport, str);
                if (!posService.checkResponse(responseFormat)) {
                    return true;
                }
                // The device's final frame is mapped by handleIssuerResponse, whose return value
                // decides whether the caller raises UNKNOWN.
                return handleIssuerResponse(responseFormat.slice(0, responseFormat.length()));
            }
            return true;
        } else {
            // When online processing is skipped, the fixed hex payload is sent instead of host
            // data. The app is told about the online request only after the device has replied.
            str = "8A025A33";
            paras = PosUtils.hexToBytes(str);
            plen = paras.length;
            PosLog.logDebug("plen" + plen);
            if (!posService.isConsoleMode() && posService.getEmvMode() != 1 && posService.getEmvMode() != 2) {
                responseFormat = sendEmvCommand(posTransport, str);
                if (!posService.checkResponse(responseFormat)) {
                    return true;
                }
                posService.onRequestOnlineProcess(iccData);
                return handleIssuerResponse(responseFormat.slice(0, responseFormat.length()));
            }
            posService.onRequestOnlineProcess(iccData);
            return true;
        }
    }

    /**
     * Parses the frame that follows the issuer's reply and reports approval, decline or reversal.
     * It returns true when a final result was reported and false for any other pair.
     */
    protected boolean handleIssuerResponse(byte[] data) {
        Hashtable<String, String> hashtable = parseEmvResult(data);
        String transResult = hashtable.get("transResult");
        String packType = hashtable.get("packType");
        issuerScriptResult = hashtable.get("issScriptRes");
        String s = hashtable.get("forceAccept");
        String iccData = hashtable.get("iccData");
        // The script result from parsing is kept only when iccData begins with DF31 (any case). A
        // null or empty iccData leaves it unchanged.
        if (iccData != null && !"".equals(iccData)) {
            if (!iccData.toUpperCase().startsWith("DF31")) {
                issuerScriptResult = "";
            }
        }

        if ("01".equals(transResult)) {
            if ("07".equals(packType)) {
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onReturnReversalData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return true;
            } else if ("03".equals(packType) || "04".equals(packType)) {
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);
                return true;
            }
        } else if ("02".equals(transResult)) {
            if ("06".equals(packType) || "05".equals(packType)) {
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onRequestBatchData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return true;
            } else if ("07".equals(packType)) {
                posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
                posService.onReturnReversalData(iccData);
                posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
                return true;
            }
        }

        // Unmatched pairs, including an empty frame, return false without any callback.
        return false;
    }


    /**
     * Table-based final step after the host's reply has been stored with setOnlineData. It sends
     * the reply to the device and records the outcome under "code", "iccData" and
     * "TransactionResult". In every branch it ends by finishing the trade.
     */
    public Hashtable<String, Object> completeOnlineTransaction(String iccData, PosTransport posTransport, Hashtable<String, Object> hashtable) {
        // "result" starts true and becomes false only when the device's reply maps to no final
        // result. The inactive and failed-send branches finish the trade with "result" still true.
        hashtable.put("result", true);
        ResponseFrame responseFormat;
        if (!posService.isTradeActive()) {
            posService.finishTrade();
        } else {
            String str = getOnlineData();
            if (str != null && !"".equals(str)) {
                str = str.toUpperCase();
            }
            PosLog.logDebug("onlinedata: " + str);
            byte[] paras = PosUtils.hexToBytes(str);
            int plen = paras.length;
            PosLog.logDebug("plen" + plen);
            // Unlike goOnlineAndCheck, this always sends through the device, whatever the console
            // or EMV mode is.
            responseFormat = sendEmvCommand(posTransport, str);
            if (!posService.checkResponseForTable(responseFormat, hashtable)) {
                posService.finishTrade();
            } else {
                byte[] data = responseFormat.slice(0, responseFormat.length());
                Hashtable<String, String> emvResult = parseEmvResult(data);
                String transResult = emvResult.get("transResult");
                String packType = emvResult.get("packType");
                issuerScriptResult = emvResult.get("issScriptRes");
                String s = emvResult.get("forceAccept");
                String iccData1 = emvResult.get("iccData");
                if (iccData1 != null && !"".equals(iccData1)) {
                    if (!iccData1.toUpperCase().startsWith("DF31")) {
                        issuerScriptResult = "";
                    }
                }

                // Same transResult/packType table as handleIssuerResponse, but results go into the
                // table instead of callbacks, and the trade is both finished and marked inactive.
                if ("01".equals(transResult)) {
                    if ("07".equals(packType)) {
                        hashtable.put("code", true);
                        hashtable.put("iccData", iccData1);
                        hashtable.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                        posService.setTradeActive(false);
                        posService.finishTrade();
                        return hashtable;
                    } else if ("03".equals(packType) || "04".equals(packType)) {
                        hashtable.put("code", true);
                        hashtable.put("iccData", iccData1);
                        hashtable.put("TransactionResult", QPOSService.TransactionResult.APPROVED);
                        posService.finishTrade();
                        posService.setTradeActive(false);
                        return hashtable;
                    }
                } else if ("02".equals(transResult)) {
                    if ("06".equals(packType) || "05".equals(packType)) {
                        hashtable.put("code", true);
                        hashtable.put("iccData", iccData1);
                        hashtable.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                        posService.finishTrade();
                        posService.setTradeActive(false);
                        return hashtable;
                    } else if ("07".equals(packType)) {
                        hashtable.put("code", true);
                        hashtable.put("iccData", iccData1);
                        hashtable.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                        posService.finishTrade();
                        posService.setTradeActive(false);
                        return hashtable;
                    }
                }

                hashtable.put("result", false);
                posService.finishTrade();
                posService.setTradeActive(false);
            }
        }
        return hashtable;
    }

    /**
     * Splits a result frame into strings. Byte 0 is skipped; byte 1 is packetType (stored in the
     * field); byte 2 is transResult; byte 3 is packType. Then come a one-byte-length script
     * result, a one-byte-length force-accept value, a two-byte-length iccData and any trailing
     * bytes. Null or empty input gives an empty table.
     */
    private Hashtable<String, String> parseEmvResult(byte[] emvResult) {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        if (emvResult == null || emvResult.length == 0) {
            return hashtable;
        }
        // the first byte is skipped
        int index = 1;
        // The side effect on packetType changes how parseTlvResult and queryCardData read the next
        // card data.
        packetType = emvResult[index++];
        String transResult = PosUtils.bytesToHex(new byte[]{emvResult[index++]});
        String packType = PosUtils.bytesToHex(new byte[]{emvResult[index++]});

        // The script length is read unsigned, so a length byte of 0x80 means 128 bytes.
        int issScriptResLen = PosUtils.bytesToInt(new byte[]{emvResult[index++]});
        byte[] arrs = new byte[issScriptResLen];
        System.arraycopy(emvResult, index, arrs, 0, issScriptResLen);
        issuerScriptResult = PosUtils.bytesToHex(arrs);
        index = index + issScriptResLen;

        // This length byte is read as a signed Java byte, unlike the script length above.
        int forceAcceptLen = emvResult[index++];
        arrs = new byte[forceAcceptLen];
        System.arraycopy(emvResult, index, arrs, 0, forceAcceptLen);
        String forceAccept = PosUtils.bytesToHex(arrs);
        index = index + forceAcceptLen;

        // Two bytes, read through PosUtils.bytesToInt, give the iccData length; for example, 00 20
        // means 32 bytes (64 hex characters).
        int iccDataLen = PosUtils.bytesToInt(new byte[]{emvResult[index++], emvResult[index++]});
        arrs = new byte[iccDataLen];
        System.arraycopy(emvResult, index, arrs, 0, iccDataLen);
        String iccData = PosUtils.bytesToHex(arrs);
        index = index + iccDataLen;
        String qfData = "";
        // When bytes remain after iccData, the iccData string is prefixed with its own length as
        // four hex digits and the rest is appended. For example, 32 bytes followed by 5 extra
        // bytes gives "0020", then the iccData hex, then 10 more hex characters.
        if (index < emvResult.length) {
            String str = PosUtils.bytesToHex(PosUtils.intToShortHexBytes(iccDataLen));
            // If the length converts to a single byte, it is left-padded so that the prefix is
            // always four hex digits.
            if (str.length() == 2) {
                str = "00" + str;
            }

            iccData = str + iccData;
            int qfDataLen = emvResult.length - index;
            arrs = new byte[qfDataLen];
            System.arraycopy(emvResult, index, arrs, 0, qfDataLen);
            qfData = PosUtils.bytesToHex(arrs);
            index = index + iccDataLen;
        }

        iccData = iccData + qfData;
        hashtable.put("transResult", transResult);
        hashtable.put("packType", packType);
        // The same script result is also written to the field (line above), so later handlers can
        // clear it.
        hashtable.put("issScriptRes", issuerScriptResult);
        hashtable.put("forceAccept", forceAccept);
        hashtable.put("iccData", iccData);
        PosLog.logInfo("---------------");
        return hashtable;
    }

    private String extractPayload(ResponseFrame responseFormat) {
        return PosUtils.bytesToHex(responseFormat.slice(1, responseFormat.length() - 1));
    }

    /**
     * Builds and sends the device-path start command, then waits for the first reply with timeout
     * 60. The layout is an option byte, the trade-type byte, terminalTime plus FF, the amount, the
     * currency and, for trade type "04" only, two length-prefixed text amounts.
     */
    private ResponseFrame buildEmvStartPacket(PosTransport posTransport, QPOSService.EmvOption emvOp, String tradeType, String terminalTime, String tradeAmount, String currencyCode, String cashbackAmount) {
        PosLog.logInfo("EMVStart>> tradeAmount: " + tradeAmount);
        // 18 bytes cover the option byte, the type byte, 8 time bytes (a 14-digit time plus FF)
        // and 8 bytes of amount and currency. For "04" the total grows by the two texts plus four
        // length and terminator bytes, so amount "100" with cashback "50" gives 27.
        int byteLen = 18;
        if ("04".equals(tradeType)) {
            byteLen = 19 + tradeAmount.length() + 1 + cashbackAmount.length() + 2;
        }
        PosLog.logInfo(byteLen + "-------------------------------------byteLen");
        byte[] paras = new byte[byteLen]; //startflag + trade type + transaction date+ amount + currency code
        int index = 0;
        // Only START and START_WITH_FORCE_ONLINE write this byte. Any other option leaves index at
        // 0, so every later field moves one byte earlier and the last byte stays zero.
        if (emvOp == QPOSService.EmvOption.START) {
            paras[index++] = 0x00;
        } else if (emvOp == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
            paras[index++] = 0x01;
        }
        paras[index++] = PosUtils.hexToBytes(tradeType)[0];

        // Copies as many bytes as the time yields, so a time that is not 14 hex digits overruns or
        // underfills the 18-byte layout.
        byte[] timearr = PosUtils.hexToBytes(terminalTime + "FF");
        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index = index + timearr.length;

        String str;
        // For currency 704 the amount takes 12 hex digits (6 bytes), and the currency below takes
        // 2 bytes. Every other currency uses 4 amount bytes and 4 currency bytes. Both layouts
        // total 8 bytes.
        if (currencyCode.equals("0704")
                || currencyCode.equals("704"))
            str = "FFFFFFFFFFFF";
        else
            str = "FFFFFFFF";

        int len = 0;
        if (tradeAmount == null || "".equals(tradeAmount)) {
        } else {
            len = tradeAmount.length();
        }
        // The amount is left-padded with F; for example, "100" with another currency gives FF FF
        // F1 00, and with 704 gives FF FF FF FF F1 00.
        timearr = PosUtils.hexToBytes(str.substring(0, str.length() - len) + tradeAmount);
        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index = index + timearr.length;

        // The currency is prefixed with "0000" except for 704. For example, "840" is sent as 00 00
        // 08 40, and "704" as 07 04.
        if (currencyCode.equals("0704")
                || currencyCode.equals("704"))
            str = "";
        else
            str = "0000";
        String s = currencyCode;

        if (currencyCode.length() == 3) {
            s = "0" + currencyCode;
        }
        timearr = PosUtils.hexToBytes(str + s);
        System.arraycopy(timearr, 0, paras, index, timearr.length);
        index = index + timearr.length;

        // Each amount is sent as text: a length byte counting the trailing zero, the characters,
        // then a 0x00. For example, "100" becomes 04 31 30 30 00.
        if ("04".equals(tradeType)) {
            paras[index++] = (byte) (tradeAmount.length() + 1);
            System.arraycopy(tradeAmount.getBytes(), 0, paras, index, tradeAmount.length());
            index = index + tradeAmount.length();
            paras[index++] = 0x0;

            paras[index++] = (byte) (cashbackAmount.length() + 1);
            System.arraycopy(cashbackAmount.getBytes(), 0, paras, index, cashbackAmount.length());
            index = index + cashbackAmount.length();
            paras[index++] = 0x0;
        }

        PosLog.logInfo("EMVStart>> str: " + PosUtils.bytesToHex(paras));

        // The third constructor argument matches the 60 used to wait for the reply, as in the
        // other senders.
        CommandPacket packet = new CommandPacket(22, 48, 60, paras);
        posTransport.sendCommand(packet);
        return posTransport.receiveCommandResult(60);

    }

    private ResponseFrame sendEmvStartOption(PosTransport posTransport) {
        byte[] paras = new byte[1];
        if (posService.getEmvOption() == QPOSService.EmvOption.START) {
            paras[0] = 0x00;
        } else if (posService.getEmvOption() == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
            paras[0] = 0x01;
        }
        CommandPacket packet = new CommandPacket(22, 48, 60, paras);
        posTransport.sendCommand(packet);
        return posTransport.receiveCommandResult(60);
    }

    /**
     * Sends a hex parameter string to the device and returns its reply, waiting with timeout 30.
     * This is used for the issuer data and for the skipped-online payload.
     */
    private ResponseFrame sendEmvCommand(PosTransport posTransport, String paras) {
        CommandPacket packet = new CommandPacket(22, 64, 30, PosUtils.hexToBytes(paras));
        posTransport.sendCommand(packet);
        return posTransport.receiveCommandResult(30);
    }

    /**
     * Returns the reply body as hex, or an empty string when checkResponse rejects the reply. The
     * kernel path relies on that empty value to report TIMEOUT.
     */
    private String sendAndCheckCommand(PosTransport posTransport, String paras) {
        CommandPacket packet = new CommandPacket(22, 48, 10, PosUtils.hexToBytes(paras));
        posTransport.sendCommand(packet);
        ResponseFrame responseFormat = posTransport.receiveCommandResult(10);
        if (!posService.checkResponse(responseFormat)) {
            return "";
        }
        return PosUtils.bytesToHex(responseFormat.slice(0, responseFormat.length()));
    }

    /**
     * The index is sent as a single byte, so only values 0 to 255 survive the cast.
     */
    private ResponseFrame sendAppSelection(PosTransport posTransport, int index) {
        byte[] byteArr = {(byte) index};
        CommandPacket packet = new CommandPacket(22, 49, 60, byteArr);
        posTransport.sendCommand(packet);
        return posTransport.receiveCommandResult(60);
    }

    /**
     * Sends the PIN to the device as ASCII digits. A null or empty PIN gives length 0 and no digit
     * bytes, as used for mode "FF".
     */
    private ResponseFrame sendPinBlock(PosTransport posTransport, String pinMode, String pin) {
        byte[] pinArrs = new byte[]{};
        int pinLen = 0;
        if (!"".equals(pin) && pin != null) {
            pinArrs = pin.getBytes();
            pinLen = pinArrs.length;
        }
        byte[] pin_key = PosUtils.hexToBytes((PosUtils.bytesToHex(pinArrs) + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").substring(0, 32));
        CipherUtil.encrypt(pin_key, pin_key);
        // The parameter is the mode, the PIN length bytes, then the digits as hex. For example,
        // mode "01" with "1234" ends in 31323334.
        String str = pinMode + PosUtils.bytesToHex(PosUtils.intToShortHexBytes(pinLen)) + PosUtils.bytesToHex(pinArrs);
        CommandPacket packet = new CommandPacket(22, 50, 60, PosUtils.hexToBytes(str));
        posTransport.sendCommand(packet);
        return posTransport.receiveCommandResult(60);
    }

    private ResponseFrame sendInitSession(PosTransport posTransport, String tradeAmount, String terminalTime) {
        String str = "FFFFFFFF";
        int len = tradeAmount.length();
        str = terminalTime + "FF" + str.substring(0, str.length() - len) + tradeAmount;
        PosLog.logDebug("EMVInitSession=================arg : " + str);
        byte[] paras = PosUtils.hexToBytes(str);
        CommandPacket packet = new CommandPacket(0x16, 0x00, 10, paras);
        posTransport.sendCommand(packet);
        return posTransport.receiveCommandResult(10);
    }

    private ResponseFrame sendTradeType(PosTransport posTransport, String tradeType) {
        PosLog.logDebug("tradeType : " + tradeType);
        byte[] paras = PosUtils.hexToBytes(tradeType);
        CommandPacket packet = new CommandPacket(0x16, 0x10, 10, paras);
        posTransport.sendCommand(packet);
        return posTransport.receiveCommandResult(10);

    }


    /**
     * @param FunType:        功能类型
     * @param terminalTime:   当地收单终端时间
     * @param transRandomNum: 交易随机数
     */

    protected void startCardReadTransaction(PosTransport posTransport, String FunType, String terminalTime, String transRandomNum) {
        // A transType of "05" is always used. The command carries FunType, transType, the
        // character length of the time string, the time plus FF and the random-number text as
        // bytes. The reply decides whether the kernel reads the card (code 73 or console mode) or
        // the device does.
        posService.onRequestWaitingUser();
        String transType = "05";
        terminalTime = terminalTime + "FF";
        // The length counts hex characters, not bytes. A 14-digit time plus "FF" has 16
        // characters, so the length value is 16.
        String lenString = PosUtils.bytesToHex(PosUtils.intToShortHexBytes(terminalTime.length()));
        byte[] r = transRandomNum.getBytes();

        byte[] paras = PosUtils.hexToBytes(FunType + transType + lenString + terminalTime + PosUtils.bytesToHex(r));
        CommandPacket packet = new CommandPacket(22, 176, 30, paras);
        posTransport.sendCommand(packet);
        ResponseFrame responseFormat = posTransport.receiveCommandResult(30);
        if (!posService.checkResponse(responseFormat)) {
            return;
        }
        // Kernel card read. Negative init results return silently. The status loop is started so
        // that the kernel's card requests during java_get_icc_card_no are served.
        if (responseFormat.getCmdCode() == 73 || posService.isConsoleMode()) {
            posService.onRequestDisplay(QPOSService.Display.PLEASE_WAIT);
            A01Kernel a01kernel = A01Kernel.getInstance();
            int ret = a01kernel.java_initializeEMVFile();
            if (ret < 0) {
                return;
            }

            ret = a01kernel.java_initializeEMVOper();
            if (ret < 0) {
                return;
            }
            a01kernel.java_initEMVSession();

            /* do for set time */
            byte[] adTime = PosUtils.hexToBytes(terminalTime);
            a01kernel.java_set_trans_datatime(adTime, adTime.length);

            emvRunning = true;
            EmvStatusLoop statusLoop = new EmvStatusLoop();
            new Thread(statusLoop).start();
            a01kernel.java_a01kernel_init();

            // The card is powered off directly on this thread before the kernel is released and
            // the status loop stopped.
            byte[] cardNoData = a01kernel.java_get_icc_card_no(5, PosUtils.hexToBytes(FunType)[0]);
            powerOffIcc("");

            a01kernel.java_a01kernel_release();
            emvRunning = false;
            // FunType "01" delivers the bytes as a card-number string, "02" delivers nothing on
            // this path, and any other FunType sends the hex as batch data.
            if (FunType.equals("01")) {
                String cardNoStr = new String(cardNoData);
                posService.onGetCardNoResult(cardNoStr);
            } else if (!FunType.equals("02")) {
                String str = PosUtils.bytesToHex(cardNoData);
                posService.onRequestBatchData(str);
            }
            return;
        }

        // An empty first reply is followed by a second command, whose reply (timeout 30) replaces
        // it.
        if (responseFormat.length() == 0) {
            posService.onRequestDisplay(QPOSService.Display.PLEASE_WAIT);
            CommandPacket packet2 = new CommandPacket(0x22, 0x00, 0, 30);
            posTransport.sendCommand(packet2);
            responseFormat = posTransport.receiveCommandResult(30);
            if (!posService.checkResponse(responseFormat)) {
                return;
            }
        }
        // The same app-selection wait as the EMV path. It repeats as long as the device keeps
        // answering with code 2.
        while (responseFormat.getCmdCode() == 2) {
            PosLog.logDebug("select emv app");

            ArrayList<String> appList = new ArrayList<String>();
            int allLen = responseFormat.length();
            PosLog.logDebug("alllen = " + allLen);
            int index = 0;
            int appCount = responseFormat.getByte(index++);
            PosLog.logDebug("appCount = " + appCount);
            for (int i = 0; i < appCount; i++) {
                index += 2;
                int appLen = responseFormat.getByte(index++);
                String app = new String(responseFormat.slice(index, appLen));
                index = index + appLen;
                appList.add(i, app);
            }

            setTradeState(EmvTradeState.WAITING);
            posService.onRequestSelectEmvApp(appList);
            while (getTradeState() == EmvTradeState.WAITING) {
                try {
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            PosLog.logDebug("select emv app getEmvTradeState()= " + getTradeState());
            setTradeState(EmvTradeState.WAITING);
            if (!posService.isTradeActive()) {
                return;
            }
            responseFormat = sendAppSelection(posTransport, posService.getSelectedAppIndex());
            if (!posService.checkResponse(responseFormat)) {
                return;
            }
        }

        if (FunType.equals("01")) {

            byte[] bs = responseFormat.slice(0, responseFormat.length());
            String cardNoStr = new String(bs);
            PosLog.logDebug("cardNoStr : " + cardNoStr);
            posService.onGetCardNoResult(cardNoStr);
        } else if (FunType.equals("02")) {
            PosLog.logDebug("ss: " + PosUtils.bytesToHex(responseFormat.slice(0, responseFormat.length())));
            int index = 0;

            int serviceCodeLen = responseFormat.getByte(index++);
            byte[] bs = responseFormat.slice(index, serviceCodeLen);
            String ServiceCode = new String(bs);
            index = index + serviceCodeLen;

            byte[] r1 = new byte[1];
            r1[0] = responseFormat.getByte(index++);
            int trackblockLen = PosUtils.bytesToInt(r1);
            // The slice starts one byte back so that the length byte is included. A length of 8
            // gives 9 bytes, that is, 18 hex characters beginning "08".
            String trackblock = PosUtils.bytesToHex(responseFormat.slice(index - 1, trackblockLen + 1));
            index = index + trackblockLen;

            Hashtable<String, String> resultTable = new Hashtable<String, String>();
            resultTable.put("serviceCode", ServiceCode);
            resultTable.put("trackblock", trackblock);
            posService.onReturniccCashBack(resultTable);
        } else {
            String str = PosUtils.bytesToHex(responseFormat.slice(0, responseFormat.length()));
            posService.onRequestBatchData(str);
        }


    }

    /**
     * Public entry for parsing card data; it never touches posId, and it reuses whatever value is
     * already stored.
     */
    protected Hashtable<String, String> parseTlvData(String s) {
        return parseTlvResult(false, s);
    }

    /**
     * Parses card-data hex according to packetType from the last parseEmvResult. When flag is
     * true, it also refreshes posId from the trailing bytes.
     */
    private Hashtable<String, String> parseTlvResult(boolean flag, String s) {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();
        // Types 0, 16 and 38 return the input unchanged under "tlv". Types 32, 17 and 23 go to the
        // PosUtils parsers. Every other type uses the field-by-field layout below.
        if (packetType == 0 || packetType == 16 || packetType == 38) {
            hashtable.put("tlv", s);
        } else if (packetType == 32) {
            hashtable = PosUtils.parseCardDataV2(s);
        } else if (packetType == 17) {
            hashtable = PosUtils.parseCardDataV3(s);
        } else if (packetType == 23) {
            hashtable = PosUtils.parseCardDataV1(s);
        } else {
            // The layout starts with a two-byte iccdata length and that many bytes. If nothing
            // follows, only "iccdata" is returned.
            byte[] uc = PosUtils.hexToBytes(s);
            int countLen = uc.length;
            int index = 0;
            int iccdataLen = PosUtils.bytesToInt(new byte[]{uc[index++], uc[index++]});
            byte[] iccdataarrs = new byte[iccdataLen];
            System.arraycopy(uc, index, iccdataarrs, 0, iccdataLen);
            String iccdata = PosUtils.bytesToHex(iccdataarrs);
            index = index + iccdataLen;

            if (index >= countLen) {
                hashtable.put("iccdata", iccdata);
                return hashtable;
            }

            // two bytes follow the icc data before the track fields
            index += 2;
            // From here on, each field is a one-byte length followed by data. The length is read
            // as a signed byte, so lengths above 127 do not parse. Track, PIN and KSN fields
            // become hex; formatID, maskedPAN, service code and name become text.
            int encTrack1Len = uc[index++];
            byte[] arrs = new byte[encTrack1Len];
            System.arraycopy(uc, index, arrs, 0, encTrack1Len);
            String encTrack1 = PosUtils.bytesToHex(arrs);
            index = index + encTrack1Len;

            int encTrack2Len = uc[index++];
            arrs = new byte[encTrack2Len];
            System.arraycopy(uc, index, arrs, 0, encTrack2Len);
            String encTrack2 = PosUtils.bytesToHex(arrs);
            index = index + encTrack2Len;

            int encTrack3Len = uc[index++];
            arrs = new byte[encTrack3Len];
            System.arraycopy(uc, index, arrs, 0, encTrack3Len);
            String encTrack3 = PosUtils.bytesToHex(arrs);
            index = index + encTrack3Len;

            int formatIDLen = uc[index++];
            arrs = new byte[formatIDLen];
            System.arraycopy(uc, index, arrs, 0, formatIDLen);
            String formatID = new String(arrs);
            index = index + formatIDLen;

            int maskedPANLen = uc[index++];
            arrs = new byte[maskedPANLen];
            System.arraycopy(uc, index, arrs, 0, maskedPANLen);
            String maskedPAN = new String(arrs);
            index = index + maskedPANLen;

            int expiryDateLen = uc[index++];
            arrs = new byte[expiryDateLen];
            System.arraycopy(uc, index, arrs, 0, expiryDateLen);
            new String(arrs);
            index = index + expiryDateLen;

            int serviceCodeLen = uc[index++];
            arrs = new byte[serviceCodeLen];
            System.arraycopy(uc, index, arrs, 0, serviceCodeLen);
            String serviceCode = new String(arrs);
            index = index + serviceCodeLen;

            int cardHolderNameLen = uc[index++];
            arrs = new byte[cardHolderNameLen];
            System.arraycopy(uc, index, arrs, 0, cardHolderNameLen);
            String cardholderName = new String(arrs);
            index = index + cardHolderNameLen;

            int pinBlockLen = uc[index++];
            arrs = new byte[pinBlockLen];
            System.arraycopy(uc, index, arrs, 0, pinBlockLen);
            String pinBlock = PosUtils.bytesToHex(arrs);
            index = index + pinBlockLen;

            int trackksnLen = uc[index++];
            arrs = new byte[trackksnLen];
            System.arraycopy(uc, index, arrs, 0, trackksnLen);
            String trackksn = PosUtils.bytesToHex(arrs);
            index = index + trackksnLen;

            int pinKsnLen = uc[index++];
            arrs = new byte[pinKsnLen];
            System.arraycopy(uc, index, arrs, 0, pinKsnLen);
            String pinKsn = PosUtils.bytesToHex(arrs);
            index = index + pinKsnLen;

            // The following fields are optional: each is read only while bytes remain, and
            // otherwise stays an empty string.
            String trackRandomNumber = "";
            String pinRandomNumber = "";
            if (index < countLen) {
                int trackRandomNumberLen = uc[index++];
                arrs = new byte[trackRandomNumberLen];
                System.arraycopy(uc, index, arrs, 0, trackRandomNumberLen);
                trackRandomNumber = PosUtils.bytesToHex(arrs);
                index = index + trackRandomNumberLen;
            }

            if (index < countLen) {
                int pinRandomNumberLen = uc[index++];
                arrs = new byte[pinRandomNumberLen];
                System.arraycopy(uc, index, arrs, 0, pinRandomNumberLen);
                pinRandomNumber = PosUtils.bytesToHex(arrs);
                index = index + pinRandomNumberLen;
            }

            String psamNo = "";
            if (index < countLen) {
                int psamNoLen = uc[index++];
                arrs = new byte[psamNoLen];
                System.arraycopy(uc, index, arrs, 0, psamNoLen);
                psamNo = new String(arrs);
                index = index + psamNoLen;
            }
            String track1Length = "";
            String track2Length = "";
            String track3Length = "";
            // The three track lengths are single bytes, stored as decimal strings; for example,
            // 0x25 becomes "37".
            if (index < countLen) {
                int t1Len = uc[index++];
                int t2Len = uc[index++];
                int t3Len = uc[index++];
                track1Length = t1Len + "";
                track2Length = t2Len + "";
                track3Length = t3Len + "";
            }

            String encPAN = "";
            if (index < countLen) {
                int encPANLen = uc[index++];
                arrs = new byte[encPANLen];
                System.arraycopy(uc, index, arrs, 0, encPANLen);
                encPAN = PosUtils.bytesToHex(arrs);
                index = index + encPANLen;
            }

            String cardSquNo = "";
            String iccCardAppexpiryDate = "";

            if (index < countLen) {
                int cardSquNoLen = uc[index++];
                byte[] cardSquNoArrs = new byte[cardSquNoLen];
                System.arraycopy(uc, index, cardSquNoArrs, 0, cardSquNoLen);
                cardSquNo = PosUtils.bytesToHex(cardSquNoArrs);
                index = index + cardSquNoLen;
            }

            if (index < countLen) {
                int iccCardAppexpiryDateLen = uc[index++];
                byte[] iccCardAppexpiryDateArrs = new byte[iccCardAppexpiryDateLen];
                System.arraycopy(uc, index, iccCardAppexpiryDateArrs, 0, iccCardAppexpiryDateLen);
                iccCardAppexpiryDate = PosUtils.bytesToHex(iccCardAppexpiryDateArrs);
                index = index + iccCardAppexpiryDateLen;
            }

            // With flag true, every remaining byte goes to queryCardData, and posId is taken from
            // its "posID" entry. With no bytes left, posId is cleared.
            if (flag) {
                if (index >= countLen) {
                    posId = "";
                } else {
                    int obuflen = countLen - index;
                    byte[] obuf = new byte[obuflen];
                    System.arraycopy(uc, index, obuf, 0, obuflen);
                    index = index + obuflen;
                    Hashtable<String, String> resHash = PosUtils.queryCardData(packetType, obuf);
                    posId = resHash.get("posID");
                }
            }
            // With flag false, this puts whatever posId the last flag-true call left behind.
            hashtable.put("posID", posId);
            String expiryDate;
            // A value of at least 12 hex characters yields its characters 6 to 11 as expiryDate.
            // Shorter values are used whole; for example, "112233445566" gives "445566".
            if (iccCardAppexpiryDate != null && !"".equals(iccCardAppexpiryDate)
                    && iccCardAppexpiryDate.length() >= 12) {
                expiryDate = iccCardAppexpiryDate.substring(6, 12);
            } else {
                expiryDate = iccCardAppexpiryDate;
            }
            // Only tracks 2 and 3 are joined here; track 1 is reported separately.
            String encTracks = encTrack2 + encTrack3;
            hashtable.put("formatID", formatID);
            hashtable.put("maskedPAN", maskedPAN);
            hashtable.put("expiryDate", expiryDate);
            hashtable.put("cardholderName", cardholderName);
            hashtable.put("serviceCode", serviceCode);
            hashtable.put("track1Length", track1Length.trim());
            hashtable.put("track2Length", track2Length.trim());
            hashtable.put("track3Length", track3Length.trim());
            hashtable.put("encTracks", encTracks.trim());
            hashtable.put("encTrack1", encTrack1);
            hashtable.put("encTrack2", encTrack2);
            hashtable.put("encTrack3", encTrack3);
            hashtable.put("pinBlock", pinBlock);
            hashtable.put("trackRandomNumber", trackRandomNumber);
            hashtable.put("pinRandomNumber", pinRandomNumber);
            hashtable.put("psamNo", psamNo);
            hashtable.put("encPAN", encPAN);
            hashtable.put("iccdata", iccdata);
            hashtable.put("cardSquNo", cardSquNo);
            hashtable.put("iccCardAppexpiryDate", iccCardAppexpiryDate);
            hashtable.put("trackksn", trackksn);
            hashtable.put("pinKsn", pinKsn);
        }

        return hashtable;
    }

    /**
     * True whenever the last parse or handler left a non-empty script result.
     */
    protected boolean isIssScriptRes() {
        PosLog.logDebug("issScriptRes: " + issuerScriptResult);
        if (issuerScriptResult == null || "".equals(issuerScriptResult)) {
            return false;
        }
        return true;
    }

    /**
     * Sends an APDU given as hex and returns the card's reply as hex. A missing card reply, a
     * failed response or a zero status byte all give an empty string.
     */
    protected String iccTransmit(String paras) {
        // Console mode with a card inserted exchanges the APDU directly with the console reader,
        // with no device command.
        if (posService.isConsoleMode() && posService.console.protocol.isCardPresent()) {
            int[] cardApdu = posService.console.protocol.sendApdu(PosUtils.toUnsignedIntArray(PosUtils.hexToBytes(paras)));
            if (cardApdu == null || cardApdu.length == 0) {
                return "";
            } else {
                byte[] s = PosUtils.intsToBytes(cardApdu);
                return PosUtils.bytesToHex(s);
            }
        } else {
            // Device mode sends the APDU in a command and waits with timeout 5.
            CommandPacket packet = new CommandPacket(22, 112, 5, PosUtils.hexToBytes(paras));
            posService.posTransport.sendCommand(packet);

            ResponseFrame responseFormat = posService.posTransport.receiveCommandResult(5);
            if (!posService.checkResponse(responseFormat)) {
                return "";
            }

            PosLog.logTagError("icc_transmit read: " + PosUtils.bytesToHex(responseFormat.slice(0, responseFormat.length())));
            int index = 0;
            // Byte 0 is a status; zero means no reply. Bytes 1 and 2 are the reply lengths, and
            // the reply data starts at byte 3.
            int re = PosUtils.bytesToInt((new byte[]{responseFormat.getByte(index++)}));
            if (re == 0x00) {
                return "";
            }
            int apduLen = PosUtils.bytesToInt((new byte[]{responseFormat.getByte(index++)}));
            int apduMaskLen = PosUtils.bytesToInt((new byte[]{responseFormat.getByte(index++)}));
            // Statuses 0x11 and 0x12 extend the second length by 255. For example, 0x12 with a
            // length byte of 0x10 returns 271 bytes. 0x11 also extends the first length, which is
            // not used afterwards.
            if (re == 0x11) {
                apduLen += 0xFF;
                apduMaskLen += 0xFF;
            } else if (re == 0x12) {
                apduMaskLen += 0xFF;
            }
            return PosUtils.bytesToHex(responseFormat.slice(index, apduMaskLen));
        }
    }

    /**
     * Reads a tag from the kernel's data and returns it as hex.
     */
    protected String getEmvTag(byte[] aData) {
        A01Kernel a01kernel = A01Kernel.getInstance();
        byte[] ret = a01kernel.java_get_tag(aData);
        return PosUtils.bytesToHex(ret);

    }

    /**
     * Returns the fixed marker on success and an empty string when the device response fails. The
     * console path always succeeds after resetting the reader.
     */
    protected String powerOffIcc(String paras) {
        if (posService.isConsoleMode() && posService.console.protocol.isCardPresent()) {
            posService.console.protocol.resetCardReader();
            return "1122";
        } else {
            CommandPacket packet = new CommandPacket(22, 128, 10, PosUtils.hexToBytes(paras));
            posService.posTransport.sendCommand(packet);
            ResponseFrame responseFormat = posService.posTransport.receiveCommandResult(10);
            if (!posService.checkResponse(responseFormat)) {
                return "";
            }
            return "1122";
        }
    }

    /**
     * Returns the card ATR as hex. In console mode this comes from the reader; otherwise the
     * device reply holds a status byte, 10 skipped bytes, a slot byte, an ATR length byte and the
     * ATR.
     */
    protected String getIccAtr(String paras) {
        if (posService.isConsoleMode() && posService.console.protocol.isCardPresent()) {
            int[] cardATR = posService.console.protocol.resetCard();
            // An empty reset result is retried once before giving up with an empty string.
            if (cardATR.length == 0) {
                PosLog.logTagError("reset fail ");
                cardATR = posService.console.protocol.resetCard();
            }
            if (cardATR.length == 0) {
                return "";
            } else {
                byte[] s = PosUtils.intsToBytes(cardATR);
                return PosUtils.bytesToHex(s);
            }
        } else {
            CommandPacket packet = new CommandPacket(22, 96, 10, PosUtils.hexToBytes(paras));
            posService.posTransport.sendCommand(packet);
            ResponseFrame responseFormat = posService.posTransport.receiveCommandResult(10);
            if (!posService.checkResponse(responseFormat)) {
                return "";
            }
            int index = 0;
            int re = responseFormat.getByte(index++);
            // A zero status byte means no card answered, so no ATR is read.
            if (re == 0x00) {
                return "";
            }
            String sn = PosUtils.bytesToHex(responseFormat.slice(index, 10));
            index = index + 10;
            int slot = responseFormat.getByte(index++);
            int atrMaskLen = responseFormat.getByte(index++);
            return PosUtils.bytesToHex(responseFormat.slice(index, atrMaskLen));
        }
    }

    /**
     * Returns the kernel-built online packet in console mode. Otherwise the device's whole reply
     * is returned as hex, with an empty string on failure or an empty reply.
     */
    protected String encryptEmvOnlineData(String paras) {
        if (posService.isConsoleMode() && posService.console.protocol.isCardPresent()) {
            PosLog.logTagError("emv_online_data_encrypt: " + paras);
            A01Kernel a01kernel = A01Kernel.getInstance();
            byte[] arrs = a01kernel.java_get_packet_emv_online_data(PosUtils.hexToBytes(paras));
            return PosUtils.bytesToHex(arrs);
        } else {
            CommandPacket packet = new CommandPacket(22, 51, 10, PosUtils.hexToBytes(paras));
            posService.posTransport.sendCommand(packet);
            ResponseFrame responseFormat = posService.posTransport.receiveCommandResult(10);
            if (!posService.checkResponse(responseFormat)) {
                return "";
            }
            if (responseFormat.length() == 0) {
                return "";
            }
            return PosUtils.bytesToHex(responseFormat.slice(0, responseFormat.length()));
        }
    }

    /**
     * Asks the device for the PIN result with timeout 30. A failed response and replies 0xFF or
     * 0xEE give -3, a 0xFE reply gives -2, and any other first byte is returned as the PIN length.
     */
    protected int readEmvPinResult(String paras) {
        CommandPacket packet = new CommandPacket(16, 114, 30, PosUtils.hexToBytes(paras));
        posService.posTransport.sendCommand(packet);
        ResponseFrame responseFormat = posService.posTransport.receiveCommandResult(30);
        if (!posService.checkResponse(responseFormat)) {
            return -3;
        }

        int r = PosUtils.bytesToInt(responseFormat.slice(0, 1));
        // For 0xFF or 0xEE, the kernel also receives that byte twice as its PIN value before -3 is
        // returned.
        if (r == 0xFF
                || r == 0xEE) {
            byte[] ob = new byte[2];
            ob[0] = (byte) r;
            ob[1] = ob[0];
            A01Kernel a01kernel = A01Kernel.getInstance();
            a01kernel.java_set_emv_pin(ob, 2);
            return -3;
        } else if (r == 0xFE) {
            return -2;
        }
        return r;
    }

    /**
     * Prompts the app for a PIN and blocks until SET or CANCEL arrives. CANCEL or an inactive
     * trade gives -3, SET with no PIN gives -2, "EMPTYPIN" gives 0, and any other PIN gives its
     * length.
     */
    protected int requestPinEntry() {
        tradeState = EmvTradeState.WAITING;
        posService.onRequestSetPin();
        while (tradeState == EmvTradeState.WAITING) {
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        int ret = -3;
        String emvPin = posService.getInputPin();
        // CANCEL leaves ret at -3.
        if (tradeState == EmvTradeState.CANCEL) {

        } else if (tradeState == EmvTradeState.SET) {
            if (emvPin != null && !"".equals(emvPin)) {
                if ("EMPTYPIN".equals(emvPin)) {
                    ret = 0;
                } else {
                    ret = emvPin.length();
                }
            } else {
                ret = -2;
            }
        }

        // The state is reset before the active check, so a later wait does not start already
        // released.
        tradeState = EmvTradeState.WAITING;
        if (!posService.isTradeActive()) {
            ret = -3;
        } else {
            posService.onRequestDisplay(QPOSService.Display.PIN_OK);
            posService.onRequestDisplay(QPOSService.Display.PROCESSING);
        }

        return ret;
    }

    /**
     * Shared by all instances and not final, so changing it alters every wait loop that sleeps on
     * it. goOnlineAndCheck uses a fixed 10 ms instead.
     */
    protected static int pollIntervalMs = 30;


    /**
     * Serves the kernel's numbered requests. Each round reads java_get_emv_status, calls the
     * matching helper with the kernel's temp buffer, and writes the answer back. It ends when
     * emvRunning is false or when any exception stops it.
     */
    private class EmvStatusLoop implements Runnable {
        @Override
        public void run() {
            try {
                A01Kernel a01kernel = A01Kernel.getInstance();
                while (emvRunning) {
                    int status = a01kernel.java_get_emv_status();

                    // Status 0 means no pending request. Values not listed fall to default and are
                    // ignored.
                    switch (status) {
                        case 0x00:
                            break;
                        case 1: {   //power on
                            // Every request follows the same handshake. The status is cleared
                            // first, so the same request is not served twice while the helper
                            // runs. The temp buffer is filled with the answer before
                            // emvCodeThirteen is set to mark completion.
                            a01kernel.java_set_emv_status(0);
                            byte[] r = iccCardPowerOn(a01kernel.java_get_jni_temp_buf(), a01kernel.java_get_jni_temp_buf_len());
                            PosLog.logTagError("[doEmvApp] power on: " + PosUtils.bytesToHex(r));
                            a01kernel.java_set_jni_temp_buf(r, r.length);
                            a01kernel.java_set_emv_status(emvCodeThirteen);
                            break;
                        }
                        case 2: {   //power off
                            a01kernel.java_set_emv_status(0);
                            byte[] r = iccCardPowerOff(a01kernel.java_get_jni_temp_buf(), a01kernel.java_get_jni_temp_buf_len());
                            a01kernel.java_set_jni_temp_buf(r, r.length);
                            a01kernel.java_set_emv_status(emvCodeThirteen);
                            break;
                        }
                        case 3: {   //transmit
                            a01kernel.java_set_emv_status(0);
                            byte[] r = iccDataTransmit(a01kernel.java_get_jni_temp_buf(), a01kernel.java_get_jni_temp_buf_len());
                            PosLog.logTagError("[doEmvApp] icc_transmit: " + PosUtils.bytesToHex(r));
                            a01kernel.java_set_jni_temp_buf(r, r.length);
                            a01kernel.java_set_emv_status(emvCodeThirteen);
                            break;
                        }
                        // The three request values are the first three bytes of the temp buffer.
                        // The buffer is rewritten only for a negative result, with an empty array
                        // and the code as its length. A zero or positive length is already in the
                        // kernel through java_set_emv_pin.
                        case 4: {   //get emv pin
                            a01kernel.java_set_emv_status(0);
                            byte[] arr = a01kernel.java_get_jni_temp_buf();
                            int ret = getEmvPin(arr[0], arr[1], arr[2]);
                            PosLog.logTagError("[doEmvApp] get_emv_pin: " + ret);
                            if (ret < 0) {
                                a01kernel.java_set_jni_temp_buf(new byte[0], ret);
                            }
                            a01kernel.java_set_emv_status(emvCodeThirteen);
                            break;
                        }

                        // The result of this status and of the next ones is sent as an empty array
                        // whose length argument carries the return value.
                        case 5: {   //app sel
                            a01kernel.java_set_emv_status(0);
                            int ret = selectEmvAppResult(a01kernel.java_get_jni_temp_buf(), a01kernel.java_get_jni_temp_buf_len(), 30);
                            PosLog.logTagError("[doEmvApp] __get_select_emv_app_result: " + ret);
                            a01kernel.java_set_jni_temp_buf(new byte[0], ret);
                            a01kernel.java_set_emv_status(emvCodeThirteen);
                            break;
                        }
                        case 6: {   //get card no result
                            a01kernel.java_set_emv_status(0);
                            int ret = handleCardNoResult(a01kernel.java_get_jni_temp_buf(), a01kernel.java_get_jni_temp_buf_len());
                            PosLog.logTagError("[doEmvApp] __get_select_emv_app_result: " + ret);
                            a01kernel.java_set_jni_temp_buf(new byte[0], ret);
                            a01kernel.java_set_emv_status(emvCodeThirteen);
                            break;
                        }

                        case 7: {   //save emv info
                            a01kernel.java_set_emv_status(0);
                            int ret = saveEmvWater(a01kernel.java_get_jni_temp_buf(), a01kernel.java_get_jni_temp_buf_len());
                            PosLog.logTagError("[doEmvApp] __save_emv_water: " + ret);
                            a01kernel.java_set_jni_temp_buf(new byte[0], ret);
                            a01kernel.java_set_emv_status(emvCodeThirteen);
                            break;
                        }
                        case 8: {   //go online
                            a01kernel.java_set_emv_status(0);
                            byte[] r = processGoOnline(a01kernel.java_get_jni_temp_buf(), a01kernel.java_get_jni_temp_buf_len());
                            PosLog.logTagError("[doEmvApp] __go_online: " + PosUtils.bytesToHex(r));
                            a01kernel.java_set_jni_temp_buf(r, r.length);
                            a01kernel.java_set_emv_status(emvCodeThirteen);
                            break;
                        }

                        case 9: {   //go online result
                            a01kernel.java_set_emv_status(0);
                            byte[] r = processGoOnlineResult(a01kernel.java_get_jni_temp_buf(), a01kernel.java_get_jni_temp_buf_len());
                            PosLog.logTagError("[doEmvApp] __go_online_result: " + PosUtils.bytesToHex(r));
                            a01kernel.java_set_jni_temp_buf(r, r.length);
                            a01kernel.java_set_emv_status(emvCodeThirteen);
                            break;
                        }
                        // The first byte of the buffer is the exception type, and the rest is
                        // passed on. An empty buffer makes resp[0] throw, which ends the loop.
                        case 10: {   //__emv_icc_exception
                            a01kernel.java_set_emv_status(0);
                            byte[] resp = a01kernel.java_get_jni_temp_buf();

                            int len = resp.length;
                            int type = resp[0];
                            byte[] buff = new byte[len - 1];
                            System.arraycopy(resp, 1, buff, 0, len - 1);
                            int ret = emvIccException(type, buff, len - 1);
                            PosLog.logTagError("[doEmvApp] __emv_icc_exception: " + ret);
                            a01kernel.java_set_jni_temp_buf(new byte[0], ret);
                            a01kernel.java_set_emv_status(emvCodeThirteen);
                            break;
                        }

                        // Only the first buffer byte, read as a signed byte, is used as the result
                        // code.
                        case 11: {   //host make no data packet
                            a01kernel.java_set_emv_status(0);
                            int ret = hostMakeNoDataPacket(a01kernel.java_get_jni_temp_buf()[0]);
                            PosLog.logTagError("[doEmvApp] __host_make_nodata_packet: " + ret);
                            a01kernel.java_set_jni_temp_buf(new byte[0], ret);
                            a01kernel.java_set_emv_status(emvCodeThirteen);
                            break;
                        }

                        case 12: {   //emv online data encrypt
                            a01kernel.java_set_emv_status(0);
                            byte[] r = encryptEmvOnlineDataBytes(a01kernel.java_get_jni_temp_buf(), a01kernel.java_get_jni_temp_buf_len());
                            PosLog.logTagError("[doEmvApp] __emv_online_data_encrypt: " + PosUtils.bytesToHex(r));
                            a01kernel.java_set_jni_temp_buf(r, r.length);
                            a01kernel.java_set_emv_status(emvCodeThirteen);
                            break;
                        }

                        default:
                            break;
                    }
                    // The 1 ms pause keeps the loop from spinning at full speed between requests.
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                }

                PosLog.logTagError("[doEmvApp] thread exit()");
            } catch (Exception e) {
                e.printStackTrace();
                PosLog.logDebug("Vpos: receivePacket Exception");
            }
        }
    }
}
