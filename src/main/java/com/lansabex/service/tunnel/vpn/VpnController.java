/*
 * Builds an Android VPN interface from route, DNS and per-app settings, then runs a
 * packet-forwarding thread and an optional local DNS proxy thread over the resulting file
 * descriptor. A single current controller is kept in a static field, and replace stops the
 * previous one before publishing a new one. Calls must follow an order: start configures the
 * builder, establishes the interface and stores the descriptor; startVpn reads that descriptor and
 * launches the threads; stop interrupts the threads, closes the descriptor and releases the wake
 * lock. The atomic starting flag and descriptor reference carry state from the setup step to the
 * launch step, and either worker thread ending calls stop, so one thread finishing tears down the
 * whole tunnel.
 */
package com.lansabex.service.tunnel.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import com.lansabex.service.config.prefs.SshSettings;
import com.lansabex.service.handyService;
import com.lansabex.service.messages.AppLog;
import com.lansabex.tunnel.StringDecryptor;
import com.lansabex.tunnel.handyApp;
import com.lansabex.tunnel.security.AesDecryptor;
import com.trilead.ssh2.CompressionFactory;
import com.trilead.ssh2.SCPClient;
import com.trilead.ssh2.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the state of one tunnel: the address, the route set, the descriptor, both worker threads,
 * the wake lock and the MTU. The clone override throws, so the instance held in the static field
 * cannot be duplicated through cloning.
 */
public class VpnController {
    /**
     * Decrypted once when the class loads and handed unchanged to every Tun2SocksThread created by
     * startTunnel.
     */
    private static final String tunnelTag = StringDecryptor.decrypt("");
    private static final String sessionName = StringDecryptor.decrypt("");
    /**
     * The current controller; replace is the only writer, and it holds the class lock while it
     * swaps it.
     */
    private static VpnController instance = null;
    private final VpnListener listener;
    private PowerManager.WakeLock wakeLock;
    private RouteSet routes;
    private NetworkUtils.TunnelAddress address;
    /**
     * Written by setupVpn after a successful establish, read by startTunnel, and emptied by
     * closeDescriptor through getAndSet, so a given descriptor is handed to close at most once.
     */
    private AtomicReference<ParcelFileDescriptor> tunnelDescriptor;
    private Tun2SocksThread tunnelThread;
    /**
     * Gate for startTunnel, which proceeds only if it can flip this from false to true; setupVpn
     * sets it back to false after establishing, so each successful start permits one startVpn.
     */
    private AtomicBoolean starting;
    private PdnsdThread dnsProxyThread;
    /**
     * Starts at 1500 and is never reset, so adjustments made by setupVpn (raised to 1280 on some
     * KitKat releases, or set to 0 by the installer check) persist into later calls on the same
     * instance.
     */
    private int mtu = 1500;

    /**
     * Private; replace is the only caller, so new controllers appear only through it.
     */
    private VpnController(VpnListener listener) {
        this.listener = listener;
        tunnelDescriptor = new AtomicReference<>();
        starting = new AtomicBoolean(false);
        routes = new RouteSet();
    }

    /**
     * Synchronized on the class so two callers cannot both stop the same old instance and publish
     * competing replacements; the old controller's threads, descriptor and wake lock are released
     * before the new one becomes visible.
     */
    public static synchronized VpnController replace(VpnListener listener) {
        VpnController oldInstance = instance;
        if (oldInstance != null) {
            oldInstance.stop();
        }
        return instance = new VpnController(listener);
    }

