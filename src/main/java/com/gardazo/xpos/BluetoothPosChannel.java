/*
 * Bluetooth transport for a POS terminal, kept as one shared instance. connect stores a device
 * address, and openConnection must come after it: it may bond the device, starts a ConnectThread,
 * and polls the shared BluetoothState until the link is up, has failed, is told to quit or runs
 * out of polls. Once connected, a SocketThread passes each received chunk to ReadCallback, which
 * appends it under lock to receiveBuffer. Replies are then taken in one of two ways: read polls
 * that buffer until a whole frame is there, or, when getReceiver() is true, doTrade parses an 'M'
 * frame at once and hands mode, amount and posid to posService. write hex-encodes outgoing bytes
 * and sends them in chunks, and each send clears the receive buffer and sets writeSucceeded, which
 * the polling readers require.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardazo.xpos.bluetooth2mode.BluetoothBonder;
import com.gardazo.xpos.bluetoothUtil.BluetoothState;
import com.gardazo.xpos.bluetoothUtil.ConnectThread;
import com.gardazo.xpos.bluetoothUtil.SocketThread;

import java.util.HashSet;
import java.util.Set;

/**
 * Built only through getInstance. Everything received lands in one buffer that is shared between
 * the socket reader thread and the polling readers.
 */
public class BluetoothPosChannel extends PosTransport {
    /**
     * With the 1024-byte limit in write, a message is sent as at most 8 full chunks. For example,
     * 300 bytes go out as 128, 128 and 44.
     */
    private static final int WRITE_CHUNK_SIZE = 128;    // 分包一次发送的数据大小
    public static final String TAG = "VPosBluetooth";
    public static final String MSG_NOTIFY_UI = "NOTIFY_UI";
    public static final String MSG_INCOMING = "INCOMING_MSG";
    public static final String MSG_OUTGOING = "OUTGOING_MSG";
    public static final String MSG_ALERT = "ALERT_MSG";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DISCONNECTED_ADDRESS = "disconnected_device_address";
    public static final int MSG_STATE_CHANGED = 1000000001;
    public static final int MSG_CONNECTED = 1000000002;
    public static final int MSG_CONNECT_FAILED = 1000000003;
    public static final int MSG_DISCONNECTED = 1000000004;
    public static final String EXTRA_TOAST = "toast";
    public static final int MSG_TOAST = 1000000005;
    public static final int MSG_DATA = 1000000006;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    /**
     * Capacity of receiveBuffer (10240 bytes). ReadCallback drops any chunk that would push
     * receiveLength past this size.
     */
    private static final int BUFFER_SIZE = 10 * 1024;
    /**
     * Cleared by releaseInstance, so the next getInstance call builds a fresh object.
     */
    private static BluetoothPosChannel instance = null;
    /**
     * Static, so it outlives releaseInstance. It is set true only after openConnection has started
     * a SocketThread, and it is cleared by close, by a failed or abandoned connect, and by connect
     * with an empty address.
     */
    private static boolean connected = false;
    private SocketThread socketThread;
    /**
     * Each socket that openConnection connected is added here. getConnectedSocketList hands out
     * this set itself.
     */
    private Set<BluetoothSocket> connectedSockets = new HashSet<BluetoothSocket>();
    /**
     * An empty address means there is no target device. openConnection and closeConnection both
     * return early in that case.
     */
    private String deviceAddress = "";
    /**
     * readFrame requires this flag or receiver mode. readUpdateResponse requires it outright.
     */
    private boolean writeSucceeded = false;// 写数据是否成功
    /**
     * Guards the append to receiveBuffer, the reset in onReceiveFinished, and the clearing of
     * connected in close.
     */
    private Object lock = new Object();
    private boolean isAndroid = true;// -------默认是安卓系统
    private ConnectThread connectThread = null;
    /**
     * Re-entry guard: a closeConnection call made while another one is running returns at once.
     */
    private boolean closing = false;// 是否正在执行断开操作

    private boolean addressCleared = false;

    private SocketThread.DataListener readCallback = null;
    private boolean connecting = false;// 是否正在执行建立连接操作
    private byte[] receiveBuffer = new byte[BUFFER_SIZE];// 接收数据的存储区
    /**
     * Volatile so that the polling readers on other threads see the length that ReadCallback
     * writes.
     */
    private volatile int receiveLength = 0;// 接收数据的长度
    /**
     * Total frame length, header included, as readAvailable last computed it. doTrade resets it to
     * 0 after taking a frame.
     */
    private int expectedLength = 0;
    private int lastLength = 0;

