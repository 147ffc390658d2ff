/*
 * Runs request–response exchanges with a card terminal. Each handle method calls a private send
 * method, which writes a CommandPacket over the PosTransport and blocks on receiveCommandResult.
 * The ResponseFrame then goes to the shared service's checkResponse; on success it is parsed and
 * reported through a service callback. Response bodies are a run of fields, each a length byte
 * followed by that many bytes, and an index advances by len + 1 per field. Trailing fields are
 * read only while the index is below the frame length, so shorter frames leave them empty.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

public class QposResultHandler {
    /**
     * Provides the response check and every result callback. It is set once in the constructor,
     * and all handlers depend on it.
     */
    private QPOSService service;

    protected QposResultHandler(QPOSService service) {
        this.service = service;
    }

    /**
     * Always reports the outcome: a failed checkResponse is passed on as false. Most other
     * handlers here skip the callback instead.
     */
    protected void handleSleepTimeResult(PosTransport pos,int seconds) {
        ResponseFrame response = sendSleepTimeCommand(pos,seconds);
        boolean ret = service.checkResponse(response);

        boolean isSuccess = false;
        if (ret) {
            isSuccess = true;
        }
        service.onReturnSetSleepTimeResult(isSuccess);
    }
    protected void handleCardExist(PosTransport pos,int timeout){
        ResponseFrame response = sendCardExistCommand(pos,timeout);
        boolean ret = service.checkResponse(response);
        if (ret) {
            String isCardExist = PosUtils.bytesToHex(response.slice(0, response.length()));
            boolean isExist=false;
            // The whole body is compared as hex. Exactly "01" means a card is present; "00" and
            // any other content both report false.
            if(isCardExist.equals("00")){
                isExist=false;
            }else if(isCardExist.equals("01")){
                isExist=true;
            }
            service.onQposIsCardExist(isExist);
        }
    }
    protected void handlePosIdResult(PosTransport pos,int timeout) {
        ResponseFrame response = sendPosIdCommand(pos,timeout);
        boolean ret = service.checkResponse(response);
        if (ret) {
            PosLog.logDebug("pos id : " + PosUtils.bytesToHex(response.slice(0, response.length())));
            //handle response data
            int index = 0;
            int countLen = response.length();

            int len = response.getByte(index);
            String psamId = PosUtils.bytesToHex(response.slice(index + 1, len));

            index += len + 1;

            len = response.getByte(index);
            String posId = PosUtils.bytesToHex(response.slice(index + 1, len));

            index += len + 1;
            String deviceNumber = "";
            String psamNo= "";
            len = response.getByte(index);
            // merchantId and vendorCode are decoded as text with the platform default charset. The
            // ID fields before them are rendered as hex.
            String merchantId = new String(response.slice(index + 1, len));

            index += len + 1;
            len = response.getByte(index);
            String vendorCode = new String(response.slice(index + 1, len));

            index += len + 1;
            // maybe deviceNumber and PSAM No
            if (index < countLen) {
                len = response.getByte(index);
                deviceNumber = new String(response.slice(index + 1, len));
                index += len + 1;
                len = response.getByte(index);
                psamNo = new String(response.slice(index + 1, len));
                index += len + 1;
            }

            // maybe CSN No
            String csn = "";
            if (index < countLen) {
                len = response.getByte(index);
                csn = PosUtils.bytesToHex(response.slice(index + 1, len));
                index += len + 1;
            }

            String tmk0Status = "";
            String tmk1Status = "";
            String tmk2Status = "";
            String tmk3Status = "";
            String tmk4Status = "";

            // The five key status fields form one group, read as hex only when bytes remain.
            if (index < countLen) {
                len = response.getByte(index);
                tmk0Status = PosUtils.bytesToHex(response.slice(index + 1, len));
                index += len + 1;
                len = response.getByte(index);
                tmk1Status = PosUtils.bytesToHex(response.slice(index + 1, len));
                index += len + 1;
                len = response.getByte(index);
                tmk2Status = PosUtils.bytesToHex(response.slice(index + 1, len));
                index += len + 1;
                len = response.getByte(index);
                tmk3Status = PosUtils.bytesToHex(response.slice(index + 1, len));
                index += len + 1;
                len = response.getByte(index);
                tmk4Status = PosUtils.bytesToHex(response.slice(index + 1, len));
                index += len + 1;
            }
            String keyboardflag = "";
            if (index < countLen) {
                int keyboardflaglen = response.getByte(index);
                keyboardflag = PosUtils.bytesToHex(response.slice(index + 1, keyboardflaglen));
                // Any value other than "00", including a longer field, maps to "true".
                if ("00".equals(keyboardflag)) {
                    keyboardflag = "false";
                } else {
                    keyboardflag = "true";
                }
                index += keyboardflaglen + 1;
            }

            String mac = "";
            if (index < countLen) {
                // Any exception while reading or reformatting the address is swallowed. mac keeps
                // whatever value it had reached, and the callback still fires.
                try {
                    int maclen = response.getByte(index);
                    mac = PosUtils.bytesToHex(response.slice(index + 1, maclen));
                    index += maclen + 1;
                    // The hex pairs come out in reverse order, each pair keeping its own character
                    // order, so "AABBCC" becomes "CC:BB:AA". The buffer has five extra bytes for
                    // colons: a six-byte address gives 12 hex chars plus 5 colons, which fills all
                    // 17 bytes.
                    if (mac.length() != 0) {
                        byte[] macarr = mac.getBytes();
                        byte[] macsrc = new byte[macarr.length + 5];
                        int s = 0;
                        // take the hex pairs from the end and join them with ':'
                        for (int i = macarr.length - 1; i >= 0; i--) {
                            macsrc[s + 1] = macarr[i--];
                            macsrc[s] = macarr[i];
                            s += 2;
                            if (i != 0) {
                                macsrc[s++] = (byte) ':';
                            }
                        }
                        mac = new String(macsrc);
                    }
                } catch (Exception ignored) {
                }
            }
            // Missing optional fields are stored as empty strings. Hashtable rejects null values,
            // so every parsed field must be non-null here.
            Hashtable<String, String> posIdTable = new Hashtable<>();
            posIdTable.put("posId", posId);
            posIdTable.put("psamId", psamId);
            posIdTable.put("merchantId", merchantId);
            posIdTable.put("vendorCode", vendorCode);
            posIdTable.put("deviceNumber", deviceNumber);
            posIdTable.put("psamNo", psamNo);
            posIdTable.put("csn", csn);
            posIdTable.put("tmk0Status", tmk0Status);
            posIdTable.put("tmk1Status", tmk1Status);
            posIdTable.put("tmk2Status", tmk2Status);
            posIdTable.put("tmk3Status", tmk3Status);
            posIdTable.put("tmk4Status", tmk4Status);
            posIdTable.put("isKeyboard", keyboardflag);
            posIdTable.put("macAddress", mac);
            service.onQposIdResult(posIdTable);
        }
    }

    /**
     * Runs the same exchange and parse as handlePosIdResult, without the MAC address, and returns
     * the table instead of calling back. If checkResponse fails, the table comes back empty rather
     * than null.
     */
    protected Hashtable<String, String>  parsePosIdInfo(PosTransport pos, int timeout){
        Hashtable<String, String> posIdTable = new Hashtable<>();
        ResponseFrame response =sendPosIdCommand(pos,timeout);
        boolean ret = service.checkResponse(response);

        if (ret) {
            PosLog.logDebug("pos id : " + PosUtils.bytesToHex(response.slice(0, response.length())));
            //handle response data
            int index = 0;
            int countLen = response.length();

            int len = response.getByte(index);
            String psamId = PosUtils.bytesToHex(response.slice(index + 1, len));

            index += len + 1;

            len = response.getByte(index);
            String posId = PosUtils.bytesToHex(response.slice(index + 1, len));

            index += len + 1;
            String deviceNumber = "";
            String psamNo= "";
            len = response.getByte(index);
            String merchantId = new String(response.slice(index + 1, len));

            index += len + 1;
            len = response.getByte(index);
            String vendorCode = new String(response.slice(index + 1, len));

            index += len + 1;
            // maybe deviceNumber and PSAM No
            if (index < countLen) {
                len = response.getByte(index);
                deviceNumber = new String(response.slice(index + 1, len));
                index += len + 1;
                len = response.getByte(index);
                psamNo = new String(response.slice(index + 1, len));
                index += len + 1;
            }

            // maybe CSN No
            String csn = "";
            if (index < countLen) {
                len = response.getByte(index);
                csn = PosUtils.bytesToHex(response.slice(index + 1, len));
                index += len + 1;
            }

            String tmk0Status = "";
            String tmk1Status = "";
            String tmk2Status = "";
            String tmk3Status = "";
            String tmk4Status = "";

            if (index < countLen) {
                len = response.getByte(index);
                tmk0Status = PosUtils.bytesToHex(response.slice(index + 1, len));
                index += len + 1;
                len = response.getByte(index);
                tmk1Status = PosUtils.bytesToHex(response.slice(index + 1, len));
                index += len + 1;
                len = response.getByte(index);
                tmk2Status = PosUtils.bytesToHex(response.slice(index + 1, len));
                index += len + 1;
                len = response.getByte(index);
                tmk3Status = PosUtils.bytesToHex(response.slice(index + 1, len));
                index += len + 1;
                len = response.getByte(index);
                tmk4Status = PosUtils.bytesToHex(response.slice(index + 1, len));
                index += len + 1;
            }
            String keyboardflag = "";
            if (index < countLen) {
                int keyboardflaglen = response.getByte(index);
                keyboardflag = PosUtils.bytesToHex(response.slice(index + 1, keyboardflaglen));
                if ("00".equals(keyboardflag)) {
                    keyboardflag = "false";
                } else {
                    keyboardflag = "true";
                }
                index += keyboardflaglen + 1;
            }


            posIdTable.put("posId", posId);
            posIdTable.put("psamId", psamId);
            posIdTable.put("merchantId", merchantId);
            posIdTable.put("vendorCode", vendorCode);
            posIdTable.put("deviceNumber", deviceNumber);
            posIdTable.put("psamNo", psamNo);
            posIdTable.put("csn", csn);
            posIdTable.put("tmk0Status", tmk0Status);
            posIdTable.put("tmk1Status", tmk1Status);
            posIdTable.put("tmk2Status", tmk2Status);
            posIdTable.put("tmk3Status", tmk3Status);
            posIdTable.put("tmk4Status", tmk4Status);
            posIdTable.put("isKeyboard", keyboardflag);
        }

        return  posIdTable;
    }
    protected void handleKsnResult(PosTransport pos) {
        ResponseFrame response = sendKsnCommand(pos);
        boolean ret = service.checkResponse(response);
        if (ret) {
            PosLog.logDebug("ksn : " + PosUtils.bytesToHex(response.slice(0, response.length())));
            //handle response data
            int index = 0;
            int len = response.getByte(index);
            String uid = PosUtils.bytesToHex(response.slice(index + 1, len));

            index += len + 1;
            len = response.getByte(index);
            String trackKsn = PosUtils.bytesToHex(response.slice(index + 1, len));

            index += len + 1;
            len = response.getByte(index);
            String emvKsn = PosUtils.bytesToHex(response.slice(index + 1, len));

            index += len + 1;
            len = response.getByte(index);
            String pinKsn = PosUtils.bytesToHex(response.slice(index + 1, len));

            index += len + 1;
            Hashtable<String, String> ksnTable = new Hashtable<>();
            ksnTable.put("pinKsn", pinKsn);
            ksnTable.put("trackKsn", trackKsn);
            ksnTable.put("emvKsn", emvKsn);
            ksnTable.put("uid", uid);
            service.onQposIdResult(ksnTable);
        }
    }

    protected void handleDeviceInfo(PosTransport pos) {
        ResponseFrame response = sendDeviceInfoCommand(pos);
        boolean ret = service.checkResponse(response);
        if (ret) {
            PosLog.logDebug("device info : " + PosUtils.bytesToHex(response.slice(0, response.length())));
            //handle response data
            int index = 0;
            int countLen = response.length();
            int len = response.getByte(index);
            String bootloaderVersion = new String(response.slice(index + 1, len));

            index += len + 1;
            len = response.getByte(index);
            String firmwareVersion = new String(response.slice(index + 1, len));

            index += len + 1;
            len = response.getByte(index);
            String hardwareVersion = new String(response.slice(index + 1, len));
            // The hardware field is split after its third character: "ABC12" with len 5 gives
            // hardwareVersion "ABC" and SUB "12". The field must have at least three characters,
            // or substring throws StringIndexOutOfBoundsException.
            String SUB = hardwareVersion.substring(3, len);
            hardwareVersion = hardwareVersion.substring(0, 3);
            index += len + 1;
            len = response.getByte(index);

            PosLog.logDebug("batteryLevelLen:" + len);
            // The battery field is converted by bytesToInt and given a " mV" suffix.
            String batteryLevel = String.valueOf(PosUtils.bytesToInt(response.slice(index + 1, len)));
            batteryLevel = batteryLevel + " mV";
            index += len + 1;

            len = response.getByte(index);
            String isCharging = PosUtils.bytesToHex(response.slice(index + 1, len));
            // Each flag from here on maps "00" to "false" and anything else to "true".
            isCharging = "00".equals(isCharging) ? "false" : "true";
            index += len + 1;
            len = response.getByte(index);
            String isUsbConnected = PosUtils.bytesToHex(response.slice(index + 1, len));
            isUsbConnected = "00".equals(isUsbConnected) ? "false" : "true";

            index += len + 1;
            len = response.getByte(index);
            String isSupportedTrack1 = PosUtils.bytesToHex(response.slice(index + 1, len));
            isSupportedTrack1 = "00".equals(isSupportedTrack1) ? "false" : "true";

            index += len + 1;
            len = response.getByte(index);
            String isSupportedTrack2 = PosUtils.bytesToHex(response.slice(index + 1, len));
            isSupportedTrack2 = "00".equals(isSupportedTrack2) ? "false" : "true";

            index += len + 1;
            len = response.getByte(index);
            String isSupportedTrack3 = PosUtils.bytesToHex(response.slice(index + 1, len));
            isSupportedTrack3 = "00".equals(isSupportedTrack3) ? "false" : "true";

            index += len + 1;
            String dataEncryptionMode="";
            // dataEncryptionMode, the work-key flag, the keyboard flag and the battery percentage
            // are each optional. Each has its own guard and is read in this order only while bytes
            // remain.
            if(index < countLen) {
                len = response.getByte(index);
                dataEncryptionMode = PosUtils.bytesToHex(response.slice(index + 1, len));
                index += len + 1;
            }
            PosLog.logTagError("dataEncryptionMode: "+dataEncryptionMode);

            String updateWorkKeyFlag = "";
            if (index < countLen) {
                len = response.getByte(index);
                updateWorkKeyFlag = PosUtils.bytesToHex(response.slice(index + 1, len));
                updateWorkKeyFlag = "00".equals(updateWorkKeyFlag) ? "false" : "true";
                index += len + 1;
            }
            String keyboardflag = "";
            if (index < countLen) {
                int keyboardflaglen = response.getByte(index);
                keyboardflag = PosUtils.bytesToHex(response.slice(index + 1, keyboardflaglen));
                if ("00".equals(keyboardflag)) {
                    keyboardflag = "false";
                } else {
                    keyboardflag = "true";
                }
                index += keyboardflaglen + 1;
            }

            String batteryPercentage = "";
            if (index < countLen) {
                int batteryPercentagelen = response.getByte(index);
                byte[] batteryPercentageres= response.slice(index + 1, batteryPercentagelen);
                // Only the first byte of the percentage field is used, as a signed Java byte
                // (-128..127), then clamped to 0..100. So 0x7F (127) reports "100%" and 0x9C
                // (-100) reports "0%".
                int  battery= batteryPercentageres[0];
                if(battery>100){
                    battery=100;
                }else if(battery<0){
                    battery=0;
                }
                batteryPercentage = String.valueOf(battery);
                batteryPercentage = String.valueOf(batteryPercentage)+"%";
                index += batteryPercentagelen + 1;
            }


            Hashtable<String, String> deviceInfo = new Hashtable<>();
            deviceInfo.put("isSupportedTrack1", isSupportedTrack1);
            deviceInfo.put("isSupportedTrack2", isSupportedTrack2);
            deviceInfo.put("isSupportedTrack3", isSupportedTrack3);
            deviceInfo.put("bootloaderVersion", bootloaderVersion);
            deviceInfo.put("firmwareVersion", firmwareVersion);
            deviceInfo.put("isUsbConnected", isUsbConnected);
            deviceInfo.put("isCharging", isCharging);
            deviceInfo.put("batteryLevel", batteryLevel);
            deviceInfo.put("hardwareVersion", hardwareVersion);
            deviceInfo.put("SUB", SUB);
            deviceInfo.put("updateWorkKeyFlag",updateWorkKeyFlag);
            deviceInfo.put("isKeyboard",keyboardflag);
            deviceInfo.put("batteryPercentage",batteryPercentage);
            service.onQposInfoResult(deviceInfo);
        }
    }

    protected void handleManagementKey(PosTransport pos, String data){
        ResponseFrame response = sendPinDataCommand(pos,data);
        boolean ret = service.checkResponse(response);
        if (ret){
            byte command = response.getCmdId();
            if(ret) {
                // Success means the response command id equals 0x24. Any other id still triggers
                // the callback, with false.
                boolean isSuccess = (command == 0x24) ? true : false;
                service.onSetManagementKey(isSuccess);
            }
        }
    }
    protected void handleBuzzerResult(PosTransport pos, int times){
        ResponseFrame response = sendBuzzerCommand(pos, times);
        boolean ret = service.checkResponse(response);
        if(ret) {
            byte command = response.getCmdId();
            PosLog.logDebug("-->uc.length"+response.length());
            // Same rule as the management key: only a 0x24 command id counts as success.
            boolean isSuccess = (command == 0x24) ? true : false;
            service.onSetBuzzerResult(isSuccess);
        }
    }
    private ResponseFrame sendKsnCommand(PosTransport pos) {
        // In every send method here, the packet's third argument is the same value used as the
        // receiveCommandResult timeout.
        CommandPacket command = new CommandPacket(0x11, 0x40, 5);
        pos.sendCommand(command);
        return pos.receiveCommandResult(5);
    }

    private ResponseFrame sendBuzzerCommand(PosTransport pos, int times) {
        // The payload is the fixed prefix "00C8" plus times in hex, padded to two digits for
        // 0..15. So times 5 gives "00C805" and times 20 gives "00C814"; hexToBytes turns this into
        // the payload bytes.
        String data = (times >= 0 && times < 16 ? "00C80" + Integer.toHexString(times) : "00C8" + Integer.toHexString(times));
        CommandPacket command=new CommandPacket(0x17,0x90,10, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        return pos.receiveCommandResult(10);
    }

    private ResponseFrame sendCardExistCommand(PosTransport pos,int timeout) {
        // Uses the caller's timeout both in the packet and for the wait on the reply.
        CommandPacket command=new CommandPacket(0x17,0x70,timeout);
        pos.sendCommand(command);
        return pos.receiveCommandResult(timeout);
    }

    private ResponseFrame sendPosIdCommand(PosTransport pos,int timeout) {
        //send pos id command
        CommandPacket command=new CommandPacket(0x10,0x00,timeout);
        pos.sendCommand(command);
        return pos.receiveCommandResult(timeout);
    }

    private ResponseFrame sendDeviceInfoCommand(PosTransport pos) {
        CommandPacket command = new CommandPacket(0x11, 0x30, 5);
        pos.sendCommand(command);
        return pos.receiveCommandResult(5);
    }

    private ResponseFrame sendPinDataCommand(PosTransport pos,String data){
        // data is read as hex and becomes the packet payload through hexToBytes. This exchange
        // uses 30 for both the packet argument and the wait.
        CommandPacket command=new CommandPacket(0x30,0x60,30, PosUtils.hexToBytes(data));
        pos.sendCommand(command);
        return pos.receiveCommandResult(30);

    }
    public void handleSleepMode(PosTransport pos,int seconds){
        ResponseFrame response = sendSleepModeCommand(pos,seconds);
        boolean ret = service.checkResponse(response);
        if (ret) {
            // Success requires the frame's delay value to be zero. The callback fires only when
            // checkResponse passed.
            boolean isSuccess = (response.getDelay()==0x0000) ? true : false ;
            service.onSetSleepModeTime(isSuccess);
        }
    }
    private ResponseFrame sendSleepModeCommand(PosTransport pos, int seconds){
        String data = Integer.toHexString(seconds);
        byte[] values = new byte[4];
        // The intToShortHexBytes result is right-aligned into four bytes with leading zeros, so
        // {0x01, 0x2C} becomes 00 00 01 2C. A four-byte result replaces values outright, and a
        // longer one gives only its first four bytes.
        byte[] paras = PosUtils.intToShortHexBytes(seconds);
        if(paras.length<=4){
            // An empty result matches no case and leaves all four bytes zero.
            switch (paras.length){
                case 1:
                    values[0]=0x00;
                    values[1]=0x00;
                    values[2]=0x00;
                    values[3]=paras[0];
                    break;
                case 2:
                    values[0]=0x00;
                    values[1]=0x00;
                    values[2]=paras[0];
                    values[3]=paras[1];
                    break;
                case 3:
                    values[0]=0x00;
                    values[1]=paras[0];
                    values[2]=paras[1];
                    values[3]=paras[2];
                    break;
                case 4:
                    values=paras;
                    break;
            }
        }else{
            values[0]=paras[0];
            values[1]=paras[1];
            values[2]=paras[2];
            values[3]=paras[3];
        }

        CommandPacket command=new CommandPacket(0x22,0x70,5,values);
        pos.sendCommand(command);
        return pos.receiveCommandResult(5);
    }
    private ResponseFrame sendSleepTimeCommand(PosTransport pos, int seconds){
        byte[] values = new byte[2];
        // Two-byte version of the same padding: {0x3C} is sent as 00 3C. A result longer than one
        // byte gives only its first two bytes.
        byte[] paras = PosUtils.intToShortHexBytes(seconds);
        if (paras.length > 1) {
            values[0] = paras[0];
            values[1] = paras[1];
        } else {
            values[0] = 0x00;
            values[1] = paras[0];
        }

        CommandPacket command=new CommandPacket(0x20,0xD0,5,values);
        pos.sendCommand(command);
        return pos.receiveCommandResult(5);
    }

}
