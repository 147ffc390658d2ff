package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardazo.devices.PosCard;
import com.gardazo.devices.StandInCardReader;
import com.gardazo.devices.TradeCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Hashtable;

/** The trade on the terminal's built-in reader (console mode, 0x68 frames): insert, swipe, nothing. */
@RunWith(RobolectricTestRunner.class)
public class PosConsoleTradeTest {

    private StandInCardReader reader;
    private QPOSService pos;
    private final PosEvents events = new PosEvents();

    @Before
    public void open() throws Exception {
        // Every test gets a new reader and service, so no card or trade state carries over between
        // tests.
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
        trade(10);
    }

    private void trade(int timeout) throws Exception {
        // The amount must be answered at the prompt, or the trade does not go on to wait for a
        // card.
        pos.doTrade("", "", 0, timeout);
        events.await("onRequestSetAmount");
        // The amount is 1200 minor units (12.00) in currency `0978`. The EMV test finds these in
        // tags `9F02` and `5F2A`.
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
    public void aSwipeIsReadOnceTheSequenceHasWrapped() throws Exception {
        reader.card = new PosCard("4761739001010119", "CARDHOLDER/TEST", "2512", "201");
        // The action runs inside the waiting callback, so the sequence counter is set to 300 (past
        // 255) before the swipe is read.
        events.then("onRequestWaitingUser", () -> pos.console.protocol.frameSequence = 300);
        trade();
        assertEquals(QPOSService.DoTradeResult.MCR, events.await("onDoTradeResult")[0]);
    }

    @Test
    public void aFailedWriteGivesNoCipherText() {
        // Every byte written fails, so any command `CardServer` sends hits an `IOException`.
        CardServer server = new CardServer(new FrameBuffer(), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("link closed");
            }
        });
        // A failed link yields an empty array, not an exception or null.
        assertEquals(0, server.encryptData(1, 1, null, new byte[8]).length);
        assertEquals(0, server.decryptData(1, 0, new byte[8], new byte[8]).length);
    }

    @Test
    public void aSwipedCardGivesItsTracks() throws Exception {
        reader.card = new PosCard("4761739001010119", "CARDHOLDER/TEST", "2512", "201");
        trade();
        Object[] result = events.await("onDoTradeResult");
        assertEquals(QPOSService.DoTradeResult.MCR, result[0]);
        @SuppressWarnings("unchecked")
        Hashtable<String, String> data = (Hashtable<String, String>) result[1];
        // The PAN is masked in its middle: the first 6 digits and the last 4 stay visible.
        assertEquals("476173******0119", data.get("maskedPAN"));
        assertEquals("CARDHOLDER/TEST", data.get("cardholderName"));
        assertEquals("2512", data.get("expiryDate"));
        assertEquals("201", data.get("serviceCode"));
        // The test expects the track-2 layout: PAN, `D`, expiry, service code.
        assertEquals("4761739001010119D2512201", data.get("encTrack2"));
    }

    @Test
    public void noCardTimesOut() throws Exception {
        trade();
        events.await("onRequestWaitingUser");
        // The trade waits for 10 s, so an 11 s clock advance times it out. The `CMD_TIMEOUT` error
        // comes before a `NONE` trade result.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        assertEquals(QPOSService.Error.CMD_TIMEOUT, events.await("onError")[0]);
        assertEquals(QPOSService.DoTradeResult.NONE, events.await("onDoTradeResult")[0]);
    }

    @Test
    public void aWaitOfAMinuteOrMoreTimesOutToo() throws Exception {
        trade(60);
        events.await("onRequestWaitingUser");
        // A 61 s advance against a 60 s wait checks that long timeouts also fire.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertEquals(QPOSService.Error.CMD_TIMEOUT, events.await("onError")[0]);
    }

    // ---- EMV run by the host's kernel (issue 16) ----

    /** A chip card (online decision) with the given applications in the slot, traded to ICC, then doEmvApp; a test ends with a later job, so the kernel has powered the card off before the link closes. */
    private void startEmv(boolean pinRequired, String[] aids, String... apps) throws Exception {
        TradeCard card = new TradeCard(TradeCard.Entry.INSERT, "4761739001010119", "CARDHOLDER/TEST", "2512", "201");
        card.pinRequired = pinRequired;
        card.aids = aids;
        card.apps = apps;
        reader.card = card;
        trade();
        assertEquals(QPOSService.DoTradeResult.ICC, events.await("onDoTradeResult")[0]);
        pos.doEmvApp(QPOSService.EmvOption.START);
    }

    @Test
    public void aChipInTheSlotIsWalkedByTheHostKernel() throws Exception {
        // Two applications trigger a selection prompt. Index 0 picks `CREDIT`, whose AID appears
        // as tag `84` in the online data.
        startEmv(true, new String[]{"A0000000031010", "A0000000032010"}, "CREDIT", "DEBIT");
        assertEquals(Arrays.asList("CREDIT", "DEBIT"), events.await("onRequestSelectEmvApp")[0]);
        pos.selectEmvApp(0);
        assertEquals("4761739001010119", events.await("onGetCardNoResult")[0]);
        events.await("onRequestSetPin");
        pos.sendPin("1234");
        String online = (String) events.await("onRequestOnlineProcess")[0];
        // The online data starts with the PAN (tag `5A`, 8 bytes) and carries the amount
        // `000000001200` (`9F02`) and the currency `0978` (`5F2A`).
        assertTrue(online, online.startsWith("5A084761739001010119") && online.contains("8407A0000000031010"));
        assertTrue(online, online.contains("9F02060000000012005F2A020978"));
        // With tag `8A` value `3030` the outcome is `APPROVED`, and the batch data ends with the
        // same `8A` element.
        pos.sendOnlineProcessResult("8A023030");
        String batch = (String) events.await("onRequestBatchData")[0];
        assertTrue(batch, batch.contains("9F270140") && batch.endsWith("8A023030"));
        assertEquals(QPOSService.TransactionResult.APPROVED, events.await("onRequestTransactionResult")[0]);

        // A single application with no PIN goes straight to the online request, with no selection
        // or PIN prompts. Value `3035` in `8A` gives `DECLINED`.
        startEmv(false, new String[]{"A0000000032010"}, "DEBIT");
        events.await("onRequestOnlineProcess");
        pos.sendOnlineProcessResult("8A023035");
        assertEquals(QPOSService.TransactionResult.DECLINED, events.await("onRequestTransactionResult")[0]);

        // An AID the kernel does not match ends the trade with no online step.
        startEmv(false, new String[]{"A0000009990001"}, "OTHER");
        assertEquals(QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS,
                events.await("onRequestTransactionResult")[0]);
        // The later job per `startEmv`. The amount prompt proves the service took a new trade;
        // cancelling it ends the test idle.
        pos.doTrade("", "", 0, 10);
        events.await("onRequestSetAmount");
        pos.cancelSetAmount();
    }
}
