/*
 * Starts the VPN for TunnelVpnService when the service's start intent carries the tunnel's SOCKS
 * address, and stops it on shutdown. handleCommand replaces any earlier VpnController with one
 * bound to this listener, starts it with fixed DNS servers and then routes traffic to the SOCKS
 * address; the outcome is logged and broadcast through the service. The listener callbacks give
 * VpnController the service as its context, the service's builder and the app name, and onReady
 * marks the shared TunnelState running.
 */
package com.lansabex.service.tunnel.vpn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.lansabex.service.messages.AppLog;
import com.lansabex.tunnel.R;

/**
 * Runs the VPN of TunnelVpnService: sets it up through VpnController and hands its traffic to the
 * tunnel's local SOCKS port.
 */
public class TunnelController implements VpnController.VpnListener {

    /** The tunnel's local SOCKS address (host:port), given in the service's start intent. */
    public static final String EXTRA_SOCKS_ADDRESS = "socks_address";
    static final String[] DNS_SERVERS = {"8.8.8.8", "8.8.4.4"};
    static final String NETMASK = "255.255.255.0";

    private final TunnelVpnService service;
    private VpnController vpn;

    public TunnelController(TunnelVpnService service) {
        this.service = service;
    }

    public int handleCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the extra, ends the command with no VPN; START_NOT_STICKY
        // keeps the system from restarting the service on its own either way.
        String socks = intent != null ? intent.getStringExtra(EXTRA_SOCKS_ADDRESS) : null;
        if (socks == null) {
            return Service.START_NOT_STICKY;
        }
        vpn = VpnController.replace(this);
        TunnelParams params = new TunnelParams();
        params.dnsServers = DNS_SERVERS;
        boolean running = false;
        try {
            // && skips startVpn when start fails, and an exception from either call leaves running
            // false, so both kinds of failure log state_vpn_failed and broadcast false.
            running = vpn.start(params) && vpn.startVpn(socks, DNS_SERVERS, true, NETMASK, false);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        if (running) {
            AppLog.logMessage(R.string.state_vpn_started);
        } else {
            AppLog.logMessage(R.string.state_vpn_failed);
        }
        service.broadcastStatus(running);
        return Service.START_NOT_STICKY;
    }

    public void shutdown() {
        if (vpn != null) {
            vpn.stop();
            vpn = null;
        }
    }

    @Override
    public Context getContext() {
        return service;
    }

    @Override
    public String getSessionName() {
        return service.getString(R.string.app_name);
    }

    @Override
    public Object createBuilder() {
        return service.createBuilder();
    }

    @Override
    public void log(String info) {
        AppLog.info(info);
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onReady() {
        TunnelState.getInstance().markRunning();
    }
}
