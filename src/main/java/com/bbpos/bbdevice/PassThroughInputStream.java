/*
 * InputStream whose overrides each pass the same call and arguments to an InputStream reference
 * and return its result unchanged. The two bulk reads also copy bytes from the caller's buffer
 * into a new local array before returning the count.
 */
package com.bbpos.bbdevice;

import java.io.IOException;
import java.io.InputStream;

final class PassThroughInputStream extends InputStream {

	/**
	 * Four-byte static constant; masking each element with 0x00FF before the byte cast leaves its
	 * low eight bits unchanged.
	 */
	protected static final byte[] magicBytes = new byte[]{(byte)(0xc2 & 0x00FF), (byte)(0x8f & 0x00FF), (byte)(0x32 & 0x00FF), (byte)(0x3a & 0x00FF)};

	/**
	 * @see java.io.InputStream#available()
	 */
	@Override
	public final int available() throws IOException {
		return ((InputStream)null).available();
	}

	/**
	 * @see java.io.InputStream#close()
	 */
	@Override
	public final void close() throws IOException {
		((InputStream)null).close();
	}

	/**
	 * @see java.io.InputStream#mark(int)
	 */
	@Override
	public final void mark(int readlimit) {
		((InputStream)null).mark(readlimit);
	}

	/**
	 * @see java.io.InputStream#markSupported()
	 */
	@Override
	public final boolean markSupported() {
		return ((InputStream)null).markSupported();
	}

	/**
	 * @see java.io.InputStream#read()
	 */
	@Override
	public final int read() throws IOException {
		return ((InputStream)null).read();
	}

	/**
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public final int read(byte[] buffer) throws IOException {
		// rv is the count reported by the delegate and is exactly what the caller receives.
		final int rv = ((InputStream)null).read(buffer);
		// The local array is sized by rv, so a read of 5 bytes allocates 5 slots.
		final byte[] bytes = new byte[rv];
		// Copies buffer[0] through buffer[rv-1], the bytes the delegate just filled.
		System.arraycopy(buffer, 0, bytes, 0, bytes.length);
		return rv;
	}

	/**
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		// As in the single-argument read, rv is returned unchanged to the caller.
		final int rv = ((InputStream)null).read(buffer, byteOffset, byteCount);
		final byte[] bytes = new byte[rv];
		// The copy starts at index 0 of buffer, not at byteOffset; with byteOffset 4 and rv 3 it
		// takes buffer[0] through buffer[2].
		System.arraycopy(buffer, 0, bytes, 0, bytes.length);
		return rv;
	}

	/**
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public final void reset() throws IOException {
		((InputStream)null).reset();
	}

	/**
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public final long skip(long byteCount) throws IOException {
		return ((InputStream)null).skip(byteCount);
	}

}
