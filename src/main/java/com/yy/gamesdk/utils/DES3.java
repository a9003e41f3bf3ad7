package com.yy.gamesdk.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 与SDK服务器通讯的3DES加解密：3DES-ECB(PKCS5)，密文用Base64表示
 */
public class DES3 {
	// 与SDK服务器约定的密钥（占位，发布时替换；DESede取前24字节）
	public static final String KEY = "REPLACE_WITH_SDK_3DES_KEY_24B";

	private static final String ALGORITHM = "DESede";
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
	private static final String ENCODING = "UTF-8";

	private static Cipher getCipher(int mode) throws Exception {
		SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESedeKeySpec(KEY.getBytes(ENCODING)));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		return cipher;
	}

	public static String encryptThreeDESECB(String src) throws Exception {
		byte[] data = getCipher(Cipher.ENCRYPT_MODE).doFinal(src.getBytes(ENCODING));
		return Base64Util.encode(data);
	}

	public static String decryptThreeDESECB(String src) throws Exception {
		byte[] data = android.util.Base64.decode(src.trim(), android.util.Base64.DEFAULT);
		return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(data), ENCODING);
	}
}
