/*
 * Records uncaught exceptions to files before passing them on. install creates one shared
 * instance, which remembers whatever default handler was set at that moment, and registers it as
 * the process default. uncaughtException then builds a text report of the throwable's stack trace
 * and its direct cause. It writes the report to two files and hands the throwable to the saved
 * handler.
 */
package com.lansabex.service;

import android.content.Context;

import com.lansabex.tunnel.StringDecryptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private File crashLogFile;

    private static final String LOG_TAG =
            StringDecryptor.decrypt("");

    private CrashHandler(Context context) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context;
        crashLogFile = new File(this.context.getFilesDir(),
                StringDecryptor.decrypt(""));
    }

    public static void install(Context context) {
        // Calling install again keeps the first instance, with its original context and saved
        // handler, but registers it as the default once more.
        if (instance == null) {
            instance = new CrashHandler(context);
        }
        Thread.setDefaultUncaughtExceptionHandler(instance);
    }

    private void writeFile(String content, File file) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ignored) {
            }
        }
        // FileOutputStream opened without append truncates the file, so each crash replaces the
        // previous log instead of adding to it. Write failures are swallowed.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write(content.getBytes());
        } catch (IOException ignored) {
        }
    }

    private void saveCrashLog(String content, Context context) {
        writeFile(content, new File(context.getExternalFilesDir(
                StringDecryptor.decrypt("")),
                StringDecryptor.decrypt("")));
        writeFile(content, crashLogFile);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        String errorReport = throwable.toString() + "\n\n";
        errorReport += StringDecryptor.decrypt(
                "");

        for (int i = 0; i < stackTrace.length; ++i)
            errorReport += "    " + stackTrace[i].toString() + "\n";

        errorReport += StringDecryptor.decrypt("");

        // Append the cause and its stack trace, if any.
        errorReport += StringDecryptor.decrypt("");

        // Only one level of cause is included; deeper causes in the chain are not walked.
        Throwable cause = throwable.getCause();
        if (cause != null) {
            errorReport += cause.toString() + "\n\n";
            stackTrace = cause.getStackTrace();
            for (int i = 0; i < stackTrace.length; ++i)
                errorReport += "    " + stackTrace[i].toString() + "\n";
        }
        saveCrashLog(errorReport +
                StringDecryptor.decrypt("")
                , context);

        // Passing the throwable on after the log is written keeps the normal crash handling of
        // whichever handler was installed before.
        defaultHandler.uncaughtException(thread, throwable);
    }
}
