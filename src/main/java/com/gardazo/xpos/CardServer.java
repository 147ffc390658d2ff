/*
 * Drives a card reader over a serial link. Each command is an int array of byte values written one
 * at a time to outputStream. The reply is picked out of the shared FrameBuffer by matching its
 * sequence byte and command byte. sendCommand and transmitCommand stamp the next frame sequence
 * into entry 3, record it in uart.currentSequence, then poll findFrame until a frame arrives or
 * the seconds clock passes the limit. Public methods build frames, either from CmdTemplates or
 * from an 8-entry header, the payload and a two-entry trailer, and turn replies into booleans,
 * arrays or strings.
 */
package com.gardazo.xpos;

import android.os.Build;
import android.text.format.Time;

import java.io.IOException;
import java.io.OutputStream;

public class CardServer {
    final String TAG = "cardserver";
    int waitStartSecond;
    int startSecond;
    /**
     * Shared by both timers; each check calls setToNow and reads only the seconds field.
     */
    Time time = new Time();
    /**
     * Next sequence number. It grows without bound, but only its low 8 bits reach the wire, so 271
     * goes out as 0x0F.
     */
    int frameSequence = 16;
    /**
     * Low byte of the sequence used by the last verifySequence; readMsrData looks for its 0x52
     * frame with this value.
     */
    int savedSequence = 16;

    /**
     * Seconds the command loops wait for a reply; the test is strictly greater, so a seconds
     * difference of 6 is the first that times out.
     */
    private final int shortTimeout = 5;
    private final int retryCount = 2;
    /**
     * Counts sendAndReceive calls only.
     */
    int sendCount = 0;

    FrameBuffer uart;
    OutputStream outputStream;

    public CardServer(FrameBuffer serialPort, OutputStream out) {
        this.outputStream = out;
        this.uart = serialPort;
    }

    // reboot the card reader
    // return a String version info of the card reader
    public String cardControlInit(int[] ints, int data) {
        // writeRaw sends the reset without stamping a sequence or waiting for a reply; the 100 ms
        // pause separates it from the framed query that follows.
        writeRaw(CmdTemplates.readerReset);

        int[] info = new int[]{0x68, 0x68, 0x68, 0x00, 0x02, 0x00, 0x68, 0x58, 0x04, 0xFE, 0x11, 0x16};
        sleep(100);
        ints = sendCommand(info);
        DebugLog.logInfo("cardState.length:" + ints.length + "  ");

        StringBuilder strHEX = new StringBuilder();
        // Each reply entry becomes one char, so the result is the reply read as text; on timeout
        // it is three NUL chars.
        for (int i = 0; i < ints.length; i++) {
            strHEX.append(String.format("%c", ((char) ints[i])));
        }
        DebugLog.logDebugWithTag(TAG, "CardControlInit = " + strHEX.toString());
        return strHEX.toString();
    }

    // check whether is there card inside.
    // if @bigCard is true, check the big card, otherwise check the client card
    // return true if there is card inside
    public boolean checkCardState(boolean bigCard) {
        int[] cardDetected;
        if (bigCard) {
            cardDetected = sendCommand(CmdTemplates.bigCardCheck);
        } else {
            cardDetected = sendCommand(CmdTemplates.clientCardCheck);
        }
        // A timed-out command returns three zeros, which reads as no card.
        return (cardDetected[0] == 0x33 ? true : false);
    }

    // query the Serial No., PartNo, etc.
    // return the card status info
    public int[] queryStatus() {
        // Uses transmitCommand, which also gives up when the buffer reports busy and does not
        // clear the buffer on timeout.
        return transmitCommand(CmdTemplates.statusQuery);
    }

    // query the validation, version, etc.
    // return the info
    public int[] queryInfo() {
        return sendCommand(CmdTemplates.infoQuery);
    }

    public boolean verifySequence() {
        // Saved before the send because sendCommand advances frameSequence; this keeps the
        // sequence this command actually used, masked as it goes on the wire.
        savedSequence = frameSequence & 0x00FF;
        int[] result = sendCommand(CmdTemplates.sequenceCheck);
        // True only when the first reply entry equals entry 8 of the template that was sent;
        // sendCommand changes only entry 3 of it.
        return (result[0] == CmdTemplates.sequenceCheck[8]);
    }

