/*
 * Pairs with and connects to POS devices over the phone's adapter. connectDevice checks the
 * adapter, records the device and sets its first states, then on a new thread runs bond (when
 * pairing is due) and link. link opens the RFCOMM socket through ConnectThread.connectSocket and
 * starts a SocketThread whose chunks fan out to every registered listener. Results are reported
 * only through each device's bondStatus and connectStatus, which callers poll; cancelBond ends a
 * pairing wait, and disconnectDevice and destroy close links.
 */
package com.gardazo.xpos.bt2mode.dbridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.gardazo.xpos.bluetooth2mode.BluetoothBonder;
import com.gardazo.xpos.bluetoothUtil.ConnectThread;
import com.gardazo.xpos.bluetoothUtil.SocketThread;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothDevice2.BondState;
import com.gardazo.xpos.bt2mode.dbridge.BluetoothDevice2.ConnectState;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Pairs with and connects to POS devices over the phone's Bluetooth adapter. connectDevice works
 * on its own thread and shows its progress in the device's bond and connect states; data from
 * every link goes to the registered listeners.
 */
public class BluetoothManager {

    public interface BluetoothDataListener {
        /** The first len bytes of buffer arrived from device; buffer is reused afterwards. */
        void onDataReceived(BluetoothDevice2 device, byte[] buffer, int len);
    }

    private final BluetoothAdapter adapter;
    /**
     * Copy-on-write, so listeners can be added or removed while a link thread iterates them.
     */
    private final List<BluetoothDataListener> listeners = new CopyOnWriteArrayList<BluetoothDataListener>();
    /**
     * Devices passed to connectDevice, kept so destroy can disconnect them all. It is a set, so
     * connecting the same object twice records it once.
     */
    private final Set<BluetoothDevice2> devices = new CopyOnWriteArraySet<BluetoothDevice2>();
    private volatile boolean autoBond = true;
    /**
     * One flag for the whole manager, reset by each connectDevice, so cancelBond stops whichever
     * pairing wait is running.
     */
    private volatile boolean bondCancelled = false;

