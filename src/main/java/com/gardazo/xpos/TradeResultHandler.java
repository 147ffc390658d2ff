/*
 * Drives card trades and PIN entry on a card reader reached through PosTransport. Each flow builds
 * a command frame, sends it, blocks on receiveCommandResult, and then walks the reply. The reply
 * walk skips intermediate frames with command code 66 and then 65, checks the delay byte, and
 * branches on the first two payload bytes to one of the frame parsers. The parsers turn the
 * payload into string maps that go to QPOSService callbacks or, on the table path, back to the
 * caller. The builders read and then reset posService's online-mode and PIN-encryption flags, so
 * those settings apply to one trade only.
 */
package com.gardazo.xpos;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Package code creates this class through the protected constructor and shares one QPOSService
 * with it. Because encryMode is overwritten by every trade response, one instance processes one
 * trade at a time.
 */
public class TradeResultHandler {

    /**
     * Handles response checking, reading of follow-up frames, the trade flags, and every outcome
     * callback used in this class.
     */
    private QPOSService posService;
    /**
     * Holds the second payload byte of the last response that reached mode dispatch. It is kept
     * between trades, so a bad-swipe parse that runs before dispatch forwards whatever value an
     * earlier response left here to PosUtils.queryCardData.
     */
    private int encryMode = 0;
    private final byte[] macBuffer = new byte[8];

    /**
     * The constructor does no null check, so a null service fails only on first use.
     */
    protected TradeResultHandler(QPOSService posService){
        this.posService = posService;
    }

    /**
     * 执行交易(扩展版本)
     */
    protected boolean startCardTrade(PosTransport pos, String tradeAmount, int timeout, String amountIcon, String subTime,
                                   String random, String extra, int keyIndex, QPOSService.CardTradeMode cardTradeMode, String tradeType, String currencyCode, String customDisplayString) {
        // Returns handleTradeResponse's verdict. It is false when the card was sent to chip (ICC)
        // handling or a bad-swipe retry was declined, and true in every other case, including
        // errors, which arrive through posService callbacks.
        ResponseFrame uc = buildExtendedTradeCommand(pos, tradeAmount, timeout, amountIcon, subTime,
                random, extra, keyIndex, cardTradeMode, tradeType, currencyCode, customDisplayString);
        return handleTradeResponse(pos, uc);
    }
    
    /**
     * 执行交易并返回结果
     */
    protected Hashtable<String, Object> startTradeForResult(PosTransport pos, String tradeAmount, int timeout, String amountIcon, String subTime,
                                   String random, String extra, int keyIndex, QPOSService.CardTradeMode cardTradeMode) {
        // Uses the basic trade command, which carries no trade type, currency, display text or MAC
        // and does not signal onRequestWaitingUser. The outcome comes back as a map instead of a
        // trade-result callback, although bad and no-data swipes still go through callbacks.
        ResponseFrame uc = buildTradeCommand(pos, tradeAmount, timeout, amountIcon, subTime,
                random, extra, keyIndex, cardTradeMode);
        return parseTradeResult(pos, uc);
    }

    /**
     * 解析交易结果并返回 Hashtable
     */
    private Hashtable<String, Object> parseTradeResult(PosTransport pos, ResponseFrame uc) {
        // Keys the caller may see: code (true only for ICC or an encrypted swipe), result,
        // DoTradeResult and content. On a failed check, only result=true is added to the default
        // code=false.
        Hashtable<String, Object> hashtable = new Hashtable<>();
        hashtable.put("code", false);
        
        // Whatever checkResponseForTable adds on failure stays in this map. The method then
        // returns with result=true.
        boolean ok = posService.checkResponseForTable(uc, hashtable);
        if (ok) {
            // The 66 and 65 checks run in order on the current frame. A frame with code 66 can
            // therefore be followed by one with code 65, and both are read past before the payload
            // is examined.
            if (uc.getCmdCode() == 66) {
                uc = posService.readNextResponse(pos);
                if (!posService.checkResponseForTable(uc, hashtable)) {
                    hashtable.put("result", true);
                    return hashtable;
                }
            }
            if (uc.getCmdCode() == 65) {
                uc = posService.readNextResponse(pos);
                if (!posService.checkResponseForTable(uc, hashtable)) {
                    hashtable.put("result", true);
                    return hashtable;
                }
            }
            // A non-zero delay byte skips all payload handling and reports TIMEOUT through
            // onError.
            if (uc.getDelay() == 0) {
                String hex = PosUtils.bytesToHex(uc.slice(0, uc.length()));
                PosLog.logDebug("poll card result:" + hashtable);
                // A first byte of 1 means the card needs chip handling. Here result=false tells
                // the caller that no card data was parsed and the trade continues elsewhere.
                if (uc.slice(0, 1)[0] == 1) {
                    hashtable.put("DoTradeResult", QPOSService.DoTradeResult.ICC);
                    hashtable.put("code", true);
                    hashtable.put("result", false);
                    return hashtable;
                }
                // While the second byte is 2, the bad swipe is reported through a callback. The
                // device is then re-polled with command 34 and a 30-unit wait. For example, a
                // frame 00 02 … loops once, and a re-poll returning 00 03 … leaves the loop. If
                // shouldRetrySwipe returns false, the method returns result=false.
                does:
                do {
                    if (uc.slice(1, 1)[0] == 2) {
                        parseSwipeCardResult(QPOSService.DoTradeResult.BAD_SWIPE, uc);
                        CommandPacket p = new CommandPacket(34, 0, 0, 30);
                        pos.sendCommand(p);
                        uc = pos.receiveCommandResult(30);
                        if (!posService.checkResponseForTable(uc, hashtable)) {
                            hashtable.put("result", true);
                            return hashtable;
                        }
                        if (!posService.shouldRetrySwipe()) {
                            hashtable.put("result", false);
                            return hashtable;
                        }
                        continue;
                    }
                    break;
                } while (true);

                // The delay and first byte are checked again because the retry loop may have
                // replaced uc with a re-polled frame.
                if (uc.getDelay() == 0) {
                    if (uc.slice(0, 1)[0] == 1) {
                        hashtable.put("DoTradeResult", QPOSService.DoTradeResult.ICC);
                        hashtable.put("code", true);
                        hashtable.put("result", false);
                        return hashtable;
                    }
                    // A second byte of 3 is reported through the swipe callback as
                    // DoTradeResult.NONE rather than returned in this map.
                    if (uc.slice(1, 1)[0] == 3) {
                        parseSwipeCardResult(QPOSService.DoTradeResult.NONE, uc);
                        hashtable.put("result", true);
                    } else {
                        PosLog.logDebug("uc.slice(1, 1)[0] error = " + PosUtils.bytesToHex(uc.slice(1, 1)));
                        if (uc != null && uc.length() != 0) {
                            // Bytes are signed, so a second byte above 0x7F gives a negative mode
                            // and falls through to the encrypted parse. Modes 17, 23 and 1 get the
                            // MAC-checked parse, and 32 gets the check-card layout. Both of those
                            // report through callbacks.
                            encryMode = uc.slice(1, 1)[0];
                            PosLog.logDebug(">>>encryMode: " + encryMode);
                            if (encryMode == 17 || encryMode == 23 ||
                                    encryMode == 1) {
                                verifyAndParseCardResult(QPOSService.DoTradeResult.MCR, uc);
                                hashtable.put("result", true);
                            } else if (encryMode == 32) {
                                parseCheckCardResult(QPOSService.DoTradeResult.MCR, uc);
                                hashtable.put("result", true);
                            } else {
                                hashtable.put("result", true);
                                // The map returned here comes from parseEncryptedCardResult and
                                // holds code=true, DoTradeResult MCR and the parsed fields under
                                // content.
                                return  parseEncryptedCardResult(QPOSService.DoTradeResult.MCR, uc);
                            }
                        } else {
                            // An empty frame gives the caller a map with no keys at all, not even
                            // code or result.
                            hashtable = new Hashtable<String, Object>();
                        }
                    }
                } else {
                    // The re-polled frame carried a non-zero delay byte, so the outcome is a
                    // TIMEOUT error even though the first frame succeeded.
                    PosLog.logDebug("uc.result() error = " + PosUtils.bytesToHex(new byte[]{uc.getDelay()}));
                    posService.onError(QPOSService.Error.TIMEOUT);
                    hashtable.put("result", true);
                }
            } else {
                // The first frame's non-zero delay byte ends the trade with a TIMEOUT error.
                PosLog.logDebug("uc.result() error = " + PosUtils.bytesToHex(new byte[]{uc.getDelay()}));
                posService.onError(QPOSService.Error.TIMEOUT);
                hashtable.put("result", true);
            }
        } else {
            // A failed check leaves code=false.
            hashtable.put("result", true);
        }
        return hashtable;
    }

