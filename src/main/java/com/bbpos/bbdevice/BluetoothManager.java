package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.PipedInputStream;
import java.util.Hashtable;
import java.util.UUID;

/**
 * The Bluetooth links (classic and low energy) of the controller, the command waiting for its
 * reply on them, and the BER-TLV decoder the controller uses.
 */
final class BluetoothManager {

	enum NotifyID {
		NotifyOnBTv2Disconnected,
		NotifyOnBTv4Disconnected
	}

	static BluetoothDevice connectedDevice;
	static BluetoothSocket connectedSocket;
	static UUID characteristicUuid;

	boolean readerActive = false;
	BluetoothGatt gatt;
	BluetoothGattCharacteristic writeCharacteristic;

	private final Context context;
	private final BBDeviceController controller;
	private PipedInputStream inputStream;
	private int pendingCommandId = -1;

	BluetoothManager(Context context, BBDeviceController controller) {
		this.context = context;
		this.controller = controller;
	}

	void scanBTv2(String[] deviceNamePrefixes, int scanTimeout) {
	}

	void scanBTv4(String[] deviceNamePrefixes, int scanTimeout) {
	}

	void stopBTv2Scan() {
	}

	void stopBTv4Scan() {
	}

	BluetoothDevice findBTv2Device(BluetoothDevice device) {
		return null;
	}

	void connectBTv2(BluetoothDevice device) {
	}

	void connectBTv2Socket(BluetoothDevice device, BluetoothSocket socket) {
	}

	void connectBTv4(BluetoothDevice device) {
	}

	void connectBTv4Gatt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipedInputStream inputStream, Object lock) {
	}

	void disconnectBTv2(NotifyID notifyId) {
	}

	void disconnectBTv4() {
	}

	void stopReader() {
		readerActive = false;
	}

	PipedInputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Refused (false) while another command still waits for its reply.
	 */
	synchronized boolean sendCommand(Command command) {
		if (pendingCommandId != -1) {
			return false;
		}
		pendingCommandId = command.getCommandId();
		return true;
	}

	synchronized void onAcknowledged() {
	}

	synchronized int getPendingCommandId() {
		return pendingCommandId;
	}

	synchronized void completeCommand(PacketVariant packetVariant) {
		if (packetVariant.getCommandId() == pendingCommandId) {
			pendingCommandId = -1;
		}
	}

	synchronized void clearPendingCommand() {
		pendingCommandId = -1;
	}

	/**
	 * BER-TLV as hex strings: tags of one or more bytes, lengths in the short form or as 81 xx /
	 * 82 xx xx.
	 */
	static final class TlvDecoder {

		private TlvDecoder() {
		}

		/**
		 * The end of the tag that starts at index i, or -1 when it is cut short. A first byte with
		 * all five low bits set is followed by more bytes, each with bit 8 set but the last.
		 */
		static int tagEnd(String hex, int i) {
			if (i + 2 > hex.length()) {
				return -1;
			}
			boolean more = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F;
			i += 2;
			while (more) {
				if (i + 2 > hex.length()) {
					return -1;
				}
				more = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x80) != 0;
				i += 2;
			}
			return i;
		}

		/**
		 * The length field for a value of this many bytes, such as "06", "8180" or "820100".
		 */
		static String encodeLength(int length) {
			if (length < 0x80) {
				return CommandCodec.encodeByte((byte) length);
			} else if (length < 0x100) {
				return "81" + CommandCodec.encodeByte((byte) length);
			}
			return "82" + CommandCodec.encodeByte((byte) (length >> 8)) + CommandCodec.encodeByte((byte) length);
		}

		/**
		 * Tag to value, both upper-case hex. Input that is not hex, or not whole TLV elements to
		 * its end, gives an empty table.
		 */
		static Hashtable<String, String> decode(String tlv) {
			Hashtable<String, String> result = new Hashtable<String, String>();
			if (tlv == null || tlv.length() % 2 != 0 || !TlvUtil.isHex(tlv)) {
				return result;
			}
			int i = 0;
			while (i < tlv.length()) {
				int tagEnd = tagEnd(tlv, i);
				if (tagEnd < 0 || tagEnd + 2 > tlv.length()) {
					return new Hashtable<String, String>();
				}
				int length = Integer.parseInt(tlv.substring(tagEnd, tagEnd + 2), 16);
				int valueStart = tagEnd + 2;
				if (length == 0x81 || length == 0x82) {
					valueStart += 2 * (length - 0x80);
					if (valueStart > tlv.length()) {
						return new Hashtable<String, String>();
					}
					length = Integer.parseInt(tlv.substring(tagEnd + 2, valueStart), 16);
				} else if (length > 0x7F) {
					return new Hashtable<String, String>();
				}
				int valueEnd = valueStart + 2 * length;
				if (valueEnd > tlv.length()) {
					return new Hashtable<String, String>();
				}
				result.put(tlv.substring(i, tagEnd).toUpperCase(), tlv.substring(valueStart, valueEnd).toUpperCase());
				i = valueEnd;
			}
			return result;
		}
	}
}