    public int[] readResponse() {
        // Waits up to 15 seconds for a 0x52 frame carrying the sequence of the most recent
        // command.
        return waitMsrData(uart.currentSequence);
    }

    public int[] readMsrData() {
        int[] result = new int[0];
        // A single check with no waiting; returns empty when the 0x52 frame for savedSequence is
        // not there yet.
        if (uart.findFrame(savedSequence, 0x52) > 0) {
            result = uart.readFrameData();
            if (result.length < 1) {
                DebugLog.logDebugWithTag(TAG, "msr proc err ");
            }
        }
        return result;
    }

    public boolean resetCardReader() {
        // The reply is not checked; the result is always true.
        sendCommand(CmdTemplates.readerReset);
        return (true);
    }


    public boolean waitForCard() {
        // Uses its own start mark because each isCardPresent call runs sendCommand, which resets
        // startSecond.
        markWaitStart();
        while (!isCardPresent()) {
            sleep(5);
            // Gives up after more than 10 seconds; each poll is itself a full command exchange
            // plus a 5 ms pause.
            if (isWaitTimeout(10)) {
                DebugLog.logInfoWithTag("quck", "time is over -wait card");
                return (false);
            }
        }
        return (true);
    }

    public int[] resetCard() {
        int[] resetResult = sendCommand(CmdTemplates.cardReset);
        // Success needs a first entry of 0x02 and at least one more entry; the timeout result
        // {0,0,0} fails the first test.
        if ((resetResult[0] != 0x02) || (resetResult.length == 1)) {
            DebugLog.logInfoWithTag(TAG, "card reset fail");
            return (new int[0]);
        } else {
            int rspData[] = new int[resetResult.length - 1];
            // Drops the leading status entry: {0x02, 0x3B, 0x9F} gives {0x3B, 0x9F}.
            System.arraycopy(resetResult, 1, rspData, 0, resetResult.length - 1);
            return (rspData);
        }
    }

    public int[] sendApdu(int[] apdu) {
        int[] command = new int[]{0x68, 0x68, 0x68, 0x00, 0x05, 0x00, 0x68, 0x55, 0x00, 0x84, 0x00, 0x00, 0x08, 0xB5, 0x16};
        // The frame is the template's first 8 entries, the APDU, then 0xB5 and 0x16: a 4-entry
        // APDU gives 14 entries with the APDU at 8 to 11.
        int[] fullApdu = new int[apdu.length + command.length - 5];
        System.arraycopy(command, 0, fullApdu, 0, 8);
        // Only the low byte of the length is written; entry 5 keeps the template's 0.
        fullApdu[4] = apdu.length & 0x00FF;
        System.arraycopy(apdu, 0, fullApdu, 8, apdu.length);
        fullApdu[fullApdu.length - 1] = 0x16;
        fullApdu[fullApdu.length - 2] = 0xB5;
        return sendCommand(fullApdu);
    }

    public boolean isCardPresent() {
        return checkCardState(false);
    }

    public int[] sendAndReceive(int[] apdu) {
        sendCount++;

        DebugLog.logInfoAlways(TAG, "send:{" + formatHex(apdu) + "}");

        int[] rspData = sendApdu(apdu);

        DebugLog.logInfoAlways(TAG, "rec:{" + formatHex(rspData) + "}");

        // Every exchange is followed by a fixed 500 ms pause before returning.
        sleep(500);
        return (rspData);
    }

    private StringBuilder formatHex(int... apdu) {
        StringBuilder strHEX = new StringBuilder();
        for (int i = 0; i < apdu.length; i++) {
            // Each value gets a leading comma, so {0x90, 0x00} prints as ",90,00".
            strHEX.append(String.format(",%02x", (apdu[i])));
        }
        return strHEX;
    }

