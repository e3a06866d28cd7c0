/*
 * Puts text on the system clipboard as a plain-text clip whose label is the text itself.
 */
package com.lansabex.tunnel.security;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public final class AndroidUtils {

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }
}
