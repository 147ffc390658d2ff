/*
 * Asks the reader for the card number with one fixed command and, if the service accepts the
 * response, passes the payload as text to the service.
 */
package com.gardazo.xpos;

public class CardNoReader {

    private QPOSService service;

    protected CardNoReader(QPOSService service) {
        this.service = service;
    }

    protected void readCardNo(PosTransport posTransport) {
        int timeout = 30;
        CommandPacket request = new CommandPacket(0x10, 0x40, timeout);
        posTransport.sendCommand(request);
        ResponseFrame response = posTransport.receiveCommandResult(timeout);
        boolean isSuc = service.checkResponse(response);
        if (isSuc) {
            PosLog.logDebug("cardNoStr length : " + response.length());
            // The whole payload is decoded with the platform default charset; a failed check
            // reports nothing from here.
            String cardNoStr = new String(response.slice(0, response.length()));
            service.onGetCardNoResult(cardNoStr);
        }
    }

}
