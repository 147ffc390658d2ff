/*
 * Opens the POS service in UART mode on a StandInPos serial node, with a StandInPosTrade built on
 * the device and a swiped TradeCard set. It then steps through open, device info, POS id, KSN, a
 * trade and close. Each listener callback adds one line to a blocking queue, and the test polls
 * that queue once after each call, so every call must give exactly one line within 30 seconds. The
 * amount request is answered inside its callback and adds no line.
 */
package com.gardazo.xpos;

import com.gardazo.devices.StandInPos;
import com.gardazo.devices.StandInPosTrade;
import com.gardazo.devices.TradeCard;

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
 * The POS SDK as an app uses it: open the stand-in POS over a serial link (UART mode), read its
 * device info, POS id and KSN, take a swiped card for an amount, close.
 * Run: mvn -q test -Dtest=PosExample
 */
@RunWith(RobolectricTestRunner.class)
public class PosExample {

    @Test
    public void run() throws Exception {
        // try-with-resources closes the device after pos.close, and also when a step throws.
        try (StandInPos device = new StandInPos()) {
            BlockingQueue<String> results = new LinkedBlockingQueue<>();
            new StandInPosTrade(device);
            device.card = new TradeCard(TradeCard.Entry.SWIPE, "4761739001010010", "CARD/TEST", "2512", "201");
            QPOSService pos = new QPOSService(QPOSService.CommunicationMode.UART);
            pos.setContext(RuntimeEnvironment.getApplication());
            pos.setListener(new QPOSService.QPOSServiceListener() {
                public void onRequestQposConnected() { results.add("connected"); }
                public void onRequestQposDisconnected() { results.add("disconnected"); }
                // Copying the Hashtable into a TreeMap sorts its keys, so the printed tables come
                // out in a stable order.
                public void onQposInfoResult(Hashtable<String, String> info) { results.add("device info: " + new TreeMap<>(info)); }
                public void onQposIdResult(Hashtable<String, String> id) { results.add("pos id / ksn: " + new TreeMap<>(id)); }
                public void onError(QPOSService.Error error) { results.add("error: " + error); }
                public void onRequestSetAmount() { pos.setAmount("1250", "", "156", "00"); }
                public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> card) { results.add("trade: " + result + " " + new TreeMap<>(card)); }
            });
            pos.open(device.node().getPath());
            // poll gives null when nothing arrives within 30 seconds, and that null is printed
            // instead of failing the test.
            System.out.println(results.poll(30, TimeUnit.SECONDS));
            pos.getQposInfo();
            System.out.println(results.poll(30, TimeUnit.SECONDS));
            pos.getQposId(5);
            System.out.println(results.poll(30, TimeUnit.SECONDS));
            pos.getKsn();
            System.out.println(results.poll(30, TimeUnit.SECONDS));
            // doTrade leads first to onRequestSetAmount, which is answered in place with
            // setAmount, and then to onDoTradeResult. That result and the sorted card table make
            // the one line polled next.
            pos.doTrade("0102030405060708", "", 0, 10);
            System.out.println(results.poll(30, TimeUnit.SECONDS));
            pos.close();
            System.out.println(results.poll(30, TimeUnit.SECONDS));
        }
    }
}
