/*
 * Stand-in (not the product's own code): the POS's card side: trades, EMV run on the device, card
 * read, card number, PIN entry and PIN key, from the card presented and the keypad.
 */
package com.gardazo.devices;

import static com.gardazo.devices.StandInPos.ascii;
import static com.gardazo.devices.StandInPos.hex;
import static com.gardazo.devices.StandInPos.lv;
import static com.gardazo.devices.StandInPos.ok;

import com.gardazo.devices.StandInPos.Frame;
import com.gardazo.xpos.CipherUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the POS's card-taking side (not the product), registered on a StandInPos: the trade
 * (16/20, and 10/10 by mode), the MCR-only trade (10/30), amount entry and confirmation on the
 * keypad (16/F0, 17/30), the EMV transaction the device runs with the chip (16/30 start, 16/31
 * application, 16/32 PIN, 16/40 the issuer's answer), the card-read transaction (16/B0), the card
 * number (10/40), PIN entry (10/70, 10/71; 10/72 for the host's kernel: the PIN's length, EE on
 * Cancel) and the PIN key's TDES (11/20). Each answer follows
 * from the card presented (a TradeCard in the device's card; a trade waits up to its timeout for
 * one its mode takes), what is entered on the keypad and the commands received. Tracks, PIN blocks
 * (ISO format 0) and data go out encrypted with the device's keys "track", "pin", "mac" (a default
 * key where keys holds none); MAC-checked results carry the link's MAC made with the key "tck"
 * (zeros where none), the 8-byte blocks XORed and DES-encrypted.
 */
public class StandInPosTrade {

    /** Card result formats (byte 1 of a card result, and the EMV result's packet type). */
    public static final int CLEAR_TRACKS = 38, CHECK_CARD = 32;

    private static final String DEFAULT_KEY = "0123456789ABCDEFFEDCBA9876543210";
    private static final byte[] NONE = new byte[0];

    private final StandInPos pos;
    /** What the cardholder types on the keypad and confirms with OK; null presses Cancel. */
    public volatile String keypad;
    /** Layout of card results: CLEAR_TRACKS, CHECK_CARD, 17/23/1 MAC-checked, another one encrypted tracks. */
    public volatile int format = CLEAR_TRACKS;
    /** Who runs EMV with a chip: 0 the device, 4 or 5 the host's kernel (told with ICC). */
    public volatile int kernel = 0;

    // the transaction in progress, from the commands received
    private TradeCard card;
    private int flow;
    private byte[] random = NONE;
    private String amount = "0";
    private String currency = "0156";
    private byte type;
    private byte[] date = new byte[3];
    private int app;
    private byte[] tvr = new byte[5];
    private byte[] pinData;
    private String cardRead;

    public StandInPosTrade(StandInPos pos) {
        this.pos = pos;
        pos.on(0x16, 0x20, (d, req) -> trade(req));
        pos.on(0x10, 0x10, (d, req) -> tradeWithMode(req));
        pos.on(0x10, 0x30, (d, req) -> mcrOnly(req));
        pos.on(0x16, 0xF0, (d, req) -> keypad == null ? refuse(req) : ok(req, ascii(keypad)));
        pos.on(0x17, 0x30, (d, req) -> keypad == null ? refuse(req) : ok(req, new byte[]{0x0E}));
        pos.on(0x16, 0x30, (d, req) -> emvStart(req));
        pos.on(0x16, 0x31, (d, req) -> selectApp(req));
        pos.on(0x16, 0x32, (d, req) -> emvPin(req));
        pos.on(0x16, 0x40, (d, req) -> issuerAnswer(req));
        pos.on(0x16, 0xB0, (d, req) -> cardRead(req));
        pos.on(0x10, 0x40, (d, req) -> pos.card == null ? refuse(req) : ok(req, ascii(pos.card.pan)));
        pos.on(0x10, 0x70, (d, req) -> keypad == null ? refuse(req) : Arrays.asList(
                new Frame(0x24, 'A', req.sub, 0, NONE),
                Frame.reply(req, 0, concat(new byte[]{(byte) keypad.length()}, lv(hex(pos.pinKsn), pinBlock())))));
        pos.on(0x10, 0x71, (d, req) -> {
            if (keypad == null) {
                return refuse(req);
            }
            byte[] body = lv(hex(pos.pinKsn), pinBlock());
            return ok(req, concat(new byte[]{0, 0, (byte) (body.length >> 8), (byte) body.length}, body));
        });
        pos.on(0x10, 0x72, (d, req) -> ok(req, new byte[]{(byte) (keypad == null ? 0xEE : keypad.length())}));
        pos.on(0x11, 0x20, (d, req) -> ok(req, encrypt("pin", req.data)));
    }

