/*
 * Stand-in for A01Kernel, the native library of the audio modem and the host EMV kernel. It keeps
 * the kernel's shared state (status word, exchange buffer, session settings, tags) that the Java
 * side reads and writes; no EMV kernel runs behind it, so java_startEmvApp ends at once.
 */
package com.gardazo.xpos;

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

    private static byte[] copy(byte[] data, int len) {
        byte[] out = new byte[Math.max(0, Math.min(len, data.length))];
        System.arraycopy(data, 0, out, 0, out.length);
        return out;
    }
}
