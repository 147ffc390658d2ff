/*
 * Holds one tag-length-value entry in three public final fields that are fixed at construction.
 */
package com.gardazo.xpos;

/**
 * One tag-length-value item read by TlvParser; tag and value are hex, length counts value bytes.
 */
public class TlvItem {
    public final String tag;
    public final int length;
    public final String value;

    /**
     * Arguments are stored unchecked, so length need not agree with the value given.
     */
    public TlvItem(String tag, int length, String value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }
}
