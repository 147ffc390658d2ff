/*
 * Stand-in (not the product's own code): the Bluetooth POS's radio: the stand-in POS on
 * Robolectric's RFCOMM socket, pairing accepted or refused.
 */
package com.gardazo.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.gardazo.xpos.bluetoothUtil.ConnectThread;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the Bluetooth POS's radio (not the product): the stand-in POS at the far end of
 * the RFCOMM socket Robolectric hands to whoever connects to the device at address, which accepts
 * pairing or refuses it. The phone's adapter is switched on.
 */
public class BluetoothPosLink implements Closeable {

    public final StandInPos device;
    private final OutputStream toHost;

    public BluetoothPosLink(String address, boolean acceptsPairing) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice remote = adapter.getRemoteDevice(address);
        shadowOf(remote).setCreatedBond(acceptsPairing);
        BluetoothSocket socket = remote.createRfcommSocketToServiceRecord(ConnectThread.SPP_UUID);
        toHost = shadowOf(socket).getInputStreamFeeder();
        device = new StandInPos(shadowOf(socket).getOutputStreamSink(), toHost);
    }

    /** The POS switches off: the link ends. */
    @Override
    public void close() throws IOException {
        device.close();
        toHost.close();
    }
}
