/*
 * Provides the shared request/response and firmware-upgrade logic over an abstract byte link whose
 * subclasses supply read, write, connect, open and close. Commands go out through sendCommand, and
 * replies come back through receiveCommandResult. For each frame it starts a reader thread, polls
 * it with a millisecond countdown, checks the CRC and wraps valid packets in ResponseFrame, then
 * sends follow-up commands while the reply's command id calls for them. Firmware updates need
 * loadUpgradeData before upgradeDevice, which walks a stream of type-length-value steps that open,
 * close, wait, write and check replies. The reader thread and the polling caller share
 * packetReceived, receivedPacket, readBuffer and needQuit, and clear resets them before each read.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Set;

public abstract class PosTransport {
    /**
     * Set by the reader thread once readPacket returns; the polling loops spin on it, and clear
     * lowers it before each new read.
     */
    private boolean packetReceived = false;
    private boolean crcError = false;
    /**
     * Serves both as a cancel request from outside and as the flag the polling loops raise on
     * timeout; clear lowers it at the start of every receive, so a cancel set before a receive
     * begins has no effect on that receive.
     */
    private boolean needQuit = false;
    /**
     * Only exposed through getTimeout and setTimeout; the receive paths here use receiveTimeoutSec
     * plus the caller's delay instead.
     */
    private int timeout = 10;
    private ApduPacket receivedPacket = null;

    private boolean upgrading = false;
    /**
     * receiveCommandResult sets this back to true on every path by which it returns.
     */
    private boolean receiver = true;

    private boolean autoBond = true;
    private int bondTime = 20;

    private boolean writeMode = false;
    /**
     * Base seconds added to every delay given to receiveCommandResult, e.g. delay 3 gives a
     * countdown of 8000 one-millisecond polls.
     */
    private int receiveTimeoutSec = 5;

    /**
     * Records the most recent packet passed to sendCommand; sendData leaves it unchanged.
     */
    private CommandPacket lastCommand = null;
    private Context mContext;

    protected boolean audioControl = true;
    protected QPOSService posService;

    public abstract boolean openConnection();

    protected abstract String getDeviceInfo();

    protected abstract boolean isConnected();

    protected boolean getWriteMode() {
        return writeMode;
    }

    protected void setWriteMode(boolean isWrite) {
        writeMode = isWrite;
    }

    protected Context getContext() {
        return mContext;
    }

    protected boolean setContext(Context context) {
        mContext = context;
        return true;
    }

    protected int getBondTime() {
        return bondTime;
    }

    protected void setBondTime(int bondtime) {
        this.bondTime = bondtime;
    }

    protected boolean getAutoBond() {
        return autoBond;
    }

    protected void setAutoBond(boolean autoBondBeforeConnect) {
        this.autoBond = autoBondBeforeConnect;
    }

    public boolean getReceiver() {
        return receiver;
    }

    public void setReceiver2(boolean isReceiver) {
        receiver = isReceiver;
    }

    protected boolean getUpgrading() {
        return upgrading;
    }

    protected void setUpgrading(boolean update) {
        upgrading = update;
    }

    /**
     * Raw bytes of the last read; receiveUpgradeData returns these directly instead of parsing
     * them as an ApduPacket.
     */
    private byte[] readBuffer = new byte[0];

    public abstract void close();

    protected abstract void destroy();
    protected abstract void connect(final String address);

    /**
     * Must run before a reader thread starts, so a stale packet, CRC state or raised needQuit from
     * the previous exchange cannot end the new wait early.
     */
    private void clear() {
        setNeedQuit(false);
        receivedPacket = null;
        setCrcError(false);
        packetReceived = false;
        readBuffer = new byte[0];
    }
    /**
     * Runs one blocking read on its own thread so the caller can time it out; it stores the packet
     * before raising packetReceived, and on an exception it leaves packetReceived false, so the
     * caller waits until its countdown ends.
     */
    private class PacketReceiver implements Runnable {
        @Override
        public void run() {
            try {
                receivedPacket = readPacket();
                packetReceived = true;
            } catch (final Exception e) {
                e.printStackTrace();
                PosLog.logDebug("Vpos: receivePacket Exception");
            }
        }
    }

    protected PosTransport() {
        // Starts with an empty upgrade image, so getUpgradeProgress reports 0 until
        // loadUpgradeData runs.
        upgradeData = new byte[0];
    }

    public boolean getCrcError() {
        return crcError;
    }

    public void setCrcError(boolean crcError) {
        this.crcError = crcError;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    public boolean getNeedQuit() {
        return this.needQuit;
    }

    public void setNeedQuit(final boolean needQuit) {
        this.needQuit = needQuit;
    }

    public abstract byte[] read();
    public abstract void write(final byte[] data);

    protected void onAddressChanged(final String address) {

    }

    protected void setAudioControl(final boolean flag) {
        this.audioControl = flag;
    }

    protected boolean getAudioControl() {
        return this.audioControl;
    }

    /**
     * Hook that receiveCommandResult calls once it finishes, whether or not a response arrived;
     * empty unless a subclass overrides it.
     */
    protected void onReceiveFinished() {

    }

    /**
     * Returns null unless a subclass overrides it.
     */
    protected Set<BluetoothSocket> getConnectedSocketList() {
        return null;
    }

    protected void setOpenReceiver(boolean flag) {
    }

    /**
     * Stores the raw read in readBuffer as a side effect, which receiveUpgradeData depends on.
     */
    private ApduPacket readPacket() {
        readBuffer = read();
        return new ApduPacket(readBuffer);
    }

    private void sendBytes(byte[] data) {
        write(data);
    }

    /**
     * Clears write mode and upgrading before sending, so a command sent during an upgrade leaves
     * upgrading false.
     */
    public void sendCommand(CommandPacket command) {
        setWriteMode(false);
        setUpgrading(false);
        lastCommand = command;
        sendBytes(command.getBytes());
    }

    protected void sendData(byte[] paras) {
        setWriteMode(false);
        setUpgrading(false);
        sendBytes(paras);
    }

    /**
     * Returns null on timeout, on cancel, on an empty read and on a CRC failure; only the CRC
     * failure sets crcError, so callers can use getCrcError to tell it apart from the other cases.
     */
    private ResponseFrame receiveCommand(final int delay) {
        ResponseFrame result = null;
        clear();
        Thread thread = new Thread(new PacketReceiver());
        thread.start();
        // The countdown counts sleep(1) iterations, so delay 5 allows 5000 polls before giving up.
        int remainingMs = delay * 1000;
        PosLog.logDebug("[Vpos] receiveCommand: " + remainingMs);
        while (!packetReceived) {
            remainingMs--;
            sleep(1);
            if (remainingMs == 0 || getNeedQuit()) {
                PosLog.logDebug("[Vpos] receiveCommand: timeout");
                // Marks the wait as abandoned and interrupts the reader, then joins it so the
                // shared fields are not written after this method returns.
                setNeedQuit(true);
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                PosLog.logDebug("--------------receiveCommand-----------");
                return result;
            }
        }
        // An empty packet counts as no answer and leaves crcError false, as clear set it.
        if (receivedPacket != null && receivedPacket.getBytes().length != 0) {
            if (receivedPacket.checkCrc()) {
                result = new ResponseFrame(receivedPacket);
                setCrcError(false);
            } else {
                PosLog.logDebug("Vpos: read packet crc error");
                setCrcError(true);
            }
        }
        return result;
    }

    /**
     * Applies the same CRC check as receiveCommand to bytes already in hand, with no reader thread
     * or timeout.
     */
    protected ResponseFrame parseResponse(byte [] b) {
        ResponseFrame result = null;
        ApduPacket p = new ApduPacket(b);
        if (p != null && p.getBytes().length != 0) {
            if (p.checkCrc()) {
                result = new ResponseFrame(p);
                setCrcError(false);
            } else {
                PosLog.logDebug("Vpos: read packet crc error");
                setCrcError(true);
            }
        }
        return result;
    }

    /**
     * Waits for the reply to the command just sent and then keeps polling by command id: while the
     * id is 35 it repeats CommandPacket(34, 0, 0, 15) until another id arrives, and for id 54 it
     * repeats CommandPacket(54, 0, 0, 15), joining each reply's data into one frame.
     */
    public ResponseFrame receiveCommandResult(final int delay) {
        ResponseFrame response = null;
        try {
            response = receiveCommand(receiveTimeoutSec + delay);
            if (response == null) {
                PosLog.logDebug("[Vpos] receiveCommandWaitResult time out");
                if (response == null) {
                    setReceiver2(true);
                    onReceiveFinished();
                    PosLog.logFailure("receiveCommandWaitResult(1)setReceiver(true);");
                }
                return response;
            }
            // Makes sure the follow-up loops start with needQuit lowered.
            this.setNeedQuit(false);
            // Each pass both sleeps a millisecond and blocks in receiveCommand, so this counter
            // limits the number of passes rather than elapsed time; delay 0 allows 5000 passes.
            int remainingMs = (receiveTimeoutSec + delay) * 1000;
            while (response.getCmdId() == 35) {
                PosLog.logDebug("uc.commandID--" + response.getCmdId());
                remainingMs--;
                sleep(1);
                if (remainingMs == 0) {
                    response = null;
                    break; //time out
                }
                if (this.getNeedQuit()) {
                    response = null;
                    break;
                }

                CommandPacket command;
                command = new CommandPacket(34, 0, 0, 15);
                this.sendCommand(command);
                response = null;
                response = receiveCommand(receiveTimeoutSec + 13);
                // When the repeated request gets no answer, one more CommandPacket(34, 0, 0, 2) is
                // sent with a 2 second wait, and its reply, which may be null, ends the loop.
                if (response == null) {
                    command = new CommandPacket(34, 0, 0, 2);
                    this.sendCommand(command);
                    response = null;
                    response = receiveCommand(2);
                    break; //error
                }

            }
            // An id 54 reply is the first of several chunks; its code and subcode are kept for the
            // rebuilt frame.
            if (response != null && response.getCmdId() == 54) {
                int comdCode = response.getCmdCode();
                int comdSubCode = response.getCmdSubCode();
                // Chunks are gathered in a fixed 20480-byte buffer; a first or later chunk that
                // would not fit turns the whole result into null.
                byte[] paras = new byte[20 * 1024];
                int index = 0;
                if (response.length() <= paras.length) {
                    System.arraycopy(response.slice(0, response.length()), 0, paras, index, response.length());
                    index += response.length();
                } else {
                    PosLog.logDebug("Vpos: response exceeds buffer");
                    response = null;
                }
                // The chunk loop gets a fixed budget of 15000 passes, whatever the delay.
                remainingMs = 15000;
                while (response != null && response.getCmdId() == 54) { //   cmdId 0x36
                    remainingMs--;
                    sleep(1);
                    if (remainingMs == 0) {
                        response = null; //time out
                        break;
                    }
                    if (this.getNeedQuit()) {
                        response = null;
                        break;
                    }
                    CommandPacket command;
                    command = new CommandPacket(54, 0, 0, 15);
                    this.sendCommand(command);
                    response = null;
                    response = receiveCommand(receiveTimeoutSec + 15);
                    if (response == null) {
                        break; //error
                    }
                    if (response.length() > paras.length - index) {
                        PosLog.logDebug("Vpos: response exceeds buffer");
                        response = null;
                        break; //error
                    }
                    System.arraycopy(response.slice(0, response.length()), 0, paras, index, response.length());
                    index += response.length();
                }
                if (response != null) {
                    // rebuild a single packet from the collected chunks
                    byte[] tempPara = new byte[index];
                    System.arraycopy(paras, 0, tempPara, 0, index);
                    // The rebuilt packet takes id 36, the first chunk's code and subcode and the
                    // last chunk's delay, and its CRC is recomputed so it validates like a
                    // received one; e.g. chunks of 100, 100 and 40 bytes give a 240-byte data
                    // field.
                    receivedPacket = new ApduPacket(index);
                    receivedPacket.setCmdId((byte) 36);
                    receivedPacket.setCmdCode((byte) comdCode);
                    receivedPacket.setCmdSubCode((byte) comdSubCode);
                    receivedPacket.setTimeout(response.getDelay());
                    receivedPacket.setDataField(tempPara);
                    receivedPacket.updateCrc();
                    response = new ResponseFrame(receivedPacket);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            PosLog.logDebug("Vpos: receiveCommandWaitResult Exception");
        }
        // Reached after the normal path, after a loop gives up and after an exception, so an
        // exception returns whatever response held when it was thrown.
        onReceiveFinished();
        setReceiver2(true);
        PosLog.logFailure("receiveCommandWaitResult(2)setReceiver(true);");
        return response;
    }

    /**
     * Swallows interruption, so an interrupted caller keeps polling until its countdown or
     * needQuit ends the loop.
     */
    private static void sleep(final int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * dataOffset is the read position in upgradeData and remainingLength the bytes still unread;
     * runUpgradeSteps advances both by each step's size, and progress is dataOffset over
     * totalLength.
     */
    private int totalLength;
    private byte[] upgradeData;
    private int remainingLength = 0;

    private int dataOffset = 0;

    /**
     * Skips the first 32 bytes of the image and keeps the rest as the step stream, e.g. a
     * 1056-byte image leaves 1024 bytes with the offset reset to 0; input shorter than 32 bytes
     * makes the array allocation throw.
     */
    public void loadUpgradeData(final byte[] data) {
        int len = data.length;
        len = len - 32;
        upgradeData = new byte[len];
        System.arraycopy(data, 32, upgradeData, 0, len);
        this.totalLength = len;
        PosLog.logDebug("data len:" + remainingLength);
        this.remainingLength = this.totalLength;
        this.dataOffset = 0;
    }

    public enum UpgradeResult {
        SUCCESS,
        FAIL,
        LOWPOWER,
        PACKED_ERROR
    }

    /**
     * Runs every step, then closes, reconnects with an empty address and clears upgrading whatever
     * the result was.
     */
    protected UpgradeResult upgradeDevice(String deviceAddress) {
        UpgradeResult result = UpgradeResult.FAIL;
        result = runUpgradeSteps(null, 0, deviceAddress);
        this.close();
        this.connect("");
        setUpgrading(false);
        return result;
    }

    protected int getUpgradeProgress() {
        // E.g. offset 512 of 1024 gives 50; float division keeps the ratio from truncating to 0
        // before it is scaled.
        return totalLength == 0 ? 0
                : ((int) (((float) dataOffset / totalLength) * 100));
    }

    /**
     * Uses the same threaded wait as receiveCommand but returns the raw bytes with no CRC check,
     * and returns an empty array on timeout or cancel.
     */
    private byte[] receiveUpgradeData(final int delay) {
        byte[] result = new byte[0];
        clear();
        Thread thread = new Thread(new PacketReceiver());
        thread.start();
        int remainingMs = delay * 1000;
        while (!packetReceived) {
            remainingMs--;
            sleep(1);
            if (remainingMs == 0 || getNeedQuit()) {
                PosLog.logDebug("[Vpos] receiveUpgradeData: timeout");
                setNeedQuit(true);
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                PosLog.logDebug("[Vpos] receiveUpgradeData: timeout end");
                return result;
            }
        }
        result = readBuffer;
        return result;
    }

    /**
     * Runs steps until remainingLength reaches 0; a failing step returns at once, with dataOffset
     * left just past that step.
     */
    private UpgradeResult runUpgradeSteps(final byte[] pAckFrame, int FrameLen,String address) {
        UpgradeResult res;
        do {
            // each step is a record of 1-byte type, 2-byte length and the value
            int type = upgradeData[dataOffset];
            byte[] lengthBytes = new byte[2];
            lengthBytes[0] = upgradeData[dataOffset + 1];
            lengthBytes[1] = upgradeData[dataOffset + 2];
            // PosUtils.bytesToInt combines the two length bytes; a step with length 2 occupies 5
            // bytes, so both counters move by length + 3.
            int length = PosUtils.bytesToInt(lengthBytes);
            byte[] value = new byte[length];
            try {
                System.arraycopy(upgradeData, dataOffset + 3, value, 0,
                        length);
            } catch (Exception e) {
                if(e instanceof ArrayIndexOutOfBoundsException){

                }
            }
            dataOffset += length + 3;
            remainingLength -= length + 3;

            PosLog.logDebug("T: " + type + " ,L: " + length + " ,V: "
                    + PosUtils.bytesToHex(value));
            boolean opened = true;
            switch (type) {
                // Step 1 waits up to 5 seconds for any incoming data and ignores whether anything
                // arrives.
                case 1:
                    PosLog.logDebug("升级Waitting Connection ...");
                    try {
                        receiveUpgradeData(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return UpgradeResult.FAIL;
                    }
                    break;
                // Step 2 pauses for the value's number of seconds.
                case 2:
                    PosLog.logDebug("休眠Thread.sleep(" + PosUtils.bytesToInt(value) + ")");
                    try {
                        Thread.sleep(PosUtils.bytesToInt(value) * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                // Step 3 connects to the given address and tries to open it up to three times, one
                // second apart, and fails the upgrade only after the third refusal.
                case 3:
                    PosLog.logDebug("打开连接open ...");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connect(address);
                    opened = this.openConnection();
                    PosLog.logDebug("+++++++++++++++111111111: open f = "
                            + opened);
                    if (!opened) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        opened = this.openConnection();
                        PosLog.logDebug("+++++++++++++++111111111: open f = "
                                + opened);
                        if (!opened) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            opened = this.openConnection();
                            PosLog.logDebug("+++++++++++++++111111111: open f = "
                                    + opened);
                            if (!opened) {
                                PosLog.logTagError("+++++++++++++++111111111: open f = "
                                        + opened);
                                return UpgradeResult.FAIL;
                            }
                        }
                    }
                    break;
                // Step 4 drops the link and resets the connect target to an empty address.
                case 4:
                    PosLog.logDebug("关闭连接open ...");
                    this.close();
                    connect("");
                    break;
                // Step 17 sends its value with upgrading set and needs a reply whose byte at index
                // 6 is zero; an empty reply after the 5 second wait fails the upgrade.
                case 17:
                    setUpgrading(true);
                    this.write(value);
                    try {
                        byte[] read = receiveUpgradeData(5);
                        PosLog.logDebug("Read: " + PosUtils.bytesToHex(read));
                        if (read.length == 0 || read[6] != 0) {
                            PosLog.logTagError("0x11升级失败");
                            return UpgradeResult.FAIL;
                        }
                    } catch (Exception e) {
                        PosLog.logTagError("0x11升级失败 ...");
                        e.printStackTrace();
                        return UpgradeResult.FAIL;
                    }
                    break;
                // Step 18 sends with upgrading cleared; an empty reply or byte 3 equal to 0x24
                // continues, 0x27 returns PACKED_ERROR, and any other value returns LOWPOWER.
                case 18:
                    PosLog.logDebug("开始升级");
                    setUpgrading(false);
                    this.write(value);
                    try {
                        byte[] read = receiveUpgradeData(5);
                        PosLog.logDebug("Read: " + PosUtils.bytesToHex(read));
                        if (read.length == 0 || read[3] == 0x24) {
                        } else {
                            PosLog.logTagError("0x12电量低!");
                            return read[3] == 0x27 ? UpgradeResult.PACKED_ERROR : UpgradeResult.LOWPOWER;
                        }
                    } catch (Exception e) {
                        PosLog.logTagError("0x12升级失败 ...");
                        e.printStackTrace();
                        return UpgradeResult.FAIL;
                    }
                    break;
                // Steps of any other type are consumed without action.
                default:
                    break;
            }
        } while (this.remainingLength != 0);

        if (this.remainingLength == 0) {
            PosLog.logDebug("升级Success!");
            res = UpgradeResult.SUCCESS;
        } else {
            res = UpgradeResult.FAIL;
        }
        return res;
    }

    public void setPosService(QPOSService posService) {
        this.posService = posService;
    }

    protected QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;

    public void setBtConnType(QPOSService.BTCONNTYPE type) {
        btConnType = type;
    }

}
