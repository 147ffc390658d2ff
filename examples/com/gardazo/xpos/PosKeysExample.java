/*
 * Exercises the POS service's key loading, MAC, chip card APDUs and printing over UART. The
 * StandInPos has security module, card reader and peripheral handlers built on it, and its card is
 * marked inserted. Keys are sent the way a key host sends them: the master key in clear with its
 * check value, then three work keys, each encrypted under the master key and followed by its own
 * check value. Each asynchronous call is followed by one poll of the result queue. printText
 * returns its status directly, and the peripherals object is read for what was printed.
 */
package com.gardazo.xpos;

import com.gardazo.devices.PosCard;
import com.gardazo.devices.PosCardReaders;
import com.gardazo.devices.PosPeripherals;
import com.gardazo.devices.PosSecurityModule;
import com.gardazo.devices.StandInPos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The POS SDK's keys, MAC, card and printer calls as an app uses them, on the stand-in POS over
 * UART: load a master key and work keys under it, MAC a message with the loaded MAC key, talk to
 * the inserted card, print a receipt.
 * Run: mvn -q test -Dtest=PosKeysExample
 */
@RunWith(RobolectricTestRunner.class)
public class PosKeysExample {

    /**
     * The same key is sent in clear by setMasterKey and is used to encrypt every work key, so the
     * two uses must agree.
     */
    static final String MASTER_KEY = "0123456789ABCDEFFEDCBA9876543210";

    /** A key under the master key, then its check value: what the key host sends. */
    static String underMasterKey(String key) {
        // The result is the key encrypted under MASTER_KEY, followed by the first 8 hex digits of
        // the key's check value. The check value is eight zero bytes encrypted under the clear key
        // itself.
        byte[] clear = PosUtils.hexToBytes(key);
        return PosUtils.bytesToHex(CipherUtil.encrypt(PosUtils.hexToBytes(MASTER_KEY), clear))
                + PosUtils.bytesToHex(CipherUtil.encrypt(clear, new byte[8])).substring(0, 8);
    }

    @Test
    public void run() throws Exception {
        try (StandInPos device = new StandInPos()) {
            new PosSecurityModule(device);
            new PosCardReaders(device);
            PosPeripherals printer = new PosPeripherals(device);
            device.card = new PosCard("4761739001010010", "CARD/TEST", "2512", "201");
            // The card is marked inserted from the start, because no later step of the test
            // inserts it.
            device.card.inserted = true;

            BlockingQueue<String> results = new LinkedBlockingQueue<>();
            QPOSService pos = new QPOSService(QPOSService.CommunicationMode.UART);
            pos.setContext(RuntimeEnvironment.getApplication());
            pos.setListener(new QPOSService.QPOSServiceListener() {
                public void onRequestQposConnected() { results.add("connected"); }
                public void onReturnSetMasterKeyResult(boolean ok) { results.add("master key loaded: " + ok); }
                public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult r) { results.add("work keys: " + r); }
                public void onRequestCalculateMac(String mac) { results.add("MAC: " + mac); }
                public void onReturnPowerOnIccResult(boolean ok, String ksn, String atr, int len) { results.add("card ATR: " + atr); }
                public void onReturnApduResult(boolean ok, String reply, int len) { results.add("card reply: " + reply); }
                public void onReturnPowerOffIccResult(boolean ok) { results.add("card powered off: " + ok); }
                public void onError(QPOSService.Error error) { results.add("error: " + error); }
            });
            pos.open(device.node().getPath());
            System.out.println(results.poll(30, TimeUnit.SECONDS));

            // The master key goes in clear, and its check value is built the same way
            // underMasterKey builds one, over the master key itself.
            pos.setMasterKey(MASTER_KEY + PosUtils.bytesToHex(CipherUtil.encrypt(PosUtils.hexToBytes(MASTER_KEY),
                    new byte[8])).substring(0, 8), 10);
            System.out.println(results.poll(30, TimeUnit.SECONDS));
            // The work-key string starts with 00, followed by three underMasterKey entries back to
            // back. It is sent only after the master key result was polled, because the entries
            // are encrypted under that key.
            pos.updateWorkKey("00" + underMasterKey("11111111111111112222222222222222")
                    + underMasterKey("33333333333333334444444444444444")
                    + underMasterKey("55555555555555556666666666666666"), 10);
            System.out.println(results.poll(30, TimeUnit.SECONDS));
            // The MAC depends on the MAC key among the work keys just loaded, so this call must
            // come after updateWorkKey.
            pos.calculateMacDouble("0102030405060708090A0B", 10);
            System.out.println(results.poll(30, TimeUnit.SECONDS));

            // Power on, the two APDUs and power off run in this order, because the APDUs need the
            // card to be powered.
            pos.powerOnIcc();
            System.out.println(results.poll(30, TimeUnit.SECONDS));
            pos.sendApdu("00A4040007A0000000031010");
            System.out.println(results.poll(30, TimeUnit.SECONDS));
            pos.sendApdu("00B2010C00");
            System.out.println(results.poll(30, TimeUnit.SECONDS));
            pos.powerOffIcc();
            System.out.println(results.poll(30, TimeUnit.SECONDS));

            // printText answers at once instead of through the listener, so no poll follows. Any
            // status other than ThermalPrinter.SUCCESS is printed as no paper.
            System.out.println("print: " + (pos.printText("Coffee        2.50\nTotal         2.50", null)
                    == ThermalPrinter.SUCCESS ? "done" : "no paper"));
            System.out.println("printed: " + printer.printedLines);
            // close is not polled, and this listener has no disconnect callback to add a line for
            // it.
            pos.close();
        }
    }
}
