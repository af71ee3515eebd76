package com.pelsatix.ldxdevicepassport.util;

import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding helpers that carry ciphertext as Base64 text.
 */
public class EncryptionUtils {

    private static final String CIPHER_ALGORITHM = "AES";
    private static final String CIPHER_MODE = "CBC";
    private static final String PADDING_MODE = "PKCS5Padding";
    private static final String CHARACTER_CODE = "UTF-8";

    private static final String TAG = EncryptionUtils.class.getSimpleName();

    private static Cipher cipher = null;

    /**
     * Exist only to defeat instantiation.
     */
    private EncryptionUtils() {
        // do nothing.
    }

    public static SecretKeySpec generateSecretKey(byte[] encodedKey) {
        return new SecretKeySpec(encodedKey, CIPHER_ALGORITHM);
    }

    public static AlgorithmParameterSpec getIV(byte[] iv) {
        return new IvParameterSpec(iv);
    }

    /**
     * Replaces the shared static cipher on every call, so each encrypt or decrypt starts from a
     * new instance; both are synchronized, so no call runs on another's cipher.
     */
    private static void createCipher() {
        try {
            cipher = Cipher.getInstance(CIPHER_ALGORITHM + "/" + CIPHER_MODE + "/" + PADDING_MODE);
        } catch (Exception e) {
            Log.e(TAG, "Getting cipher instance failed.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * @param iv     Vector data for AES when using CBC mode.
     */
    private static void cipherInitialize(int mode, Key key, AlgorithmParameterSpec iv) {
        try {
            // AES keys must be 16, 24 or 32 bytes and the IV 16 bytes. Bad lengths surface as
            // RuntimeException, not GeneralSecurityException.
            cipher.init(mode, key, iv);
        } catch (Exception e) {
            Log.e(TAG, "Cipher initialize failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * @param data Encryption data. byte[] : getBytes()
     * @return Encrypted data.
     */
    public static synchronized String encrypt(byte[] data, Key key, AlgorithmParameterSpec iv) throws GeneralSecurityException {
        createCipher();

        cipherInitialize(Cipher.ENCRYPT_MODE, key, iv);

        // Do encrypting.
        byte[] byteEncrypt = cipher.doFinal(data);

        // Base64.DEFAULT wraps the output into lines. Decrypt decodes with the same flag.
        return Base64.encodeToString(byteEncrypt, Base64.DEFAULT);
    }

    /**
     * @param data Decryption data.
     * @return Decrypted data.
     */
    public static synchronized String decrypt(String data, Key key, AlgorithmParameterSpec iv) throws GeneralSecurityException {
        createCipher();

        cipherInitialize(Cipher.DECRYPT_MODE, key, iv);

        try {
            // Do decrypting.
            byte[] byteText = Base64.decode(data.getBytes(), Base64.DEFAULT);
            // Malformed Base64, null input, wrong key or bad padding all reach the caller as
            // GeneralSecurityException.
            byte[] byteDecrypt = cipher.doFinal(byteText);

            // Plaintext is read back as UTF-8, so callers should encrypt UTF-8 bytes.
            return new String(byteDecrypt, CHARACTER_CODE);
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
    }
}
