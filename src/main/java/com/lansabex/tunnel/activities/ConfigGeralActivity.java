/*
 * Hosts the settings screens and starts by putting a SettingsPreference fragment into the
 * container. When a preference names a sub-fragment, onPreferenceStartFragment swaps that fragment
 * in with a back-stack entry, so Back returns to the calling screen. An intent whose action equals
 * ACTION_CONFIG gets the SSH settings title; any other action, or none, keeps the default title.
 * IntegrityChecker.verify() runs at the end of onCreate.
 */
package com.lansabex.tunnel.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lansabex.service.util.IntegrityChecker;
import com.lansabex.tunnel.R;
import com.lansabex.tunnel.StringDecryptor;
import com.lansabex.tunnel.preference.SettingsPreference;

public class ConfigGeralActivity extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    public static String ACTION_CONFIG = StringDecryptor.decrypt("");

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference preference) {
        final Bundle extras = preference.getExtras();

        // The preference's extras become the new fragment's arguments, and the caller is set as
        // target fragment so that the child can report back to it.
        final Fragment fragment = Fragment.instantiate(this, preference.getFragment(), extras);
        fragment.setTargetFragment(caller, 0);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_configLinearLayout, fragment).addToBackStack(null).commit();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config);

        final SettingsPreference settingsPreference = new SettingsPreference();

        Intent config = getIntent();
        String action = config.getAction();
        if(action != null && action.equals(ACTION_CONFIG)) {
            setTitle(R.string.settings_ssh);
        }

        // replace rather than add, so a recreated activity does not stack a second settings
        // fragment on top of the restored one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_configLinearLayout, settingsPreference).commit();

        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        IntegrityChecker.verify();

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