    /**
     * Returns false when establish yields no descriptor and true once the descriptor is stored;
     * IllegalArgumentException, SecurityException and IllegalStateException are rethrown as a
     * plain Exception carrying the original cause, and the default locale is restored on every
     * path.
     */
    private boolean setupVpn(boolean hasDefaultRoute, String[] dnsServers, String[] routesList, boolean perAppVpn, boolean disallowApps, String[] appList, boolean isIPv6Enabled) throws Exception {
        String routeString = StringDecryptor.decrypt("");
        StringBuilder stringBuilder = new StringBuilder(routeString);
        // Fetched fresh on every call; startTunnel later reads its ip and gateway, which is one
        // reason start must run before startVpn.
        address = NetworkUtils.getTunnelAddress();
        // Cleared first so entries from an earlier attempt that returned before the final clear do
        // not leak into this configuration; each caller-supplied route becomes a /32 flagged
        // false.
        routes.clear();
        for (String route : routesList) {
            routes.add(new CidrAddress(route,32), false);
        }
        // the default locale is switched while the builder is configured and restored afterwards
        Locale userLocale = Locale.getDefault();
        StringDecryptor.decrypt("");
        try {
            String language = StringDecryptor.decrypt("");
            Locale.setDefault(new Locale(language));
            // createBuilder returns Object, so anything other than a VpnService.Builder fails here
            // with a ClassCastException, which none of the catch clauses below handle; the finally
            // block still restores the locale.
            VpnService.Builder vpnBuilder = ((VpnService.Builder) listener.createBuilder())
                    .addAddress(address.ip, address.prefixLength);
            // A /0 entry flagged true; apart from DNS servers when hasDefaultRoute is set, it is
            // the only entry added with the true flag.
            routes.add(new CidrAddress(StringDecryptor.decrypt(""),0), true);
            routes.add(new CidrAddress(StringDecryptor.decrypt(""),8), false);
            // The tunnel's own network, using the prefix length reported by getTunnelAddress, is
            // flagged false.
            routes.add(new CidrAddress(address.network, address.prefixLength), false);
            // These three extra entries are added only when the IPv6 option is enabled.
            if (isIPv6Enabled) {
                routes.add(new CidrAddress(StringDecryptor.decrypt(""),23), false);
                routes.add(new CidrAddress(StringDecryptor.decrypt(""),24), false);
                routes.add(new CidrAddress(StringDecryptor.decrypt(""),24), false);
            }
            // addDnsServer runs before the route is added, so a server the builder rejects is
            // logged and left out of both the builder and the route set while the loop continues;
            // accepted servers become /32 routes flagged with hasDefaultRoute.
            for (String dnsServer : dnsServers) {
                try {
                    vpnBuilder.addDnsServer(dnsServer);
                    routes.add(new CidrAddress(dnsServer,32), hasDefaultRoute);
                } catch (IllegalArgumentException iae) {
                    listener.log(String.format(StringDecryptor.decrypt(""), dnsServer,
                            iae.getLocalizedMessage()));
                }
            }

            String curRelease = android.os.Build.VERSION.RELEASE;
            // Applies only on API 19 and only to releases matching none of the four prefixes;
            // there an MTU of 1000 is raised to 1280 with a warning, while 1500 is left unchanged.
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT) {
                if ((! curRelease.startsWith(StringDecryptor.decrypt("")))
                        &&  (! curRelease.startsWith(StringDecryptor.decrypt("")))
                        &&  (! curRelease.startsWith(StringDecryptor.decrypt("")))
                        &&  (! curRelease.startsWith(StringDecryptor.decrypt("")))
                        && mtu < 1280) {
                    AppLog.warn(String.format(Locale.US, StringDecryptor.decrypt(""), mtu) );
                    mtu = 1280;
                }
            }

            try {
                // the MTU is set to 0 unless the app's installer is in the expected list
                List<String> instTypes = Arrays.asList(AesDecryptor.decrypt("", CompressionFactory.ç + CompressionFactory.á),
                        AesDecryptor.decrypt("", Session.o + Session.a),
                        AesDecryptor.decrypt("", SCPClient.q + SCPClient.w));
                // The installer name is compared against this copy; getInstallerPackageName can
                // return null, and contains then finds no match, so the MTU becomes 0 in that case
                // too.
                List<String> instTypes2 = new ArrayList<>(instTypes);
                String thisAppInstaller = handyApp.getInstance().getPackageManager().getInstallerPackageName(handyApp.getInstance().getPackageName());
                if (!instTypes2.contains(thisAppInstaller)) {
                    mtu = 0;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure while building the list or asking the package manager also leaves
                // the MTU at 0.
                mtu = 0;
            }

            // The value after both adjustments goes to the builder, and startTunnel passes the
            // same field to Tun2SocksThread, so both sides use one MTU.
            vpnBuilder.setMtu(mtu);
            // Each range flagged true is formatted with its IPv4 form and prefix length, and a
            // separator is appended after it; the call below removes the last separator before the
            // line is logged.
            for (RouteSet.IpRange included : routes.getRoutesByType(true)) {
                stringBuilder.append(String.format(StringDecryptor.decrypt(""), included.toIpv4String(), included.prefixLength));
                stringBuilder.append(StringDecryptor.decrypt(""));
            }

            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(StringDecryptor.decrypt("")));
            for (RouteSet.IpRange excluded : routes.getRoutesByType(false)) {
            }

            listener.log( stringBuilder.toString());
            // With prefix length 3 this range covers one eighth of the IPv4 space (2^29
            // addresses); any included route lying inside it is logged instead of added.
            CidrAddress excludedNetwork = new CidrAddress(StringDecryptor.decrypt(""),3);
            RouteSet.IpRange excludedRange = new RouteSet.IpRange(excludedNetwork, true);
            for (RouteSet.IpRange range : routes.getIncludedRoutes()) {
                // routes inside the excluded range are only logged; invalid routes are skipped
                try {
                    if (!excludedRange.contains(range)) {
                        // addRoute throws IllegalArgumentException for an address or prefix it
                        // rejects, and the empty catch leaves that route out without stopping the
                        // loop.
                        vpnBuilder.addRoute(range.toIpv4String(), range.prefixLength);
                    } else {
                        AppLog.info(StringDecryptor.decrypt("") + range.toString());
                    }
                } catch (IllegalArgumentException iae) {
                }
            }

            String[] disallowedApps = {
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""), StringDecryptor.decrypt("")
            };