    /**
     * Starts a trade in the given mode and handles the device response.
     */
    protected boolean startTradeWithMode(int tradeMode, String randomString, String tradeAmount, String extraString, int timeout, PosTransport pos) {
        // Sends the short poll command, which carries the mode byte, random, amount, extra and a
        // MAC. The reply is walked like the extended trade's reply, with the same boolean meaning.
        ResponseFrame uc = buildPollCommand(tradeMode, randomString, tradeAmount, extraString, timeout, pos);
        return handleTradeResponse(pos, uc);
    }

    /**
     * Every outcome is delivered through posService callbacks. The return value is false only when
     * ICC was reported or a bad-swipe retry was declined, and true after check failures, timeouts,
     * device errors and decoded swipes.
     */
    private boolean handleTradeResponse(PosTransport pos,ResponseFrame uc) {
        boolean ok = posService.checkResponse(uc);
        if (ok) {
            if (uc.getCmdCode() == 66) {
                uc = posService.readNextResponse(pos);
                if (!posService.checkResponse(uc)) {
                    return true;
                }
            }
            if (uc.getCmdCode() == 65) {
                uc = posService.readNextResponse(pos);
                if (!posService.checkResponse(uc)) {
                    return true;
                }
            }
            if (uc.getDelay() == 0) {
                // Defaults to MCR and is replaced by an NFC outcome when the first byte is 3, 4 or
                // 5. That outcome is passed to whichever parser runs.
                QPOSService.DoTradeResult r = QPOSService.DoTradeResult.MCR;
                PosLog.logInfo("uc: " + uc.length());
                // An empty payload with any command code except 32 is reported as DEVICE_ERROR.
                // queryCardData is first called with mode 0 and no bytes.
                if (uc.length() == 0) {
                    if (uc.getCmdCode() != 32) {
                        PosUtils.queryCardData(0, new byte[0]);
                        posService.onRequestTransactionResult(QPOSService.TransactionResult.DEVICE_ERROR);
                    }
                } else {
                    String hex = PosUtils.bytesToHex(uc.slice(0, uc.length()));
                    PosLog.logDebug("poll card result:" + hex);
                    // A first byte of 1 goes straight to the ICC branch at the end, skipping the
                    // retry loop.
                    if (uc.slice(0, 1)[0] != 1) {
                        if (uc.slice(0, 1)[0] == 3) {
                            r = QPOSService.DoTradeResult.NFC_ONLINE;
                        } else if (uc.slice(0, 1)[0] == 4) {
                            r = QPOSService.DoTradeResult.NFC_OFFLINE;
                        } else if (uc.slice(0, 1)[0] == 5) {
                            r = QPOSService.DoTradeResult.NFC_DECLINED;
                        }
                        does:
                        do {
                            // Only non-NFC frames (first byte below 3) with a second byte of 2
                            // count as a bad swipe. A first byte above 0x7F reads as negative and
                            // also passes this test.
                            if (uc.slice(1, 1)[0] == 2 && uc.slice(0, 1)[0] < 3) {
                                parseSwipeCardResult(QPOSService.DoTradeResult.BAD_SWIPE, uc);
                                CommandPacket p = new CommandPacket(34, 0, 0, 30);
                                pos.sendCommand(p);
                                uc = pos.receiveCommandResult(30);
                                if (!posService.checkResponse(uc)) {
                                    return true;
                                }
                                if (!posService.shouldRetrySwipe()) {
                                    return false;
                                }
                                continue;
                            }
                            break;
                        } while (true);

                        // This branch examines the frame left by the retry loop. A chip result
                        // here still sets the EMV mode, to 1 for a second byte of 4 or 2 for a
                        // second byte of 5, before ICC is reported.
                        if (uc.getDelay() == 0) {
                            if (uc.slice(0, 1)[0] == 1) {
                                if (uc.slice(1, 1)[0] == 4) {
                                    posService.setEmvMode(1);
                                } else if (uc.slice(1, 1)[0] == 5) {
                                    posService.setEmvMode(2);
                                }
                                posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
                                return false;
                            }
                            // r is recomputed because a re-polled frame can carry a different NFC
                            // outcome. If the new first byte is 0 or 2, r keeps its earlier value.
                            if (uc.slice(0, 1)[0] == 3) {
                                r = QPOSService.DoTradeResult.NFC_ONLINE;
                            } else if (uc.slice(0, 1)[0] == 4) {
                                r = QPOSService.DoTradeResult.NFC_OFFLINE;
                            } else if (uc.slice(0, 1)[0] == 5) {
                                r = QPOSService.DoTradeResult.NFC_DECLINED;
                            }
                            does:
                            {
                                // Unlike parseTradeResult, unknown modes fall back to
                                // parseSwipeCardResult. That parser reports through a callback and
                                // also forwards any trailing bytes to queryCardData.
                                if (uc.slice(1, 1)[0] == 3) {
                                    parseSwipeCardResult(QPOSService.DoTradeResult.NONE, uc);
                                } else {
                                    PosLog.logDebug("uc.slice(1, 1)[0] = " + PosUtils.bytesToHex(uc.slice(1, 1)));
                                    encryMode = uc.slice(1, 1)[0];
                                    PosLog.logDebug(">>>encryMode: " + encryMode);
                                    if (encryMode == 17 || encryMode == 23 ||
                                            encryMode == 1) {
                                        verifyAndParseCardResult(r, uc);
                                    } else if (encryMode == 32) {
                                        parseCheckCardResult(r, uc);
                                    } else {
                                        parseSwipeCardResult(r, uc);
                                    }
                                }
                                break does;
                            }
                        } else {
                            PosLog.logDebug("uc.result() error = " + PosUtils.bytesToHex(new byte[]{uc.getDelay()}));
                            posService.onError(QPOSService.Error.TIMEOUT);
                        }
                    } else {
                        // 4 selects EMV mode 1 and 5 selects mode 2. Any other second byte leaves
                        // the EMV mode unchanged.
                        if (uc.slice(1, 1)[0] == 4) {
                            posService.setEmvMode(1);
                        } else if (uc.slice(1, 1)[0] == 5) {
                            posService.setEmvMode(2);
                        }
                        posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
                        return false;
                    }
                }
            } else {
                PosLog.logDebug("uc.result() error = " + PosUtils.bytesToHex(new byte[]{uc.getDelay()}));
                posService.onError(QPOSService.Error.TIMEOUT);
            }
        }
        return true;
    }

