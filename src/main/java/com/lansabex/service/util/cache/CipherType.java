package com.lansabex.service.util.cache;

/**
 * The cipher of the secure preferences, by the length of its initial vector, with the key sizes (bits) it takes.
 */
public enum CipherType {
    LONG_IV,
    SHORT_IV;

    public static final CipherType DEFAULT = LONG_IV;

    public int[] getValidSizes() {
        return new int[]{128, 192, 256};
    }
}
