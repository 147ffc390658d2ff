package com.gardazo.xpos;

import static com.gardazo.xpos.QPOSService.CommunicationMode.AUDIO;
import static com.gardazo.xpos.QPOSService.CommunicationMode.BLUETOOTH;
import static com.gardazo.xpos.QPOSService.CommunicationMode.BLUETOOTH_2MODE;
import static com.gardazo.xpos.QPOSService.CommunicationMode.BLUETOOTH_BRIDGE;
import static com.gardazo.xpos.QPOSService.CommunicationMode.USB_OTG;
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
    public void audioJack() throws Exception {
        try (AudioJackLink jack = new AudioJackLink()) {
            QPOSService pos = service(AUDIO);
            pos.open(null);
            exchangeAndClose(pos, () -> jack.device);
        }
    }
}
