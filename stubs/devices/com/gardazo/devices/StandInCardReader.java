package com.gardazo.devices;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the terminal's built-in card reader (not the product) on a serial link (a
 * SerialCable), node() the host's end. It reads 0x68 frames (68 68 68 SEQ LEN(2, low byte first) 68 CMD
 * DATA CS 16) and answers each with a frame of the same sequence and command: 0x51 reset (00),
 * 0x53 card check (33 while a card sits in the slot, else 30), 0x52 swipe watch (the 5A it was
 * sent; when a card is then swiped, a second 0x52 frame of that sequence carries the tracks:
 * status 00, the three track lengths, tracks 1 to 3), 0x54 card reset (02 and the ATR while a
 * TradeCard's chip sits in the slot, else 00), 0x55 APDU (the chip's answer). Other commands get no
 * answer.
 */
public class StandInCardReader implements Closeable {

    private static final byte[] ATR = StandInPos.hex("3B6800000073C84013009000");

    /** The card presented: sitting in the slot if inserted, else swiped once the reader watches; null: none. */
    public volatile PosCard card;

    private final SerialCable cable;
    private final OutputStream out;
    private volatile boolean running = true;

    public StandInCardReader() throws IOException {
        cable = new SerialCable();
        out = cable.port().getOutputStream();
        Thread serving = new Thread(() -> serve(cable.port().getInputStream()), "StandInCardReader");
        serving.setDaemon(true);
        serving.start();
    }

    /** The host's end of the link. */
    public File node() {
        return cable.node();
    }

    private void serve(InputStream in) {
        try {
            while (running) {
                int[] head = new int[8];
                head[0] = read(in);
                if (head[0] != 0x68) {
                    continue;
                }
                for (int i = 1; i < 8; i++) {
                    head[i] = read(in);
                }
                if (head[6] != 0x68) {
                    continue;
                }
                int[] data = new int[head[4] | (head[5] << 8)];
                for (int i = 0; i < data.length; i++) {
                    data[i] = read(in);
                }
                read(in);
                read(in);
                answer(head[3], head[7], data);
            }
        } catch (IOException e) {
            // the link was closed
        }
    }

    private void answer(int sequence, int command, int[] data) throws IOException {
        PosCard presented = card;
        TradeCard chip = presented instanceof TradeCard && presented.inserted ? (TradeCard) presented : null;
        if (command == 0x51) {
            send(sequence, command, new byte[]{0x00});
        } else if (command == 0x53) {
            send(sequence, command, new byte[]{(byte) (presented != null && presented.inserted ? 0x33 : 0x30)});
        } else if (command == 0x52) {
            send(sequence, command, new byte[]{(byte) data[0]});
            if (presented != null && !presented.inserted) {
                send(sequence, command, tracks(presented));
            }
        } else if (command == 0x54) {
            send(sequence, command, chip == null ? new byte[]{0x00} : StandInPosTrade.concat(new byte[]{0x02}, ATR));
        } else if (command == 0x55 && chip != null) {
            byte[] apdu = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                apdu[i] = (byte) data[i];
            }
            send(sequence, command, chip.chip(apdu));
        }
    }

    private static byte[] tracks(PosCard card) {
        byte[][] tracks = {
                ("B" + card.pan + "^" + card.cardholderName + "^" + card.expiryDate + card.serviceCode)
                        .getBytes(StandardCharsets.US_ASCII),
                (card.pan + "=" + card.expiryDate + card.serviceCode).getBytes(StandardCharsets.US_ASCII),
                new byte[0]};
        ByteArrayOutputStream msr = new ByteArrayOutputStream();
        msr.write(0x00);
        for (byte[] track : tracks) {
            msr.write(track.length);
        }
        for (byte[] track : tracks) {
            msr.write(track, 0, track.length);
        }
        return msr.toByteArray();
    }

    private synchronized void send(int sequence, int command, byte[] data) throws IOException {
        byte[] frame = new byte[data.length + 10];
        frame[0] = frame[1] = frame[2] = frame[6] = 0x68;
        frame[3] = (byte) sequence;
        frame[4] = (byte) data.length;
        frame[5] = (byte) (data.length >> 8);
        frame[7] = (byte) command;
        System.arraycopy(data, 0, frame, 8, data.length);
        for (int i = 0; i < frame.length - 2; i++) {
            frame[frame.length - 2] ^= frame[i];
        }
        frame[frame.length - 1] = 0x16;
        out.write(frame);
        out.flush();
    }

    /** The next byte; on the pty a read gives up after 0.1 s, so it waits for as long as the reader runs. */
    private int read(InputStream in) throws IOException {
        while (running) {
            int b = in.read();
            if (b >= 0) {
                return b;
            }
        }
        throw new IOException("reader closed");
    }

    @Override
    public void close() {
        running = false;
        cable.close();
    }
}
