/*
 * Stand-in (not the product's own code): the stand-in POS's printer, signature pad and firmware
 * loader ('DP' frames).
 */
package com.gardazo.devices;

import static com.gardazo.devices.StandInPos.ok;

import com.gardazo.devices.StandInPos.Frame;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Stand-in for the stand-in POS's printer, signature pad and firmware loader (not the product).
 * <ul>
 * <li>50/C0 printer: 1D then text (GBK) prints a line; 1B 1D 2F w hL hH starts a raster image of w
 * bytes by h rows, whose bytes the following 1D commands carry; other 1B commands set the print
 * and are not kept. Each answer is 00 then 10 when out of paper (nothing is printed), else 00.</li>
 * <li>41/40 signature: what was drawn on the pad, as a 1-bit BMP (62-byte header, rows top-down,
 * a set bit is ink); the pad is then cleared.</li>
 * <li>Firmware: 70/00 starts an upgrade (result frame 0x26 when the battery is under 30%), 'DP'
 * frames ('D' 'P' seq(2) length(2) offset(4) 00 XOR data; the XOR of every byte but the 12th)
 * write the image, answered by a 'DP' frame with status 0 at byte 6 (1 for a bad XOR); 70/01
 * length(4) CRC32(4) version ends it: when the image matches, the device runs that version, else
 * it answers frame 0x27.</li>
 * </ul>
 */
public class PosPeripherals {

    private static final Charset GBK = Charset.forName("GBK");

    public volatile boolean paperOut;
    /** The printed text lines and raster images, in order. */
    public final List<String> printedLines = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> printedImages = Collections.synchronizedList(new ArrayList<>());
    /** The signature pad's pixels, [row][column]. */
    public final boolean[][] pad = new boolean[64][128];

    private final StandInPos pos;
    private ByteBuffer raster;
    private byte[] image = new byte[0];

    public PosPeripherals(StandInPos pos) {
        this.pos = pos;
        pos.on(0x50, 0xC0, (d, req) -> {
            if (!paperOut) {
                print(req.data);
            }
            return ok(req, new byte[]{0x00, (byte) (paperOut ? 0x10 : 0x00)});
        });
        pos.on(0x41, 0x40, (d, req) -> ok(req, signature()));
        pos.on(0x70, 0x00, (d, req) -> {
            image = new byte[0];
            return Arrays.asList(new Frame(pos.batteryPercent < 30 ? 0x26 : 0x24, req.code, req.sub, 0, new byte[0]));
        });
        pos.on(0x70, 0x01, (d, req) -> {
            ByteBuffer end = ByteBuffer.wrap(req.data);
            CRC32 crc = new CRC32();
            crc.update(image);
            boolean whole = end.getInt() == image.length && (int) crc.getValue() == end.getInt();
            if (whole) {
                pos.firmwareVersion = new String(req.data, 8, req.data.length - 8, GBK);
            }
            return Arrays.asList(new Frame(whole ? 0x24 : 0x27, req.code, req.sub, 0, new byte[0]));
        });
        pos.rawFrame = this::upgradeFrame;
    }

    /** Draws a line on the signature pad. */
    public void stroke(int x0, int y0, int x1, int y1) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            pad[y0 + (y1 - y0) * i / Math.max(steps, 1)][x0 + (x1 - x0) * i / Math.max(steps, 1)] = true;
        }
    }

    private void print(byte[] data) {
        if (data.length >= 6 && data[0] == 0x1B && data[1] == 0x1D && data[2] == 0x2F) {
            raster = ByteBuffer.allocate((data[3] & 0xFF) * ((data[4] & 0xFF) | (data[5] & 0xFF) << 8));
        } else if (data.length > 0 && data[0] == 0x1D && raster != null) {
            raster.put(data, 1, Math.min(data.length - 1, raster.remaining()));
            if (!raster.hasRemaining()) {
                printedImages.add(raster.array());
                raster = null;
            }
        } else if (data.length > 0 && data[0] == 0x1D) {
            printedLines.add(new String(data, 1, data.length - 1, GBK).replaceAll("[\r\n]+$", ""));
        }
    }

    private byte[] signature() {
        int width = pad[0].length, height = pad.length, stride = (width + 31) / 32 * 4;
        ByteBuffer bmp = ByteBuffer.allocate(62 + stride * height).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(62)
                .putInt(40).putInt(width).putInt(-height).putShort((short) 1).putShort((short) 1)
                .putInt(0).putInt(stride * height).putInt(0).putInt(0).putInt(0).putInt(0)
                .putInt(0x00FFFFFF).putInt(0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pad[y][x]) {
                    int at = 62 + y * stride + x / 8;
                    bmp.put(at, (byte) (bmp.get(at) | 0x80 >> (x % 8)));
                }
                pad[y][x] = false;
            }
        }
        return bmp.array();
    }

    private byte[] upgradeFrame(int first, InputStream in) throws IOException {
        if (first != 'D') {
            return null;
        }
        byte[] head = new byte[12];
        head[0] = 'D';
        read(in, head, 1, 11);
        int length = (head[4] & 0xFF) << 8 | (head[5] & 0xFF);
        byte[] data = new byte[length];
        read(in, data, 0, length);
        byte xor = 0;
        for (int i = 0; i < 12 + length; i++) {
            xor ^= i == 11 ? 0 : i < 12 ? head[i] : data[i - 12];
        }
        boolean good = head[1] == 'P' && xor == head[11];
        if (good) {
            int offset = ByteBuffer.wrap(head, 6, 4).getInt();
            image = Arrays.copyOf(image, Math.max(image.length, offset + length));
            System.arraycopy(data, 0, image, offset, length);
        }
        byte[] reply = {'D', 'P', head[2], head[3], 0, 0, (byte) (good ? 0 : 1), 0, 0, 0, 0, 0};
        for (int i = 0; i < 11; i++) {
            reply[11] ^= reply[i];
        }
        return reply;
    }

    /** Reads count bytes; the pty gives -1 when nothing came in 0.1 s, so a few of those are waited out. */
    private static void read(InputStream in, byte[] b, int offset, int count) throws IOException {
        for (int idle = 0; count > 0 && idle < 50; ) {
            int n = in.read(b, offset, count);
            idle = n > 0 ? 0 : idle + 1;
            offset += Math.max(n, 0);
            count -= Math.max(n, 0);
        }
    }
}
