package com.gardazo.xpos;

import com.gardazo.devices.PosCardReaders;
import com.gardazo.devices.PosPeripherals;
import com.gardazo.devices.PosSecurityModule;
import com.gardazo.devices.PosTerminalConfig;
import com.gardazo.devices.StandInPos;

import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;

/**
 * The stand-in POS with its security module, configuration store, card readers and peripherals,
 * opened by a QPOSService over UART; every callback goes to events.
 */
class PosBench implements Closeable {
    final StandInPos device = new StandInPos();
    final PosSecurityModule security = new PosSecurityModule(device);
    final PosTerminalConfig config = new PosTerminalConfig(device);
    final PosCardReaders readers = new PosCardReaders(device);
    final PosPeripherals peripherals = new PosPeripherals(device);
    final PosEvents events = new PosEvents();
    final QPOSService pos = new QPOSService(QPOSService.CommunicationMode.UART);

    PosBench() throws Exception {
        pos.setContext(RuntimeEnvironment.getApplication());
        pos.setListener(events.listener());
        pos.open(node());
        events.await("onRequestQposConnected");
    }

    String node() {
        return device.node().getPath();
    }

    /** The first argument of the next callback named name. */
    Object first(String name) throws InterruptedException {
        return events.await(name)[0];
    }

    @Override
    public void close() {
        pos.close();
        device.close();
    }
}
