package com.telredex.cdlib.protocol;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The message protocol's primitives: XOR of two blocks, and AES (ECB, PKCS#5 padding) with the session key.
 */
public class Algorithm {
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    public static byte[] encryptAES(byte[] data, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, data, key);
    }

    /** null when the data is not a message of this key. */
    public static byte[] decryptAES(byte[] data, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
