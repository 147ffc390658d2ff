/*
 * Scans every interface of a UsbDevice once, in the constructor. It makes a UsbSerialPort for each
 * interface that has at least one bulk IN and one bulk OUT endpoint; getPorts returns them in
 * interface order.
 */
package com.gardazo.xpos.otg;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the serial ports of a USB device attached over OTG: each interface with a bulk IN and a
 * bulk OUT endpoint is one port.
 */
public class UsbSerialProber {

    private final UsbDevice device;
    /**
     * getPorts returns this list itself, not a copy.
     */
    private final List<UsbSerialPort> ports = new ArrayList<UsbSerialPort>();

    public UsbSerialProber(UsbDevice device) {
        this.device = device;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface data = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < data.getEndpointCount(); e++) {
                UsbEndpoint endpoint = data.getEndpoint(e);
                // Interrupt and control endpoints are skipped. With several bulk endpoints in one
                // direction, the last one found is used.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            // An interface lacking either bulk direction, such as one with only an interrupt
            // endpoint, yields no port.
            if (in != null && out != null) {
                ports.add(new UsbSerialPort(this, data, in, out));
            }
        }
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
