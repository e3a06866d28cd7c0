/*
 * Implements the XXTEA block cipher over little-endian 32-bit words. Encryption packs the bytes
 * into words plus a trailing word holding the byte count, runs 6 + 52/n mixing rounds and returns
 * every word as bytes. Decryption runs the rounds in reverse and uses the recovered count to trim
 * the output, returning null when that count is out of range. Keys are cut or padded to 16 bytes,
 * and the string helpers use UTF-8 and TextCodec.
 */
package com.lansabex.tunnel.security;

import java.nio.charset.StandardCharsets;

public final class XxteaCipher {
    private static int mix(int sum, int next, int previous, int index, int keySelector, int[] keys) {
        // The XXTEA MX function: next and previous are the neighbouring words, and keySelector
        // with the low two bits of index picks one of four key words.
        return ((sum ^ next) + (keys[(index & 3) ^ keySelector] ^ previous)) ^ ((((previous >>> 5) ^ (next << 2)) + ((next >>> 3) ^ (previous << 4))));
    }

    public final static byte[] decryptWithKey(byte[] encodedData, String key) {
        return decryptBytes(encodedData, key.getBytes(StandardCharsets.UTF_8));
    }

    public final static byte[] decryptBytes(byte[] encodedData, byte[] keyByteArray) {
        // Empty input is returned as the same array, not copied.
        if (encodedData.length == 0) {
            return encodedData;
        }

        // The length word is not read from the raw input; it comes out of decryption as the last
        // word.
        final int[] dst_int = decryptWords(bytesToWords(encodedData, false), bytesToWords(padKey(keyByteArray), false));

        // Returns null when the decrypted length word is not consistent with the word count, for
        // example after decryption with a different key.
        return wordsToBytes(dst_int, true);
    }

    private static int[] decryptWords(int[] encodedIntArray, int[] keyIntArray) {
        final int encodedIntLen = encodedIntArray.length;
        final int n = encodedIntLen - 1;
        // Fewer than two words are returned unchanged; nonempty plaintext always yields at least
        // two words because of the added length word.
        if (n < 1) {
            return encodedIntArray;
        }

        int gamma, num_round, keySelector;
        int next = encodedIntArray[0], previous;
        gamma = 0x9e3779b9;
        // Round count falls as blocks grow: 2 words give 6 + 26 = 32 rounds, and 14 words give 6 +
        // 3 = 9.
        num_round = 6 + 52 / encodedIntLen;

        // Starts from rounds times delta, with int overflow wrapping, and subtracts delta down to
        // zero, repeating encryption's sum values in reverse.
        for (int sum = num_round * gamma; sum != 0; sum -= gamma) {
            keySelector = (sum >>> 2) & 3;

            int i = n;

            // Words are processed from last to first, the reverse of encryption; when the loop
            // ends i is 0, which is the index the final mix uses.
            for (; i > 0; i--) {
                previous = encodedIntArray[i - 1];
                next = encodedIntArray[i] -= mix(sum, next, previous, i, keySelector, keyIntArray);
            }

            previous = encodedIntArray[n];
            next = encodedIntArray[0] -= mix(sum, next, previous, i, keySelector, keyIntArray);
        }

        return encodedIntArray;
    }

    public final static String decryptString(String encodedText, String key) {
        final byte[] clearBytes = decryptWithKey(TextCodec.decode(encodedText), key);
        // A null from a failed length check is passed through as a null string.
        return clearBytes == null ? null : new String(clearBytes, StandardCharsets.UTF_8);
    }

    public final static byte[] encryptString(String data, String key) {
        return encryptBytes(data.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
    }

    public final static byte[] encryptBytes(byte[] data, byte[] keyByteArray) {
        // Empty data is returned as the same array.
        if (data.length == 0) {
            return data;
        }

        // Only the data gets the extra length word; the key words carry no length.
        final int[] dst_int = encryptWords(bytesToWords(data, true), bytesToWords(padKey(keyByteArray), false));

        // All words are kept, including the encrypted length, so the output length is a multiple
        // of 4 and at least 8 bytes.
        return wordsToBytes(dst_int, false);
    }

    private static int[] encryptWords(int[] plainIntArray, int[] keyIntArray) {
        final int plainIntLen = plainIntArray.length;
        final int n = plainIntLen - 1;
        if (n < 1) {
            return plainIntArray;
        }

        int gamma, num_round, keySelector;
        int next, previous = plainIntArray[n];
        gamma = 0x9e3779b9;
        num_round = 6 + 52 / plainIntLen;

        // Counts rounds down while sum grows by delta at the start of each round, the mirror of
        // decryptWords.
        for (int sum = 0; num_round-- > 0; ) {
            sum += gamma;
            keySelector = (sum >>> 2) & 3;

            int i = 0;
            // Forward pass over words 0 to n-1; i ends at n, the index used when mixing the last
            // word.
            for (; i < n; ++i) {
                next = plainIntArray[i + 1];
                previous = plainIntArray[i] += mix(sum, next, previous, i, keySelector, keyIntArray);
            }

            next = plainIntArray[0];

            previous = plainIntArray[n] += mix(sum, next, previous, i, keySelector, keyIntArray);
        }

        return plainIntArray;
    }

    public final static String encryptToText(String data, String key) {
        byte[] encrypted = encryptString(data, key);
        // The raw cipher bytes are turned into text with TextCodec, the same codec decryptString
        // decodes with.
        return encrypted == null ? null : TextCodec.encode(encrypted);
    }

    private final static byte[] padKey(byte[] keyByteArray) {
        final int keyLen = keyByteArray.length;
        // A 16-byte key is returned as the same array; others are copied into a new 16-byte array,
        // truncated beyond 16 bytes, with unused bytes left zero.
        if (keyLen == 16) {
            return keyByteArray;
        }

        byte[] key_bytes = new byte[16];
        System.arraycopy(keyByteArray, 0, key_bytes, 0, keyLen < 16 ? keyLen: 16);

        return key_bytes;
    }

    private final static byte[] wordsToBytes(int[] results, boolean includeLength) {
        int length = results.length << 2;

        if (includeLength) {
            // The last word holds the original byte count. Example: 3 words give 12 bytes, minus 4
            // for the length word leaves 8, so a stored count from 5 to 8 is accepted.
            final int endLength = results[results.length - 1];
            length -= 4;
            if (endLength < length - 3 || endLength > length) {
                return null;
            }

            length = endLength;
        }

        final byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i is taken from word i/4, shifted by 8 times (i mod 4), which gives
            // little-endian order.
            data[i] = (byte) (results[i >>> 2] >>> ((i & 3) << 3));
        }

        return data;
    }

    private final static int[] bytesToWords(byte[] byteArray, boolean includeLength) {
        int[] intArray;

        final int remain = byteArray.length & 3;
        // Rounds up to whole words. Example: 5 bytes give remain 1 and finalLen 2, and with the
        // length word the array has 3 entries, the last holding 5.
        final int finalLen = remain == 0 ? byteArray.length >>> 2 : (byteArray.length >>> 2) + 1;
        
        if (includeLength) {
            
            intArray = new int[finalLen + 1];
            intArray[finalLen] = byteArray.length;
        }
        else {
            
            intArray = new int[finalLen];
        }

        final int len = byteArray.length;
        for (int i = 0; i < len; i++) {
            int val = byteArray[i] & 0xff, sh = (i & 3) << 3;
            // ORs into zero-initialised ints, so bytes missing from a partial last word stay zero.
            intArray[i >>> 2] |= (val << sh);
        }

        return intArray;
    }
}
