/*
 * Builds printer bit-image commands for a barcode pattern, and maps the controller's NDEF record
 * types onto the BLE engine's by constant name.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.BleController;

import java.io.ByteArrayOutputStream;

/**
 * Printer and NFC values the controller builds for the device.
 */
final class DataHelper {

	private DataHelper() {
	}

	/**
	 * A barcode's modules ('1' black, '0' white), one pixel wide each, repeated down height rows,
	 * as bit-image bands of eight rows: ESC * 0, the width little-endian, one byte a column with
	 * the top row in bit 7, then a line feed.
	 */
	static byte[] encodeBarcodeBits(String bits, int height) {
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		for (int top = 0; top < height; top += 8) {
			// Mask of the rows this band covers: height 20 gives 0xFF, 0xFF and then 0xF0, whose
			// top four bits are the last four rows. A height of 0 writes no band.
			int column = (0xFF << (8 - Math.min(8, height - top))) & 0xFF;
			command.write(0x1B);
			command.write(0x2A);
			command.write(0x00);
			command.write(bits.length());
			command.write(bits.length() >> 8);
			for (int x = 0; x < bits.length(); x++) {
				command.write(bits.charAt(x) == '1' ? column : 0);
			}
			command.write(0x0A);
		}
		return command.toByteArray();
	}

	static BleController.NdefRecord toNdefRecordType(BBDeviceController.ReadNdefRecord record) {
		return TlvUtil.byName(record, BleController.NdefRecord.class);
	}
}
