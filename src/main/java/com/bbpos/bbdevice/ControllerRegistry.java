/*
 * A single static, unsynchronized slot holding one controller; each write replaces the last.
 */
package com.bbpos.bbdevice;

/**
 * Holds the controller that was created last, for the parts of the SDK that are not handed one.
 */
final class ControllerRegistry {

	static BBDeviceController controller;

	private ControllerRegistry() {
	}
}
