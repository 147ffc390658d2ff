/*
 * Answers SELECT, GET PROCESSING OPTIONS, READ RECORD and GENERATE AC from the card's fields, and
 * counts its cryptograms per selection. Unlike a real EMV card, which computes its application
 * cryptogram with keys derived from the issuer's keys, this stub makes 9F26 as an XOR-and-DES MAC
 * over the data sent, keyed from the PAN.
 */
package com.gardazo.devices;

import static com.gardazo.devices.PosCardReaders.sw;
import static com.gardazo.devices.StandInPos.ascii;
import static com.gardazo.devices.StandInPos.hex;
import static com.gardazo.devices.StandInPosTrade.bcd;
import static com.gardazo.devices.StandInPosTrade.concat;
import static com.gardazo.devices.StandInPosTrade.tlv;

import java.util.Arrays;

/**
 * Stand-in for a payment card as the stand-in POS's trade commands see it (not the product): how it
 * is presented, its magnetic tracks (made from the PosCard fields), its chip's applications and
 * what the chip decides when asked for a cryptogram. Its chip answers APDUs (chip()) from these
 * fields: SELECT by one of its AIDs (FCI: the AID and its label), GET PROCESSING OPTIONS (AIP,
 * AFL naming record 1 of SFI 1), READ RECORD 1 of SFI 1 (track 2 equivalent, PAN, expiry, name,
 * CVM list asking for an online PIN when pinRequired, CDOL1), GENERATE AC (9F27, 9F36, 9F26 made
 * from the data sent: the first one as the decision allows, the second a TC only when one is asked
 * for and the card does not decline after approval).
 */
public class TradeCard extends PosCard {

    public enum Entry { SWIPE, INSERT, TAP }

    /** The chip's answer to its first cryptogram request: go online, approve or decline offline. */
    public enum Decision { ONLINE, APPROVE, DECLINE }

    public final Entry entry;
    /** Swipes that read badly before one reads well. */
    public int badSwipes;
    /** The chip's application labels, in the card's order. */
    public String[] apps = {"CREDIT"};
    /** The AIDs of those applications. */
    public String[] aids = {PosCardReaders.AID};
    /** The chip's cardholder verification asks for an online PIN. */
    public boolean pinRequired;
    public Decision decision = Decision.ONLINE;
    /** The chip refuses its second cryptogram even when the issuer approved. */
    public boolean declinesAfterApproval;
    /** Application transaction counter, counted up by each first cryptogram. */
    public int atc = 1;

    private static final String CDOL1 = "9F02065F2A029A039C019F3704";
    private int selected = -1;
    private int cryptograms;

    public TradeCard(Entry entry, String pan, String cardholderName, String expiryDate, String serviceCode) {
        super(pan, cardholderName, expiryDate, serviceCode);
        this.entry = entry;
        inserted = entry == Entry.INSERT;
    }

    public String track1() {
        return "B" + pan + "^" + cardholderName + "^" + expiryDate + serviceCode + "000000";
    }

    public String track2() {
        return pan + "=" + expiryDate + serviceCode + "0000";
    }

    /** The chip's answer, data and status word, to one APDU. */
    public byte[] chip(byte[] apdu) {
        int ins = apdu.length >= 4 ? apdu[1] & 0xFF : -1;
        byte[] body = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
        if (ins == 0xA4) {
            selected = Arrays.asList(aids).indexOf(StandInPos.bytesToHex(body));
            cryptograms = 0;
            return selected < 0 ? sw(new byte[0], 0x6A82)
                    : sw(tlv("6F", concat(tlv("84", body), tlv("A5", tlv("50", ascii(apps[selected]))))), 0x9000);
        }
        if (selected < 0) {
            return sw(new byte[0], 0x6985);
        }
        if (ins == 0xA8) {
            return sw(tlv("77", concat(tlv("82", hex("1800")), tlv("94", hex("08010100")))), 0x9000);
        }
        if (ins == 0xB2) {
            return apdu[2] != 1 || apdu[3] != 0x0C ? sw(new byte[0], 0x6A83) : sw(tlv("70", concat(
                    tlv("57", bcd(pan + "D" + expiryDate + serviceCode)), tlv("5A", bcd(pan)),
                    tlv("5F24", hex(expiryDate + "31")), tlv("5F20", ascii(cardholderName)),
                    tlv("8E", hex("0000000000000000" + (pinRequired ? "4203" : "") + "1F03")), tlv("8C", hex(CDOL1)))),
                    0x9000);
        }
        return ins == 0xAE ? sw(tlv("77", cryptogram(apdu[2] & 0xC0, body)), 0x9000) : sw(new byte[0], 0x6D00);
    }

    /** A cryptogram of the type asked (40 TC, 80 ARQC, 00 AAC) or a lower one, over the data, counter and type. */
    private byte[] cryptogram(int asked, byte[] data) {
        int cid;
        if (cryptograms++ == 0) {
            atc++;
            cid = decision == Decision.DECLINE || asked == 0 ? 0x00
                    : decision == Decision.ONLINE || asked == 0x80 ? 0x80 : 0x40;
        } else {
            cid = asked == 0x40 && !declinesAfterApproval ? 0x40 : 0x00;
        }
        byte[] counter = {(byte) (atc >> 8), (byte) atc};
        byte[] ac = StandInPosTrade.mac(hex((pan + "0000000000000000").substring(0, 16)),
                concat(data, counter, new byte[]{(byte) cid}));
        return concat(tlv("9F27", new byte[]{(byte) cid}), tlv("9F36", counter), tlv("9F26", ac));
    }
}
