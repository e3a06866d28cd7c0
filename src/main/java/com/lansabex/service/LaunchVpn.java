/*
 * Activity that asks the system for VPN permission and then decides whether to start the tunnel
 * service. onCreate builds the PreferenceStore and checks the launch intent. A matching action
 * clears the log if configured, records the always-on extra and calls VpnService.prepare. The
 * consent screen then reports back to onActivityResult with request code 70; if permission is
 * already held, onActivityResult is called directly with RESULT_OK. There, stored secure settings
 * are checked against a mode number before ServiceLauncher.launch runs, and the activity finishes
 * after an OK or cancelled result.
 */
package com.lansabex.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansabex.service.messages.AppLog;
import com.lansabex.service.messages.Category;
import com.lansabex.service.prefs.PreferenceStore;
import com.lansabex.service.proxy.ProxyUtils;
import com.lansabex.service.proxy.ServiceLauncher;
import com.lansabex.tunnel.R;
import com.lansabex.tunnel.StringDecryptor;

/**
 * Launches the Android "Prepare VPN Service" Activity
 */
public class LaunchVpn extends AppCompatActivity implements DialogInterface.OnCancelListener {
    private PreferenceStore settings;
    private String pendingProfile;
    /**
     * True when the launch intent carried EXTRA_FROM_ALWAYS_ON; it suppresses the state broadcast
     * that would otherwise precede the launch.
     */
    private boolean fromIntent = false;

    public static final String EXTRA_FROM_ALWAYS_ON = StringDecryptor.decrypt("");
    public static final String EXTRA_UNUSED = StringDecryptor.decrypt("");

    private boolean connecting = false;

    private void requestVpnPermission() {
        // VpnService.prepare returns null when this app already holds VPN consent, so the result
        // handler is called directly; otherwise the returned intent opens the system consent
        // dialog.
        Intent intent = VpnService.prepare(LaunchVpn.this);
        if (intent != null) {
            AppLog.updateState(StringDecryptor.decrypt(""), "",
                    R.string.state_user_vpn_permission, Category.WAITING_FOR_USER_INPUT);
            // Start the query
            try {
                // Request code 70 must match the check in onActivityResult, or the result would be
                // ignored.
                startActivityForResult(intent, 70);
            } catch (ActivityNotFoundException ane) {
                // When no activity handles the consent intent, the failure is logged and a state
                // broadcast is sent, but the activity is not finished here.
                AppLog.logMessage(R.string.no_vpn_support_image);
                broadcastStateChange();
            }
        } else {
            onActivityResult(70, Activity.RESULT_OK, null);
        }
    }