    private static List<Frame> refuse(Frame req) {
        return Arrays.asList(Frame.reply(req, 0x08, NONE));
    }

    // ---- trades ----

    /** 16/20: amount, swiper type, icon, flow, time, random, extra, key index, two flags[, type, currency, display, MAC]. */
    private List<Frame> trade(Frame req) {
        Fields f = new Fields(req.data);
        amount = new String(f.lv(), StandardCharsets.US_ASCII);
        int swiper = f.u8();
        f.lv();
        flow = f.u8();
        date = Arrays.copyOfRange(f.lv(), 1, 4);
        random = f.lv();
        f.lv();
        f.take(3);
        if (f.more()) {
            type = (byte) f.u8();
            currency = StandInPos.bytesToHex(f.take(2));
        }
        return present(req, swiper);
    }

    /** 10/10: mode, random, amount, extra, MAC; any card is taken. */
    private List<Frame> tradeWithMode(Frame req) {
        Fields f = new Fields(req.data);
        f.u8();
        random = f.lv();
        amount = new String(f.lv(), StandardCharsets.US_ASCII);
        flow = 0;
        return present(req, 5);
    }

    private List<Frame> present(Frame req, int swiper) {
        TradeCard c = waitForCard(req.result, swiper);
        card = c;
        List<Frame> out = new ArrayList<Frame>();
        if (c == null) {
            out.add(Frame.reply(req, 0, clearLayout(0, 3, null)));
        } else if (c.entry == TradeCard.Entry.INSERT) {
            out.add(Frame.reply(req, 0, new byte[]{1, (byte) kernel}));
        } else if (c.entry == TradeCard.Entry.SWIPE) {
            for (; c.badSwipes > 0; c.badSwipes--) {
                out.add(Frame.reply(req, 0, clearLayout(0, 2, null)));
            }
            out.add(Frame.reply(req, 0, cardResult(0, c)));
        } else {
            out.add(Frame.reply(req, 0, cardResult(3 + c.decision.ordinal(), c)));
        }
        return out;
    }

    /** 10/30: the tracks as read (one bit a track in byte 0); a bad or missing swipe is refused. */
    private List<Frame> mcrOnly(Frame req) {
        TradeCard c = waitForCard(req.result, 2);
        if (c == null || c.badSwipes > 0) {
            if (c != null) {
                c.badSwipes--;
            }
            return refuse(req);
        }
        return ok(req, concat(new byte[]{3}, lv(ascii(c.track1()), ascii(c.track2()), NONE)));
    }