    /**
     * Parses a check-card response (doCheckCardResult_hh) and reports it.
     */
    private void parseCheckCardResult(QPOSService.DoTradeResult result, ResponseFrame uc) {
        // Payload layout after the two status bytes: a length byte L, then L-4 bytes of track
        // block, 4 bytes of random, 10 of posId, 8 of psamId and 8 of MAC block. These are
        // followed by a length-prefixed PIN block, five length-prefixed text fields and, if bytes
        // remain, three track-length bytes. For example, L=20 puts the track block at offsets
        // 3–18, the random at 19–22 and posId from 23.
        PosLog.logDebug("doCheckCardResult_hh");
        Hashtable<String, String> holder = new Hashtable<String, String>();
        int len = uc.length();

        int offset = 2;

        String trackblock = null;
        String trackRandomNumber = null;
        String psamId = null;
        String posId = null;
        String pinblock = null;
        String macblock = null;
        String formatID = null;
        String maskedPAN = null;
        String expiryDate = null;
        String cardholderName = null;
        String serviceCode = null;

        String track1Length = "";
        String track2Length = "";
        String track3Length = "";

        byte[] myRandomDataLength = new byte[1];
        myRandomDataLength[0] = uc.getByte(offset);
        offset += 1;
        int randData_len = PosUtils.bytesToInt(myRandomDataLength);

        // L must be at least 4, because the track block is L minus the 4-byte random that follows
        // it.
        trackblock = PosUtils.bytesToHex(uc.slice(offset, randData_len - 4));
        offset += randData_len - 4;

        trackRandomNumber = PosUtils.bytesToHex(uc.slice(offset, 4));
        offset += 4;

        posId = PosUtils.bytesToHex(uc.slice(offset, 10));
        offset += 10;

        psamId = PosUtils.bytesToHex(uc.slice(offset, 8));
        offset += 8;

        macblock = PosUtils.bytesToHex(uc.slice(offset, 8));
        offset += 8;

        // get pinblock
        byte[] pinblockDataLength = new byte[1];
        pinblockDataLength[0] = uc.getByte(offset);
        offset += 1;
        int pinBlock_len = PosUtils.bytesToInt(pinblockDataLength);
        pinblock = PosUtils.bytesToHex(uc.slice(offset, pinBlock_len));
        offset += pinBlock_len;

        int TlvPackageLen = 0;
        // formatID
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        // The text fields are decoded with the platform default charset.
        formatID = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // maskedPAN
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        maskedPAN = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // expiryDate
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        expiryDate = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // serviceCode
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        serviceCode = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // cardholderName
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        cardholderName = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        int track1CodeLen = 0;
        int track2CodeLen = 0;
        int track3CodeLen = 0;
        // The track-length bytes are optional. When the frame ends after cardholderName, all three
        // keys hold empty strings.
        if (offset < len) {
            // track1Length
            track1CodeLen = uc.getByte(offset);
            offset += 1;

            // track2Length
            track2CodeLen = uc.getByte(offset);
            offset += 1;

            // track3Length
            track3CodeLen = uc.getByte(offset);
            offset += 1;
            // The lengths are written as signed decimal strings, so 0x90 would appear as "-112".
            track1Length = new StringBuilder(String.valueOf(track1CodeLen)).toString();
            track2Length = new StringBuilder(String.valueOf(track2CodeLen)).toString();
            track3Length = new StringBuilder(String.valueOf(track3CodeLen)).toString();
        }

        holder.put("formatID", formatID);
        holder.put("maskedPAN", maskedPAN);
        holder.put("expiryDate", expiryDate);
        holder.put("cardholderName", cardholderName);
        holder.put("serviceCode", serviceCode);
        holder.put("trackblock", trackblock);
        holder.put("psamId", psamId);
        holder.put("posId", posId);
        holder.put("pinblock", pinblock);
        holder.put("macblock", macblock);

        holder.put("track1Length", track1Length);
        holder.put("track2Length", track2Length);
        holder.put("track3Length", track3Length);
        holder.put("trackRandomNumber", trackRandomNumber);

        // The map always holds all fourteen keys. Absent optional values are empty strings, not
        // nulls.
        posService.onDoTradeResult(result, holder);
    }

