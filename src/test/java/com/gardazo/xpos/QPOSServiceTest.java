/*
 * Checks QPOSService link handling and device queries against a StandInPos device. It covers
 * opening and closing over every serial mode, a node that does not exist, reading identity, info,
 * KSN and card presence, and writing settings. It also checks how PosTransport joins busy and
 * chunked replies and reports error frames and silence. Each test makes a fresh device, opens its
 * own service through open(), which waits for the connect callback, and closes it.
 */
package com.gardazo.xpos;

import static com.gardazo.xpos.QPOSService.CommunicationMode.UART;
import static com.gardazo.xpos.QPOSService.CommunicationMode.UART_K7;
import static com.gardazo.xpos.QPOSService.CommunicationMode.UART_POWER;
import static com.gardazo.xpos.QPOSService.CommunicationMode.USB;
import static com.gardazo.xpos.QPOSService.CommunicationMode.USB_SERIAL;
import static org.junit.Assert.assertEquals;

import com.gardazo.devices.PosCard;
import com.gardazo.devices.StandInPos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class QPOSServiceTest {

    private StandInPos device;
    private final PosEvents events = new PosEvents();

    @Before
    public void startDevice() throws Exception {
        device = new StandInPos();
    }

    @After
    public void stopDevice() {
        device.close();
    }

    private QPOSService open(QPOSService.CommunicationMode mode, String address) throws Exception {
        // The listener is set before open, so the connect callback cannot be missed; the await
        // returns only once the link is up.
        QPOSService pos = new QPOSService(mode);
        pos.setContext(RuntimeEnvironment.getApplication());
        pos.setListener(events.listener());
        pos.open(address);
        events.await("onRequestQposConnected");
        return pos;
    }

    @SuppressWarnings("unchecked")
    private Hashtable<String, String> table(String callback) throws Exception {
        // Returns the callback's first argument as a string table.
        return (Hashtable<String, String>) events.await(callback)[0];
    }

    @Test
    public void opensExchangesAndClosesOverEachSerialMode() throws Exception {
        String node = device.node().getPath();
        // Both property keys point at the device node while the loop runs; the finally clears
        // them, so no later test sees them.
        System.setProperty("serialport:/dev/s3c2410_serial0", node);
        System.setProperty("serialport:/dev/ttyACM0", node);
        try {
            for (QPOSService.CommunicationMode mode : new QPOSService.CommunicationMode[]{UART, UART_K7, UART_POWER,
                    USB, USB_SERIAL}) {
                QPOSService pos = open(mode, node);
                pos.getQposId(5);
                // The mode name is the failure message, so a failing assertion shows which mode
                // broke.
                assertEquals(mode.name(), device.posId, table("onQposIdResult").get("posId"));
                pos.close();
                // Each mode waits for its disconnect before the next opens the same node.
                events.await("onRequestQposDisconnected");
            }
        } finally {
            System.clearProperty("serialport:/dev/s3c2410_serial0");
            System.clearProperty("serialport:/dev/ttyACM0");
        }
    }

    @Test
    public void anAbsentNodeReportsDisconnected() throws Exception {
        QPOSService pos = new QPOSService(UART);
        pos.setListener(events.listener());
        // No context is set; a path that does not exist yields onRequestQposDisconnected, not an
        // exception.
        pos.open(device.node().getPath() + ".absent");
        events.await("onRequestQposDisconnected");
    }

    @Test
    public void readsTheDeviceFacts() throws Exception {
        QPOSService pos = open(UART, device.node().getPath());
        // Only tmk1 is stored, so its status reads 01 while tmk0 reads 00.
        device.keys.put("tmk1", "00112233445566778899AABBCCDDEEFF");
        pos.getQposId(5);
        Hashtable<String, String> id = table("onQposIdResult");
        assertEquals(device.psamId, id.get("psamId"));
        assertEquals(device.merchantId, id.get("merchantId"));
        assertEquals("00", id.get("tmk0Status"));
        assertEquals("01", id.get("tmk1Status"));
        assertEquals("66:55:44:33:22:11", id.get("macAddress"));

        pos.getQposInfo();
        Hashtable<String, String> info = table("onQposInfoResult");
        assertEquals(device.firmwareVersion, info.get("firmwareVersion"));
        assertEquals("H20", info.get("hardwareVersion"));
        assertEquals("A1", info.get("SUB"));
        assertEquals("4120 mV", info.get("batteryLevel"));
        assertEquals("87%", info.get("batteryPercentage"));

        pos.getKsn();
        // getKsn reports through onQposIdResult, the same callback as getQposId.
        Hashtable<String, String> ksn = table("onQposIdResult");
        assertEquals(device.pinKsn, ksn.get("pinKsn"));
        assertEquals(device.uid, ksn.get("uid"));

        pos.isCardExist(5);
        assertEquals(false, events.await("onQposIsCardExist")[0]);
        device.card = new PosCard("4761739001010010", "CARD/TEST", "2512", "201");
        // The card counts as present only once inserted is set.
        device.card.inserted = true;
        pos.isCardExist(5);
        assertEquals(true, events.await("onQposIsCardExist")[0]);
        pos.close();
    }

    @Test
    public void setsTheDeviceSettings() throws Exception {
        QPOSService pos = open(UART, device.node().getPath());
        pos.setBuzzer(12);
        assertEquals(true, events.await("onSetBuzzerResult")[0]);
        pos.setSleepTime(300);
        assertEquals(true, events.await("onReturnSetSleepTimeResult")[0]);
        pos.setSleepModeTime(70000);
        assertEquals(true, events.await("onSetSleepModeTime")[0]);
        pos.setSleepModeTime(0);
        // 70000 is accepted but 0 is refused with false, and the device keeps 70000.
        assertEquals(false, events.await("onSetSleepModeTime")[0]);
        pos.setManagementKey("0123456789ABCDEFFEDCBA9876543210");
        assertEquals(true, events.await("onSetManagementKey")[0]);
        pos.close();
        // The values are read from the device after close, so each setting must have been applied.
        assertEquals(12, device.beeps);
        assertEquals(300, device.sleepTimeSeconds);
        assertEquals(70000, device.sleepModeSeconds);
        assertEquals("0123456789ABCDEFFEDCBA9876543210", device.keys.get("management"));
    }

    @Test
    public void joinsBusyAndChunkedReplies() throws Exception {
        QPOSService pos = open(USB, device.node().getPath());
        // The reply comes only after two busy answers and in 8-byte pieces, yet the info table is
        // complete.
        device.busyPolls = 2;
        device.chunkSize = 8;
        pos.getQposInfo();
        Hashtable<String, String> info = table("onQposInfoResult");
        assertEquals(device.bootloaderVersion, info.get("bootloaderVersion"));
        assertEquals("87%", info.get("batteryPercentage"));

        PosTransport link = pos.posTransport;
        link.sendCommand(new CommandPacket(0x11, 0x30, 5));
        // Reads the 0x11/0x30 reply directly through the transport to get a reference for its
        // first 60 bytes.
        byte[] whole = link.receiveCommandResult(5).slice(0, 60);
        device.chunkSize = 5;
        link.sendCommand(new CommandPacket(0x11, 0x30, 5));
        ResponseFrame joined = link.receiveCommandResult(5);
        // The same reply cut into 5-byte pieces joins to the same bytes and reports a delay of 0.
        assertEquals(0, joined.getDelay());
        assertEquals(PosUtils.bytesToHex(whole), PosUtils.bytesToHex(joined.slice(0, 60)));
        pos.close();
    }

    @Test
    public void aFrameWithoutDataParsesAsEmpty() throws Exception {
        QPOSService pos = open(UART, device.node().getPath());
        // A frame with no data parses as empty, while one carrying data does not.
        assertEquals(true, pos.posTransport.parseResponse(PosUtils.hexToBytes("4D00062410000000007F")).isEmpty());
        assertEquals(false, pos.posTransport.parseResponse(PosUtils.hexToBytes("4D0008241000000002010270")).isEmpty());
        pos.close();
    }

    @Test
    public void reportsAnErrorFrameAndASilentDevice() throws Exception {
        QPOSService pos = open(UART, device.node().getPath());
        // The handler answers 0x11/0x40 with a 0x25 frame, which surfaces as an UNKNOWN error.
        device.on(0x11, 0x40, (d, request) -> Collections.singletonList(
                new StandInPos.Frame(0x25, request.code, request.sub, 0x08, new byte[0])));
        pos.getKsn();
        assertEquals(QPOSService.Error.UNKNOWN, events.await("onError")[0]);
        // A handler that answers nothing leaves the service waiting until it reports TIMEOUT.
        device.on(0x17, 0x70, (d, request) -> Collections.emptyList());
        pos.isCardExist(0);
        assertEquals(QPOSService.Error.TIMEOUT, events.await("onError")[0]);
        pos.close();
    }
}
