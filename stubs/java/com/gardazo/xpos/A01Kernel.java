/*
 * Stand-in for A01Kernel, the native library of the audio modem and the host EMV kernel. It keeps
 * the kernel's shared state (status word, exchange buffer, session settings, tags) that the Java
 * side reads and writes. Its kernel is a plain one, no certified EMV kernel: java_startEmvApp walks
 * the transaction through the status word and the exchange buffer as EmvTransactionHandler serves
 * them (it sets the buffer and the status, waits for status 13, reads the answer): power on (1),
 * SELECT of each AID the terminal holds through transmit (3), the application list (5) when the
 * card answers to several, SELECT of the chosen one, GET PROCESSING OPTIONS and READ RECORD of the
 * records its AFL names, the card number (6) from the card's PAN, PIN (4) when the card's CVM list
 * asks for an online PIN, GENERATE AC with the card's CDOL1; an ARQC goes online (8) and the
 * issuer's 8A "00" asks the card for a TC in the second GENERATE AC, the outcome goes out as the
 * online result (9); a card that decides at once has its outcome saved (7). No application gives
 * no-data result 68, a failed final SELECT 69, a cancelled choice or PIN 40; a card that stops
 * answering the ICC exception (10). Power off (2) comes just before the outcome, the last request.
 * Tags hold only what the card answered and the amount, currency, time and type the handler set.
 * Its modem is a plain one of its own:
 * each byte goes out as 16-bit PCM, a start bit (low), eight data bits (low bit first) and a stop
 * bit (high), SAMPLES_PER_BIT samples a bit; a packet's status (3 data, 4 settings) shows once its
 * sound has been handed to the player. What the line brings in is decoded as it comes and handed
 * out by java_mobile_get_string once receiving is on.
 */
