/*
 * Routes two broadcast actions. The start action calls ServiceLauncher.launchFromBroadcast, and
 * the state action is re-sent as a local broadcast carrying handyService.actionStartTunnel.
 * Intents with no action, or any other action, are ignored.
 */
package com.lansabex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansabex.service.proxy.ServiceLauncher;
import com.lansabex.tunnel.StringDecryptor;

public class MainReceiver extends BroadcastReceiver {
    public static final String ACTION_BROADCAST_STATE =
            StringDecryptor.decrypt("");
    public static final String ACTION_START_VPN =
            StringDecryptor.decrypt("");
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals(ACTION_START_VPN)) {
            ServiceLauncher.launchFromBroadcast(context);
        } else if (action.equals(ACTION_BROADCAST_STATE)) {
            // LocalBroadcastManager delivers only within this process, so only receivers
            // registered with it in the app see the re-sent intent.
            Intent serviceActionIntent = new Intent(handyService.actionStartTunnel);
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(serviceActionIntent);
        }
    }
}
