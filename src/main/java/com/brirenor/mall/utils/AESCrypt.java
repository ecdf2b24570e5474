/*
 * Turns short strings into storable Base64 text and back. Each encrypt call draws a fresh IV, so
 * the same input gives different output every time. decrypt splits the first 16 bytes back off as
 * that IV before decrypting the rest. The key is rebuilt on every call from the constant
 * passphrase, so both methods always use the same key without any shared state.
 */
package com.brirenor.mall.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC for the login saved with the account. The key is the SHA-256 of a fixed
 * passphrase. encrypt gives Base64 of a random 16-byte IV followed by the ciphertext, and decrypt
 * takes exactly that form back.
 */
public class AESCrypt {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String PASSPHRASE = "com.brirenor.mall.saved-login";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int IV_LENGTH = 16;

    public static String encrypt(String message) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV per message means equal plaintexts, such as two equal passwords, never
        // produce equal stored text.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(message.getBytes(UTF_8));
        // Output layout is the IV followed by the ciphertext. For example, a 5-byte UTF-8 message
        // pads to one 16-byte block, which gives 32 bytes and 44 Base64 characters.
        byte[] out = new byte[IV_LENGTH + cipherText.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String base64) throws GeneralSecurityException {
        byte[] in = Base64.decode(base64, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read from the first IV_LENGTH bytes. Input shorter than that throws here, and
        // input encrypted under another key normally fails on padding in doFinal.
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF_8);
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        // SHA-256 yields 32 bytes, and that key length is what makes this AES-256.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(PASSPHRASE.getBytes(UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
