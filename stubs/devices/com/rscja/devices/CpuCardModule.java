package com.rscja.devices;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stand-in ISO14443B card module with a CPU card in its field (not the product). It takes the
 * native library's frames [op, length, data] (op 1 reset, 2 APDU) and answers [status, length,
 * payload], status 0 ok, 1 no card, 2 card not reset. The card holds one application (its AID)
 * with one binary file: SELECT by name, READ BINARY, UPDATE BINARY.
 */
public class CpuCardModule extends SerialPeer {

	private final byte[] atr;
	private final byte[] aid;
	private volatile boolean present = true;
	private boolean active;
	private boolean selected;
	private byte[] file = new byte[0];

	public CpuCardModule(byte[] atr, byte[] aid) throws IOException {
		this.atr = atr;
		this.aid = aid;
	}

	/** Takes the card out of the field, or puts it back. */
	public void setPresent(boolean present) {
		this.present = present;
	}

	@Override
	protected void serve(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		while (true) {
			int op = in.readUnsignedByte();
			byte[] data = new byte[in.readUnsignedByte()];
			in.readFully(data);
			if (!present) {
				active = false;
				reply(status(1));
			} else if (op == 1) {
				active = true;
				selected = false;
				reply(answer(atr));
			} else if (!active) {
				reply(status(2));
			} else {
				reply(answer(apdu(data)));
			}
		}
	}

	private byte[] apdu(byte[] c) {
		int ins = c.length >= 4 ? c[1] & 0xFF : -1;
		int lc = c.length > 5 ? c[4] & 0xFF : 0;
		byte[] body = Arrays.copyOfRange(c, Math.min(5, c.length), Math.min(5 + lc, c.length));
		if (ins == 0xA4) {
			selected = Arrays.equals(body, aid);
			return selected ? sw(new byte[0], 0x9000) : sw(new byte[0], 0x6A82);
		}
		if ((ins == 0xB0 || ins == 0xD6) && !selected) {
			return sw(new byte[0], 0x6986);
		}
		if (ins == 0xB0) {
			// READ BINARY returns the whole file whatever P1-P2 and Le ask, unlike ISO 7816-4,
			// where P1-P2 give the offset to read from.
			return sw(file, 0x9000);
		}
		if (ins == 0xD6) {
			// UPDATE BINARY here replaces the whole file and ignores the P1-P2 offset at which ISO
			// 7816-4 writes.
			file = body;
			return sw(new byte[0], 0x9000);
		}
		return sw(new byte[0], 0x6D00);
	}

	private static byte[] sw(byte[] data, int sw) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) (sw >> 8);
		r[data.length + 1] = (byte) sw;
		return r;
	}

	private static byte[] answer(byte[] payload) {
		byte[] r = new byte[payload.length + 2];
		r[1] = (byte) payload.length;
		System.arraycopy(payload, 0, r, 2, payload.length);
		return r;
	}

	private static byte[] status(int status) {
		return new byte[] { (byte) status, 0 };
	}
}
