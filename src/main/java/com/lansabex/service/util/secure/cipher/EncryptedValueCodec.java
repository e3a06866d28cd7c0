package com.lansabex.service.util.secure.cipher;

import android.util.Base64;

import java.security.SecureRandom;

import org.spongycastle.crypto.PBEParametersGenerator;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.digests.SHA512Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

import com.lansabex.service.util.cache.TextWindow;
import com.lansabex.tunnel.StringDecryptor;

/**
 * Class for encoding and decoding values stored in preferences. Value is converted to a string made of
 * the Base64 encoded salt, initial vector and ciphertext, joined by a separator.
 * <p>
 * To encrypt and decrypt the value a suitable {@link AeadCipher} instance is used. The key used by the
 * {@link AeadCipher} is derived with PBKDF2 from {@link TextWindow} data, including password, key
 * length, iteration count and digest.
 */
public final class EncryptedValueCodec {

    private static final String separator = StringDecryptor.decrypt("");

    private final TextWindow config;

    private final AeadCipher cipher;

    private final byte[] salt;

    private final byte[] wrappedKey;

    /**
     * Creates new codec using the given configuration.
     *
     * @param config TextWindow wrapping security parameters for <code>SecurePreferences</code>.
     * @return Initialized codec.
     */
    public static EncryptedValueCodec create(TextWindow config) {
        return new EncryptedValueCodec(config);
    }

    private EncryptedValueCodec(TextWindow config) {
        this.config = config;
        this.cipher = JceAeadCipher.create(config.getMode());

        salt = new byte[config.getSaltSize()];
        new SecureRandom().nextBytes(salt);
        wrappedKey = deriveKey(this.salt);
    }

    private String encodeBase64(byte[] raw) {
        return Base64.encodeToString(raw, Base64.NO_WRAP);
    }

    private byte[] decodeBase64(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }

    private byte[] deriveKey(byte[] salt) {
        byte[] derPass = PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(config.getPassword());

        PKCS5S2ParametersGenerator igenerator;
        switch (config.getBreakRule()) {

            case SHA1:
                igenerator = new PKCS5S2ParametersGenerator(new SHA1Digest());

                break;

            case SHA256:
                igenerator = new PKCS5S2ParametersGenerator(new SHA256Digest());

                break;

            case SHA512:
                igenerator = new PKCS5S2ParametersGenerator(new SHA512Digest());

                break;

            default:
                throw new IllegalStateException(StringDecryptor.decrypt(""));

        }

        igenerator.init(derPass, salt, config.getIterationCount());

        KeyParameter par = (KeyParameter) igenerator.generateDerivedParameters(config.getKeySize());
        return par.getKey();
    }

    /**
     * Encrypts given data and returns value suitable for storing in settings.
     *
     * @param clearText Data to be encrypted.
     * @return Value generated using {@link AeadCipher}.
     */
    public String encrypt(byte[] clearText) {
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[cipher.getIvLength()];
        random.nextBytes(iv);

        byte[] cipherText = cipher.encrypt(wrappedKey, iv, clearText);

        return String.format(StringDecryptor.decrypt(""), encodeBase64(salt), encodeBase64(iv), encodeBase64(cipherText));
    }

    /**
     * Decrypts given hash to clear text.
     *
     * @param hash Hash generated using <code>encrypt</code> method.
     * @return Clear text bytes.
     */
    public byte[] decrypt(String hash) {
        String[] split = hash.split(separator);

        if (split.length != 3) {
            throw new IllegalArgumentException(StringDecryptor.decrypt(""));
        }

        byte[] salt = decodeBase64(split[0]);
        byte[] iv = decodeBase64(split[1]);
        byte[] cipherText = decodeBase64(split[2]);

        byte[] key = deriveKey(salt);

        return cipher.decrypt(key, iv, cipherText);
    }
}
