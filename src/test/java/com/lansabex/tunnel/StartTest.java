/*
 * Robolectric start-up checks. The first test confirms that handyApp.getInstance() returns the
 * Robolectric application and that a CrashHandler is the default uncaught-exception handler. It
 * then checks that LauncherActivity finishes and forwards to handyMainActivity, which must show
 * its drawer. The second test brings the main screen to the front with the process-lifecycle
 * provider running, then counts debug log entries to confirm that an app-open ad was requested.
 */
package com.lansabex.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.lansabex.service.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theAppStartsAndTheLauncherOpensTheMainScreen() {
        // Robolectric builds the manifest's application before each test, so this passes only if
        // that application's start-up already stored itself as the instance.
        assertEquals(RuntimeEnvironment.getApplication(), handyApp.getInstance());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        // setup() drives create, start, resume and visible, so by the time it returns the launcher
        // must already have called finish() and queued its next intent.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(handyMainActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records started intents and does not launch them, so the main screen is
        // built here by hand from the recorded intent.
        handyMainActivity main = Robolectric.buildActivity(handyMainActivity.class, next).setup().get();
        // isShown is true only when the view and each of its ancestors are visible and attached to
        // a window, so this proves the layout was set on the visible activity.
        assertTrue(main.findViewById(R.id.drawerLayout).isShown());
    }

    @Test
    public void theAppOpenAdIsAskedForWhenTheAppComesToTheFront() {
        // the device starts lifecycle-process's provider from the manifest; Robolectric leaves that to the test
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.lansabex.tunnel.lifecycle-process");
        Robolectric.buildActivity(handyMainActivity.class).setup();
        // Draining the main looper runs whatever the lifecycle and ad callbacks posted to the main
        // thread, so their log lines exist before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // AppOpenManager logs under its hidden tag as it asks for an ad (none is ever filled) and on start
        int asked = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(StringDecryptor.decrypt(""))) {
            if (item.type == Log.DEBUG) {
                asked++;
            }
        }
        // The check asks for at least two entries rather than an exact count, so extra debug lines
        // under the same tag do not break it.
        assertTrue(asked >= 2);
    }
}
