/*
 * Stand-in (not the product's own code): the stand-in POS's contact and contactless readers with
 * the card's chip, its PSAM (batch APDUs), Mifare search, business card memory.
 */
package com.gardazo.devices;

import static com.gardazo.devices.PosSecurityModule.cbcMac;
import static com.gardazo.devices.PosSecurityModule.crypt;
import static com.gardazo.devices.PosSecurityModule.random;
import static com.gardazo.devices.PosSecurityModule.slice;
import static com.gardazo.devices.StandInPos.ascii;
import static com.gardazo.devices.StandInPos.hex;
import static com.gardazo.devices.StandInPos.lv;
import static com.gardazo.devices.StandInPos.ok;

import com.gardazo.devices.StandInPos.Frame;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Stand-in for the stand-in POS's card readers and its PSAM (not the product).
 * <ul>
 * <li>Contact slot (the device's card, when inserted): 16/60 power on, 16/70 APDU, 16/80 power
 * off. Contactless field (contactless): 17/00, 17/10, 17/20. A power on answers status(1) KSN(10)
 * ATR length, masked length, ATR; an APDU status(1) length, masked length, the card's reply;
 * status 0 when no card is powered.</li>
 * <li>The chip of a card holds one payment application: SELECT by its AID (FCI), READ RECORD 1 of
 * SFI 1 (track 2 equivalent, name, expiry), GET CHALLENGE; a TradeCard's chip answers for itself.</li>
 * <li>16/C0 batch APDU to the PSAM: keyType(1) time(7) 80 then the APDU. 80FA 00 encrypts whole
 * blocks with the PSAM key of keyType (device keys "psam13" ...), 80FA 05 starts a CBC MAC whose
 * first block is the initial value, 80FA 01 goes on; GET CHALLENGE.</li>
 * <li>17/80 Mifare search: status and card type, each behind its length.</li>
 * <li>17/40 business card read offset(2) length(1); 17/50 write offset(2) data.</li>
 * </ul>
 */
public class PosCardReaders {

    public static final String AID = "A0000000031010";

    /** The card held over the contactless reader, or null; its type as the Mifare search gives it. */
    public volatile PosCard contactless;
    public volatile String contactlessType = "A";
    public byte[] atr = hex("3B6800000073C84013009000");
    /** The business card's memory. */
    public final byte[] businessCard = new byte[256];

    private final StandInPos pos;
    private PosCard iccPowered, nfcPowered;
    private boolean selected;
    private byte[] psamChain;

    public PosCardReaders(StandInPos pos) {
        this.pos = pos;
        pos.on(0x16, 0x60, (d, req) -> {
            PosCard card = pos.card;
            iccPowered = card != null && card.inserted ? card : null;
            return powerOn(req, iccPowered);
        });
        pos.on(0x16, 0x70, (d, req) -> exchange(req, pos.card == iccPowered && iccPowered != null
                && iccPowered.inserted ? iccPowered : null));
        pos.on(0x16, 0x80, (d, req) -> {
            iccPowered = null;
            return ok(req, new byte[0]);
        });
        pos.on(0x17, 0x00, (d, req) -> powerOn(req, nfcPowered = contactless));
        pos.on(0x17, 0x10, (d, req) -> exchange(req, contactless == nfcPowered ? nfcPowered : null));
        pos.on(0x17, 0x20, (d, req) -> {
            nfcPowered = null;
            return ok(req, new byte[0]);
        });
        pos.on(0x16, 0xC0, (d, req) -> ok(req, psam(req.data[0] & 0xFF, slice(req.data, 9, req.data.length - 9))));
        pos.on(0x17, 0x80, (d, req) -> ok(req, contactless == null ? lv(ascii("none"), new byte[0])
                : lv(ascii("ok"), ascii(contactlessType))));
        pos.on(0x17, 0x40, (d, req) -> {
            int offset = (req.data[0] & 0xFF) << 8 | (req.data[1] & 0xFF), length = req.data[2] & 0xFF;
            return offset + length > businessCard.length ? result(req, false)
                    : ok(req, slice(businessCard, offset, length));
        });
        pos.on(0x17, 0x50, (d, req) -> {
            int offset = (req.data[0] & 0xFF) << 8 | (req.data[1] & 0xFF), length = req.data.length - 2;
            if (offset + length > businessCard.length) {
                return result(req, false);
            }
            System.arraycopy(req.data, 2, businessCard, offset, length);
            return ok(req, new byte[0]);
        });
    }

    private static List<Frame> result(Frame req, boolean done) {
        return Arrays.asList(Frame.reply(req, done ? 0x00 : 0x08, new byte[0]));
    }

    private List<Frame> powerOn(Frame req, PosCard card) {
        selected = false;
        if (card == null) {
            return ok(req, new byte[1]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(hex(pos.emvKsn), 0, 10);
        out.write(atr.length);
        out.write(lv(atr), 0, atr.length + 1);
        return ok(req, out.toByteArray());
    }

    private List<Frame> exchange(Frame req, PosCard card) {
        if (card == null) {
            return ok(req, new byte[1]);
        }
        byte[] reply = chip(card, req.data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(reply.length);
        out.write(lv(reply), 0, reply.length + 1);
        return ok(req, out.toByteArray());
    }

    /** The card's chip answering one APDU. */
    private byte[] chip(PosCard card, byte[] apdu) {
        if (card instanceof TradeCard) {
            return ((TradeCard) card).chip(apdu);
        }
        int ins = apdu.length >= 4 ? apdu[1] & 0xFF : -1;
        byte[] body = apdu.length > 5 ? slice(apdu, 5, Math.min(apdu[4] & 0xFF, apdu.length - 5)) : new byte[0];
        if (ins == 0xA4) {
            selected = Arrays.equals(body, hex(AID));
            if (!selected) {
                return sw(new byte[0], 0x6A82);
            }
            ByteArrayOutputStream fci = new ByteArrayOutputStream();
            PosTerminalConfig.writeTlv(fci, "84", hex(AID));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PosTerminalConfig.writeTlv(out, "6F", fci.toByteArray());
            return sw(out.toByteArray(), 0x9000);
        }
        if (ins == 0xB2) {
            if (!selected || apdu[2] != 1 || apdu[3] != 0x0C) {
                return sw(new byte[0], selected ? 0x6A83 : 0x6985);
            }
            String track2 = card.pan + "D" + card.expiryDate + card.serviceCode;
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            PosTerminalConfig.writeTlv(record, "57", hex(track2.length() % 2 == 0 ? track2 : track2 + "F"));
            PosTerminalConfig.writeTlv(record, "5F20", ascii(card.cardholderName));
            PosTerminalConfig.writeTlv(record, "5F24", hex(card.expiryDate + "31"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PosTerminalConfig.writeTlv(out, "70", record.toByteArray());
            return sw(out.toByteArray(), 0x9000);
        }
        return ins == 0x84 ? sw(random(8), 0x9000) : sw(new byte[0], 0x6D00);
    }

    /** The PSAM answering one APDU, with the key of keyType. */
    private byte[] psam(int keyType, byte[] apdu) {
        if (apdu.length >= 4 && (apdu[0] & 0xFF) == 0x80 && (apdu[1] & 0xFF) == 0xFA) {
            String key = pos.keys.get(String.format("psam%02X", keyType));
            byte[] body = apdu.length > 5 ? slice(apdu, 5, apdu[4] & 0xFF) : new byte[0];
            if (key == null) {
                return sw(new byte[0], 0x6A88);
            }
            if (body.length % 8 != 0) {
                return sw(new byte[0], 0x6700);
            }
            if (apdu[2] == 0) {
                return sw(crypt(Cipher.ENCRYPT_MODE, hex(key), body), 0x9000);
            }
            if (apdu[2] == 5) {
                psamChain = cbcMac(hex(key), slice(body, 0, 8), slice(body, 8, body.length - 8));
            } else if (apdu[2] == 1 && psamChain != null) {
                psamChain = cbcMac(hex(key), psamChain, body);
            } else {
                return sw(new byte[0], 0x6985);
            }
            return sw(psamChain, 0x9000);
        }
        return apdu.length >= 4 && apdu[1] == (byte) 0x84 ? sw(random(8), 0x9000) : sw(new byte[0], 0x6D00);
    }

    static byte[] sw(byte[] data, int sw) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }
}
