/*
 * Runs one card-read session on the serial link. startTrade builds a fresh FrameBuffer and
 * CardServer, routes received bytes into that buffer through ByteListener, and then calls
 * waitAndReadCard, which polls for an inserted chip card or a magnetic swipe until the trade ends
 * or the timeout passes. Results go back only through posService callbacks: ICC for a chip card,
 * MCR with a table of decoded track fields, or NONE when no track 2 data was read. buffer and
 * protocol are null until startTrade runs, so waitAndReadCard depends on it.
 */
package com.gardazo.xpos;

import android.text.format.Time;

import java.util.Hashtable;

public class TradeFlow {

    private QPOSService posService;
    private Time clock = new Time();
    private int timeout = 30;
    private long startMillis;
    private FrameBuffer buffer;
    protected CardServer protocol;

    protected TradeFlow(QPOSService posService) {
        this.posService = posService;
    }

    private void markStartTime() {
        clock.setToNow();
        startMillis = clock.toMillis(false);
    }

    /**
     * Compares the time elapsed since markStartTime with maxSeconds; the 1000L keeps the product
     * in long, so 30 gives a limit of 30000 ms.
     */
    private boolean isTimedOut(int maxSeconds) {
        clock.setToNow();

        long tNow = clock.toMillis(false);
        return tNow - startMillis > maxSeconds * 1000L;
    }

    private SerialPortChannel.DataListener listener;
    private int[] track1Data;
    private int[] track2Data;
    private int[] track3Data;

