package com.yy.gamesdk.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES encryption and decryption for talking to the SDK server: 3DES-ECB (PKCS5), the cipher text
 * in Base64.
 */
public class DES3 {
	// The key agreed with the SDK server (a placeholder, replaced for release; DESede takes the first
	// 24 bytes).
	public static final String KEY = "REPLACE_WITH_SDK_3DES_KEY_24B";

	private static final String ENCODING = "UTF-8";

	public static String encryptThreeDESECB(String src) throws Exception {
		byte[] data = Sdes.des3EncodeECB(KEY.getBytes(ENCODING), src.getBytes(ENCODING));
		return Base64Util.encode(data);
	}

	public static String decryptThreeDESECB(String src) throws Exception {
		SecretKey deskey = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(KEY.getBytes(ENCODING)));
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, deskey);
		byte[] data = Base64.decode(src.trim(), Base64.DEFAULT);
		return new String(cipher.doFinal(data), ENCODING);
	}
}
