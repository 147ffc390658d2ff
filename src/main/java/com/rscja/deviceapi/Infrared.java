/*
 * Wraps the infrared device as a lazily created singleton that hands open, close, write and read
 * calls to DeviceAPI. Both open methods take port and mode from DeviceConfig; one also uses its
 * configured baud rate and the other the caller's. A return code of 1 marks the device powered on
 * or off, and send accepts 0 as success.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;

public class Infrared extends DeviceBase {
    private static final String logTag = Infrared.class.getSimpleName();
    private static Infrared instance = null;
    protected DeviceConfig config = DeviceConfig.getInstance();

    private Infrared() throws ConfigurationException {
    }

    public static synchronized Infrared getInstance() throws ConfigurationException {

        // The method is already synchronized, so only one thread at a time can reach the creation.
        if (instance == null) {
            synchronized (Infrared.class) {
                if (instance == null)
                    instance = new Infrared();
            }
        }
        return instance;
    }


    public synchronized boolean open() {
        int ret = DeviceAPI.getInstance().Infrared_Open(config.getPort(), DeviceConfig.getMode(), config.getBaudrate());
        // Any code other than 1 leaves the power flag unchanged and is logged.
        if (ret == 1) {
            this.setPowerOn(true);
            return true;
        }
        Log.e(logTag, "open() err:" + ret);
        return false;
    }

    public synchronized boolean open(int baudrate) {
        int ret = DeviceAPI.getInstance().Infrared_Open(config.getPort(), DeviceConfig.getMode(), baudrate);
        if (ret == 1) {
            this.setPowerOn(true);
            return true;
        }
        Log.e(logTag, "open() err:" + ret);
        return false;
    }

    public synchronized boolean close() {
        int ret = DeviceAPI.getInstance().Infrared_Close(config.getPort());
        if (ret == 1) {
            this.setPowerOn(false);
            return true;
        }
        Log.e(logTag, "close() err:" + ret);
        return false;
    }

    public synchronized boolean send(byte[] sendData) {
        // Null or empty data returns false without calling the device.
        if (sendData == null || sendData.length == 0)
            return false;
        int ret = DeviceAPI.getInstance().infrared_write(sendData, sendData.length);
        // Write signals success with 0, unlike open and close, which use 1.
        if (ret == 0) {
            return true;
        }
        Log.e(logTag, "send() err:" + ret);
        return false;
    }

    /**
     * Not synchronized, so a read can run while another thread holds the lock in send, open or
     * close.
     */
    public byte[] receive() {
        return DeviceAPI.getInstance().infrared_read();
    }
}
