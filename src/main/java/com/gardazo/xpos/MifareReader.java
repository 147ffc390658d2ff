/*
 * Sends a fixed Mifare search command to the reader and splits the reply into a status string and
 * a card type string. Both are passed to the service in a Hashtable.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

public class MifareReader{

    private QPOSService service;

    protected MifareReader(QPOSService service){
        this.service = service;
    }

    private ResponseFrame sendMifareCommand(PosTransport posTransport,String paras) {
        int timeout = 30;
        CommandPacket request = new CommandPacket(0x17, 0x80, timeout);
        posTransport.sendCommand(request);
        return posTransport.receiveCommandResult(timeout);
    }

    protected void handleMifareResult(PosTransport posTransport,String paras) {
        ResponseFrame response = sendMifareCommand(posTransport,paras);
        PosLog.logDebug("---->" + PosUtils.bytesToHex(response.slice(0, response.length())));

        int len = response.length();
        int index = 0;
        // The reply holds two length-prefixed fields: a length byte followed by that many status
        // bytes, then a length byte followed by the card type. For example, 02 O K 01 A gives
        // status OK and card type A.
        int tagLen = response.getByte(index++);
        PosLog.logDebug("----->mifare:" + tagLen);
        String status = new String(response.slice(index, tagLen));
        index += tagLen;
        tagLen = response.getByte(index++);
        String cardType = new String(response.slice(index, tagLen));
        index += tagLen;
        Hashtable<String, String> deviceInfoData = new Hashtable<String, String>();
        deviceInfoData.put("status", status);
        deviceInfoData.put("cardType", cardType);
        service.onSearchMifareCardResult(deviceInfoData);
    }

}
