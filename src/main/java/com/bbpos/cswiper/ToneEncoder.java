/*
 * Turns bytes into a buffer of two-byte sample pairs at 44100 pairs per second, with pair index i
 * at byte offset 2i. encodeFrame writes leading zero bytes, a start byte of 1, the payload, its
 * Checksum byte, a zero end byte and trailing zero bytes. writeByte sends each byte most
 * significant bit first by calling writeCycle once per bit. writeCycle fills pairs up to the next
 * bit boundary, using one fixed pattern for the first half and another for the second, chosen by
 * bit value and phase flag. toneSamples separately builds a square wave that alternates two fixed
 * pairs.
 */
package com.bbpos.cswiper;

import java.io.ByteArrayOutputStream;

final class ToneEncoder
{
    enum Phase
    {
        IN_PHASE, ANTI_PHASE
    }

    private static final char ZERO_SAMPLE_PAIR[] = {
        0, 0
    };
    private static final char MAX_SAMPLE_PAIR[] = {
        '\u00ff', '\u00ff'
    };
    private static final byte EMPTY_SAMPLES[] = new byte[0];
    private static final char ZERO_HIGH_PAIR[] = {
        0, '\u00ff'
    };
    private static final char HIGH_ZERO_PAIR[] = {
        '\u00ff', 0
    };
    private static final byte PHASE_A_HALF_ONE[] = {
        -5, 5
    };
    private static final byte PHASE_A_HALF_TWO[] = {
        5, -5
    };
    private static final byte PHASE_A_TAIL[] = {
        5, -5
    };
    private static final byte PHASE_B_HALF_ONE[] = {
        -5, 5
    };
    private static final byte PHASE_B_HALF_TWO[] = {
        -5, -5
    };
    private static final byte PHASE_B_TAIL[] = {
        5, 5
    };
    private static final byte PHASE_C_TAIL[] = {
        5, 5
    };
    private static final byte PHASE_C_HALF[] = {
        -5, -5
    };

    /**
     * nextBoundary is (ceil(pos*baud/44100) + 1) * 44100 / baud. For baud 4410 and pos 0 this
     * gives 10, the halfway point is 5, pairs 0–4 get the first pattern and pairs 5–9 the second,
     * and the call returns 10. The next call starts from 10 and ends at 20. The buffer must be
     * large enough for nextBoundary pairs.
     */
    private static int writeCycle(byte _samples[], int samplesPos, boolean isOne, double baudRate, boolean phase)
    {
        // encodeFrame always passes false through writeByte, so only the B and C tables are used
        // on that path.
        byte _earlyA[] = phase ? PHASE_A_HALF_ONE : PHASE_B_HALF_TWO;
        byte _lateA[] = phase ? PHASE_A_HALF_TWO : PHASE_B_TAIL;
        byte _earlyB[] = phase ? PHASE_A_TAIL : PHASE_C_TAIL;
        byte _lateB[] = phase ? PHASE_B_HALF_ONE : PHASE_C_HALF;
        int nextBoundary = (int) (((int) Math.ceil(samplesPos * baudRate / 44100D) + 1) * 44100 / baudRate);
        int half = Math.round((nextBoundary - samplesPos) / 2 + samplesPos);
        for (int i = samplesPos; i < half; i++) {
            if (isOne) {
                System.arraycopy(_lateB, 0, _samples, i << 1, 2);
            } else {
                System.arraycopy(_lateA, 0, _samples, i << 1, 2);
            }
        }
        for (int j = half; j < nextBoundary; j++) {
            if (isOne) {
                System.arraycopy(_earlyB, 0, _samples, j << 1, 2);
            } else {
                System.arraycopy(_earlyA, 0, _samples, j << 1, 2);
            }
        }
        return nextBoundary;
    }

    /**
     * Sends bits from 128 down to 1. A negative byte still tests correctly because the mask keeps
     * only bits 0–7.
     */
    private static int writeByte(byte _samples[], int samplesPos, byte value, double baudRate, boolean phase)
    {
        int pos = samplesPos;
        char bit = 128;
        for (int i = 0; i < 8; i++) {
            pos = (value & bit) <= 0 ? writeCycle(_samples, pos, false, baudRate, phase) : writeCycle(_samples, pos, true, baudRate, phase);
            bit >>= 1;
        }
        return pos;
    }

    /**
     * Returns the shared empty array when seconds <= 0 or on any exception. The pair count is
     * 44100 * seconds truncated, so 0.01 s gives 441 pairs.
     */
    static byte[] toneSamples(double seconds, Phase phase, int frequency)
    {
        if (seconds <= 0D) {
            return EMPTY_SAMPLES;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            char _on[] = phase == Phase.IN_PHASE ? ZERO_SAMPLE_PAIR : ZERO_HIGH_PAIR;
            char _off[] = phase == Phase.IN_PHASE ? MAX_SAMPLE_PAIR : HIGH_ZERO_PAIR;
            byte _on_byte[] = new byte[2];
            byte _off_byte[] = new byte[2];
            int totalSamples = (int) (44100D * seconds);
            for (int i = 0; i < 2; i++) {
                _on_byte[i] = (byte) _on[i];
                _off_byte[i] = (byte) _off[i];
            }
            // k = round(j / halfCycle) picks the pair: even k uses the on pair, odd k the off
            // pair. With frequency 1, halfCycle is 22.05, so pairs 0–11 are on, 12–33 off, and 34
            // is on again.
            double halfCycle = 22.05D / (double) frequency;
            for (int j = 0; j < totalSamples; j++) {
                int k = (int) Math.round((double) j / halfCycle);
                if (k % 2 == 0) {
                    out.write(_on_byte);
                } else {
                    out.write(_off_byte);
                }
            }
        } catch (Exception exception) {
            return EMPTY_SAMPLES;
        }
        return out.toByteArray();
    }

    // Leading zero bytes, start byte, payload, checksum, end byte, trailing zero bytes.
    static byte[] encodeFrame(byte frame[], double baudRate, boolean _iPad1, int delay, int threshold)
    {
        // Sizes the buffer for (delay+threshold)*128 + 8 + 8 + (1+length)*8 + 8 bits at 44100/baud
        // pairs each, doubled for bytes. With baud 4410, delay 1, threshold 1 and a 2-byte frame,
        // that is 304 bits, 3040 pairs and 6080 bytes.
        byte samples[] = new byte[(int) ((44100D / baudRate) * (double) ((delay + threshold) * 128 + 8 + 8 + (1 + frame.length << 3) + 8)) << 1];
        int i = 0;
        // Each delay unit is 16 zero bytes (128 bits) written before the start byte.
        for (int j = 0; j < delay; j++) {
            for (int k = 0; k < 16; k++) {
                i = writeByte(samples, i, (byte) 0, baudRate, false);
            }
        }

        i = writeByte(samples, i, (byte) 1, baudRate, false);
        for (int l = 0; l < frame.length; l++) {
            i = writeByte(samples, i, frame[l], baudRate, false);
        }

        i = writeByte(samples, i, Checksum.compute(frame, 0, frame.length), baudRate, false);
        i = writeByte(samples, i, (byte) 0, baudRate, false);
        // Each threshold unit adds 16 zero bytes after the end byte.
        for (int i1 = 0; i1 < threshold; i1++) {
            for (int j1 = 0; j1 < 16; j1++) {
                i = writeByte(samples, i, (byte) 0, baudRate, false);
            }
        }

        for (int k1 = i << 3; k1 < samples.length; k1++) {
            samples[k1] = -128;
        }
        return samples;
    }
}