    /**
     * 验证刷卡数据
     * @param result
     * @param uc
     */
    private void verifyAndParseCardResult(QPOSService.DoTradeResult result, ResponseFrame uc) {
        // The last 8 bytes are a MAC over everything before them. For a 60-byte frame, calcMac
        // covers bytes 0–51 and is compared with bytes 52–59. The first differing byte reports
        // MAC_ERROR and returns, so no trade-result callback follows. The parse offsets below
        // never reach the MAC bytes.
        Hashtable<String, String> holder = new Hashtable<String, String>();
        int offset = 2;
        int len = uc.length();
        byte[] macSrc = uc.slice(0, uc.length()-8);
        byte[] macdes = ApduPacket.calcMac(macSrc, macSrc.length);
        byte[] mymac = uc.slice(uc.length()-8, 8);
        PosLog.logDebug("my mac:" + PosUtils.bytesToHex(mymac));
        for (int i = 0; i < macdes.length; i++) {
            if (mymac[i] != macdes[i]) {
                posService.onError(QPOSService.Error.MAC_ERROR);
                return;
            }
        }

        String trackblock = null;
        String psamId = null;
        String posId = null;
        String pinblock = null;
        String macblock = null;

        String formatID = null;
        String maskedPAN = null;
        String expiryDate = null;
        String cardholderName = null;
        String serviceCode = null;

        // get trackblock (reported together with its length byte)
        byte[] myRandomDataLength = new byte[1];
        // After the length byte at offset 2, offset moves past the L bytes that follow it. For
        // L=16, the PIN block starts at offset 19.
        myRandomDataLength[0] = uc.getByte(offset);
        offset += 1;
        int randData_len = PosUtils.bytesToInt(myRandomDataLength);
        trackblock = PosUtils.bytesToHex(uc.slice(2, randData_len + 1));
        offset += randData_len;

        // get pinblock
        pinblock = PosUtils.bytesToHex(uc.slice(offset, 12));
        offset += 12;

        psamId = PosUtils.bytesToHex(uc.slice(offset, 8));
        offset += 8;

        posId = PosUtils.bytesToHex(uc.slice(offset, 10));
        offset += 10;

        macblock = PosUtils.bytesToHex(uc.slice(offset, 8));
        offset += 8;

        int TlvPackageLen = 0;
        // formatID
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        formatID = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // maskedPAN
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        maskedPAN = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // expiryDate
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        expiryDate = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // serviceCode
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        serviceCode = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // cardholderName
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        cardholderName = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        String activateCode = "";
        PosLog.logDebug("countLen: " + len + ", index: " + offset);
        // The activation code is read only when at least one byte sits between the text fields and
        // the trailing MAC. It carries its own length byte at offset.
        if(offset < (len - 8) ) {
            activateCode = PosUtils.bytesToHex(uc.slice(offset + 1, uc.getByte(offset)));
        }

        holder.put("formatID", formatID);
        holder.put("maskedPAN", maskedPAN);
        holder.put("expiryDate", expiryDate);
        holder.put("cardholderName", cardholderName);
        holder.put("serviceCode", serviceCode);
        holder.put("trackblock", trackblock);
        holder.put("psamId", psamId);
        holder.put("posId", posId);
        holder.put("pinblock", pinblock);
        holder.put("macblock", macblock);
        holder.put("activateCode", activateCode);

        posService.onDoTradeResult(result, holder);
    }
    
    /**
     * 解析 MCR 结果并返回 Hashtable
     */
    private Hashtable<String, Object> parseEncryptedCardResult(QPOSService.DoTradeResult result, ResponseFrame uc) {
        // Shares parseSwipeCardResult's layout but returns the data in a map instead of calling
        // back. It also ignores any bytes after the encrypted PAN. Layout: three length-prefixed
        // encrypted tracks, five length-prefixed text fields, a length-prefixed PIN block, a track
        // KSN and a PIN KSN. Then, each only if bytes remain, come a track random, a PIN random, a
        // text PSAM id, three track-length bytes and a length-prefixed encrypted PAN.
        Hashtable<String, Object> hashtable = new Hashtable<>();
        hashtable.put("code", false);
        
        Hashtable<String, String> holder = new Hashtable<String, String>();
        int offset = 2;
        int len = uc.length();

        String encTrack1 = null;
        String encTrack2 = null;
        String encTrack3 = null;

        String formatID = null;
        String maskedPAN = null;
        String expiryDate = null;
        String cardholderName = null;
        String serviceCode = null;

        String track1Length = "";
        String track2Length = "";
        String track3Length = "";

        byte[] myTrack1DataLength = new byte[1];
        byte[] myTrack2DataLength = new byte[1];
        byte[] myTrack3DataLength = new byte[1];

        // get encTrack1
        int encTrack1Len = uc.getByte(offset);
        offset += 1;
        encTrack1 = PosUtils.bytesToHex(uc.slice(offset, encTrack1Len));
        offset += encTrack1Len;

        // get encTrack2
        int encTrack2Len = uc.getByte(offset);
        offset += 1;
        encTrack2 = PosUtils.bytesToHex(uc.slice(offset, encTrack2Len));
        offset += encTrack2Len;

        // get encTrack3
        int encTrack3Len = uc.getByte(offset);
        offset += 1;
        encTrack3 = PosUtils.bytesToHex(uc.slice(offset, encTrack3Len));
        offset += encTrack3Len;

        // formatID
        int TlvPackageLen = uc.getByte(offset);
        offset += 1;
        formatID = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // maskedPAN
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        maskedPAN = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // expiryDate
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        expiryDate = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // serviceCode
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        serviceCode = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // cardholderName
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        cardholderName = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;
        // get encPinBlock
        int pinBlock_len = uc.getByte(offset);
        offset += 1;
        String encPinBlock = PosUtils.bytesToHex(uc.slice(offset, pinBlock_len));
        offset += pinBlock_len;

        // track ksn
        int trackRsaksn_len = uc.getByte(offset);
        offset += 1;
        String trackRsaksn = PosUtils.bytesToHex(uc.slice(offset, trackRsaksn_len));
        offset += trackRsaksn_len;

        // pin ksn
        int pinRsaksn_len = uc.getByte(offset);
        offset += 1;
        String pinRsaksn = PosUtils.bytesToHex(uc.slice(offset, pinRsaksn_len));
        offset += pinRsaksn_len;

        String trackRandomNumber = "";
        String pinRandomNumber = "";
        // myTrack1DataLength is reused as scratch for every optional length. These fields must
        // appear in this exact order, and a missing earlier one cannot be skipped.
        if (offset < len) {
            myTrack1DataLength[0] = uc.getByte(offset);
            offset += 1;
            trackRandomNumber = PosUtils.bytesToHex(uc.slice(offset, myTrack1DataLength[0]));
            offset += myTrack1DataLength[0];
        }

        if (offset < len) {
            myTrack1DataLength[0] = uc.getByte(offset);
            offset += 1;
            pinRandomNumber = PosUtils.bytesToHex(uc.slice(offset, myTrack1DataLength[0]));
            offset += myTrack1DataLength[0];
        }

        String psamID = "";
        if (offset < len) {
            myTrack1DataLength[0] = uc.getByte(offset);
            offset += 1;
            psamID = new String(uc.slice(offset, myTrack1DataLength[0]));
            offset += myTrack1DataLength[0];
        }

        if (offset < len) {
            // track1Length
            myTrack1DataLength[0] = uc.getByte(offset);
            offset += 1;
            // The raw signed byte is printed here, whereas parseSwipeCardResult prints
            // PosUtils.bytesToInt of the same byte.
            track1Length = new StringBuilder(String.valueOf(myTrack1DataLength[0])).toString();

            // track2Length
            myTrack2DataLength[0] = uc.getByte(offset);
            offset += 1;
            track2Length = new StringBuilder(String.valueOf(myTrack2DataLength[0])).toString();

            // track3Length
            myTrack3DataLength[0] = uc.getByte(offset);
            offset += 1;
            track3Length = new StringBuilder(String.valueOf(myTrack3DataLength[0])).toString();
        }

        String encPAN = "";
        if (offset < len) {
            myTrack1DataLength[0] = uc.getByte(offset);
            offset += 1;
            encPAN = PosUtils.bytesToHex(uc.slice(offset, myTrack1DataLength[0]));
            offset += myTrack1DataLength[0];
        }

        String ksn = "";
        String partialTrack = "";
        // encTracks joins the hex of tracks 2 and 3 only; track 1 stays separate under encTrack1.
        String encTracks = new StringBuilder(String.valueOf(encTrack2)).append(encTrack3).toString();

        holder.put("formatID", formatID);
        holder.put("maskedPAN", maskedPAN);
        holder.put("expiryDate", expiryDate);
        holder.put("cardholderName", cardholderName);
        // ksn and partialTrack are always sent as empty strings. The KSNs are returned under
        // trackksn and pinKsn.
        holder.put("ksn", ksn);
        holder.put("serviceCode", serviceCode);
        holder.put("track1Length", track1Length);
        holder.put("track2Length", track2Length);
        holder.put("track3Length", track3Length);
        holder.put("encTracks", encTracks.trim());
        holder.put("encTrack1", encTrack1);
        holder.put("encTrack2", encTrack2);
        holder.put("encTrack3", encTrack3);
        holder.put("partialTrack", partialTrack);
        holder.put("pinBlock", encPinBlock);
        holder.put("pinKsn", pinRsaksn);
        holder.put("trackksn", trackRsaksn);
        holder.put("trackRandomNumber", trackRandomNumber);
        holder.put("pinRandomNumber", pinRandomNumber);
        holder.put("psamNo", psamID);
        holder.put("encPAN", encPAN);

        PosLog.logDebug("SWIPE_CARD_OK:" + PosUtils.bytesToHex(uc.slice(0, uc.length())));
        // Unlike the other parsers, this one returns the trade result without calling
        // onDoTradeResult.
        hashtable.put("result", true);
        hashtable.put("code", true);
        hashtable.put("DoTradeResult", result);
        hashtable.put("content", holder);
        return hashtable;
    }

