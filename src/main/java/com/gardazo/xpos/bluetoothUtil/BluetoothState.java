/*
 * Holds one process-wide connection state in a volatile static field, so the thread that sets it
 * and the thread that polls it see the latest value without locking. It starts at NOCONNECT and is
 * only overwritten; earlier values are lost.
 */
package com.gardazo.xpos.bluetoothUtil;

/**
 * The state of the Bluetooth link that ConnectThread opens: set by ConnectThread and by the
 * transport that closes the link, polled by the transport while it waits.
 */
public class BluetoothState {

    public enum ConnectionState {
        NOCONNECT, CONNECTING, CONNECTED, CONNECTED_FAIL, DISCONNECTED
    }

    private static volatile ConnectionState state = ConnectionState.NOCONNECT;

    public static ConnectionState getState() {
        return state;
    }

    public static void setState(ConnectionState newState) {
        state = newState;
    }
}
