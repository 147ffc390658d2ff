package com.bbpos.bbdevice001;

/**
 * Carries the engine's writes onto one link. Each subclass writes to the stream of its own link.
 */
abstract class DataSender {

	/**
	 * Pushes out anything the link still holds.
	 */
	protected abstract void flush();

	/**
	 * Writes the data onto the link.
	 */
	protected abstract void send(byte[] data);
}
