/*
 * Turns batches of hex command strings into framed packets, sends each over a PosTransport and
 * gathers the replies. It also does single-shot ICC power on, ICC power off and APDU-result reads.
 * Every batch frame starts with a two-character key type, a 14-character time string and "80". The
 * key type then picks one of three layouts: data passed through, one 80FA block, or chunks of a
 * longer string. sendBatchApdu reports through callbacks on the held QPOSService, while
 * sendBatchApduForResult returns the map or null. Each reply goes through service.checkResponse
 * before its bytes are read.
 */
package com.gardazo.xpos;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApduCommandHandler {

    /**
     * Receives every outcome callback and acts as the checkResponse gate for every reply. It is
     * set once by the constructor.
     */
    private QPOSService service;

    protected ApduCommandHandler(QPOSService service) {
        this.service = service;
    }

    /**
     * Sends entries in the map's insertion order and collects each reply's hex under the same key.
     * On full success the map goes to onReturnBatchSendAPDUResult once, at the end. An empty batch
     * yields that callback with an empty map. Bad input stops the batch with
     * onError(INPUT_INVALID_FORMAT) and no result callback, so entries already sent are not
     * reported.
     */
    protected void sendBatchApdu(PosTransport pos, LinkedHashMap<Integer, String[]> batchAPDU) {
        LinkedHashMap<Integer, String> apduResponses = new LinkedHashMap<>();
        for (Map.Entry<Integer, String[]> entry : batchAPDU.entrySet()) {
            Integer key = entry.getKey();
            PosLog.logTagError("key: " + key);
            String[] apduS = entry.getValue();

            // Each value must be exactly {keyType, timeString, data}. The checks run before this
            // entry is sent, but earlier entries have already gone out.
            if (apduS == null || apduS.length != 3) {
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String keyType = apduS[0];
            if (keyType == null || "".equals(keyType) || keyType.length() != 2) {
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String timeString = apduS[1];
            // The time string must be 14 hex characters, which is 7 bytes once the frame is
            // converted.
            if (timeString == null || "".equals(timeString) || timeString.length() != 14) {
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String apduStr = apduS[2];
            // Data must be whole bytes: "A1B2" passes, "A1B" fails.
            if (apduStr == null || "".equals(apduStr) || apduStr.length() % 2 != 0) {
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String apduHex;
            ResponseFrame response;
            // Every layout shares the prefix keyType + timeString + "80". For example, "13" plus
            // 14 characters plus "80" gives an 18-character start.
            String sendApdu = "80";
            apduHex = keyType;
            apduHex += timeString;
            apduHex += sendApdu;

            // FE data is appended unchanged, and the whole reply, including any status bytes, is
            // stored.
            if ("FE".equals(keyType)) {
                apduHex += apduStr;
                response = transceive(pos, apduHex);
                boolean ok = service.checkResponse(response);
                if (ok) {
                    String value = PosUtils.bytesToHex(response.slice(0, response.length()));
                    apduResponses.put(key, value);
                } else {
                    // When checkResponse fails, this method returns without any callback of
                    // its own.
                    return;
                }
            } else if ("13".equals(keyType) || "14".equals(keyType) || "80".equals(keyType)) {
                // These key types need data in 8-byte blocks of 16 hex characters: 32 characters
                // pass, 24 fail.
                if (apduStr == null || "".equals(apduStr) || apduStr.length() % 16 != 0) {
                    service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);

                    return;
                }
                String h  = "80FA";
                String p1 = "00";
                apduHex += h;
                apduHex += p1;
                apduHex += "00";
                // The length field is the data's byte count, so 32 hex characters give 16. That
                // count is converted by intToShortHexBytes and placed before the data.
                String p3 = PosUtils.bytesToHex(PosUtils.intToShortHexBytes(apduStr.length() / 2));
                apduHex += p3 + apduStr;

                response = transceive(pos, apduHex);
                boolean ok = service.checkResponse(response);
                if (ok) {
                    // The last two reply bytes are split off as the status. Only status 9000
                    // stores the remaining bytes on their own.
                    String value = PosUtils.bytesToHex(response.slice(0, response.length() - 2));
                    String result = PosUtils.bytesToHex(response.slice(response.length() - 2, 2));
                    if ("9000".equals(result)) {
                        apduResponses.put(key, value);
                    } else {
                        // Any other status reports APDU_ERROR and stores data plus status under
                        // this key. It also delivers the partial map, so entries after this one
                        // are never sent.
                        service.onError(QPOSService.Error.APDU_ERROR);
                        apduResponses.put(key, value + result);
                        service.onReturnBatchSendAPDUResult(apduResponses);
                        return;
                    }
                } else {
                    return;
                }
            } else if ("15".equals(keyType)) {
                //mac
                if (apduStr == null || "".equals(apduStr) || apduStr.length() % 16 != 0) {
                    service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    return;
                }
                // Sixteen zero characters (8 bytes) go in front of the data. So 240 characters of
                // input become 256 and still fit in one chunk.
                String lppStr = "0000000000000000";
                apduStr = lppStr + apduStr;
                int macStrLen = apduStr.length();
                // A chunk holds at most 256 hex characters (128 bytes). The prefixed length and
                // 256 are both multiples of 16, so each chunk is full except possibly the last.
                int maxMacLen = 256;
                int chunkCount = 0;
                int chunkStart = 0;
                String res = "";
                // Sends one frame per chunk and advances only on status 9000. For example, 512
                // characters go as two 256-character chunks.
                while (macStrLen > 0) {
                    PosLog.logTagError(">>>>>>>>>>>>>>>>>>>>>>>>>: " + chunkCount);
                    int slen = macStrLen;
                    if (macStrLen > maxMacLen) {
                        slen = maxMacLen;
                    }
                    // The frame is rebuilt from the prefix for each chunk, so nothing from the
                    // previous chunk's frame carries over.
                    apduHex = keyType;
                    apduHex += timeString;
                    apduHex += sendApdu;
                    String macHeader = "80FA";
                    apduHex += macHeader;
                    // The first chunk carries 05 here and every later chunk carries 01. chunkCount
                    // is the only thing that tells them apart.
                    if (chunkCount == 0) {
                        apduHex += "05";
                    } else {
                        apduHex += "01";
                    }
                    apduHex += "00";
                    // chunkStart + slen never passes the string's end, because slen is capped at
                    // the remaining macStrLen.
                    String chunk = apduStr.substring(chunkStart, chunkStart + slen);
                    String chunkLen = PosUtils.bytesToHex(PosUtils.intToShortHexBytes(slen / 2));
                    apduHex += chunkLen + chunk;
                    PosLog.logInfo(">>>>ssss:  " + chunk);
                    PosLog.logInfo(">>>>str:  " + apduHex);
                    response = transceive(pos, apduHex);
                    boolean ok = service.checkResponse(response);
                    if (ok) {
                        String value = PosUtils.bytesToHex(response.slice(0, response.length() - 2));
                        String result = PosUtils.bytesToHex(response.slice(response.length() - 2, 2));
                        if ("9000".equals(result)) {
                            macStrLen -= slen;
                            chunkStart += slen;
                            chunkCount++;
                            // Only the reply to the last chunk is kept. Replies to earlier chunks
                            // are checked for 9000 and then dropped.
                            if (macStrLen == 0) {
                                res = value;
                                break;
                            }
                        } else {
                            service.onError(QPOSService.Error.APDU_ERROR);
                            apduResponses.put(key, value + result);
                            service.onReturnBatchSendAPDUResult(apduResponses);
                            return;
                        }
                    } else {
                        return;
                    }
                }
                PosLog.logInfo(">>>>res:  " + res);
                // The final reply must be 16 hex characters (8 bytes), and only its first 8
                // characters (4 bytes) are stored. Any other length reports APDU_ERROR and
                // delivers the map with the raw value under this key.
                if (res == null || "".equals(res) || res.length() != 16) {
                    service.onError(QPOSService.Error.APDU_ERROR);
                    apduResponses.put(key, res);
                    service.onReturnBatchSendAPDUResult(apduResponses);
                    return;
                } else {
                    apduResponses.put(key, res.substring(0, 8));
                }
            } else {
                // Any key type other than FE, 13, 14, 80 or 15 ends the batch as invalid input.
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
        }
        // This point is reached only when every entry succeeded.
        service.onReturnBatchSendAPDUResult(apduResponses);
    }

    /**
     * Uses the same framing and validation as sendBatchApdu but makes no callbacks. It returns the
     * filled map, or null once any entry is malformed, fails checkResponse, gets a non-9000
     * status, or gives a wrong-length final value for key type 15. Entries sent before a failure
     * get no result, and an empty batch returns an empty map.
     */
    protected LinkedHashMap<Integer, String> sendBatchApduForResult(PosTransport pos, LinkedHashMap<Integer, String[]> batchAPDU) {
        LinkedHashMap<Integer, String> apduResponses = new LinkedHashMap<>();
        for (Map.Entry<Integer, String[]> entry : batchAPDU.entrySet()) {
            Integer key = entry.getKey();
            PosLog.logTagError("key: " + key);
            String[] apduS = entry.getValue();

            if (apduS == null || apduS.length != 3) {
                // Setting the map to null and leaving the for loop makes the method return null.
                apduResponses = null;
                break;
            }
            String keyType = apduS[0];
            if (keyType == null || "".equals(keyType) || keyType.length() != 2) {
                apduResponses = null;
                break;
            }
            String timeString = apduS[1];
            if (timeString == null || "".equals(timeString) || timeString.length() != 14) {
                apduResponses = null;
                break;
            }
            String apduStr = apduS[2];
            if (apduStr == null || "".equals(apduStr) || apduStr.length() % 2 != 0) {
                apduResponses = null;
                break;
            }
            String apduHex;
            ResponseFrame response;
            String h = "80";
            apduHex = keyType;
            apduHex += timeString;
            apduHex += h;


            if ("FE".equals(keyType)) {
                apduHex += apduStr;
                response = transceive(pos, apduHex);
                boolean ok = service.checkResponse(response);
                if (ok) {
                    String value = PosUtils.bytesToHex(response.slice(0, response.length()));
                    apduResponses.put(key, value);
                } else {
                    apduResponses = null;
                    break;
                }
            } else if ("13".equals(keyType) || "14".equals(keyType) || "80".equals(keyType)) {
                if (apduStr == null || "".equals(apduStr) || apduStr.length() % 16 != 0) {
                    apduResponses = null;
                    break;
                }
                // "80FA0000" equals the four pieces appended separately in sendBatchApdu, so both
                // methods build the same frame.
                String sendApdu = "80FA0000";
                apduHex += sendApdu;
                String p3 = PosUtils.bytesToHex(PosUtils.intToShortHexBytes(apduStr.length() / 2));
                apduHex += p3 + apduStr;
                response = transceive(pos, apduHex);
                boolean ok = service.checkResponse(response);
                if (ok) {
                    String value = PosUtils.bytesToHex(response.slice(0, response.length() - 2));
                    String result = PosUtils.bytesToHex(response.slice(response.length() - 2, 2));
                    if ("9000".equals(result)) {
                        apduResponses.put(key, value);
                    } else {
                        apduResponses = null;
                        break;
                    }
                } else {
                    apduResponses = null;
                    break;
                }
            } else if ("15".equals(keyType)) {
                //mac
                if (apduStr == null || "".equals(apduStr) || apduStr.length() % 16 != 0) {
                    apduResponses = null;
                    break;
                }
                String lppStr = "0000000000000000";
                apduStr = lppStr + apduStr;
                int macStrLen = apduStr.length();
                int maxMacLen = 256;
                int chunkCount = 0;
                int chunkStart = 0;
                String res = "";
                while (macStrLen > 0) {
                    PosLog.logTagError(">>>>>>>>>>>>>>>>>>>>>>>>>: " + chunkCount);
                    int slen = macStrLen;
                    if (macStrLen > maxMacLen) {
                        slen = maxMacLen;
                    }
                    apduHex = keyType;
                    apduHex += timeString;
                    apduHex += h;
                    String macHeader = "80FA";
                    apduHex += macHeader;
                    if (chunkCount == 0) {
                        apduHex += "05";
                    } else {
                        apduHex += "01";
                    }
                    apduHex += "00";
                    String chunk = apduStr.substring(chunkStart, chunkStart + slen);
                    String chunkLen = PosUtils.bytesToHex(PosUtils.intToShortHexBytes(slen / 2));
                    apduHex += chunkLen + chunk;
                    PosLog.logInfo(">>>>ssss:  " + chunk);
                    PosLog.logInfo(">>>>str:  " + apduHex);
                    response = transceive(pos, apduHex);
                    boolean ok = service.checkResponse(response);
                    if (ok) {
                        String value = PosUtils.bytesToHex(response.slice(0, response.length() - 2));
                        String result = PosUtils.bytesToHex(response.slice(response.length() - 2, 2));
                        if ("9000".equals(result)) {
                            macStrLen -= slen;
                            chunkStart += slen;
                            chunkCount++;
                            if (macStrLen == 0) {
                                res = value;
                                break;
                            }
                        } else {
                            // Inside the chunk loop a failure returns null directly, because break
                            // would only leave the while loop.
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
                PosLog.logInfo(">>>>res:  " + res);
                if (res == null || "".equals(res) || res.length() != 16) {
                    return null;
                } else {
                    apduResponses.put(key, res.substring(0, 8));
                }
            } else {
                apduResponses = null;
                break;
            }
        }
        // This is null after any break out of the for loop; otherwise it holds one value per key
        // in input order.
        return apduResponses;
    }

    /**
     * Converts the hex frame to bytes, sends it as one CommandPacket, and returns what
     * receiveCommandResult(10) gives. The same value 10 is passed to both the packet and the
     * receive call.
     */
    private ResponseFrame transceive(PosTransport pos, String apduString) {
        CommandPacket command = new CommandPacket(0x16, 0xC0, 10, PosUtils.hexToBytes(apduString));
        pos.sendCommand(command);
        return pos.receiveCommandResult(10);
    }

    /**
     * Parses the reply as a status byte, a length byte, a mask-length byte, then the data. Status
     * 0 reports failure with no data, and a failed checkResponse sends no callback here.
     */
    protected void readApduResult(PosTransport pos, String apduString) {
        CommandPacket command = new CommandPacket(0x16, 0x70, 30, PosUtils.hexToBytes(apduString));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(30);
        boolean ok = service.checkResponse(response);
        if (ok) {
            int index = 0;
            int status = PosUtils.bytesToInt(new byte[]{response.getByte(index++)});
            if (status == 0) {
                service.onReturnApduResult(false, null,0);
            } else {
                int apduLen = PosUtils.bytesToInt(new byte[]{response.getByte(index++)});
                int apduMaskLen = PosUtils.bytesToInt(new byte[]{response.getByte(index++)});
                // Each length byte only reaches 255, so status 0x11 adds 255 to both lengths and
                // 0x12 only to the mask length. For example, status 0x12 with bytes 0x10 and 0x05
                // gives apduLen 16 and reads 260 bytes.
                if (status == 0x11) {
                    apduLen += 255;
                    apduMaskLen += 255;
                } else if (status == 0x12) {
                    apduMaskLen += 255;
                }
                // apduMaskLen sets how many bytes are read from index 3, while apduLen is passed
                // on separately.
                String apdu = PosUtils.bytesToHex(response.slice(index, apduMaskLen));
                service.onReturnApduResult(true, apdu, apduLen);
            }
        }
    }

    /**
     * Reports success only. When checkResponse fails, nothing is called back here.
     */
    protected void powerOffIcc(PosTransport pos) {
        CommandPacket command = new CommandPacket(0x16, 0x80, 10);
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(10);

        boolean ok = service.checkResponse(response);
        if (ok) {
            service.onReturnPowerOffIccResult(true);
        }
    }

    /**
     * For a non-zero status the reply holds 10 bytes from index 1, reported as ksn. Then come an
     * ATR length byte at index 11, a mask-length byte at index 12, and atrMaskLen bytes of ATR
     * from index 13.
     */
    protected void powerOnIcc(PosTransport pos) {
        CommandPacket command = new CommandPacket(0x16, 0x60, 30);
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(30);

        boolean ok = service.checkResponse(response);
        if (ok) {
            int index = 0;
            int status = response.getByte(index++);
            if (status == 0) {
                service.onReturnPowerOnIccResult(false, null, null,0);
            } else {
                String ksn =  PosUtils.bytesToHex(response.slice(index, 10));
                index+=10;
                int atrLen = response.getByte(index++);
                int atrMaskLen = response.getByte(index++);
                String atr = PosUtils.bytesToHex(response.slice(index, atrMaskLen));
                service.onReturnPowerOnIccResult(true, ksn, atr,atrLen);
            }
        }
    }
}
