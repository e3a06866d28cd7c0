/*
 * Compares the running app's package name and its displayed app name with expected values, and
 * ends the process when either differs. initialize must be called first to store a context in the
 * single shared instance. Until then, verify does nothing. Both names are lowercased before
 * comparison, so a change in case alone never triggers an exit.
 */
package com.lansabex.service.util;

import android.content.Context;

import com.lansabex.tunnel.R;
import com.lansabex.tunnel.StringDecryptor;

public class IntegrityChecker {

    private static final String tag = IntegrityChecker.class.getSimpleName();
    private static final String expectedPackage = StringDecryptor.decrypt("");

    private static IntegrityChecker instance = null;

    private Context context;

    private IntegrityChecker(Context ctx) {

        this.context = ctx;
    }

    /**
     * Returns silently if initialize has not run yet, so calling it too early skips the check
     * rather than failing.
     */
    public static void verify() {
        if (instance == null)
            return;

        instance.checkPackage();
    }

    public static void initialize(
            Context context) {

        // Only the first call stores a context. Later calls with a different context are ignored.
        if (instance == null)
            instance = new IntegrityChecker(context);
    }

    public void checkPackage() {

        String pkn = context.getPackageName().toLowerCase();
        String name = context.getString(R.string.app_name).toLowerCase();

        // Exit when the package name or the app name was changed
        if (!expectedPackage.equals(pkn) ||
                !name.equals(StringDecryptor.decrypt(""))) {

            // Ends the whole process with exit status 0, not just the current activity.
            System.exit(0);
        }
    }
}
