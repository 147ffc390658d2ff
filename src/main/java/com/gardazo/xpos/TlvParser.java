/*
 * Splits a hex string into BER-TLV items: readTag takes a one- or two-byte tag, readLength a
 * short- or long-form length, and then the value is cut out. Positions count hex characters, two
 * per byte. parseTlvList keeps order and repeats, while parseTlvMap keys items by tag text, so a
 * repeated tag keeps its last value.
 */
package com.gardazo.xpos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TlvParser {

    /**
     * Parse tlvs from hex.
     */
    public static List<TlvItem> parseTlvList(String hex) {
        List<TlvItem> tlvs = new ArrayList<>();
        
        int cursor = 0;
        // Stops only when the cursor lands exactly on the end; truncated input makes substring or
        // parseInt throw instead.
        while(cursor != hex.length()) {
            String tagHex = readTag(hex, cursor);
            cursor += tagHex.length();

            IntPair lengthPair = readLength(hex, cursor);
            int length = lengthPair.getStart();
            cursor = lengthPair.getEnd();

            String valueHex = hex.substring(cursor, cursor + length * 2);
            cursor += valueHex.length();
            TlvItem tlv = new TlvItem(tagHex, length, valueHex);
            tlvs.add(tlv);
        }
        return tlvs;
    }

    /**
     * Parse tlvs from hex, result will be saved as TlvItem map.
     */
    public static Map<String, TlvItem> parseTlvMap(String hex) {
        Map<String, TlvItem> tlvs = new HashMap<>();
        
        int cursor = 0;
        while(cursor != hex.length()) {
            String tagHex = readTag(hex, cursor);
            cursor += tagHex.length();

            IntPair lengthPair = readLength(hex, cursor);
            int length = lengthPair.getStart();
            cursor = lengthPair.getEnd();

            String valueHex = hex.substring(cursor, cursor + length * 2);
            cursor += valueHex.length();
            TlvItem tlv = new TlvItem(tagHex, length, valueHex);
            tlvs.put(tagHex, tlv);
        }
        return tlvs;
    }
    
    private static IntPair readLength(String hex, int cursor) {
        int value1 = Integer.parseInt(hex.substring(cursor, cursor + 2), 16);
        // With bit 7 clear the byte is the length, so 08 gives 8. With it set, the low 7 bits
        // count the length bytes that follow: 81 81 means one byte, 0x81 = 129, and the cursor
        // moves past both. The pair returns the length as start and the new cursor as end.
        int value1L = value1 >>> 7 & 1;
        if(value1L == 0) {
            String lengthHex = hex.substring(cursor, cursor + 2);
            cursor += 2;
            return new IntPair(Integer.parseInt(lengthHex, 16), cursor);
        } else {
            int lengthBlocks = value1 & 0x7F;
            cursor += 2;
            String lengthHex = hex.substring(cursor, cursor + lengthBlocks * 2);
            cursor += lengthBlocks * 2;
            return new IntPair(Integer.parseInt(lengthHex, 16), cursor);
        }
    }
    
    private static String readTag(String hex, int cursor) {
        int value1 = Integer.parseInt(hex.substring(cursor, cursor + 2), 16);
        // Low five bits all set mark a two-byte tag: 9F gives 0x1F, so 9F02 is read whole, while
        // 5A gives 0x1A and stays one byte.
        int bits = value1 & 0x1F;
        if(bits == 0x1F) {
            return hex.substring(cursor, cursor + 4);
        } else {
            return hex.substring(cursor, cursor + 2);
        }
    }
}
