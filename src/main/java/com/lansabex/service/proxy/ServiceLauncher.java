package com.lansabex.service.proxy;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.lansabex.service.handyService;

/**
 * Starts handyService, which runs the tunnel.
 */
public class ServiceLauncher {

    public static void launch(Context context) {
        context.startService(new Intent(context, handyService.class));
    }

    /** From a broadcast the app may be in the background, where only a foreground service may start. */
    public static void launchFromBroadcast(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, handyService.class));
    }
}
