/*
 * Stand-in for the audio-jack reader engine's encryption settings (com.bbpos.bb03z.AudioEncryption),
 * a vendor library whose protocol no file shows.
 */
package com.bbpos.bb03z;

public class AudioEncryption {
	public enum Method { TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19, MAC_METHOD_1, MAC_METHOD_2 }
	public enum KeySource {
		BY_DEVICE_16_BYTES_RANDOM_NUMBER, BY_DEVICE_8_BYTES_RANDOM_NUMBER, BOTH, BY_SERVER_16_BYTES_WORKING_KEY,
		BY_SERVER_8_BYTES_WORKING_KEY, STORED_IN_DEVICE_16_BYTES_KEY
	}
	public enum PaddingMethod { ZERO_PADDING, PKCS7 }
	public enum KeyUsage { TEK, TAK, TPK }
}
