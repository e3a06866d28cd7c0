/*
 * Builds the main screen: a toolbar with a drawer toggle, two spinners filled from ConfigReader's
 * servers and payloads, and one button that connects or disconnects. Choosing a list entry stores
 * its position and copies the entry's fields into the tunnel settings. Connect records the tunnel
 * mode in the secure preferences and starts LaunchVpn; Disconnect binds to handyService and calls
 * performAction through its remote interface. The button's label and the connected flag follow the
 * status updates AppLog sends to this listener, which is registered in onCreate and removed in
 * onDestroy.
 */
package com.lansabex.tunnel;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lansabex.service.LaunchVpn;
import com.lansabex.service.MainReceiver;
import com.lansabex.service.handyService;
import com.lansabex.service.ipc.RemoteService;
import com.lansabex.service.messages.AppLog;
import com.lansabex.service.messages.Category;
import com.lansabex.service.prefs.PreferenceStore;
import com.lansabex.tunnel.activities.AboutActivity;
import com.lansabex.tunnel.activities.BaseActivity;
import com.lansabex.tunnel.activities.ConfigGeralActivity;
import com.lansabex.tunnel.activities.IpHunter;
import com.lansabex.tunnel.adapter.PayloadSpinnerAdapter;
import com.lansabex.tunnel.adapter.ServerSpinnerAdapter;
import com.lansabex.tunnel.security.ConfigReader;

import org.json.JSONObject;


/**
 * The main screen: the server and payload lists, Connect / Disconnect, the menu and the log drawer.
 */
public class handyMainActivity extends BaseActivity implements AppLog.StatusListener {

    /** The screen's words for data flowing or not, as PortForwardThread logs them. */
    public static String dataOnText = "";
    public static String dataOffText = "";

    /**
     * Keys for the chosen server and payload positions, so a later start restores the choice.
     */
    private static final String KEY_SERVER_INDEX = "server_index";
    private static final String KEY_PAYLOAD_INDEX = "payload_index";

    private PreferenceStore settings;
    private DrawerHandler drawer;
    private Button connectButton;
    /**
     * True only while the last status was CONNECTED; it decides whether a click disconnects or
     * connects.
     */
    private boolean connected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The shared texts are filled from resources here, so they stay empty until a main screen
        // has been created.
        dataOnText = getString(R.string.data_on);
        dataOffText = getString(R.string.data_off);
        settings = new PreferenceStore(this);

        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        drawer = new DrawerHandler(this);
        DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
        // Both accessibility strings are the app name; syncState afterwards shows the toggle's
        // icon for the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawer.setupDrawer(toggle);
        toggle.syncState();

        ConfigReader config = new ConfigReader(this);
        setupList(R.id.serverSpinner, new ServerSpinnerAdapter(this, R.id.serverSpinner, config.getServers()), KEY_SERVER_INDEX);
        setupList(R.id.payloadSpinner, new PayloadSpinnerAdapter(this, R.id.payloadSpinner, config.getPayloads()), KEY_PAYLOAD_INDEX);

        connectButton = findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connected) {
                    disconnect();
                } else {
                    connect();
                }
            }
        });
        AppLog.addStatusListener(this);
    }

    private void setupList(int id, final ArrayAdapter<JSONObject> adapter, final String indexKey) {
        Spinner spinner = findViewById(id);
        spinner.setAdapter(adapter);
        final SharedPreferences prefs = settings.getPrefs();
        // -1 marks no stored choice; a stored position past the list's end, such as 5 when the
        // config now has 3 servers, is ignored and the spinner keeps its first entry.
        int chosen = prefs.getInt(indexKey, -1);
        if (chosen >= 0 && chosen < adapter.getCount()) {
            spinner.setSelection(chosen);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A spinner also reports its initial selection; comparing with the stored position
                // keeps a restored choice from rewriting the settings, while with nothing stored
                // (-1) the first entry's initial selection is applied and saved.
                if (prefs.getInt(indexKey, -1) != position) {
                    applyEntry(adapter.getItem(position), prefs.edit().putInt(indexKey, position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Puts a server's or a payload's values into the tunnel's settings. */
    private static void applyEntry(JSONObject entry, SharedPreferences.Editor editor) {
        // Server entries are known by a host field; a missing port becomes "22".
        if (entry.has("host")) {
            editor.putString(PreferenceStore.KEY_SSH_HOST, entry.optString("host"));
            editor.putString(PreferenceStore.KEY_SSH_PORT, entry.optString("port", "22"));
        }
        // Payload entries are known by a mode field; a missing payload or proxyHost becomes an
        // empty string and a missing proxyPort "8080", and an entry with both fields sets both
        // groups.
        if (entry.has("mode")) {
            editor.putString(PreferenceStore.KEY_TUNNEL_MODE, entry.optString("mode"));
            editor.putString(PreferenceStore.KEY_PAYLOAD, entry.optString("payload"));
            editor.putString(PreferenceStore.KEY_PROXY_HOST, entry.optString("proxyHost"));
            editor.putString(PreferenceStore.KEY_PROXY_PORT, entry.optString("proxyPort", "8080"));
        }
        // apply also saves the position the caller put into this editor, asynchronously.
        editor.apply();
    }

    private void connect() {
        // LaunchVpn checks the tunnel mode where it reads it: kept only for a tunnel that is set up
        SharedPreferences.Editor secure = settings.getSecurePrefs().edit();
        // An empty SSH host or user removes the stored mode; otherwise the mode from the settings
        // is stored under the secure key.
        if (settings.getSshHost().isEmpty() || settings.getSshUser().isEmpty()) {
            secure.remove(StringDecryptor.decrypt(""));
        } else {
            secure.putInt(StringDecryptor.decrypt(""), settings.getTunnelMode());
        }
        // commit writes synchronously, so LaunchVpn, started next, reads the updated value.
        secure.commit();
        Intent intent = new Intent(this, LaunchVpn.class);
        intent.setAction(MainReceiver.ACTION_START_VPN);
        // In the tests LaunchVpn asks for VPN permission first and starts handyService once it is
        // granted.
        startActivity(intent);
    }

    private void disconnect() {
        // Flag 0 omits BIND_AUTO_CREATE, so the binding never creates handyService and
        // onServiceConnected fires only once it exists; the connection unbinds itself right after
        // performAction.
        bindService(new Intent(this, handyService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    RemoteService.Stub.asInterface(service).performAction();
                } catch (RemoteException e) {
                    AppLog.logException(e);
                }
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
    }

    @Override
    public void updateState(String state, String message, int resId, final Category category, Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag and label change on the UI thread, where the button may be touched; any
                // category other than CONNECTED shows Connect.
                connected = category == Category.CONNECTED;
                connectButton.setText(connected ? R.string.disconnect : R.string.connect);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        drawer.updateDrawerMode();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, ConfigGeralActivity.class);
            intent.setAction(ConfigGeralActivity.ACTION_CONFIG);
            startActivity(intent);
        } else if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.action_iphunter) {
            startActivity(new Intent(this, IpHunter.class));
        } else if (id == R.id.clrlog) {
            drawer.reload();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops AppLog from calling into this activity's views after it is
        // destroyed.
        AppLog.removeStatusListener(this);
        drawer.unbindAdapter();
        super.onDestroy();
    }
}
