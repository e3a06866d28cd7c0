package com.lansabex.tunnel.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.g;

import com.lansabex.service.util.IntegrityChecker;
import com.lansabex.tunnel.R;
import com.lansabex.tunnel.StringDecryptor;
import com.lansabex.tunnel.preference.SettingsPreference;
import com.trilead.ssh2.sftp.block;

public class ConfigGeralActivity extends BaseActivity implements g.f {

    public static String ACTION_CONFIG = StringDecryptor.decrypt("");

    @Override
    public boolean b(g caller, Preference options) {
        final Bundle options2 = options.j();

        final Fragment fragment = Fragment.instantiate(this, options.l(), options2);
        fragment.setTargetFragment(caller, 0);
        getSupportFragmentManager().m().n(R.id.fragment_configLinearLayout, fragment).f(null).g();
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

        getSupportFragmentManager().m()
                .n(R.id.fragment_configLinearLayout, settingsPreference).g();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().r(true);

        IntegrityChecker.verify();
        block.verify();

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
