package com.gardazo.xpos;

import static com.gardazo.xpos.QPOSService.CommunicationMode.AUDIO;
import static com.gardazo.xpos.QPOSService.CommunicationMode.BLUETOOTH;
import static com.gardazo.xpos.QPOSService.CommunicationMode.BLUETOOTH_2MODE;
import static com.gardazo.xpos.QPOSService.CommunicationMode.BLUETOOTH_BRIDGE;
import static com.gardazo.xpos.QPOSService.CommunicationMode.USB_OTG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.gardazo.devices.AudioJackLink;
import com.gardazo.devices.BluetoothPosLink;
import com.gardazo.devices.StandInPos;
import com.gardazo.devices.UsbPosCable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.function.Supplier;

/** Opening, using and closing the POS over Bluetooth (three forms), USB OTG and the audio jack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPosCable.class)
public class PosLinksTest {

    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private final PosEvents events = new PosEvents();

    private QPOSService service(QPOSService.CommunicationMode mode) {
        QPOSService pos = new QPOSService(mode);
        pos.setContext(RuntimeEnvironment.getApplication());
        pos.setListener(events.listener());
        return pos;
    }

    /** Once connected: the POS id read over the link, then the link closed. */
    private void exchangeAndClose(QPOSService pos, Supplier<StandInPos> device) throws Exception {
        events.await("onRequestQposConnected");
        pos.getQposId(5);
        @SuppressWarnings("unchecked")
        Hashtable<String, String> id = (Hashtable<String, String>) events.await("onQposIdResult")[0];
        assertEquals(device.get().posId, id.get("posId"));
        pos.close();
        events.await("onRequestQposDisconnected");
    }

    private void overBluetooth(QPOSService.CommunicationMode mode) throws Exception {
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
        byte[] fields = StandInPos.lv(StandInPos.ascii(amount), StandInPos.hex(device.posId));
        byte[] data = new byte[fields.length + 3];
        data[1] = (byte) (fields.length + 1);
        data[2] = (byte) mode;
        System.arraycopy(fields, 0, data, 3, fields.length);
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
        broken[broken.length - 1] ^= 0x01;
        device.sendRaw(first);
        assertArrayEquals(new Object[]{1, "1.00", device.posId}, events.await("onGetPosComm"));
        device.sendRaw(Arrays.copyOf(second, 6));
        Thread.sleep(200);
        device.sendRaw(Arrays.copyOfRange(second, 6, second.length));
        assertArrayEquals(new Object[]{2, "12.50", device.posId}, events.await("onGetPosComm"));
        device.sendRaw(broken);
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
            events.await("onBluetoothBonding");
            events.await("onBluetoothBonded");
            exchangeAndClose(pos, () -> link.device);
        }
    }

    @Test
    public void aRefusedPairingLeavesTheBridgeDisconnected() throws Exception {
        try (BluetoothPosLink link = new BluetoothPosLink(ADDRESS, false)) {
            service(BLUETOOTH_BRIDGE).open(ADDRESS);
            events.await("onBluetoothBondFailed");
            events.await("onRequestQposDisconnected");
        }
    }

    @Test
    public void usbOtg() throws Exception {
        QPOSService pos = service(USB_OTG);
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
            pos.open(null);
            exchangeAndClose(pos, () -> jack.device);
        }
    }
}
