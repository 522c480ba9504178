/*
 * Builds an RSA public key from a hex modulus and a hex exponent, then encrypts text with PKCS#1
 * v1.5 padding and returns the result as lowercase hex. parsePublicKey returns null when either
 * hex string fails to decode or key generation fails. Callers must check for null before passing
 * the key to encrypt.
 */
package com.syronor.knowction;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class RsaUtils {

    public static RSAPublicKey parsePublicKey(String keyModeHex, String keyExponentHex) {
        RSAPublicKey key = null;
        byte[] keyMode = null, keyExponent = null;
        try {

            // decodeHex rejects odd-length strings and non-hex characters. If the modulus decodes
            // but the exponent fails, keyExponent stays null and the method returns null.
            keyMode = Hex.decodeHex(keyModeHex.toCharArray());
            keyExponent = Hex.decodeHex(keyExponentHex.toCharArray());

        } catch (DecoderException e) {
            e.printStackTrace();
        }

        if (keyMode != null && keyExponent != null) {
            key = buildPublicKey(keyMode, keyExponent);
        }

        return key;
    }

    private static RSAPublicKey buildPublicKey(byte[] modulus, byte[] publicExponent) {

        RSAPublicKey key;
        // The bytes are read as unsigned, so hex whose first byte is 0x80 or above stays positive,
        // with or without a leading "00".
        RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(new BigInteger(1, modulus),
                new BigInteger(1, publicExponent));
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            key = (RSAPublicKey)factory.generatePublic(pubKeySpec);

        } catch (InvalidKeySpecException | NullPointerException | NoSuchAlgorithmException e) {
            key = null;
            e.printStackTrace();
        }

        return key;
    }

    /**
     * The text is converted to bytes in the platform default charset and encrypted in one block.
     * With PKCS#1 padding, the input may be at most the modulus size minus 11 bytes, for example
     * 245 bytes for a 2048-bit key. Longer input throws.
     */
    public static String encrypt(PublicKey key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] temp = cipher.doFinal(text.getBytes());
        return new String(Hex.encodeHex(temp));
    }

}
