/*
 * Keeps Bluetooth serial links to POS devices, keyed by device address. connect runs
 * ConnectThread.connectSocket on a new thread, wraps the socket in a SocketThread whose reads go
 * to the caller's DataListener, and records both in two maps. send writes through a link;
 * disconnect and terminated close links. Progress goes into the static connectedState, which every
 * instance shares and callers poll: CONNECTING, then CONNECTED or CONNECTED_FAIL, then
 * DISCONNECTED when a link is closed or drops.
 */
package com.gardazo.xpos.bluetooth2mode;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.bluetooth2mode.BluetoothConnection.ConnectionState;
import com.gardazo.xpos.bluetoothUtil.ConnectThread;
import com.gardazo.xpos.bluetoothUtil.SocketThread;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bluetooth links to POS devices, by device address: connect opens one on its own thread, each
 * link reads on its own thread into the data listener, send writes to the connected link. The
 * state of the last link (the one the caller polls) is shared by every service.
 */
public class BluetoothService {

    /**
     * Adds nothing to SocketThread.DataListener, so the listener is handed to each SocketThread as
     * it is and is called on that link's reading thread.
     */
    public interface DataListener extends SocketThread.DataListener {
    }

    /**
     * Static and volatile, so there is one value for all instances. It is written by connect's
     * thread and by link threads and read by the polling caller without locks. Each connect or
     * disconnect overwrites it, so with several links it shows only the latest event.
     */
    private static volatile ConnectionState connectedState = ConnectionState.NOCONNECT;

    private final Context context;
    private final DataListener listener;
    /**
     * Link and socket per address. The maps are concurrent because link threads remove their own
     * entries while the caller iterates or disconnects. A second connect to the same address
     * replaces both entries.
     */
    private final Map<String, SocketThread> links = new ConcurrentHashMap<String, SocketThread>();
    private final Map<String, BluetoothSocket> sockets = new ConcurrentHashMap<String, BluetoothSocket>();
    /**
     * Passed to connectSocket as its secure flag: true opens an authenticated RFCOMM socket, false
     * an insecure one.
     */
    private boolean android = true;
    private QPOSService.BTCONNTYPE connType = QPOSService.BTCONNTYPE.AUTO;
    private int bondTime = 20;

    public BluetoothService(Context context, DataListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static ConnectionState getConnectedState() {
        return connectedState;
    }

    public static void setConnectedState(ConnectionState state) {
        connectedState = state;
    }

    /** Whether links go over Android's stack (authenticated) or an insecure one. */
    public void setAndroid(boolean android) {
        this.android = android;
    }

    public void setConnType(QPOSService.BTCONNTYPE type) {
        connType = type;
    }

    /** Seconds the caller lets pairing take before it connects. */
    public void setBondTime(int seconds) {
        bondTime = seconds;
    }

    /** Readies the service: no link yet. */
    public void start() {
        setConnectedState(ConnectionState.NOCONNECT);
    }

    public boolean isEnabled() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isConnected() {
        // Needs both the shared state and a link of this instance, since another instance may have
        // set the state to CONNECTED.
        return connectedState == ConnectionState.CONNECTED && !links.isEmpty();
    }

    /** Opens a link to the device on its own thread: CONNECTING, then CONNECTED or CONNECTED_FAIL. */
    public void connect(final BluetoothDevice device) {
        setConnectedState(ConnectionState.CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String address = device.getAddress();
                try {
                    // Blocks this worker thread until the RFCOMM connect succeeds or throws; a
                    // missing permission arrives here as IOException too.
                    BluetoothSocket socket = ConnectThread.connectSocket(device, android);
                    SocketThread link = new SocketThread(socket, listener) {
                        @Override
                        public void run() {
                            // super.run returns once the read loop ends: the stream ended, a read
                            // threw, or running was cleared.
                            super.run();
                            // the link dropped: report it unless it was closed on purpose
                            if (links.remove(address, this)) {
                                sockets.remove(address);
                                setConnectedState(ConnectionState.DISCONNECTED);
                            }
                        }
                    };
                    // Both entries are stored before start, so a link that drops at once still
                    // finds itself in links when its thread ends.
                    sockets.put(address, socket);
                    links.put(address, link);
                    link.start();
                    setConnectedState(ConnectionState.CONNECTED);
                } catch (IOException e) {
                    // Nothing is stored on failure, so isConnected stays false for this instance.
                    setConnectedState(ConnectionState.CONNECTED_FAIL);
                }
            }
        }, "BluetoothService").start();
    }

    /** Sends the bytes given in hex on the connected link. */
    public boolean send(String hex) {
        // Writes on the first link the map yields and returns that result. With several links the
        // choice follows the map's order; with none the answer is false.
        for (SocketThread link : links.values()) {
            return link.write(hex);
        }
        return false;
    }

    /** Closes the link to the device at that address. */
    public void disconnect(String address) {
        // Removing before close makes the link thread's own removal fail, so DISCONNECTED is set
        // once, here. An unknown address changes nothing.
        SocketThread link = links.remove(address);
        sockets.remove(address);
        if (link != null) {
            link.close();
            setConnectedState(ConnectionState.DISCONNECTED);
        }
    }

    /** Ends the service's work: every link is closed. */
    public void terminated() {
        // The concurrent map's key view tolerates the removals disconnect makes during the loop.
        for (String address : links.keySet()) {
            disconnect(address);
        }
    }

    public Set<BluetoothSocket> getConnectedSocketList() {
        // A copy, so later connects and disconnects leave the returned set unchanged.
        return new HashSet<BluetoothSocket>(sockets.values());
    }
}
