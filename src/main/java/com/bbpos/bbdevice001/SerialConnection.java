/*
 * Opens a serial port on demand, hands its input and output streams to the BleController, and
 * later closes it again. open and close are synchronized on the instance, so the port field and
 * the int state change together. state is 3 while connected and 0 otherwise, and close uses it to
 * do nothing unless a connection was opened. A static helper renders byte arrays as uppercase hex.
 */
package com.bbpos.bbdevice001;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides Serial Port IO communication functions with the BB device
 *
 */
class SerialConnection implements Channel {

    private final static String TAG = SerialConnection.class.getName();

    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private SerialPort serialPort;
    private InputStream inputStream;
    private OutputStream outputStream;
    private BleController listener;
    private int state;

    protected SerialConnection(BleController bleController) {

        this.listener = bleController;
    }


    /**
     * Does nothing if a port already exists, so repeated calls keep the first port and send no
     * second connected notice.
     */
    protected final synchronized void open() {

        if (serialPort == null) {

            try {
                serialPort = new SerialPort(new File("/dev/ttyMT1"), 115200, 0);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Either caught exception leaves serialPort null; the trace is printed and the
            // controller receives FAIL_TO_START_SERIAL with an empty message.
            if (serialPort == null) {
                listener.notifyError(BleController.ErrorCode.FAIL_TO_START_SERIAL, "");
                return;
            }

            outputStream = serialPort.getOutputStream();
            inputStream = serialPort.getInputStream();
            // 3 marks the port as connected
            setState(3);
            listener.notifySerialConnected(inputStream, outputStream);
        }

    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * A new instance starts with state 0, so calling close before a successful open returns
     * without notifying.
     */
    protected final synchronized void close() {

        // 0 marks the port as not connected
        if (state == 0) return;

        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }

        setState(0);
        listener.notifySerialDisconnected();

    }



    /**
     * Turns each byte into two hex digits, high nibble first: {0x0A, (byte)0xFF} gives "0AFF". The
     * 0xff mask keeps negative bytes in 0..255 so both table indexes are valid; a null array
     * throws NullPointerException.
     */
    public static String toHexString(byte[] b) {
        char[] buf = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            buf[i * 2] = HEX_DIGITS[c >>> 4];
            buf[i * 2 + 1] = HEX_DIGITS[c & 0x0f];
        }

        return new String(buf);
    }


}
