/*
 * Holds one set of key and cipher settings: a password, a key size, an iteration count, a salt
 * size, a BreakRule and a CipherType. The nested Builder takes the password up front. In build()
 * it replaces every setting still at its sentinel (-1 or null) with a default and passes the
 * result to the constructor. The constructor copies the password array and rejects any key size
 * that the chosen mode's getValidSizes() does not list.
 */
package com.lansabex.service.util.cache;

import com.lansabex.tunnel.StringDecryptor;

import java.util.Arrays;

public class TextWindow{

    private final char [] password;
    private final int iterationCount;
    private final BreakRule breakRule;
    private final int saltSize;
    private final CipherType mode;
    private final int keySize;

    public static class Builder{

        private static final BreakRule DEFAULT_BREAK_RULE = BreakRule.DEFAULT;
        private static final CipherType DEFAULT_MODE = CipherType.DEFAULT;

        private char [] password;
        /**
         * -1 for the numbers and null for the rule and mode mark a setting as unset, which build()
         * then swaps for a default.
         */
        private int iterationCount = -1;
        private int saltSize = -1;
        private BreakRule breakRule = null;
        private int keySize = -1;
        private CipherType mode;


        public Builder(String password) {
            if(password == null){
                throw new IllegalArgumentException(StringDecryptor.decrypt(""));
            }
            this.password = password.toCharArray();
        }



        /**
         * Example: a Builder given only a password gives key size 128, 1000 iterations, salt size
         * 32 and the DEFAULT break rule and mode. The constructor still throws if 128 is not among
         * the DEFAULT mode's valid sizes.
         */
        public TextWindow build() {
            return new TextWindow(password, (keySize != -1 ? keySize:128),
                    (iterationCount != -1 ? iterationCount : 1000),
                    (saltSize != -1 ? saltSize : 32),
                    (breakRule != null ? breakRule : DEFAULT_BREAK_RULE),
                    (mode != null ? mode : DEFAULT_MODE));
        }
    }


    public TextWindow(char[] password, int keySize, int iterationCount, int saltSize, BreakRule breakRule, CipherType mode) {
        // The copy keeps later edits to the caller's array from reaching this object; a null array
        // throws NullPointerException here.
        this.password = Arrays.copyOf(password, password.length);
        this.iterationCount = iterationCount;
        this.breakRule = breakRule;
        this.saltSize = saltSize;
        this.mode = mode;

        // Linear search of the mode's sizes: keySize is stored only after an exact match,
        // otherwise IllegalArgumentException is thrown.
        int [] validSizes = mode.getValidSizes();
        boolean isValid = false;

        for (int size: validSizes) {
            if(keySize == size){
                isValid = true;
                break;
            }
        }

        if(!isValid){
            throw new IllegalArgumentException(StringDecryptor.decrypt(""));
        }

        this.keySize = keySize;
    }

    public CipherType getMode() {
        return mode;
    }

    public BreakRule getBreakRule() {
        return breakRule;
    }

    public int getKeySize() {
        return keySize;
    }

    public int getIterationCount(){
        return iterationCount;
    }

    /**
     * Returns the internal array itself, so a caller that edits it changes this object's password.
     */
    public char[] getPassword() {
        return password;
    }

    public int getSaltSize() {
        return saltSize;
    }
}
