package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.OutputStream;

/**This class is used to send data through an output stream.
 * */
class StreamSender extends DataSender {
	static public final String TAG = StreamSender.class.getName();
	
	private OutputStream stream;
	
	protected StreamSender(Channel channel, OutputStream stream) {
		this.stream = stream;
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
			// An IOException from the write is only printed, so the caller cannot tell whether the
			// data was sent.
			stream.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
