/*
 * Keeps at most one app-open ad loaded and shows it when the whole app process comes to the
 * foreground. The constructor registers the object for per-activity callbacks, which keep
 * currentActivity pointing at the latest started or resumed activity. It also registers as a
 * process lifecycle observer, whose ON_START runs showAdIfAvailable. A loaded ad counts as
 * available for four hours. Showing is skipped while an ad is already on screen, and dismissing an
 * ad clears it and starts the next load.
 */
package com.lansabex.tunnel;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.lansabex.service.prefs.PreferenceStore;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {


    private static final String tag = StringDecryptor.decrypt("");
    private static PreferenceStore settings;
    /**
     * Static, so the flag is shared by every instance; it is set when the ad's content appears and
     * cleared when it is dismissed.
     */
    private static boolean isShowing = false;

    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final handyApp app;
    private Activity currentActivity;
    /**
     * Wall-clock milliseconds of the last successful load; 0 until an ad has loaded.
     */
    private long loadTime = 0;

    public AppOpenManager(handyApp app) {
        this.app = app;
        this.app.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Compares age with hours converted to milliseconds: for 4 hours the limit is 14,400,000 ms,
     * so an ad loaded 4 h 1 min ago is no longer fresh.
     */
    private boolean isAdFresh(long hours){
        return new Date().getTime() - loadTime < (hours * 3600000);
    }

    public void loadAd() {
        // While a fresh ad is held, repeated calls return here and do not replace it.
        if (isAdAvailable()) {
            return;
        }

        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
                loadTime = (new Date()).getTime();
            }

            // A failed load leaves appOpenAd unchanged; the next showAdIfAvailable without a fresh
            // ad calls loadAd again.
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) { }
        };

        // Every load rebuilds the preference store, keeps it in the static field and reads the ad
        // unit id from its secure preferences.
        settings = new PreferenceStore(app);
        String adUnitId = settings.getSecurePrefs().getString("", "");
        AdRequest request = createAdRequest();

        AppOpenAd.load(app, adUnitId, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    public boolean isAdAvailable() { return appOpenAd != null && isAdFresh(4); }


    public void showAdIfAvailable() {
        // Shows only when no ad is on screen and the held ad is under four hours old. Otherwise it
        // asks for a new load, which loadAd ignores if a fresh ad is already held.
        if (!isShowing && isAdAvailable()) {
            Log.d(tag,StringDecryptor.decrypt(""));
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The ad is cleared before loadAd so that isAdAvailable is false and
                            // the reload is not skipped.
                            appOpenAd = null;
                            isShowing = false;
                            loadAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) { }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowing = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            // Shows over whichever activity last started or resumed, as tracked by the callbacks
            // below.
            appOpenAd.show(currentActivity);
        } else {
            Log.d(tag, StringDecryptor.decrypt(""));
            loadAd();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
        Log.d(tag, StringDecryptor.decrypt(""));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Drops the reference whichever activity is destroyed; the next start or resume sets it
        // again.
        currentActivity = null;
    }

}
