package com.lansabex.tunnel.preference;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.lansabex.tunnel.R;

/**
 * The settings screen; with the argument "screen" = "ssh" it shows the SSH tunnel's settings.
 */
public class SettingsPreference extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Bundle args = getArguments();
        boolean ssh = args != null && "ssh".equals(args.getString("screen"));
        setPreferencesFromResource(ssh ? R.xml.settings_ssh : R.xml.settings, rootKey);
    }
}
