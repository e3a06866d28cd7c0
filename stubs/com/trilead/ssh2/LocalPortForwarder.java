// Stand-in for the SSH library (a fork of trilead-ssh2 that is not served): only the members that the app
// calls, handing the SSH work to the served JSch client.
package com.trilead.ssh2;

import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.net.InetAddress;

/** A local port on the loopback address forwarded through the SSH connection to a host and port. */
public class LocalPortForwarder {
    private final com.jcraft.jsch.Session session;
    private final String bindAddress = InetAddress.getLoopbackAddress().getHostAddress();
    private final int localPort;

    LocalPortForwarder(com.jcraft.jsch.Session session, int localPort, String host, int port) throws IOException {
        this.session = session;
        try {
            this.localPort = session.setPortForwardingL(bindAddress, localPort, host, port);
        } catch (JSchException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void close() {
        try {
            session.delPortForwardingL(bindAddress, localPort);
        } catch (JSchException ignored) {
        }
    }
}
