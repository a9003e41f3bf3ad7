/*
 * Computes Base64-encoded HMAC-SHA1 signatures of strings, using one key fixed at construction.
 */
package com.yy.gamesdk.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMAC_SHA1Signature {
	private static final String ENCODING = "UTF-8";
	private static final String HMAC_SHA1 = "HmacSHA1";

	private Mac mac = null; // HMAC-SHA1
	
	/**
	 * 
	 * @param key The signing key.
	 */
	public HMAC_SHA1Signature(String key) {
        try {
					// The key's UTF-8 bytes become the MAC key; if setup throws, the trace is
					// printed and mac stays null.
					SecretKeySpec signKey = new SecretKeySpec(key.getBytes(ENCODING), HMAC_SHA1);
					mac = Mac.getInstance(HMAC_SHA1);
					mac.init(signKey);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				}
    }
	
	public String getSignature(String data) {
        return Base64Util.encode(computeSignature(data));
    }
	
    /**
     * The data string is turned into UTF-8 bytes and passed to sign; getSignature then
     * Base64-encodes the result.
     */
    private byte[] computeSignature(String baseString){
        byte[] text = null;
        try {
			text = baseString.getBytes(ENCODING);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return sign(text);
    }
    private byte[]sign(byte[] text){
        if (text == null) {
            return null;
        }
        // The one Mac is reset before each doFinal, so earlier input never mixes into a new
        // signature; null text skips the MAC and returns null.
        mac.reset();
        return mac.doFinal(text);
    }
}
