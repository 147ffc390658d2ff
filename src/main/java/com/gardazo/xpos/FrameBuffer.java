/*
 * Accumulates bytes from the serial link and cuts framed messages out of them: addByte stores each
 * byte as a value from 0 to 255, findFrame looks for a complete frame with a given sequence and
 * command and records where it lies, and readFrameData removes that frame and returns its payload.
 * readFrameData uses frameStart and frameLength from the last successful findFrame, so it must
 * follow one. The busy flag is only held here, and callers set and clear it.
 */
package com.gardazo.xpos;

import java.util.Vector;

public class FrameBuffer {
    final int MIN_FRAME_LEN = 11;
    final int MAX_BUFFER_SIZE = 300;

    final int DATA_START = 8;

    public final int SEQ_POS = 7;
    public int currentSequence = 0;
    public final int LEN_POS = 4;
    final int COUNT_POS = 3;

    int frameStart = 0;
    int frameLength = 0;
    public int frameState = 0;

    boolean busy = false;
    Vector<Integer> receivedBytes = new Vector<Integer>();

    public FrameBuffer(){
    }

    public boolean isBusy()
    {
        return this.busy;
    }

    public void setBusy(boolean busy)
    {
        this.busy = busy;
    }

    /**
     * Maps a signed byte to 0..255 by keeping the low seven bits of a negative value and setting
     * bit 7, so -1 becomes 255 and -128 becomes 128.
     */
    int toUnsigned(byte bData)
    {
        int temp = bData;
        if(bData < 0)
        {
            temp = (temp & 0x7f);
            temp = (temp|0x80);
        }
        return  temp;
    }

    public void prepare()
    {
    }

    public void clear()
    {
        receivedBytes = new Vector<Integer>();
    }

    public void addByte(byte data){
        int temp = toUnsigned(data);
        receivedBytes.add(temp);
    }

    public int[] readFrameData(){
        int[] uartBuffer = peekBytes(frameStart, frameLength);
        removeBytes(frameStart, frameLength);

        // Payload length is little-endian at offsets 4 and 5, and the payload starts at offset 8;
        // the bytes 0x05,0x00 copy five values from offsets 8 to 12.
        int len = (uartBuffer[LEN_POS + 1] << 8) | uartBuffer[LEN_POS];
        int[] data = new int[len];

        System.arraycopy(uartBuffer, DATA_START, data, 0, len);
        return data;
    }

    public void finish(){
    }

    /**
     * Returns 1 for a frame that has 0x68 at offsets 0 and 6, seq at COUNT_POS and cmd at offset
     * 7, and that passes isValidFrame; otherwise returns 0. A header match whose frame is not yet
     * fully buffered is skipped, so later start offsets are still tried.
     */
    public int  findFrame(int seq, int cmd){
        int inLen = receivedBytes.size();
        if(inLen >= MIN_FRAME_LEN){
            inLen = inLen - MIN_FRAME_LEN + 1;
            for(int i = 0; i <= inLen; i++) {
                int seqNr = 0;
                int cmdNr = 0;
                int inByte1 = 0;
                int inByte2 = 0;
                try {
                    inByte1 = receivedBytes.elementAt(i);
                    inByte2 = receivedBytes.elementAt(i + 6);
                    seqNr = receivedBytes.elementAt(i + COUNT_POS);
                    cmdNr = receivedBytes.elementAt(i + 7);
                } catch (Exception e) {
                    return 0;
                }
                if (inByte1 == 0x68 && inByte2 == 0x68 && seqNr == seq && cmdNr == cmd){
                    int frameLen = receivedBytes.elementAt(i+LEN_POS) | (receivedBytes.elementAt(i+LEN_POS + 1) << 8);
                    // Whole frame size is the payload length plus 10, so a length of 5 spans
                    // offsets i to i+14.
                    frameLen += (MIN_FRAME_LEN - 1);
                    if(i + frameLen > receivedBytes.size()){
                        // frame not all the way in buffer
                        continue;
                    }
                    if (isValidFrame(i, frameLen)){
                        frameStart = i;
                        frameLength = frameLen;
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Removes at the same index each time because Vector shifts the later elements left after
     * every removal.
     */
    void removeBytes(int from, int amount){
        for (int i = 0; i < amount; i++) {
            receivedBytes.remove(from);
        }
    }

    int[] peekBytes(int from, int amount){
        int[] data = new int[amount];
        for (int i = 0; i < amount; i++) {
            data[i] = receivedBytes.elementAt(from + i);
        }
        return data;
    }

    boolean isValidFrame(int begin, int len){
        int inByte1 = 0;
        int inByte2 = 0;
        int inByte3 = 0;
        boolean result = false;
        try {
            inByte1 = receivedBytes.elementAt(begin);
            inByte2 = receivedBytes.elementAt(begin + 6);
            // The frame's last byte must be 0x16; an index past the end of the buffer prints the
            // stack trace and gives false.
            inByte3 = receivedBytes.elementAt(begin+len-1);
            result = (0x68 == inByte1) && (0x68 == inByte2) && (0x16 == inByte3);
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
