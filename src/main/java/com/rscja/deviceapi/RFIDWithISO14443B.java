/*
 * Wraps the DeviceAPI calls for ISO 14443 type B CPU cards behind a shared singleton. It turns
 * hex-string commands into char arrays and card replies back into hex strings. sendCommand and
 * reset read the native reply in the same layout: the status at index 0 must be 0, the payload
 * length at index 1 must be nonzero, and the payload starts at index 2. Any other reply, or a null
 * one, is logged and gives null.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

/**
 * <strong>RFIDEasy</strong>
 * <p>
 * ISO14443B接口
 */
public class RFIDWithISO14443B extends RFIDDeviceBase {

	 private static RFIDWithISO14443B instance = null;

	/**
	 * 获取实例对象
	 *
	 * @return RFIDWithISO14443B实例对象
	 * @throws ConfigurationException
	 */
	public static RFIDDeviceBase getInstance() throws ConfigurationException {
		// Returns the same object as getTypedInstance, typed as the base class.
		return getTypedInstance();
	}

	/**
	 * 获取实例对象
	 *
	 * @return RFIDWithISO14443B实例对象
	 * @throws ConfigurationException
	 */
	public static synchronized RFIDWithISO14443B getTypedInstance() throws ConfigurationException {
		if (instance == null) {
			synchronized (RFIDWithISO14443B.class) {
				if (instance == null) {
					instance = new RFIDWithISO14443B();
				}
			}
		}
		return instance;
	}

	protected RFIDWithISO14443B() throws ConfigurationException {
	}

	/**
	 * 发送ISO14443B命令
	 *
	 * @param cmd
	 *            要发送的指令
	 * @return 返回卡片应答的内容；null表示发送命令失败
	 */
	public String sendCommand(String cmd) {
		String result = null;

		// Empty or non-hex input is rejected before any native call and returns null.
		if (StringUtility.isEmpty(cmd)) {
			Log.e("RFIDWithISO14443B", "sendCommand() err:cmd  is empty");
		} else if (!StringUtility.isHexNumberRex(cmd)) {
			Log.e("RFIDWithISO14443B", "sendCommand() err:cmd  not hex");
		} else {
			char[] buffer = StringUtility.hexString2Chars(cmd);

			char[] out = getDeviceAPI().ISO14443B_cpu_command(buffer, buffer.length);
			// For example, a reply {0x00, 0x02, 0x90, 0x00} copies two chars, 0x90 and 0x00, from
			// index 2 into the buffer before the hex conversion. A status of 0 with a length of 0
			// counts as failure.
			if (out != null && out[0] == 0x00 && out[1] != 0x00) {
				char[] receiveBuffer = new char[out[1]];
				for (int i = 0; i < receiveBuffer.length; i++) {
					receiveBuffer[i] = out[2 + i];
				}
				result = StringUtility.chars2HexString(receiveBuffer, receiveBuffer.length);
			}
			else {
				Log.e("RFIDWithISO14443B", "sendCommand() err:"+(out==null ? "null" : out[0]));
			}
		}
		return result;
	}

	/**
	 * 复位卡片
	 *
	 * @return 返回卡片的ATR（相当于Answer to Reset字），null表示发送命令失败
	 */
	public String reset() {
		// Uses the same status, length and payload layout as sendCommand, so a reply with a
		// payload length of zero also returns null.
		char[] rlt = getDeviceAPI().ISO14443B_cpu_reset();
		String result = null;
		if (rlt != null && rlt[0] == 0x00 && rlt[1] != 0x00) {
			char[] receiveBuffer = new char[rlt[1]];
			for (int i = 0; i < receiveBuffer.length; i++) {
				receiveBuffer[i] = rlt[2 + i];
			}
			result = StringUtility.chars2HexString(receiveBuffer, receiveBuffer.length);
		}
		else {
			Log.e("RFIDWithISO14443B", "reset() err:"+(rlt==null ? "null" : rlt[0]));
		}
		return result;
	}
}