    /**
     * A complete frame found by readAvailable. It stays here until doTrade takes it and replaces
     * it with an empty array.
     */
    private byte[] frameData = new byte[0];

    /**
     * When true, write splits the message into WRITE_CHUNK_SIZE pieces; when false, it sends the
     * message in one piece.
     */
    private boolean chunkedWrite = true;
    private boolean openReceiver = false;

    /**
     * SocketThread calls this for each chunk it reads. For example, with 10200 bytes already
     * buffered, a 100-byte chunk would give 10300 > 10240, so it is dropped whole and the buffer
     * is left unchanged.
     */
    private class ReadCallback implements SocketThread.DataListener {
        @Override
        public void onDataReceived(byte[] buf, int len) {

            if (receiveLength + len <= BUFFER_SIZE) {
                synchronized (lock) {
                    System.arraycopy(buf, 0, receiveBuffer, receiveLength, len);
                    receiveLength += len;
                }
                // Only the first len bytes of buf are valid, so just those are copied for the log.
                byte[] prbuf = new byte[len];
                System.arraycopy(buf, 0, prbuf, 0, len);
                PosLog.logDebug("MESSAGE_READ>>" + len + ", " + PosUtils.bytesToHex(prbuf));

                // In receiver mode each chunk triggers a parse on the reader thread itself.
                // doTrade returns quietly until the frame is complete.
                if (getReceiver() == true ) {
                    setNeedQuit(false);
                    doTrade();
                }
            }
        }
    }

    /**
     * Private: callers go through getInstance.
     */
    private BluetoothPosChannel() {
        readCallback = new ReadCallback();
    }

    /**
     * Takes one frame from readAvailable and decodes it. Offsets are taken in the parsed frame:
     * byte 2 is the mode, byte 3 is the amount length n, the n amount bytes start at byte 4, the
     * posid length sits at byte 4+n, and the posid bytes follow and are reported as hex. For
     * example, with n = 3 the amount is bytes 4 to 6, the posid length is byte 7 and the posid
     * starts at byte 8.
     */
    private void doTrade() {
        byte[] b = readAvailable();
        // null means the socket is not connected. The buffer is cleared so that stale bytes are
        // not parsed later.
        if (b == null) {
            PosLog.logDebug("没有连接");
            onReceiveFinished();
            return;
        }
        // An empty result (no complete frame yet) keeps the buffered bytes. The one-byte marker
        // readAvailable returns when more bytes arrived than announced, or for a wrong header,
        // clears the receive buffer before returning.
        if (b.length == 0) {
            PosLog.logDebug("b.length == 0");
            return;
        } else if (b.length == 1) {
            PosLog.logDebug("b.length ==1");
            onReceiveFinished();
            return;
        }
        // Receiver mode is off while parsing. A frame that does not parse, the bounds failures,
        // the malformed-frame path and the normal end all turn it back on.
        setReceiver2(false);
        PosLog.logFailure("doTrade()setReceiver(false);");
        // Reset, with the buffer and the taken frame, so the next readAvailable call starts
        // counting from scratch.
        expectedLength = 0;
        lastLength = 0;
        frameData = new byte[0];
        onReceiveFinished();
        // The buffer was already cleared above, so bytes that arrive while this parse runs start a
        // new frame at offset 0.
        ResponseFrame frame = parseResponse(b);
        if (frame == null || frame.isEmpty()) {
            setReceiver2(true);
            return;
        }
        int mod;
        String amount;
        String posid;
        try {
            mod = PosUtils.bytesToInt(frame.slice(2, 1));
            int amountLen = PosUtils.bytesToInt(frame.slice(3, 1));
            // The bounds are checked against the raw array b. For example, n = 5 with b.length 9
            // needs 4+5+1 = 10 bytes, so the frame is rejected.
            if (amountLen < 0 || 4 + amountLen + 1 > b.length) {
                PosLog.logFailure("doTrade() invalid amount length: " + amountLen);
                setReceiver2(true);
                return;
            }
            amount = new String(frame.slice(4, amountLen));
            int posidLen = PosUtils.bytesToInt(frame.slice(4 + amountLen, 1));
            // The same check, extended by the posid. With n = 3 and a posid length of 4, b must
            // hold at least 12 bytes.
            if (posidLen < 0 || 4 + amountLen + 1 + posidLen > b.length) {
                PosLog.logFailure("doTrade() invalid posid length: " + posidLen);
                setReceiver2(true);
                return;
            }
            posid = PosUtils.bytesToHex(frame.slice(4 + amountLen + 1, posidLen));
        } catch (RuntimeException e) {
            PosLog.logFailure("doTrade() malformed frame: " + e.toString());
            setReceiver2(true);
            return;
        }
        PosLog.logDebug("mod:" + mod);
        // Without a posService the decoded frame is consumed and not passed on.
        if (posService != null) {
            posService.onGetPosComm(mod, amount, posid);
        }
        PosLog.logDebug("MESSAGE_READ:" + PosUtils.bytesToHex(b));
        setReceiver2(true);
    }

