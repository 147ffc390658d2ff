/*
 * Drives QPOSService over each kind of link against a StandInPos reached through BluetoothPosLink,
 * UsbPosCable (also the Robolectric shadow in @Config), AudioJackLink or SerialCable, and checks
 * the callbacks that reach one shared PosEvents. Each test builds a service, opens its link and
 * waits for the connect callback. It then reads the POS id or feeds unasked pos-comm frames,
 * closes, and waits for the disconnect callback. Every check blocks in events.await on the named
 * callback. Serial tests also cover replies whose last byte arrives late and how the upgrade reply
 * is parsed.
 */
package com.gardazo.xpos;

import static com.gardazo.xpos.QPOSService.CommunicationMode.AUDIO;
import static com.gardazo.xpos.QPOSService.CommunicationMode.BLUETOOTH;
import static com.gardazo.xpos.QPOSService.CommunicationMode.BLUETOOTH_2MODE;
import static com.gardazo.xpos.QPOSService.CommunicationMode.BLUETOOTH_BRIDGE;
import static com.gardazo.xpos.QPOSService.CommunicationMode.CONSOLE;
import static com.gardazo.xpos.QPOSService.CommunicationMode.UART;
import static com.gardazo.xpos.QPOSService.CommunicationMode.UART_K7;
import static com.gardazo.xpos.QPOSService.CommunicationMode.USB;
import static com.gardazo.xpos.QPOSService.CommunicationMode.USB_OTG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardazo.devices.AudioJackLink;
import com.gardazo.devices.BluetoothPosLink;
import com.gardazo.devices.SerialCable;
import com.gardazo.devices.StandInPos;
import com.gardazo.devices.UsbPosCable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.function.Supplier;

