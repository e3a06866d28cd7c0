package com.lansabex.service.config.prefs;

import com.lansabex.service.prefs.PreferenceStore;
import com.lansabex.tunnel.handyApp;

/**
 * The SSH tunnel's settings that are read where no context is at hand.
 */
public class SshSettings {

    public static boolean shouldHoldWakeLock() {
        return new PreferenceStore(handyApp.getInstance()).isWakeLockEnabled();
    }
}