    protected void onStart() {
    }

    /**
     * Only clears the reader's running flag. Unlike closeConnection, it neither closes the socket
     * nor changes the shared state.
     */
    protected void onStop() {
        if (socketThread != null)
            socketThread.running = false;
    }

    /**
     * Static fields such as connected keep their values.
     */
    protected void releaseInstance() {
        instance = null;
    }

    /**
     * Reads the shared BluetoothState, not the connected field, so it can differ from connected
     * after close().
     */
    @Override
    protected boolean isConnected() {
        return BluetoothState.getState() == BluetoothState.ConnectionState.CONNECTED;
    }

    @Override
    protected String getDeviceInfo() {
        return deviceAddress;
    }

    /**
     * 断开连接
     */
    private void closeConnection() {
        // Blocks the caller for about 350 ms in total: 150 ms before stopping the reader and 200
        // ms after.
        if (closing == true)
            return;
        closing = true;
        // With no address or no reader thread there is nothing to close. closing is reset so that
        // later calls still run.
        if (deviceAddress == null || "".equals(deviceAddress)) {
            closing = false;
            return;
        }
        if (socketThread == null) {
            closing = false;
            return;
        }

        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        socketThread.running = false;
        socketThread.close();
        // Setting DISCONNECTED makes isConnected false and ends the polling loops in the readers.
        BluetoothState.setState(BluetoothState.ConnectionState.DISCONNECTED);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        deviceAddress = "";
        closing = false;
    }

    /**
     * 设备改变
     */
    @Override
    protected void onAddressChanged(String deviceAddress) {
        // Stops the current socket whatever address it was for, but clears the stored address only
        // when it matches. For example, stored "A" and changed "A" clears it; changed "B" keeps
        // "A" even though the socket is gone.
        if (socketThread != null) {
            socketThread.running = false;
            socketThread.close();
            BluetoothState.setState(BluetoothState.ConnectionState.DISCONNECTED);

            if (this.deviceAddress != null
                    && !"".equals(this.deviceAddress)
                    && this.deviceAddress.equals(deviceAddress))
                this.deviceAddress = "";
        }
    }

    /**
     * 设置设备地址，地址为空时断开连接
     */
    @Override
    protected void connect(String address) {
        // A non-empty address is only stored; openConnection does the connecting. An empty address
        // sets the quit flag through close and then tears the socket down through closeConnection.
        PosLog.logDebug("[VPosBluetooth_2mode--]" + address);
        if (address == null || "".equals(address)) {
            addressCleared = true;
            PosLog.logTagError("[VPosBluetooth_2mode--]------address is null");
            close();
            connected = false;
            closeConnection();
            deviceAddress = "";
        } else {
            PosLog.logTagError("[VPosBluetooth_2mode--]------address is" + address);
            deviceAddress = address;
        }
    }

    /**
     * 返回单例对象
     */
    public static BluetoothPosChannel getInstance() {
        // Lazily creates the single instance.
        if (instance == null)
            instance = new BluetoothPosChannel();
        return instance;
    }

