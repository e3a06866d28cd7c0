/*
 * Guards GWT RPC use. checkGwtRpcEnabled reads the system property named by GWT_RPC_PROPERTY_NAME
 * and throws UnsupportedOperationException unless the value parses as true.
 */
package com.google.common.primitives;

import com.google.common.annotations.GwtCompatible;
import com.google.common.base.Strings;
import com.lansabex.tunnel.StringDecryptor;

@GwtCompatible(emulated = true)
final class Platform {
    private static final String GWT_RPC_PROPERTY_NAME =
            StringDecryptor.decrypt("");

    private Platform() {}

    static void checkGwtRpcEnabled() {
        String propertyName = GWT_RPC_PROPERTY_NAME;
        // Boolean.parseBoolean ignores case and gives false for null or any other text, so only
        // the text true lets the call return.
        if (!Boolean.parseBoolean(
                System.getProperty(propertyName, StringDecryptor.decrypt("")))) {
            throw new UnsupportedOperationException(
                    Strings.lenientFormat(
                            StringDecryptor.decrypt(""),
                            propertyName,
                            StringDecryptor.decrypt(""),
                            StringDecryptor.decrypt("")));
        }
    }
}
