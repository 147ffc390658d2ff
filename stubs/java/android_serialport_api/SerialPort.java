/*
 * Stand-in for android_serialport_api.SerialPort, the device's native serial library. It opens
 * the node as a file and sets it raw with a 0.1 s read timeout (stty), so a read with nothing
 * waiting returns -1, as the native library's termios setup does. The system property
 * "serialport:<node>" points a node the code names (e.g. -Dserialport:/dev/ttyS1=/dev/pts/3) at a
 * node of this machine. The su path and the flags are not used; a node that cannot be read and
 * written gives a SecurityException, as on the device.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {

	private RandomAccessFile file;
	private FileInputStream inputStream;
	private FileOutputStream outputStream;

	public SerialPort(boolean root, String su, File device, int baudrate, int flags) throws SecurityException, IOException {
		device = new File(System.getProperty("serialport:" + device.getPath(), device.getPath()));
		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("no access to " + device);
		}
		// The baudrate is never applied; stty sets no speed here, unlike the native library, which
		// sets the port's speed from it when opening the node.
		try {
			new ProcessBuilder("stty", "-F", device.getPath(), "raw", "-echo", "min", "0", "time", "1")
					.redirectErrorStream(true).start().waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		file = new RandomAccessFile(device, "rw");
		FileDescriptor fd = file.getFD();
		inputStream = new FileInputStream(fd);
		outputStream = new FileOutputStream(fd);
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void close() {
		try {
			file.close();
		} catch (IOException e) {
		}
	}
}
