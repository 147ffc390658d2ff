/*
 * Stand-in (not the product's own code): the POS device answering 'M' frames on a socat pty pair,
 * from its own state (busy and chunked replies included).
 */
package com.gardazo.devices;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the POS device at the far end of the link (not the product). A socat pty pair
 * stands for the serial cable: node() is the host's end, the device reads the other end on its
 * own thread. It reads 'M' frames (4D LEN(2) ID CODE SUB T N(2) DATA XOR), drops those whose XOR
 * is wrong, and answers each command (ID 0x21) from its state through the Command registered for
 * its code and sub-code. A reply may be several frames: the first goes out at once, the others on
 * the host's polls (ID 0x22). With busyPolls set, the device first answers busy (0x23) that many
 * times; data longer than chunkSize goes out in 0x36 chunks, each further one on the host's 0x36
 * request, the last as 0x24. A command nobody registered, or one the device can't use, gets an
 * error frame (ID 0x25).
 */
public class StandInPos implements Closeable {

    /** One frame as it travels: ID, code, sub-code, timeout or result byte, data. */
    public static class Frame {
        public final int id, code, sub, result;
        public final byte[] data;

        public Frame(int id, int code, int sub, int result, byte[] data) {
            this.id = id;
            this.code = code;
            this.sub = sub;
            this.result = result;
            this.data = data;
        }

        /** A result (0x24) answering request, with its codes. */
        public static Frame reply(Frame request, int result, byte[] data) {
            return new Frame(0x24, request.code, request.sub, result, data);
        }

        public byte[] toBytes() {
            byte[] b = new byte[data.length + 10];
            int len = b.length - 4;
            b[0] = 0x4D;
            b[1] = (byte) (len >> 8);
            b[2] = (byte) len;
            b[3] = (byte) id;
            b[4] = (byte) code;
            b[5] = (byte) sub;
            b[6] = (byte) result;
            b[7] = (byte) (data.length >> 8);
            b[8] = (byte) data.length;
            System.arraycopy(data, 0, b, 9, data.length);
            for (int i = 0; i < b.length - 1; i++) {
                b[b.length - 1] ^= b[i];
            }
            return b;
        }
    }

    /** Answers one command from the device's state: the frames to send, in order. */
    public interface Command {
        List<Frame> answer(StandInPos pos, Frame request);
    }

    /** Answers a frame that starts with another byte than 'M' (the upgrade's 'DP' frames): the reply bytes, or null. */
    public interface RawFrame {
        byte[] answer(int first, InputStream in) throws IOException;
    }

    // the device's state
    public String psamId = "0102030405060708";
    public String posId = "51500000000000000001";
    public String merchantId = "898100012340001";
    public String vendorCode = "GARDAZO";
    public String deviceNumber = "D1800";
    public String psamNo = "PSAM0001";
    public String csn = "A1B2C3D4";
    public String macAddress = "112233445566";
    public String bootloaderVersion = "1.0.2";
    public String firmwareVersion = "5.3.1";
    public String hardwareVersion = "H20A1";
    public int batteryMillivolts = 4120;
    public int batteryPercent = 87;
    public boolean charging = false;
    public boolean usbConnected = true;
    public boolean hasKeyboard = true;
    public String uid = "C0FFEE0001";
    public String trackKsn = "FFFF000000000A000001";
    public String emvKsn = "FFFF000000000B000001";
    public String pinKsn = "FFFF000000000C000001";
    /** Keys the device holds, by name ("management", "tmk0" ... "tmk4", ...), hex. */
    public final Map<String, String> keys = new HashMap<String, String>();
    /** The card presented to the reader, or null. */
    public volatile PosCard card;
    public volatile int sleepTimeSeconds = 0;
    public volatile int sleepModeSeconds = 0;
    public volatile int beeps = 0;
    /** Busy frames (0x23) the device sends before its next reply. */
    public volatile int busyPolls = 0;
    /** Largest data field sent in one frame; more goes out in 0x36 chunks. */
    public volatile int chunkSize = 1024;
    /** Every command received (ID 0x21), in order. */
    public final List<Frame> received = new ArrayList<Frame>();

    /** What answers frames that start with another byte than 'M'; without it they are dropped. */
    public volatile RawFrame rawFrame;

    private final Map<Integer, Command> commands = new HashMap<Integer, Command>();
    private final Deque<Frame> pending = new ArrayDeque<Frame>();
    private final SerialCable cable;
    private final OutputStream out;
    private volatile boolean running = true;

    /** The device on a serial link (a pty pair); the host opens node(). */
    public StandInPos() throws IOException {
        cable = new SerialCable();
        out = cable.port().getOutputStream();
        start(cable.port().getInputStream());
    }

    /** The device on the given streams (a socket's or a USB connection's); it stops at their end. */
    public StandInPos(InputStream in, OutputStream out) {
        cable = null;
        this.out = out;
        start(in);
    }

    private void start(InputStream in) {
        registerDeviceCommands();
        Thread serving = new Thread(() -> serve(in), "StandInPos");
        serving.setDaemon(true);
        serving.start();
    }

    /** The host's end of the link. */
    public File node() {
        return cable.node();
    }

    /** Registers (or replaces) the answer to a command code and sub-code. */
    public void on(int code, int sub, Command command) {
        commands.put((code << 8) | sub, command);
    }

    /** A single result frame with result code 0. */
    public static List<Frame> ok(Frame request, byte[] data) {
        return Arrays.asList(Frame.reply(request, 0x00, data));
    }

