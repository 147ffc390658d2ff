/*
 * Opens RFCOMM connections to a device's Serial Port Profile service. connectSocket does the
 * blocking work and is also called directly by other classes. run wraps it for use as a thread,
 * publishing the socket in the static socket field and the outcome in BluetoothState. A caller
 * that gives up interrupts the thread, and run then closes a late socket instead of publishing it.
 */
package com.gardazo.xpos.bluetoothUtil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens an RFCOMM link to the POS's serial port service on its own thread, keeps the socket in
 * socket and ends in BluetoothState CONNECTED or CONNECTED_FAIL, unless interrupted first.
 */
public class ConnectThread extends Thread {

    /** The Serial Port Profile service the POS offers. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** The socket of the last link opened. */
    public static volatile BluetoothSocket socket;

    private final BluetoothDevice device;

    public ConnectThread(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Connects to the device's serial port service (secure, or insecure where the stack pairs
     * without authentication) and returns the connected socket.
     */
    public static BluetoothSocket connectSocket(BluetoothDevice device, boolean secure) throws IOException {
        try {
            // An ongoing discovery scan slows a connection down, so it is stopped before
            // connecting.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            BluetoothSocket link = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until connected or throws IOException, with no timeout of its own, so callers
            // run it off the main thread.
            link.connect();
            return link;
        } catch (SecurityException e) {
            // Wrapped so callers handle a missing Bluetooth permission through their single
            // IOException path.
            throw new IOException(e);
        }
    }

    @Override
    public void run() {
        try {
            // run always asks for the authenticated socket.
            BluetoothSocket link = connectSocket(device, true);
            // A link that connects after the caller gave up (timeout or close) is closed, not kept.
            if (isInterrupted()) {
                link.close();
                return;
            }
            // Both fields are volatile and socket is written first, so a caller that sees
            // CONNECTED also sees this socket.
            socket = link;
            BluetoothState.setState(BluetoothState.ConnectionState.CONNECTED);
        } catch (IOException e) {
            BluetoothState.setState(BluetoothState.ConnectionState.CONNECTED_FAIL);
        }
    }
}