    /**
     * Parses swipe card data and reports it.
     *
     * @param uc
     */
    private void parseSwipeCardResult(QPOSService.DoTradeResult result, ResponseFrame uc) {
        // Reads the same layout as parseEncryptedCardResult and reports it through
        // onDoTradeResult. Bytes left after the encrypted PAN go to PosUtils.queryCardData. The
        // result argument is passed through unchanged, so the same parser serves BAD_SWIPE, NONE,
        // MCR and NFC outcomes.
        Hashtable<String, String> holder = new Hashtable<String, String>();
        int offset = 2;
        int len = uc.length();

        String encTrack1 = null;
        String encTrack2 = null;
        String encTrack3 = null;

        String formatID = null;
        String maskedPAN = null;
        String expiryDate = null;
        String cardholderName = null;
        String serviceCode = null;

        String track1Length = "";
        String track2Length = "";
        String track3Length = "";

        byte[] myTrack1DataLength = new byte[1];
        byte[] myTrack2DataLength = new byte[1];
        byte[] myTrack3DataLength = new byte[1];

        // get encTrack1
        int encTrack1Len = uc.getByte(offset);
        offset += 1;
        encTrack1 = PosUtils.bytesToHex(uc.slice(offset, encTrack1Len));
        offset += encTrack1Len;

        // get encTrack2
        int encTrack2Len = uc.getByte(offset);
        offset += 1;
        encTrack2 = PosUtils.bytesToHex(uc.slice(offset, encTrack2Len));
        offset += encTrack2Len;

        // get encTrack3
        int encTrack3Len = uc.getByte(offset);
        offset += 1;
        encTrack3 = PosUtils.bytesToHex(uc.slice(offset, encTrack3Len));
        offset += encTrack3Len;

        // formatID
        int TlvPackageLen = uc.getByte(offset);
        offset += 1;
        formatID = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // maskedPAN
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        maskedPAN = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // expiryDate
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        expiryDate = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // serviceCode
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        serviceCode = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;

        // cardholderName
        TlvPackageLen = uc.getByte(offset);
        offset += 1;
        cardholderName = new String(uc.slice(offset, TlvPackageLen));
        offset += TlvPackageLen;
        // get encPinBlock
        int pinBlock_len = uc.getByte(offset);
        offset += 1;
        String encPinBlock = PosUtils.bytesToHex(uc.slice(offset, pinBlock_len));
        offset += pinBlock_len;

        // track ksn
        int trackRsaksn_len = uc.getByte(offset);
        offset += 1;
        String trackRsaksn = PosUtils.bytesToHex(uc.slice(offset, trackRsaksn_len));
        offset += trackRsaksn_len;

        // pin ksn
        int pinRsaksn_len = uc.getByte(offset);
        offset += 1;
        String pinRsaksn = PosUtils.bytesToHex(uc.slice(offset, pinRsaksn_len));
        offset += pinRsaksn_len;

        String trackRandomNumber = "";
        String pinRandomNumber = "";
        if (offset < len) {
            myTrack1DataLength[0] = uc.getByte(offset);
            offset += 1;
            trackRandomNumber = PosUtils.bytesToHex(uc.slice(offset, myTrack1DataLength[0]));
            offset += myTrack1DataLength[0];
        }

        if (offset < len) {
            myTrack1DataLength[0] = uc.getByte(offset);
            offset += 1;
            pinRandomNumber = PosUtils.bytesToHex(uc.slice(offset, myTrack1DataLength[0]));
            offset += myTrack1DataLength[0];
        }

        String psamID = "";
        if (offset < len) {
            myTrack1DataLength[0] = uc.getByte(offset);
            offset += 1;
            psamID = new String(uc.slice(offset, myTrack1DataLength[0]));
            offset += myTrack1DataLength[0];
        }

        if (offset < len) {
            // track1Length
            myTrack1DataLength[0] = uc.getByte(offset);
            offset += 1;
            // Unlike the encrypted-result parser, the lengths here go through PosUtils.bytesToInt
            // rather than being printed as raw signed bytes.
            track1Length = new StringBuilder(String.valueOf(PosUtils.bytesToInt(myTrack1DataLength))).toString();

            // track2Length
            myTrack2DataLength[0] = uc.getByte(offset);
            offset += 1;
            track2Length = new StringBuilder(String.valueOf(PosUtils.bytesToInt(myTrack2DataLength))).toString();

            // track3Length
            myTrack3DataLength[0] = uc.getByte(offset);
            offset += 1;
            track3Length = new StringBuilder(String.valueOf(PosUtils.bytesToInt(myTrack3DataLength))).toString();
        }

        String encPAN = "";
        if (offset < len) {
            myTrack1DataLength[0] = uc.getByte(offset);
            offset += 1;
            encPAN = PosUtils.bytesToHex(uc.slice(offset, myTrack1DataLength[0]));
            offset += myTrack1DataLength[0];
        }

        if (offset < len){
            // The whole remainder, together with the current encryMode, goes to queryCardData.
            // Only its posID entry is kept, under key "posID".
            Hashtable<String, String> skbInfo = PosUtils.queryCardData(encryMode, uc.slice(offset, len - offset));
            offset += (len - offset);
            holder.put("posID" , skbInfo.get("posID"));
        }

        String ksn = "";
        String partialTrack = "";
        // String.valueOf then append gives the concatenated hex of tracks 2 and 3. trim is applied
        // when it is stored.
        String encTracks = new StringBuilder(String.valueOf(encTrack2)).append(encTrack3).toString();

        holder.put("formatID", formatID);
        holder.put("maskedPAN", maskedPAN);
        holder.put("expiryDate", expiryDate);
        holder.put("cardholderName", cardholderName);
        holder.put("ksn", ksn);
        holder.put("serviceCode", serviceCode);
        holder.put("track1Length", track1Length);
        holder.put("track2Length", track2Length);
        holder.put("track3Length", track3Length);
        holder.put("encTracks", encTracks.trim());
        holder.put("encTrack1", encTrack1);
        holder.put("encTrack2", encTrack2);
        holder.put("encTrack3", encTrack3);
        holder.put("partialTrack", partialTrack);
        holder.put("pinBlock", encPinBlock);
        holder.put("pinKsn", pinRsaksn);
        holder.put("trackksn", trackRsaksn);
        holder.put("trackRandomNumber", trackRandomNumber);
        holder.put("pinRandomNumber", pinRandomNumber);
        holder.put("psamNo", psamID);
        holder.put("encPAN", encPAN);

        PosLog.logDebug("SWIPE_CARD_OK:" + PosUtils.bytesToHex(uc.slice(0, uc.length())));
        // The holder passed here contains posID only when trailing bytes were present.
        posService.onDoTradeResult(result, holder);

    }

