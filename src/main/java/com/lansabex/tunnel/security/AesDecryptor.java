/*
 * Decrypts base64 text with AES. The key is the digest of the passphrase bytes, and a fixed
 * 16-byte IV is used. decrypt runs key derivation, base64 decoding, decryption and charset
 * decoding in that order. The public debugEnabled flag switches on Log output that records only
 * tags and lengths.
 */
package com.lansabex.tunnel.security;

import android.util.Base64;
import android.util.Log;

import com.lansabex.tunnel.StringDecryptor;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesDecryptor {
    /**
     * Tag, cipher transformation, charset and digest names are resolved once, at class load,
     * through StringDecryptor.
     */
    private static final String TAG  = StringDecryptor.decrypt("k9AhqtBVU2b1lDA/strXQA");
    private static final String CIPHER_TRANSFORMATION   = StringDecryptor.decrypt("LicJArZn0HMcO+8RO/lgmixOv37Sdlkv");
    private static final String CHARSET_NAME    = StringDecryptor.decrypt("wiv0LY0A+fpvtEeuSJ9OYw");
    private static final String DIGEST_ALGORITHM = StringDecryptor.decrypt("WE2l7/E5Pi95VqEiCsSXxg");
    
    /**
     * The same 16-byte IV, one AES block, is used for every call, so ciphertext must have been
     * produced with this IV and the same key.
     */
    private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    
    /**
     * Public and mutable; when true, each step logs a tag and a length, and encoding failures are
     * logged as errors.
     */
    public static boolean debugEnabled = false;
    
    /**
     * Only UnsupportedEncodingException is wrapped. The other cipher and digest failures already
     * extend GeneralSecurityException and propagate as they are, and Base64.decode throws
     * IllegalArgumentException on malformed input.
     */
    public static String decrypt(String password, String base64EncodedCipherText) throws GeneralSecurityException {
        try {
            final SecretKeySpec key = deriveKey(password);
            logDebug(StringDecryptor.decrypt("NjOFUQg+xLf6mDFIV+cIqg"), base64EncodedCipherText);
            final byte[] encryptedBytes = Base64.decode(base64EncodedCipherText, Base64.NO_WRAP);
            logBytes(StringDecryptor.decrypt("15TQtiHVQMY8i1ZioRwKbQ"), encryptedBytes);
            final byte[] decryptedBytes = decryptAes(key, ZERO_IV, encryptedBytes);
            logBytes(StringDecryptor.decrypt("AZlCrjmy6cpfItO+0KSjnQ"), decryptedBytes);
			// The plaintext bytes are decoded with the same charset used to encode the passphrase.
			final String message = new String(decryptedBytes, CHARSET_NAME);
            logDebug(StringDecryptor.decrypt("LKw2sgdKw9vDo1pEWwYbtw"), message);
            return message;
        }
        catch (UnsupportedEncodingException e) {
            if(debugEnabled) {
                Log.e(TAG, StringDecryptor.decrypt("puhOyrJ/ysPUgVp9Zkm3qw"), e);
            }
            // Wrapping gives callers a single checked exception type to catch.
            throw new GeneralSecurityException(e);
        }
    }
    
    public static byte[] decryptAes(SecretKeySpec skey, byte[] iv, byte[] encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher is built for each call, so calls share no cipher state.
        final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(iv));
        final byte[] decrypted = cipher.doFinal(encrypted);
        logBytes(StringDecryptor.decrypt("cWriP70++XLDif/WK+rfRw"), decrypted);
        return decrypted;
    }
    
    /**
     * The key length equals the digest output length, which must be a valid AES key size of 16, 24
     * or 32 bytes for init to succeed.
     */
    private static SecretKeySpec deriveKey(String passphrase) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final MessageDigest digester = MessageDigest.getInstance(DIGEST_ALGORITHM);
        final byte[] bytes = passphrase.getBytes(CHARSET_NAME);
        digester.update(bytes, 0, bytes.length);
        final byte[] keyBytes = digester.digest();
        logBytes(StringDecryptor.decrypt("nG3Kq0uAthv5p82VnVm1HQ"), keyBytes);
        return new SecretKeySpec(keyBytes, StringDecryptor.decrypt("kPgECtJQm6Bpv53r1dFsGc"));
    }
    
    // only the length is logged; the text may be a secret
    private static void logDebug(String tag, String text) {
        if(debugEnabled) {
            Log.d(TAG, tag + StringDecryptor.decrypt("aOQmyWj8aK4W5cHj6bILDA") + text.length());
        }
    }

    // only the length is logged; the bytes may be key material or plaintext
    private static void logBytes(String tag, byte[] bytes) {
        if(debugEnabled) {
            Log.d(TAG, tag + StringDecryptor.decrypt("SHy90iHjqIf62KL4+w1MDw") + bytes.length);
        }
    }
}
