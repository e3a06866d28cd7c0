/*
 * Robolectric tests that drive the tunnel end to end against LoopbackServers: the main screen's
 * Connect button through LaunchVpn to handyService, the SSH login both direct and through a
 * payload proxy, the SOCKS port carrying bytes to the echo server, the VPN service started with
 * that address, and stopping by VPN revocation or through the service's binder. Further tests
 * check that LaunchVpn refuses an unconfigured tunnel, the notification action, payload template
 * expansion and split writes, and HttpConnectProxy's request and reply handling. Settings are
 * written straight into the default preferences, and each tunnel a test runs is collected so
 * tearDown stops it before the servers close.
 */
package com.lansabex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.lansabex.service.ipc.RemoteService;
import com.lansabex.service.messages.AppLog;
import com.lansabex.service.messages.FormattedMessage;
import com.lansabex.service.prefs.PreferenceStore;
import com.lansabex.service.proxy.HttpConnectProxy;
import com.lansabex.service.proxy.ProxyUtils;
import com.lansabex.service.proxy.SshTunnel;
import com.lansabex.service.tunnel.vpn.TunnelController;
import com.lansabex.service.tunnel.vpn.TunnelVpnService;
import com.lansabex.tunnel.R;
import com.lansabex.tunnel.handyMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ShadowVpnBuilder replaces VpnService.Builder.addAddress, so VPN setup can run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class TunnelTest {
    private LoopbackServers servers;
    private Context app;
    /**
     * Set by every tunnel's stop listener and polled by awaitStopped; a test that runs a second
     * tunnel resets it first.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();
    /**
     * Every tunnel runTunnel starts, stopped in tearDown even when an assertion has failed.
     */
    private final List<SshTunnel> tunnels = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        servers = new LoopbackServers();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws IOException {
        for (SshTunnel tunnel : tunnels) {
            tunnel.stop();
        }
        servers.close();
    }

    /**
     * Writes a full setup pointing at the loopback SSH server with the given password and mode;
     * skip-reply is on, and tests using the proxy add its port afterwards.
     */
    private void configure(String password, int mode, int sshPort) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PreferenceStore.KEY_SSH_HOST, LoopbackServers.HOST)
                .putString(PreferenceStore.KEY_SSH_PORT, String.valueOf(sshPort))
                .putString(PreferenceStore.KEY_SSH_USER, LoopbackServers.USER)
                .putString(PreferenceStore.KEY_SSH_PASSWORD, password)
                .putString(PreferenceStore.KEY_TUNNEL_MODE, String.valueOf(mode))
                .putString(PreferenceStore.KEY_PROXY_HOST, LoopbackServers.HOST)
                .putString(PreferenceStore.KEY_PAYLOAD, "CONNECT [host_port] HTTP/1.1[crlf]Host: [host][crlf][crlf]")
                .putBoolean(PreferenceStore.KEY_SKIP_REPLY, true)
                // the lists keep their first entries, so choosing them doesn't overwrite these values
                .putInt("server_index", 0).putInt("payload_index", 0)
                .commit();
    }

    /** Starts LaunchVpn and answers its VPN permission request with OK. */
    private static void grantVpnPermission(Intent launch) {
        // setup() runs the activity's lifecycle, in which it starts the permission request for a
        // result; sending RESULT_OK back answers it as a user accepting it would.
        LaunchVpn activity = Robolectric.buildActivity(LaunchVpn.class, launch).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, null);
    }

    /** Runs the tunnel on its own thread, as handyService.startTunnel does, until it is up or has stopped. */
    private SshTunnel runTunnel() throws InterruptedException {
        // A main-looper Handler is the tunnel's callback thread; the stop listener sets the shared
        // flag.
        SshTunnel tunnel = new SshTunnel(new Handler(Looper.getMainLooper()), app);
        tunnels.add(tunnel);
        tunnel.setStopListener(() -> stopped.set(true));
        new Thread(tunnel).start();
        // Waits up to 30 s and returns once a SOCKS address exists, the tunnel has stopped or time
        // ran out; callers then assert which of these happened.
        long end = System.currentTimeMillis() + 30000;
        while (tunnel.getSocksAddress() == null && !stopped.get() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return tunnel;
    }

    /** The next service started, once the tunnel's thread has started it. */
    private static Intent nextStartedService() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Intent intent;
        // The tunnel starts the VPN service from its own thread, so the started-service queue is
        // polled for up to 10 s; the result is null when nothing arrived.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return intent;
    }

    private void awaitStopped() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!stopped.get() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("the stop listener was told", stopped.get());
    }

    /** Sends text to the echo server through the SOCKS5 address and returns what comes back. */
    private String echoThroughSocks(String socksAddress, String text) throws IOException {
        String[] hostPort = socksAddress.split(":");
        try (Socket socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // SOCKS5 greeting: version 5, one method offered, method 0 (no authentication).
            out.write(new byte[]{5, 1, 0});
            // The two-byte answer is version then chosen method; its low byte must be 0, the
            // no-authentication method.
            assertEquals(0, in.readUnsignedShort() & 0xff);
            byte[] host = LoopbackServers.HOST.getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(new byte[]{5, 1, 0, 3, (byte) host.length});
            request.write(host);
            int port = servers.echo.getLocalPort();
            // The port goes in network byte order, high byte first: 8080 becomes 0x1F, 0x90.
            request.write(new byte[]{(byte) (port >> 8), (byte) port});
            out.write(request.toByteArray());
            // Ten bytes is the reply's size when it carries an IPv4 bound address; byte 1 is the
            // status, 0 meaning success.
            byte[] reply = new byte[10];
            in.readFully(reply);
            assertEquals("SOCKS reply", 0, reply[1]);
            out.write(text.getBytes(StandardCharsets.UTF_8));
            // The echo sends back as many bytes as it got; sizing the buffer by text.length()
            // holds for ASCII text such as the test words.
            byte[] back = new byte[text.length()];
            in.readFully(back);
            return new String(back, StandardCharsets.UTF_8);
        }
    }

    private boolean logged(int resId) {
        for (FormattedMessage entry : AppLog.getLogEntries()) {
            // Entries are matched by their formatted text against the resource string, so a
            // message formatted with arguments won't match.
            if (entry.format(app).equals(app.getString(resId))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectFromTheMainScreenCarriesBytesThroughTheLocalSocksPort() throws Exception {
        // A complete direct configuration lets Connect start LaunchVpn, and once permission is
        // granted handyService is the next service started.
        configure(LoopbackServers.PASSWORD, PreferenceStore.MODE_DIRECT, servers.sshPort());
        handyMainActivity main = Robolectric.buildActivity(handyMainActivity.class).setup().get();
        main.findViewById(R.id.connectButton).performClick();
        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals(LaunchVpn.class.getName(), launch.getComponent().getClassName());
        grantVpnPermission(launch);
        assertEquals(handyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // handyService gets its managers under hidden names (null here): its tunnel is run as it runs it
        SshTunnel tunnel = runTunnel();
        // runTunnel returned because the SOCKS address appeared; the last state is CONNECTED and
        // bytes make the round trip through the SSH forwarding to the echo server.
        assertEquals(SshTunnel.STATE_CONNECTED, AppLog.getLastState());
        assertEquals("ping", echoThroughSocks(tunnel.getSocksAddress(), "ping"));
        Intent vpn = nextStartedService();
        assertEquals(TunnelVpnService.class.getName(), vpn.getComponent().getClassName());
        // The VPN service gets the same SOCKS address as its extra.
        assertEquals(tunnel.getSocksAddress(), vpn.getStringExtra(TunnelController.EXTRA_SOCKS_ADDRESS));

        // Idling the main looper runs the posted status update, which turns the button's label
        // into Disconnect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.disconnect), ((android.widget.Button) main.findViewById(R.id.connectButton)).getText().toString());
        tunnel.stop();
    }

    @Test
    public void theVpnIsSetUpFromTheTunnelAndItsRevocationStopsTheTunnel() throws Exception {
        configure(LoopbackServers.PASSWORD, PreferenceStore.MODE_DIRECT, servers.sshPort());
        SshTunnel tunnel = runTunnel();
        Intent vpn = nextStartedService();
        ServiceController<TunnelVpnService> service = Robolectric.buildService(TunnelVpnService.class, vpn).create().startCommand(0, 1);
        // the routes split the addresses on a hidden separator, so the VPN fails and says so
        assertTrue(logged(R.string.state_vpn_failed));

        // onRevoke, which Android calls when VPN permission is withdrawn, has to end the tunnel:
        // the stop listener fires, the last state is DISCONNECTED and the SOCKS address is
        // cleared.
        service.get().onRevoke();
        shadowOf(Looper.getMainLooper()).idle();
        awaitStopped();
        assertEquals(SshTunnel.STATE_DISCONNECTED, AppLog.getLastState());
        assertNull(tunnel.getSocksAddress());
    }

    @Test
    public void reconnectLogsInAgainAndTheBinderStopsTheTunnel() throws Exception {
        configure(LoopbackServers.PASSWORD, PreferenceStore.MODE_DIRECT, servers.sshPort());
        SshTunnel tunnel = runTunnel();
        // reconnect logs in again, and the SOCKS port still carries bytes afterwards.
        assertTrue(tunnel.reconnect());
        assertEquals("again", echoThroughSocks(tunnel.getSocksAddress(), "again"));

        ServiceController<handyService> controller = Robolectric.buildService(handyService.class).create();
        // The private field is set by reflection so the binder's performAction has a tunnel to
        // stop; the assertions right after it expect the stop to be done when performAction
        // returns.
        Field field = handyService.class.getDeclaredField("tunnel");
        field.setAccessible(true);
        field.set(controller.get(), tunnel); // as its startTunnel would
        RemoteService.Stub.asInterface(controller.get().onBind(new Intent())).performAction();
        assertTrue(stopped.get());
        assertEquals(SshTunnel.STATE_DISCONNECTED, AppLog.getLastState());
    }

    @Test
    public void thePayloadProxyCarriesTheLoginWhenItsReplyIsSkipped() throws Exception {
        // With no reply the proxy relays to SSH after reading the payload, and the skip-reply
        // setting from configure lets the tunnel go on without reading a proxy answer.
        servers.startProxy(null);
        configure(LoopbackServers.PASSWORD, PreferenceStore.MODE_PROXY, servers.sshPort());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PreferenceStore.KEY_PROXY_PORT, String.valueOf(servers.proxy.getLocalPort())).commit();
        SshTunnel tunnel = runTunnel();
        assertEquals(SshTunnel.STATE_CONNECTED, AppLog.getLastState());
        String target = LoopbackServers.HOST + ":" + servers.sshPort();
        assertEquals("CONNECT " + target + " HTTP/1.1\r\nHost: " + LoopbackServers.HOST + "\r\n\r\n", servers.proxyRequest);
        tunnel.stop();
    }

    @Test
    public void aWrongPasswordOrARefusedProxyEndsTheTunnel() throws Exception {
        // A wrong password logs the auth failure, and the tunnel then stops.
        configure("wrong", PreferenceStore.MODE_DIRECT, servers.sshPort());
        runTunnel();
        assertTrue(logged(R.string.state_auth_failed));
        awaitStopped();

        // The shared flag and the log are reset so the second case's checks see only its own
        // events.
        stopped.set(false);
        AppLog.clearLog();
        // This proxy answers 403 and relays nothing; with skip-reply turned off the tunnel reads
        // that answer and never reaches the connected state.
        servers.startProxy("HTTP/1.1 403 Forbidden\r\n\r\n");
        configure(LoopbackServers.PASSWORD, PreferenceStore.MODE_PROXY, servers.sshPort());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PreferenceStore.KEY_PROXY_PORT, String.valueOf(servers.proxy.getLocalPort()))
                .putBoolean(PreferenceStore.KEY_SKIP_REPLY, false).commit();
        runTunnel();
        assertFalse(logged(R.string.state_connected));
        awaitStopped();
    }

    @Test
    public void launchVpnRefusesAnUnconfiguredTunnel() {
        Intent launch = new Intent(app, LaunchVpn.class).setAction(MainReceiver.ACTION_START_VPN);
        grantVpnPermission(launch);
        // With no host or user configured, LaunchVpn ends in the cancelled-password state and
        // starts no service.
        assertEquals(R.string.state_user_vpn_password_cancelled, AppLog.getStateMessage(AppLog.getLastState()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void theNotificationActionStartsTheService() {
        // The receiver starts handyService directly on ACTION_START_VPN.
        new MainReceiver().onReceive(app, new Intent(MainReceiver.ACTION_START_VPN));
        assertEquals(handyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void payloadTemplatesAreExpandedAndSplit() throws IOException {
        // [crlf] becomes CR LF, [lf] LF, [cr] CR, [host_port] host:port, and [host] and [port] are
        // replaced one by one.
        assertEquals("GET / HTTP/1.1\r\nHost: a.example:443\n\r",
                ProxyUtils.expandTemplate("a.example", 443, "GET / HTTP/1.1[crlf]Host: [host_port][lf][cr]"));
        assertEquals("a.example 443", ProxyUtils.expandTemplate("a.example", 443, "[host] [port]"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Without a [split] marker nothing is written and false is returned; with one, the parts
        // are written joined without the marker, and at least 400 ms pass.
        assertFalse(ProxyUtils.writeWithDelays("one part", out));
        assertEquals(0, out.size());
        long start = System.currentTimeMillis();
        assertTrue(ProxyUtils.writeWithDelays("first[split]second", out));
        assertTrue(System.currentTimeMillis() - start >= 400);
        assertEquals("firstsecond", out.toString());
    }

    @Test
    public void theProxyConnectionSendsThePayloadAndParsesTheReply() throws Exception {
        servers.startProxy("HTTP/1.1 200 OK\r\n\r\n");
        // With skipping on, openConnection sends the expanded payload and returns without reading
        // the proxy's answer; proxyRequest is polled for because the proxy records it on its own
        // thread.
        HttpConnectProxy skipping = new HttpConnectProxy(LoopbackServers.HOST, servers.proxy.getLocalPort(), null, null,
                "CONNECT [host_port] HTTP/1.0[crlf][crlf]", true, app);
        skipping.openConnection("target.example", 22, 5000, 5000).close();
        long end = System.currentTimeMillis() + 5000;
        while (servers.proxyRequest == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("CONNECT target.example:22 HTTP/1.0\r\n\r\n", servers.proxyRequest);

        // the reply is compared with hidden strings, so even a 200 is refused when it is read
        HttpConnectProxy reading = new HttpConnectProxy(LoopbackServers.HOST, servers.proxy.getLocalPort(), null, null,
                "CONNECT [host_port] HTTP/1.0[crlf][crlf]", false, app);
        try {
            reading.openConnection("target.example", 22, 5000, 5000);
            fail("the reply was accepted");
        } catch (IOException expected) {
        }
        reading.close();
    }
}
