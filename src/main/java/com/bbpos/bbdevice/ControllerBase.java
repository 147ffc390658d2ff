/*
 * Final BBDeviceController subclass that adds nothing but a listener interface extending
 * BBDeviceControllerListener with three no-argument callbacks.
 */
package com.bbpos.bbdevice;

final class ControllerBase extends BBDeviceController {

	protected ControllerBase() {
		super();
	}

	interface ControllerEventListener extends BBDeviceControllerListener {
		public void onReady();

		public void onPending();

		public void onIdle();
	}
}
