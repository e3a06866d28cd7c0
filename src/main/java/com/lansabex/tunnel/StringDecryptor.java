/*
 * Turns encoded string literals back into text, using one shared StringFogImpl instance and a
 * fixed key.
 */
package com.lansabex.tunnel;

import com.github.megatronking.stringfog.xor.StringFogImpl;

public final class StringDecryptor {

    private static final StringFogImpl decryptor;

    static {
        decryptor = new StringFogImpl();
    }

    public static String decrypt(String s){
        return decryptor.decrypt(s, "@oKRATOS");
    }

}
