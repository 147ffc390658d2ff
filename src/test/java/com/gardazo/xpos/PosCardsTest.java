package com.gardazo.xpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardazo.devices.PosCard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/** X9: ICC, PSAM batch, NFC and Mifare, business card, pos comm on the stand-in POS's readers. */
@RunWith(RobolectricTestRunner.class)
public class PosCardsTest {

    /**
     * An ISO 7816 SELECT by name for AID A0000000031010.
     */
    static final String SELECT = "00A4040007A0000000031010";
    /**
     * Expected reply: an FCI template (`6F`, 9 bytes) holding the DF name (`84`, 7 bytes, the
     * selected AID), then status `9000`. That is 26 hex digits, or 13 bytes, which is the length
     * the APDU callbacks report.
     */
    static final String FCI = "6F0984" + "07A0000000031010" + "9000";
    static final String TIME = "20240102030405";

    @Rule
    public final PosBench bench = new PosBench();
    private final PosCard card = new PosCard("4761739001010010", "CARD/TEST", "2512", "201");

    @Test
    public void talksToTheInsertedCard() throws Exception {
        bench.device.card = card;
        card.inserted = true;
        bench.pos.sendApdu(SELECT);
        // Before power-on, even with a card inserted, the APDU fails with no data and length 0.
        assertArrayEquals(new Object[]{false, null, 0}, bench.events.await("onReturnApduResult"));
        bench.pos.powerOnIcc();
        Object[] on = bench.events.await("onReturnPowerOnIccResult");
        // A successful power-on reports the device's EMV KSN and the readers' ATR as hex.
        assertArrayEquals(new Object[]{true, bench.device.emvKsn, PosUtils.bytesToHex(bench.readers.atr), 12}, on);
        bench.pos.sendApdu(SELECT);
        assertArrayEquals(new Object[]{true, FCI, 13}, bench.events.await("onReturnApduResult"));
        bench.pos.sendApdu("00B2010C00");
        String record = (String) bench.events.await("onReturnApduResult")[1];
        // Read record 1: the template `70` must carry tag `57` with length `0C`, i.e. 12 bytes, or
        // 24 digits: PAN, separator `D`, expiry `2512` and service code `201`.
        assertTrue(record, record.startsWith("70") && record.contains("570C4761739001010010D2512201"));
        bench.pos.powerOffIcc();
        assertEquals(true, bench.first("onReturnPowerOffIccResult"));
        // After power-off, APDUs fail again.
        bench.pos.sendApdu(SELECT);
        assertEquals(false, bench.first("onReturnApduResult"));
        card.inserted = false;
        bench.pos.powerOnIcc();
        assertEquals(false, bench.first("onReturnPowerOnIccResult"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sendsABatchToThePsam() throws Exception {
        String encryptKey = PosKeysTest.PIN, macKey = PosKeysTest.MAC;
        // The device keys are named `psam` plus a command code, so entry 2 (`13`) encrypts under
        // `encryptKey` and entry 3 (`15`) MACs under `macKey`.
        bench.device.keys.put("psam13", encryptKey);
        bench.device.keys.put("psam15", macKey);
        StringBuilder macData = new StringBuilder();
        // 200 bytes of MAC data, so the MAC spans many 8-byte blocks.
        for (int i = 0; i < 200; i++) {
            macData.append(String.format("%02X", i));
        }
        LinkedHashMap<Integer, String[]> batch = new LinkedHashMap<>();
        // Entry 1 asks the PSAM for 8 random bytes; only their form is checked: 16 hex digits and
        // `9000`.
        batch.put(1, new String[]{"FE", TIME, "0084000008"});
        batch.put(2, new String[]{"13", TIME, "00112233445566778899AABBCCDDEEFF"});
        batch.put(3, new String[]{"15", TIME, macData.toString()});
        String encrypted = PosUtils.bytesToHex(PosKeysTest.encrypt(encryptKey, PosUtils.hexToBytes(batch.get(2)[2])));
        // The expected MAC is triple-DES CBC under K1K2K1 (the key plus its first half), truncated
        // to the first 4 bytes (8 hex digits) of the last block.
        String mac = PosKeysTest.cbc("DESede", PosUtils.hexToBytes(macKey + macKey.substring(0, 16)),
                macData.toString()).substring(0, 8);

        bench.pos.sendBatchApdu(batch);
        Map<Integer, String> result = (Map<Integer, String>) bench.first("onReturnBatchSendAPDUResult");
        assertTrue(result.get(1).matches("[0-9A-F]{16}9000"));
        assertEquals(encrypted, result.get(2));
        assertEquals(mac, result.get(3));
        // The blocking call must give the same results as the callback form.
        result = bench.pos.sendBatchApduForResult(batch);
        assertEquals(encrypted, result.get(2));
        assertEquals(mac, result.get(3));

        // No key is stored for code `14`. The device answers entry 2 with `6A88`, which raises
        // `APDU_ERROR`, and the blocking form returns null.
        batch.put(2, new String[]{"14", TIME, "00112233445566778899AABBCCDDEEFF"});
        bench.pos.sendBatchApdu(batch);
        assertEquals(QPOSService.Error.APDU_ERROR, bench.first("onError"));
        assertEquals("6A88", ((Map<Integer, String>) bench.first("onReturnBatchSendAPDUResult")).get(2));
        assertNull(bench.pos.sendBatchApduForResult(batch));
        // A time field of 4 digits instead of 14 is rejected as `INPUT_INVALID_FORMAT`.
        batch.put(2, new String[]{"13", "2024", "00112233445566778899AABBCCDDEEFF"});
        bench.pos.sendBatchApdu(batch);
        assertEquals(QPOSService.Error.INPUT_INVALID_FORMAT, bench.first("onError"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void talksToTheCardInTheContactlessField() throws Exception {
        // With an empty field, the search reports status `none`.
        bench.pos.searchMifareCard("");
        assertEquals("none", ((Hashtable<String, String>) bench.first("onSearchMifareCardResult")).get("status"));
        bench.readers.contactless = card;
        bench.pos.searchMifareCard("");
        Hashtable<String, String> mifare = (Hashtable<String, String>) bench.first("onSearchMifareCardResult");
        assertEquals("ok", mifare.get("status"));
        assertEquals("A", mifare.get("cardType"));

        // The NFC calls follow the same power-on, APDU and power-off rules as the chip slot, with
        // the same lengths 12 and 13.
        bench.pos.powerOnNFC(10);
        Object[] on = bench.events.await("onReturnPowerOnNFCResult");
        assertArrayEquals(new Object[]{true, bench.device.emvKsn, PosUtils.bytesToHex(bench.readers.atr), 12}, on);
        bench.pos.sendNFCApdu(SELECT, 10);
        assertArrayEquals(new Object[]{true, FCI, 13}, bench.events.await("onReturnNFCApduResult"));
        bench.pos.powerOffNFC(10);
        assertEquals(true, bench.first("onReturnPowerOffNFCResult"));
        bench.pos.sendNFCApdu(SELECT, 10);
        assertArrayEquals(new Object[]{false, null, 0}, bench.events.await("onReturnNFCApduResult"));
    }

    @Test
    public void keepsTheBusinessCardAndTellsWhatWasKeyed() throws Exception {
        // As this test uses it, the first four hex digits are a location (`0010`) and the rest are
        // data. A read of location `0010` with length `05` returns those 5 bytes.
        bench.pos.writeBusinessCard("001048656C6C6F", 10);
        assertEquals(true, bench.first("onWriteBusinessCardResult"));
        bench.pos.readBusinessCard("001005", 10);
        assertArrayEquals(new Object[]{true, "48656C6C6F"}, bench.events.await("onReadBusinessCardResult"));
        // A location that was never written gives false and an empty string.
        bench.pos.readBusinessCard("00FF05", 10);
        assertArrayEquals(new Object[]{false, ""}, bench.events.await("onReadBusinessCardResult"));

        // The keyed mode and amount come back from the configuration store unchanged, together
        // with the device's POS id.
        bench.config.keyedMode = 2;
        bench.config.keyedAmount = "12.50";
        bench.pos.getPosComm("", 10);
        assertArrayEquals(new Object[]{2, "12.50", bench.device.posId}, bench.events.await("onGetPosComm"));
    }
}
