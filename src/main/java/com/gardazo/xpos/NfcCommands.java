/*
 * Runs the NFC commands of command group 23 over a transport. Each method sends one packet, waits
 * for the reply with the same timeout, has the service validate it, then parses the payload and
 * reports through a service callback. A leading state byte of 0 reports failure; otherwise length
 * bytes say how much of the payload to slice. A reply that fails validation gets no callback here.
 */
package com.gardazo.xpos;

/**
 * Internal NFC command handling (transceive, power on/off).
 */
public class NfcCommands {

    private QPOSService service;

    protected NfcCommands(QPOSService service) {
        this.service = service;
    }

    protected void transceiveNfcApdu(PosTransport transport, String nfcCmd, int timeout) {
        // Sends the hex command as data under sub-command 16.
        CommandPacket packet = new CommandPacket(23, 16, timeout,
                PosUtils.hexToBytes(nfcCmd));
        transport.sendCommand(packet);
        ResponseFrame result = transport.receiveCommandResult(timeout);
        if (service.checkResponse(result)) {
            int pos = 0;
            int state = result.getByte(pos++);
            if (state == 0) {
                service.onReturnNFCApduResult(false, null, 0);
            } else {
                PosLog.logTagError("Read: " + PosUtils.bytesToHex(result.toBytes()));
                // After the state byte come the reported APDU length, the count of bytes actually
                // returned, then those bytes.
                int apduLength = PosUtils.bytesToInt(new byte[]{result.getByte(pos++)});
                int apduMaskLength = PosUtils
                        .bytesToInt(new byte[]{result.getByte(pos++)});
                // state 17 extends both lengths by 0xff
                if (state == 17) {
                    // For example, if the first length byte reads as 16, the reported length
                    // becomes 271.
                    apduLength += 0xff;
                    apduMaskLength += 0xff;
                }

                // Only apduMaskLength bytes are sliced, while apduLength is passed on as reported.
                String apduRecData = PosUtils
                        .bytesToHex(result.slice(pos, apduMaskLength));
                service.onReturnNFCApduResult(true, apduRecData, apduLength);
            }
        }

    }

    protected void powerOffNfc(PosTransport transport, int timeout) {
        // Sub-command 32 with no data; success is reported only when the reply passes
        // checkResponse.
        CommandPacket packet = new CommandPacket(23, 32, timeout);
        transport.sendCommand(packet);
        ResponseFrame resultHead = transport.receiveCommandResult(timeout);
        if (service.checkResponse(resultHead)) {
            service.onReturnPowerOffNFCResult(true);
        }
    }

    protected void powerOnNfc(PosTransport transport, int timeout) {
        CommandPacket packet = new CommandPacket(23, 0, timeout);
        transport.sendCommand(packet);
        ResponseFrame result = transport.receiveCommandResult(timeout);
        if (service.checkResponse(result)) {
            int pos = 0;
            int state = result.getByte(pos++);
            if (state == 0) {
                service.onReturnPowerOnNFCResult(false, null, null, 0);
            } else {
                // After the state byte the reply holds a 10-byte KSN, an ATR length byte, a byte
                // giving how many ATR bytes follow, then the ATR.
                byte ksnLen = 10;

                String nfcKsn = PosUtils.bytesToHex(result.slice(pos, ksnLen));
                pos += ksnLen;
                int ATRLen = result.getByte(pos++);
                byte ATRMaskLen = result.getByte(pos++);
                String atr = PosUtils.bytesToHex(result.slice(pos, ATRMaskLen));
                service.onReturnPowerOnNFCResult(true, nfcKsn, atr, ATRLen);
            }
        }
    }
}
