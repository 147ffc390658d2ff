/*
 * Declares the pending-command bookkeeping a link offers the controller: send a command, note its
 * acknowledgement, read or complete the pending id, or clear it.
 */
package com.bbpos.bbdevice;

/**
 * The direct command path over the audio jack: what the controller asks of the link that carries
 * its packets.
 */
interface AudioChannel {

	boolean sendCommand(Command command);

	void onAcknowledged();

	int getPendingCommandId();

	void completeCommand(PacketVariant packetVariant);

	void clearPendingCommand();
}
