package com.lansabex.service.tunnel.vpn;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;

public class NetworkUtils {

    /** The VPN interface's address, its network and the gateway that tun2socks takes. */
    public static class TunnelAddress {
        public final String ip;
        public final int prefixLength;
        public final String network;
        public final String gateway;

        TunnelAddress(String prefix) {
            this.network = prefix + ".0";
            this.ip = prefix + ".1";
            this.gateway = prefix + ".2";
            this.prefixLength = 24;
        }
    }

    private static final String[] CANDIDATE_NETWORKS = {"10.0.0", "172.16.0", "192.168.50"};

    /** A /24 of the private ranges that no interface of this device uses yet. */
    public static TunnelAddress getTunnelAddress() {
        for (String prefix : CANDIDATE_NETWORKS) {
            if (!inUse(prefix + ".")) {
                return new TunnelAddress(prefix);
            }
        }
        return new TunnelAddress(CANDIDATE_NETWORKS[0]);
    }

    private static boolean inUse(String prefix) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress address : nif.getInterfaceAddresses()) {
                    if (address.getAddress().getHostAddress().startsWith(prefix)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** The first port from start on that is free on the loopback address, trying tries ports; -1 where none is. */
    public static int findFreePort(int start, int tries) {
        for (int port = start; port < start + tries; port++) {
            try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                return port;
            } catch (IOException ignored) {
            }
        }
        return -1;
    }

    public static void delete(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Can't delete " + file);
        }
    }
}
