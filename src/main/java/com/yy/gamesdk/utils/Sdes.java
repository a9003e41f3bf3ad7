/*
 * Encrypts in one call: builds a DESede key from the raw key bytes, runs 3DES-ECB with PKCS5
 * padding and returns the raw cipher bytes.
 */
package com.yy.gamesdk.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES-ECB (PKCS5) encryption; the key's first 24 bytes are used.
 */
public class Sdes {

	public static byte[] des3EncodeECB(byte[] key, byte[] data) throws Exception {
		// DESedeKeySpec throws if the key has fewer than 24 bytes.
		SecretKey deskey = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key));
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, deskey);
		return cipher.doFinal(data);
	}
}
