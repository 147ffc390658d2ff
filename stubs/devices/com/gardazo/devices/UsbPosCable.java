/*
 * Stand-in (not the product's own code): the USB POS and its OTG cable: a USB serial device for
 * UsbManager, and a Robolectric shadow of UsbDeviceConnection putting the stand-in POS on each
 * claimed interface.
 */
package com.gardazo.devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in for the USB POS and its OTG cable (not the product). plugIn() attaches a USB serial
 * device (one vendor interface, a bulk OUT endpoint and a bulk IN endpoint of one-byte packets:
 * Robolectric fills each read request whole) to the phone's UsbManager. As a Robolectric shadow of
 * UsbDeviceConnection (@Config(shadows = UsbPosCable.class)), it puts the stand-in POS on the far
 * end of each interface the phone claims: the POS reads what the phone's bulk transfers send, its
 * replies fill the phone's read requests.
 */
@Implements(UsbDeviceConnection.class)
public class UsbPosCable extends ShadowUsbDeviceConnection {

    /** The POS on the last interface claimed. */
    public static volatile StandInPos device;

    public static UsbDevice plugIn() {
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        serial.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "pos", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{serial});
        UsbDevice pos = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1D6B, 0x0104, 0, 0, 0, "Gardazo", "POS", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(pos, true);
        return pos;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        boolean claimed = super.claimInterface(intf, force);
        device = new StandInPos(getOutgoingDataStream(), new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                writeIncomingData(Arrays.copyOfRange(b, off, off + len));
            }
        });
        return claimed;
    }
}
