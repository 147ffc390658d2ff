/*
 * Stand-in (not the product's own code): the stand-in POS's configuration: EMV applications, CA
 * keys and terminal data, parameter segments, terminal parameters, what the operator keyed.
 */
package com.gardazo.devices;

import static com.gardazo.devices.StandInPos.ascii;
import static com.gardazo.devices.StandInPos.bytesToHex;
import static com.gardazo.devices.StandInPos.hex;
import static com.gardazo.devices.StandInPos.ok;

import com.gardazo.devices.StandInPos.Frame;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the stand-in POS's configuration store (not the product): what its EMV kernel and
 * terminal are set to, and what the operator keyed on its keypad.
 * <ul>
 * <li>17/A0 EMV applications and terminal data, 17/A1 CA public keys: op(1) then data; 01 clear,
 * 02 add (TLV holding 9F06, and 9F22 for a key), 03 delete (the same TLV), 04 list (9F06 [9F22] of
 * each), 05 set terminal tags (TLV; applications only), 06 read terminal tags (a tag list).</li>
 * <li>16/90 opens a parameter segment (mode 00 read / 01 write, segment 00 EMV applications, 01
 * CA keys, 02 custom 1, 03 custom 2, size(4)) and answers the segment's size(4); 16/A0 writes
 * offset(4) length(2) data into it, 16/A1 reads offset(4) length(2); 16/91 (mode, segment) ends
 * the access, a write is kept only then.</li>
 * <li>21/00 and 21/40 set terminal parameters (TLV), 22/00 the parameter mode; 10/C0 reads one
 * parameter: tag(2) length(1) value.</li>
 * <li>11/50 what the operator keyed: length(2) mode(1), then the amount (ASCII) and the POS id,
 * each behind its length.</li>
 * </ul>
 */
public class PosTerminalConfig {

    /** EMV applications by AID, CA public keys by RID and index: each as it was added (TLV). */
    public final Map<String, byte[]> apps = new LinkedHashMap<>(), caKeys = new LinkedHashMap<>();
    /** The terminal's EMV data by tag (9F1B floor limit ...). */
    public final Map<String, byte[]> terminalTags = new HashMap<>();
    /** Terminal parameters by tag (9F1C terminal id, 9F16 merchant id ...), and the parameter mode. */
    public final Map<String, byte[]> params = new HashMap<>();
    public volatile int paramsMode;
    /** Parameter segments by number. */
    public final Map<Integer, byte[]> segments = new HashMap<>();
    /** What the operator keyed on the POS: the mode and the amount. */
    public volatile int keyedMode = 1;
    public volatile String keyedAmount = "";

    private int open;
    private byte[] writing;

