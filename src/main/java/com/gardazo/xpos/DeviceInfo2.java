/*
 * Holds one record of terminal and test details, all strings except a single boolean. Values are
 * filled through protected setters and read through getters. toString renders every field as one
 * JSON-style object, and nothing validates or formats the values callers set.
 */
package com.gardazo.xpos;

public class DeviceInfo2 {

    private String date;
    private String brand;
    private String model;
    private String posId;
    private String sdkVersion;
    private String audioVersion;
    private String mcrResult;
    private String iccResult;
    private String posIdResult;
    private String communicationMode;
    /**
     * This is the only non-string field, and it stays false until setDlResult is called.
     */
    private boolean dlResult;
    private String tradingHours;


    protected String getDate() {
        return date;
    }

    protected void setDate(String date) {
        this.date = date;
    }

    protected String getPosId() {
        return posId;
    }

    protected void setPosId(String posId) {
        this.posId = posId;
    }

    protected String getSdkVersion() {
        return sdkVersion;
    }

    protected void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    protected String getAudioVersion() {
        return audioVersion;
    }

    protected void setAudioVersion(String audioVersion) {
        this.audioVersion = audioVersion;
    }

    protected String getBrand() {
        return brand;
    }

    protected void setBrand(String brand) {
        this.brand = brand;
    }

    protected String getModel() {
        return model;
    }

    protected void setModel(String model) {
        this.model = model;
    }

    protected String getMcrResult() {
        return mcrResult;
    }

    protected void setMcrResult(String mcrResult) {
        this.mcrResult = mcrResult;
    }

    protected String getIccResult() {
        return iccResult;
    }

    protected void setIccResult(String iccResult) {
        this.iccResult = iccResult;
    }

    protected String getPosIdResult() {
        return posIdResult;
    }

    protected void setPosIdResult(String posIdResult) {
        this.posIdResult = posIdResult;
    }

    protected String getCommunicationMode() {
        return communicationMode;
    }

    protected void setCommunicationMode(String communicationMode) {
        this.communicationMode = communicationMode;
    }

    protected boolean isDlResult() {
        return dlResult;
    }

    protected void setDlResult(boolean dlResult) {
        this.dlResult = dlResult;
    }

    protected String getTradingHours() {
        return tradingHours;
    }

    protected void setTradingHours(String tradingHours) {
        this.tradingHours = tradingHours;
    }

    @Override
    public String toString() {
        // Builds the text by plain concatenation, using fixed key names that differ from the field
        // names: posId becomes terminalNo, posIdResult becomes GetterminalNoResult and date
        // becomes mDate. Because of this, renaming a field does not change the output. Unset
        // fields print as the text null inside quotes, and dlResult prints as "true" or "false" in
        // quotes.
        return "{\"mDate\":\"" + date + "\","
                + "\"terminalNo\":\"" + posId + "\","
                + "\"sdkVersion\":\"" + sdkVersion + "\","
                + "\"audioVersion\":\"" + audioVersion + "\","
                + "\"brand\":\"" + brand + "\","
                + "\"model\":\"" + model + "\","
                + "\"MCRResult\":\"" + mcrResult + "\","
                + "\"ICCResutl\":\"" + iccResult + "\","
                + "\"GetterminalNoResult\":\"" + posIdResult + "\","
                + "\"communicationMode\":\"" + communicationMode + "\","
                + "\"DLResult\":\"" + dlResult + "\","
                + "\"tradingHours\":\"" + tradingHours + "\"}";
    }
}
