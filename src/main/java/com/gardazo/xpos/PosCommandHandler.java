/*
 * Turns service requests into command packets for a POS terminal and turns the replies into
 * callbacks on the owning QPOSService. Nearly every method follows one path: build a CommandPacket
 * from two command bytes, a timeout and an optional payload; send it through the given
 * PosTransport; block on receiveCommandResult; and pass the frame to service.checkResponse. Only
 * when that check passes is the status from getDelay read, with 0x00 treated as success, and the
 * payload parsed at fixed offsets. Larger payloads are split into numbered packets, and some
 * operations chain a second command only after the first succeeds. The only state is the service
 * reference, shared by every method.
 */
package com.gardazo.xpos;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Internal helper that translates high-level service commands into raw packets and
 * parses the responses produced by the POS firmware.
 */
public class PosCommandHandler {

    /**
     * Receiver of every result callback and the judge of each response frame; when its
     * checkResponse returns false, the methods here stop without any further callback.
     */
    private QPOSService service;
    /**
     * Payload size of one packet in updateWorkKeyPackets. It also sets the size rules elsewhere:
     * sendPackets128 sends blocks of BLOCK_SIZE * 2 = 128 bytes, and updateWorkKeyPackets requires
     * input in multiples of BLOCK_SIZE * 4 = 256 bytes.
     */
    private static final int BLOCK_SIZE = 64;

    /**
     * The service is stored, not checked, so a null here only fails later, at the first
     * checkResponse call.
     */
    protected PosCommandHandler(QPOSService service) {
        this.service = service;
    }

