package com.lansabex.service.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.lansabex.tunnel.activities.IpHunter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ProxyUtils {

    /** Where a payload is split; the parts are written with a pause between them. */
    public static final String SPLIT_MARKER = "[split]";
    static final long SPLIT_DELAY_MS = 500;

    /** The payload with its placeholders for the target host and port and for the line ends replaced. */
    public static String expandTemplate(String host, int port, String payload) {
        return payload.replace("[host_port]", host + ":" + port)
                .replace("[host]", host)
                .replace("[port]", String.valueOf(port))
                .replace("[crlf]", "\r\n")
                .replace("[cr]", "\r")
                .replace("[lf]", "\n");
    }

    /** Writes a payload that holds split markers part by part; false (nothing written) where it holds none. */
    public static boolean writeWithDelays(String request, OutputStream out) throws IOException {
        if (!request.contains(SPLIT_MARKER)) {
            return false;
        }
        String[] parts = request.split(java.util.regex.Pattern.quote(SPLIT_MARKER), -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(SPLIT_DELAY_MS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            out.write(parts[i].getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        return true;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isVpnActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    public static String getLocalIpAddress() {
        return IpHunter.getLocalIp();
    }
}
