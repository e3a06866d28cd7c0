/*
 * Public fields with defaults that set up the VPN: a default route, no DNS servers, routes or app
 * list, per-app mode off and IPv6 off.
 */
package com.lansabex.service.tunnel.vpn;

/**
 * What VpnController.start sets the VPN up with.
 */
public class TunnelParams {
    public boolean defaultRoute = true;
    public String[] dnsServers = new String[0];
    public String[] routes = new String[0];
    public boolean perAppVpn = false;
    public boolean disallowApps = false;
    public String[] appList = new String[0];
    public boolean ipv6Enabled = false;
}
