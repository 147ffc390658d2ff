package com.gardazo.devices;

/**
 * Stand-in for a payment card as the stand-in POS's trade commands see it (not the product): how it
 * is presented, its magnetic tracks (made from the PosCard fields), its chip's applications and
 * what the chip decides when asked for a cryptogram.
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
    /** The chip's cardholder verification asks for an online PIN. */
    public boolean pinRequired;
    public Decision decision = Decision.ONLINE;
    /** The chip refuses its second cryptogram even when the issuer approved. */
    public boolean declinesAfterApproval;
    /** Application transaction counter, counted up by each first cryptogram. */
    public int atc = 1;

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
}
