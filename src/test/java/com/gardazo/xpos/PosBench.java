package com.gardazo.xpos;

import com.gardazo.devices.PosCardReaders;
import com.gardazo.devices.PosPeripherals;
import com.gardazo.devices.PosSecurityModule;
import com.gardazo.devices.PosTerminalConfig;
import com.gardazo.devices.StandInPos;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * A test rule: for each test, the stand-in POS with its security module, configuration store, card
 * readers and peripherals, opened by a QPOSService over UART; every callback goes to events.
 */
class PosBench extends ExternalResource {
    StandInPos device;
    PosSecurityModule security;
    PosTerminalConfig config;
    PosCardReaders readers;
    PosPeripherals peripherals;
    final PosEvents events = new PosEvents();
    final QPOSService pos = new QPOSService(QPOSService.CommunicationMode.UART);

    @Override
    protected void before() throws Exception {
        // The device comes first, because each module below is built on it.
        device = new StandInPos();
        security = new PosSecurityModule(device);
        config = new PosTerminalConfig(device);
        readers = new PosCardReaders(device);
        peripherals = new PosPeripherals(device);
        pos.setContext(RuntimeEnvironment.getApplication());
        // The listener is set before `open` so that the connect callback is recorded, and the wait
        // that follows can find it.
        pos.setListener(events.listener());
        pos.open(node());
        // Each test starts only once the service reports the link as connected.
        events.await("onRequestQposConnected");
    }

    @Override
    protected void after() {
        // The service is closed before the device it talks to.
        pos.close();
        device.close();
    }

    String node() {
        return device.node().getPath();
    }

    /** The first argument of the next callback named name. */
    Object first(String name) throws InterruptedException {
        // Any earlier callbacks of other names are skipped as well; see `PosEvents.await`.
        return events.await(name)[0];
    }
}
