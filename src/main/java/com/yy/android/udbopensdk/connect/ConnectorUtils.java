/*
 * Creates a fresh EC key pair per instance, hands out its public half as the request body, then
 * turns the gateway's reply into an EncryptCipher. getExchangeKeyReq and doExchangeKey both use
 * the same keyPair, so the reply must go to the instance whose key was sent. Failures in key
 * generation and in the exchange are logged, not thrown; a failed exchange comes back as
 * EXCHANGE_KEY_FAIL in ExchangeKeyResult.
 */
package com.yy.android.udbopensdk.connect;

import com.yy.android.udbopensdk.log.LogUtil;
import com.yy.android.udbopensdk.utils.EncryptCipher;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * Key exchange with the gateway: each side sends a temporary EC (secp256r1) public key (X.509
 * encoded); SHA-256 of the ECDH shared secret gives two AES-128 keys, the first 16 bytes for client
 * to server, the last 16 bytes for server to client.
 */
public class ConnectorUtils {
    private static final String TAG = "ConnectorUtils";
    /**
     * Stays null if generation failed; doExchangeKey then fails inside its try and returns
     * EXCHANGE_KEY_FAIL.
     */
    private KeyPair keyPair;

    public ConnectorUtils() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            LogUtil.e(TAG, "generate key failed: %s", e);
        }
    }

    public byte[] getExchangeKeyReq() {
        return keyPair.getPublic().getEncoded();
    }

    public ExchangeKeyResult doExchangeKey(byte[] replyBody) {
        ExchangeKeyResult result = new ExchangeKeyResult();
        try {
            // Any malformed or non-EC reply throws here and lands in the catch, so an empty or
            // garbled reply yields EXCHANGE_KEY_FAIL with a null cipher.
            PublicKey serverKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(replyBody));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(serverKey, true);
            byte[] keys = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
            result.cipher = new EncryptCipher(Arrays.copyOfRange(keys, 0, 16), Arrays.copyOfRange(keys, 16, 32));
            // The cipher is set only on this path, so callers must check err before using cipher.
            result.err = ConnectReporter.ConnectErr.UNKNOWN;
        } catch (Exception e) {
            LogUtil.e(TAG, "exchange key failed: %s", e);
            result.err = ConnectReporter.ConnectErr.EXCHANGE_KEY_FAIL;
        }
        return result;
    }

    public static class ExchangeKeyResult {
        public ConnectReporter.ConnectErr err;
        public EncryptCipher cipher;
    }
}
