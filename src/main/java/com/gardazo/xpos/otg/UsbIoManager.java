/*
 * Runs a read loop on one UsbSerialPort: each read waits for a packet, and the bytes are copied
 * and passed to onNewData. stop ends the loop. An IOException ends it as well, and is reported
 * through onRunError only while the manager is still running.
 */
package com.gardazo.xpos.otg;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a USB serial port until stopped or the port closes, handing each packet to the listener.
 * Run it on a thread of its own (an executor).
 */
public class UsbIoManager implements Runnable {

    public interface UsbIoListener {
        void onNewData(byte[] data);

        /** The port failed while the manager was running. */
        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final UsbIoListener listener;
    private volatile boolean running = true;

    public UsbIoManager(UsbSerialPort port, UsbIoListener listener) {
        this.port = port;
        this.listener = listener;
    }

    /** Ends the run at its next packet, or when the port closes. */
    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        // 4096 bytes, though UsbSerialPort.read fills at most one endpoint packet per call.
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int len = port.read(buffer);
                // running is checked again after the blocking read, so data that arrives after
                // stop is dropped.
                if (len > 0 && running) {
                    // A fresh array of exactly len bytes, so the listener may keep it while the
                    // buffer is reused.
                    listener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (IOException e) {
            // An error after stop, such as from closing the port, is not reported.
            if (running) {
                listener.onRunError(e);
            }
        }
    }
}
