/*
 * Android VpnService that publishes its TunnelController in TunnelState on create. It clears that
 * entry and shuts the controller down on destroy, and passes each start command to the controller.
 * Stop and status events go out as app-local broadcasts.
 */
package com.lansabex.service.tunnel.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansabex.service.messages.AppLog;
import com.lansabex.tunnel.StringDecryptor;

public class TunnelVpnService extends VpnService {
    private static final String TAG = StringDecryptor.decrypt("");
    public static final String ACTION_STOP = StringDecryptor.decrypt("");
    public static final String ACTION_STATUS = StringDecryptor.decrypt("");
    public static final String EXTRA_CONNECTED = StringDecryptor.decrypt("");
    /**
     * Created by field initialization, so the controller already exists when onCreate registers
     * it.
     */
    private TunnelController controller = new TunnelController(this);
    private final IBinder binder = new LocalBinder();

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void broadcastStop() {
        broadcast(new Intent(ACTION_STOP));
    }

    public void broadcastStatus(boolean isRunning) {
        Intent intent = new Intent(ACTION_STATUS);
        intent.putExtra(EXTRA_CONNECTED, isRunning);
        broadcast(intent);
    }


    public VpnService.Builder createBuilder() {
        return new Builder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // Only a bind carrying that one action gets the platform VpnService binder. A null or any
        // other action gets the empty LocalBinder.
        if (action != null && action.equals(StringDecryptor.decrypt(""))) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, StringDecryptor.decrypt(""));
        TunnelState.getInstance().setService(controller);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, StringDecryptor.decrypt(""));
        // The entry is cleared before shutdown, so other code no longer finds a controller that is
        // stopping.
        TunnelState.getInstance().setService(null);
        controller.shutdown();
    }

    @Override
    public void onRevoke() {
        // When the system revokes VPN permission, listeners are told to stop before the service
        // asks to stop itself.
        AppLog.warn(StringDecryptor.decrypt(""));
        broadcastStop();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, StringDecryptor.decrypt(""));
        // The controller's return value decides how the system restarts the service.
        return controller.handleCommand(intent, flags, startId);
    }

    public class LocalBinder extends Binder {

    }
}
