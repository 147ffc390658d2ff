/*
 * Wraps a received ApduPacket and gives read-only access to its header fields, its data field and
 * its CRC check, passing each call to the packet. Offsets given to getByte and slice count from
 * the start of the data field, while length reads raw frame bytes 3 and 4. main parses a sample
 * hex frame and prints its data, header fields and CRC result.
 */
package com.gardazo.xpos;

public class ResponseFrame {

    private ApduPacket buffer;

    public ResponseFrame(ApduPacket frameBuffer) {
        buffer = frameBuffer;
    }

    public boolean isEmpty() {
        return buffer.isEmpty();
    }

    public byte getCmdCode() {
        return buffer.getCmdCode();
    }

    public byte getCmdSubCode() {
        return buffer.getCmdSubCode();
    }

    public byte getDelay() {

        return buffer.getTimeout();
    }

    public byte getCmdId() {
        return buffer.getCmdId();
    }

    public int length() {
        // Combines raw bytes 3 and 4 through PosUtils.bytesToInt, so the byte order is whatever
        // that helper uses.
        return PosUtils.bytesToInt(new byte[]{buffer.getByte(3), buffer.getByte(4)});
    }

    public byte getByte(int offset) {
        return buffer.getDataByte(offset);
    }

    public byte[] slice(int offset, int length) {
        byte newArray[] = new byte[length];
        // Copies length bytes starting at offset within the data field, one getDataByte call each.
        for (int index = 0; index < length; index++) {
            newArray[index] = buffer.getDataByte(offset + index);
        }
        return newArray;
    }

    public byte[] toBytes() {
        return buffer.getBytes();
    }

    public boolean isValid() {
        return buffer.checkCrc();
    }


    public static void main(String[] args) {
        byte[] rawFrame = PosUtils.hexToBytes("4D000E2188060A00083130303031323238E6");
        ResponseFrame frame = new ResponseFrame(new ApduPacket(rawFrame));
        byte[] value = frame.slice(0, frame.length());
        System.out.println(PosUtils.bytesToHex(value));

        System.out.println(PosUtils.bytesToHex(new byte[]{frame.getCmdId()}));
        System.out.println(PosUtils.bytesToHex(new byte[]{frame.getCmdCode()}));
        System.out.println(PosUtils.bytesToHex(new byte[]{frame.getCmdSubCode()}));
        System.out.println(PosUtils.bytesToHex(new byte[]{frame.getDelay()}));
        System.out.println(frame.isValid());
    }

}
