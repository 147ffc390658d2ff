/*
 * Builds an outgoing command frame once, at construction, by filling an ApduPacket sized to the
 * parameter bytes; the accessors then read that finished frame. Constructors without cmdId use
 * 0x21.
 */
package com.gardazo.xpos;

public class CommandPacket {
	private ApduPacket frameBuffer = null;

	/**	cmdCode cmdSubCode timeout  */
	public CommandPacket(int cmdCode, int cmdSubCode, int timeout) {
		fillFrame(0x21, cmdCode, cmdSubCode, timeout, new byte[0]);
	}

	/**	cmdId cmdCode cmdSubCode timeout  */
	public CommandPacket(int cmdId, int cmdCode, int cmdSubCode, int timeout) {
		fillFrame(cmdId, cmdCode, cmdSubCode, timeout, new byte[0]);
	}

	/**	cmdId cmdCode cmdSubCode timeout params  */
	public CommandPacket(int cmdId, int cmdCode, int cmdSubCode, int timeout, byte[] params) {
		fillFrame(cmdId, cmdCode, cmdSubCode, timeout, params);
	}
    /**	cmdCode cmdSubCode timeout params  */
	public CommandPacket(int cmdCode, int cmdSubCode, int timeout, byte[] params) {
		fillFrame(0x21, cmdCode, cmdSubCode, timeout, params);
	}

	/**
	 * Each int is cast to byte, keeping its low 8 bits, so a timeout of 300 becomes 44. updateCrc
	 * runs last so the CRC covers every field set before it.
	 */
	private void fillFrame(int cmdId, int cmdCode, int cmdSubCode, int timeout, byte[] params) {
		frameBuffer = new ApduPacket(params.length);
		frameBuffer.setCmdId((byte)cmdId);
		frameBuffer.setCmdCode((byte)cmdCode);
		frameBuffer.setCmdSubCode((byte)cmdSubCode);
		frameBuffer.setTimeout((byte)timeout);
		frameBuffer.setDataField(params);
		frameBuffer.updateCrc();
	}

	public byte getByte(int offset) {
		return frameBuffer.getByte(offset);
	}

	public byte[] getBytes() {
		return frameBuffer.getBytes();
	}
}