    public PosTerminalConfig(StandInPos pos) {
        terminalTags.put("9F1B", hex("00002710"));
        pos.on(0x17, 0xA0, (d, req) -> emvList(req, apps, "9F06"));
        pos.on(0x17, 0xA1, (d, req) -> emvList(req, caKeys, "9F06", "9F22"));
        pos.on(0x16, 0x90, (d, req) -> {
            open = req.data[1];
            byte[] segment = segments.getOrDefault(open, new byte[0]);
            writing = req.data[0] == 1 ? segment.clone() : null;
            return ok(req, new byte[]{0, 0, (byte) (segment.length >> 8), (byte) segment.length});
        });
        pos.on(0x16, 0xA0, (d, req) -> {
            int offset = number(req.data, 0, 4), length = number(req.data, 4, 2);
            if (writing == null) {
                return result(req, false);
            }
            writing = Arrays.copyOf(writing, Math.max(writing.length, offset + length));
            System.arraycopy(req.data, 6, writing, offset, length);
            return ok(req, new byte[0]);
        });
        pos.on(0x16, 0xA1, (d, req) -> {
            byte[] segment = segments.getOrDefault(open, new byte[0]);
            int offset = Math.min(number(req.data, 0, 4), segment.length);
            return ok(req, Arrays.copyOfRange(segment, offset, Math.min(segment.length, offset + number(req.data, 4, 2))));
        });
        pos.on(0x16, 0x91, (d, req) -> {
            if (req.data[0] == 1 && writing != null) {
                segments.put((int) req.data[1], writing);
            }
            writing = null;
            return ok(req, new byte[0]);
        });
        pos.on(0x21, 0x00, (d, req) -> result(req, setParams(req.data)));
        pos.on(0x21, 0x40, (d, req) -> result(req, setParams(req.data)));
        pos.on(0x22, 0x00, (d, req) -> {
            if (req.data.length == 0) {
                return result(req, false);
            }
            paramsMode = req.data[0];
            return ok(req, new byte[0]);
        });
        pos.on(0x10, 0xC0, (d, req) -> {
            byte[] value = params.get(bytesToHex(req.data));
            if (req.data.length != 2 || value == null) {
                return result(req, false);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(req.data, 0, 2);
            out.write(value.length);
            out.write(value, 0, value.length);
            return ok(req, out.toByteArray());
        });
        pos.on(0x11, 0x50, (d, req) -> {
            byte[] amount = ascii(keyedAmount), posId = hex(pos.posId);
            int length = 3 + amount.length + posId.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(length >> 8);
            out.write(length);
            out.write(keyedMode);
            out.write(StandInPos.lv(amount, posId), 0, length - 1);
            return ok(req, out.toByteArray());
        });
    }

    private List<Frame> emvList(Frame req, Map<String, byte[]> list, String... keyTags) {
        int op = req.data.length > 0 ? req.data[0] : 0;
        byte[] body = Arrays.copyOfRange(req.data, Math.min(1, req.data.length), req.data.length);
        Map<String, byte[]> items = tlv(body);
        String key = null;
        if (items != null && items.keySet().containsAll(Arrays.asList(keyTags))) {
            key = "";
            for (String tag : keyTags) {
                key += bytesToHex(items.get(tag));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean done = true;
        if (op == 1) {
            list.clear();
        } else if (op == 2 && key != null) {
            list.put(key, body);
        } else if (op == 3 && key != null) {
            done = list.remove(key) != null;
        } else if (op == 4) {
            for (byte[] entry : list.values()) {
                Map<String, byte[]> entryItems = tlv(entry);
                for (String tag : keyTags) {
                    writeTlv(out, tag, entryItems.get(tag));
                }
            }
        } else if (op == 5 && list == apps && items != null && !items.isEmpty()) {
            terminalTags.putAll(items);
        } else if (op == 6 && list == apps) {
            for (int i = 0; i < body.length; ) {
                int end = tagEnd(body, i);
                String tag = bytesToHex(Arrays.copyOfRange(body, i, end));
                if (terminalTags.containsKey(tag)) {
                    writeTlv(out, tag, terminalTags.get(tag));
                }
                i = end;
            }
        } else {
            done = false;
        }
        return Arrays.asList(Frame.reply(req, done ? 0x00 : 0x08, out.toByteArray()));
    }

    private boolean setParams(byte[] data) {
        Map<String, byte[]> items = tlv(data);
        if (items == null || items.isEmpty()) {
            return false;
        }
        params.putAll(items);
        return true;
    }

    private static List<Frame> result(Frame req, boolean done) {
        return Arrays.asList(Frame.reply(req, done ? 0x00 : 0x08, new byte[0]));
    }

    private static int number(byte[] data, int offset, int length) {
        int n = 0;
        for (int i = offset; i < offset + length; i++) {
            n = (n << 8) | (data[i] & 0xFF);
        }
        return n;
    }

    /** BER-TLV items by tag (hex), or null when data is not whole TLV; 00 bytes between items are padding. */
    static Map<String, byte[]> tlv(byte[] data) {
        Map<String, byte[]> items = new LinkedHashMap<>();
        try {
            for (int i = 0; i < data.length; ) {
                if (data[i] == 0) {
                    i++; // padding between items
                    continue;
                }
                int end = tagEnd(data, i);
                String tag = bytesToHex(Arrays.copyOfRange(data, i, end));
                int length = data[end++] & 0xFF;
                if (length == 0x81) {
                    length = data[end++] & 0xFF;
                }
                if (end + length > data.length) {
                    return null;
                }
                items.put(tag, Arrays.copyOfRange(data, end, end + length));
                i = end + length;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return items;
    }

    private static int tagEnd(byte[] data, int i) {
        if ((data[i++] & 0x1F) == 0x1F) {
            while ((data[i++] & 0x80) != 0) {
                // more tag bytes follow
            }
        }
        return i;
    }

    static void writeTlv(ByteArrayOutputStream out, String tag, byte[] value) {
        out.write(hex(tag), 0, tag.length() / 2);
        if (value.length > 127) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
    }
}
