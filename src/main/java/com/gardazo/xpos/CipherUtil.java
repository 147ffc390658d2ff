/*
 * Encrypts in ECB mode without padding through the standard Cipher API. Any exception, such as a
 * bad key or a data length that is not a multiple of 8, is logged through PosLog and comes back as
 * an empty array.
 */
package com.gardazo.xpos;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Block encryption without padding: DES for an 8-byte key, triple DES for a 16- or 24-byte key.
 * The data length must be a multiple of 8; on any failure an empty array comes back.
 */
public class CipherUtil {

	public static byte[] encrypt(byte[] key, byte[] data) {
		try {
			Cipher cipher;
			if (key.length == 8) {
				cipher = Cipher.getInstance("DES/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			} else {
				// A 16-byte key becomes K1 K2 K1 by copying its first 8 bytes to the end.
				byte[] key24 = new byte[24];
				System.arraycopy(key, 0, key24, 0, 16);
				System.arraycopy(key, key.length == 24 ? 16 : 0, key24, 16, 8);
				cipher = Cipher.getInstance("DESede/ECB/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
			}
			return cipher.doFinal(data);
		} catch (Exception e) {
			PosLog.logException(e);
			return new byte[0];
		}
	}
}
