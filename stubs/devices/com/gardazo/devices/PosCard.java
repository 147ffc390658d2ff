package com.gardazo.devices;

/**
 * Stand-in for a card presented to the stand-in POS (not the product): what the card carries and
 * how it is presented. The device's commands read it; later parts add what their commands need.
 */
public class PosCard {
    public String pan;
    public String cardholderName;
    public String expiryDate;
    public String serviceCode;
    /** A chip card sitting in the slot (what the card-exist command sees). */
    public boolean inserted;

    public PosCard(String pan, String cardholderName, String expiryDate, String serviceCode) {
        this.pan = pan;
        this.cardholderName = cardholderName;
        this.expiryDate = expiryDate;
        this.serviceCode = serviceCode;
    }
}
