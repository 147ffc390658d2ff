/*
 * Stand-in (not the product's own code): the audio-jack POS's modem: hears the phone's AudioTrack,
 * answers through its AudioRecord (Robolectric's audio shadows), A01Kernel's modem both ways.
 */
package com.gardazo.devices;

import com.gardazo.xpos.A01Kernel;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the audio-jack POS's modem (not the product): it hears what the phone's AudioTrack
 * plays (Robolectric's audio shadows), decodes it with the A01Kernel stand-in's modem and feeds the
 * stand-in POS; the POS's replies are modulated the same way and come in through the phone's
 * AudioRecord, as fast as they are read.
 */
public class AudioJackLink implements Closeable {

    public final StandInPos device;
    private final PipedOutputStream heard;
    private final ShadowAudioTrack.OnAudioDataWrittenListener ear;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public AudioJackLink() throws IOException {
        PipedInputStream fromPhone = new PipedInputStream(4096);
        heard = new PipedOutputStream(fromPhone);
        final A01Kernel.Demodulator demodulator = new A01Kernel.Demodulator(200, 50);
        ear = (track, pcm, format) -> {
            try {
                heard.write(demodulator.decode(pcm));
                heard.flush();
            } catch (IOException e) {
                // the POS is off
            }
        };
        ShadowAudioTrack.addAudioDataListener(ear);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return record(audioData, offsetInBytes, sizeInBytes);
            }
        });
        device = new StandInPos(fromPhone, new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                play(A01Kernel.modulate(Arrays.copyOfRange(b, off, off + len)));
            }
        });
    }

    private synchronized void play(byte[] pcm) {
        line.write(pcm, 0, pcm.length);
        notifyAll();
    }

    /** What the line carries, up to size bytes of whole samples; waits up to 50 ms for some. */
    private synchronized int record(byte[] into, int offset, int size) {
        try {
            if (line.size() == 0) {
                wait(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] pcm = line.toByteArray();
        int count = Math.min(size & ~1, pcm.length);
        System.arraycopy(pcm, 0, into, offset, count);
        line.reset();
        line.write(pcm, count, pcm.length - count);
        return count;
    }

    /** The POS is unplugged. */
    @Override
    public void close() throws IOException {
        ShadowAudioTrack.removeAudioDataListener(ear);
        device.close();
        heard.close();
    }
}