    private TradeCard waitForCard(int seconds, int swiper) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            PosCard c = pos.card;
            if (c instanceof TradeCard && takes(swiper, ((TradeCard) c).entry)) {
                return (TradeCard) c;
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    /** Swiper types: 1 insert, 2 swipe, 3 and 4 both, 5 and 6 swipe, tap or insert, 7 tap. */
    private static boolean takes(int swiper, TradeCard.Entry entry) {
        switch (entry) {
            case SWIPE:
                return swiper != 1 && swiper != 7;
            case INSERT:
                return swiper != 2 && swiper != 7;
            default:
                return swiper >= 5;
        }
    }

    private byte[] cardResult(int kind, TradeCard c) {
        if (format == 17 || format == 23 || format == 1) {
            return macLayout(kind, c);
        }
        return format == CHECK_CARD ? checkLayout(kind, c) : clearLayout(kind, format, c);
    }

    /** kind, code, the three tracks, format id, masked PAN, expiry, service code, name, PIN block, KSNs, randoms, PSAM, track lengths, PAN, POS id. */
    private byte[] clearLayout(int kind, int code, TradeCard c) {
        boolean clear = format == CLEAR_TRACKS;
        String t1 = c == null ? "" : c.track1();
        String t2 = c == null ? "" : c.track2();
        byte[] track1 = clear ? ascii(t1) : encrypt("track", ascii(t1));
        byte[] track2 = clear ? bcd(t2) : encrypt("track", bcd(t2));
        byte[] pan = c == null || clear ? NONE : encrypt("track", bcd(c.pan));
        return concat(new byte[]{(byte) kind, (byte) code},
                lv(track1, track2, NONE, ascii(c == null ? "" : String.valueOf(format)),
                        ascii(c == null ? "" : masked(c.pan)), ascii(c == null ? "" : c.expiryDate),
                        ascii(c == null ? "" : c.serviceCode), ascii(c == null ? "" : c.cardholderName),
                        pinBlockFor(c), hex(pos.trackKsn), hex(pos.pinKsn), random, NONE, ascii(pos.psamNo)),
                new byte[]{(byte) t1.length(), (byte) t2.length(), 0}, lv(pan, hex(pos.posId)));
    }

    /** kind, format, track block, PIN block (12), PSAM id, POS id, MAC of the block, five texts, the link MAC. */
    private byte[] macLayout(int kind, TradeCard c) {
        byte[] block = encrypt("track", bcd(c.track2()));
        byte[] body = concat(new byte[]{(byte) kind, (byte) format}, lv(block), Arrays.copyOf(pinBlockFor(c), 12),
                hex(pos.psamId), hex(pos.posId), mac(hex(key("mac")), block), texts(c));
        return concat(body, mac(tck(), body));
    }

    /** kind, 32, block length + 4, track block, random (4), POS id, PSAM id, MAC of the block, PIN block, five texts, track lengths. */
    private byte[] checkLayout(int kind, TradeCard c) {
        byte[] block = encrypt("track", bcd(c.track2()));
        return concat(new byte[]{(byte) kind, CHECK_CARD, (byte) (block.length + 4)}, block, Arrays.copyOf(random, 4),
                hex(pos.posId), hex(pos.psamId), mac(hex(key("mac")), block), lv(pinBlockFor(c)), texts(c),
                new byte[]{(byte) c.track1().length(), (byte) c.track2().length(), 0});
    }

    private byte[] texts(TradeCard c) {
        return lv(ascii(String.valueOf(format)), ascii(masked(c.pan)), ascii(c.expiryDate), ascii(c.serviceCode),
                ascii(c.cardholderName));
    }

    private static String masked(String pan) {
        StringBuilder sb = new StringBuilder(pan.substring(0, 6));
        for (int i = 10; i < pan.length(); i++) {
            sb.append('*');
        }
        return sb.append(pan.substring(pan.length() - 4)).toString();
    }

    /** The PIN typed after the card, unless the trade checks the card only. */
    private byte[] pinBlockFor(TradeCard c) {
        return c == null || flow == 1 || keypad == null ? NONE : pinBlock(keypad, c.pan);
    }

    private byte[] pinBlock() {
        return pinBlock(keypad, pos.card == null ? "" : pos.card.pan);
    }

    // ---- EMV run by the device ----

    /** 16/30: option, type, time (7) FF, amount (4, F-padded), 0000, currency; one byte only: the kernel asks the data mode. */
    private List<Frame> emvStart(Frame req) {
        byte[] d = req.data;
        if (d.length == 1) {
            return ok(req, hex("0008"));
        }
        if (!(pos.card instanceof TradeCard) || !pos.card.inserted) {
            return ok(req, NONE);
        }
        card = (TradeCard) pos.card;
        cardRead = null;
        type = d[1];
        date = Arrays.copyOfRange(d, 3, 6);
        amount = StandInPos.bytesToHex(Arrays.copyOfRange(d, 10, 14)).replace("F", "");
        currency = StandInPos.bytesToHex(Arrays.copyOfRange(d, 16, 18));
        startSession();
        return card.apps.length > 1 ? appList(req) : afterApp(req);
    }

    private void startSession() {
        app = 0;
        tvr = new byte[5];
        pinData = null;
    }

    private List<Frame> appList(Frame req) {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.write(card.apps.length);
        for (int i = 0; i < card.apps.length; i++) {
            list.writeBytes(new byte[]{0, (byte) (i + 1)});
            list.writeBytes(lv(ascii(card.apps[i])));
        }
        return Arrays.asList(new Frame(0x24, 2, req.sub, 0, list.toByteArray()));
    }

    /** 16/31: the index of the chosen application. */
    private List<Frame> selectApp(Frame req) {
        int index = req.data.length == 0 ? -1 : req.data[0] & 0xFF;
        if (card == null || index < 0 || index >= card.apps.length) {
            return ok(req, NONE);
        }
        app = index;
        return cardRead != null ? ok(req, cardReadData()) : afterApp(req);
    }

    /** The card number first when the trade checks the card (code 67), then the PIN request (code 10) or the card's decision. */
    private List<Frame> afterApp(Frame req) {
        List<Frame> out = new ArrayList<Frame>();
        if (flow == 1) {
            out.add(new Frame(0x24, 67, req.sub, 0, ascii(card.pan)));
        }
        out.add(card.pinRequired && flow != 1 ? new Frame(0x24, 10, req.sub, 0, NONE) : firstAc(req, card.decision));
        return out;
    }

    /** 16/32: mode (01 entered, FF bypassed, 00 cancelled), length, PIN; the result follows a wait ('A'). */
    private List<Frame> emvPin(Frame req) {
        int mode = req.data[0] & 0xFF;
        TradeCard.Decision decision = card.decision;
        if (mode == 0x01) {
            pinData = pinBlock(new String(req.data, 2, req.data[1] & 0xFF, StandardCharsets.US_ASCII), card.pan);
        } else if (mode == 0xFF) {
            tvr[2] |= 0x08;
        } else {
            tvr[2] |= (byte) 0x80;
            decision = TradeCard.Decision.DECLINE;
        }
        return Arrays.asList(new Frame(0x24, 'A', req.sub, 0, NONE), firstAc(req, decision));
    }

    private Frame firstAc(Frame req, TradeCard.Decision decision) {
        card.atc++;
        switch (decision) {
            case ONLINE:
                return emvResult(req, 0x03, 0x00, 0x80, NONE, NONE);
            case APPROVE:
                return emvResult(req, 0x01, 0x03, 0x40, NONE, NONE);
            default:
                return emvResult(req, 0x02, 0x05, 0x00, NONE, NONE);
        }
    }

    /** 16/40: the issuer's TLV; 8A "00" approves, 71/72 scripts are run and reported in DF31. */
    private List<Frame> issuerAnswer(Frame req) {
        byte[] arc = NONE;
        ByteArrayOutputStream scripts = new ByteArrayOutputStream();
        for (Object[] item : tlvItems(req.data)) {
            if (item[0].equals("8A")) {
                arc = (byte[]) item[1];
            } else if (item[0].equals("71") || item[0].equals("72")) {
                byte[] id = new byte[4];
                for (Object[] inner : tlvItems((byte[]) item[1])) {
                    if (inner[0].equals("9F18")) {
                        id = (byte[]) inner[1];
                    }
                }
                scripts.write(0x20);
                scripts.writeBytes(id);
            }
        }
        byte[] host = tlv("8A", arc);
        if (!Arrays.equals(arc, ascii("00"))) {
            return Arrays.asList(emvResult(req, 0x02, 0x06, 0x00, scripts.toByteArray(), host));
        }
        return Arrays.asList(card.declinesAfterApproval
                ? emvResult(req, 0x01, 0x07, 0x00, scripts.toByteArray(), host)
                : emvResult(req, 0x01, 0x04, 0x40, scripts.toByteArray(), host));
    }

    /** 0, packet type, result (01 approved, 02 declined, 03 online), pack type, script results, force accept, ICC data. */
    private Frame emvResult(Frame req, int result, int packType, int cid, byte[] scripts, byte[] host) {
        byte[] icc = concat(scripts.length == 0 ? NONE : tlv("DF31", scripts), iccData(cid), host);
        return Frame.reply(req, 0, concat(new byte[]{0, (byte) format, (byte) result, (byte) packType},
                lv(scripts, NONE), new byte[]{(byte) (icc.length >> 8), (byte) icc.length}, icc));
    }

    private byte[] iccData(int cid) {
        byte[] amt = hex(("000000000000" + amount).substring(amount.length()));
        byte[] cur = hex(currency);
        byte[] atc = {(byte) (card.atc >> 8), (byte) card.atc};
        // The cryptogram in 9F26 is made by this stub itself, as an XOR-and-DES MAC keyed from the
        // PAN's first 16 digits. With a real EMV chip card, the terminal cannot compute this
        // value. It receives the application cryptogram from the card's GENERATE AC, which the
        // card computes with keys derived from the issuer's keys.
        byte[] ac = mac(hex((card.pan + "0000000000000000").substring(0, 16)),
                concat(amt, cur, date, new byte[]{type}, atc, new byte[]{(byte) cid}));
        return concat(tlv("5A", bcd(card.pan)), tlv("5F24", hex(card.expiryDate + "31")),
                tlv("50", ascii(card.apps[app])), tlv("9F02", amt), tlv("5F2A", cur), tlv("9A", date),
                tlv("9C", new byte[]{type}), tlv("95", tvr), tlv("9F36", atc), tlv("9F27", new byte[]{(byte) cid}),
                tlv("9F26", ac), pinData == null ? NONE : tlv("99", pinData));
    }

    /** 16/B0: function (01 card number, 02 service code and track, else the chip's data), 05, length, time, random. */
    private List<Frame> cardRead(Frame req) {
        if (!(pos.card instanceof TradeCard) || !pos.card.inserted) {
            return Arrays.asList(Frame.reply(req, 0x08, new byte[1]));
        }
        card = (TradeCard) pos.card;
        cardRead = StandInPos.bytesToHex(Arrays.copyOf(req.data, 1));
        type = req.data[1];
        date = Arrays.copyOfRange(req.data, 4, 7);
        amount = "0";
        startSession();
        return card.apps.length > 1 ? appList(req) : ok(req, cardReadData());
    }

    private byte[] cardReadData() {
        if (cardRead.equals("01")) {
            return ascii(card.pan);
        } else if (cardRead.equals("02")) {
            return lv(ascii(card.serviceCode), encrypt("track", bcd(card.track2())));
        }
        return iccData(0x00);
    }

    // ---- data ----

    private String key(String name) {
        String key = pos.keys.get(name);
        return key != null ? key : DEFAULT_KEY;
    }

    private byte[] encrypt(String keyName, byte[] data) {
        return cipher(hex(key(keyName)), data);
    }

    /** The link MAC's key: "tck", a 16-byte one folded to 8 by XOR of its halves. */
    private byte[] tck() {
        String name = pos.keys.get("tck");
        byte[] key = hex(name != null ? name : "0000000000000000");
        if (key.length == 16) {
            for (int i = 0; i < 8; i++) {
                key[i] ^= key[i + 8];
            }
        }
        return Arrays.copyOf(key, 8);
    }

    /** ISO 9564 format 0: PIN field XOR the PAN's 12 rightmost digits before the check digit, encrypted with "pin". */
    private byte[] pinBlock(String pin, String pan) {
        byte[] block = hex(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        String digits = "000000000000" + pan.substring(0, Math.max(0, pan.length() - 1));
        byte[] account = hex("0000" + digits.substring(digits.length() - 12));
        for (int i = 0; i < 8; i++) {
            block[i] ^= account[i];
        }
        return encrypt("pin", block);
    }

    /** DES (8-byte key) or TDES (16/24) in ECB, the data zero-padded to 8-byte blocks. */
    static byte[] cipher(byte[] key, byte[] data) {
        return CipherUtil.encrypt(key, Arrays.copyOf(data, (data.length + 7) / 8 * 8));
    }

    /** The 8-byte blocks of data XORed together, then encrypted. */
    static byte[] mac(byte[] key, byte[] data) {
        byte[] sum = new byte[8];
        for (int i = 0; i < data.length; i++) {
            sum[i % 8] ^= data[i];
        }
        return cipher(key, sum);
    }

    /** Digits packed two a byte, '=' as D and an odd one padded with F. */
    static byte[] bcd(String digits) {
        String s = digits.replace('=', 'D');
        return hex(s.length() % 2 == 0 ? s : s + "F");
    }

    static byte[] tlv(String tag, byte[] value) {
        byte[] length = value.length < 0x80 ? new byte[]{(byte) value.length} : new byte[]{(byte) 0x81, (byte) value.length};
        return concat(hex(tag), length, value);
    }

    /** The top-level items of BER-TLV data: tag (hex) and value. */
    static List<Object[]> tlvItems(byte[] d) {
        List<Object[]> items = new ArrayList<Object[]>();
        int i = 0;
        while (i < d.length) {
            int start = i;
            if ((d[i++] & 0x1F) == 0x1F) {
                while ((d[i++] & 0x80) != 0) {
                    // a further tag byte follows
                }
            }
            String tag = StandInPos.bytesToHex(Arrays.copyOfRange(d, start, i));
            int len = d[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                for (len = 0; n > 0; n--) {
                    len = (len << 8) | (d[i++] & 0xFF);
                }
            }
            items.add(new Object[]{tag, Arrays.copyOfRange(d, i, i + len)});
            i += len;
        }
        return items;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** Reads a command's fields in order. */
    private static class Fields {
        private final byte[] data;
        private int index;

        Fields(byte[] data) {
            this.data = data;
        }

        int u8() {
            return data[index++] & 0xFF;
        }

        byte[] take(int count) {
            index += count;
            return Arrays.copyOfRange(data, index - count, index);
        }

        byte[] lv() {
            return take(u8());
        }

        boolean more() {
            return index < data.length;
        }
    }
}