    /**
     * Frame layout: type byte, length-prefixed random, length-prefixed amount, length-prefixed
     * extra, then an 8-byte MAC over everything before it. The extra 3 in the size covers the
     * three length bytes. For example, random "1234", amount "100" and empty extra give len=8 and
     * a 19-byte frame: 11 data bytes plus the MAC. random and extraString must be non-null. An
     * amount that is null or empty is sent with length 0.
     */
    private ResponseFrame buildPollCommand(int type, String random, String amountString, String extraString, int timeout, PosTransport pos) {
        PosLog.logDebug(">>>random: " + random);
        byte[] inputType = {(byte) type};
        byte[] bytes_random = random.getBytes();
        byte[] amountBytes;
        if (amountString == null || "".equals(amountString)) {
            amountBytes = new byte[0];
        } else {
            amountBytes = amountString.getBytes();
        }
        byte[] extraBytes = extraString.getBytes();

        int len = inputType.length + bytes_random.length + amountBytes.length + extraBytes.length;
        PosLog.logDebug("r leng: " + bytes_random.length);
        // Each length prefix is one byte, so a field longer than 255 bytes wraps around in its
        // prefix while the full bytes are still copied.
        byte[] paras = new byte[len + 8 + 3];
        int p = 0;
        System.arraycopy(inputType, 0, paras, p, inputType.length);
        p += inputType.length;
        paras[p] = (byte) bytes_random.length;
        p++;
        System.arraycopy(bytes_random, 0, paras, p, bytes_random.length);
        p += bytes_random.length;
        paras[p] = (byte) amountBytes.length;
        p++;
        System.arraycopy(amountBytes, 0, paras, p, amountBytes.length);
        p += amountBytes.length;
        paras[p] = (byte) extraBytes.length;
        p++;
        System.arraycopy(extraBytes, 0, paras, p, extraBytes.length);
        p += extraBytes.length;
        assert p == len;
        // The MAC covers all bytes up to the slot it fills. Any change to the field order alters
        // the MAC the device checks.
        System.arraycopy(ApduPacket.calcMac(paras, paras.length - 8), 0, paras, p, 8);
        p += 8;
        assert p == len + 8;

        CommandPacket pack = new CommandPacket(16, 16, timeout, paras);
        pos.sendCommand(pack);
        // The waiting-for-user signal fires after the command is sent and before the blocking wait
        // for the card.
        posService.onRequestWaitingUser();
        return pos.receiveCommandResult(timeout);
    }

