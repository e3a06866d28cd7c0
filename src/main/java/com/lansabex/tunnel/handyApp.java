/*
 * Application entry point. On creation it stores itself for getInstance(), sets up notification
 * channels, initialises IntegrityChecker and starts the Mobile Ads SDK. Last, it creates the
 * AppOpenManager, which registers its own activity and process lifecycle callbacks.
 */
package com.lansabex.tunnel;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.lansabex.service.NotificationChannels;
import com.lansabex.service.util.IntegrityChecker;

public class handyApp extends Application {

    private static handyApp instance;

    public static handyApp getInstance() {
        return instance;
    }


    public static final String KEY = StringDecryptor.decrypt("");

    private static final String TAG = handyApp.class.getSimpleName();

    private static AppOpenManager appOpenManager;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // getInstance() returns null until this assignment runs, so it comes before the other
        // setup steps.
        instance = this;

        NotificationChannels.initialize(this);

        IntegrityChecker.initialize(this);

        // The completion listener is empty, so nothing here waits for ad initialisation to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // The static field holds the manager for the life of the process.
        appOpenManager = new AppOpenManager(this);
    }
}
