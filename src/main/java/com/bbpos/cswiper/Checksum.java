/*
 * XOR over data[offset, offset + length); a zero length gives 0, and the bytes 0x12, 0x34 give
 * 0x26.
 */
package com.bbpos.cswiper;

/**
 * The one-byte check value that closes every frame on the audio line, in both directions, and the
 * saved settings: the exclusive or of the bytes in the range.
 */
final class Checksum {

    static byte compute(byte[] data, int offset, int length) {
        byte sum = 0;
        for (int i = offset; i < offset + length; i++) {
            sum ^= data[i];
        }
        return sum;
    }
}
