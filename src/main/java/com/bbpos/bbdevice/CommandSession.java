/*
 * A synchronized queue of reply packets, kept together with the id of the command that the latest
 * reply answered. enqueue appends a reply and updates that id. reset drops both, clear drops only
 * the queued replies, and startSession does the same as reset.
 */
package com.bbpos.bbdevice;

import java.util.ArrayDeque;

/**
 * The replies of the direct command path, queued in the order they arrive, and the command they
 * answer.
 */
final class CommandSession {

	private final ArrayDeque<CommandPacket> packets = new ArrayDeque<CommandPacket>();
	private int currentCommandId = -1;

	protected CommandSession(BBDeviceController controller) {
	}

	/**
	 * Forgets the queued replies and the current command.
	 */
	protected final synchronized void reset() {
		packets.clear();
		currentCommandId = -1;
	}

	/**
	 * Starts on a command that answers with several replies (a setting read, a CAPK list): the
	 * replies before it are forgotten.
	 */
	protected final void startSession() {
		reset();
	}

	protected final synchronized void clear() {
		packets.clear();
	}

	/**
	 * The command whose replies are coming in, or -1 before the first.
	 */
	protected final synchronized int getCurrentCommandId() {
		return currentCommandId;
	}

	protected final synchronized void enqueue(CommandPacket packet) {
		packets.add(packet);
		// The id follows the most recent reply, so replies to different commands leave it at the
		// last one's command.
		currentCommandId = packet.getCommandId();
	}
}
