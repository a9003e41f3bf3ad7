package com.yy.gamesdk.utils;

import android.util.Base64;

/**
 * Base64 encoding and decoding for saved objects.
 */
public class BASE64Coder {

	public static char[] encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP).toCharArray();
	}

	public static byte[] decodeBuffer(String str) {
		return Base64.decode(str, Base64.DEFAULT);
	}
}
