/*
 * Wraps two AES-CTR ciphers, one per direction, each started with a zero IV and kept running
 * across calls. Because the keystream advances with every byte, data must be encrypted and
 * decrypted in exactly the order it is sent and received; skipping or repeating bytes puts a side
 * out of step for everything after.
 */
package com.yy.android.udbopensdk.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密通道：每个方向一个 AES/CTR 密钥流，按收发顺序连续使用
 */
public class EncryptCipher {
    private final Cipher out;
    private final Cipher in;

    public EncryptCipher(byte[] sendKey, byte[] receiveKey) throws Exception {
        out = stream(Cipher.ENCRYPT_MODE, sendKey);
        in = stream(Cipher.DECRYPT_MODE, receiveKey);
    }

    private static Cipher stream(int mode, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    public byte[] encrypt(byte[] data) {
        return out.update(data);
    }

    /**
     * 原地解密 data[off, off + len)
     */
    public void decrypt(byte[] data, int off, int len) {
        // CTR turns each input byte into one output byte, so plain holds len bytes and is copied
        // back over the ciphertext range.
        byte[] plain = in.update(data, off, len);
        System.arraycopy(plain, 0, data, off, len);
    }
}
