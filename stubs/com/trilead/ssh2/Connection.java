// Stand-in for the SSH library (a fork of trilead-ssh2 that is not served): only the members that the app
// calls, handing the SSH work to the served JSch client.
package com.trilead.ssh2;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Connection {
    private final String hostname;
    private final int port;
    private ProxyData proxyData;
    private Socket socket;
    private com.jcraft.jsch.Session session;

    public Connection(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public synchronized void setProxyData(ProxyData proxyData) {
        this.proxyData = proxyData;
    }

    /** Opens the connection to the server, directly or through the proxy. */
    public synchronized void connect(int connectTimeout) throws IOException {
        // Unlike trilead-ssh2, whose connect also runs the key exchange, this only opens the
        // direct or proxied socket; the SSH work begins in authenticateWithPassword.
        if (proxyData != null) {
            socket = proxyData.openConnection(hostname, port, connectTimeout, 0);
        } else {
            socket = new Socket();
            socket.connect(new InetSocketAddress(com.trilead.ssh2.transport.TransportManager.createInetAddress(hostname), port), connectTimeout);
        }
    }

    /** Runs the SSH handshake over the open connection and logs in; false when the server refuses the password. */
    public synchronized boolean authenticateWithPassword(String user, String password) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("Connection is not established");
        }
        final Socket transport = socket;
        try {
            session = new JSch().getSession(user, hostname, port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            session.setConfig("PreferredAuthentications", "password");
            session.setProxy(new Proxy() {
                public void connect(SocketFactory factory, String host, int port, int timeout) { }

                public InputStream getInputStream() {
                    try {
                        return transport.getInputStream();
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }

                public OutputStream getOutputStream() {
                    try {
                        return transport.getOutputStream();
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }

                public Socket getSocket() {
                    return transport;
                }

                public void close() {
                    try {
                        transport.close();
                    } catch (IOException ignored) {
                    }
                }
            });
            session.connect();
            return true;
        } catch (JSchException e) {
            // A refused password also drops the socket here. trilead-ssh2 keeps the connection
            // open for another attempt, but a retry here must call connect again first.
            socket = null;
            if (e.getMessage() != null && e.getMessage().startsWith("Auth")) {
                return false;
            }
            throw new IOException(e.getMessage(), e);
        }
    }

    public synchronized boolean isConnected() {
        return session != null && session.isConnected();
    }

    public synchronized LocalPortForwarder createLocalPortForwarder(int localPort, String hostToConnect, int portToConnect) throws IOException {
        return new LocalPortForwarder(requireSession(), localPort, hostToConnect, portToConnect);
    }

    public synchronized DynamicPortForwarder createDynamicPortForwarder(InetSocketAddress address) throws IOException {
        return new DynamicPortForwarder(requireSession(), address);
    }

    private com.jcraft.jsch.Session requireSession() throws IOException {
        if (!isConnected()) {
            throw new IOException("Not authenticated");
        }
        return session;
    }

    public synchronized void close() {
        if (session != null) {
            session.disconnect();
            session = null;
        }
        if (proxyData != null) {
            proxyData.close();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
