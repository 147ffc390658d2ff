package com.rscja.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in infrared peer (not the product): keeps what the handheld sends and sends it what it is told to.
 */
public class InfraredPeer extends SerialPeer {

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public InfraredPeer() throws IOException {
	}

	public void send(byte[] data) throws IOException {
		reply(data);
	}

	/** Waits up to two seconds for count bytes and returns what came. */
	public byte[] received(int count) {
		for (int i = 0; i < 200 && received.size() < count; i++) {
			sleep(10);
		}
		synchronized (received) {
			return received.toByteArray();
		}
	}

	@Override
	protected void serve(InputStream in) throws IOException {
		byte[] buffer = new byte[256];
		int n;
		while ((n = in.read(buffer)) > 0) {
			synchronized (received) {
				received.write(buffer, 0, n);
			}
		}
	}
}