package com.gardazo.xpos;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class A01Kernel {
    private static A01Kernel instance;

    private volatile int emvStatus = 0;
    private byte[] tempBuf = new byte[0];
    private int tempBufLen = 0;
    private final Map<String, byte[]> tags = new ConcurrentHashMap<String, byte[]>();

    public static synchronized A01Kernel getInstance() {
        if (instance == null) {
            instance = new A01Kernel();
        }
        return instance;
    }

    public int java_get_jni_version() {
        return 1;
    }

    public int java_initializeEMVFile() {
        return 0;
    }

    public int java_initializeEMVOper() {
        return 0;
    }

    public void java_initEMVSession() {
        tags.clear();
    }

    public void java_a01kernel_init() {
    }

    public void java_a01kernel_release() {
    }

    public int java_startEmvApp(int transType) {
        tags.put("9C", new byte[]{(byte) transType});
        byte[] unpredictable = new byte[4];
        new SecureRandom().nextBytes(unpredictable);
        tags.put("9F37", unpredictable);
        return runEmv();
    }

    public int java_get_emv_status() {
        return emvStatus;
    }

    public void java_set_emv_status(int status) {
        emvStatus = status;
    }

    public synchronized byte[] java_get_jni_temp_buf() {
        return tempBuf;
    }

    public synchronized int java_get_jni_temp_buf_len() {
        return tempBufLen;
    }

    public synchronized void java_set_jni_temp_buf(byte[] buf, int len) {
        tempBuf = buf;
        tempBufLen = len;
    }

    public void java_set_data_encryption_mode(byte[] mode, int len) {
        tags.put("DF01", copy(mode, len));
    }

    public void java_set_start_with_force_online(int force) {
        tags.put("DF02", new byte[]{(byte) force});
    }

    /** yyyyMMddHHmmss as 7 BCD bytes: 9A the date (YYMMDD), 9F21 the time. */
    public void java_set_trans_datatime(byte[] time, int len) {
        tags.put("9A", Arrays.copyOfRange(time, 1, 4));
        tags.put("9F21", Arrays.copyOfRange(time, 4, 7));
    }

    /** The amount's digits, F-padded on the left, as 9F02 (n12). */
    public void java_set_amount(byte[] amount, int len) {
        String digits = PosUtils.bytesToHex(copy(amount, len)).replace("F", "");
        tags.put("9F02", PosUtils.hexToBytes(("000000000000" + digits).substring(digits.length())));
    }

    public void java_set_trans_currency_code(byte[] code, int len) {
        tags.put("5F2A", copy(code, len));
    }

    public void java_set_emv_app(int index) {
        tags.put("DF03", new byte[]{(byte) index});
    }

    public void java_set_emv_pin(byte[] pin, int len) {
        tags.put("99", copy(pin, len));
    }

    public byte[] java_get_tag(byte[] tag) {
        byte[] value = tags.get(PosUtils.bytesToHex(tag));
        return value == null ? new byte[0] : value;
    }

    public byte[] java_get_icc_card_no(int timeout, int funType) {
        byte[] pan = tags.get("5A");
        return pan == null ? new byte[0] : pan;
    }

    /** The tags listed (tag after tag) that the kernel holds, as TLV. */
    public byte[] java_get_packet_emv_online_data(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; ) {
            int end = tagEnd(data, i);
            byte[] value = tags.get(PosUtils.bytesToHex(Arrays.copyOfRange(data, i, end)));
            if (value != null) {
                out.write(data, i, end - i);
                if (value.length > 0x7F) {
                    out.write(0x81);
                }
                out.write(value.length);
                out.write(value, 0, value.length);
            }
            i = end;
        }
        return out.toByteArray();
    }

    // ---- the kernel's transaction ----

    /** The AIDs the terminal holds. */
    private static final String[] TERMINAL_AIDS = {"A0000000031010", "A0000000032010", "A0000000041010"};
    /** The tags of the online request and of the result's data (8A once the issuer answered). */
    private static final byte[] ONLINE_TAGS = PosUtils.hexToBytes("5A5F2450849F025F2A9A9C9F379F369F279F268A");

    private int runEmv() {
        if (request(1, new byte[0]).length == 0) {
            return exception();
        }
        List<String> aids = new ArrayList<String>();
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.write(0);
        for (String aid : TERMINAL_AIDS) {
            if (select(aid)) {
                byte[] label = tags.containsKey("50") ? tags.remove("50") : aid.getBytes();
                aids.add(aid);
                list.write(new byte[]{0, (byte) aids.size(), (byte) label.length}, 0, 3);
                list.write(label, 0, label.length);
            }
        }
        if (aids.isEmpty()) {
            return noData(68);
        }
        int chosen = 0;
        if (aids.size() > 1) {
            byte[] apps = list.toByteArray();
            apps[0] = (byte) aids.size();
            request(5, apps);
            byte[] index = tags.get("DF03");
            if (index == null) {
                return noData(40);
            }
            chosen = index[0];
        }
        if (chosen < 0 || chosen >= aids.size() || !select(aids.get(chosen))) {
            return noData(69);
        }
        if (transmit("80A8000002830000") == null) {
            return exception();
        }
        byte[] afl = tags.get("94");
        for (int i = 0; afl != null && i + 3 < afl.length; i += 4) {
            for (int record = afl[i + 1]; record <= afl[i + 2]; record++) {
                if (transmit(String.format("00B2%02X%02X00", record, (afl[i] & 0xF8) | 4)) == null) {
                    return exception();
                }
            }
        }
        byte[] pan = tags.get("5A");
        if (pan == null) {
            return exception();
        }
        request(6, PosUtils.bytesToHex(pan).replace("F", "").getBytes());
        boolean onlinePin = false;
        byte[] cvm = tags.get("8E");
        for (int i = 8; cvm != null && i + 1 < cvm.length; i += 2) {
            onlinePin |= (cvm[i] & 0x3F) == 0x02;
        }
        if (onlinePin) {
            request(4, new byte[]{2, 12, 0});
            if (java_get_jni_temp_buf_len() < 0) {
                return noData(40);
            }
        }
        byte[] force = tags.get("DF02");
        int cid = generateAc(onlinePin || (force != null && force[0] == 1) ? 0x80 : 0x40);
        if (cid < 0) {
            return exception();
        }
        if (cid != 0x80) {
            outcome(7, resultPacket(cid == 0x40 ? 1 : 2, cid == 0x40 ? 3 : 5));
            return 0;
        }
        byte[] answer = request(8, resultPacket(3, 0));
        store(answer, 0, answer.length);
        boolean approved = Arrays.equals(tags.get("8A"), "00".getBytes());
        cid = generateAc(approved ? 0x40 : 0x00);
        if (cid < 0) {
            return exception();
        }
        outcome(9, cid == 0x40 ? resultPacket(1, 4) : approved ? resultPacket(1, 7) : resultPacket(2, 6));
        return 0;
    }

    /** One request to the handler: the buffer, then the status; its answer once it sets status 13. */
    private byte[] request(int status, byte[] data) {
        java_set_jni_temp_buf(data, data.length);
        emvStatus = status;
        while (emvStatus != 13) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new byte[0];
            }
        }
        emvStatus = 0;
        synchronized (this) {
            return Arrays.copyOf(tempBuf, Math.max(0, Math.min(tempBufLen, tempBuf.length)));
        }
    }

    /** The transaction's last request: power off (2) first, so that an app that closes at the result leaves nothing waiting. */
    private void outcome(int status, byte[] data) {
        request(2, new byte[0]);
        request(status, data);
    }

    /** The card's answer to an APDU, its data kept as tags; null unless it ends in 9000. */
    private byte[] transmit(String apdu) {
        byte[] r = request(3, PosUtils.hexToBytes(apdu));
        if (r.length < 2 || r[r.length - 2] != (byte) 0x90 || r[r.length - 1] != 0) {
            return null;
        }
        store(r, 0, r.length - 2);
        return r;
    }

    private boolean select(String aid) {
        return transmit(String.format("00A40400%02X%s00", aid.length() / 2, aid)) != null;
    }

    /** GENERATE AC asking for p1 (TC 40, ARQC 80, AAC 00) with the card's CDOL1 data; the cryptogram type the card gave, or -1. */
    private int generateAc(int p1) {
        byte[] dol = tags.get("8C");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; dol != null && i < dol.length; ) {
            int end = tagEnd(dol, i);
            byte[] value = tags.get(PosUtils.bytesToHex(Arrays.copyOfRange(dol, i, end)));
            byte[] field = new byte[dol[end] & 0xFF];
            if (value != null) {
                int n = Math.min(field.length, value.length);
                System.arraycopy(value, value.length - n, field, field.length - n, n);
            }
            data.write(field, 0, field.length);
            i = end + 1;
        }
        tags.remove("9F27");
        byte[] body = data.toByteArray();
        transmit(String.format("80AE%02X00%02X%s00", p1, body.length, PosUtils.bytesToHex(body)));
        byte[] cid = tags.get("9F27");
        return cid == null ? -1 : cid[0] & 0xC0;
    }

    /** The result packet EmvTransactionHandler reads: 0, packet type (0, clear TLV), result, pack type, no scripts, no force accept, the TLV. */
    private byte[] resultPacket(int result, int packType) {
        byte[] tlv = java_get_packet_emv_online_data(ONLINE_TAGS);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 0, (byte) result, (byte) packType, 0, 0, (byte) (tlv.length >> 8), (byte) tlv.length}, 0, 8);
        out.write(tlv, 0, tlv.length);
        return out.toByteArray();
    }

    private int noData(int result) {
        outcome(11, new byte[]{(byte) result});
        return -1;
    }

    private int exception() {
        byte[] tlv = java_get_packet_emv_online_data(ONLINE_TAGS);
        byte[] data = new byte[tlv.length + 1];
        System.arraycopy(tlv, 0, data, 1, tlv.length);
        outcome(10, data);
        return -1;
    }

    /** Keeps the primitive tags of BER-TLV data, those inside templates included. */
    private void store(byte[] d, int from, int to) {
        for (int i = from; i < to; ) {
            int tag = tagEnd(d, i), at = tag;
            int len = d[at++] & 0xFF;
            if (len == 0x81) {
                len = d[at++] & 0xFF;
            }
            if (at + len > to) {
                return;
            }
            if ((d[i] & 0x20) != 0) {
                store(d, at, at + len);
            } else {
                tags.put(PosUtils.bytesToHex(Arrays.copyOfRange(d, i, tag)), Arrays.copyOfRange(d, at, at + len));
            }
            i = at + len;
        }
    }

    /** Where the tag that starts at i ends (a first byte xxx11111 is followed by more). */
    private static int tagEnd(byte[] d, int i) {
        if ((d[i++] & 0x1F) == 0x1F) {
            while ((d[i++] & 0x80) != 0) {
                // a further tag byte follows
            }
        }
        return i;
    }

    // ---- the audio modem ----

    public static final int SAMPLES_PER_BIT = 4;
    private static final int LEVEL = 8000;

    private final ArrayDeque<byte[]> sound = new ArrayDeque<byte[]>();
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private Demodulator demodulator = new Demodulator(200, 50);
    private byte[] lastPacket = new byte[0];
    private int lastPacketStatus = 0;
    private int modemStatus = 0;
    private boolean receiving = false;

    /** The PCM (16-bit little-endian) that carries data. */
    public static byte[] modulate(byte[] data) {
        byte[] pcm = new byte[data.length * 10 * SAMPLES_PER_BIT * 2];
        int at = 0;
        for (byte b : data) {
            int bits = ((b & 0xFF) << 1) | 0x200;
            for (int bit = 0; bit < 10; bit++) {
                int level = ((bits >> bit) & 1) == 1 ? LEVEL : -LEVEL;
                for (int i = 0; i < SAMPLES_PER_BIT; i++) {
                    pcm[at++] = (byte) level;
                    pcm[at++] = (byte) (level >> 8);
                }
            }
        }
        return pcm;
    }

    /** Decodes the modem's PCM as it comes, chunk by chunk; a sample counts high at or above positive, low at or below -negative. */
    public static class Demodulator {
        private final int positive, negative;
        private int phase = -1, shift = 0;

        public Demodulator(int positive, int negative) {
            this.positive = positive;
            this.negative = negative;
        }

        public byte[] decode(byte[] pcm) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                if (phase < 0) {
                    if (sample <= -negative) {
                        phase = 0;
                        shift = 0;
                    }
                    continue;
                }
                phase++;
                if (phase % SAMPLES_PER_BIT != SAMPLES_PER_BIT / 2) {
                    continue;
                }
                int bit = phase / SAMPLES_PER_BIT;
                if (bit >= 1 && bit <= 8 && sample >= positive) {
                    shift |= 1 << (bit - 1);
                } else if (bit == 9) {
                    if (sample >= positive) {
                        out.write(shift);
                    }
                    phase = -1;
                }
            }
            return out.toByteArray();
        }
    }

    public synchronized void java_set_jump_threshold_positive(int positive, int negative) {
        demodulator = new Demodulator(positive, negative);
    }

    /** Resets the modem: nothing to play, nothing heard, not receiving. */
    public synchronized void java_mobile_init() {
        sound.clear();
        heard.reset();
        modemStatus = 0;
        receiving = false;
    }

    public void java_mobile_para_cfg(byte[] paras) {
        queuePacket(paras, 4);
    }

    public void java_mobile_send_data(byte[] data) {
        queuePacket(data, 3);
    }

    public void java_mobile_continue_send_data() {
        queuePacket(lastPacket, lastPacketStatus);
    }

    private synchronized void queuePacket(byte[] data, int status) {
        lastPacket = data;
        lastPacketStatus = status;
        sound.add(modulate(data));
        notifyAll();
    }

    /** The next sound to play; waits up to 20 ms for one, then gives an empty array. */
    public synchronized byte[] java_mobile_pull_audio_data() {
        if (sound.isEmpty()) {
            try {
                wait(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] next = sound.poll();
        if (next == null) {
            return new byte[0];
        }
        if (sound.isEmpty()) {
            modemStatus = lastPacketStatus;
        }
        return next;
    }

    /** The status of the last packet sent (3 data, 4 settings), once; 0 while it is still going out. */
    public synchronized int java_mobile_pull_status() {
        int status = modemStatus;
        modemStatus = 0;
        return status;
    }

    public void java_mobile_decode_audio(byte[] pcm) {
        Demodulator current;
        synchronized (this) {
            current = demodulator;
        }
        byte[] data = current.decode(pcm);
        synchronized (this) {
            heard.write(data, 0, data.length);
        }
    }

    /** Turns receiving on: what was heard since the last reset is handed out from now on. */
    public synchronized void java_mobile_init_receive() {
        receiving = true;
    }

    /** What was heard and not yet handed out, while receiving; else an empty array. */
    public synchronized byte[] java_mobile_get_string() {
        if (!receiving) {
            return new byte[0];
        }
        byte[] data = heard.toByteArray();
        heard.reset();
        return data;
    }

    /** Receiving goes on by itself; nothing to restart. */
    public void java_mobile_conntinue_receive() {
    }

    private static byte[] copy(byte[] data, int len) {
        byte[] out = new byte[Math.max(0, Math.min(len, data.length))];
        System.arraycopy(data, 0, out, 0, out.length);
        return out;
    }
}
