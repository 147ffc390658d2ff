/*
 * Maps controller terminal-setting statuses onto BleController ones by constant name; valueOf
 * throws IllegalArgumentException when the reader enum has no constant of that name.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;

/**
 * Maps the controller's terminal-setting status onto the reader's, constant for constant of the
 * same name. A null status maps to null.
 */
final class EnumMappers {

	private EnumMappers() {
	}

	static BleController.TerminalSettingStatus mapTerminalSettingStatus(BBDeviceController.TerminalSettingStatus status) {
		return status == null ? null : BleController.TerminalSettingStatus.valueOf(status.name());
	}
}