    /**
     * Sends the caller's bytes as a MAC request with sub-command 0x10. The whole reply payload,
     * hex-encoded, goes to onRequestCalculateMac whenever checkResponse passes; the status code is
     * never examined.
     */
    protected void calculateMac(PosTransport pos, byte[] cmdBytes, int timeout) {
        CommandPacket command = new CommandPacket(0x11, 0x10, timeout, cmdBytes);
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            service.onRequestCalculateMac(PosUtils.bytesToHex(response.slice(0, response.length())));
        }
    }

    /**
     * Same flow as calculateMac, but with sub-command 0x12; the result is reported through the
     * same onRequestCalculateMac callback.
     */
    protected void calculateMacDouble(PosTransport pos, byte[] cmdBytes, int timeout) {
        CommandPacket command = new CommandPacket(0x11, 0x12, timeout, cmdBytes);
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            service.onRequestCalculateMac(PosUtils.bytesToHex(response.slice(0, response.length())));
        }
    }

    /**
     * Fills and returns the caller's table, which checkResponseForTable receives first. "code" is
     * always set and "content" only on success, so a table reused after a success keeps its old
     * "content" on failure.
     */
    protected Hashtable<String, Object> calculateMacToTable(PosTransport pos, byte[] cmdBytes, int timeout, Hashtable<String, Object> rTable) {
        CommandPacket command = new CommandPacket(0x11, 0x10, timeout, cmdBytes);
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponseForTable(response, rTable);
        if (!ok) {
            rTable.put("code", false);
        } else {
            String result = PosUtils.bytesToHex(response.slice(0, response.length()));
            rTable.put("code", true);
            rTable.put("content", result);
        }
        return rTable;
    }


    /**
     * Table form of calculateMacDouble, using sub-command 0x12. It follows the same rules as
     * calculateMacToTable: "code" is always written, and "content" only on success.
     */
    protected Hashtable<String, Object> calculateMacDoubleToTable(PosTransport pos, byte[] cmdBytes, int timeout, Hashtable<String, Object> rTable) {
        CommandPacket command = new CommandPacket(0x11, 0x12, timeout, cmdBytes);
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponseForTable(response, rTable);
        if (!ok) {
            rTable.put("code", false);
        } else {
            String result = PosUtils.bytesToHex(response.slice(0, response.length()));
            rTable.put("code", true);
            rTable.put("content", result);
        }
        return rTable;
    }

    /**
     * Third MAC variant, using sub-command 0x11. Like the other two, it reports the full hex
     * payload whenever checkResponse passes.
     */
    protected void calculateMacAlt(PosTransport pos, byte[] cmdBytes, int timeout) {
        CommandPacket command = new CommandPacket(0x11, 0x11, timeout, cmdBytes);
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            service.onRequestCalculateMac(PosUtils.bytesToHex(response.slice(0, response.length())));
        }
    }

    /**
     * Only status 0x00 (UPDATE_SUCCESS) and 0x08 (UPDATE_FAIL) produce a callback. Any other
     * status, or a rejected frame, ends the call with no result delivered.
     */
    protected void updateWorkKey(PosTransport pos, byte[] cmdBytes, int timeout) {
        CommandPacket command = new CommandPacket(0x10, 0xF0, timeout, cmdBytes);
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            if (response.getDelay() == 0x00) {
                PosLog.logDebug("work++++++++++++++++++++++UPDATE_SUCCESS");
                service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
            } else if (response.getDelay() == 0x08) {
                PosLog.logDebug("work++++++++++++++++++++++UPDATE_FAIL");
                service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            }
        }
    }

    /**
     * Sends the key data as numbered 64-byte packets with command 0x40/0x00 and a fixed 10-second
     * timeout, then a 0x40/0x10 command with a 180-second timeout that returns the final status.
     * The input must be a multiple of 256 bytes; otherwise onError(INPUT_INVALID_FORMAT) is called
     * and nothing is sent. An empty array passes that check, skips the loop and sends only the
     * final command.
     */
    protected void updateWorkKeyPackets(PosTransport pos, byte[] cmdBytes) {

        int remaining = cmdBytes.length;
        int index = 0;
        int countSize = cmdBytes.length;
        // One reused buffer: a two-byte packet offset followed by BLOCK_SIZE data bytes. Each
        // packet overwrites it completely before it is sent.
        byte[] paras = new byte[BLOCK_SIZE + 2];

        PosLog.logDebug("len = " + countSize);

        if (countSize % (BLOCK_SIZE * 4) == 0) {

            while (remaining > 0) {

                // The offset counts 16-byte units. With 256 bytes of input the four packets carry
                // offsets 0, 4, 8 and 12, since index advances by 64 each time.
                int offset = index / 16;

                // If the helper yields two or more bytes, the first two fill the offset field. A
                // single byte goes into the low position, with a zero high byte.
                if (PosUtils.intToShortHexBytes(offset).length > 1) {
                    paras[0] = PosUtils.intToShortHexBytes(offset)[0];
                    paras[1] = PosUtils.intToShortHexBytes(offset)[1];
                } else {
                    paras[0] = 0x00;
                    paras[1] = PosUtils.intToShortHexBytes(offset)[0];
                }
                for (int i = 0; i < BLOCK_SIZE; i++) {
                    paras[i + 2] = cmdBytes[index];
                    index++;
                    remaining--;
                }
                CommandPacket command = new CommandPacket(0x40, 0x00, 10, paras);
                pos.sendCommand(command);
                ResponseFrame response = pos.receiveCommandResult(10);
                boolean ok = service.checkResponse(response);
                // A rejected block stops the whole sequence before the final command, and no
                // update callback is raised from here.
                if (!ok) {
                    return;
                }
                PosLog.logDebug("countSize = " + countSize);
                PosLog.logDebug("index = " + index);
            }
            CommandPacket command = new CommandPacket(0x40, 0x10, 180);
            pos.sendCommand(command);
            ResponseFrame response = pos.receiveCommandResult(180);
            boolean ok = service.checkResponse(response);
            if (ok) {
                PosLog.logDebug("=======uc.result()=" + response.getDelay());
                // Maps the final status to a result: 0x00 is success, 0x01 is failure, 0x03 is a
                // packet verification error and 0x04 is a length error. Any other value gives no
                // callback.
                if (response.getDelay() == 0x00) {
                    service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
                } else if (response.getDelay() == 0x01) {
                    service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
                } else if (response.getDelay() == 0x03) {
                    service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
                } else if (response.getDelay() == 0x04) {
                    service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
                }
            }
        } else {
            service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        }
    }

    /**
     * Sends the hex-decoded data with command 0x16/0xD0. On status 0x00 it reads a two-byte length
     * L at offset 2, then L key bytes from offset 4, then a one-byte check-value length at 4 + L,
     * and the check value from 5 + L. For L = 16 the key is bytes 4..19, the check length is at
     * byte 20 and the check value starts at byte 21. Both length fields are also returned as raw
     * hex strings.
     */
    protected void downloadRsaPublicKey(PosTransport pos, String data, int timeout) {
        CommandPacket command = new CommandPacket(0x16, 0xD0, timeout, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            if (response.getDelay() == 0x00) {
                HashMap<String, String> resultMap = new HashMap<String, String>();
                String randomKeyLen = PosUtils.bytesToHex(response.slice(2, 2));
                String randomKey = PosUtils.bytesToHex(response.slice(4, PosUtils.bytesToInt(response.slice(2, 2))));
                // randomKey
                resultMap.put("randomKeyLen", randomKeyLen);
                resultMap.put("randomKey", randomKey);
                // randomKeyCheckValueLen
                String randomKeyCheckValueLen = PosUtils.bytesToHex(response.slice(PosUtils.bytesToInt(response.slice(2, 2)) + 4, 1));
                //randomKeyCheckValue
                String randomKeyCheckValue = PosUtils.bytesToHex(response.slice(PosUtils.bytesToInt(response.slice(2, 2)) + 5, PosUtils.bytesToInt(response.slice(PosUtils.bytesToInt(response.slice(2, 2)) + 4, 1))));
                resultMap.put("randomKeyCheckValueLen", randomKeyCheckValueLen);
                resultMap.put("randomKeyCheckValue", randomKeyCheckValue);
                service.onReturnDownloadRsaPublicKey(resultMap);
            } else if (response.getDelay() == 0x08) {
                // Every non-zero status reports a null map, so the caller cannot tell 0x08 from
                // other failures.
                service.onReturnDownloadRsaPublicKey(null);
            } else {
                service.onReturnDownloadRsaPublicKey(null);
            }
        }
    }

    /**
     * Sends the hex-decoded key with command 0x10/0xE2, the same bytes that updateMasterKeyStep3
     * uses. Only status 0x00 and 0x08 produce a boolean result.
     */
    protected void setMasterKey(PosTransport pos, String keyString, int timeout) {
        CommandPacket command = new CommandPacket(0x10, 0xE2, timeout, PosUtils.hexToBytes(keyString));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            if (response.getDelay() == 0x00) {
                service.onReturnSetMasterKeyResult(true);
            } else if (response.getDelay() == 0x08) {
                service.onReturnSetMasterKeyResult(false);
            }
        }
    }

    /**
     * Builds a one-byte sub-operation code followed by the caller's hex data: 01 clear, 02 add, 03
     * delete, 04 list, 05 update, 06 read. Clear and list ignore data. The frame is returned
     * unchecked with a fixed 10-second timeout, so each caller applies its own checkResponse and
     * status logic.
     */
    protected ResponseFrame emvDataOperation(PosTransport pos, QPOSService.EMVDataOperation operationType, String data) {
        String command = "";
        switch (operationType) {
            case Clear:
                command = "01";
                break;
            case Add:
                command = "02" + data;
                break;
            case Delete:
                command = "03" + data;
                break;
            case AttainList:
                command = "04";
                break;
            case update:
                command = "05" + data;
                break;
            case getEmv:
                command = "06" + data;
                break;
        }
        CommandPacket packet = new CommandPacket(0x17, 0xA0, 10, PosUtils.hexToBytes(command));
        pos.sendCommand(packet);
        return pos.receiveCommandResult(10);
    }

    /**
     * Counterpart of emvDataOperation for command 0x17/0xA1, with the same sub-operation codes. It
     * has no update case, so an update request leaves the command string empty.
     */
    protected ResponseFrame emvRidOperation(PosTransport pos, QPOSService.EMVDataOperation operationType, String data) {
        String command = "";
        switch (operationType) {
            case Clear:
                command = "01";
                break;
            case Add:
                command = "02" + data;
                break;
            case Delete:
                command = "03" + data;
                break;
            case AttainList:
                command = "04";
                break;
            case getEmv:
                command = "06" + data;
                break;
        }
        CommandPacket packet = new CommandPacket(0x17, 0xA1, 10, PosUtils.hexToBytes(command));
        pos.sendCommand(packet);
        return pos.receiveCommandResult(10);
    }

    /**
     * Applies an EMV data operation and reports only whether the status was 0x00; the reply
     * payload is not read.
     */
    protected void updateEmv(PosTransport pos, QPOSService.EMVDataOperation operationType, String data) {
        ResponseFrame response = emvDataOperation(pos, operationType, data);
        boolean ok = service.checkResponse(response);
        if (ok) {
            if (response.getDelay() == 0x00) {
                service.onReturnUpdateEMVResult(true);
            } else {
                service.onReturnUpdateEMVResult(false);
            }
        }
    }

    /**
     * Runs the operation (usually a read), hex-encodes the reply, and finds the first "9F1B" in
     * it. It skips the four tag characters and two length characters, then takes the next eight
     * hex characters as the value. Only a value of "00000000" reports true; when the tag is absent
     * the value stays empty and the result is false.
     */
    protected void checkEmvResult(PosTransport pos, QPOSService.EMVDataOperation operationType, String data) {
        ResponseFrame response = emvDataOperation(pos, operationType, data);
        boolean ok = service.checkResponse(response);
        if (ok) {
            String resultString = PosUtils.bytesToHex(response.slice(0, response.length()));
            String result = "";
            if (resultString.contains("9F1B")) {
                int index = resultString.indexOf("9F1B");
                result = resultString.substring(index + 6, index + 14);
                PosLog.logDebug("resultString---" + resultString + "\n" + "result" + result);
            }
            if (result.equals("00000000")) {
                service.onReturnUpdateEMVResult(true);
            } else {
                service.onReturnUpdateEMVResult(false);
            }
        }
    }

    /**
     * Writes tag 9F1B with a four-byte value: 00000000 when flag is true and 10000000 when it is
     * false. checkEmvResult later reports true only for the all-zero value. The result here
     * reflects only the status of the write.
     */
    protected void updateEmvFlag(PosTransport pos, QPOSService.EMVDataOperation operationType, boolean flag) {
        String data = null;
        if (flag) {
            data = "9F1B040000000000";
        } else {
            data = "9F1B041000000000";
        }
        ResponseFrame response = emvDataOperation(pos, operationType, data);
        boolean ok = service.checkResponse(response);
        if (ok) {
            if (response.getDelay() == 0x00) {
                service.onReturnUpdateEMVResult(true);
            } else {
                service.onReturnUpdateEMVResult(false);
            }
        }
    }

    /**
     * Same result handling as updateEmv, but sent through emvRidOperation; the reply is reported
     * through the RID callback.
     */
    protected void updateEmvRid(PosTransport pos, QPOSService.EMVDataOperation operationType, String data) {
        ResponseFrame response = emvRidOperation(pos, operationType, data);
        boolean ok = service.checkResponse(response);
        if (ok) {
            if (response.getDelay() == 0x00) {
                service.onReturnUpdateEMVRIDResult(true);
            } else {
                service.onReturnUpdateEMVRIDResult(false);
            }
        }
    }

    /**
     * The payload is "0000" + group, then KSN, IPEK and check value for the track, EMV and PIN
     * sets in that order. All parts are hex strings joined without separators, so each must
     * already have its expected length and the whole string must decode to bytes. The timeout is
     * fixed at 30 seconds for both send and receive.
     */
    protected void updateIpek(PosTransport pos, String ipekgroup, String trackksn, String trackipek, String trackipekCheckvalue,
                              String emvksn, String emvipek, String emvipekCheckvalue, String pinksn, String pinipek, String pinipekCheckvalue) {
        String keyString = "0000" + ipekgroup + trackksn + trackipek + trackipekCheckvalue + emvksn + emvipek + emvipekCheckvalue + pinksn + pinipek + pinipekCheckvalue;
        CommandPacket command = new CommandPacket(0x10, 0xF2, 30, PosUtils.hexToBytes(keyString));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(30);
        boolean ok = service.checkResponse(response);
        if (ok) {
            if (response.getDelay() == 0x00) {
                service.onReturnUpdateIPEKResult(true);
            } else {
                service.onReturnUpdateIPEKResult(false);
            }
        }
    }

    /**
     * Like the packet loop in updateWorkKeyPackets, but with 128-byte blocks and no final commit
     * command. It returns true once every block is accepted, false at the first rejected block,
     * and false after onError(INPUT_INVALID_FORMAT) when the length is not a multiple of 128. An
     * empty array sends nothing and returns true.
     */
    protected boolean sendPackets128(PosTransport pos, byte[] cmdBytes) {

        int remaining = cmdBytes.length;
        int index = 0;
        int countSize = cmdBytes.length;
        byte[] paras = new byte[BLOCK_SIZE * 2 + 2];

        PosLog.logDebug("len = " + countSize);

        if (countSize % (BLOCK_SIZE * 2) == 0) {

            while (remaining > 0) {

                // Offsets are still in 16-byte units, so the blocks carry 0, 8, 16 and so on.
                int offset = index / 16;

                if (PosUtils.intToShortHexBytes(offset).length > 1) {
                    paras[0] = PosUtils.intToShortHexBytes(offset)[0];
                    paras[1] = PosUtils.intToShortHexBytes(offset)[1];
                } else {
                    paras[0] = 0x00;
                    paras[1] = PosUtils.intToShortHexBytes(offset)[0];
                }
                for (int i = 0; i < 128; i++) {
                    paras[i + 2] = cmdBytes[index];
                    index++;
                    remaining--;
                }
                CommandPacket command = new CommandPacket(0x40, 0x00, 30, paras);
                pos.sendCommand(command);
                ResponseFrame response = pos.receiveCommandResult(10);
                boolean ok = service.checkResponse(response);
                if (!ok) {
                    return ok;
                }
                PosLog.logDebug("countSize ======= " + countSize);
                PosLog.logDebug("index ======= " + index);
            }
            return true;
        } else {
            service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return false;
        }
    }

    /**
     * First pushes a fixed header through sendPackets128. Its decoded length must therefore stay a
     * multiple of 128 bytes, or the update ends with INPUT_INVALID_FORMAT and UPDATE_FAIL. It then
     * sends the caller's hex string as command 0x40/0x11. The return value is true whenever that
     * last response passes checkResponse, even when the status reports a failure.
     */
    protected boolean updateWorkKeyAfterHeader(PosTransport pos, String str, int timeout) {
        boolean send_header = false;
        String paras = "FFFFFFFF0000002E000B0127FC0703300403020A02001E0127FC1A004F1700000000000000000000000000000000000000000000006EFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        boolean flag = sendPackets128(pos, PosUtils.hexToBytes(paras));
        if (!flag) {
            service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else {
            CommandPacket command = new CommandPacket(0x40, 0x11, timeout, PosUtils.hexToBytes(str));
            pos.sendCommand(command);
            ResponseFrame response = pos.receiveCommandResult(timeout);
            boolean ok = service.checkResponse(response);
            if (ok) {
                PosLog.logDebug("=======uc.result()=" + response.getDelay());
                if (response.getDelay() == 0x00) {
                    service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
                } else if (response.getDelay() == 0x01) {
                    service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
                } else if (response.getDelay() == 0x03) {
                    service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
                } else if (response.getDelay() == 0x04) {
                    service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
                }
                send_header = true;
            }
        }
        return send_header;
    }

    /**
     * The data argument is not sent; the request has no payload. On status 0x00 the reply holds a
     * mode byte at offset 2, an amount length n at 3, n amount bytes decoded as text, then a POS
     * id length at 4 + n and the id after it. With n = 5 the amount is bytes 4..8, the id length
     * is at 9 and the id starts at 10.
     */
    public void getPosComm(PosTransport pos, String data, int timeout) {
        CommandPacket command = new CommandPacket(0x11, 0x50, timeout);
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            if (response.getDelay() == 0x00) {
                int mod = PosUtils.bytesToInt(response.slice(2, 1));
                int amountLen = PosUtils.bytesToInt(response.slice(3, 1));
                // The String constructor decodes the amount bytes with the platform default
                // charset.
                String amount = new String(response.slice(4, amountLen));
                int posidLen = PosUtils.bytesToInt(response.slice(amountLen + 4, 1));
                String posid = PosUtils.bytesToHex(response.slice(amountLen + 4 + 1, posidLen));
                service.onGetPosComm(mod, amount, posid);
            } else if (response.getDelay() == 0x08) {
                service.onGetPosComm(-1, null, null);
            } else {
                service.onGetPosComm(-1, null, null);
            }
        }
    }

    /**
     * First step of the master key exchange; the data argument is unused. On success the reply
     * holds a length-prefixed random value RN1 and then a length-prefixed POSID. With an 8-byte
     * RN1, the POSID length sits at byte 9 and the POSID starts at byte 10. Every result table
     * carries "step" = "1", including on failure.
     */
    public void updateMasterKeyStep1(PosTransport pos, String data, int timeout) {
        CommandPacket command = new CommandPacket(0x16, 0xE0, timeout);
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            Hashtable<String, String> resultTable = new Hashtable<String, String>();
            resultTable.put("step", "1");
            if (response.getDelay() == 0x00) {
                int RN1Len = PosUtils.bytesToInt(response.slice(0, 1));
                String RN1 = PosUtils.bytesToHex(response.slice(1, RN1Len));
                PosLog.logInfo("===========" + RN1);

                int POSIDLen = PosUtils.bytesToInt(response.slice(RN1Len + 1, 1));
                String POSID = PosUtils.bytesToHex(response.slice(RN1Len + 2, POSIDLen));

                resultTable.put("RN1", RN1);
                resultTable.put("POSID", POSID);
                service.onUpdateMasterKeyResult(true, resultTable);
            } else if (response.getDelay() == 0x08) {
                service.onUpdateMasterKeyResult(false, resultTable);
            } else {
                service.onUpdateMasterKeyResult(false, resultTable);
            }
        }
    }

    /**
     * Second step: sends the caller's hex data and returns the length-prefixed RN2 from the start
     * of the reply. Failed results still carry "step" = "2".
     */
    public void updateMasterKeyStep2(PosTransport pos, String data, int timeout) {
        PosLog.logInfo(data + "--------------------------");
        CommandPacket command = new CommandPacket(0x16, 0xE1, timeout, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            PosLog.logInfo("---------------------" + PosUtils.bytesToHex(response.slice(0, response.length())));
            PosLog.logInfo("---------------------uc.result()==" + response.getDelay());

            Hashtable<String, String> resultTable = new Hashtable<String, String>();
            resultTable.put("step", "2");
            if (response.getDelay() == 0x00) {
                int RN2Len = PosUtils.bytesToInt(response.slice(0, 1));
                String RN2 = PosUtils.bytesToHex(response.slice(1, RN2Len));
                resultTable.put("RN2", RN2);
                service.onUpdateMasterKeyResult(true, resultTable);
            } else if (response.getDelay() == 0x08) {
                service.onUpdateMasterKeyResult(false, resultTable);
            } else {
                service.onUpdateMasterKeyResult(false, resultTable);
            }
        }
    }

    /**
     * Third step: sends the caller's hex data with the same command bytes as setMasterKey, but
     * reports through onUpdateMasterKeyResult with "step" = "3" and no other entries.
     */
    public void updateMasterKeyStep3(PosTransport pos, String data, int timeout) {
        CommandPacket command = new CommandPacket(0x16, 0xE2, timeout, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            Hashtable<String, String> resultTable = new Hashtable<String, String>();
            resultTable.put("step", "3");
            if (response.getDelay() == 0x00) {
                service.onUpdateMasterKeyResult(true, resultTable);
            } else if (response.getDelay() == 0x08) {
                service.onUpdateMasterKeyResult(false, resultTable);
            } else {
                service.onUpdateMasterKeyResult(false, resultTable);
            }
        }
    }

    /**
     * On status 0x00 the entire reply payload, as hex, is the result. Every other status yields
     * null.
     */
    public void pinKeyTdes(PosTransport pos, String data, int timeout) {
        CommandPacket command = new CommandPacket(0x11, 0x20, timeout, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            if (response.getDelay() == 0x00) {
                String result = PosUtils.bytesToHex(response.slice(0, response.length()));
                service.onPinKey_TDES_Result(result);
            } else if (response.getDelay() == 0x08) {
                service.onPinKey_TDES_Result(null);
            } else {
                service.onPinKey_TDES_Result(null);
            }
        }
    }

    /**
     * Sends the work key (0x10/0xF0) and, only if that status is 0x00, the transfer key
     * (0x10/0xF1), both with the same timeout. UPDATE_SUCCESS requires both to succeed. Any
     * non-zero status at either stage reports UPDATE_FAIL, and a frame rejected by checkResponse
     * ends the call with no callback.
     */
    public void updateWorkKeyAndTransfer(PosTransport pos, byte[] workKey, byte[] transferKey, int timeout) {
        PosLog.logDebug("start........workKey........");
        CommandPacket command = new CommandPacket(0x10, 0xF0, timeout, workKey);
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            if (response.getDelay() == 0x00) {
                PosLog.logDebug("success........workKey........");
                PosLog.logDebug("start........transferKey........");
                CommandPacket command2 = new CommandPacket(0x10, 0xF1, timeout, transferKey);
                pos.sendCommand(command2);
                ResponseFrame response2 = pos.receiveCommandResult(timeout);
                boolean ok2 = service.checkResponse(response2);
                if (ok2) {
                    if (response2.getDelay() == 0x00) {
                        PosLog.logDebug("success........transferKey........");
                        service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
                    } else if (response2.getDelay() == 0x08) {
                        service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
                    } else {
                        service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
                    }
                }
            } else if (response.getDelay() == 0x08) {
                service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            } else {
                service.onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
            }
        }
    }

    /**
     * The type is the fourth byte of the hex input, at characters 6..7, so data must be at least
     * eight characters long or substring throws. The type is echoed as "step". For type 1 a
     * successful reply supplies 16 bytes returned as "random"; other types get an empty "random".
     * Failures carry only "step".
     */
    public void updateMasterKeyWithType(PosTransport pos, String data, int timeout) {
        int type = PosUtils.bytesToInt(PosUtils.hexToBytes(data.substring(6, 8)));
        PosLog.logDebug("typetypetypetypetypetypetypetypetyeptyep====" + type);
        CommandPacket command = new CommandPacket(0x10, 0xE3, timeout, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            Hashtable<String, String> resultTable = new Hashtable<String, String>();
            resultTable.put("step", "" + type);
            if (response.getDelay() == 0x00) {
                if (type == 1) {
                    String random = PosUtils.bytesToHex(response.slice(0, 16));
                    PosLog.logDebug("randomrandomrandomrandomrandom=======" + random);
                    resultTable.put("random", random);
                } else {
                    resultTable.put("random", "");
                }
                PosLog.logDebug("esc.onUpdateMasterKeyResult(true,resultTable);");
                service.onUpdateMasterKeyResult(true, resultTable);
            } else if (response.getDelay() == 0x08) {
                service.onUpdateMasterKeyResult(false, resultTable);
            } else {
                service.onUpdateMasterKeyResult(false, resultTable);
            }
        }
    }

    /**
     * Sends hex-decoded parameters with 0x21/0x00. The result table is always empty; only the
     * boolean carries the outcome.
     */
    public void setParams(PosTransport pos, String data, int timeout) {
        CommandPacket command = new CommandPacket(0x21, 0x00, timeout, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            Hashtable<String, Object> resultTable = new Hashtable<String, Object>();
            if (response.getDelay() == 0x00) {
                service.onSetParamsResult(true, resultTable);
            } else if (response.getDelay() == 0x08) {
                service.onSetParamsResult(false, resultTable);
            } else {
                service.onSetParamsResult(false, resultTable);
            }
        }
    }

    /**
     * Same as setParams, but with 0x21/0x40, the command setTerminalAndMerchant uses for the
     * terminal id.
     */
    public void setParamsWithFlag(PosTransport pos, String data, int timeout) {
        CommandPacket command = new CommandPacket(0x21, 0x40, timeout, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            Hashtable<String, Object> resultTable = new Hashtable<String, Object>();
            if (response.getDelay() == 0x00) {
                service.onSetParamsResult(true, resultTable);
            } else if (response.getDelay() == 0x08) {
                service.onSetParamsResult(false, resultTable);
            } else {
                service.onSetParamsResult(false, resultTable);
            }
        }
    }

    /**
     * get the input amount from pos
     */
    public void getInputAmount(PosTransport pos, String data, int timeout) {
        // On status 0x00 the whole payload is decoded as text (platform default charset) and
        // returned as the amount. Failures return false with "00".
        CommandPacket command = new CommandPacket(0x16, 0xF0, timeout, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            if (response.getDelay() == 0x00) {
                String amount = new String(response.slice(0, response.length()));
                service.onGetInputAmountResult(true, amount);
            } else if (response.getDelay() == 0x08) {
                service.onGetInputAmountResult(false, "00");
            } else {
                service.onGetInputAmountResult(false, "00");
            }
        }
    }

    /**
     * Same pattern as setParams, with command 0x22/0x00 and an empty result table.
     */
    public void setParamsMode(PosTransport pos, String data, int timeout) {
        CommandPacket command = new CommandPacket(0x22, 0x00, timeout, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            Hashtable<String, Object> resultTable = new Hashtable<String, Object>();
            if (response.getDelay() == 0x00) {
                service.onSetParamsResult(true, resultTable);
            } else if (response.getDelay() == 0x08) {
                service.onSetParamsResult(false, resultTable);
            } else {
                service.onSetParamsResult(false, resultTable);
            }
        }
    }

    /**
     * set terminal id and merchant id
     */
    public void setTerminalAndMerchant(PosTransport pos, String terminalID, String merchantID, int timeout) {
        // Sends the terminal id first (as in setParamsWithFlag) and the merchant id second (as in
        // setParams). The second command goes out only after the first returns status 0x00. Both
        // values are hex strings, and one shared empty table is passed to whichever result fires.
        CommandPacket command = new CommandPacket(0x21, 0x40, timeout, PosUtils.hexToBytes(terminalID));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            Hashtable<String, Object> resultTable = new Hashtable<String, Object>();
            if (response.getDelay() == 0x00) {
                CommandPacket command2 = new CommandPacket(0x21, 0x00, timeout, PosUtils.hexToBytes(merchantID));
                pos.sendCommand(command2);
                ResponseFrame response2 = pos.receiveCommandResult(timeout);
                boolean ok2 = service.checkResponse(response2);
                if (ok2) {
                    if (response2.getDelay() == 0x00) {
                        service.onSetParamsResult(true, resultTable);
                    } else if (response.getDelay() == 0x08) {
                        service.onSetParamsResult(false, resultTable);
                    } else {
                        service.onSetParamsResult(false, resultTable);
                    }
                }
            } else if (response.getDelay() == 0x08) {
                service.onSetParamsResult(false, resultTable);
            } else {
                service.onSetParamsResult(false, resultTable);
            }
        }
    }

    /**
     * Reads a swipe result: a type byte at 0, then three length-prefixed tracks decoded as text.
     * With track lengths 10 and 20: track 1 is bytes 2..11, the track 2 length is at 12 and its
     * data is bytes 13..32, the track 3 length is at 33 and its data starts at 34. Non-zero status
     * reports BAD_SWIPE with an empty table.
     */
    public void doTradeMcr(PosTransport pos, int timeout) {
        CommandPacket command = new CommandPacket(0x10, 0x30, timeout);
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            int index = 0;
            Hashtable<String, String> decodeData = new Hashtable<String, String>();
            if (response.getDelay() == 0x00) {
                int type = PosUtils.bytesToInt(response.slice(index++, 1));
                int len1 = PosUtils.bytesToInt(response.slice(index++, 1));
                byte[] track1Bytes = response.slice(index, len1);
                String data1 = new String(track1Bytes);
                int len2 = PosUtils.bytesToInt(response.slice((len1 + 2), 1));
                byte[] track2Bytes = response.slice((len1 + 2) + 1, len2);
                String data2 = new String(track2Bytes);
                int len3 = PosUtils.bytesToInt(response.slice((len1 + 2 + len2) + 1, 1));
                byte[] track3Bytes = response.slice((len1 + 2 + len2) + 1 + 1, len3);
                String data3 = new String(track3Bytes);
                decodeData.put("formatID", "FF");
                decodeData.put("type", type + "");
                decodeData.put("formatID", "FF");
                decodeData.put("encTrack1", data1);
                decodeData.put("encTrack2", data2);
                decodeData.put("encTrack3", data3);
                service.onDoTradeResult(QPOSService.DoTradeResult.MCR, decodeData);
            } else if (response.getDelay() == 0x08) {
                service.onDoTradeResult(QPOSService.DoTradeResult.BAD_SWIPE, decodeData);
            } else {
                service.onDoTradeResult(QPOSService.DoTradeResult.BAD_SWIPE, decodeData);
            }
        }
    }

    /**
     * Computes a MAC over data of any length by sending it in 320-byte pieces with 0x11/0x13. Each
     * piece carries key length, algorithm, a last-piece flag (0 for intermediate, 1 for final), a
     * three-byte length field, the carried result and the data. Data of 320 bytes or fewer skips
     * the loop and goes out as a single final piece with no carried result.
     */
    public void calculateCbcMac(PosTransport pos, int keyLen, int algorithmType, int operatorType, String dataEntry, int timeout) {
        ResponseFrame uc = null;
        int pieceSize = 320;
        String str;
        byte[] data = PosUtils.hexToBytes(dataEntry);
        int len = data.length;
        int index = 0;
        String resultHex = "";
        // The carried result comes on top of the 320 data bytes. Example with 700 bytes: the first
        // piece is 320 bytes with length field 320. Then 700-320 = 380 > 320, so the second piece
        // has length field 328. Then 700-640 = 60, so the loop ends and the final command carries
        // 8 + 60 bytes.
        while (len - index > pieceSize) {
            byte[] sendData = new byte[pieceSize];
            System.arraycopy(data, index, sendData, 0, pieceSize);
            str = "0000";
            str += PosUtils.bytesToHex(new byte[]{(byte) keyLen});
            str += PosUtils.bytesToHex(new byte[]{(byte) algorithmType});
            str += PosUtils.bytesToHex(new byte[]{(byte) 0});
            str += PosUtils.bytesToHex(PosUtils.intToMediumHexBytes(resultHex.length() / 2 + pieceSize)) + resultHex + PosUtils.bytesToHex(sendData);
            CommandPacket command = new CommandPacket(0x11, 0x13, timeout, PosUtils.hexToBytes(str));
            pos.sendCommand(command);
            uc = pos.receiveCommandResult(timeout);
            PosLog.logDebug("---------send:" + str + "-----------------------------------");
            boolean ok = service.checkResponse(uc);
            if (!ok) {
                // A piece rejected by checkResponse ends the method without calling
                // onCbcMacResult. A piece that is accepted but has a non-zero status reports null.
                return;
            }
            if (uc.getDelay() == 0x00) {
                // Only the first 8 bytes are kept as the chaining value, and the next length
                // field counts it as 8 bytes.
                resultHex = PosUtils.bytesToHex(uc.slice(0, 8));
                index += pieceSize;
                PosLog.logDebug((index - 64) + "~" + ((index - 64) + 63) + "-------------result:====" + resultHex);
            } else if (uc.getDelay() == 0x08) {
                service.onCbcMacResult(null);
                PosLog.logFailure(index + "-------------indexindexindexindex=================================");
                return;
            } else {
                service.onCbcMacResult(null);
                PosLog.logFailure(index + "-------------indexindexindexindex=================================");
                return;
            }
        }
        byte[] sendData = new byte[len - index];
        System.arraycopy(data, index, sendData, 0, len - index);
        str = "0000";
        str += PosUtils.bytesToHex(new byte[]{(byte) keyLen});
        str += PosUtils.bytesToHex(new byte[]{(byte) algorithmType});
        str += PosUtils.bytesToHex(new byte[]{(byte) 1});
        // The final length field is the remaining data plus the 8 carried bytes, or just the
        // remaining data when no piece preceded it. Unlike intermediate pieces, the full reply is
        // returned as the MAC.
        str += PosUtils.bytesToHex(PosUtils.intToMediumHexBytes(len - index + resultHex.length() / 2)) + resultHex + PosUtils.bytesToHex(sendData);
        CommandPacket command = new CommandPacket(0x11, 0x13, timeout, PosUtils.hexToBytes(str));
        pos.sendCommand(command);
        uc = pos.receiveCommandResult(timeout);
        PosLog.logDebug("---------send:" + str + "-----------------------------------");
        boolean ok = service.checkResponse(uc);
        if (ok) {
            if (uc.getDelay() == 0x00) {
                resultHex = PosUtils.bytesToHex(uc.slice(0, uc.length()));
                PosLog.logDebug(index + "~" + ((index + len - index) - 1) + "------result:====" + resultHex);
                service.onCbcMacResult(resultHex);
            } else if (uc.getDelay() == 0x08) {
                service.onCbcMacResult(null);
            } else {
                service.onCbcMacResult(null);
            }
        }
    }

    /**
     * On status 0x00 the full payload is returned as hex. Failures report false with an empty
     * string.
     */
    public void readBusinessCard(PosTransport pos, String data, int timeout) {
        CommandPacket command = new CommandPacket(0x17, 0x40, timeout, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            String result = "";
            if (response.getDelay() == 0x00) {
                result = PosUtils.bytesToHex(response.slice(0, response.length()));
                service.onReadBusinessCardResult(true, result);
            } else if (response.getDelay() == 0x08) {
                service.onReadBusinessCardResult(false, result);
            } else {
                service.onReadBusinessCardResult(false, result);
            }
        }
    }

    /**
     * Only the status is used; 0x00 reports true and everything else reports false.
     */
    public void writeBusinessCard(PosTransport pos, String data, int timeout) {
        CommandPacket command = new CommandPacket(0x17, 0x50, timeout, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            if (response.getDelay() == 0x00) {
                service.onWriteBusinessCardResult(true);
            } else if (response.getDelay() == 0x08) {
                service.onWriteBusinessCardResult(false);
            } else {
                service.onWriteBusinessCardResult(false);
            }
        }
    }

    /**
     * A successful command is not enough: the first payload byte must also equal 0x0E for the
     * amount to count as confirmed. Any other byte, or any non-zero status, reports false.
     */
    public void confirmAmount(PosTransport pos, String data, int timeout) {
        CommandPacket command = new CommandPacket(0x17, 0x30, timeout, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            if (response.getDelay() == 0x00) {
                String result = PosUtils.bytesToHex(response.slice(0, 1));
                if (result.equals("0E")) {
                    service.onConfirmAmountResult(true);
                } else {
                    service.onConfirmAmountResult(false);
                }
            } else if (response.getDelay() == 0x08) {
                service.onConfirmAmountResult(false);
            } else {
                service.onConfirmAmountResult(false);
            }
        }
    }

    /**
     * On success the reply has a two-byte field at offset 2, then a length-prefixed PIN KSN from
     * offset 4, then a length-prefixed PIN block. With a 10-byte KSN, its length is at 4, the KSN
     * is bytes 5..14, the block length is at 15 and the block starts at 16. Failures pass null
     * rather than an empty table.
     */
    public void getPin(PosTransport pos, String data, int timeout) {
        CommandPacket command = new CommandPacket(0x10, 0x71, timeout, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            Hashtable<String, String> hashtable = new Hashtable<String, String>();
            if (response.getDelay() == 0x00) {
                int index = 2;
                int strLen = PosUtils.bytesToInt(response.slice(index, 2));
                index += 2;
                int pinKsnLen = response.getByte(index++);
                String pinKsn = PosUtils.bytesToHex(response.slice(index, pinKsnLen));
                index += pinKsnLen;
                int pinBlockLen = response.getByte(index++);
                String pinBlock = PosUtils.bytesToHex(response.slice(index++, pinBlockLen));
                index += pinBlockLen;
                hashtable.put("pinKsn", pinKsn);
                hashtable.put("pinBlock", pinBlock);
                service.onReturnGetPinResult(hashtable);
            } else if (response.getDelay() == 0x08) {
                service.onReturnGetPinResult(null);
            } else {
                service.onReturnGetPinResult(null);
            }
        }
    }

    /**
     * Returns, as hex, the block whose length is the byte at offset 2 and whose data starts at
     * offset 3. Any non-zero status reports false with null.
     */
    public void getCustomConfig(PosTransport pos, String data, int timeout) {
        CommandPacket command = new CommandPacket(0x10, 0xC0, timeout, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        ResponseFrame response = pos.receiveCommandResult(timeout);
        boolean ok = service.checkResponse(response);
        if (ok) {
            int index = 0;
            if (response.getDelay() == 0x00) {
                index = 2;
                int inputLen = response.getByte(index++);
                String input = PosUtils.bytesToHex(response.slice(index, inputLen));
                index = inputLen + 3;
                service.onReturnCustomConfigResult(true, input);
            } else {
                service.onReturnCustomConfigResult(false, null);
            }
        }
    }

}
