// Stand-in for StringFog's runtime decoder (the served release has another API): it decodes nothing
// and gives back the text that it is given, so every hidden string stays hidden.
package com.github.megatronking.stringfog.xor;

public final class StringFogImpl {

    public String decrypt(String data, String key) {
        return data;
    }
}
