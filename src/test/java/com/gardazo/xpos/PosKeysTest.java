package com.gardazo.xpos;

import static com.gardazo.xpos.PosUtils.bytesToHex;
import static com.gardazo.xpos.PosUtils.hexToBytes;
import static com.gardazo.xpos.QPOSService.UpdateInformationResult.UPDATE_FAIL;
import static com.gardazo.xpos.QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR;
import static com.gardazo.xpos.QPOSService.UpdateInformationResult.UPDATE_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** X6 keys and X8 MACs, from QPOSService to the stand-in POS's security module and back. */
@RunWith(RobolectricTestRunner.class)
public class PosKeysTest {

    /**
     * All keys are double length: 32 hex digits, 16 bytes.
     */
    static final String TMK = "0123456789ABCDEFFEDCBA9876543210";
    static final String OTHER = "00112233445566778899AABBCCDDEEFF";
    static final String MGMT = "F0E1D2C3B4A5968778695A4B3C2D1E0F";
    static final String PIN = "11111111111111112222222222222222";
    static final String TRACK = "33333333333333334444444444444444";
    static final String MAC = "55555555555555556666666666666666";

    @Rule
    public final PosBench bench = new PosBench();

    static byte[] encrypt(String key, byte[] data) {
        return CipherUtil.encrypt(hexToBytes(key), data);
    }

    static String kcv(String key, int length) {
        // Keeps `length` bytes, as `2 * length` hex digits. For example, length 4 gives 8 digits.
        return bytesToHex(encrypt(key, new byte[8])).substring(0, 2 * length);
    }

    /** key under kek, then its KCV. */
    static String wrap(String kek, String key) {
        return bytesToHex(encrypt(kek, hexToBytes(key))) + kcv(key, 4);
    }

    static String workKeys(String tmk) {
        // The three wrapped work keys follow a two-digit prefix, in the order PIN, track, MAC.
        return "00" + wrap(tmk, PIN) + wrap(tmk, TRACK) + wrap(tmk, MAC);
    }

    @SuppressWarnings("unchecked")
    private Hashtable<String, String> masterKeyResult(boolean success) throws Exception {
        Object[] result = bench.events.await("onUpdateMasterKeyResult");
        assertEquals(success, result[0]);
        return (Hashtable<String, String>) result[1];
    }

    @Test
    public void loadsTheMasterKeyInEachForm() throws Exception {
        // The key with its correct 4-byte check value is accepted. A wrong check value is refused,
        // and `tmk0` keeps the key loaded first.
        bench.pos.setMasterKey(TMK + kcv(TMK, 4), 10);
        assertEquals(true, bench.first("onReturnSetMasterKeyResult"));
        bench.pos.setMasterKey(OTHER + "00000000", 10);
        assertEquals(false, bench.first("onReturnSetMasterKeyResult"));
        assertEquals(TMK, bench.device.keys.get("tmk0"));

        bench.pos.setManagementKey(MGMT);
        bench.events.await("onSetManagementKey");
        bench.pos.updateMasterKeyStep1("", 10);
        Hashtable<String, String> step1 = masterKeyResult(true);
        assertEquals(bench.device.posId, step1.get("POSID"));
        // RN1 encrypted under a key other than the management key fails, at step 2.
        bench.pos.updateMasterKeyStep2(bytesToHex(encrypt(OTHER, hexToBytes(step1.get("RN1")))), 10);
        assertEquals("2", masterKeyResult(false).get("step"));
        // After the failure, the handshake starts again from step 1 with a new RN1.
        bench.pos.updateMasterKeyStep1("", 10);
        step1 = masterKeyResult(true);
        bench.pos.updateMasterKeyStep2(bytesToHex(encrypt(MGMT, hexToBytes(step1.get("RN1")))), 10);
        String rn2 = masterKeyResult(true).get("RN2");
        // Step 3 sends RN2 under the management key, followed by the new master key wrapped under
        // it. `tmk0` then becomes `OTHER`.
        bench.pos.updateMasterKeyStep3(bytesToHex(encrypt(MGMT, hexToBytes(rn2))) + wrap(MGMT, OTHER), 10);
        assertEquals("3", masterKeyResult(true).get("step"));
        assertEquals(OTHER, bench.device.keys.get("tmk0"));

        bench.pos.updateMasterKeyWithType("01001001", 10);
        String random = masterKeyResult(true).get("random");
        // The `random` value from the first call serves as the wrapping key. The key then lands in
        // `tmk1`, not `tmk0`.
        bench.pos.updateMasterKeyWithType("01001402" + wrap(random, TMK), 10);
        assertEquals("2", masterKeyResult(true).get("step"));
        assertEquals(TMK, bench.device.keys.get("tmk1"));
    }

