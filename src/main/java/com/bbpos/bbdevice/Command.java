/*
 * Base of the direct command path's packets. It keeps a code and a sub-code fixed at construction
 * and exposes them raw, as a 0–255 command id and as a signed status. Each subclass supplies the
 * payload, the trailer and copying.
 */
package com.bbpos.bbdevice;

/**
 * One packet of the direct command path: a command code, a sub-code that a reply uses as its
 * status, and the payload and trailer that each kind of packet builds.
 */
abstract class Command {

	private final byte code;
	private final byte subCode;

	protected Command(byte code, byte subCode) {
		this.code = code;
		this.subCode = subCode;
	}

	protected final byte getCode() {
		return code;
	}

	protected final byte getSubCode() {
		return subCode;
	}

	/**
	 * The command this packet belongs to, 0 to 255.
	 */
	protected final int getCommandId() {
		// Masking undoes sign extension, so code 0xF0 gives 240.
		return code & 0xFF;
	}

	/**
	 * A reply's status byte, sign-extended, so 0xF0 reads as 0xfffffff0.
	 */
	protected final int getStatus() {
		return subCode;
	}

	protected abstract byte[] buildPayload();

	protected abstract byte[] buildTrailer();

	protected abstract Command copy();
}
