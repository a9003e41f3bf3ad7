/*
 * Null-or-zero-length test; a string made only of spaces counts as non-empty.
 */
package com.yy.gamesdk.utils;

public class StringUtil {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
