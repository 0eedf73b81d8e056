/*
 * Encrypts and decrypts strings with DESede in CBC mode with PKCS5 padding. The key and IV are
 * static, decoded from hex when the class loads and replaceable through the two setters. encrypt
 * turns UTF-8 text into Base64 ciphertext, and decrypt reverses both steps. Each call builds a
 * fresh Cipher, so no cipher state carries between calls. The key and IV are shared across the
 * JVM, so a setter affects every later call from any caller.
 */
package com.solderia.common.license.mapper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.solderia.common.license.util.HexCodec;

/**
 * Provides cipher helper methods for triple DES encryption.
 */
public final class TripleDES {

    /* Hex encoded key and initialization vector, replaceable through the setters. */
    private static String keyHex  = "ENCRYPTION_KEY_HEX_PLACEHOLDER";
    private static String ivHex = "IV_HEX_PLACEHOLDER";

    /**
     * hexDecoder must stay declared above key and iv: static initializers run in textual order,
     * and moving it below would leave it null when they run.
     */
    private static final Function<String, byte[]> hexDecoder = HexCodec::fromHex;

    /**
     * Decoding runs at class initialization, so an odd-length hex string throws from fromHex and
     * the class fails to load.
     */
    private static byte[] key =  hexDecoder.apply(keyHex);
    private static byte[] iv = hexDecoder.apply(ivHex);



    /**
     * Performs the main encryption part.
     */
    public final static byte[] encryptBytes(byte[] decrypted) {
        // Any failure from createCipher or doFinal is rethrown as RuntimeException, with the input
        // bytes shown in hex.
        checkInitialized();

        Cipher c;
        try {
            c = createCipher(true);
            return c.doFinal(decrypted);
        } catch (Exception e) {
            throw new RuntimeException("Base 64 DES encryption failed for byte[] " + HexCodec.toHex(decrypted) + ". Reason : " + e.getMessage());
        }
    }

    /**
     * Performs the main decryption part.
     */
    public final static byte[] decryptBytes(byte[] encrypted) {
        checkInitialized();

        Cipher c;
        try {
            c = createCipher(false);
            return c.doFinal(encrypted);
        } catch (Exception e) {
            throw new RuntimeException("Base 64 DES decryption failed for byte[] " + HexCodec.toHex(encrypted) + ". Reason : " + e.getMessage());
        }
    }

    /**
     * Encrypts a String using TripleDES cipher. The String is encoded as UTF-8 bytes,
     * then passed to encryptBytes() to encrypt the data. After
     * encryption, the array is encoded with Base64. The array is unpacked as a String
     * and that value is returned.
     */
    public final static String encrypt(String s) {

        checkInitialized();

        try {
            // Errors from encryptBytes are caught again here and rewrapped, so the outer message
            // contains the byte-level message.
            byte[] bPlaintext = s.getBytes("UTF-8");
            byte[] bEncrypted = encryptBytes(bPlaintext);

            byte[] encoded = Base64.getEncoder().encode(bEncrypted);
            // Base64 output is ASCII only, so the platform default charset used here gives the
            // same string everywhere.
            return new String(encoded);
        } catch (Exception e) {
            throw new RuntimeException("Base 64 DES encryption failed for String " + s + ". Reason : " + e.getMessage());
        }
    }

    /**
     * Decrypts a String using TripleDES cipher.
     *
     */
    public final static String decrypt(String s) {

        checkInitialized();
        try {
            byte[] encryptedBytes = s.getBytes("UTF-8");
            // Text that is not valid Base64 makes the decoder throw IllegalArgumentException, and
            // that is wrapped below like any other failure.
            byte[] decoded = Base64.getDecoder().decode(encryptedBytes);
            byte[] decryptedBytes = decryptBytes(decoded);
            return new String(decryptedBytes, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException("Base 64 DES decryption failed for String " + s + ". Reason : " + e.getMessage());
        }
    }

    private final static void checkInitialized() {
        if (key == null || iv == null) {
            throw new RuntimeException("Encryption properties not initialized: key and initialization vector");
        }
    }

    private final static Cipher createCipher(boolean encryptMode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        checkInitialized();
        // With CBC over the 8-byte DES block, init rejects an IV of any other length with
        // InvalidAlgorithmParameterException, and a key the provider does not accept for DESede
        // fails with InvalidKeyException.
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");

        SecretKeySpec keyspec = new SecretKeySpec(key, "DESede");
        IvParameterSpec ivspec = new IvParameterSpec(iv);

        if (encryptMode) {
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        }

        return cipher;
    }

    /**
     * keyHex is assigned before decoding, so if decoding throws, keyHex holds the new text while
     * key keeps the old bytes.
     */
    public static void setEncryptionkey(String keyHex) {
        TripleDES.keyHex = keyHex;
        key = hexDecoder.apply(keyHex);
    }

    /**
     * Uses the same order as setEncryptionkey: ivHex changes first, and iv changes only if
     * decoding succeeds.
     */
    public static void setEncryptionkeyiv(String ivHex) {
        TripleDES.ivHex = ivHex;
        iv = hexDecoder.apply(ivHex);
    }

}
