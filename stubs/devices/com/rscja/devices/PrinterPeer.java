package com.rscja.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in thermal printer (not the product) with a paper sensor: ESC v (1B 76) answers the
 * sensor status, bit 2 set when out of paper; all else is printed while there is paper.
 */
public class PrinterPeer extends SerialPeer {

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private volatile boolean paper = true;

	public PrinterPeer() throws IOException {
	}

	public void setPaper(boolean paper) {
		this.paper = paper;
	}

	/** Everything printed so far, text and commands. */
	public synchronized byte[] printed() {
		return printed.toByteArray();
	}

	@Override
	protected void serve(InputStream in) throws IOException {
		int b;
		while ((b = in.read()) >= 0) {
			if (b == 0x1B) {
				int next = in.read();
				if (next == 0x76) {
					reply((byte) (paper ? 0x00 : 0x04));
					continue;
				}
				print(b);
				b = next;
			}
			print(b);
		}
	}

	private synchronized void print(int b) {
		if (paper && b >= 0) {
			printed.write(b);
		}
	}
}
