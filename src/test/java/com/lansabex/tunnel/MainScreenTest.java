/*
 * Exercises the main screen and the screens it opens against the config shipped with the app: the
 * server and payload spinners, the menu and connect intents, the about screen, the IP hunter and
 * the config cipher. Spinner choices are checked through PreferenceStore, since selecting a
 * payload writes the tunnel settings that are read back later. The IP hunter test follows one
 * polling thread from creation to the end of the activity. It tells that thread apart from
 * existing ones using a snapshot taken before launch.
 */
package com.lansabex.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lansabex.service.LaunchVpn;
import com.lansabex.service.MainReceiver;
import com.lansabex.service.prefs.PreferenceStore;
import com.lansabex.tunnel.activities.AboutActivity;
import com.lansabex.tunnel.activities.ConfigGeralActivity;
import com.lansabex.tunnel.activities.IpHunter;
import com.lansabex.tunnel.security.ConfigReader;
import com.lansabex.tunnel.security.XxteaCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void theMainScreenListsTheConfigAndOpensEachScreen() {
        handyMainActivity main = Robolectric.buildActivity(handyMainActivity.class).setup().get();
        Spinner servers = main.findViewById(R.id.serverSpinner);
        Spinner payloads = main.findViewById(R.id.payloadSpinner);
        // The shipped config lists two servers and two payloads.
        assertEquals(2, servers.getAdapter().getCount());
        assertEquals(2, payloads.getAdapter().getCount());

        // Choosing the second payload writes proxy mode, the proxy host and the SSH host into the
        // preferences once the main looper runs the selection callback.
        payloads.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceStore store = new PreferenceStore(main);
        assertEquals(PreferenceStore.MODE_PROXY, store.getTunnelMode());
        assertEquals("proxy.example.com", store.getProxyHost());
        assertEquals("ssh1.example.com", store.getSshHost());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigGeralActivity.class.getName(), settings.getComponent().getClassName());
        // Settings is opened with ACTION_CONFIG, not just by class.
        assertEquals(ConfigGeralActivity.ACTION_CONFIG, settings.getAction());
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_iphunter);
        assertEquals(IpHunter.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.connectButton).performClick();
        Intent connect = shadowOf(main).getNextStartedActivity();
        assertEquals(LaunchVpn.class.getName(), connect.getComponent().getClassName());
        // The connect button doesn't start the VPN itself; it launches LaunchVpn with the start
        // action.
        assertEquals(MainReceiver.ACTION_START_VPN, connect.getAction());
    }

    @Test
    public void aboutShowsTheConfigVersionAndNoAd() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(new ConfigReader(about).getVersion(), ((TextView) about.findViewById(R.id.configVersion)).getText().toString());
        // Pins the shipped config's version, in addition to checking that the screen shows it.
        assertEquals("1", new ConfigReader(about).getVersion());
        assertFalse(about.isFinishing());
        // The about screen hides its second ad banner.
        assertEquals(View.GONE, about.findViewById(R.id.adBannerSecondView).getVisibility());
    }

    @Test
    public void ipHunterShowsTheLocalAddressAndHuntsForThePrefix() throws InterruptedException {
        // Threads alive before the activity starts, used later to single out the one IpHunter
        // starts.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        ActivityController<IpHunter> controller = Robolectric.buildActivity(IpHunter.class).setup();
        IpHunter hunter = controller.get();
        TextView address = hunter.findViewById(R.id.ip);
        // Gives the polling thread time to post the local address, which idling the main looper
        // then applies to the view.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IpHunter.getLocalIp(), address.getText().toString());

        ListView list = hunter.findViewById(R.id.lv);
        EditText input = hunter.findViewById(R.id.edt);
        ToggleButton toggle = hunter.findViewById(R.id.toggle);
        int before = list.getAdapter().getCount();
        address.setText("192.0.2.7");
        input.setText("203.0.113");
        toggle.setChecked(true);
        assertEquals(before + 3, list.getAdapter().getCount());
        assertTrue(toggle.isChecked());
        assertFalse(input.isEnabled());

        toggle.setChecked(false);
        // This prefix matches the address, so the next hunt reports a find.
        input.setText("192.0.2");
        before = list.getAdapter().getCount();
        toggle.setChecked(true);
        // found: four lines, and the toggle turns itself off
        assertEquals(before + 4, list.getAdapter().getCount());
        assertFalse(toggle.isChecked());
        assertTrue(input.isEnabled());

        shadowOf(hunter).clickMenuItem(R.id.clrlog);
        // The clear-log menu item empties the hunter's list.
        assertEquals(0, list.getAdapter().getCount());

        // leaving the screen ends its polling thread
        List<Thread> pollers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A thread counts as the poller if it is new since the snapshot and its class is
            // nested in IpHunter.
            if (!running.contains(thread) && thread.getClass().getEnclosingClass() == IpHunter.class) {
                pollers.add(thread);
            }
        }
        assertEquals(1, pollers.size());
        controller.pause().stop().destroy();
        // Waits up to three seconds for the poller to notice the activity is gone.
        pollers.get(0).join(3000);
        assertFalse(pollers.get(0).isAlive());
    }

    @Test
    public void theConfigCipherRoundTripsAndTheShippedConfigIsReadWithoutADatabase() {
        String text = "{\"version\":\"7\"}";
        String encoded = XxteaCipher.encryptToText(text, "key");
        assertNotEquals(text, encoded);
        assertEquals(text, XxteaCipher.decryptString(encoded, "key"));
        // Decoding with a different key must not give back the original text.
        assertNotEquals(text, XxteaCipher.decryptString(encoded, "other"));

        // DatabaseHelper's name and SQL are hidden, so it holds nothing here: the shipped config is read
        ConfigReader config = new ConfigReader(RuntimeEnvironment.getApplication());
        // These values come from the config packaged with the app: version 1, ssh1.example.com as
        // the first server's host, and mode 2 for the second payload.
        assertEquals("1", config.getVersion());
        assertEquals("ssh1.example.com", config.getServers().get(0).optString("host"));
        assertEquals(2, config.getPayloads().get(1).optInt("mode"));
    }
}
