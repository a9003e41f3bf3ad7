package com.yy.gamesdk.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES-ECB(PKCS5) 加密，密钥取前24字节
 */
public class Sdes {

	public static byte[] des3EncodeECB(byte[] key, byte[] data) throws Exception {
		SecretKey deskey = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key));
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, deskey);
		return cipher.doFinal(data);
	}
}