    public boolean downloadKey(int key_index, int[] key, int key_len) {
        boolean result = false;

        // Keys sit 0x20 apart, so index 3 gives address 0x60. Index 0 is refused, 128 (address
        // 4096) is accepted, and 129 (address 4128) is over the limit.
        int addr = key_index * 0x20;
        if (addr > (4 * 1024) || (key_len > 0x20) || (addr == 0)) {
            DebugLog.logInfo("key_download :if(addr>(4*1024)  || (key_len > 24))" + key_len + "," + key.length);
            return (result);
        }

        int[] command = new int[]{0x68, 0x68, 0x68, 0x00, 0x05, 0x00, 0x68, 0x57, 0x00, 0x84, 0x00, 0x00, 0x08, 0xB5, 0x16};
        // Payload is address low, address high, key length, a zero, then key_len entries of key;
        // key must hold at least key_len entries or the copy throws.
        int[] data = new int[4 + key_len];
        data[0] = addr & 0x00FF;
        data[1] = (addr >> 8) & 0x00FF;
        data[2] = key_len & 0x00FF;
        data[3] = 0x00;
        System.arraycopy(key, 0, data, 4, key_len);
        int[] fullApdu = new int[data.length + command.length - 5];
        // Frame length is payload plus 10; entry 7 keeps the template's command byte, which
        // sendCommand uses to match the reply.
        System.arraycopy(command, 0, fullApdu, 0, 8);
        fullApdu[4] = data.length & 0x00FF;
        System.arraycopy(data, 0, fullApdu, 8, data.length);
        fullApdu[fullApdu.length - 1] = 0x16;
        fullApdu[fullApdu.length - 2] = 0xB5;
        int[] rspData = sendCommand(fullApdu);
        // Only the timeout or write-error shape counts as failure; any other reply is accepted.
        if (isFailure(rspData)) {
            result = false;
            DebugLog.logError("  key_download fail:" + rspData.length);
        } else {
            result = true;
        }
        return (result);
    }

    private int[] downloadKeyRaw(int key_index, int[] key, int key_len) {

        int addr = key_index * 0x20;
        // An out-of-range address or length is only logged; the frame is still sent.
        if ((addr > (4 * 1024)) || (key_len > 0x20)) {
            DebugLog.logInfo("key_download:if(addr>(4*1024)  || (key_len > 24))");
        }

        int[] command = new int[]{0x68, 0x68, 0x68, 0x00, 0x05, 0x00, 0x68, 0x56, 0x00, 0x84, 0x00, 0x00, 0x08, 0xB5, 0x16};
        int[] data = new int[4 + key_len];
        for (int i = 0; i < data.length; i++)
            data[i] = 0;
        data[0] = addr & 0x00FF;
        data[1] = (addr >> 8) & 0x00FF;
        data[2] = key_len & 0x00FF;
        data[3] = (key_len & 0xff00) >> 8;
        int[] fullApdu = new int[data.length + command.length - 5];
        // The length goes into the template's entries 4 and 5 before the header is copied, so both
        // bytes reach the frame.
        command[4] = data.length & 0x00FF;
        command[5] = (data.length & 0xff00) >> 8;
        System.arraycopy(command, 0, fullApdu, 0, 8);

        System.arraycopy(data, 0, fullApdu, 8, data.length);
        fullApdu[fullApdu.length - 1] = 0x16;
        fullApdu[fullApdu.length - 2] = 0xB5;

        return sendCommand(fullApdu);
    }

    // 上传密钥到读卡器
    public int[] uploadKey(int key_index, int[] key, int key_len) {
        // Addresses step by 24 here, not 0x20 as in downloadKey: index 2 gives 48 (0x30).
        int addr = key_index * 24;
        // Only logs; the frame is still sent.
        if ((addr > (4 * 1024) || (key_len > 24))) {
            DebugLog.logInfo("key_upload_sub (addr>(4*1024)  || (key_len > 24))" + key_len);
        }

        int[] command = new int[]{0x68, 0x68, 0x68, 0x00, 0x05, 0x00, 0x68, 0x56, 0x00, 0x84, 0x00, 0x00, 0x08, 0xB5, 0x16};
        // The payload is only the 4-entry address and length header, so the frame is 14 entries.
        int[] data = new int[4];
        for (int i = 0; i < data.length; i++)
            data[i] = 0;
        data[0] = addr & 0x00FF;
        data[1] = (addr >> 8) & 0x00FF;
        data[2] = key_len & 0x00FF;
        data[3] = (key_len & 0xff00) >> 8;

        int[] fullApdu = new int[data.length + command.length - 5];
        command[4] = data.length & 0x00FF;
        command[5] = (data.length & 0xff00) >> 8;
        System.arraycopy(command, 0, fullApdu, 0, 8);
        System.arraycopy(data, 0, fullApdu, 8, data.length);
        fullApdu[fullApdu.length - 1] = 0x16;  //单片机的结束符
        fullApdu[fullApdu.length - 2] = 0xB5;

        return sendCommand(fullApdu);
    }

