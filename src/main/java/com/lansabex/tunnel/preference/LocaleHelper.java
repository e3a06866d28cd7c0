package com.lansabex.tunnel.preference;

import android.content.Context;
import android.content.res.Configuration;

import com.lansabex.service.prefs.PreferenceStore;

import java.util.Locale;

/**
 * Gives a context in the language that the settings name, or the device's where none is set.
 */
public class LocaleHelper {

    public static Context setLocale(Context context) {
        String language = new PreferenceStore(context).getLanguage();
        if (language.isEmpty()) {
            return context;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return context.createConfigurationContext(config);
    }
}
