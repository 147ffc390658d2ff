/*
 * Stand-in for A01Kernel, the native library of the audio modem and the host EMV kernel. It keeps
 * the kernel's shared state (status word, exchange buffer, session settings, tags) that the Java
 * side reads and writes; no EMV kernel runs behind it, so java_startEmvApp ends at once. Its modem
 * is a plain one of its own: each byte goes out as 16-bit PCM, a start bit (low), eight data bits
 * (low bit first) and a stop bit (high), SAMPLES_PER_BIT samples a bit; a packet's status (3 data,
 * 4 settings) shows once its sound has been handed to the player. What the line brings in is
 * decoded as it comes and handed out by java_mobile_get_string once receiving is on.
 */
package com.gardazo.xpos;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class A01Kernel {
    private static A01Kernel instance;

    private volatile int emvStatus = 0;
    private byte[] tempBuf = new byte[0];
    private int tempBufLen = 0;
    private final Map<String, byte[]> tags = new HashMap<String, byte[]>();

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
        return -1;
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

    public void java_set_trans_datatime(byte[] time, int len) {
        tags.put("9A", copy(time, len));
    }

    public void java_set_amount(byte[] amount, int len) {
        tags.put("9F02", copy(amount, len));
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

    public byte[] java_get_packet_emv_online_data(byte[] data) {
        return data;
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
