/*
 * Maps the controller's transaction types and check-card modes onto the audio reader's enums
 * through TlvUtil.byName, matching by constant name; null, or a name with no counterpart, gives
 * null.
 */
package com.bbpos.bbdevice;

import com.bbpos.bb03z.AudioTypes;

/**
 * The controller's transaction types and check-card modes as the audio reader names them: the
 * constant of the same name, or null.
 */
final class EnumMappings {

	private EnumMappings() {
	}

	static AudioTypes.AudioTransactionType toAudioTransactionType(BBDeviceController.TransactionType type) {
		return TlvUtil.byName(type, AudioTypes.AudioTransactionType.class);
	}

	static AudioTypes.AudioCheckCardMode toAudioCheckCardMode(BBDeviceController.CheckCardMode mode) {
		return TlvUtil.byName(mode, AudioTypes.AudioCheckCardMode.class);
	}
}
