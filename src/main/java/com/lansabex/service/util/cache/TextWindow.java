package com.lansabex.service.util.cache;

import com.lansabex.tunnel.StringDecryptor;

import java.util.Arrays;

public class TextWindow{

    private final char [] chars;
    private final int maxLength;
    private final BreakRule breakRule;
    private final int overlap;
    private final CipherType mode;
    private final int chunkSize;

    public static class Builder{

        private static final BreakRule DEFAULT_BREAK_RULE = BreakRule.DEFAULT;
        private static final CipherType DEFAULT_MODE = CipherType.DEFAULT;

        private char [] chars;
        private int maxLength = -1;
        private int overlap = -1;
        private BreakRule breakRule = null;
        private int chunkSize = -1;
        private CipherType mode;


        public Builder(String text) {
            if(text == null){
                throw new IllegalArgumentException(StringDecryptor.decrypt(""));
            }
            this.chars = text.toCharArray();
        }



        public TextWindow build() {
            return new TextWindow(chars, (chunkSize != -1 ? chunkSize:128),
                    (maxLength != -1 ? maxLength : 1000),
                    (overlap != -1 ? overlap : 32),
                    (breakRule != null ? breakRule : DEFAULT_BREAK_RULE),
                    (mode != null ? mode : DEFAULT_MODE));
        }
    }


    public TextWindow(char[] source, int chunkSize, int maxLength, int overlap, BreakRule breakRule, CipherType mode) {
        this.chars = Arrays.copyOf(source, source.length);
        this.maxLength = maxLength;
        this.breakRule = breakRule;
        this.overlap = overlap;
        this.mode = mode;

        int [] size = mode.getValidSizes();
        boolean isValid = false;

        for (int i: size) {
            if(chunkSize == i){
                isValid = true;
                break;
            }
        }

        if(!isValid){
            throw new IllegalArgumentException(StringDecryptor.decrypt(""));
        }

        this.chunkSize = chunkSize;
    }

    public CipherType getMode() {
        return mode;
    }

    public BreakRule getBreakRule() {
        return breakRule;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getMaxLength(){
        return maxLength;
    }

    public char[] getChars() {
        return chars;
    }

    public int getOverlap() {
        return overlap;
    }
}
