/*
 * Drives the SettingsPreference screens, both the main screen and the SSH sub-screen it opens
 * through extras. It checks that each value set there is what PreferenceStore, SshSettings and
 * LocaleHelper read back. It also covers the secure-value fallback in PreferenceStore, which here
 * hands back an ordinary preferences file, and the key-size check in TextWindow's constructor.
 */
package com.lansabex.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.lansabex.service.config.prefs.SshSettings;
import com.lansabex.service.prefs.PreferenceStore;
import com.lansabex.service.util.cache.BreakRule;
import com.lansabex.service.util.cache.CipherType;
import com.lansabex.service.util.cache.TextWindow;
import com.lansabex.service.util.secure.SecurePreferences;
import com.lansabex.tunnel.preference.LocaleHelper;
import com.lansabex.tunnel.preference.SettingsPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ConfigGeralActivity ends the process through the integrity guard (its expected names are hidden), so the
 * settings screen is tested behind it: hosted the way ConfigGeralActivity hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingsPreference show(Bundle extras) {
        // A bare AppCompatActivity is enough as host. commitNow attaches the fragment
        // synchronously, so its preferences can be looked up as soon as show returns.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingsPreference screen = new SettingsPreference();
        // Null arguments give the main screen; the extras carried by a screen preference select
        // that sub-screen instead.
        screen.setArguments(extras);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen).commitNow();
        return screen;
    }

    @Test
    public void valuesSetOnTheScreensAreTheOnesTheAppReads() {
        SettingsPreference main = show(null);
        // The ssh_screen preference carries the extras that open the SSH sub-screen in its own
        // fragment.
        Bundle sshExtras = main.findPreference("ssh_screen").getExtras();
        ((SwitchPreferenceCompat) main.findPreference(PreferenceStore.KEY_WAKELOCK)).setChecked(true);
        ((SwitchPreferenceCompat) main.findPreference(PreferenceStore.KEY_COMPRESSION)).setChecked(true);
        ((ListPreference) main.findPreference(PreferenceStore.KEY_LANGUAGE)).setValue("pt");

        SettingsPreference ssh = show(sshExtras);
        ((EditTextPreference) ssh.findPreference(PreferenceStore.KEY_SSH_HOST)).setText("ssh.example.org");
        ((EditTextPreference) ssh.findPreference(PreferenceStore.KEY_SSH_PORT)).setText("2222");
        ((ListPreference) ssh.findPreference(PreferenceStore.KEY_TUNNEL_MODE)).setValue("2");

        // The store reads the same default preferences the screens wrote, so no save step is
        // needed in between.
        Context app = RuntimeEnvironment.getApplication();
        PreferenceStore store = new PreferenceStore(app);
        assertTrue(SshSettings.shouldHoldWakeLock());
        assertTrue(store.isCompressionEnabled());
        assertEquals("ssh.example.org", store.getSshHost());
        // The port entered as text is read back as a number.
        assertEquals(2222, store.getSshPort());
        // The list value "2" is what the store reads as proxy mode.
        assertEquals(PreferenceStore.MODE_PROXY, store.getTunnelMode());
        // setLocale returns a context whose configuration carries the chosen language.
        assertEquals("pt", LocaleHelper.setLocale(app).getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void secureValuesFallBackToPrivatePreferencesKeptAsText() {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        // An absent key reads as an empty string rather than null.
        assertEquals("", store.getSecureValue("missing"));

        SharedPreferences secure = store.getSecurePrefs();
        // This is not a SecurePreferences here, so the writes below go straight into it.
        assertFalse(secure instanceof SecurePreferences);
        secure.edit().putInt("mode", 2).commit();
        // The secure reader returns the stored int as text, so 2 comes back as "2".
        assertEquals("2", store.getSecureValue("mode"));
        assertEquals(2, secure.getInt("mode", 1));
        // Reading the same key as a boolean gives false, even with true as the default.
        assertFalse(secure.getBoolean("mode", true));
    }

    @Test
    public void theSecureStoreKeyMustHaveAValidSize() {
        // The builder's default key size is 128.
        assertEquals(128, new TextWindow.Builder("password").build().getKeySize());
        try {
            // 100 is not a key size the cipher accepts, so construction must throw
            // IllegalArgumentException.
            new TextWindow("password".toCharArray(), 100, 1000, 32, BreakRule.DEFAULT, CipherType.DEFAULT);
            fail("a key size the cipher doesn't take was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
