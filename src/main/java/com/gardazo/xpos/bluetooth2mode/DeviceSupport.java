/*
 * A single static check of the platform API level, giving a flag that decides between secure and
 * insecure RFCOMM links.
 */
package com.gardazo.xpos.bluetooth2mode;

import android.os.Build;

/**
 * What the platform's Bluetooth stack offers.
 */
public class DeviceSupport {

    /**
     * True on Android's own stack (the platform reports an API level): the serial port service
     * is then reached over an authenticated link; elsewhere over an insecure one.
     */
    public static boolean isAndroid() {
        return Build.VERSION.SDK_INT > 0;
    }
}
