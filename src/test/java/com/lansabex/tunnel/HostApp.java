package com.lansabex.tunnel;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.lansabex.service.util.IntegrityChecker;

/**
 * The app as the Robolectric host starts it: handyApp's start stops at NotificationChannels, which asks for
 * the notification service under a hidden name (null here); the host then runs the rest of handyApp's start
 * as handyApp does, so that tests and runs begin behind that failure, with the integrity guard set up.
 */
public class HostApp extends handyApp {

    @Override
    public void onCreate() {
        try {
            super.onCreate();
        } catch (NullPointerException hiddenServiceName) {
            IntegrityChecker.initialize(this);
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            new AppOpenManager(this);
        }
    }
}
