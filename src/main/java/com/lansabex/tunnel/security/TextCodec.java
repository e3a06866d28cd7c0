package com.lansabex.tunnel.security;

import android.util.Base64;

/**
 * The text form of XxteaCipher's bytes (Base64).
 */
public final class TextCodec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