    @Test
    public void loadsTheWorkKeysInEachForm() throws Exception {
        bench.device.keys.put("tmk0", TMK);
        // Work keys wrapped under the wrong master key are refused.
        bench.pos.updateWorkKey(workKeys(OTHER), 10);
        assertEquals(UPDATE_FAIL, bench.first("onRequestUpdateWorkKeyResult"));
        bench.pos.updateWorkKey(workKeys(TMK), 10);
        assertEquals(UPDATE_SUCCESS, bench.first("onRequestUpdateWorkKeyResult"));
        assertEquals(MAC, bench.device.keys.get("mac"));

        // The keys are cleared or removed before each form, so the stored value proves that this
        // form wrote it.
        bench.device.keys.clear();
        bench.device.keys.put("tmk0", TMK);
        bench.pos.updateWorkKeyAndTransfer(workKeys(TMK), "00" + wrap(TMK, OTHER), 10);
        assertEquals(UPDATE_SUCCESS, bench.first("onRequestUpdateWorkKeyResult"));
        assertEquals(PIN, bench.device.keys.get("pin"));
        assertEquals(OTHER, bench.device.keys.get("transfer"));

        bench.device.keys.remove("track");
        // The packet form needs the data padded with `F` to exactly 512 characters. Without the
        // padding it raises `INPUT_INVALID_FORMAT`.
        char[] padding = new char[512 - workKeys(TMK).length()];
        Arrays.fill(padding, 'F');
        bench.pos.updateWorkKeyPackets(workKeys(TMK) + new String(padding));
        assertEquals(UPDATE_SUCCESS, bench.first("onRequestUpdateWorkKeyResult"));
        assertEquals(TRACK, bench.device.keys.get("track"));
        bench.pos.updateWorkKeyPackets(workKeys(OTHER) + new String(padding));
        assertEquals(UPDATE_PACKET_VEFIRY_ERROR, bench.first("onRequestUpdateWorkKeyResult"));
        bench.pos.updateWorkKeyPackets(workKeys(TMK));
        assertEquals(QPOSService.Error.INPUT_INVALID_FORMAT, bench.first("onError"));

        bench.device.keys.remove("mac");
        bench.pos.updateWorkKeyAfterHeader(workKeys(TMK), 10);
        assertEquals(UPDATE_SUCCESS, bench.first("onRequestUpdateWorkKeyResult"));
        assertEquals(MAC, bench.device.keys.get("mac"));
    }

    @Test
    public void loadsTheIpeksAndTheirKsns() throws Exception {
        String[] ksn = {"FFFF0000000001000000", "FFFF0000000002000000", "FFFF0000000003000000"};
        // The MAC key's check value comes from `OTHER` here, so the whole update is refused. These
        // check values are 8 bytes (16 hex digits).
        bench.pos.updateIpek("01", ksn[0], PIN, kcv(PIN, 8), ksn[1], TRACK, kcv(TRACK, 8), ksn[2], MAC, kcv(OTHER, 8));
        assertEquals(false, bench.first("onReturnUpdateIPEKResult"));
        bench.pos.updateIpek("01", ksn[0], PIN, kcv(PIN, 8), ksn[1], TRACK, kcv(TRACK, 8), ksn[2], MAC, kcv(MAC, 8));
        assertEquals(true, bench.first("onReturnUpdateIPEKResult"));
        bench.pos.getKsn();
        @SuppressWarnings("unchecked")
        Hashtable<String, String> ksns = (Hashtable<String, String>) bench.first("onQposIdResult");
        // The test expects the first KSN given back as `trackKsn`, the second as `emvKsn` and the
        // third as `pinKsn`.
        assertEquals(ksn[0], ksns.get("trackKsn"));
        assertEquals(ksn[1], ksns.get("emvKsn"));
        assertEquals(ksn[2], ksns.get("pinKsn"));
    }