    private int[] spareBufA;
    private int[] spareBufB;
    // wait for card to be present
    protected boolean waitAndReadCard(int waitMostSecond) {
        // Returns false when a chip card is reported, and true on the swipe, timeout and
        // ended-trade paths, which also clear busy.
        boolean isICcard = false;
        int[] msrData = new int[0];

        buffer.setBusy(true);
        protocol.checkCardState(false);

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // already IC card in reader
        if (protocol.isCardPresent()) {
            posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
        } else {
            // a card inserted since the first check is taken as IC card
            isICcard = true;
            markStartTime();
            posService.onRequestWaitingUser();
            // Polling starts only when the card is still absent. Each pass checks the trade state,
            // then chip presence, then, after a 1 s sleep, swiped data.
            if (!protocol.isCardPresent()) {
                isICcard = false;
                protocol.verifySequence();
                while (true) {
                    if (!posService.isTradeActive())
                        break;
                    if (protocol.isCardPresent()) {
                        isICcard = true;
                        PosLog.logTagError("test:CardIsInsert ");
                        break;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        msrData = protocol.readMsrData();
                        if (msrData.length != 0) {
                            PosLog.logTagError("test:MSR_CheckIsSwaped :" + msrData.length);
                            break;
                        }
                    }
                    // On timeout the error is reported. Because msrData is still empty, the code
                    // below also reports NONE if the trade is still active.
                    if (isTimedOut(waitMostSecond)) {
                        PosLog.logTagError("test:CardI msr over time ");
                        posService.onError(QPOSService.Error.CMD_TIMEOUT);
                        break;
                    }
                }
            }

            // Reached on every way out of the waiting branch, whether or not the polling loop ran.
            protocol.resetCardReader();

            if (!(posService.isTradeActive())) {
                clearBusy();
                return true;
            }
            if (isICcard) {
                posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
            } else if (isICcard == false) {
                if (posService.isTradeActive()) {
                    track1Data = new int[0];
                    track2Data = new int[0];
                    track3Data = new int[0];
                    // msrData holds three track lengths at indexes 1 to 3, followed by the tracks
                    // in order from index 4. For example, {x,2,3,0,a,b,c,d,e} has length 9 =
                    // 4+2+3+0 and yields track1 {a,b}, track2 {c,d,e} and an empty track3. Any
                    // other shape leaves all three tracks empty.
                    if (msrData.length > 4 && msrData[1] >= 0 && msrData[2] >= 0 && msrData[3] >= 0
                            && msrData.length == (msrData[1] + msrData[2] + msrData[3] + 4)) {// total length is the 4-byte header plus the three track lengths

                        track1Data = new int[msrData[1]];// init track1 data
                        if (track1Data.length != 0) {
                            System.arraycopy(msrData, 4, track1Data, 0, track1Data.length);
                        }
                        track2Data = new int[msrData[2]];
                        if (track2Data.length != 0) {
                            System.arraycopy(msrData, (4 + track1Data.length), track2Data, 0, track2Data.length);
                        }
                        track3Data = new int[msrData[3]];
                        if (track3Data.length != 0) {
                            System.arraycopy(msrData, (4 + track1Data.length + track2Data.length), track3Data, 0, track3Data.length);
                        }
                    }
                    PosLog.logTagError("track1.length: " + track1Data.length + " ,track1.length: " + track2Data.length + " ,track1.length: " + track3Data.length);


                    byte[] track1 = PosUtils.intsToBytes(track1Data);
                    byte[] track2 = PosUtils.intsToBytes(track2Data);
                    byte[] track3 = PosUtils.intsToBytes(track3Data);

                    Hashtable<String, String> decodeData = new Hashtable<String, String>();

                    // Without track 2 data the result is NONE with an empty table.
                    if(track2 == null || track2.length == 0)
                    {
                        posService.onDoTradeResult(QPOSService.DoTradeResult.NONE, decodeData);
                    }
                    else
                    {
                        String encTrack1Len = "" + track1.length;
                        String encTrack2Len = "" + track2.length;
                        String encTrack3Len = "" + track3.length;
                        // Track 1 is sent as hex, and tracks 2 and 3 as upper-case text with each
                        // '=' turned into 'D', so 'D' marks the field separator in track 2.
                        String encTrack1Value = PosUtils.bytesToHex(track1).toUpperCase();
                        String encTrack2Value = new String(track2).toUpperCase().replaceAll("=", "D");
                        String encTrack3Value = new String(track3).toUpperCase().replaceAll("=", "D");
                        String cardholderName = parseCardholderName(track1, track1.length);
                        int separatorIndex = encTrack2Value.indexOf("D");
                        // The PAN is the track 2 text before the first 'D'. The look-around
                        // pattern stars every character that has at least six characters before it
                        // and four after it, so 1234567890123456 becomes 123456******3456.
                        String maskedPAN = (separatorIndex >= 0 ? encTrack2Value.substring(0, separatorIndex) : encTrack2Value).replaceAll("(?<=.{6}).(?=.{4})", "*");
                        // Masking keeps the length, so maskedPAN.length() is the separator's index
                        // in the raw track 2 bytes.
                        String expiryDate = parseExpiryDate(track2, maskedPAN.length());
                        String serviceCode = parseServiceCode(track2, maskedPAN.length());

                        // Fields that have no source in this flow are sent as empty strings.
                        decodeData.put("formatID", "38");
                        decodeData.put("maskedPAN", maskedPAN);
                        decodeData.put("expiryDate", expiryDate);
                        decodeData.put("cardholderName", cardholderName);
                        decodeData.put("ksn", "");
                        decodeData.put("serviceCode", serviceCode);
                        decodeData.put("track1Length", encTrack1Len);
                        decodeData.put("track2Length", encTrack2Len);
                        decodeData.put("track3Length", encTrack3Len);
                        decodeData.put("encTracks", "");
                        decodeData.put("encTrack1", encTrack1Value);
                        decodeData.put("encTrack2", encTrack2Value);
                        decodeData.put("encTrack3", encTrack3Value);
                        decodeData.put("partialTrack", "");
                        decodeData.put("pinBlock", "");
                        decodeData.put("pinKsn", "");
                        decodeData.put("trackksn", "");
                        decodeData.put("trackRandomNumber", "");
                        decodeData.put("pinRandomNumber", "");
                        decodeData.put("psamNo", "");
                        decodeData.put("encPAN", "");
                        posService.onDoTradeResult(QPOSService.DoTradeResult.MCR, decodeData);
                    }
                }
                clearBusy();
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the four bytes after the PAN and its one-byte separator; with a 16-character PAN these
     * are bytes 17 to 20. A track too short to hold them gives an empty string.
     */
    private String parseExpiryDate(byte[] track2,int panLen){
        byte[] expiry = new byte[4];
        if (panLen < 0 || track2.length < panLen + 1 + 4) {
            return "";
        }
        System.arraycopy(track2, panLen+1, expiry, 0, 4);
        return new String(expiry);
    }

    /**
     * Takes the three bytes that follow the expiry date, bytes 21 to 23 for a 16-character PAN, or
     * returns an empty string when track 2 ends before them.
     */
    private String parseServiceCode(byte[] track2,int panLen){
        byte[] serviceCode = new byte[3];
        if (panLen < 0 || track2.length < panLen + 1 + 4 + 3) {
            return "";
        }
        System.arraycopy(track2, panLen+1+4, serviceCode, 0, 3);
        return new String(serviceCode);
    }

    /**
     * Returns the bytes between the first and second '^' (0x5E), so AB^CD/EF^GH gives CD/EF. With
     * no '^' the result is empty, and with only one '^' it runs to the end of the track.
     */
    private String parseCardholderName(byte[] track1,int track1Len){
        track1Len = Math.min(track1Len, track1.length);
        byte[] temp = new byte[Math.max(track1Len, 0)];
        int i=0;
        for (; i < track1Len; i++) {
            if (track1[i] == 0x5E)
                break;
        }

        int n=0;
        for (int j = i+1; j < track1Len; j++) {
            if (track1[j] == 0x5E)
                break;
            temp[n] = track1[j];
            n++;
        }

        byte[] name = new byte[n];
        System.arraycopy(temp, 0, name, 0, n);
        return new String(name);
    }



    protected void clearBusy() {
        buffer.setBusy(false);
    }

    protected boolean startTrade(PosTransport pos, String tradeAmount, int timeout, String amountIcon,
                                 String subTime, String random, String extra, int keyIndex,
                                 QPOSService.CardTradeMode cardTradeMode, String tradeType, String currencyCode, String customDisplayString) {

        // A new buffer and CardServer for each trade drop any bytes or state left from the
        // previous one.
        this.timeout = timeout;
        buffer = new FrameBuffer();
        protocol = new CardServer(buffer, SerialPortChannel.getInstance().outStream);
        // The listener is created once and reused. It writes to whatever buffer is current, so it
        // follows the replacement above.
        if (listener == null) {
            listener = new ByteListener();
        }
        SerialPortChannel.getInstance().setListener(listener);
        return waitAndReadCard(this.timeout);
    }

    public class ByteListener implements SerialPortChannel.DataListener {
        @Override
        public void onDataReceived(byte[] data, int size, int flag) {
            // Copies only the first size bytes of data into the current buffer.
            for (int i = 0; i < size; i++)
                buffer.addByte(data[i]);
        }
    }

}
