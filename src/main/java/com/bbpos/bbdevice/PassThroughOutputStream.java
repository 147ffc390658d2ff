/*
 * OutputStream whose overrides pass each write, flush and close call unchanged to an OutputStream
 * reference; the ranged write first copies the requested slice into a local array.
 */
package com.bbpos.bbdevice;

import java.io.IOException;
import java.io.OutputStream;

final class PassThroughOutputStream extends OutputStream {

	/**
	 * Four-byte static constant, each element masked to its low eight bits before the byte cast.
	 */
	protected static final byte[] magicBytesOut = new byte[]{(byte)(0x3c & 0x00FF), (byte)(0x89 & 0x00FF), (byte)(0xc8 & 0x00FF), (byte)(0xde & 0x00FF)};

	/**
	 * @see java.io.OutputStream#close()
	 */
	@Override
	public final void close() throws IOException {
		((OutputStream)null).close();
	}

	/**
	 * @see java.io.OutputStream#flush()
	 */
	@Override
	public final void flush() throws IOException {
		((OutputStream)null).flush();
	}

	/**
	 * @see java.io.OutputStream#write(byte[])
	 */
	@Override
	public final void write(byte[] buffer) throws IOException {
		((OutputStream)null).write(buffer);
	}

	/**
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public final void write(byte[] buffer, int offset, int count) throws IOException {
		// count sizes the copy, so offset plus count must lie within buffer or arraycopy throws
		// IndexOutOfBoundsException before the forward; for example, offset 2 and count 3 copy
		// buffer[2] through buffer[4].
		final byte[] bytes = new byte[count];
		System.arraycopy(buffer, offset, bytes, 0, bytes.length);
		((OutputStream)null).write(buffer, offset, count);
	}

	/**
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public final void write(int oneByte) throws IOException {
		((OutputStream)null).write(oneByte);
	}

}
