/*
 * Reads raw resources or whole streams as UTF-8 text and writes strings to files as UTF-8, closing
 * each stream it opens or is given.
 */
package com.lansabex.service.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    public static String readRawResource(Context context, int id) throws IOException {
        return readStream(context.getResources().openRawResource(id));
    }

    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String readStream(InputStream stream) throws IOException {
        // The try-with-resources closes the caller's stream even when a read fails, so a caller
        // hands ownership of it over.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Each read returns up to 4096 bytes and -1 only at the end of the stream; only the n
            // bytes read are copied.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static void writeFile(File file, String content) throws IOException {
        // FileOutputStream truncates an existing file, so the content replaces the old text
        // instead of being appended.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
