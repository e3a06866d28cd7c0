/*
 * Encrypts and decrypts with a caller-supplied key and IV, and reports the IV length.
 */
package com.lansabex.service.util.secure.cipher;

public interface AeadCipher {

    byte[] encrypt(byte[] key, byte[] iv, byte[] data);

    byte[] decrypt(byte[] key, byte[] iv, byte[] raw);

    int getIvLength();
}
