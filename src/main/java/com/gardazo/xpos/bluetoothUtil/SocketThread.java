/*
 * Wraps one connected BluetoothSocket. run is the read loop on this daemon thread, and write sends
 * from whichever thread calls it. close ends both by clearing running and closing the socket,
 * which also makes a blocked read throw.
 */
package com.gardazo.xpos.bluetoothUtil;

import android.bluetooth.BluetoothSocket;

import com.gardazo.xpos.PosUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a connected Bluetooth socket on its own thread and hands each chunk to the listener, until
 * running is cleared, the socket is closed or the link drops. Writes go out on the caller's thread.
 */
public class SocketThread extends Thread {

    public interface DataListener {
        /** The first len bytes of buf arrived; buf is reused for the next chunk. */
        void onDataReceived(byte[] buf, int len);
    }

    /**
     * Public and volatile: the loop checks it before each read, and other classes read it to learn
     * whether the loop still runs. It stays false once run returns.
     */
    public volatile boolean running = true;

    private final BluetoothSocket socket;
    private final DataListener listener;

    public SocketThread(BluetoothSocket socket, DataListener listener) {
        this.socket = socket;
        this.listener = listener;
        // Daemon, so a link that is never closed does not keep the process alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        // One buffer for the whole loop, so listeners must copy what they keep before returning.
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            while (running) {
                int len = in.read(buffer);
                // -1 means the remote end closed the stream.
                if (len < 0) {
                    break;
                }
                if (len > 0) {
                    listener.onDataReceived(buffer, len);
                }
            }
        } catch (IOException e) {
            // the link dropped or was closed
        }
        // Cleared on every exit path, so a false value tells callers the link no longer reads.
        running = false;
    }

    /** Sends the bytes given in hex; false when the link is down. */
    public boolean write(String hex) {
        // Hex decoding is left to PosUtils.hexToBytes.
        return write(PosUtils.hexToBytes(hex));
    }

    public boolean write(byte[] data) {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Clearing running first stops the loop from starting another read. Closing the socket ends a
     * read already blocked by making it throw.
     */
    public void close() {
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
