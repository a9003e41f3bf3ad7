/*
 * Each call builds a fresh AES-ECB cipher from the seed. Every failure, from a null seed to bad
 * Base64 or padding, is swallowed and returned as null, so a null result cannot be told apart from
 * a null input.
 */
package com.yy.android.udbopensdk.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 与其他应用交换账号时的字符串加解密：AES，密钥取 seed 的 SHA-256 前 16 字节，结果 Base64。
 * 输入为空时返回空。
 */
public class EncryptUtils {

    public static String encrypt(String seed, String plain) {
        if (plain == null) {
            return null;
        }
        try {
            // The result is Base64 without line breaks, matching the NO_WRAP decode in decrypt.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, seed).doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String seed, String enc) {
        if (enc == null) {
            return null;
        }
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(Base64.decode(enc, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String seed) throws Exception {
        // Whatever its length, the seed hashes to 32 bytes; copyOf keeps the first 16, which gives
        // an AES-128 key.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
