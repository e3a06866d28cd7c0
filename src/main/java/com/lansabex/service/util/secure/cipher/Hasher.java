/*
 * Computes a one-shot digest of a byte array with a fixed MessageDigest algorithm, and turns a
 * missing algorithm into IllegalStateException.
 */
package com.lansabex.service.util.secure.cipher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.lansabex.tunnel.StringDecryptor;

public class Hasher {

    public static byte[] digest(byte[] message) {
        try {
            // Asks for a new MessageDigest on every call, so concurrent callers never share digest
            // state.
            return MessageDigest.getInstance(StringDecryptor.decrypt("")).digest(message);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(StringDecryptor.decrypt(""));
        }
    }
}
