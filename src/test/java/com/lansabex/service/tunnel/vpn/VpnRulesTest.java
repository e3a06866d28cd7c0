/*
 * Checks four pieces of the VPN setup against real inputs: route arithmetic in RouteSet, port
 * scanning and tunnel address choice in NetworkUtils, and the pdnsd config template together with
 * PdnsdThread's start and stop callbacks. The route test builds its ranges by hand and reads back
 * only what the code derives. The port and address tests probe the host's actual sockets and
 * network interfaces. The pdnsd test runs the thread body on the test thread, so its listener
 * calls and log entries are all in place when run returns.
 */
package com.lansabex.service.tunnel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lansabex.service.messages.AppLog;
import com.lansabex.service.messages.FormattedMessage;
import com.lansabex.service.util.FileUtils;
import com.lansabex.tunnel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VpnRulesTest {

    /**
     * Packs four octets into one unsigned 32-bit value held in a BigInteger. The operands are
     * longs so that a first octet of 128 or more shifts to 2147483648 and up, instead of turning
     * negative as an int would.
     */
    private static RouteSet.IpRange range(long a, long b, long c, long d, int prefix, boolean included) {
        return new RouteSet.IpRange(BigInteger.valueOf((a << 24) | (b << 16) | (c << 8) | d), prefix, included, true);
    }

    @Test
    public void excludedRangesAreCutOutOfIncludedOnes() {
        RouteSet routes = new RouteSet();
        routes.routes.add(range(0, 0, 0, 0, 0, true));
        routes.routes.add(range(10, 0, 0, 0, 8, false));
        List<String> included = new ArrayList<>();
        for (RouteSet.IpRange r : routes.getIncludedRoutes()) {
            included.add(r.getLow().shiftRight(24) + "/" + r.prefixLength);
        }
        // Each entry is the first octet of a block's low address plus its prefix. Cutting 10/8 out
        // of 0/0 leaves 0–7 as /5 and 8–9 as /7, then 11/8 and aligned blocks doubling in size up
        // to 128/1, so 10 never appears.
        assertEquals(List.of("0/5", "8/7", "11/8", "12/6", "16/4", "32/3", "64/2", "128/1"), included);
    }

    @Test
    public void aFreePortIsFoundPastOneInUse() throws IOException {
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = taken.getLocalPort();
            // A span of one covers only the occupied port, so the search gives -1.
            assertEquals(-1, NetworkUtils.findFreePort(port, 1));
            int free = NetworkUtils.findFreePort(port, 20);
            // The first free port lies after the taken one and within the 20-port span.
            assertTrue(free > port && free < port + 20);
        }
    }

    @Test
    public void theTunnelAddressIsAFreeNetworkOfItsOwn() throws IOException {
        NetworkUtils.TunnelAddress address = NetworkUtils.getTunnelAddress();
        String prefix = address.network.substring(0, address.network.lastIndexOf('.') + 1);
        assertEquals(24, address.prefixLength);
        assertTrue(address.ip.startsWith(prefix) && address.gateway.startsWith(prefix));
        assertNotEquals(address.ip, address.gateway);
        // No interface on the machine may already hold an address in the chosen /24, which is what
        // makes the network the tunnel's own.
        for (java.net.NetworkInterface nif : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
            for (java.net.InterfaceAddress a : nif.getInterfaceAddresses()) {
                assertTrue(!a.getAddress().getHostAddress().startsWith(prefix));
            }
        }
    }

    @Test
    public void pdnsdIsConfiguredFromTheTemplate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String template = FileUtils.readRawResource(context, R.raw.pdnsd_local);
        // Fills the template's four placeholders in order: server block, cache directory, listen
        // address, port.
        String config = String.format(template, "server { label = \"dns1\"; }", "/cache", "10.0.0.1", 8091);
        assertTrue(config.contains("server { label = \"dns1\"; }"));
        assertTrue(config.contains("cache_dir = \"/cache\";"));
        assertTrue(config.contains("server_ip = 10.0.0.1;"));
        assertTrue(config.contains("server_port = 8091;"));

        // the config file's name is hidden, so PdnsdThread can't write it here: it logs the error and stops
        AtomicInteger calls = new AtomicInteger();
        PdnsdThread thread = new PdnsdThread(context, new String[]{"dns.example"}, 53, "10.0.0.1", 8091);
        thread.setListener(new PdnsdThread.PdnsdListener() {
            public void onStart() { calls.incrementAndGet(); }
            public void onStop() { calls.incrementAndGet(); }
        });
        int logged = AppLog.getLogEntries().length;
        // Calls run directly rather than start, so the thread body finishes before the assertions
        // below.
        thread.run();
        // Both listener callbacks fire even when the run ends in an error.
        assertEquals(2, calls.get());
        FormattedMessage last = AppLog.getLogEntries()[AppLog.getLogEntries().length - 1];
        assertTrue(AppLog.getLogEntries().length > logged);
        assertEquals(AppLog.LogConfig.ERROR, last.getLevel());
    }
}
