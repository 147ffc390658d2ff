/*
 * Stand-in (not the product's own code): the stand-in POS's key store and MAC engine (master,
 * work, IPEK and RSA transport keys; X9.9, X9.19, 3DES and chained CBC MACs).
 */
package com.gardazo.devices;

import static com.gardazo.devices.StandInPos.bytesToHex;
import static com.gardazo.devices.StandInPos.hex;
import static com.gardazo.devices.StandInPos.lv;
import static com.gardazo.devices.StandInPos.ok;

import com.gardazo.devices.StandInPos.Frame;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the stand-in POS's security module (not the product): the keys it holds (in the
 * device's keys map, hex) and the MACs it computes with them. Keys are double-length 3DES keys; a
 * key check value (KCV) is the start of the key's encryption of eight zero bytes.
 * <ul>
 * <li>10/E2 master key: key(16) KCV(4), stored as tmk0.</li>
 * <li>16/E0, E1, E2, the master key in three steps under the management key (30/60): the device
 * gives a random RN1 and its POS id; the host proves the key with E(RN1) and gets RN2; the host
 * sends E(RN2), E(new master key) and its KCV.</li>
 * <li>10/E3: keyIndex(1) length(2) type(1) payload; type 1 gives a 16-byte random R, type 2 takes
 * E_R(new master key) and its KCV for tmk[keyIndex].</li>
 * <li>10/F0 work keys: keyIndex(1) then PIN, track and MAC key, each E_tmk(key)(16) KCV(4); 10/F1
 * the transfer key in the same form. 40/00 blocks (offset in 16-byte units, data) gather a package:
 * 40/10 loads its work keys, 40/11 loads its own data's once a header came (codes 03 a KCV is
 * wrong, 04 blocks missing).</li>
 * <li>10/F2 IPEKs: 0000 group(1), then for track, EMV and PIN data KSN(10) IPEK(16) KCV(8).</li>
 * <li>16/D0: an RSA public key (X.509) takes a new random transport key, sent back under it.</li>
 * <li>11/10 MAC (ANSI X9.9, DES with the MAC key's left half), 11/11 (X9.19 retail MAC), 11/12
 * (3DES CBC); 11/13 a CBC MAC over several commands, each but the first opening with the chaining
 * value the last one gave.</li>
 * </ul>
 */
public class PosSecurityModule {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final StandInPos pos;
    private byte[] rn1, rn2, random;
    private byte[] chain;
    private final ByteArrayOutputStream keyPackage = new ByteArrayOutputStream();
    private boolean packageBroken;

    public PosSecurityModule(StandInPos pos) {
        this.pos = pos;
        pos.on(0x10, 0xE2, (d, req) -> result(req, req.data.length == 20
                && storeChecked("tmk0", slice(req.data, 0, 16), slice(req.data, 16, 4))));
        pos.on(0x16, 0xE0, (d, req) -> {
            rn1 = random(8);
            return ok(req, lv(rn1, hex(pos.posId)));
        });
        pos.on(0x16, 0xE1, (d, req) -> {
            boolean proved = rn1 != null && Arrays.equals(req.data, crypt(Cipher.ENCRYPT_MODE, key("management"), rn1));
            rn2 = proved ? random(8) : null;
            return proved ? ok(req, lv(rn2)) : result(req, false);
        });
        pos.on(0x16, 0xE2, (d, req) -> result(req, rn2 != null && req.data.length == 28
                && Arrays.equals(slice(req.data, 0, 8), crypt(Cipher.ENCRYPT_MODE, key("management"), rn2))
                && storeChecked("tmk0", crypt(Cipher.DECRYPT_MODE, key("management"), slice(req.data, 8, 16)),
                slice(req.data, 24, 4))));
        pos.on(0x10, 0xE3, (d, req) -> {
            int type = req.data.length > 3 ? req.data[3] : 0;
            if (type == 1) {
                random = random(16);
                return ok(req, random);
            }
            return result(req, type == 2 && random != null && req.data.length == 24
                    && storeChecked("tmk" + req.data[0], crypt(Cipher.DECRYPT_MODE, random, slice(req.data, 4, 16)),
                    slice(req.data, 20, 4)));
        });
        pos.on(0x10, 0xF0, (d, req) -> result(req, loadWorkKeys(req.data)));
        pos.on(0x10, 0xF1, (d, req) -> result(req, unwrap(req.data, "transfer")));
        pos.on(0x40, 0x00, (d, req) -> {
            int offset = ((req.data[0] & 0xFF) << 8 | (req.data[1] & 0xFF)) * 16;
            packageBroken |= offset != keyPackage.size();
            keyPackage.write(req.data, 2, req.data.length - 2);
            return ok(req, new byte[0]);
        });
        pos.on(0x40, 0x10, (d, req) -> closePackage(req, keyPackage.toByteArray()));
        pos.on(0x40, 0x11, (d, req) -> closePackage(req, keyPackage.size() == 0 ? new byte[0] : req.data));
        pos.on(0x10, 0xF2, (d, req) -> result(req, loadIpeks(req.data)));
        pos.on(0x16, 0xD0, (d, req) -> {
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(req.data)));
                byte[] transport = random(16);
                byte[] wrapped = rsa.doFinal(transport);
                pos.keys.put("transport", bytesToHex(transport));
                byte[] kcv = kcv(transport, 4);
                byte[] out = new byte[4 + wrapped.length + 1 + kcv.length];
                out[0] = (byte) ((out.length - 2) >> 8);
                out[1] = (byte) (out.length - 2);
                out[2] = (byte) (wrapped.length >> 8);
                out[3] = (byte) wrapped.length;
                System.arraycopy(wrapped, 0, out, 4, wrapped.length);
                out[4 + wrapped.length] = (byte) kcv.length;
                System.arraycopy(kcv, 0, out, 5 + wrapped.length, kcv.length);
                return ok(req, out);
            } catch (GeneralSecurityException e) {
                return result(req, false);
            }
        });
        pos.on(0x11, 0x10, (d, req) -> mac(req, macX99(key("mac"), req.data)));
        pos.on(0x11, 0x11, (d, req) -> {
            byte[] k = key("mac");
            return mac(req, k == null ? null : crypt(Cipher.ENCRYPT_MODE, slice(k, 0, 8),
                    crypt(Cipher.DECRYPT_MODE, slice(k, 8, 8), macX99(k, req.data))));
        });
        pos.on(0x11, 0x12, (d, req) -> {
            byte[] k = key("mac");
            return mac(req, k == null ? null : cbcMac(k, new byte[8], req.data));
        });
        pos.on(0x11, 0x13, (d, req) -> {
            byte[] k = key("mac");
            int keyLen = req.data[2], last = req.data[4];
            byte[] data = slice(req.data, 7, req.data.length - 7);
            byte[] iv = new byte[8];
            if (chain != null) {
                iv = slice(data, 0, 8);
                data = slice(data, 8, data.length - 8);
            }
            if (k == null || (chain != null && !Arrays.equals(iv, chain))) {
                chain = null;
                return result(req, false);
            }
            byte[] mac = cbcMac(keyLen == 8 ? slice(k, 0, 8) : k, iv, data);
            chain = last == 1 ? null : mac;
            return ok(req, mac);
        });
    }

    private static List<Frame> result(Frame req, boolean done) {
        return Arrays.asList(Frame.reply(req, done ? 0x00 : 0x08, new byte[0]));
    }

    private static List<Frame> mac(Frame req, byte[] mac) {
        return mac == null ? result(req, false) : ok(req, mac);
    }

    private byte[] key(String name) {
        String key = pos.keys.get(name);
        return key == null ? null : hex(key);
    }

    /** Stores the 16-byte key under name when its KCV is the one given. */
    private boolean storeChecked(String name, byte[] key, byte[] kcv) {
        if (!Arrays.equals(kcv(key, 4), kcv)) {
            return false;
        }
        pos.keys.put(name, bytesToHex(key));
        return true;
    }

    /** keyIndex(1), then per name E_tmk(key)(16) KCV(4); all or none are stored. */
    private boolean unwrap(byte[] data, String... names) {
        byte[] tmk = data.length > 0 ? key("tmk" + data[0]) : null;
        if (tmk == null || data.length < 1 + 20 * names.length) {
            return false;
        }
        String[] clear = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            byte[] key = crypt(Cipher.DECRYPT_MODE, tmk, slice(data, 1 + 20 * i, 16));
            if (!Arrays.equals(kcv(key, 4), slice(data, 17 + 20 * i, 4))) {
                return false;
            }
            clear[i] = bytesToHex(key);
        }
        for (int i = 0; i < names.length; i++) {
            pos.keys.put(names[i], clear[i]);
        }
        return true;
    }

    private boolean loadWorkKeys(byte[] data) {
        boolean loaded = unwrap(data, "pin", "track", "mac");
        if (loaded) {
            pos.keys.put("work", bytesToHex(slice(data, 0, 61)));
        }
        return loaded;
    }

    private List<Frame> closePackage(Frame req, byte[] keys) {
        int code = packageBroken || keys.length < 61 ? 0x04 : loadWorkKeys(keys) ? 0x00 : 0x03;
        keyPackage.reset();
        packageBroken = false;
        return Arrays.asList(Frame.reply(req, code, new byte[0]));
    }

    private boolean loadIpeks(byte[] data) {
        if (data.length != 3 + 3 * 34) {
            return false;
        }
        String[] ksns = new String[3];
        for (int i = 0; i < 3; i++) {
            byte[] ipek = slice(data, 13 + 34 * i, 16);
            if (!Arrays.equals(kcv(ipek, 8), slice(data, 29 + 34 * i, 8))) {
                return false;
            }
            ksns[i] = bytesToHex(slice(data, 3 + 34 * i, 10));
            pos.keys.put(new String[]{"trackIpek", "emvIpek", "pinIpek"}[i], bytesToHex(ipek));
        }
        pos.trackKsn = ksns[0];
        pos.emvKsn = ksns[1];
        pos.pinKsn = ksns[2];
        return true;
    }

    // ---- crypto: DES for 8-byte keys, 3DES (K1 K2 K1) for 16-byte keys, no padding ----

    static byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            boolean single = key.length == 8;
            byte[] k = single ? key : Arrays.copyOf(key, 24);
            if (!single) {
                System.arraycopy(key, 0, k, 16, 8);
            }
            Cipher cipher = Cipher.getInstance(single ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(k, single ? "DES" : "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** CBC over data padded with zeros to whole blocks, from iv: the last block. */
    static byte[] cbcMac(byte[] key, byte[] iv, byte[] data) {
        byte[] chain = iv.clone();
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                chain[j] ^= padded[i + j];
            }
            chain = crypt(Cipher.ENCRYPT_MODE, key, chain);
        }
        return chain;
    }

    private static byte[] macX99(byte[] key, byte[] data) {
        return key == null ? null : cbcMac(slice(key, 0, 8), new byte[8], data);
    }

    static byte[] kcv(byte[] key, int length) {
        return slice(crypt(Cipher.ENCRYPT_MODE, key, new byte[8]), 0, length);
    }

    static byte[] random(int length) {
        byte[] b = new byte[length];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] slice(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }
}
