/*
 * Bundles an Android BluetoothDevice with the state BluetoothManager keeps for it. The volatile
 * fields are written by the manager's worker threads and read by the caller through the getters.
 */
package com.gardazo.xpos.bt2mode.dbridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.gardazo.xpos.bluetoothUtil.SocketThread;

/**
 * A POS device as BluetoothManager handles it: the Android device, its pairing and link states as
 * the manager last saw them, and its link once connected.
 */
public class BluetoothDevice2 {

    public enum ConnectState {
        STATUS_DISCONNECTED, STATUS_CONNECTING, STATUS_CONNECTED, STATUS_CONNECTFAILED
    }

    public enum BondState {
        STATE_BONDNONE, STATE_BONDING, STATE_BONDED, STATE_BONDFAILED, STATE_BOND_OVERTIME
    }

    /**
     * Package-private, so only classes of this package, such as BluetoothManager, set these
     * fields.
     */
    final BluetoothDevice device;
    volatile ConnectState connectStatus = ConnectState.STATUS_DISCONNECTED;
    volatile BondState bondStatus = BondState.STATE_BONDNONE;
    /**
     * Null until link succeeds, and again after disconnectDevice.
     */
    volatile SocketThread link;

    private BluetoothDevice2(BluetoothDevice device) {
        this.device = device;
    }

    public static BluetoothDevice2 fromAddress(String address) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        return new BluetoothDevice2(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    /** The link is up and reading. */
    public boolean isConnected() {
        // Reads the field once, so a concurrent disconnect cannot null it between the check and
        // the use.
        SocketThread current = link;
        return current != null && current.running;
    }

    public ConnectState getConnectStatus() {
        return connectStatus;
    }

    public BondState getBondStatus() {
        return bondStatus;
    }
}