/** Opening, using and closing the POS over Bluetooth (three forms), USB OTG, the audio jack and serial nodes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPosCable.class)
public class PosLinksTest {

    private static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * One PosEvents per test instance; every service built here reports into it, so a test that
     * opens several services in turn sees all their callbacks in this one object.
     */
    private final PosEvents events = new PosEvents();

    /**
     * Context and listener are set before any open call, so the connect and disconnect callbacks
     * of every link reach events.
     */
    private QPOSService service(QPOSService.CommunicationMode mode) {
        QPOSService pos = new QPOSService(mode);
        pos.setContext(RuntimeEnvironment.getApplication());
        pos.setListener(events.listener());
        return pos;
    }

    /** Once connected: the POS id read over the link, then the link closed. */
    private void exchangeAndClose(QPOSService pos, Supplier<StandInPos> device) throws Exception {
        // Nothing is sent until the connect callback has been seen.
        events.await("onRequestQposConnected");
        pos.getQposId(5);
        @SuppressWarnings("unchecked")
        Hashtable<String, String> id = (Hashtable<String, String>) events.await("onQposIdResult")[0];
        assertEquals(device.get().posId, id.get("posId"));
        pos.close();
        // Waiting for the disconnect lets the service finish with the link before
        // try-with-resources closes it.
        events.await("onRequestQposDisconnected");
    }

    private void overBluetooth(QPOSService.CommunicationMode mode) throws Exception {
        // With true the link accepts pairing; aRefusedPairingLeavesTheBridgeDisconnected passes
        // false and gets onBluetoothBondFailed instead.
        try (BluetoothPosLink link = new BluetoothPosLink(ADDRESS, true)) {
            QPOSService pos = service(mode);
            pos.open(ADDRESS);
            exchangeAndClose(pos, () -> link.device);
        }
    }

    @Test
    public void bluetoothChannel() throws Exception {
        overBluetooth(BLUETOOTH);
    }

    @Test
    public void bluetoothTwoModeChannel() throws Exception {
        overBluetooth(BLUETOOTH_2MODE);
    }

    /** A pos-comm frame as the POS sends it: the length, the mode, the amount and the POS id. */
    private static byte[] posComm(StandInPos device, int mode, String amount) {
        // Length-value fields: the amount as ASCII bytes, then the POS id taken from hex.
        byte[] fields = StandInPos.lv(StandInPos.ascii(amount), StandInPos.hex(device.posId));
        // Three leading bytes: data[0] stays 0, data[1] is the field length plus one for the mode
        // byte, data[2] is the mode; if the fields take 16 bytes, data is 19 bytes long and
        // data[1] is 17. The byte cast keeps only the low 8 bits, so at most 254 field bytes fit.
        byte[] data = new byte[fields.length + 3];
        data[1] = (byte) (fields.length + 1);
        data[2] = (byte) mode;
        System.arraycopy(fields, 0, data, 3, fields.length);
        // The last byte of the encoded frame is its check byte, the one the broken copy below
        // spoils.
        return new StandInPos.Frame(0x24, 0x11, 0x50, 0x00, data).toBytes();
    }

    /**
     * Once connected, frames the POS sends unasked are each reported once: after an earlier one,
     * in two parts, and after a frame whose check byte is wrong.
     */
    private void unaskedFrames(QPOSService pos, Supplier<StandInPos> link) throws Exception {
        events.await("onRequestQposConnected");
        StandInPos device = link.get();
        byte[] first = posComm(device, 1, "1.00"), second = posComm(device, 2, "12.50");
        byte[] broken = posComm(device, 3, "3");
        // Flipping the lowest bit of the last byte makes the check byte wrong, so this frame must
        // not be reported and must not stop the next good one.
        broken[broken.length - 1] ^= 0x01;
        device.sendRaw(first);
        assertArrayEquals(new Object[]{1, "1.00", device.posId}, events.await("onGetPosComm"));
        // The first 6 bytes, a pause, then the rest: the service must join a frame split across
        // reads and report it once, not as two partial frames.
        device.sendRaw(Arrays.copyOf(second, 6));
        Thread.sleep(200);
        device.sendRaw(Arrays.copyOfRange(second, 6, second.length));
        assertArrayEquals(new Object[]{2, "12.50", device.posId}, events.await("onGetPosComm"));
        device.sendRaw(broken);
        // The pause lets the broken frame be read on its own; the next callback must carry first's
        // values, with nothing left over from broken.
        Thread.sleep(200);
        device.sendRaw(first);
        assertArrayEquals(new Object[]{1, "1.00", device.posId}, events.await("onGetPosComm"));
        pos.close();
        events.await("onRequestQposDisconnected");
    }

    @Test
    public void bluetoothChannelReportsEachUnaskedFrameOnce() throws Exception {
        try (BluetoothPosLink link = new BluetoothPosLink(ADDRESS, true)) {
            QPOSService pos = service(BLUETOOTH);
            pos.open(ADDRESS);
            unaskedFrames(pos, () -> link.device);
        }
    }

    @Test
    public void bluetoothTwoModeChannelReportsEachUnaskedFrameOnce() throws Exception {
        try (BluetoothPosLink link = new BluetoothPosLink(ADDRESS, true)) {
            QPOSService pos = service(BLUETOOTH_2MODE);
            pos.open(ADDRESS);
            unaskedFrames(pos, () -> link.device);
        }
    }

    @Test
    public void bluetoothBridgePairsFirst() throws Exception {
        try (BluetoothPosLink link = new BluetoothPosLink(ADDRESS, true)) {
            QPOSService pos = service(BLUETOOTH_BRIDGE);
            pos.open(ADDRESS);
            // Bridge mode pairs before it connects, so bonding and bonded come ahead of the
            // connect callback awaited in exchangeAndClose.
            events.await("onBluetoothBonding");
            events.await("onBluetoothBonded");
            exchangeAndClose(pos, () -> link.device);
        }
    }

    @Test
    public void aRefusedPairingLeavesTheBridgeDisconnected() throws Exception {
        try (BluetoothPosLink link = new BluetoothPosLink(ADDRESS, false)) {
            // No connect is awaited: with pairing refused the service reports the bond failure and
            // then disconnected.
            service(BLUETOOTH_BRIDGE).open(ADDRESS);
            events.await("onBluetoothBondFailed");
            events.await("onRequestQposDisconnected");
        }
    }

    @Test
    public void usbOtg() throws Exception {
        QPOSService pos = service(USB_OTG);
        // plugIn gives the cable to openUsb; the device is read from UsbPosCable's static field
        // through the supplier.
        pos.openUsb(UsbPosCable.plugIn());
        exchangeAndClose(pos, () -> UsbPosCable.device);
    }

    @Test
    public void usbOtgReportsEachUnaskedFrameOnce() throws Exception {
        QPOSService pos = service(USB_OTG);
        pos.openUsb(UsbPosCable.plugIn());
        unaskedFrames(pos, () -> UsbPosCable.device);
    }

    @Test
    public void audioJack() throws Exception {
        try (AudioJackLink jack = new AudioJackLink()) {
            QPOSService pos = service(AUDIO);
            // The audio link is opened with no address.
            pos.open(null);
            exchangeAndClose(pos, () -> jack.device);
        }
    }

    @Test
    public void theAudioBridgeClosedRightAfterOpeningStops() throws Exception {
        try (AudioJackLink jack = new AudioJackLink()) {
            service(AUDIO); // gives DeviceInfo the context the bridge's config is read from
            VposAudioBridge bridge = VposAudioBridge.getInstance();
            // Thirty open and close pairs in a row on the singleton bridge; each close right after
            // openConnection must let the loop go on.
            Thread user = new Thread(() -> {
                for (int i = 0; i < 30; i++) {
                    bridge.openConnection();
                    bridge.close();
                }
            });
            user.start();
            // join gives up after 20 s; a thread still alive then means some open never returned
            // after its close, and the test fails.
            user.join(20000);
            assertFalse(user.isAlive());
        }
    }

    /** The stand-in POS on a serial cable whose every write sends its last byte apart, after a pause. */
    private static StandInPos lastByteApart(SerialCable cable) {
        // Both ends of the cable's port; the StandInPos reads and writes only through the two
        // wrappers below.
        InputStream port = cable.port().getInputStream();
        OutputStream line = cable.port().getOutputStream();
        return new StandInPos(new InputStream() {
            @Override
            public int read() throws IOException {
                int b;
                while ((b = port.read()) < 0) {
                    // the pty gives up after 0.1 s with nothing; the device waits on
                }
                return b;
            }
        }, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // A single byte goes through the array form with len 1, so nothing goes out before
                // the pause and the byte is sent alone after it.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // All but the last byte are written and flushed, then after 100 ms the last byte
                // alone: a 10-byte reply arrives as 9 bytes and then 1, so the reader must not
                // treat the first chunk as complete.
                line.write(b, off, len - 1);
                line.flush();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag but still writes the last byte, so the reply is
                    // never cut short.
                    Thread.currentThread().interrupt();
                }
                line.write(b, off + len - 1, 1);
            }
        });
    }

    @Test
    public void aReplyWhoseLastByteComesAloneIsReadOverEachSerialNode() throws Exception {
        try (SerialCable cable = new SerialCable()) {
            StandInPos device = lastByteApart(cable);
            // One cable and one device serve the three modes in turn; each pass waits for its
            // disconnect before the next opens the same node.
            for (QPOSService.CommunicationMode mode : new QPOSService.CommunicationMode[]{UART, UART_K7, USB}) {
                QPOSService pos = service(mode);
                pos.open(cable.node().getPath());
                exchangeAndClose(pos, () -> device);
            }
        }
    }

    /** An upgrade file of one 'DP' record, sent over mode; the device answers it with reply. */
    private PosTransport.UpgradeResult upgrade(QPOSService.CommunicationMode mode, byte[] reply) throws Exception {
        try (StandInPos device = new StandInPos()) {
            // Every raw frame the device gets is answered with reply, whatever it holds.
            device.rawFrame = (first, in) -> reply;
            QPOSService pos = service(mode);
            pos.open(device.node().getPath());
            events.await("onRequestQposConnected");
            // 36 bytes: 32 zero header bytes, then one record whose type byte is 0x11, whose two
            // length bytes 0 and 1 give length 1, and whose single value byte is 'D'.
            byte[] file = new byte[36];
            file[32] = 0x11;
            file[34] = 1;
            file[35] = 'D';
            pos.updatePosFirmware(file, device.node().getPath());
            // The result is taken before close so the value returned is this upgrade's callback.
            Object result = events.await("onUpdatePosFirmwareResult")[0];
            pos.close();
            return (PosTransport.UpgradeResult) result;
        }
    }

    @Test
    public void upgradeRepliesAreReadOverTheSerialNodes() throws Exception {
        // a 'DP' frame with no data and status 0, then the same with a byte past its end
        assertEquals(PosTransport.UpgradeResult.SUCCESS,
                upgrade(UART_K7, new byte[]{'D', 'P', 0, 0, 0, 0, 0, 0, 0, 0, 0, 'D' ^ 'P'}));
        // Timing starts after the first upgrade, so only the USB one is measured. Its reply is 13
        // bytes, one more than the 12 bytes of a 'DP' frame with no data, and FAIL must come
        // within 3 s.
        long start = System.currentTimeMillis();
        assertEquals(PosTransport.UpgradeResult.FAIL,
                upgrade(USB, new byte[]{'D', 'P', 0, 0, 0, 0, 0, 0, 0, 0, 0, 'D' ^ 'P', 0}));
        assertTrue("a longer reply ends the read at once", System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void aConsoleNodeThatCannotOpenReportsDisconnected() throws Exception {
        // Closes the SerialPortChannel singleton first, so this open starts from a closed channel
        // and not one left by an earlier test.
        SerialPortChannel.getInstance().close();
        // The node path does not exist, so the open fails and the service reports disconnected.
        service(CONSOLE).open("/dev/absent-card-reader");
        events.await("onRequestQposDisconnected");
    }
}