    private void broadcastStateChange() {
        Intent intent = new Intent(StringDecryptor.decrypt(""));
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);
    }

    protected void handleLaunchIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (StringDecryptor.decrypt("").equals(action)) {
            // Clearing happens before permission is requested, so earlier entries are gone by the
            // time the consent flow logs its state.
            if (settings.isAutoClearLogEnabled()) AppLog.clearLog();
            fromIntent = intent.getBooleanExtra(LaunchVpn.EXTRA_FROM_ALWAYS_ON, false);
            requestVpnPermission();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 70) {
            if (result == Activity.RESULT_OK) {
                SharedPreferences secureSettings = settings.getSecurePrefs();
                // The mode defaults to 1 when nothing is stored; modes 1, 2 and 3 each have their
                // own required-value checks below.
                int mode = settings.getSecurePrefs().getInt(StringDecryptor.decrypt(""), 1);
                String errMsg = "";
                // Without a network connection, the launch is refused before any stored value is
                // examined. Every refusal branch sets the NOT_CONNECTED state and shows a toast.
                if (!ProxyUtils.isNetworkConnected(this)) {
                    AppLog.updateState(StringDecryptor.decrypt(""), "", R.string.state_user_vpn_password_cancelled, Category.NOT_CONNECTED);
                    Toast.makeText(this, StringDecryptor.decrypt(errMsg), Toast.LENGTH_SHORT).show();
                } else if (mode == 1 && !secureSettings.getBoolean(StringDecryptor.decrypt(""), true) && settings.getSecureValue(StringDecryptor.decrypt("")).isEmpty()) {
                    AppLog.updateState(StringDecryptor.decrypt(""), "", R.string.state_user_vpn_password_cancelled,
                            Category.NOT_CONNECTED);
                    Toast.makeText(this, StringDecryptor.decrypt(errMsg), Toast.LENGTH_SHORT).show();
                } else if (mode == 1&& settings.getSecureValue(StringDecryptor.decrypt("")).isEmpty()
                        || settings.getSecureValue(StringDecryptor.decrypt("")).isEmpty()) {
                    // Because && binds tighter than ||, the second emptiness test in this
                    // condition applies whatever the mode is.
                    AppLog.updateState(StringDecryptor.decrypt(""), "", R.string.state_user_vpn_password_cancelled,
                            Category.NOT_CONNECTED);
                    Toast.makeText(this, StringDecryptor.decrypt(errMsg), Toast.LENGTH_SHORT).show();
                } else if (mode == 2 && (settings.getSecureValue(StringDecryptor.decrypt("")).isEmpty()
                        || settings.getSecureValue(StringDecryptor.decrypt("")).isEmpty())) {
                    AppLog.updateState(StringDecryptor.decrypt(""), "", R.string.state_user_vpn_password_cancelled,
                            Category.NOT_CONNECTED);
                    Toast.makeText(this, StringDecryptor.decrypt(errMsg), Toast.LENGTH_SHORT).show();
                } else if (mode == 2 && !secureSettings.getBoolean(StringDecryptor.decrypt(""), true) && settings.getSecureValue(StringDecryptor.decrypt("")).isEmpty()) {
                    AppLog.updateState(StringDecryptor.decrypt(""), "", R.string.state_user_vpn_password_cancelled,
                            Category.NOT_CONNECTED);
                    Toast.makeText(this, StringDecryptor.decrypt(errMsg), Toast.LENGTH_SHORT).show();
                } else if (mode == 3 && (settings.getSecureValue(StringDecryptor.decrypt("")).isEmpty()
                        || settings.getSecureValue(StringDecryptor.decrypt("")).isEmpty()
                        && (settings.getSecureValue(StringDecryptor.decrypt("")).isEmpty()))) {
                    AppLog.updateState(StringDecryptor.decrypt(""), "", R.string.state_user_vpn_password_cancelled,
                            Category.NOT_CONNECTED);
                    Toast.makeText(this, StringDecryptor.decrypt(errMsg), Toast.LENGTH_SHORT).show();
                } else if (mode == 3&& !secureSettings.getBoolean(StringDecryptor.decrypt(""), true)&& settings.getSecureValue(StringDecryptor.decrypt("")).isEmpty()) {
                    AppLog.updateState(StringDecryptor.decrypt(""), "", R.string.state_user_vpn_password_cancelled,
                            Category.NOT_CONNECTED);
                    Toast.makeText(this, StringDecryptor.decrypt(errMsg), Toast.LENGTH_SHORT).show();
                } else if (!settings.getSecureValue(StringDecryptor.decrypt("")).isEmpty()
                        && (!settings.getSecureValue(StringDecryptor.decrypt("")).isEmpty()
                        || pendingProfile != null && !pendingProfile.isEmpty())) {
                    // Reached only when the first secure value is non-empty and either the second
                    // is non-empty or pendingProfile holds text. The state broadcast is skipped
                    // for always-on launches.
                    if (!fromIntent) broadcastStateChange();
                    ServiceLauncher.launch(this);
                } else {
                    // This fallback refusal uses a long toast, unlike the short ones in the
                    // earlier branches.
                    AppLog.updateState(StringDecryptor.decrypt(""), "", R.string.state_user_vpn_password_cancelled,
                            Category.NOT_CONNECTED);
                    Toast.makeText(this, StringDecryptor.decrypt(errMsg), Toast.LENGTH_LONG).show();
                }

            } else if (result == Activity.RESULT_CANCELED) {
                // User does not want us to start, so we just vanish
                AppLog.updateState(StringDecryptor.decrypt(""), "",
                                R.string.state_user_vpn_permission_cancelled,
                                Category.NOT_CONNECTED);
                // On Android 7.0 and later, an extra warning message is logged after consent is
                // declined.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    AppLog.logMessage(R.string.nought_alwayson_warning);
                }
            } else {
                // Any other result code returns without finishing, leaving the activity open.
                return;
            }
            // OK and cancelled results both end here, whether or not the service was launched.
            finish();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissing a dialog that uses this listener records a cancelled state and closes the
        // activity.
        AppLog.updateState(StringDecryptor.decrypt(""), "",
                R.string.state_user_vpn_password_cancelled,
                Category.NOT_CONNECTED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launchvpn);

        // settings must exist before handleLaunchIntent runs, because it reads the auto-clear
        // option.
        settings = new PreferenceStore(this);

        handleLaunchIntent();
    }
}