    /**
     * 配对连接
     */
    private boolean bondDevice(BluetoothDevice device) {

        // For the two listed models it skips pairing and returns true. Any unexpected exception
        // also returns true, and openConnection ignores the result in either case.
        try {
            // HUAWEI D2-6070、Lenovo A798t 不做配对
            if (Build.MODEL.equals("HUAWEI D2-6070") || Build.MODEL.equals("Lenovo A798t"))
                return true;

            boolean bonded = false;
            boolean binding = false;
            PosLog.logDebug(TAG + "bondtime====" + getBondTime());
            // Each bonding pass sleeps 500 ms, so getBondTime() = 10 allows up to 20 passes, about
            // 10 s. A second BOND_NONE reading after createBond counts as failure.
            for (int i = 0; i < getBondTime() * 2 && !bonded; i++) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    bonded = true;
                    binding = false;
                    PosLog.logDebug(TAG + "device bonded.");
                    break;
                } else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                    PosLog.logDebug(TAG + "bonding ...");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    try {
                        if (!binding) {
                            PosLog.logDebug(TAG + "start bond device");
                            BluetoothBonder.createBond(device);
                            binding = true;
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            PosLog.logDebug(TAG + "bond failed");
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return bonded;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 打开蓝牙连接
     */
    @Override
    public boolean openConnection() {
        // Returns true only when the shared state reaches CONNECTED and a SocketThread has been
        // started for ConnectThread.socket.
        connecting = true;
        BluetoothDevice device;
        if (getContext() == null) {
            return false;
        } else {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                connecting = false;
                return false;
            }
            if (deviceAddress == null || "".equals(deviceAddress)) {
                connecting = false;
                return false;
            }
            // An existing CONNECTED state returns true without opening a new socket.
            if (BluetoothState.getState() != BluetoothState.ConnectionState.CONNECTED) {
                setNeedQuit(false);
                device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                if (getAutoBond())
                    bondDevice(device);
                BluetoothState.setState(BluetoothState.ConnectionState.CONNECTING);
                connectThread = new ConnectThread(device);
                connectThread.start();
                int n = 0;
                // Only CONNECTED or CONNECTED_FAIL end this wait; NOCONNECT and CONNECTING keep it
                // polling. The quit flag or the poll limit also end it.
                while (true) {

                    if (BluetoothState.getState() == BluetoothState.ConnectionState.NOCONNECT) {
                    } else {
                        PosLog.logTagError("!!!!!!!!BluetoothConnectState.NOCONNECT");
                        if (BluetoothState.getState() == BluetoothState.ConnectionState.CONNECTED) {
                            // Pauses 100 ms before taking the static ConnectThread.socket and
                            // handing it to a new reader bound to readCallback.
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            socketThread = new SocketThread(ConnectThread.socket, readCallback);
                            socketThread.start();
                            connected = true;
                            connectedSockets.add(ConnectThread.socket);
                            break;
                        } else if (BluetoothState.getState() == BluetoothState.ConnectionState.CONNECTED_FAIL) {
                            PosLog.logDebug("open false");
                            connected = false;
                            break;
                        }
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
                    // 超过 20000 次轮询视为连接超时
                    if (n++ >= 20 * 1000) {
                        connected = false;
                        break;
                    }
                }
                // closeConnection stops any existing socket thread and clears the stored address;
                // a connect still in progress is told to drop its link.
                if (!connected) {
                    connectThread.interrupt();
                    closeConnection();
                }
                if (!connected) {
                    connecting = false;
                    return false;
                }
            } else {
                connected = true;
                connecting = false;
                return true;
            }
        }
        return connected;
    }

    protected boolean isSocketConnected() {
        return BluetoothState.getState() == BluetoothState.ConnectionState.CONNECTED;
    }

    protected boolean isAndroid() {
        return isAndroid;
    }

    protected void setAndroid(boolean isAndroid) {
        this.isAndroid = isAndroid;
    }

    @Override
    public void close() {
        PosLog.logTagError("[VPosBluetooth_2mode] close()");
        // The quit flag ends the polling loops in openConnection, readUpdateResponse and readFrame.
        setNeedQuit(true);
        if (connected) {
            synchronized (lock) {
                connected = false;
            }
        }
    }

    @Override
    protected void onReceiveFinished() {
        // Zeroing bytes 0 to 3 removes the old header and length bytes that the readers test.
        // The lock keeps a chunk being appended from undoing the reset.
        synchronized (lock) {
            receiveLength = 0;
            for (int i = 0; i < 4; i++) {
                receiveBuffer[i] = 0;
            }
        }
    }

    @Override
    public byte[] read() {
        try {
            if (getUpgrading()) {
                PosLog.logDebug("Read:readUpdateResponse");
                return readUpdateResponse();
            } else {
                return readFrame();
            }
        } catch (Exception e) {
        }
        return new byte[0];
    }

    /**
     * 读：升级
     */
    private byte[] readUpdateResponse() {
        try {
            if (!writeSucceeded) {
                PosLog.logDebug("Read:!isWrite");
                return new byte[0];
            }
            byte[] head = new byte[2];
            byte[] b = null;
            int len = 0;
            while (isSocketConnected()) {
                if (getNeedQuit()) {
                    return new byte[0];
                }
                if (receiveLength >= 6) {
                    // 长度字段：第 4、5 字节
                    if (receiveBuffer[0] != 'D') {
                        PosLog.logDebug("head[0] != 'D'");
                        return new byte[0];
                    }
                    if (receiveBuffer[1] != 'P') {
                        PosLog.logDebug("head[1] != 'P'");
                        return new byte[0];
                    }
                    for (int i = 4, j = 0; i < 6 && j < 2; i++, j++) {
                        if (getNeedQuit()) {
                            PosLog.logDebug("超时超时超时超时超时6");
                            return new byte[0];
                        }
                        head[j] = receiveBuffer[i];
                    }
                    len = PosUtils.bytesToInt(head);
                }
                if (receiveLength >= 13 || len == 0) {
                    // For example, a length of 3 completes at exactly 15 buffered bytes.
                    if (receiveLength == len + 12) {
                        b = new byte[len + 12];
                        System.arraycopy(receiveBuffer, 0, b, 0, len + 12);
                        PosLog.logDebug("Read: " + PosUtils.bytesToHex(b));
                        // The checksum is the XOR of every byte except byte 11, which holds the
                        // expected value.
                        byte crc = 0;
                        for (int i = 0; i < b.length; i++) {
                            if (i == 11) {
                                continue;
                            }
                            crc ^= b[i];
                        }
                        PosLog.logDebug("crc: " + crc + ", check: " + b[11]);
                        if (crc != b[11]) {
                            PosLog.logDebug("-------crc error------------- " + crc);
                            return new byte[0];
                        }
                        return b;
                    }
                }
            }
            PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
        } catch (Exception e) {
            PosLog.logFailure("Read:" + e.toString());
            e.printStackTrace();
            return new byte[0];
        }
        return new byte[0];
    }

    /**
     * 读：交易操作
     */

    private byte[] readFrame() {
        byte[] b = new byte[0];
        try {
            if (!(getReceiver()) && !writeSucceeded)
                return b;


            int old_len = 0;
            while (true) {
                if (!isSocketConnected()) {
                    PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
                    return new byte[0];
                }
                int len = receiveLength;
                if (len > 0 && len != old_len) {
                    byte []prbuf = new byte[len];
                    System.arraycopy(receiveBuffer,0,prbuf,0,len);
                }
                old_len = len;
                if (len > 3) {
                    if (receiveBuffer[0] != 'M') {
                        break;
                    }
                    int need_read_len = 0;
                    // Bytes are signed in Java, so 0x90 reads as -112 and becomes 144. With byte 1
                    // = 0x01 the total is 256+144+4 = 404.
                    need_read_len = receiveBuffer[2];
                    if (need_read_len < 0) need_read_len += 256;
                    need_read_len += receiveBuffer[1]*256;
                    need_read_len += 4;
                    if (need_read_len == len) {
                        b = new byte[len];
                        System.arraycopy(receiveBuffer, 0, b, 0, len);
                        break;
                    } else if (need_read_len < len) {
                        break;
                    }
                }
                if (getNeedQuit()) {
                    PosLog.logTagError("[VPosBluetooth_2mode--]read >> isNeedQuit");
                    return new byte[0];
                }
            }
        } catch (Exception e) {
            b = new byte[0];
            e.printStackTrace();
        }
        PosLog.logTagError("Read:" + PosUtils.bytesToHex(b));
        return b;
    }

        private byte[] readAvailable() {
        // A single check that never waits. It returns null when not connected and a one-byte array
        // when more bytes arrived than announced or the header is wrong. A complete frame is
        // copied into frameData and returned; frameData is empty again once doTrade took it, so
        // a partial frame gives an empty array. The quit flag replaces the result with an empty
        // array.
        try {
            if (!isSocketConnected()) {
                PosLog.logDebug("[VPosBluetooth_2mode--]read >> is not connected");
                return null;
            }
            int len = receiveLength;
            if (len > 0 && len != lastLength) {
                byte []prbuf = new byte[len];
                System.arraycopy(receiveBuffer,0,prbuf,0,len);
            }
            lastLength = len;
            if (len > 3) {
                if (receiveBuffer[0] != 'M') {
                    return new byte[1];
                }
                // For example, a header 'M',0x00,0x0A gives 10+4 = 14, so the frame is complete
                // when exactly 14 bytes are buffered.
                expectedLength = receiveBuffer[2];
                if (expectedLength < 0) expectedLength += 256;
                expectedLength += receiveBuffer[1]*256;
                expectedLength += 4;
                if (expectedLength == len) {
                    frameData = new byte[len];
                    System.arraycopy(receiveBuffer, 0, frameData, 0, len);
                } else if (expectedLength < len) {
                    return new byte[1];
                }
            }


            if (getNeedQuit()) {
                PosLog.logTagError("[VPosBluetooth_2mode--]read >> isNeedQuit");
                frameData = new byte[0];
            }
        } catch (Exception e) {
            frameData = new byte[0];
            e.printStackTrace();
        }
        return frameData;
    }

    /**
     * 写
     */
    @Override
    public void write(byte[] msgArr) {
        // Receiver mode and write mode are cleared first. Messages that are empty or longer than
        // 1024 bytes are dropped, with write mode left false.
        setReceiver2(false);
        setWriteMode(false);
        PosLog.logFailure("Write:" + PosUtils.bytesToHex(msgArr));
        byte[] subBuffer = null;
        boolean sent = false;
        if (chunkedWrite) {
            int length = msgArr.length;
            if (length == 0 || length > 1024)
                return;
            // k is the number of full chunks. For 300 bytes k = 2, and each full chunk is followed
            // by a 20 ms pause.
            int k = length / WRITE_CHUNK_SIZE;
            int m = 0;
            for (int i = 0; i < k; i++) {
                subBuffer = new byte[WRITE_CHUNK_SIZE];
                System.arraycopy(msgArr, m++ * WRITE_CHUNK_SIZE, subBuffer, 0, subBuffer.length);
                // Each sendString call clears the receive buffer, so bytes that arrive between
                // chunks are discarded.
                sent = sendString(PosUtils.bytesToHex(subBuffer));
                if (!sent) {
                    setWriteMode(false);
                    return;
                }
                length -= subBuffer.length;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // length now holds the remainder: 300-256 = 44 bytes, copied from offset m*128 = 256.
            if (length != 0) {
                subBuffer = new byte[length];
                System.arraycopy(msgArr, m * WRITE_CHUNK_SIZE, subBuffer, 0, subBuffer.length);
                sent = sendString(PosUtils.bytesToHex(subBuffer));
            }
            // Write mode reflects only the last send.
            setWriteMode(sent);
        } else {
            sent = sendString(PosUtils.bytesToHex(msgArr));
            setWriteMode(sent);
        }
    }

    /**
     * Success here only means the string was non-empty. The writeSucceeded field it sets is what
     * readUpdateResponse and readFrame check.
     */
    private boolean sendString(String out) {
        boolean writeSucceeded = false;
        // Clearing first ensures that the reply to this send is read from offset 0.
        onReceiveFinished();
        this.writeSucceeded = false;
        if (out.length() > 0) {

            if (socketThread != null)
                socketThread.write(out);
            writeSucceeded = true;
        }
        this.writeSucceeded = writeSucceeded;
        return writeSucceeded;
    }

    @Override
    protected void destroy() {
        // The quit flag is set first so that polling loops exit; then the socket is stopped and
        // the address cleared.
        close();
        closeConnection();
    }

    @Override
    protected Set<BluetoothSocket> getConnectedSocketList() {
        return connectedSockets;
    }
    @Override
    protected void setOpenReceiver(boolean open) {
        openReceiver = open;
    }

    /**
     * ACTION_CONNECT_SUCCESS sets the shared state to CONNECTED, which openConnection's wait loop
     * takes as success. ACTION_DATA_TO_GAME is only logged.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_CONNECT_SUCCESS".equals(action)) {
                BluetoothState.setState(BluetoothState.ConnectionState.CONNECTED);
            } else if ("ACTION_DATA_TO_GAME".equals(action)) {
                PosLog.logTagError("ACTION_DATA_TO_GAME");
            }
        }
    };

    public boolean enabled = false;

}
