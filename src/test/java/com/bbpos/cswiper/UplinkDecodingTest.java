/*
 * Runs reader replies through the uplink demodulator and checks the frames it hands back.
 * `receive` feeds a sample array, shifted by a constant level, into a fresh `KeyAlgorithms`
 * decoder one sample at a time and returns the first completed frame. The tests then pass that
 * frame to `ResponseDecoder` to unwrap and parse it, or to classify it as an error. The sample
 * arrays come from `AudioJackSwiper.f2f`.
 */
package com.bbpos.cswiper;

import static org.junit.Assert.*;

import com.bbpos.cswiper.CSwiperController.DecodeResult;
import com.bbpos.cswiper.device.AudioJackSwiper;

import org.junit.Test;

/** The demodulator and frame check that every reply from the reader passes through. */
public class UplinkDecodingTest {
    /**
     * The last byte is the XOR of the four before it; the damaged-frame test shows that `unwrap`
     * checks this byte.
     */
    static final byte[] KSN_FRAME = {0x11, 2, 0x12, 0x34, 0x11 ^ 2 ^ 0x12 ^ 0x34};

    static byte[] receive(KeyAlgorithms.EncodingScheme scheme, short[] samples, int offset) {
        KeyAlgorithms decoder = new KeyAlgorithms(KeyAlgorithms.FrameKind.SILENCE, 2000, 44100, scheme, null, 34);
        // After the signal, 500 more samples of level zero are fed so the decoder can close a
        // frame that ends with the signal. `offset` is added to these samples too, so the tail
        // stays at the shifted level.
        for (int i = 0; i < samples.length + 500; i++) {
            if (decoder.processSample((short) (offset + (i < samples.length ? samples[i] : 0)))) {
                return decoder.getFrame();
            }
        }
        // Null means no frame completed, not even a damaged one.
        return null;
    }

    @Test
    public void levelAndSlopeSchemesReadTheirInputs() {
        short[] samples = AudioJackSwiper.f2f(KSN_FRAME);
        assertEquals("1234", ResponseDecoder.parseKsn(ResponseDecoder.unwrap(receive(KeyAlgorithms.EncodingScheme.NORMAL, samples, 0))));
        // A level offset past the signal's swing hides its changes of sign, but not its edges.
        assertNull(receive(KeyAlgorithms.EncodingScheme.NORMAL, samples, 12000));
        // The `DiffNew2K` scheme still returns the whole frame, check byte included, under the
        // same 12000 offset that defeats `NORMAL`.
        assertArrayEquals(KSN_FRAME, receive(KeyAlgorithms.EncodingScheme.DiffNew2K, samples, 12000));
    }

    @Test
    public void aDamagedFrameIsACrcError() {
        byte[] damaged = KSN_FRAME.clone();
        // Flipping one bit of a payload byte leaves the XOR byte wrong by that bit.
        damaged[2] ^= 0x01;
        byte[] frame = receive(KeyAlgorithms.EncodingScheme.NORMAL, AudioJackSwiper.f2f(damaged), 0);
        // The demodulator passes the damaged bytes through unchanged; only the frame check rejects
        // them.
        assertArrayEquals(damaged, frame);
        assertNull(ResponseDecoder.unwrap(frame));
        assertEquals(DecodeResult.DECODE_CRC_ERROR, ResponseDecoder.decodeError(ResponseDecoder.unwrap(frame)));
    }
}
