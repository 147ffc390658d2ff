/*
 * Drives QPOSService trades end to end against a StandInPos device over a UART link. Each test
 * checks both the listener callbacks and the command frames the device recorded. Every test gets a
 * fresh device, a StandInPosTrade bound to it and a connected service. A test then puts a
 * TradeCard on the device, calls trade methods and awaits the callbacks through PosEvents in the
 * order the service raises them. Fields on the card and trade objects (keypad, format, kernel,
 * decision, badSwipes, apps) steer the device's answers, and lastCommand reads back what the
 * service actually sent.
 */
package com.gardazo.xpos;

import static com.gardazo.xpos.QPOSService.DoTradeResult.BAD_SWIPE;
import static com.gardazo.xpos.QPOSService.DoTradeResult.ICC;
import static com.gardazo.xpos.QPOSService.DoTradeResult.MCR;
import static com.gardazo.xpos.QPOSService.TransactionResult.APPROVED;
import static com.gardazo.xpos.QPOSService.TransactionResult.DECLINED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardazo.devices.PosCardReaders;
import com.gardazo.devices.StandInPos;
import com.gardazo.devices.StandInPosTrade;
import com.gardazo.devices.TradeCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class PosTradeTest {

    /**
     * Every card the tests build uses this PAN, so the masked PAN, track 2, tag 5A and the PIN
     * block expectations all derive from it.
     */
    private static final String PAN = "4761739001010010";
    /**
     * pinBlock1234 and the pinKeyTdes check both encrypt under this key, so their expectations
     * hold only while it matches the key the device uses.
     */
    private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";

    private StandInPos device;
    private StandInPosTrade trade;
    private QPOSService pos;
    /**
     * JUnit builds a new instance for each test method, so callbacks recorded in one test never
     * reach the next.
     */
    private final PosEvents events = new PosEvents();

    @Before
    public void open() throws Exception {
        device = new StandInPos();
        // The trade object is bound to the device before the service opens, so trade settings are
        // in place for the first command.
        trade = new StandInPosTrade(device);
        pos = new QPOSService(QPOSService.CommunicationMode.UART);
        pos.setContext(RuntimeEnvironment.getApplication());
        pos.setListener(events.listener());
        // Opens the device's own node path; the await below blocks until the service reports the
        // link is up, so no test sends a command early.
        pos.open(device.node().getPath());
        events.await("onRequestQposConnected");
    }

    @After
    public void close() {
        // The service closes before the device, so the link is released while the node it reads
        // still exists.
        pos.close();
        device.close();
    }

    /**
     * Fixed name, expiry 2512 and service code 201; assigning device.card replaces any earlier
     * card, so a later trade in the same test reads this one.
     */
    private TradeCard card(TradeCard.Entry entry) {
        TradeCard card = new TradeCard(entry, PAN, "CARD/TEST", "2512", "201");
        device.card = card;
        return card;
    }

    @SuppressWarnings("unchecked")
    private Hashtable<String, String> tradeResult(QPOSService.DoTradeResult expected) throws Exception {
        // The callback's first argument is the DoTradeResult and the second its decoded table,
        // which may be null, as the chip results below assert.
        Object[] result = events.await("onDoTradeResult");
        assertEquals(expected, result[0]);
        return (Hashtable<String, String>) result[1];
    }

    /**
     * Starts a trade with a fixed random number and answers the amount request with 1250 in
     * currency 156, type 00; callers then await the trade result themselves.
     */
    private void doTrade(int timeout) throws Exception {
        pos.doTrade("0102030405060708", "", 0, timeout);
        events.await("onRequestSetAmount");
        pos.setAmount("1250", "", "156", "00");
    }

    /**
     * Scans newest first, so when the same code and sub were sent several times the latest frame
     * wins; returns null if the pair was never received.
     */
    private StandInPos.Frame lastCommand(int code, int sub) {
        for (int i = device.received.size() - 1; i >= 0; i--) {
            StandInPos.Frame frame = device.received.get(i);
            if (frame.code == code && frame.sub == sub) {
                return frame;
            }
        }
        return null;
    }

    private static String hex(byte[] data) {
        return PosUtils.bytesToHex(data);
    }

    /** ISO format 0 block of PIN 1234 and the PAN, under the default PIN key. */
    private static String pinBlock1234() {
        // Encrypts a fixed clear block under KEY; every expected pinBlock and the 9908 tag value
        // compare against this hex.
        return hex(CipherUtil.encrypt(PosUtils.hexToBytes(KEY), PosUtils.hexToBytes("041223C6FFEFEFFE")));
    }

    @Test
    public void swipedCardTradesAfterTheAmountIsSetAndACancelSendsNothing() throws Exception {
        card(TradeCard.Entry.SWIPE);
        trade.keypad = "1234";
        doTrade(5);
        Hashtable<String, String> swipe = tradeResult(MCR);
        // Only the first six and last four digits survive: 476173, six stars, 0010.
        assertEquals("476173******0010", swipe.get("maskedPAN"));
        // Track 2 is the PAN followed by D, the expiry 2512, the service code 201 and 0000.
        assertEquals(PAN + "D25122010000", swipe.get("encTrack2"));
        assertEquals("CARD/TEST", swipe.get("cardholderName"));
        assertEquals("2512", swipe.get("expiryDate"));
        assertEquals("201", swipe.get("serviceCode"));
        assertEquals(pinBlock1234(), swipe.get("pinBlock"));
        assertEquals(device.pinKsn, swipe.get("pinKsn"));
        assertEquals("0102030405060708", swipe.get("trackRandomNumber"));
        assertEquals(device.posId, swipe.get("posID"));
        // The amount reaches the device as ASCII text in bytes 1 to 4 of the 0x16/0x20 frame,
        // after one leading byte.
        assertEquals("1250", new String(Arrays.copyOfRange(lastCommand(0x16, 0x20).data, 1, 5)));

        // Only one frame may arrive after this count, the card-number request, which shows a trade
        // waiting for its amount and its cancel send nothing to the device.
        int sent = device.received.size();
        pos.doTrade("0102030405060708", "", 0, 5);
        events.await("onRequestSetAmount");
        pos.cancelSetAmount();
        pos.getCardNo();
        assertEquals(PAN, events.await("onGetCardNoResult")[0]);
        assertEquals(sent + 1, device.received.size());
    }

    @Test
    public void anAmountSetAheadServesOneTradeOnly() throws Exception {
        card(TradeCard.Entry.SWIPE);
        // An amount set ahead answers the trade without onRequestSetAmount, but the second trade
        // asks again, so the preset amount is used up by one trade.
        pos.setAmount("1250", "", "156", "00");
        pos.doTrade("0102030405060708", "", 0, 5);
        tradeResult(MCR);
        pos.doTrade("0102030405060708", "", 0, 5);
        events.await("onRequestSetAmount");
        pos.cancelSetAmount();
    }

    @Test
    public void badSwipeIsReportedAndTheNextSwipeRead() throws Exception {
        // The device reports two bad swipes before a good read; each BAD_SWIPE carries an empty
        // maskedPAN, and reading goes on without another doTrade call.
        card(TradeCard.Entry.SWIPE).badSwipes = 2;
        doTrade(5);
        assertEquals("", tradeResult(BAD_SWIPE).get("maskedPAN"));
        tradeResult(BAD_SWIPE);
        assertEquals("476173******0010", tradeResult(MCR).get("maskedPAN"));
    }

    @Test
    public void nothingTheModeTakesEndsInNone() throws Exception {
        // With no card on the device and a timeout of 1, the trade ends in NONE with an empty
        // maskedPAN.
        doTrade(1);
        assertEquals("", tradeResult(QPOSService.DoTradeResult.NONE).get("maskedPAN"));
        card(TradeCard.Entry.TAP);
        // A tapped card is not taken in swipe-or-insert mode, so this trade also ends in NONE.
        pos.setCardTradeMode(QPOSService.CardTradeMode.SWIPE_INSERT_CARD);
        doTrade(1);
        tradeResult(QPOSService.DoTradeResult.NONE);
    }

    @Test
    public void tappedCardReportsItsContactlessOutcome() throws Exception {
        TradeCard card = card(TradeCard.Entry.TAP);
        QPOSService.DoTradeResult[] expected = {QPOSService.DoTradeResult.NFC_ONLINE,
                QPOSService.DoTradeResult.NFC_OFFLINE, QPOSService.DoTradeResult.NFC_DECLINED};
        // The expected array is indexed by ordinal, so it relies on Decision declaring its
        // constants in the same order as the array.
        for (TradeCard.Decision decision : TradeCard.Decision.values()) {
            card.decision = decision;
            doTrade(5);
            assertEquals(PAN + "D25122010000", tradeResult(expected[decision.ordinal()]).get("encTrack2"));
        }
    }

    @Test
    public void macCheckedAndCheckCardLayoutsAreRead() throws Exception {
        card(TradeCard.Entry.SWIPE);
        pos.setTckKey("00112233445566778899AABBCCDDEEFF");
        // The service and the device hold the same check key, so the format 17 reply passes its
        // MAC check and yields psamId, posId and formatID.
        device.keys.put("tck", "00112233445566778899AABBCCDDEEFF");
        trade.format = 17;
        doTrade(5);
        Hashtable<String, String> verified = tradeResult(MCR);
        assertEquals("476173******0010", verified.get("maskedPAN"));
        assertEquals(device.psamId, verified.get("psamId"));
        assertEquals(device.posId, verified.get("posId"));
        assertEquals("17", verified.get("formatID"));

        // Once the device key differs, the check fails and the service reports MAC_ERROR through
        // onError instead of a trade result.
        device.keys.put("tck", "FFFFFFFFFFFFFFFF");
        pos.doTradeWithMode(1, "5678", "", 5);
        assertEquals(QPOSService.Error.MAC_ERROR, events.await("onError")[0]);

        trade.format = StandInPosTrade.CHECK_CARD;
        doTrade(5);
        Hashtable<String, String> checked = tradeResult(MCR);
        // Only the first four bytes of the random number doTrade sent come back in this layout.
        assertEquals("01020304", checked.get("trackRandomNumber"));
        assertEquals(device.posId, checked.get("posId"));
        assertEquals(device.psamId, checked.get("psamId"));
        assertEquals("2512", checked.get("expiryDate"));
        // 28 is the length of the track 2 text: 16 PAN digits, D, 4 expiry digits, 3 service code
        // digits and 0000.
        assertEquals("28", checked.get("track2Length"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tradeForResultReturnsTheCardInItsTable() throws Exception {
        card(TradeCard.Entry.SWIPE);
        pos.setAmount("1250", "", "156", "00");
        // The ForResult form blocks and returns the table rather than raising onDoTradeResult; the
        // amount set ahead spares the amount request.
        Hashtable<String, Object> table = pos.doTradeForResult("01020304", "", 0, 5);
        assertEquals(MCR, table.get("DoTradeResult"));
        assertEquals("CARD/TEST", ((Hashtable<String, String>) table.get("content")).get("cardholderName"));
        card(TradeCard.Entry.INSERT);
        // The card is replaced by a chip card, so the same call now returns ICC.
        assertEquals(ICC, pos.doTradeForResult("01020304", "", 0, 5).get("DoTradeResult"));
    }

    @Test
    public void mcrOnlyTradeReadsTheTracks() throws Exception {
        TradeCard card = card(TradeCard.Entry.SWIPE);
        // The track-only trade asks for no amount; its encrypted track fields equal the card's
        // clear track strings.
        pos.doTradeMcr(5);
        Hashtable<String, String> tracks = tradeResult(MCR);
        assertEquals(card.track1(), tracks.get("encTrack1"));
        assertEquals(card.track2(), tracks.get("encTrack2"));
        card.badSwipes = 1;
        pos.doTradeMcr(5);
        // A bad swipe here yields an empty table, not null.
        assertTrue(tradeResult(BAD_SWIPE).isEmpty());
    }

    @Test
    public void amountIsEnteredAndConfirmedOnTheDevice() throws Exception {
        // The keypad string is what the device reports as typed, so the entry comes back as 2500
        // and the confirmation succeeds.
        trade.keypad = "2500";
        pos.getInputAmount("", 10);
        Object[] entered = events.await("onGetInputAmountResult");
        assertEquals(true, entered[0]);
        assertEquals("2500", entered[1]);
        pos.confirmAmount("2500", 10);
        assertEquals(true, events.await("onConfirmAmountResult")[0]);
        // With no keypad input the entry comes back as 00 and confirming 2500 fails.
        trade.keypad = null;
        pos.getInputAmount("", 10);
        assertEquals("00", events.await("onGetInputAmountResult")[1]);
        pos.confirmAmount("2500", 10);
        assertEquals(false, events.await("onConfirmAmountResult")[0]);
    }

    /**
     * Passes null AIDs, so the card keeps its own.
     */
    private TradeCard startEmv(TradeCard.Decision decision, boolean pinRequired, String... apps) throws Exception {
        return startEmv(decision, pinRequired, null, apps);
    }

    /** The same, with the chip's AIDs given (null: the card's own). */
    private TradeCard startEmv(TradeCard.Decision decision, boolean pinRequired, String[] aids, String... apps)
            throws Exception {
        // Each call puts a new chip card on the device, so settings from a previous EMV run never
        // carry over.
        TradeCard card = card(TradeCard.Entry.INSERT);
        card.decision = decision;
        card.pinRequired = pinRequired;
        if (aids != null) {
            card.aids = aids;
        }
        card.apps = apps;
        doTrade(5);
        // A chip trade result carries no table; START then begins the EMV flow, and callers await
        // its callbacks.
        assertNull(tradeResult(ICC));
        pos.doEmvApp(QPOSService.EmvOption.START);
        return card;
    }

    @Test
    public void chipTradeSelectsAppTakesPinAndGoesOnlineToApproval() throws Exception {
        startEmv(TradeCard.Decision.ONLINE, true, "VISA CREDIT", "VISA DEBIT");
        // Several apps raise onRequestSelectEmvApp with their names in card order; index 1 picks
        // VISA DEBIT.
        assertEquals(Arrays.asList("VISA CREDIT", "VISA DEBIT"), events.await("onRequestSelectEmvApp")[0]);
        pos.selectEmvApp(1);
        events.await("onRequestSetPin");
        pos.sendPin("1234");
        assertEquals(QPOSService.Display.PIN_OK, events.await("onRequestDisplay")[0]);
        String online = (String) events.await("onRequestOnlineProcess")[0];
        assertTrue(online, online.startsWith("5A08" + PAN));
        // 0A is 10, the byte length of VISA DEBIT, so tag 50 holds the chosen app's name.
        assertTrue(online, online.contains("500A" + hex("VISA DEBIT".getBytes())));
        // The amount 1250 from setAmount appears as 000000001250 and the currency 156 as 0156.
        assertTrue(online, online.contains("9F02060000000012505F2A020156"));
        assertTrue(online, online.contains("9F270180") && online.contains("9908" + pinBlock1234()));
        // 8A023030 as the host reply ends in APPROVED; 8A023035 in the next test ends in DECLINED.
        pos.sendOnlineProcessResult("8A023030");
        String batch = (String) events.await("onRequestBatchData")[0];
        // The 9F27 value goes from 80 in the online data to 40 in the batch after approval, and
        // the batch ends with the host reply.
        assertTrue(batch, batch.contains("9F270140") && batch.endsWith("8A023030"));
        assertEquals(APPROVED, events.await("onRequestTransactionResult")[0]);
        // The PIN frame carries 0104 then the ASCII bytes of 1234; compare FF00 after a bypass and
        // 0100 for a null PIN.
        assertEquals("010431323334", hex(lastCommand(0x16, 0x32).data));
    }

    @Test
    public void aTradeStartedFromTheLastTradesResultRunsToItsOwnResult() throws Exception {
        card(TradeCard.Entry.SWIPE);
        TradeCard chip = new TradeCard(TradeCard.Entry.INSERT, PAN, "CARD/TEST", "2512", "201");
        // The action runs when the next onDoTradeResult arrives, swapping in a chip card and
        // starting a new trade from inside the callback; the test checks that nested trade still
        // reaches its amount request, ICC result and approval.
        events.then("onDoTradeResult", () -> {
            device.card = chip;
            pos.doTrade("0102030405060708", "", 0, 5);
        });
        doTrade(5);
        tradeResult(MCR);
        events.await("onRequestSetAmount");
        pos.setAmount("1250", "", "156", "00");
        assertNull(tradeResult(ICC));
        pos.doEmvApp(QPOSService.EmvOption.START);
        events.await("onRequestOnlineProcess");
        pos.sendOnlineProcessResult("8A023030");
        assertEquals(APPROVED, events.await("onRequestTransactionResult")[0]);
    }

    @Test
    public void theIssuerDecidesAnOnlineTransaction() throws Exception {
        startEmv(TradeCard.Decision.ONLINE, false, "CREDIT");
        events.await("onRequestOnlineProcess");
        pos.sendOnlineProcessResult("8A023035");
        assertTrue(((String) events.await("onRequestBatchData")[0]).endsWith("8A023035"));
        assertEquals(DECLINED, events.await("onRequestTransactionResult")[0]);

        // The host approves but the card then declines, so reversal data carrying a 9F27 of 00 is
        // returned before DECLINED.
        startEmv(TradeCard.Decision.ONLINE, false, "CREDIT").declinesAfterApproval = true;
        events.await("onRequestOnlineProcess");
        pos.sendOnlineProcessResult("8A023030");
        assertTrue(((String) events.await("onReturnReversalData")[0]).contains("9F270100"));
        assertEquals(DECLINED, events.await("onRequestTransactionResult")[0]);

        startEmv(TradeCard.Decision.ONLINE, false, "CREDIT");
        events.await("onRequestOnlineProcess");
        // The reply carries more tags after 8A; the batch then starts with DF31 holding 11223344
        // from the reply's 9F18, and isIssScriptRes turns true.
        pos.sendOnlineProcessResult("8A023030710C9F180411223344860300AA55");
        assertTrue(((String) events.await("onRequestBatchData")[0]).startsWith("DF31052011223344"));
        assertEquals(APPROVED, events.await("onRequestTransactionResult")[0]);
        assertTrue(pos.isIssScriptRes());
    }

    @Test
    public void theCardDecidesOfflineAndAfterABypassedOrCancelledPin() throws Exception {
        // APPROVE and DECLINE let the card decide offline, so no onRequestOnlineProcess comes
        // between START and the batch.
        startEmv(TradeCard.Decision.APPROVE, false, "CREDIT");
        assertTrue(((String) events.await("onRequestBatchData")[0]).contains("9F270140"));
        assertEquals(APPROVED, events.await("onRequestTransactionResult")[0]);

        startEmv(TradeCard.Decision.DECLINE, false, "CREDIT");
        events.await("onRequestBatchData");
        assertEquals(DECLINED, events.await("onRequestTransactionResult")[0]);

        startEmv(TradeCard.Decision.APPROVE, true, "CREDIT");
        events.await("onRequestSetPin");
        pos.bypassPin();
        // After a bypass the batch's 95 value is 0000080000 and the trade approves; after a cancel
        // it is 0000800000 and the trade declines.
        assertTrue(((String) events.await("onRequestBatchData")[0]).contains("95050000080000"));
        assertEquals(APPROVED, events.await("onRequestTransactionResult")[0]);
        assertEquals("FF00", hex(lastCommand(0x16, 0x32).data));

        startEmv(TradeCard.Decision.APPROVE, true, "CREDIT");
        events.await("onRequestSetPin");
        pos.cancelPin();
        assertTrue(((String) events.await("onRequestBatchData")[0]).contains("95050000800000"));
        assertEquals(DECLINED, events.await("onRequestTransactionResult")[0]);
    }

    @Test
    public void aPinSentAsNullGoesOutWithoutDigits() throws Exception {
        startEmv(TradeCard.Decision.APPROVE, true, "CREDIT");
        events.await("onRequestSetPin");
        // A null PIN still completes the trade; the PIN frame then carries 0100 with no digits.
        pos.sendPin(null);
        assertEquals(APPROVED, events.await("onRequestTransactionResult")[0]);
        assertEquals("0100", hex(lastCommand(0x16, 0x32).data));
    }

    @Test
    public void cardNumberComesFirstWhenTheTradeChecksTheCardAndEmvNeedsATrade() throws Exception {
        // In this mode the card number is reported before the transaction result.
        pos.setDoTradeMode(QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN);
        startEmv(TradeCard.Decision.APPROVE, true, "CREDIT");
        assertEquals(PAN, events.await("onGetCardNoResult")[0]);
        assertEquals(APPROVED, events.await("onRequestTransactionResult")[0]);

        pos.setDoTradeMode(QPOSService.DoTradeMode.COMMON);
        card(TradeCard.Entry.SWIPE);
        doTrade(5);
        tradeResult(MCR);
        // With only a swiped trade before it, START gets no answer and ends in a TIMEOUT error.
        pos.doEmvApp(QPOSService.EmvOption.START);
        assertEquals(QPOSService.Error.TIMEOUT, events.await("onError")[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void emvResultFormsWalkTheSameTransaction() throws Exception {
        TradeCard card = card(TradeCard.Entry.INSERT);
        card.apps = new String[]{"CREDIT", "DEBIT"};
        doTrade(5);
        tradeResult(ICC);
        // With two apps, the list comes back under content, and selecting app 0 returns an
        // emvAppType of 0.
        Hashtable<String, Object> apps = pos.doEmvAppForResult(QPOSService.EmvOption.START);
        assertEquals(Arrays.asList("CREDIT", "DEBIT"), apps.get("content"));
        Hashtable<String, Object> online = pos.selectEmvAppForResult(0);
        assertEquals(0, online.get("emvAppType"));

        card.apps = new String[]{"CREDIT"};
        card.pinRequired = true;
        doTrade(5);
        tradeResult(ICC);
        // A single app needing a PIN returns emvAppType 0x0A, so the PIN goes in next through
        // sendPinForResult.
        assertEquals(0x0A, pos.doEmvAppForResult(QPOSService.EmvOption.START).get("emvAppType"));
        String iccData = (String) pos.sendPinForResult("1234").get("iccData");
        assertTrue(iccData, iccData.contains("9908" + pinBlock1234()));
        // The host reply is sent together with the iccData the PIN step returned.
        Hashtable<String, Object> done = pos.sendOnlineProcessResultForResult("8A023030", iccData);
        assertEquals(APPROVED, done.get("TransactionResult"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cardReadTransactionReadsWhatItsFunctionAsks() throws Exception {
        card(TradeCard.Entry.INSERT).apps = new String[]{"CREDIT", "DEBIT"};
        // Function 01 asks for an app choice, then reports the card number.
        pos.startCardReadTransaction("01", "12345678");
        events.await("onRequestSelectEmvApp");
        pos.selectEmvApp(1);
        assertEquals(PAN, events.await("onGetCardNoResult")[0]);

        card(TradeCard.Entry.INSERT);
        pos.startCardReadTransaction("02", "12345678");
        // Function 02 returns a track table through onReturniccCashBack, whose trackblock starts
        // with 10.
        Hashtable<String, String> track = (Hashtable<String, String>) events.await("onReturniccCashBack")[0];
        assertEquals("201", track.get("serviceCode"));
        assertEquals("10", track.get("trackblock").substring(0, 2));
        pos.startCardReadTransaction("03", "12345678");
        // Function 03 returns batch data that begins with tag 5A and the PAN.
        assertTrue(((String) events.await("onRequestBatchData")[0]).startsWith("5A08" + PAN));
    }

    @Test
    public void emvTagHelpersReadTheKernelAndTheCardData() throws Exception {
        trade.format = 23;
        startEmv(TradeCard.Decision.APPROVE, false, "CREDIT");
        String batch = (String) events.await("onRequestBatchData")[0];
        // parseTlvData maps each tag of the batch to its value, so 5A gives the PAN and 5F2A the
        // currency.
        Hashtable<String, String> tags = pos.parseTlvData(batch);
        assertEquals(PAN, tags.get("5A"));
        assertEquals("0156", tags.get("5F2A"));

        // Under kernel 4, getEmvTag reads the amount and currency once the card number has been
        // read.
        trade.kernel = 4;
        startEmv(TradeCard.Decision.APPROVE, false, "CREDIT");
        pos.getCardNo();
        events.await("onGetCardNoResult");
        assertEquals("000000001250", pos.getEmvTag("9F02"));
        assertEquals("0156", pos.getEmvTag("5F2A"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cardNumberPinBlocksAndPinKeyTdes() throws Exception {
        card(TradeCard.Entry.INSERT);
        pos.getCardNo();
        assertEquals(PAN, events.await("onGetCardNoResult")[0]);
        trade.keypad = "1234";
        // An empty text still yields the KSN and the PIN block for keypad 1234.
        pos.requestPinBlock("");
        Hashtable<String, String> block = (Hashtable<String, String>) events.await("onReturnGetPinResult")[0];
        assertEquals(device.pinKsn, block.get("pinKsn"));
        assertEquals(pinBlock1234(), block.get("pinBlock"));
        String text = "Caf\u00e9 12,50";
        pos.requestPinBlock(text);
        events.await("onReturnGetPinResult");
        // 0B is the byte count of the text as getBytes encodes it, 11 when the accented letter
        // takes two bytes; the text sits between 060B and a trailing 00.
        assertEquals("060B" + hex(text.getBytes()) + "00", hex(lastCommand(0x10, 0x70).data));
        pos.getPin("00", 30);
        block = (Hashtable<String, String>) events.await("onReturnGetPinResult")[0];
        assertEquals(device.pinKsn, block.get("pinKsn"));
        assertEquals(pinBlock1234(), block.get("pinBlock"));
        // The reply equals the given data encrypted under KEY with CipherUtil.
        pos.pinKeyTdes("0011223344556677", 10);
        assertEquals(hex(CipherUtil.encrypt(PosUtils.hexToBytes(KEY), PosUtils.hexToBytes("0011223344556677"))),
                events.await("onPinKey_TDES_Result")[0]);
    }

    // ---- EMV handed to the host's kernel (issue 16) ----
    // The test ends with a later job, so the kernel has powered the card off before the link closes.

    @Test
    public void chipHandedToTheHostKernelIsWalkedThroughThePosReader() throws Exception {
        new PosCardReaders(device);
        // Kernel 5 hands EMV to the host kernel, which reaches the card through the reader on the
        // device.
        trade.kernel = 5;
        startEmv(TradeCard.Decision.ONLINE, true, new String[]{"A0000000031010", "A0000000032010"}, "CREDIT", "DEBIT");
        assertEquals(Arrays.asList("CREDIT", "DEBIT"), events.await("onRequestSelectEmvApp")[0]);
        pos.selectEmvApp(1);
        assertEquals(PAN, events.await("onGetCardNoResult")[0]);
        events.await("onRequestSetPin");
        pos.sendPin("1234");
        String online = (String) events.await("onRequestOnlineProcess")[0];
        // Picking index 1 selects the second AID, so tag 84 carries A0000000032010.
        assertTrue(online, online.startsWith("5A08" + PAN) && online.contains("8407A0000000032010"));
        assertTrue(online, online.contains("9F02060000000012505F2A020156") && online.contains("9F270180"));
        // The service closes as soon as the result arrives, and is reopened below for the later
        // jobs.
        events.then("onRequestTransactionResult", pos::close);
        pos.sendOnlineProcessResult("8A023030");
        String batch = (String) events.await("onRequestBatchData")[0];
        assertTrue(batch, batch.contains("9F270140") && batch.endsWith("8A023030"));
        assertEquals(APPROVED, events.await("onRequestTransactionResult")[0]);
        pos.open(device.node().getPath());
        events.await("onRequestQposConnected");

        trade.kernel = 4;
        // With kernel 4 the PIN comes from the device keypad, and the 0x10/0x72 frame carries
        // 020C00.
        trade.keypad = "1234";
        startEmv(TradeCard.Decision.ONLINE, true, new String[]{"A0000000031010"}, "CREDIT");
        events.await("onRequestOnlineProcess");
        assertEquals("020C00", hex(lastCommand(0x10, 0x72).data));
        pos.sendOnlineProcessResult("8A023035");
        assertTrue(((String) events.await("onRequestBatchData")[0]).contains("9F270100"));
        assertEquals(DECLINED, events.await("onRequestTransactionResult")[0]);

        // An AID outside the expected ones leaves no usable app, so the trade ends in
        // CARD_BLOCKED_OR_NO_EMV_APPS without an online step.
        startEmv(TradeCard.Decision.ONLINE, false, new String[]{"A0000009990001"}, "OTHER");
        assertEquals(QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS,
                events.await("onRequestTransactionResult")[0]);
        pos.getCardNo();
        events.await("onGetCardNoResult");
    }
}
