package com.gardazo.devices;

import android_serialport_api.SerialPort;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in wiring (not the product): a socat pty pair standing for a serial cable. node() is the
 * host's end; the device at the other end talks through port().
 */
public class SerialCable implements Closeable {

    private final File dir;
    private final Process socat;
    private final SerialPort port;

    public SerialCable() throws IOException {
        dir = Files.createTempDirectory("cable").toFile();
        File node = node(), peer = new File(dir, "device");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + node, "pty,raw,echo=0,link=" + peer)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 500 && !(node.exists() && peer.exists()); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        port = new SerialPort(false, "", peer, 115200, 0);
    }

    /** The host's end. */
    public File node() {
        return new File(dir, "host");
    }

    /** The device's end, raw, with a 0.1 s read timeout. */
    public SerialPort port() {
        return port;
    }

    @Override
    public void close() {
        socat.destroy();
        port.close();
        node().delete();
        new File(dir, "device").delete();
        dir.delete();
    }
}
