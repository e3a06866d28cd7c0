/*
 * Common base for activities. It wraps each activity's context with the locale from LocaleHelper
 * and, once created, sets the title from the activity's manifest label.
 */
package com.lansabex.tunnel.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lansabex.tunnel.preference.LocaleHelper;

public abstract class BaseActivity extends AppCompatActivity {

    public static int mTheme;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context here, before onCreate, makes resources resolve in the chosen
        // locale from the start.
        super.attachBaseContext(LocaleHelper.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetTitles();
    }

    protected void resetTitles() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            // labelRes is 0 when the manifest gives no label resource, and then the title is left
            // unchanged.
            if (info.labelRes != 0)
                setTitle(info.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