    @Test
    public void downloadsAnRsaKeyAndGetsATransportKeyUnderIt() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key is sent in its standard encoded form, as hex.
        bench.pos.downloadRsaPublicKey(bytesToHex(pair.getPublic().getEncoded()), 10);
        @SuppressWarnings("unchecked")
        HashMap<String, String> result = (HashMap<String, String>) bench.first("onReturnDownloadRsaPublicKey");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // The device returns a random transport key encrypted under the RSA public key. Decrypting
        // it here must give the key the device stored.
        String key = bytesToHex(rsa.doFinal(hexToBytes(result.get("randomKey"))));
        assertEquals(key, bench.device.keys.get("transport"));
        assertEquals(kcv(key, 4), result.get("randomKeyCheckValue"));
        // An encoding with no key in it gives a null result.
        bench.pos.downloadRsaPublicKey("3000", 10);
        assertNull(bench.first("onReturnDownloadRsaPublicKey"));
    }

    /** The last block of data (zero-padded) encrypted in CBC from a zero IV. */
    static String cbc(String algorithm, byte[] key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(new byte[8]));
        // The byte length is rounded up to a multiple of 8, with zero fill. For example, 11 bytes
        // become (11+7)/8*8 = 16.
        byte[] out = cipher.doFinal(Arrays.copyOf(hexToBytes(data), (data.length() / 2 + 7) / 8 * 8));
        return bytesToHex(Arrays.copyOfRange(out, out.length - 8, out.length));
    }

    @Test
    public void macsUseTheMacKeyTheDeviceWasGiven() throws Exception {
        bench.device.keys.put("tmk0", TMK);
        bench.pos.updateWorkKey(workKeys(TMK), 10);
        bench.events.await("onRequestUpdateWorkKeyResult");
        byte[] left = hexToBytes(MAC.substring(0, 16)), right = hexToBytes(MAC.substring(16));
        // A three-key form K1K2K1 for `DESede`.
        byte[] triple = hexToBytes(MAC + MAC.substring(0, 16));
        String data = "0102030405060708090A0B";
        // `x99` is single-DES CBC under the left half.
        String x99 = cbc("DES", left, data);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(right, "DES"));
        // `x919` decrypts the `x99` block under the right half. Re-encrypting it under the left
        // half (set up on the next line, used in the `calculateMacAlt` check) gives the expected
        // value.
        byte[] x919 = des.doFinal(hexToBytes(x99));
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"));

        bench.pos.calculateMac(data, 10);
        assertEquals(x99, bench.first("onRequestCalculateMac"));
        bench.pos.calculateMacAlt(data, 10);
        assertEquals(bytesToHex(des.doFinal(x919)), bench.first("onRequestCalculateMac"));
        bench.pos.calculateMacDouble(data, 10);
        assertEquals(cbc("DESede", triple, data), bench.first("onRequestCalculateMac"));
        assertEquals(x99, bench.pos.calculateMacToTable(data, 10).get("content"));
        assertEquals(cbc("DESede", triple, data), bench.pos.calculateMacDoubleToTable(data, 10).get("content"));

        StringBuilder longData = new StringBuilder();
        for (int i = 0; i < 700; i++) {
            // 700 bytes; `& 0xFF` keeps each value to one byte.
            longData.append(String.format("%02X", i * 7 & 0xFF));
        }
        bench.pos.calculateCbcMac(16, 0, 0, longData.toString(), 10);
        assertEquals(cbc("DESede", triple, longData.toString()), bench.first("onCbcMacResult"));
        // The first 635 bytes, so the length is not a multiple of 8 and the zero padding is
        // exercised.
        String rest315 = longData.substring(0, 2 * 635);
        bench.pos.calculateCbcMac(16, 0, 0, rest315, 10);
        assertEquals(cbc("DESede", triple, rest315), bench.first("onCbcMacResult"));
        // Mode 8 gives the single-DES `x99` value, while mode 16 gives triple DES.
        bench.pos.calculateCbcMac(8, 0, 0, data, 10);
        assertEquals(x99, bench.first("onCbcMacResult"));
        // Without a MAC key, the result is null.
        bench.device.keys.remove("mac");
        bench.pos.calculateCbcMac(16, 0, 0, longData.toString(), 10);
        assertNull(bench.first("onCbcMacResult"));
    }
}