            // these packages always bypass the VPN
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Per-app filtering needs API 21; a listed package that is not installed raises
                // NameNotFoundException, which is ignored, so absent packages are not an error.
                for (String package_name: disallowedApps) {
                    try {
                        vpnBuilder.addDisallowedApplication(package_name);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }

            // Runs only on API 21 and above and only when per-app mode is requested; disallowApps
            // decides whether each listed app is added to the disallowed or the allowed list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && perAppVpn) {
                for (String app : appList) {
                    String packageName = app;
                    if (app.equals(StringDecryptor.decrypt(""))) {
                        packageName = "";
                    }
                    try {
                        if (disallowApps) {
                            vpnBuilder.addDisallowedApplication(packageName);
                            listener.log(String.format(StringDecryptor.decrypt(""),
                                    packageName));
                        } else {
                            vpnBuilder.addAllowedApplication(packageName);

                            listener.log(String.format(StringDecryptor.decrypt(""),
                                    packageName));
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // An app that is not installed is logged by name and skipped, and the
                        // remaining entries are still processed.
                        listener.log(StringDecryptor.decrypt("") + packageName + StringDecryptor.decrypt(""));
                    }
                }
            }

            // establish returns null when the app is not prepared for VPN use or its permission
            // was revoked; the method then returns false with the stored descriptor and the
            // starting flag left as they were.
            ParcelFileDescriptor newDescriptor = vpnBuilder.setSession(listener.getSessionName())
                    .setConfigureIntent(handyService.createContentIntent(listener.getContext()))
                    .establish();
            if (newDescriptor == null) {
                return false;
            }
            // Publishing the descriptor and clearing the flag together is what lets the following
            // startVpn pass both of its checks; the route set is emptied once the builder has
            // consumed it.
            tunnelDescriptor.set(newDescriptor);
            starting.set(false);
            listener.onReady();
            routes.clear();
        } catch (IllegalArgumentException iae) {
            // Each wrapper keeps the original exception as its cause, so the builder's own message
            // stays available to callers.
            throw new Exception(StringDecryptor.decrypt(""), iae);
        } catch (SecurityException se) {
            throw new Exception(StringDecryptor.decrypt(""), se);
        } catch (IllegalStateException se) {
            throw new Exception(StringDecryptor.decrypt(""), se);
        } finally {
            // Runs on success, on the early false return and on every exception, so the locale
            // switch never outlives this call.
            Locale.setDefault(userLocale);
        }
        return true;
    }

    /**
     * Both fields are nulled even when a thread has already finished, so the next startTunnel
     * always creates fresh threads; threads are interrupted here, not joined.
     */
    private void interruptThreads() {
        if (tunnelThread != null && tunnelThread.isAlive()) {
            tunnelThread.interrupt();
        }
        tunnelThread = null;
        if (dnsProxyThread != null && dnsProxyThread.isAlive()) {
            dnsProxyThread.interrupt();
        }
        dnsProxyThread = null;
    }

    // stops the worker threads and closes the tunnel descriptor
    private void closeDescriptor() {
        interruptThreads();
        // getAndSet(null) means a second call, such as one triggered by a worker thread's onStop,
        // finds nothing left to close; an IOException from close is ignored.
        ParcelFileDescriptor descriptorToClose = tunnelDescriptor.getAndSet(null);
        if (descriptorToClose != null) {
            try {
                listener.log(StringDecryptor.decrypt(""));
                descriptorToClose.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Returns false without starting anything if another launch already holds the flag or no
     * descriptor has been established; otherwise it starts the optional DNS proxy, then the
     * forwarding thread, then creates the wake lock.
     */
    private boolean startTunnel(String serverIP, String[] dnsServers, boolean dnsFallback, String netmask, boolean udpTunnel) {
        if (!starting.compareAndSet(false, true)) {
            return false;
        }
        ParcelFileDescriptor tunnelDescriptor = this.tunnelDescriptor.get();
        if (tunnelDescriptor == null) {
            return false;
        }
        String fullDnsServer = null;
        if (dnsFallback) {
            // The chosen port, combined with the tunnel IP, forms the local DNS address handed to
            // Tun2SocksThread; without fallback that address stays null.
            int dnsPort = NetworkUtils.findFreePort(8091, 10);
            fullDnsServer = String.format(StringDecryptor.decrypt(""), address.ip, dnsPort);
            // The proxy receives the upstream servers with port 53 and the tunnel IP with the
            // chosen local port.
            dnsProxyThread = new PdnsdThread(listener.getContext(), dnsServers, 53, address.ip, dnsPort);
            dnsProxyThread.setListener( new PdnsdThread.PdnsdListener(){
                @Override
                public void onStart() {
                    listener.log(StringDecryptor.decrypt(""));
                }

                @Override
                public void onStop() {
                    listener.log(StringDecryptor.decrypt(""));
                    // stop is synchronized on this controller, so when the proxy ends this
                    // callback waits for any running start or stop to finish and then tears down
                    // the descriptor and the other thread.
                    stop();
                }
            });
            dnsProxyThread.start();
        }
        // The forwarding thread receives the established descriptor, the MTU settled in setupVpn
        // and the tunnel gateway, so it depends on setupVpn having run on this instance.
        tunnelThread = new Tun2SocksThread(this.listener.getContext(), tunnelDescriptor, this.mtu, this.address.gateway, tunnelTag, serverIP, netmask, fullDnsServer, udpTunnel);
        tunnelThread.setListener(new Tun2SocksThread.Tun2SocksListener(){
            @Override
            public void onStart() {
                listener.log(StringDecryptor.decrypt(""));
            }

            @Override
            public void onStop() {
                listener.log(StringDecryptor.decrypt(""));
                // As with the DNS proxy, the forwarding thread ending shuts down the whole tunnel.
                stop();
            }
        });
        tunnelThread.start();
        PowerManager pm = ( PowerManager) listener.getContext().getSystemService (StringDecryptor.decrypt(""));
        // A new wake lock, tagged with the listener's session name, replaces the field on every
        // launch; it is acquired only when the setting asks for it, and stop releases it only if
        // it is held.
        wakeLock = pm.newWakeLock ( PowerManager. FULL_WAKE_LOCK, listener.getSessionName());
        if (SshSettings.shouldHoldWakeLock()) {
            AppLog.warn(StringDecryptor.decrypt(""));
            wakeLock.acquire();
        }
        listener.onStopped();
        listener.log(StringDecryptor.decrypt(""));
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Always throws, keeping the controller reachable only through replace.
        throw new CloneNotSupportedException();
    }

    /**
     * Stops the worker threads only; the descriptor, the wake lock and the starting flag are left
     * as they are.
     */
    public synchronized void reset() {
        interruptThreads();
    }

    /* public functions */
    public synchronized boolean start(TunnelParams tunnelParams) throws Exception {
        // Synchronized so configuration cannot interleave with a launch or a stop on the same
        // controller.
        return setupVpn(tunnelParams.defaultRoute, tunnelParams.dnsServers, tunnelParams.routes, tunnelParams.perAppVpn, tunnelParams.disallowApps, tunnelParams.appList, tunnelParams.ipv6Enabled);
    }

    public synchronized boolean startVpn(String serverIP, String[] dnsServers, boolean dnsFallback, String netmask, boolean udpTunnel) {
        // Synchronized like start; it succeeds only after a successful start has cleared the
        // starting flag.
        return startTunnel(serverIP, dnsServers, dnsFallback, netmask, udpTunnel);
    }

    public synchronized void stop() {
        // Repeated calls do no further work, because the threads and descriptor are already null
        // and a released wake lock is no longer held.
        closeDescriptor();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * createBuilder must return a VpnService.Builder; getSessionName serves both as the VPN
     * session name and as the wake lock tag, and onReady fires right after the descriptor is
     * stored.
     */
    public interface VpnListener {
        Context getContext();
        String getSessionName();
        Object createBuilder() ;
        void log(String info);
        void onStopped();
        void onReady();

    }
}