    public BluetoothManager(Context context) {
        android.bluetooth.BluetoothManager manager =
                (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        // Fails at construction, so every later method may use adapter without a null check.
        if (adapter == null) {
            throw new IllegalStateException("no Bluetooth adapter");
        }
    }

    public void registerDataListener(BluetoothDataListener listener) {
        listeners.add(listener);
    }

    public void unregisterDataListener(BluetoothDataListener listener) {
        listeners.remove(listener);
    }

    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    /** Whether connectDevice pairs first with a device that is not paired yet. */
    public void setAutoBond(boolean autoBond) {
        this.autoBond = autoBond;
    }

    /**
     * Starts pairing (when auto-bond is on and the device is not paired) and then the link; false
     * when the adapter is off. Pairing gets timeoutSeconds, then ends in STATE_BOND_OVERTIME.
     */
    public boolean connectDevice(final BluetoothDevice2 device, final int timeoutSeconds) {
        if (!isEnabled()) {
            return false;
        }
        devices.add(device);
        device.connectStatus = ConnectState.STATUS_CONNECTING;
        boolean bonded = device.device.getBondState() == BluetoothDevice.BOND_BONDED;
        // An unpaired device with autoBond on starts at STATE_BONDING and pairs first. With
        // autoBond off it starts at STATE_BONDNONE and link is tried straight away. A paired
        // device is STATE_BONDED either way.
        final boolean pair = autoBond && !bonded;
        device.bondStatus = bonded ? BondState.STATE_BONDED : pair ? BondState.STATE_BONDING : BondState.STATE_BONDNONE;
        // Cleared before the worker starts, so a cancel from an earlier attempt does not end this
        // pairing at once.
        bondCancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (pair) {
                    device.bondStatus = bond(device.device, timeoutSeconds);
                    // Any pairing outcome but STATE_BONDED, including a timeout or cancel, fails
                    // the connect without trying the socket.
                    if (device.bondStatus != BondState.STATE_BONDED) {
                        device.connectStatus = ConnectState.STATUS_CONNECTFAILED;
                        return;
                    }
                }
                link(device);
            }
        }, "BluetoothManager").start();
        return true;
    }

    private BondState bond(BluetoothDevice device, int timeoutSeconds) {
        try {
            // createBond only starts pairing; false means pairing could not be started.
            if (!BluetoothBonder.createBond(device)) {
                return BondState.STATE_BONDFAILED;
            }
            // Polls every 100 ms. Example: timeoutSeconds 20 gives end = now + 20000 ms, so about
            // 200 polls before STATE_BOND_OVERTIME. The long multiply keeps large timeouts from
            // overflowing int.
            for (long end = System.currentTimeMillis() + timeoutSeconds * 1000L; !bondCancelled; ) {
                Thread.sleep(100);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    return BondState.STATE_BONDED;
                }
                // BOND_NONE after pairing started means the pairing was rejected or abandoned.
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    return BondState.STATE_BONDFAILED;
                }
                if (System.currentTimeMillis() > end) {
                    return BondState.STATE_BOND_OVERTIME;
                }
            }
        } catch (SecurityException | InterruptedException e) {
            // counts as a failed pairing
        }
        // Also reached after cancelBond, so a cancelled pairing reads as STATE_BONDFAILED.
        return BondState.STATE_BONDFAILED;
    }

    private void link(final BluetoothDevice2 device) {
        try {
            // Always the authenticated socket. connectSocket blocks this worker thread until it
            // connects or fails.
            device.link = new SocketThread(ConnectThread.connectSocket(device.device, true),
                    new SocketThread.DataListener() {
                        @Override
                        public void onDataReceived(byte[] buf, int len) {
                            // Runs on the link's reading thread. Each listener gets the shared
                            // buffer and must copy before returning.
                            for (BluetoothDataListener listener : listeners) {
                                listener.onDataReceived(device, buf, len);
                            }
                        }
                    });
            // The link is stored before start, so disconnectDevice can close it as soon as it
            // exists. CONNECTED is set only after the thread runs.
            device.link.start();
            device.connectStatus = ConnectState.STATUS_CONNECTED;
        } catch (IOException e) {
            device.connectStatus = ConnectState.STATUS_CONNECTFAILED;
        }
    }

    /** Stops waiting for a pairing in progress. */
    public void cancelBond() {
        bondCancelled = true;
    }

    /** Opens the link again, on its own thread, without pairing. */
    public void reconnectDevice(final BluetoothDevice2 device) {
        // Unlike connectDevice, this neither checks the adapter nor adds the device to devices, so
        // destroy closes it only if an earlier connectDevice recorded it.
        device.connectStatus = ConnectState.STATUS_CONNECTING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                link(device);
            }
        }, "BluetoothManager").start();
    }

    public void disconnectDevice(BluetoothDevice2 device) {
        SocketThread current = device.link;
        // Cleared before close, so sendData and isConnected see no link from here on.
        device.link = null;
        if (current != null) {
            current.close();
        }
        device.connectStatus = ConnectState.STATUS_DISCONNECTED;
        devices.remove(device);
    }

    /** Sends the first len bytes of data on the device's link. */
    public boolean sendData(BluetoothDevice2 device, byte[] data, int len) {
        SocketThread current = device.link;
        if (current == null) {
            return false;
        }
        // Copies the first len bytes. A len larger than data throws IndexOutOfBoundsException from
        // arraycopy.
        byte[] out = new byte[len];
        System.arraycopy(data, 0, out, 0, len);
        return current.write(out);
    }

    /** Closes every link and forgets the listeners. */
    public void destroy() {
        // Copy-on-write iteration runs over a snapshot, so the removals disconnectDevice makes
        // don't disturb the loop.
        for (BluetoothDevice2 device : devices) {
            disconnectDevice(device);
        }
        listeners.clear();
    }
}
