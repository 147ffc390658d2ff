/*
 * Exercises the signature pad, the thermal printer and the firmware upgrade through a PosBench,
 * whose peripherals and StandInPos record what the service asks of them. The signature tests parse
 * the BMP header and pixel rows the service builds. The printer test checks wrapped lines, raw
 * images, line-spacing frames and the out-of-paper case. The upgrade test builds a file of typed
 * records, sees it refused on low battery, then follows the progress to success and reads the new
 * version back.
 */
package com.gardazo.xpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardazo.devices.StandInPos;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.CRC32;

/** X10: signature, printer, firmware upgrade on the stand-in POS's peripherals. */
@RunWith(RobolectricTestRunner.class)
public class PosPeripheralsTest {

    @Rule
    public final PosBench bench = new PosBench();

    /**
     * One-bit pixel test with 16 bytes per row and pixel data from byte 62 (14-byte file header,
     * 40-byte info header, 8-byte palette); bit 7 of a byte is its leftmost pixel. For x=10, y=5
     * it reads byte 62+80+1=143 with mask 0x80>>2=0x20; shifts bind tighter than &, so no extra
     * brackets are needed.
     */
    private static boolean ink(byte[] bmp, int x, int y) {
        return (bmp[62 + y * 16 + x / 8] & 0x80 >> (x % 8)) != 0;
    }

    @Test
    public void capturesTheSignatureAsABitmap() throws Exception {
        // One stroke from (10, 5) to (100, 40).
        bench.peripherals.stroke(10, 5, 100, 40);
        bench.pos.getSignature();
        byte[] bmp = (byte[]) bench.first("onRequestSignatureResult");
        // BMP header fields are little-endian: file size at 2, width at 18, height at 22.
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("BM", new String(bmp, 0, 2, "US-ASCII"));
        assertEquals(bmp.length, header.getInt(2));
        assertEquals(128, header.getInt(18));
        // A negative height stores rows top-down, which is why ink counts row y from the start of
        // the pixel data; width 128 matches 16 bytes per row.
        assertEquals(-64, header.getInt(22));
        // Both ends and the midpoint (55, 22) of the stroke are inked; (10+100)/2 is 55 and
        // (5+40)/2 is 22 after integer division. The other two corners of its box stay clear.
        assertTrue(ink(bmp, 10, 5) && ink(bmp, 55, 22) && ink(bmp, 100, 40));
        assertTrue(!ink(bmp, 10, 40) && !ink(bmp, 100, 5));
    }

    @Test
    public void writesAWideSignatureBitmapWithItsFullSizes() throws Exception {
        Method build = SignatureHelper.class.getDeclaredMethod("buildBitmap", byte[].class, int.class, int.class);
        build.setAccessible(true);
        // 300 one-bit pixels need 38 bytes, padded to 40 per row because BMP rows are 4-byte
        // aligned; 10 rows give 400 pixel bytes.
        byte[] bmp = (byte[]) build.invoke(new SignatureHelper(bench.pos), new byte[40 * 10], 300, 10);
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        // 462 is 62 header and palette bytes plus 400 pixel bytes; offset 34 holds the image size,
        // 400.
        assertEquals(462, bmp.length);
        assertEquals(462, header.getInt(2));
        assertEquals(300, header.getInt(18));
        assertEquals(-10, header.getInt(22));
        assertEquals(400, header.getInt(34));
    }

    @Test
    public void printsTextAndABitmap() throws Exception {
        // Lines longer than 32 characters are cut at 32 with no regard for words, so "t" ends one
        // line and "he cake" starts the next; the newline also breaks a line.
        assertEquals(ThermalPrinter.SUCCESS, bench.pos.printText("Receipt\nTotal 12.50 for the coffee and the cake", 5));
        assertEquals(Arrays.asList("Receipt", "Total 12.50 for the coffee and t", "he cake"),
                bench.peripherals.printedLines);
        // 4290 bytes of varied values, which must reach the printer unchanged.
        byte[] picture = new byte[26 * 165];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (i * 31);
        }
        bench.pos.printBitmap(picture);
        assertArrayEquals(picture, bench.peripherals.printedImages.get(0));

        // Each printText sends a frame whose data is 1B 1B 33 and the spacing byte; both 24 and
        // 100 must come through as given.
        for (int spacing : new int[]{24, 100}) {
            bench.pos.printText("Receipt", spacing);
            byte[] set = null;
            for (StandInPos.Frame frame : bench.device.received) {
                // Keeps the latest frame whose third data byte is 0x33, so a frame from an earlier
                // print call cannot pass the check.
                set = frame.data.length > 2 && frame.data[2] == 0x33 ? frame.data : set;
            }
            assertArrayEquals(new byte[]{0x1B, 0x1B, 0x33, (byte) spacing}, set);
        }