    public int[] transceiveApdu(int[] send_apdu) {
        // Writes into a shared static template array. send_apdu is sent as given, so it must
        // already be a full frame of at least 8 entries, since its entry 3 is overwritten and
        // entry 7 is matched.
        CmdTemplates.apduHeader[4] = send_apdu.length;
        int[] rec_apdu = sendCommand(send_apdu);
        if (rec_apdu.length == 0)
            rec_apdu = new int[0];
        return rec_apdu;
    }


    /**
     * Same exchange as sendCommand, except it also returns when the buffer reports busy and does
     * not clear the buffer on timeout; being synchronized, only one such exchange runs at a time
     * per instance.
     */
    private synchronized int[] transmitCommand(int... cmd) {
        int[] result = new int[3];

        markStartTime();

        StringBuilder strHEX = new StringBuilder();

        try {

            // Stamps the sequence into the caller's own array, so shared CmdTemplates arrays are
            // changed in place.
            cmd[3] = frameSequence & 0x00FF;

            uart.currentSequence = frameSequence & 0x00FF;
            // Advanced after recording, so the reply is matched against the value just written
            // into entry 3.
            frameSequence++;

            for (int i = 0; i < cmd.length; i++) {
                // OutputStream.write(int) sends only the low 8 bits of each entry.
                outputStream.write(cmd[i]);
                strHEX.append(" " + Integer.toHexString(cmd[i]));
            }

            DebugLog.logDebugWithTag(TAG, "tamp send = " + strHEX.toString());
            // Polls every 50 ms for a frame with this sequence and the command byte from entry 7.
            while (uart.findFrame(uart.currentSequence & 0x00FF, cmd[7]) <= 0) {
                if (isTimeout(shortTimeout)) {
                    return (result);
                }
                if (uart.isBusy()){
                    return (result);
                }
                sleep(50);
            }
            result = uart.readFrameData();
            DebugLog.logDebugWithTag(TAG, "tamp  get frame ");
            uart.finish();
            return (result);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (result);
    }

    /** What sendCommand returns on timeout or write error: three entries, the first 0. */
    private static boolean isFailure(int[] rspData) {
        // A genuine three-entry reply whose first entry is 0 is treated the same way.
        return rspData.length == 3 && rspData[0] == 0;
    }

    private synchronized int[] sendCommand(int... cmd) {
        // Three zeros is the failure value, returned unchanged on timeout or when a write throws.
        int[] result = new int[3];

        markStartTime();

        StringBuilder strHEX = new StringBuilder();

        try {

            cmd[3] = frameSequence & 0x00FF;

            uart.currentSequence = frameSequence & 0x00FF;
            frameSequence++;

            for (int i = 0; i < cmd.length; i++) {
                outputStream.write(cmd[i]);
                strHEX.append(" " + Integer.toHexString(cmd[i]));
            }

            DebugLog.logInfoWithTag(TAG, "command send = " + strHEX.toString());

            while (uart.findFrame(uart.currentSequence & 0x00FF, cmd[7]) <= 0) {
                if (isTimeout(shortTimeout)) {
                    DebugLog.logInfoWithTag(TAG, "798 over time ");
                    // Unlike transmitCommand, a timeout clears the frame buffer before returning.
                    uart.clear();
                    return (result);
                }
                sleep(50);
            }
            result = uart.readFrameData();
            DebugLog.logDebugWithTag(TAG, "command  =  get frame " + result.length);
            uart.finish();
            return (result);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (result);
    }

    private synchronized int[] waitMsrData(int msr_frame) {
        // A timeout gives an empty array, not the three-zero failure value of sendCommand.
        int[] result = new int[0];

        markStartTime();
        while (uart.findFrame(msr_frame, 0x52) <= 0){
            // The limit is more than 15 seconds, polling every 31 ms.
            if (isTimeout(15)) {
                DebugLog.logInfoWithTag(TAG, "command  = TimeIsOver(30");
                return (result);
            }
            sleep(0x1f);
        }

        result = uart.readFrameData();
        if (result.length < 1) {
            DebugLog.logDebugWithTag(TAG, "msr proc err ");
        }

        return (result);
    }

    private int[] writeRaw(int... cmd) {
        // Returns three zeros whether or not the write succeeds; nothing is read back.
        int[] result = new int[3];

        try {
            for (int i = 0; i < cmd.length; i++) {
                outputStream.write(cmd[i]);
            }

            return (result);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (result);
    }

    void markStartTime() {
        time.setToNow();
        startSecond = time.second;
    }


    /**
     * Elapsed time uses only the seconds field, adding 60 once when it wrapped: start 58, now 3
     * gives 63 - 58 = 5.
     */
    boolean isTimeout(int sPeriod) {

        boolean result = false;

        time.setToNow();
        int seconds = time.second;

        if (seconds < startSecond) {
            seconds += 60;
        }
        // Strictly greater: with sPeriod 5, an elapsed 5 is not yet a timeout, 6 is.
        if ((seconds - startSecond) > sPeriod) {
            result = true;
        }

        return (result);
    }

    void markWaitStart() {
        time.setToNow();
        waitStartSecond = time.second;
    }

    /**
     * Same seconds arithmetic as isTimeout, against the separate waitStartSecond.
     */
    boolean isWaitTimeout(int sPeriod) {

        boolean result = false;

        time.setToNow();
        int seconds = time.second;

        if (seconds < waitStartSecond) {
            seconds += 60;
        }
        if ((seconds - waitStartSecond) > sPeriod) {
            result = true;
        }

        return (result);
    }

    private void sleep(int msec) {
        try {
            // An interrupt ends the sleep early and is only printed.
            Thread.sleep(msec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSerialNumber() {

        String serialNo = "";
        serialNo = Build.SERIAL;
        String SN = "hdx5567891234560";
        // Falls back to a fixed string when the platform reports an empty or unknown serial
        // number.
        if (serialNo.isEmpty() || serialNo.equalsIgnoreCase("unknown")) {
            DebugLog.logInfoWithTag("tesqt", "SecureGet_SN isEmpty()");
            return SN;
        }
        return serialNo;
    }

    // mode 0 needs an 8-byte IV
    public byte[] encryptData(int key_index, int mode, byte[] iv, byte[] data_in) {
        // Payload layout is direction (1 = encrypt), data length, key index, data, then the IV in
        // mode 0. Mode 0 uses command 0x60 and needs an 8-byte IV; other modes use 0x59 and ignore
        // iv. A timed-out command or a write error (sendCommand's three zeros) gives the empty
        // array too.
        byte[] result = new byte[0];
        int cmd = 0x59;
        int FrameLen = 0;
        int[] Apdu;
        int[] FinalApdu;
        if (mode == 0) {
            cmd = 0x60;
            if (iv == null || iv.length == 0) {
                return result;
            }
            if (iv.length != 8) {
                return result;
            }
            // Example: 16 data bytes with an 8-byte IV make a 27-entry payload, which buildFrame
            // turns into a 37-entry frame.
            FrameLen = 3 + data_in.length + iv.length;
            Apdu = new int[FrameLen];
            Apdu[0] = 1; // enc/dec
            Apdu[1] = data_in.length; // data length

            Apdu[2] = key_index;//KeyID
            System.arraycopy(toIntArray(data_in), 0, Apdu, 3, data_in.length);
            //IV
            System.arraycopy(toIntArray(iv), 0, Apdu, 3 + data_in.length, iv.length);
            // buildFrame puts cmd into entry 7, which sendCommand also uses to match the reply.
            FinalApdu = buildFrame(Apdu, cmd);
            int[] rspData = sendCommand(FinalApdu);
            result = isFailure(rspData) ? result : toByteArray(rspData);
        } else {
            // Without an IV, 16 data bytes give 19 payload entries and a 29-entry frame.
            FrameLen = 3 + data_in.length;
            Apdu = new int[FrameLen];
            Apdu[0] = 1; // enc/dec
            Apdu[1] = data_in.length; // data length
            Apdu[2] = key_index;//KeyID
            System.arraycopy(toIntArray(data_in), 0, Apdu, 3, data_in.length);
            FinalApdu = buildFrame(Apdu, cmd);
            int[] rspData = sendCommand(FinalApdu);
            result = isFailure(rspData) ? result : toByteArray(rspData);
        }
        return result;
    }

    /**
     * Mirror of encryptData with direction 0 for decrypt; the modes, IV rule, layout and failure
     * result are the same.
     */
    public byte[] decryptData(int key_index, int mode, byte[] iv, byte[] data_in) {
        byte[] result = new byte[0];
        int cmd = 0x59;
        int FrameLen = 0;
        int[] Apdu;
        int[] FinalApdu;
        if (mode == 0) {
            cmd = 0x60;
            if (iv == null || iv.length == 0) {
                return result;
            }
            if (iv.length != 8) {
                return result;
            }
            FrameLen = 3 + data_in.length + iv.length;
            Apdu = new int[FrameLen];
            Apdu[0] = 0; // enc/dec
            Apdu[1] = data_in.length; // data length
            Apdu[2] = key_index;//KeyID
            System.arraycopy(toIntArray(data_in), 0, Apdu, 3, data_in.length);
            //IV
            System.arraycopy(toIntArray(iv), 0, Apdu, 3 + data_in.length, iv.length);
            FinalApdu = buildFrame(Apdu, cmd);
            int[] rspData = sendCommand(FinalApdu);
            result = isFailure(rspData) ? result : toByteArray(rspData);
        } else {
            FrameLen = 3 + data_in.length;
            Apdu = new int[FrameLen];
            Apdu[0] = 0; // enc/dec
            Apdu[1] = data_in.length; // data length
            Apdu[2] = key_index;//KeyID
            System.arraycopy(toIntArray(data_in), 0, Apdu, 3, data_in.length);
            FinalApdu = buildFrame(Apdu, cmd);
            int[] rspData = sendCommand(FinalApdu);
            result = isFailure(rspData) ? result : toByteArray(rspData);
        }
        return result;
    }

    public int[] buildFrame(int[] data, int cmd) {
        int[] command = new int[]{0x68, 0x68, 0x68, 0x00, 0x05, 0x00, 0x68, 0x55, 0x00, 0x84, 0x00, 0x00, 0x08, 0xB5, 0x16};
        // Frame size is payload plus 10: 8 header entries, the payload from entry 8, then 0xB5 and
        // 0x16 at the end.
        int[] fullApdu = new int[(data.length + command.length) - 5];
        System.arraycopy(command, 0, fullApdu, 0, 8);
        System.arraycopy(data, 0, fullApdu, 8, data.length);
        fullApdu[4] = data.length & 0x00FF;
        // The length spans entries 4 and 5, low byte first: a 300-entry payload writes 0x2C and
        // 0x01.
        fullApdu[5] = (data.length >> 8) & 0x00FF;
        fullApdu[7] = cmd & 0x00FF;
        fullApdu[fullApdu.length - 1] = 0x16;
        fullApdu[fullApdu.length - 2] = 0xB5;
        return fullApdu;
    }

    public int[] toIntArray(byte... bytes) {
        int[] intValue = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Converts signed bytes to 0..255: (byte)0xFF, which is -1, becomes 255.
            intValue[i] = toUnsigned(bytes[i]);
        }
        return intValue;
    }

    public byte[] toByteArray(int... ints) {
        byte[] byteValue = new byte[ints.length];
        for (int i = 0; i < ints.length; i++) {
            // Keeps the low 8 bits, so 0x1FF becomes (byte)0xFF.
            byteValue[i] = (byte) (ints[i] & 0xff);
        }
        return byteValue;
    }

    int toUnsigned(byte b) {
        if (b < 0) {
            // Same result as b & 0xFF: -128 gives 0x80 | 0 = 128.
            return 0x80 | (b & 0x7f);
        }
        return b;

    }
}
