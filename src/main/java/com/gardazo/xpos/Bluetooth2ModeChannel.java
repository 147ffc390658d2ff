/*
 * Implements a PosTransport over classic Bluetooth through a lazily built singleton that owns one
 * BluetoothService, keeps the target address given to connect, and dials it only when
 * openConnection runs. Incoming bytes arrive through DataReceiver, which appends them to a shared
 * 10 KB buffer. read polls that buffer for a complete 'M' frame, or for a 'D' 'P' update response
 * while upgrading, and doTrade parses frames pushed while the receiver flag is on and reports them
 * to posService. write hex-encodes outgoing bytes and sends them in 128-byte blocks, and each send
 * first clears the receive buffer, so a reply is collected from an empty buffer. The needQuit
 * flag, set by close or by an ACL disconnect broadcast, ends the polling loops in read and
 * openConnection, and a BroadcastReceiver registered during openConnection tracks adapter and link
 * changes.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.gardazo.xpos.bluetooth2mode.BluetoothBonder;
import com.gardazo.xpos.bluetooth2mode.BluetoothService;
import com.gardazo.xpos.bluetooth2mode.DeviceSupport;
import com.gardazo.xpos.bluetooth2mode.BluetoothConnection.ConnectionState;

import java.util.Set;

public class Bluetooth2ModeChannel extends PosTransport {

    public static final String TAG = "VPosBluetooth_2mode";
    /**
     * Largest chunk that write passes to one sendMessage call in block mode; a 300-byte message
     * goes out as 128 + 128 + 44.
     */
    private static final int BLOCK_SIZE = 128;
    public static final String NOTIFY_UI = "NOTIFY_UI";
    public static final String INCOMING_MSG = "INCOMING_MSG";
    public static final String OUTGOING_MSG = "OUTGOING_MSG";
    public static final String ALERT_MSG = "ALERT_MSG";
    public static final String DEVICE_ADDRESS_KEY = "device_address";

    public static final String DISCONNECTED_DEVICE_ADDRESS_KEY = "disconnected_device_address";

    public static final int MSG_TYPE_NOTIFY = 1000000001;
    public static final int MSG_TYPE_INCOMING = 1000000002;
    public static final int MSG_TYPE_OUTGOING = 1000000003;
    public static final int MSG_TYPE_ALERT = 1000000004;
    public static final String TOAST_MSG_KEY = "toast";
    public static final int MSG_TYPE_TOAST = 1000000005;
    public static final int MSG_TYPE_STATE = 1000000006;

    public static final int CONNECT_MODE_1 = 1;
    public static final int CONNECT_MODE_2 = 2;

    /**
     * One receiver object, registered for three action filters in openConnection(boolean) and
     * unregistered in destroy or before it is registered again.
     */
    private BluetoothStateReceiver stateReceiver;

    /**
     * Target address stored by connect and used by openConnection; an empty value means no device
     * is chosen, and openConnection then returns false.
     */
    private String blueToothAddress = "";
    /**
     * Result of the last sendMessage; readUpdateResponse returns early when it is false, and
     * readFrame does so only if the receiver flag is also off.
     */
    private boolean writeSuccess = false;
    /**
     * The Constant BUFFER_SIZE.
     */
    private static final int BUFFER_SIZE = 1024 * 10;
    /**
     * Kept until clearInstance resets it, so every getInstance call returns the same channel with
     * its buffers.
     */
    private static Bluetooth2ModeChannel instance = null;

    /**
     * Static, so it reflects the last openConnection, close or empty-address connect on whichever
     * instance made it.
     */
    private static boolean connected = false;
    /**
     * Only close synchronizes on it, around clearing connected.
     */
    private Object lock = new Object();
    /**
     * Passed to BluetoothService.setAndroid when openConnection creates the service.
     */
    private boolean isAndroid = DeviceSupport.isAndroid();

    /** The m conn service. */
    private BluetoothService connService = null;

    /** The is disconnect flag. */
    private boolean disconnecting = false;

    /** The user disconnect. */
    private boolean userDisconnect = false;
    /** The data listener.. */
    private BluetoothService.DataListener dataListener = null;
    /**
     * Set true at the start of openConnection and cleared when the adapter is disabled, the
     * address is empty, the poll fails, the state is already CONNECTED, or the ACL_CONNECTED
     * broadcast sees CONNECTED; the receiver uses it to tell a link opened here from one opened
     * elsewhere.
     */
    private boolean connecting = false;
    /**
     * Filled from offset 0 by DataReceiver; a chunk that would push the total past BUFFER_SIZE is
     * dropped whole.
     */
    private byte[] recvBuffer = new byte[BUFFER_SIZE];
    /**
     * Count of valid bytes in recvBuffer; volatile so each pass of the polling loops rereads it,
     * and onReceiveFinished returns it to 0.
     */
    private volatile int recvLen = 0;
    /**
     * Frame length and last seen buffer length kept by readTradeBuffer between calls; doTrade
     * resets both after taking a frame.
     */
    private int needReadLen = 0, lastLen = 0;
    /**
     * Frame last completed by readTradeBuffer, or empty while no frame is complete.
     */
    private byte[] recvData = new byte[0];
    /**
     * Selects the blocked send path in write; nothing here reassigns it.
     */
    private boolean blockMode = true;

    /**
     * Set through setOpenReceiver; when true, openConnection(boolean) registers the
     * BluetoothStateReceiver.
     */
    private boolean openReceiverFlag = false;

    /**
     * Private so instances come only from getInstance; the listener is made once and handed to
     * each BluetoothService built later.
     */
    private Bluetooth2ModeChannel(){
        dataListener = new DataReceiver();
    }

    /**
     * Runs after each accepted chunk while the receiver flag is on: it checks whether the buffer
     * holds a complete frame and, if so, hands the frame's fields to posService.
     */
    private void doTrade(){
        byte[] b = readTradeBuffer();
        // Null means there is no service or no link, and the buffered bytes are discarded.
        if(b == null){
            PosLog.logDebug("没有连接");
            onReceiveFinished();
            return;
        }
        // An empty result means the frame is not complete yet: its bytes stay buffered.
        if(b.length == 0) {
            PosLog.logDebug("b.length == 0");
            return;
        }
        // A one-byte result marks an over-long buffer or one not starting with 'M'; clearing it
        // lets the next chunk start a fresh frame at offset 0.
        if(b.length == 1){
            PosLog.logDebug("b.length ==1");
            onReceiveFinished();
            return ;
        }

        // The receiver flag is turned off while the frame is parsed and back on after, also when
        // the frame does not parse.
        setReceiver2(false);
        PosLog.logFailure("doTrade()setReceiver(false);");
        // Resetting the read positions, the buffer and the taken frame makes the next incoming
        // frame get measured from scratch.
        needReadLen = 0;
        lastLen = 0;
        recvData = new byte[0];
        onReceiveFinished();

        ResponseFrame response = parseResponse(b);
        if (response == null || response.isEmpty()) {
            setReceiver2(true);
            return ;
        }
        // Field layout in the parsed frame: offset 2 holds mod, offset 3 holds the length n of a
        // text field, then come n text bytes, one length byte m and m id bytes shown as hex; with
        // n = 3 the id length sits at offset 7 and the id starts at offset 8.
        int mod = PosUtils.bytesToInt(response.slice(2, 1));

        int pllen = PosUtils.bytesToInt(response.slice(3, 1));
        String pl = new String(response.slice(4, pllen));

        int posidlen = PosUtils.bytesToInt(response.slice(4 + pllen, 1));
        String posid = PosUtils.bytesToHex(response.slice(5 + pllen, posidlen));

        PosLog.logDebug("mod:"+mod);
        // With no posService the frame is consumed and no callback is made.
        if(posService!=null)
            posService.onGetPosComm(mod, pl, posid);
        PosLog.logDebug("MESSAGE_READ:"+PosUtils.bytesToHex(b));
        setReceiver2(true);
    }

    /**
     * Drops the singleton so the next getInstance builds a fresh channel; this object's service
     * and buffers are not touched.
     */
    protected void clearInstance() {
        instance = null;
    }

    /**
     * Reports the service's link state; it is false before a service exists or after disconnectBt
     * or an adapter-off broadcast nulled it.
     */
    @Override
    protected boolean isConnected() {
        return connService == null ? false : connService.isConnected();
    }

    /**
     * Returns the stored address, which is empty when none is set or after a disconnect cleared
     * it.
     */
    @Override
    protected String getDeviceInfo() {
        return blueToothAddress;
    }

    /**
     * Tears down the service for the stored address; the disconnecting flag makes a call that
     * comes while another is in progress do nothing.
     */
    private void disconnectBt() {
        PosLog.logDebug("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>blueToothAddress+ "
                + blueToothAddress + "isDisconnectFlag: " + disconnecting);
        if (!disconnecting) {
            PosLog.logDebug("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>blueToothAddress+ " + blueToothAddress);
            disconnecting = true;
            // Nothing is torn down unless both an address and a service exist; with an address but
            // no service, the address is kept.
            if (blueToothAddress != null && (!"".equals(blueToothAddress))) {
                PosLog.logDebug("[VPosBluetooth_2mode--]disconnectbt>>>>>>>>>>>>mConnService+ " + connService);
                if (connService != null) {
                    try {
                        // Pauses of 150 ms before and 200 ms after the teardown make each real
                        // disconnect block the caller for at least 350 ms.
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connService.terminated();
                    connService.terminated();
                    connService.disconnect(blueToothAddress.trim());
                    // Nulling the service makes the next openConnection build and start a new one.
                    connService = null;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    blueToothAddress = "";
                }
            }
            disconnecting = false;
        }
    }


    /**
     * Disconnects the given address on the current service and forgets the stored address only if
     * it is the same one; with no service nothing happens, and with a service the address must not
     * be null.
     */
    @Override
    protected void onAddressChanged(String address) {
        if(connService != null) {
            connService.terminated();
            connService.disconnect(address.trim());
            if (blueToothAddress != null && (!"".equals(blueToothAddress)) &&
                    blueToothAddress.equals(address)) {
                blueToothAddress = "";
            }
        }
    }

    /**
     * Does not dial: a non-empty address is only stored for openConnection, while a null or empty
     * one marks the disconnect as user-made, so the ACL_DISCONNECTED broadcast that follows is not
     * reported to posService.
     */
    @Override
    protected void connect(String blueToothAddress) {
        PosLog.logDebug("[VPosBluetooth_2mode--]" + blueToothAddress);
        if (blueToothAddress == null || "".equals(blueToothAddress)) {
            userDisconnect = true;
            PosLog.logTagError("[VPosBluetooth_2mode--]------address is" + "null");
            connected = false;
            // disconnectBt must run before the address is cleared, since it disconnects only when
            // an address is stored.
            disconnectBt();
            this.blueToothAddress = "";
        } else {
            PosLog.logTagError("[VPosBluetooth_2mode--]------address is" + blueToothAddress);
            this.blueToothAddress = blueToothAddress;
        }
    }

    /**
     * Creates the channel on the first call or after clearInstance.
     */
    public static Bluetooth2ModeChannel getInstance(){
        if(instance == null){
            instance = new Bluetooth2ModeChannel();
        }
        return instance;
    }



    /**
     * Ensure bonded.
     *
     * @param device            the device
     * @return true, if successful
     */
    private boolean ensureBonded(BluetoothDevice device){
        // Passes that find the device bonding sleep 500 ms, so getBondTime()*2 passes allow
        // roughly getBondTime() seconds; a bond time of 10 gives 20 passes.
        int times = 0;
        boolean bonding = false;
        boolean bonded=false;
        try {
            // These two models skip bonding and report success at once.
            if(Build.MODEL.equals("HUAWEI D2-6070")||Build.MODEL.equals("Lenovo A798t")){
                return true;
            }
            PosLog.logDebug("VPosBluetooth_2modebondtime===="+getBondTime());
            while (times < getBondTime()*2) {
                if(!bonded){
                    // Once bonded, the next pass leaves the loop.
                    if(device.getBondState() == BluetoothDevice.BOND_BONDED){
                        bonded=true;
                        bonding=false;
                        PosLog.logDebug("VPosBluetooth_2modedevice bonded.");
                    }else if(device.getBondState() == BluetoothDevice.BOND_BONDING){
                        try {
                            PosLog.logDebug("VPosBluetooth_2modebonding ...");
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else if(device.getBondState() == BluetoothDevice.BOND_NONE){
                        try {
                            if (!bonding) {
                                PosLog.logDebug("VPosBluetooth_2modestart bond device");
                                BluetoothBonder.createBond(device);
                                bonding = true;
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                PosLog.logDebug("VPosBluetooth_2modebond failed");
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    break;
                }

                times++;
            }
            // Running out of passes while still bonding also returns false.
            if(bonded){
                return true;
            }
            return false;
        }catch (Exception ignored){
        }
        // An exception outside the inner handlers, such as one from getBondState, is treated as
        // bonded.
        return true;
    }

    /**
     * Blocks until the service reports CONNECTED or CONNECTED_FAIL, needQuit is set, or the poll
     * count runs out, and returns whether the link is up.
     */
    @Override
    public boolean openConnection() {
        connecting = true;
        PosLog.logDebug("[VPosBluetooth_2mode] start getConnected_state(): " + BluetoothService.getConnectedState());
        if (getContext() == null) {
            return false;
        }
        // The service is built once and reused; it is rebuilt only after disconnectBt, an
        // adapter-off broadcast or an exception in the receiver nulled it.
        if (connService == null) {
            boolean opened = openConnection(isAndroid);
            if (!opened) {
                return opened;
            }
        }
        connService.setConnType(btConnType);
        if (!connService.isEnabled()) {
            connecting = false;
            return false;
        }
        // A link the service already reports as up counts as success, and no new dial is made.
        if (BluetoothService.getConnectedState() == ConnectionState.CONNECTED) {
            connected = true;
            connecting = false;
            return true;
        }
        if (blueToothAddress == null || "".equals(blueToothAddress)) {
            connecting = false;
            return false;
        }

        // needQuit is cleared so that a close from an earlier session does not end this poll at
        // once.
        setNeedQuit(false);
        connService.setBondTime(getBondTime());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(blueToothAddress);

        // Both outcomes of ensureBonded lead to a connect, so with auto bond on, bonding only
        // delays the attempt until it finishes or times out.
        if(getAutoBond()){
            boolean bondSuccess = ensureBonded(device);
            if(bondSuccess){
                connService.connect(device);
            }else{
                connService.connect(device);
            }
        }else{
            connService.connect(device);
        }

        // Poll the connection state for up to about 20000 ms
        int count = 0;
        while (true) {
            // Any state other than CONNECTED keeps the poll going, except CONNECTED_FAIL, which
            // ends it.
            if (BluetoothService.getConnectedState() == ConnectionState.NOCONNECT
                    || BluetoothService.getConnectedState() != ConnectionState.CONNECTED) {
                if(BluetoothService.getConnectedState() == ConnectionState.CONNECTED_FAIL){
                    PosLog.logDebug("open false");
                    connected = false;
                    break ;
                }

            } else if (BluetoothService.getConnectedState() == ConnectionState.CONNECTED) {
                // A 100 ms pause follows a CONNECTED report before success is returned.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                connected = true;
                break;
            }
            if (getNeedQuit()) {
                connected = false;
                break;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // count is tested before it is incremented, so the loop gives up on the 20001st pass,
            // and each pass sleeps at least 1 ms.
            if (count++ >= 20000) {
                connected = false;
                break;
            }
        }
        PosLog.logTagError("[VPosBluetooth_2mode] BluetoothConnModel.getConnected_state(): "
                + BluetoothService.getConnectedState());
        // On failure disconnectBt tears down and drops the service, so the next attempt starts
        // with a new one.
        if (!connected) {
            disconnectBt();
        }
        // On success connecting stays true until the ACL_CONNECTED broadcast sees a CONNECTED
        // state.
        if (!connected) {
            connecting = false;
        }
        return connected;
    }


    protected boolean isAndroidMode() {
        return isAndroid;
    }

    /**
     * Only a service created after this call gets the new mode; an existing service keeps the mode
     * it was given.
     */
    protected void setAndroidMode(boolean isAndroid) {
        this.isAndroid = isAndroid;
    }

    /**
     * Does not disconnect: it sets needQuit, which ends the polling loops in read and
     * openConnection, and marks the channel not connected, while the service stays until
     * disconnectBt or destroy.
     */
    @Override
    public void close() {
        PosLog.logTagError("[VPosBluetooth_2mode] close()");
        setNeedQuit(true);
        if (connected == true) {
            synchronized (lock) {
                connected = false;
            }
        }
    }

    /**
     * Discards buffered input by resetting the count; only the first four bytes are zeroed, which
     * covers the 'M' header bytes, and new chunks overwrite the buffer from offset 0.
     */
    @Override
    protected void onReceiveFinished() {
        recvLen = 0;
        for(int i = 0;i<4;i++){
            recvBuffer[i] = 0;
        }

    }

    /**
     * An exception from either reader becomes an empty array, the same result callers get on
     * timeout, a lost link or a bad frame.
     */
    @Override
    public byte[] read(){
        byte[] rpdata;
        try {
            if (getUpgrading()) {
                PosLog.logDebug("Read:readUpdateResponse");
                rpdata=readUpdateResponse();
            } else {
                rpdata=readFrame();
            }
        } catch (Exception e) {
            rpdata=new byte[0];
        }
        return rpdata;
    }

    /**
     * Busy-polls the buffer without sleeping until it holds exactly one 'D' 'P' frame of buflen +
     * 12 bytes, then checks its XOR byte; a mismatch, a quit request or a lost link yields an
     * empty array.
     */
    private byte[] readUpdateResponse() {
        byte[] rpdata=new byte[0];
        try {
            int buflen = 0;
            if (!writeSuccess) {
                PosLog.logDebug("Read:!isWrite");
                return new byte[0];
            }
            byte[] lens = new byte[2];
            while (connService.isConnected()) {
                if (getNeedQuit()) {
                    return new byte[0];
                }
                // With fewer than 6 bytes, buflen keeps its last value (0 at first) and the length
                // test below keeps waiting.
                if (recvLen >= 6) {
                    if (recvBuffer[0] != 'D') {
                        PosLog.logDebug("head[0] != 'D'");
                        return new byte[0];
                    }

                    if (recvBuffer[1] != 'P') {
                        PosLog.logDebug("head[1] != 'P'");
                        return new byte[0];
                    }

                    // Payload length is stored at offsets 4 and 5
                    int index = 4;
                    for (int i = 0; i < lens.length; i++) {
                        if (getNeedQuit()) {
                            PosLog.logDebug("超时超时超时超时超时66");
                            return new byte[0];
                        }
                        lens[i] = recvBuffer[index++];
                    }
                    buflen = PosUtils.bytesToInt(lens);
                }

                // A frame is taken only when recvLen equals buflen + 12, so a decoded length of 5
                // means a 17-byte frame; if the buffer holds more, the loop waits until needQuit
                // or a lost link ends it.
                if ((recvLen < 13 && buflen != 0)
                        || recvLen != (buflen + 12)) {
                    continue;
                }

                byte[] rp = new byte[buflen + 12];
                System.arraycopy(recvBuffer, 0, rp, 0, (buflen + 12));
                PosLog.logDebug("Read: " + PosUtils.bytesToHex(rp));

                // XOR checksum over all bytes except the check byte at offset 11
                byte crc = 0;
                for (int i = 0; i < rp.length; i++) {
                    if (i == 11) {
                        continue;
                    }
                    crc ^= rp[i];
                }
                PosLog.logDebug("crc: " + crc + ", check: " + rp[11]);
                if (crc != rp[11]) {
                    PosLog.logDebug("-------crc error------------- "+crc);
                    return new byte[0];
                }else {
                    return rp;
                }

            }
            PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
        } catch (Exception e) {
            PosLog.logFailure("Read:" + e.toString());
            rpdata=new byte[0];
            e.printStackTrace();
        }
        return rpdata;
    }

    /**
     * Blocks, polling without sleep, until the buffer holds exactly one 'M' frame, and returns a
     * copy of it; the buffer itself is left for onReceiveFinished or the next send to clear.
     */
    private byte[] readFrame() {
        byte[] rpdata = new byte[0];
        try {
            // Returns at once when the receiver flag is off and the last send failed, so a failed
            // write does not start a wait.
            if(!getReceiver() && !writeSuccess){
                return rpdata;
            }

            int len = 0, last_len = 0;

            while(true){
                if (!connService.isConnected()) {
                    PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
                    rpdata = new byte[0];
                    return rpdata;
                }

                len = recvLen;
                if(len > 0 && len != last_len) {
                    byte[] prbuf = new byte[len];
                    System.arraycopy(recvBuffer, 0, prbuf, 0, len);
                }
                last_len = len;
                if(len > 3) {
                    if (recvBuffer[0] == 'M') {
                        // Frame length: big-endian length at offsets 1-2 plus 4 header bytes
                        int need_read_len = recvBuffer[2];
                        // Byte 2 is made unsigned here; header bytes 0x01 0x80 give 128 + 1 * 256
                        // + 4 = 388 bytes.
                        if (need_read_len < 0) {
                            need_read_len += 256;
                        }
                        need_read_len += (recvBuffer[1] * 256);
                        need_read_len += 4;

                        if (need_read_len == len) {
                            rpdata = new byte[len];
                            System.arraycopy(recvBuffer, 0, rpdata, 0, len);
                            break;
                        } else if (need_read_len < len) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (getNeedQuit()) {
                    PosLog.logTagError("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    rpdata = new byte[0];
                    return rpdata;
                }

            }

        } catch (Exception e) {
            rpdata=new byte[0];
            e.printStackTrace();
        }
        PosLog.logTagError("Read:"+PosUtils.bytesToHex(rpdata));
        return rpdata;
    }

    /**
     * Non-blocking counterpart of readFrame used by doTrade: one look at the buffer returns null
     * without a link, a one-byte array for a buffer to drop, and otherwise recvData, which is
     * filled once the frame length matches.
     */
    private byte[] readTradeBuffer() {
        try {
            if (connService == null) {
                PosLog.logDebug("mConnService is null");
                return null;
            }
            if(!connService.isConnected()){
                PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }
            int len = 0;
            len = recvLen;
            if(len > 0 && len != lastLen) {
                byte[] prbuf = new byte[len];
                System.arraycopy(recvBuffer, 0, prbuf, 0, len);
            }
            lastLen = len;
            if(len > 3) {
                if (recvBuffer[0] == 'M') {
                    // Same length rule as readFrame: header 'M' 0x00 0x10 gives 16 + 4 = 20, so
                    // recvData is filled only when exactly 20 bytes are buffered.
                    needReadLen = recvBuffer[2];
                    if (needReadLen < 0) {
                        needReadLen += 256;
                    }
                    needReadLen += (recvBuffer[1] * 256);
                    needReadLen += 4;

                    if (needReadLen == len) {
                        // recvData keeps the complete frame until doTrade takes it; while a frame
                        // is still partial it is empty.
                        recvData = new byte[len];
                        System.arraycopy(recvBuffer, 0, recvData, 0, len);
                    } else if (needReadLen < len) {
                        // A one-byte array signals an over-long buffer; doTrade drops it.
                        return new byte[1];
                    }
                } else {
                    // A buffer not starting with 'M' is dropped as an over-long one is.
                    return new byte[1];
                }
            }
            // A quit request discards any frame taken in this call.
            if (getNeedQuit()) {
                PosLog.logTagError("[VPosBluetooth_2mode--]read >> isNeedQuit");
                recvData = new byte[0];
            }
        } catch (Exception e) {
            recvData=new byte[0];
            e.printStackTrace();
        }
        return recvData;
    }



    /**
     * Sends msgArr as hex text and records the outcome through setWriteMode; it first sets it to
     * false, so no success shows until a send completes.
     */
    @Override
    public void write(final byte[] msgArr) {

        setReceiver2(false);
        boolean isWrite = false;
        setWriteMode(isWrite);
        PosLog.logFailure("Write:" + PosUtils.bytesToHex(msgArr));
        if (blockMode) {
            int leftLen = msgArr.length;
            int offset = 0;
            // Empty messages and ones over 1024 bytes are ignored, and write mode stays false from
            // the call above.
            if(leftLen == 0 || leftLen > 1024){
                return ;
            }
            // Send in blocks of BLOCK_SIZE bytes, then the remainder
            int blockCount = leftLen / BLOCK_SIZE;
            byte[] block = null;
            // blockCount-- != 0 runs the body exactly blockCount times; a 1024-byte message goes
            // out as eight blocks with no remainder.
            while(blockCount -- != 0){
                block = new byte[BLOCK_SIZE];
                System.arraycopy(msgArr, offset, block, 0, BLOCK_SIZE);
                // Each sendMessage clears the receive buffer, so bytes received before the last
                // block are discarded and a reply is collected only after it.
                isWrite = sendMessage(PosUtils.bytesToHex(block));
                // A failed block ends the message, and later blocks are not sent.
                if(!isWrite){
                    setWriteMode(false);
                    return ;
                }

                leftLen -= BLOCK_SIZE;
                offset += BLOCK_SIZE;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // When the length is a multiple of BLOCK_SIZE, isWrite keeps the result of the last
            // block.
            if(leftLen != 0) {
                block = new byte[leftLen];
                System.arraycopy(msgArr, offset, block, 0, leftLen);
                isWrite = sendMessage(PosUtils.bytesToHex(block));
            }
            setWriteMode(isWrite);
        }else {
            isWrite = sendMessage(PosUtils.bytesToHex(msgArr));
            setWriteMode(isWrite);
        }
    }

    /**
     * Clears the receive buffer before sending so the reply is read from offset 0; it returns
     * false without sending when there is no connected service, and also returns false when send
     * throws.
     */
    private boolean sendMessage(String out) {
        onReceiveFinished();
        writeSuccess = false;
        try {
            if (connService != null && connService.isConnected()) {
                writeSuccess = connService.send(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            writeSuccess = false;
        }
        return writeSuccess;
    }

    /**
     * Disconnects, then unregisters the state receiver if one was registered; the singleton itself
     * stays.
     */
    @Override
    protected void destroy() {
        disconnectBt();
        if(getContext()!=null && stateReceiver!=null){
            getContext().unregisterReceiver(stateReceiver);
            stateReceiver=null;
        }
    }

    @Override
    protected void setOpenReceiver(boolean flag) {
        openReceiverFlag = flag;
    }

    /**
     * Open connection.
     *
     * @param isAndroid            the is android
     * @return true, if successful
     */
    private boolean openConnection(boolean isAndroid) {
        // Creates and starts the service only if the adapter is on, cancelling discovery first;
        // any exception drops the service and reports failure.
        try {
            this.isAndroid = isAndroid;
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                if (connService == null) {
                    connService = new BluetoothService(getContext(), dataListener);
                    connService.setAndroid(isAndroid);
                    connService.start();
                }
                // The same receiver object is registered once per action filter, and an earlier
                // receiver is unregistered first so repeated opens do not stack registrations.
                if(openReceiverFlag) {
                    if (stateReceiver != null) {
                        getContext().unregisterReceiver(stateReceiver);
                        stateReceiver = null;
                    }
                    stateReceiver = new BluetoothStateReceiver();
                    getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                    getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                    getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            connService = null;
            return false;
        }
    }

    /**
     * Needs a service, meaning a successful openConnection not followed by a teardown, because
     * connService is dereferenced without a check.
     */
    @Override
    protected  Set<BluetoothSocket> getConnectedSocketList(){
        return connService.getConnectedSocketList();
    }

    /**
     * Receives adapter state changes and ACL connect/disconnect broadcasts.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {

        /**
         * Any exception, for example a missing device extra, drops the service so that the next
         * openConnection builds a new one.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                final String action = intent.getAction();
                PosLog.logFailure("VPosBluetooth_2mode** ON RECEIVE **" + action);
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    PosLog.logInfo("VPosBluetooth_2mode[onReceive] ACTION_STATE_CHANGED");
                    final int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            Integer.MIN_VALUE);
                    switch (currentState) {
                        // When the adapter turns off, the service is ended and dropped; the other
                        // states are only logged.
                        case BluetoothAdapter.STATE_OFF:
                            PosLog.logInfo("VPosBluetooth_2mode[onReceive] current state = OFF");
                            if (connService != null) {
                                connService.terminated();
                            }
                            connService = null;
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            PosLog.logInfo("VPosBluetooth_2mode[onReceive] current state = TURNING_ON");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            PosLog.logInfo("VPosBluetooth_2mode[onReceive] current state = ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            PosLog.logInfo("VPosBluetooth_2mode[onReceive] current state = TURNING_OFF");
                            break;
                        default:
                            break;
                    }
                } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    ToastUtil.showToast(getContext(), device.getName() + " was disconnected: " + device.getAddress());
                    // A drop is reported to posService only while connecting is set and the
                    // disconnect was not requested through connect with an empty address;
                    // otherwise the userDisconnect mark is cleared.
                    if (!userDisconnect && connecting) {
                        BluetoothService.setConnectedState(ConnectionState.DISCONNECTED);
                        if (connService != null) {
                            connService.disconnect(device.getAddress());
                        }
                        if(posService==null) {
                            return ;
                        }
                        PosLog.logFailure("onRequestQposDisconnected=======================================");
                        posService.onRequestQposDisconnected();
                    }
                    else {
                        userDisconnect = false;
                    }
                    // needQuit is set for every drop so that pending reads and a running connect
                    // poll stop.
                    setNeedQuit(true);

                    PosLog.logInfo("VPosBluetooth_2modeBT connection was disconnected!"+
                            device.getAddress());
                } else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
                    BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);

                    // A link that openConnection did not start is adopted: without posService it
                    // is disconnected and needQuit is set, otherwise its address is stored and
                    // posService is told.
                    if(!connecting){
                        if(posService == null){
                            if (connService != null) {
                                connService.disconnect(device.getAddress());
                            }
                            setNeedQuit(true);
                            return ;
                        }
                        connect(device.getAddress());
                        posService.onRequestQposConnected();
                    }
                    // Ends the connecting phase begun in openConnection once the service reports
                    // CONNECTED.
                    if(BluetoothService.getConnectedState() == ConnectionState.CONNECTED){
                        connecting = false;
                    }
                    PosLog.logInfo("VPosBluetooth_2modeBT connection was connected!"
                            + device.getAddress());
                } else {
                    PosLog.logFailure("VPosBluetooth_2modeanother action: " + action);
                }
            } catch (Exception e) {
                connService = null;
            }
        }
    }

    /**
     * The Class DataReceiver.
     */
    private class DataReceiver implements BluetoothService.DataListener {

        /**
         * Appends each chunk to recvBuffer at recvLen; a chunk that would exceed BUFFER_SIZE, such
         * as 100 bytes when 10200 are held, is dropped and doTrade does not run.
         */
        @Override
        public void onDataReceived(byte[] buf, int len) {
            if(recvLen + len <= BUFFER_SIZE) {
                System.arraycopy(buf, 0, recvBuffer, recvLen, len);
                recvLen = recvLen + len;
                {
                    byte[] prbuf = new byte[len];
                    System.arraycopy(buf, 0, prbuf, 0, len);
                    PosLog.logDebug("MESSAGE_READ>>" + len + ", " + PosUtils.bytesToHex(prbuf));
                }
                // While the receiver flag is on, each accepted chunk clears needQuit and runs
                // doTrade, which consumes the frame once it is complete.
                if (getReceiver()) {
                    setNeedQuit(false);
                    doTrade();
                }
            }
        }
    }
}
