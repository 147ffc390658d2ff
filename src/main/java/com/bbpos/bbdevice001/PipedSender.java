/*
 * Sends each byte array handed to this DataSender straight into a piped output stream; flush does
 * nothing.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.PipedOutputStream;

final class PipedSender extends DataSender {
	static public final String TAG = StreamSender.class.getName();
	
	private PipedOutputStream pipe;
	
	protected PipedSender(Channel channel, PipedOutputStream pipe) {
		this.pipe = pipe;
	}
	
	/*
	 * @see com.bbpos.bbdevice001.DataSender#flush()
	 */
	@Override
	protected final void flush() {
	}

	/*
	 * @see com.bbpos.bbdevice001.DataSender#send(byte[])
	 */
	@Override
	protected final void send(byte[] data) {
		try {
			pipe.write(data);
		} catch (IOException e) {
			// A failed write is only printed here and not rethrown, so callers of send cannot
			// detect it.
			e.printStackTrace();
		}
	}
}
