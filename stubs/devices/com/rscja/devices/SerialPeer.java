/*
 * Stand-in (not the product's own code): a socat pty pair standing for the handheld's serial node
 * (-Drscja.device.path), a device on the far end.
 */
package com.rscja.devices;

import com.rscja.deviceapi.DeviceConfig;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * Stand-in wiring (not the product): a pty pair made by socat, one end set as the handheld's
 * device node (DeviceConfig's setting), the other served by a stand-in module on its own thread.
 */
public abstract class SerialPeer implements Closeable {

	private final File dir;
	private final Process socat;
	private final RandomAccessFile end;

	protected SerialPeer() throws IOException {
		dir = Files.createTempDirectory("rscja").toFile();
		File node = new File(dir, "node"), peer = new File(dir, "peer");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + node, "pty,raw,echo=0,link=" + peer)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 500 && !(node.exists() && peer.exists()); i++) {
			sleep(10);
		}
		end = new RandomAccessFile(peer, "rw");
		System.setProperty(DeviceConfig.DEVICE_PATH_PROPERTY, node.getPath());
		Thread serving = new Thread(() -> {
			try {
				serve(new BufferedInputStream(new FileInputStream(end.getFD())));
			} catch (IOException e) {
				// the link was closed
			}
		}, getClass().getSimpleName());
		serving.setDaemon(true);
		serving.start();
	}

	/** Reads what the handheld sends, for as long as the link stands. */
	protected abstract void serve(InputStream in) throws IOException;

	protected synchronized void reply(byte... data) throws IOException {
		end.write(data);
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void close() throws IOException {
		socat.destroy();
		try {
			socat.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		end.close();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}
}
