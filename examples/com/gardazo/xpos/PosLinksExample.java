/*
 * Runs the POS service over two more links, each inside its own try-with-resources. The first is
 * Bluetooth bridge mode against a BluetoothPosLink. The second is console mode against a
 * StandInCardReader holding a swiped PosCard. Both services share one result queue through
 * service(), whose listener turns callbacks into lines and answers the amount request itself.
 * After each call the test prints as many lines as that call is expected to add; asking for too
 * many waits 30 seconds per missing line and prints null.
 */
package com.gardazo.xpos;

import com.gardazo.devices.BluetoothPosLink;
import com.gardazo.devices.PosCard;
import com.gardazo.devices.StandInCardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The POS SDK over its other links: pair with and open the stand-in POS over Bluetooth, read its
 * POS id, close; then a swipe trade on the terminal's built-in reader (console mode).
 * Run: mvn -q test -Dtest=PosLinksExample
 */
@RunWith(RobolectricTestRunner.class)
public class PosLinksExample {

    /**
     * Both services write into this one queue. Lines left over from the Bluetooth part would be
     * printed by the console part, so each print count must match what its call adds.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    private QPOSService service(QPOSService.CommunicationMode mode) {
        QPOSService pos = new QPOSService(mode);
        pos.setContext(RuntimeEnvironment.getApplication());
        pos.setListener(new QPOSService.QPOSServiceListener() {
            public void onBluetoothBonding() { results.add("pairing"); }
            public void onBluetoothBonded() { results.add("paired"); }
            public void onRequestQposConnected() { results.add("connected"); }
            public void onRequestQposDisconnected() { results.add("disconnected"); }
            public void onQposIdResult(Hashtable<String, String> id) { results.add("pos id: " + id.get("posId")); }
            // The amount request is answered in place with setAmount, so it adds no line.
            public void onRequestSetAmount() { pos.setAmount("1200", "", "0978", "00"); }
            public void onRequestWaitingUser() { results.add("waiting for the card"); }
            public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> data) {
                results.add("trade: " + result + " " + new TreeMap<>(data));
            }
            public void onError(QPOSService.Error error) { results.add("error: " + error); }
        });
        return pos;
    }

    /**
     * Takes exactly count lines, each waiting up to 30 seconds. A line that does not arrive is
     * printed as null.
     */
    private void print(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            System.out.println(results.poll(30, TimeUnit.SECONDS));
        }
    }

    @Test
    public void run() throws Exception {
        try (BluetoothPosLink link = new BluetoothPosLink("00:11:22:33:AA:BB", true)) {
            QPOSService pos = service(QPOSService.CommunicationMode.BLUETOOTH_BRIDGE);
            pos.open("00:11:22:33:AA:BB");
            // Opening over the bridge is counted as three lines, which this listener gives as
            // pairing, paired and connected.
            print(3);
            pos.getQposId(5);
            print(1);
            pos.close();
            print(1);
        }
        try (StandInCardReader reader = new StandInCardReader()) {
            reader.card = new PosCard("4761739001010119", "CARDHOLDER/TEST", "2512", "201");
            QPOSService pos = service(QPOSService.CommunicationMode.CONSOLE);
            pos.open(reader.node().getPath());
            print(1);
            pos.doTrade("", "", 0, 10);
            // The trade is counted as two lines: the waiting notice, then the trade result with
            // its sorted data.
            print(2);
            pos.close();
            print(1);
        }
    }
}