        bench.peripherals.paperOut = true;
        bench.peripherals.printedLines.clear();
        // With paper out the call answers NO_PAPER and prints nothing; a null spacing is accepted.
        assertEquals(ThermalPrinter.NO_PAPER, bench.pos.printText("Receipt", null));
        assertTrue(bench.peripherals.printedLines.isEmpty());
    }

    /**
     * Record layout: a type byte, a two-byte big-endian length, then the value. write(int) keeps
     * only the low 8 bits, so length >> 8 and length give the high and low bytes.
     */
    private static void record(ByteArrayOutputStream file, int type, byte[] value) {
        file.write(type);
        file.write(value.length >> 8);
        file.write(value.length);
        file.write(value, 0, value.length);
    }

    /** A 'DP' frame writing chunk at offset. */
    private static byte[] dp(int seq, int offset, byte[] chunk) {
        // Layout: 'D', 'P', two-byte sequence, two-byte chunk length, four-byte offset, a zero
        // byte, the check byte at index 11, then the chunk, all big-endian as ByteBuffer is by
        // default.
        ByteBuffer frame = ByteBuffer.allocate(12 + chunk.length);
        frame.put((byte) 'D').put((byte) 'P').putShort((short) seq).putShort((short) chunk.length).putInt(offset)
                .put((byte) 0).put((byte) 0).put(chunk);
        // The XOR runs while index 11 is still zero and is then stored there, so the XOR of the
        // finished frame is zero.
        byte xor = 0;
        for (byte b : frame.array()) {
            xor ^= b;
        }
        frame.put(11, xor);
        return frame.array();
    }

    private static byte[] upgradeFile(byte[] firmware, String version) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[32], 0, 32);
        // Type 0x12 records wrap command packets, 0x70 0x00 before the data and 0x70 0x01 after
        // it; type 0x11 records carry the 'DP' frames.
        record(file, 0x12, new CommandPacket(0x70, 0x00, 5).getBytes());
        // 3000 bytes give chunks of 1024, 1024 and 952 at offsets 0, 1024 and 2048, with sequence
        // numbers 0, 1 and 2.
        for (int offset = 0; offset < firmware.length; offset += 1024) {
            record(file, 0x11, dp(offset / 1024, offset,
                    Arrays.copyOfRange(firmware, offset, Math.min(firmware.length, offset + 1024))));
        }
        CRC32 crc = new CRC32();
        crc.update(firmware);
        // The closing command carries the firmware length, its CRC-32 and the version text; that
        // version is what getQposInfo reports at the end.
        byte[] end = ByteBuffer.allocate(8 + version.length()).putInt(firmware.length).putInt((int) crc.getValue())
                .put(version.getBytes()).array();
        record(file, 0x12, new CommandPacket(0x70, 0x01, 5, end).getBytes());
        record(file, 0x04, new byte[0]);
        record(file, 0x02, new byte[]{0});
        record(file, 0x03, new byte[0]);
        return file.toByteArray();
    }

    @Test
    public void upgradesTheFirmwareFromAnUpgradeFile() throws Exception {
        byte[] firmware = new byte[3000];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 13);
        }
        // At 20 percent battery the upgrade is refused with LOWPOWER, before the link has been
        // opened.
        bench.device.batteryPercent = 20;
        bench.pos.updatePosFirmware(upgradeFile(firmware, "6.0.0"), bench.node());
        assertEquals(PosTransport.UpgradeResult.LOWPOWER, bench.first("onUpdatePosFirmwareResult"));

        bench.pos.open(bench.node());
        bench.events.await("onRequestQposConnected");
        bench.device.batteryPercent = 80;
        bench.pos.updatePosFirmware(upgradeFile(firmware, "6.0.0"), bench.node());
        List<Integer> progress = new ArrayList<>();
        // Polls every 2 ms until progress reaches 100 or 30 s pass; at least one value strictly
        // between 0 and 100 must be seen, so progress has to move in steps.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && (progress.isEmpty() || progress.get(progress.size() - 1) < 100); ) {
            progress.add(bench.pos.getUpdateProgress());
            Thread.sleep(2);
        }
        assertEquals(PosTransport.UpgradeResult.SUCCESS, bench.first("onUpdatePosFirmwareResult"));
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p > 0 && p < 100));

        // The service is opened again after the upgrade, and the info read then must show the
        // version from the closing record.
        bench.pos.open(bench.node());
        bench.events.await("onRequestQposConnected");
        bench.pos.getQposInfo();
        @SuppressWarnings("unchecked")
        Hashtable<String, String> info = (Hashtable<String, String>) bench.first("onQposInfoResult");
        assertEquals("6.0.0", info.get("firmwareVersion"));
    }
}
