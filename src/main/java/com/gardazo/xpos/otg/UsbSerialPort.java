/*
 * One port found by UsbSerialProber: a data interface with its bulk IN and OUT endpoints. open
 * claims the interface and readies one reusable UsbRequest for reads. setParameters, write and
 * read need open first; close releases everything, and the port needs open again before further
 * use.
 */
package com.gardazo.xpos.otg;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One serial port of a USB device (CDC ACM style): writes are bulk transfers, reads are requests
 * of one packet on the bulk IN endpoint, the line settings go as a SET_LINE_CODING request.
 */
public class UsbSerialPort {

    /**
     * The standard USB request type for a host-to-device class request to an interface, and the
     * CDC SET_LINE_CODING request number.
     */
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbSerialProber driver;
    private final UsbInterface dataInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    /**
     * Set by open and cleared by close; null means the port is not open.
     */
    private UsbDeviceConnection connection;
    private UsbRequest readRequest;

    UsbSerialPort(UsbSerialProber driver, UsbInterface dataInterface, UsbEndpoint readEndpoint,
                  UsbEndpoint writeEndpoint) {
        this.driver = driver;
        this.dataInterface = dataInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    public UsbSerialProber getDriver() {
        return driver;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        // Forcing the claim detaches a kernel driver bound to the interface.
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("interface " + dataInterface.getId() + " is busy");
        }
        this.connection = connection;
        readRequest = new UsbRequest();
        if (!readRequest.initialize(connection, readEndpoint)) {
            throw new IOException("no read request");
        }
    }

    /** Baud rate, data bits, stop bits (1 or 2) and parity (0 none, 1 odd, 2 even, 3 mark, 4 space). */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // The seven-byte CDC line coding: the baud rate little-endian, then the stop-bit code,
        // parity and data bits. Example: 9600 baud, 8 data bits, 1 stop bit, no parity gives 80 25
        // 00 00 00 00 08. Any stopBits other than 2 is sent as 0, one stop bit.
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        // a CDC data interface takes its settings through the communication interface before it
        int control = dataInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                ? dataInterface.getId() - 1 : dataInterface.getId();
        // controlTransfer returns a negative count on failure; the request waits at most 5000 ms.
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, control, coding,
                coding.length, 5000) < 0) {
            throw new IOException("line settings refused");
        }
    }

    /** The number of bytes written, or a negative number when the transfer failed. */
    public int write(byte[] src, int timeoutMillis) {
        // Sends all of src in one blocking bulk transfer, with no retry on a short or failed
        // write.
        return connection.bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
    }

    /** Waits for the next packet and returns its length; IOException once the port is closed. */
    public int read(byte[] dest) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        // Asks for no more than one packet. Example: a 4096-byte buffer on an endpoint with
        // 64-byte packets reads at most 64 bytes per call. requestWait returns whichever request
        // finished. Any other request, or null when the connection fails, counts as a closed port.
        if (!readRequest.queue(buffer, Math.min(dest.length, readEndpoint.getMaxPacketSize()))
                || connection.requestWait() != readRequest) {
            throw new IOException("port closed");
        }
        // The completed request advances the wrapped buffer's position by the bytes received,
        // which gives the packet length.
        return buffer.position();
    }

    public void close() throws IOException {
        // Calling close on a port never opened, or closing it twice, throws.
        if (connection == null) {
            throw new IOException("port not open");
        }
        // The read request is closed first, then the interface released and the connection closed.
        // Nulling connection marks the port as closed.
        readRequest.close();
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
    }
}
