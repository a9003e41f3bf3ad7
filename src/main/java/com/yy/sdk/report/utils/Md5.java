/*
 * Hashes the string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lower-case hex
 * digits; a null text throws NullPointerException.
 */
package com.yy.sdk.report.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

    /**
     * MD5 of a string (UTF-8), in lower-case hex.
     */
    public static String encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff widens the byte without sign extension, so byte -1 prints as ff rather
                // than ffffffff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
