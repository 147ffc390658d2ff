/*
 * Only nests the ConnectionState enum; the outer class holds no state or behaviour.
 */
package com.gardazo.xpos.bluetooth2mode;

/**
 * The link states BluetoothService reports.
 */
public class BluetoothConnection {

    public enum ConnectionState {
        NOCONNECT, CONNECTING, CONNECTED, CONNECTED_FAIL, DISCONNECTED
    }
}
