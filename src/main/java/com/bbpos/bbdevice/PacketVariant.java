/*
 * Command subclass whose payload and trailer both come from CommandCodec, encoded from the code
 * and subcode given at construction; copy builds a fresh instance from the same two bytes, so a
 * copy encodes identically.
 */
package com.bbpos.bbdevice;

final class PacketVariant extends Command {
	
	protected static final byte[] headerBytes = new byte[]{(byte)(0x27 & 0x00FF), (byte)(0x67 & 0x00FF), (byte)(0x25 & 0x00FF), (byte)(0x3b)};

	protected PacketVariant(byte code, byte subCode) {
		super(code, subCode);
	}

	/**
	 * @see com.bbpos.bbdevice.Command#buildPayload()
	 */
	@Override
	protected final byte[] buildPayload() {
		// Encoding is recomputed on each call from the code and subcode; nothing is cached between
		// calls.
		return CommandCodec.encodePayload(getCode(), getSubCode());
	}

	/**
	 * @see com.bbpos.bbdevice.Command#buildTrailer()
	 */
	@Override
	protected final byte[] buildTrailer() {
		return CommandCodec.encodeTrailer(getCode(), getSubCode());
	}
	
	/**
	 * @see com.bbpos.bbdevice.Command#copy()
	 */
	@Override
	protected final Command copy() {
		return new PacketVariant(getCode(), getSubCode());
	}
}
