/*
 * Gives callers a static helper that starts pairing, so they need no instance or shared state.
 */
package com.gardazo.xpos.bluetooth2mode;

import android.bluetooth.BluetoothDevice;

/**
 * Starts pairing with a device; the outcome shows in the device's bond state.
 */
public class BluetoothBonder {

    /** False when pairing could not start. */
    public static boolean createBond(BluetoothDevice device) {
        // Returns once the request is issued, before pairing completes.
        return device.createBond();
    }
}
