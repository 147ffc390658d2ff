package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;

import com.gardazo.devices.PosCard;
import com.gardazo.devices.StandInCardReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Hashtable;

/** The trade on the terminal's built-in reader (console mode, 0x68 frames): insert, swipe, nothing. */
@RunWith(RobolectricTestRunner.class)
public class PosConsoleTradeTest {

    private StandInCardReader reader;
    private QPOSService pos;
    private final PosEvents events = new PosEvents();

    @Before
    public void open() throws Exception {
        reader = new StandInCardReader();
        pos = new QPOSService(QPOSService.CommunicationMode.CONSOLE);
        pos.setContext(RuntimeEnvironment.getApplication());
        pos.setListener(events.listener());
        pos.open(reader.node().getPath());
        events.await("onRequestQposConnected");
    }

    @After
    public void close() {
        pos.close();
        reader.close();
    }

    /** Starts a trade of 12.00 with a 10 s wait for the card. */
    private void trade() throws Exception {
        pos.doTrade("", "", 0, 10);
        events.await("onRequestSetAmount");
        pos.setAmount("1200", "", "0978", "00");
    }

    @Test
    public void aCardInTheSlotTradesAsChip() throws Exception {
        PosCard card = new PosCard("4761739001010119", "CARDHOLDER/TEST", "2512", "201");
        card.inserted = true;
        reader.card = card;
        trade();
        assertEquals(QPOSService.DoTradeResult.ICC, events.await("onDoTradeResult")[0]);
    }

    @Test
    public void aSwipedCardGivesItsTracks() throws Exception {
        reader.card = new PosCard("4761739001010119", "CARDHOLDER/TEST", "2512", "201");
        trade();
        Object[] result = events.await("onDoTradeResult");
        assertEquals(QPOSService.DoTradeResult.MCR, result[0]);
        @SuppressWarnings("unchecked")
        Hashtable<String, String> data = (Hashtable<String, String>) result[1];
        assertEquals("4761739001010119", data.get("maskedPAN"));
        assertEquals("CARDHOLDER/TEST", data.get("cardholderName"));
        assertEquals("2512", data.get("expiryDate"));
        assertEquals("201", data.get("serviceCode"));
        assertEquals("4761739001010119D2512201", data.get("encTrack2"));
    }

    @Test
    public void noCardTimesOut() throws Exception {
        trade();
        events.await("onRequestWaitingUser");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        assertEquals(QPOSService.Error.CMD_TIMEOUT, events.await("onError")[0]);
        assertEquals(QPOSService.DoTradeResult.NONE, events.await("onDoTradeResult")[0]);
    }
}
