/*
 * A packet whose sub-code is always 0 and whose payload is cloned on the way in and on the way
 * out, so neither the caller's array nor a built payload can change it. The trailer XORs the code
 * with each payload byte.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

/**
 * A command with its own payload bytes. Its trailer is the XOR of the command code and every
 * payload byte.
 */
final class CommandPacket extends Command {

	/**
	 * On while the controller holds session data; sessionKey is that data decoded as TLV.
	 */
	protected static boolean sessionEnabled = false;
	protected static Hashtable<String, String> sessionKey = null;

	private final byte[] payload;

	protected CommandPacket(byte id, byte[] payload) {
		super(id, (byte) 0);
		this.payload = payload == null ? new byte[0] : payload.clone();
	}

	@Override
	protected final byte[] buildPayload() {
		return payload.clone();
	}

	@Override
	protected final byte[] buildTrailer() {
		byte check = getCode();
		for (byte b : payload) {
			// Code 0x05 with payload 01 02 gives 0x06; an empty or null payload leaves just the
			// code as the check byte.
			check ^= b;
		}
		return new byte[] { check };
	}

	@Override
	protected final Command copy() {
		return new CommandPacket(getCode(), payload);
	}
}
