package com.lansabex.service.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansabex.service.messages.AppLog;
import com.lansabex.service.messages.Category;
import com.lansabex.service.prefs.PreferenceStore;
import com.lansabex.service.tunnel.vpn.NetworkUtils;
import com.lansabex.service.tunnel.vpn.TunnelController;
import com.lansabex.service.tunnel.vpn.TunnelVpnService;
import com.lansabex.tunnel.R;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.DynamicPortForwarder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The SSH tunnel that handyService runs on its thread: logs in to the SSH server, directly or through
 * an HTTP proxy with the payload, opens the local SOCKS port, starts the data check and the VPN.
 */
public class SshTunnel implements Runnable {

    public interface StopListener {
        void onStop();
    }

    public static final String STATE_CONNECTING = "CONNECTING";
    public static final String STATE_CONNECTED = "CONNECTED";
    public static final String STATE_AUTH_FAILED = "AUTH_FAILED";
    public static final String STATE_DISCONNECTED = "DISCONNECTED";
    static final int CONNECT_TIMEOUT_MS = 15000;
    static final int RETRY_DELAY_MS = 5000;

    private final Context context;
    private final PreferenceStore settings;
    private StopListener stopListener;
    private Connection connection;
    private DynamicPortForwarder socks;
    private PortForwardThread dataCheck;
    private volatile boolean stopped;

    private final BroadcastReceiver vpnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(TunnelVpnService.EXTRA_CONNECTED)) {
                AppLog.info(TunnelVpnService.ACTION_STATUS + intent.getBooleanExtra(TunnelVpnService.EXTRA_CONNECTED, false));
            } else if (TunnelVpnService.ACTION_STOP.equals(intent.getAction())) {
                // the VPN was revoked
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                }).start();
            }
        }
    };

    public SshTunnel(Handler handler, Context context) {
        this.context = context;
        this.settings = new PreferenceStore(context);
    }

    public void setStopListener(StopListener listener) {
        this.stopListener = listener;
    }

    @Override
    public void run() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TunnelVpnService.ACTION_STOP);
        filter.addAction(TunnelVpnService.ACTION_STATUS);
        LocalBroadcastManager.getInstance(context).registerReceiver(vpnReceiver, filter);
        if (!open()) {
            stop();
            return;
        }
        startVpn();
        try {
            while (!stopped) {
                Thread.sleep(1000);
                if (!stopped && !isConnected()) {
                    AppLog.logMessage(R.string.state_reconnecting);
                    if (!reconnect()) {
                        Thread.sleep(RETRY_DELAY_MS);
                    }
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    private synchronized boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /** Logs in and opens the local SOCKS port; false where it could not. */
    private synchronized boolean open() {
        String host = settings.getSshHost();
        AppLog.updateState(STATE_CONNECTING, host, R.string.state_connecting, Category.NOT_CONNECTED);
        try {
            connection = new Connection(host, settings.getSshPort());
            if (settings.getTunnelMode() == PreferenceStore.MODE_PROXY) {
                connection.setProxyData(new HttpConnectProxy(settings.getProxyHost(), settings.getProxyPort(),
                        null, null, settings.getPayload(), settings.isProxyReplySkipped(), context));
            }
            connection.connect(CONNECT_TIMEOUT_MS);
            if (!connection.authenticateWithPassword(settings.getSshUser(), settings.getSshPassword())) {
                close();
                AppLog.updateState(STATE_AUTH_FAILED, host, R.string.state_auth_failed, Category.NOT_CONNECTED);
                return false;
            }
            int port = NetworkUtils.findFreePort(1080, 20);
            socks = connection.createDynamicPortForwarder(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            dataCheck = new PortForwardThread(connection, host);
            dataCheck.start();
            AppLog.updateState(STATE_CONNECTED, host, R.string.state_connected, Category.CONNECTED);
            return true;
        } catch (IOException | RuntimeException e) {
            AppLog.error(context.getString(R.string.state_disconnected), e);
            close();
            AppLog.updateState(STATE_DISCONNECTED, host, R.string.state_disconnected, Category.NOT_CONNECTED);
            return false;
        }
    }

    /** The local SOCKS address (host:port), while the tunnel is up. */
    public synchronized String getSocksAddress() {
        return socks == null ? null : InetAddress.getLoopbackAddress().getHostAddress() + ":" + socks.getLocalPort();
    }

    private void startVpn() {
        Intent intent = new Intent(context, TunnelVpnService.class);
        intent.putExtra(TunnelController.EXTRA_SOCKS_ADDRESS, getSocksAddress());
        context.startService(intent);
    }

    private synchronized void close() {
        if (dataCheck != null) {
            dataCheck.interrupt();
            dataCheck = null;
        }
        if (socks != null) {
            socks.close();
            socks = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /** Closes the connection and logs in again. */
    public boolean reconnect() {
        synchronized (this) {
            if (stopped) {
                return false;
            }
            close();
            if (!open()) {
                return false;
            }
        }
        startVpn();
        return true;
    }

    /** Closes everything, stops the VPN and tells the stop listener. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
            close();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(vpnReceiver);
        context.stopService(new Intent(context, TunnelVpnService.class));
        AppLog.updateState(STATE_DISCONNECTED, "", R.string.state_disconnected, Category.NOT_CONNECTED);
        if (stopListener != null) {
            stopListener.onStop();
        }
    }
}