    private ResponseFrame buildTradeCommand(PosTransport pos, String tradeAmount, int timeout, String amountIcon, String subTime,
                                            String random, String extra, int keyIndex, QPOSService.CardTradeMode cardTradeMode) {

        // Frame layout: length-prefixed amount (raw string bytes) and the card-mode byte. Then
        // come a length-prefixed amount icon (hex), the flow-control byte, length-prefixed subTime
        // and random (both hex) and length-prefixed extra (raw bytes). The frame ends with
        // keyIndex, the online flag and the PIN-encryption flag. There is no MAC. Amount "100" in
        // swipe-only mode with every other field empty and keyIndex 0 gives 13 bytes: 03 '1' '0'
        // '0' 02 00 flow 00 00 00 00 online pin.
        int p = 0;

        byte[] amountIconData = new byte[0];
        byte[] byte_money = new byte[0];
        byte[] subTimeData = new byte[0];
        byte[] randomNumberData = new byte[0];
        byte[] extraData = new byte[0];


        int amountIconLen = 0;
        if (amountIcon != null && !"".equals(amountIcon)) {
            amountIconData = PosUtils.hexToBytes(amountIcon.trim());
            amountIconLen = amountIconData.length;
        }

        int moneyLen = 0;
        if (tradeAmount != null && !"".equals(tradeAmount)) {
            byte_money = tradeAmount.trim().getBytes();
            moneyLen = byte_money.length;
        }

        int subTimeLen = 0;
        if (subTime != null && !"".equals(subTime)) {
            subTimeData = PosUtils.hexToBytes(subTime.trim());
            subTimeLen = subTimeData.length;
        }

        int randomLen = 0;
        if (random != null && !"".equals(random)) {
            randomNumberData = PosUtils.hexToBytes(random.trim());
            randomLen = randomNumberData.length;
        }

        int extraLen = 0;
        if (extra != null && !"".equals(extra)) {
            extraData = extra.trim().getBytes();
            extraLen = extraData.length;
        }
        // The sum is ten fixed one-byte slots (length prefixes, mode, flow, keyIndex and two
        // flags) plus the variable field lengths. It must change whenever a field is added.
        byte[] paraOne = new byte[moneyLen + 1 + 1 + 1 + amountIconLen + 1 + 1 + subTimeLen + 1 + randomLen + 1
                + extraLen + 1 + 1 + 1];

        paraOne[p++] = (byte) moneyLen;

        System.arraycopy(byte_money, 0, paraOne, p, moneyLen);
        p += moneyLen;
        // swiperType
        if (cardTradeMode == QPOSService.CardTradeMode.ONLY_INSERT_CARD) {
            paraOne[p++] = 0x01;
        } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_SWIPE_CARD) {
            paraOne[p++] = 0x02;
        } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_INSERT_CARD) {
            paraOne[p++] = 0x03;
        } else if (cardTradeMode == QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE) {
            paraOne[p++] = 0x04;
        } else {
            // A null or unlisted mode is encoded the same as SWIPE_INSERT_CARD.
            paraOne[p++] = 0x03;
        }
        // amountIcon
        paraOne[p++] = (byte) amountIconLen;
        System.arraycopy(amountIconData, 0, paraOne, p, amountIconLen);
        p += amountIconLen;

        // 流程控制
        if (posService.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
            paraOne[p++] = 1;
        } else if(posService.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
            paraOne[p++] = 3;
        } else {
            paraOne[p++] = 0;
        }

        // subTime
        paraOne[p++] = (byte) subTimeLen;
        System.arraycopy(subTimeData, 0, paraOne, p, subTimeLen);
        p += subTimeLen;

        // randomNumber
        paraOne[p++] = (byte) randomLen;
        System.arraycopy(randomNumberData, 0, paraOne, p, randomLen);
        p += randomLen;

        // extra
        paraOne[p++] = (byte) extraLen;
        System.arraycopy(extraData, 0, paraOne, p, extraLen);
        p += extraLen;

        // keyIndex
        paraOne[p++] = (byte) keyIndex;

        if (posService.isOnlineModeSupported()) {
            paraOne[p++] = 1;
        } else {
            paraOne[p++] = 0;
        }
        // Online mode is cleared right after it is read and PIN encryption is set back on. Callers
        // must set either flag again before every trade that needs a non-default value.
        posService.setOnlineModeSupported(false);

        if (posService.isPinEncryptSupported()) {
            paraOne[p++] = 1;
        } else {
            paraOne[p++] = 0;
        }
        posService.setPinEncryptSupported(true);

        // Unlike the other two builders, this one does not call onRequestWaitingUser before
        // blocking.
        CommandPacket pack = new CommandPacket(22, 32, timeout, paraOne);
        pos.sendCommand(pack);
        return pos.receiveCommandResult(timeout);

    }

    /**
     * 执行交易(扩展版本)
     */
    private ResponseFrame buildExtendedTradeCommand(PosTransport pos, String tradeAmount, int timeout, String amountIcon, String subTime,
                                            String random, String extra, int keyIndex, QPOSService.CardTradeMode cardTradeMode, String tradeType, String currencyCode, String customDisplayString) {

        // Extends the basic trade layout with a trade-type byte, a two-byte currency code and a
        // length-prefixed custom display string (hex). It ends with an 8-byte MAC over all
        // preceding bytes. It also supports three tap modes and supplies defaults for time, trade
        // type and currency.
        int p = 0;

        byte[] amountIconData = new byte[0];
        byte[] byte_money = new byte[0];
        byte[] subTimeData = new byte[0];
        byte[] randomNumberData = new byte[0];
        byte[] extraData = new byte[0];
        byte[] customDisplayStringData = new byte[0];


        int amountIconLen = 0;
        if (amountIcon != null && !"".equals(amountIcon)) {
            amountIconData = PosUtils.hexToBytes(amountIcon.trim());
            amountIconLen = amountIconData.length;
        }

        int moneyLen = 0;
        if (tradeAmount != null && !"".equals(tradeAmount)) {
            byte_money = tradeAmount.trim().getBytes();
            moneyLen = byte_money.length;
        }
        // 交易时间
        if (subTime == null || "".equals(subTime)) {
            // With no subTime given, the current local time as 14 digits is used. hexToBytes then
            // packs each digit pair into one byte, giving 7 bytes on the wire.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            Date transDate = Calendar.getInstance().getTime();
            subTime = simpleDateFormat.format(transDate);
        }
        int subTimeLen = 0;
        if (subTime != null && !"".equals(subTime)) {
            subTimeData = PosUtils.hexToBytes(subTime.trim());
            subTimeLen = subTimeData.length;
        }

        int randomLen = 0;
        if (random != null && !"".equals(random)) {
            randomNumberData = PosUtils.hexToBytes(random.trim());
            randomLen = randomNumberData.length;
        }

        int extraLen = 0;
        if (extra != null && !"".equals(extra)) {
            extraData = extra.trim().getBytes();
            extraLen = extraData.length;
        }

        int customDisplayLen = 0;

        if(customDisplayString!=null && !"".equals(customDisplayString)){
            customDisplayStringData = PosUtils.hexToBytes(customDisplayString.trim());
            customDisplayLen = customDisplayStringData.length;
        }

        // 14 fixed single-byte slots, two bytes of currency counted as the 2, the variable field
        // lengths and the 8-byte MAC. This total must match the writes below exactly or the MAC
        // copy overruns.
        int paraslen = moneyLen+1+1+1+amountIconLen+1+1+subTimeLen+1+randomLen+1+extraLen
                +1+1+1+1+2+1+customDisplayLen
                +8;

        byte[] paraOne = new byte[paraslen];

        paraOne[p++] = (byte) moneyLen;

        System.arraycopy(byte_money, 0, paraOne, p, moneyLen);
        p += moneyLen;
        // swiperType
        if (cardTradeMode == QPOSService.CardTradeMode.ONLY_INSERT_CARD) {
            paraOne[p++] = 0x01;
        } else if (cardTradeMode == QPOSService.CardTradeMode.ONLY_SWIPE_CARD) {
            paraOne[p++] = 0x02;
        } else if (cardTradeMode == QPOSService.CardTradeMode.SWIPE_INSERT_CARD) {
            paraOne[p++] = 0x03;
        } else if (cardTradeMode == QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE) {
            paraOne[p++] = 0x04;
        } else if(cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD){
        	paraOne[p++] = 0x05;
        } else if(cardTradeMode == QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE ) {
        	paraOne[p++] = 0x06;
        } else if(cardTradeMode == QPOSService.CardTradeMode.ONLY_TAP_CARD) {
        	paraOne[p++] = 0x07;
        }else {
            paraOne[p++] = 0x03;
        }
        // amountIcon
        paraOne[p++] = (byte) amountIconLen;
        System.arraycopy(amountIconData, 0, paraOne, p, amountIconLen);
        p += amountIconLen;

        // 流程控制
        if (posService.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
            paraOne[p++] = 1;
        } else if(posService.getDoTradeMode() == QPOSService.DoTradeMode.IS_DEBIT_OR_CREDIT) {
            paraOne[p++] = 3;
        } else {
            paraOne[p++] = 0;
        }

        // subTime
        paraOne[p++] = (byte) subTimeLen;
        System.arraycopy(subTimeData, 0, paraOne, p, subTimeLen);
        p += subTimeLen;

        // randomNumber
        paraOne[p++] = (byte) randomLen;
        System.arraycopy(randomNumberData, 0, paraOne, p, randomLen);
        p += randomLen;

        // extra
        paraOne[p++] = (byte) extraLen;
        System.arraycopy(extraData, 0, paraOne, p, extraLen);
        p += extraLen;

        // keyIndex
        paraOne[p++] = (byte) keyIndex;

        if (posService.isOnlineModeSupported()) {
            paraOne[p++] = 1;
        } else {
            paraOne[p++] = 0;
        }
        // Same one-shot flag handling as the basic command. Online mode is cleared and PIN
        // encryption is restored after being read.
        posService.setOnlineModeSupported(false);

        if (posService.isPinEncryptSupported()) {
            paraOne[p++] = 1;
        } else {
            paraOne[p++] = 0;
        }
        posService.setPinEncryptSupported(true);

        if (tradeType == null || "".equals(tradeType)) {
            tradeType = "01";
        }
        // Only the first byte of the hex trade type is sent, so "0102" sends just 0x01.
        byte[] typeBytes = PosUtils.hexToBytes(tradeType);
        paraOne[p++] = typeBytes[0];
        //获取货币代码
        if (currencyCode == null || "".equals(currencyCode)) {
            //default is ￥
            currencyCode = "0156"; //default: 156
        }
        // A three-digit code gets a leading zero so that it forms two hex bytes. For example,
        // "123" becomes "0123", which is sent as 0x01 0x23. A longer code sends only its first two
        // bytes.
        if (currencyCode.length() == 3) {
            currencyCode = "0" + currencyCode;
        }

        byte[] cuyTypeBytes  = PosUtils.hexToBytes(currencyCode);
        paraOne[p++] = cuyTypeBytes[0];
        // 5F2A长度为2
        paraOne[p++] = cuyTypeBytes[1];

        paraOne[p++] = (byte) customDisplayLen;
        System.arraycopy(customDisplayStringData, 0, paraOne, p, customDisplayLen);
        p += customDisplayLen;


        // After the MAC is copied in, p equals paraOne.length, which confirms the length sum
        // above.
        byte[] mac = ApduPacket.calcMac(paraOne, paraOne.length-8);
        System.arraycopy(mac, 0, paraOne, p, 8);
        p += 8;

        CommandPacket pack = new CommandPacket(22, 32, timeout, paraOne);
        pos.sendCommand(pack);
        posService.onRequestWaitingUser();
        return pos.receiveCommandResult(timeout);

    }

    /**
     * Walks the PIN reply. Frames with command code 0x41 (the same 65 skipped in the trade
     * handlers) are read past until a data frame arrives. A failed check on a follow-up frame ends
     * the call without a callback. Payload: one leading byte, then a length-prefixed PIN KSN and a
     * length-prefixed PIN block, both hex-encoded into the onReturnGetPinResult map.
     */
    protected void requestPinBlock(PosTransport pos, String pinTransactionData) {
        ResponseFrame uc = buildPinCommand(pos, pinTransactionData);
        boolean ok = posService.checkResponse(uc);
        if (ok) {
            does:
            do {
                // When the follow-up frame passes its check, the loop repeats, so several 0x41
                // frames in a row are all skipped.
                if (uc.getCmdCode() == 0x41) {
                    uc = posService.readNextResponse(pos);
                    if (posService.checkResponse(uc))

                        continue;
                    break;
                }

                Hashtable<String, String> holder = new Hashtable<String, String>();
                int offset = 0;
                byte[] myPinblock_data = new byte[1];

                // the first byte is read but not used
                myPinblock_data[0] = uc.getByte(offset);
                offset += 1;

                // get pinKsn
                int pinKsnLen = uc.getByte(offset);
                offset += 1;

                String pinKsn = PosUtils.bytesToHex(uc.slice(offset, pinKsnLen));
                offset += pinKsnLen;

                // get pinblock
                int pinBlock_len = uc.getByte(offset);
                offset += 1;
                String pinBlock = PosUtils.bytesToHex(uc.slice(offset, pinBlock_len));
                offset += pinBlock_len;

                holder.put("pinKsn", pinKsn);
                holder.put("pinBlock", pinBlock);
                posService.onReturnGetPinResult(holder);
                break;
            } while (true);
        }
    }


    /**
     * Builds the frame as a hex string: "06", the length from intToShortHexBytes, the data as hex
     * of its default-charset bytes, and a closing "00". The string is then converted back to
     * bytes. Data "AB" gives "06", the encoded length 2, "4142" and "00". A null or empty input
     * sends length 0 with no data. The 60-unit timeout is fixed and is used both for the command
     * and for the wait.
     */
    private ResponseFrame buildPinCommand(PosTransport pos, String pinTransactionData) {
        int datalen = 0;
        String strdata = "";
        if (pinTransactionData == null || "".equals(pinTransactionData)) {
            datalen = 0;
        } else {
            datalen = pinTransactionData.getBytes().length;
            strdata = PosUtils.bytesToHex(pinTransactionData.getBytes());
        }
        byte[] len = PosUtils.intToShortHexBytes(datalen);

        String pinCommand = "06" + PosUtils.bytesToHex(len) + strdata + "00";

        byte[] pins = PosUtils.hexToBytes(pinCommand);
        CommandPacket pack = new CommandPacket(16, 112, 60, pins);
        pos.sendCommand(pack);
        return pos.receiveCommandResult(60);
    }


}