    /** Joins fields, each behind its one-byte length. */
    public static byte[] lv(byte[]... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] field : fields) {
            out.write(field.length);
            out.write(field, 0, field.length);
        }
        return out.toByteArray();
    }

    public static byte[] hex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] flag(boolean on) {
        return new byte[]{(byte) (on ? 1 : 0)};
    }

    private static int number(byte[] data) {
        int n = 0;
        for (byte b : data) {
            n = (n << 8) | (b & 0xFF);
        }
        return n;
    }

    private void registerDeviceCommands() {
        on(0x10, 0x00, (pos, req) -> ok(req, lv(hex(psamId), hex(posId), ascii(merchantId), ascii(vendorCode),
                ascii(deviceNumber), ascii(psamNo), hex(csn), keyStatus("tmk0"), keyStatus("tmk1"), keyStatus("tmk2"),
                keyStatus("tmk3"), keyStatus("tmk4"), flag(hasKeyboard), hex(macAddress))));
        on(0x11, 0x30, (pos, req) -> ok(req, lv(ascii(bootloaderVersion), ascii(firmwareVersion),
                ascii(hardwareVersion), new byte[]{(byte) (batteryMillivolts >> 8), (byte) batteryMillivolts},
                flag(charging), flag(usbConnected), flag(true), flag(true), flag(true), new byte[]{0x01},
                flag(!keys.containsKey("work")), flag(hasKeyboard), new byte[]{(byte) batteryPercent})));
        on(0x11, 0x40, (pos, req) -> ok(req, lv(hex(uid), hex(trackKsn), hex(emvKsn), hex(pinKsn))));
        on(0x17, 0x70, (pos, req) -> ok(req, flag(card != null && card.inserted)));
        on(0x17, 0x90, (pos, req) -> {
            beeps += req.data[2] & 0xFF;
            return ok(req, new byte[0]);
        });
        on(0x20, 0xD0, (pos, req) -> {
            sleepTimeSeconds = number(req.data);
            return ok(req, new byte[0]);
        });
        on(0x22, 0x70, (pos, req) -> {
            int seconds = number(req.data);
            if (seconds == 0) {
                return Arrays.asList(Frame.reply(req, 0x08, new byte[0]));
            }
            sleepModeSeconds = seconds;
            return ok(req, new byte[0]);
        });
        on(0x30, 0x60, (pos, req) -> {
            keys.put("management", bytesToHex(req.data));
            return ok(req, new byte[0]);
        });
    }

    private byte[] keyStatus(String name) {
        return flag(keys.containsKey(name));
    }

    static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private void serve(InputStream in) {
        try {
            while (running) {
                Frame request = readFrame(in);
                if (request != null) {
                    answer(request);
                }
            }
        } catch (IOException e) {
            // the link was closed
        }
    }

    private synchronized void answer(Frame request) throws IOException {
        if (request.id == 0x21) {
            received.add(request);
            pending.clear();
            for (int i = 0; i < busyPolls; i++) {
                pending.add(new Frame(0x23, request.code, request.sub, 0x00, new byte[0]));
            }
            busyPolls = 0;
            Command command = commands.get((request.code << 8) | request.sub);
            List<Frame> refusal = Arrays.asList(new Frame(0x25, request.code, request.sub, 0x08, new byte[0]));
            List<Frame> replies;
            try {
                replies = command == null ? refusal : command.answer(this, request);
            } catch (RuntimeException e) {
                replies = refusal; // a frame the device can't use
            }
            for (Frame reply : replies) {
                queueInChunks(reply);
            }
        }
        Frame next = pending.poll();
        if (next != null) {
            out.write(next.toBytes());
            out.flush();
        }
    }

    /** Sends bytes as they are: the answer to a raw frame, or bytes the host did not ask for. */
    public synchronized void sendRaw(byte[] reply) throws IOException {
        if (reply != null) {
            out.write(reply);
            out.flush();
        }
    }

    private void queueInChunks(Frame reply) {
        int offset = 0;
        while (reply.data.length - offset > chunkSize) {
            pending.add(new Frame(0x36, reply.code, reply.sub, reply.result,
                    Arrays.copyOfRange(reply.data, offset, offset + chunkSize)));
            offset += chunkSize;
        }
        pending.add(new Frame(reply.id, reply.code, reply.sub, reply.result,
                Arrays.copyOfRange(reply.data, offset, reply.data.length)));
    }

    /** Reads up to one frame; null when nothing came in time, or the XOR is wrong. */
    private Frame readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = read(in);
            if (b < 0) {
                return null;
            }
            if (b != 0x4D && rawFrame != null) {
                sendRaw(rawFrame.answer(b, in));
            }
        } while (b != 0x4D);
        byte[] head = readFully(in, 2);
        int len = ((head[0] & 0xFF) << 8) | (head[1] & 0xFF);
        byte[] rest = readFully(in, len + 1);
        byte xor = (byte) (0x4D ^ head[0] ^ head[1]);
        for (int i = 0; i < rest.length - 1; i++) {
            xor ^= rest[i];
        }
        if (xor != rest[rest.length - 1] || rest.length < 7) {
            return null;
        }
        int n = ((rest[4] & 0xFF) << 8) | (rest[5] & 0xFF);
        return new Frame(rest[0] & 0xFF, rest[1] & 0xFF, rest[2] & 0xFF, rest[3] & 0xFF,
                Arrays.copyOfRange(rest, 6, 6 + Math.min(n, rest.length - 7)));
    }

    private byte[] readFully(InputStream in, int count) throws IOException {
        byte[] b = new byte[count];
        for (int got = 0; got < count && running; ) {
            int n = read(in);
            if (n >= 0) {
                b[got++] = (byte) n;
            }
        }
        return b;
    }

    /** One byte, or -1: on the pty nothing came within 0.1 s, on other streams they ended. */
    private int read(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0 && cable == null) {
            running = false;
        }
        return b;
    }

    @Override
    public void close() {
        running = false;
        if (cable != null) {
            cable.close();
        }
    }
}
