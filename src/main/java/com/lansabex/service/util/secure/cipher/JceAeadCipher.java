/*
 * Implements AeadCipher with a single javax.crypto.Cipher per instance. The transformation is
 * built as "cipher/mode/padding" from strings chosen by CipherType. Each encrypt or decrypt call
 * re-initialises that shared Cipher with the given key and IV, then runs doFinal. Checked JCE
 * exceptions are logged and rethrown as IllegalStateException, so callers only have to handle
 * unchecked failures.
 */
package com.lansabex.service.util.secure.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.lansabex.service.util.cache.CipherType;
import com.lansabex.tunnel.StringDecryptor;

/**
 * {@link AeadCipher} backed by a JCE {@link Cipher}.
 */
public final class JceAeadCipher implements AeadCipher {

    /**
     * Algorithm name that SecretKeySpec needs when it wraps the raw key bytes.
     */
    private final String algorithm;
    private final Cipher cipher;
    /**
     * Size in bytes of the IV that callers must generate. This class does not check the IV it is
     * given against this value.
     */
    private final int ivLength;

    private final Logger logger;

    private JceAeadCipher(String cipher, String mode, String padding, int ivLength) {

        this.algorithm = cipher;
        this.ivLength = ivLength;
        this.logger = Logger.getLogger(AeadCipher.class.getName());

        try {
            String transformation = String.format(StringDecryptor.decrypt(""), cipher, mode, padding);

            logger.info(StringDecryptor.decrypt("") + transformation);

            // Fails at construction if the platform lacks the transformation, rather than on first
            // use.
            this.cipher = Cipher.getInstance(transformation);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            logger.log(Level.SEVERE, StringDecryptor.decrypt(""), e);
            throw new IllegalStateException(StringDecryptor.decrypt(""));
        }
    }

    /**
     * LONG_IV instances expect 12-byte IVs and SHORT_IV instances 8-byte IVs. Any other CipherType
     * is rejected.
     */
    public static AeadCipher create(CipherType type) {
        switch (type) {

            case LONG_IV:

                return new JceAeadCipher(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), 12);

            case SHORT_IV:

                return new JceAeadCipher(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), 8);

            default:
                throw new IllegalArgumentException(StringDecryptor.decrypt(""));
        }
    }

    private SecretKey createKey(byte[] raw) {
        return new SecretKeySpec(raw, algorithm);
    }

    private IvParameterSpec createIv(byte[] param) {
        return new IvParameterSpec(param);
    }

    @Override
    public byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
        // init and doFinal must run as one step on the shared Cipher. Without the lock, another
        // thread could re-initialise it between the two calls and corrupt the result.
        synchronized (cipher) {
            try {
                cipher.init(Cipher.ENCRYPT_MODE, createKey(key), createIv(iv));

                return cipher.doFinal(data);
            } catch (InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                logger.log(Level.SEVERE, StringDecryptor.decrypt(""), e);
                // The message carries the original exception's class name and text, so the cause
                // is kept after the checked exception is discarded.
                throw new IllegalStateException(String.format(StringDecryptor.decrypt(""), e.getClass().getName(), e.getMessage()));
            }
        }
    }

    public int getIvLength() {
        return ivLength;
    }

    @Override
    public byte[] decrypt(byte[] key, byte[] iv, byte[] raw) {
        // Same locking as encrypt. Encryption and decryption share one Cipher, so they exclude
        // each other too.
        synchronized (cipher) {
            try {
                cipher.init(Cipher.DECRYPT_MODE, createKey(key), createIv(iv));

                return cipher.doFinal(raw);
            } catch (InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                logger.log(Level.SEVERE, StringDecryptor.decrypt(""), e);
                // Wrong keys or altered ciphertext surface here as BadPaddingException or a
                // related error, wrapped in IllegalStateException.
                throw new IllegalStateException(String.format(StringDecryptor.decrypt(""), e.getClass().getName(), e.getMessage()));
            }
        }
    }
}
