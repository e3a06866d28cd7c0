// Stand-in for the SSH library (a fork of trilead-ssh2 that is not served): only the members that the app
// calls, handing the SSH work to the served JSch client.
package com.trilead.ssh2;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelDirectTCPIP;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A local SOCKS5 server (CONNECT, no authentication) whose connections go out through direct-tcpip channels. */
public class DynamicPortForwarder extends Thread {
    private final com.jcraft.jsch.Session session;
    private final ServerSocket serverSocket;

    DynamicPortForwarder(com.jcraft.jsch.Session session, InetSocketAddress address) throws IOException {
        this.session = session;
        this.serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(address);
        setDaemon(true);
        start();
    }

    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket client = serverSocket.accept();
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                };
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                break;
            }
        }
    }

    private void serve(Socket client) {
        Channel channel = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) {
                throw new IOException("Not a SOCKS5 client");
            }
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[]{5, 0});
            byte[] head = new byte[4];
            in.readFully(head);
            String host;
            switch (head[3]) {
                case 1: {
                    byte[] ip = new byte[4];
                    in.readFully(ip);
                    host = InetAddress.getByAddress(ip).getHostAddress();
                    break;
                }
                case 3: {
                    byte[] name = new byte[in.readUnsignedByte()];
                    in.readFully(name);
                    host = new String(name, StandardCharsets.US_ASCII);
                    break;
                }
                case 4: {
                    byte[] ip = new byte[16];
                    in.readFully(ip);
                    host = InetAddress.getByAddress(ip).getHostAddress();
                    break;
                }
                default:
                    throw new IOException("Unknown address type");
            }
            int port = in.readUnsignedShort();
            if (head[1] != 1) {
                out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                throw new IOException("Only CONNECT is served");
            }
            ChannelDirectTCPIP tcp = (ChannelDirectTCPIP) session.openChannel("direct-tcpip");
            channel = tcp;
            tcp.setHost(host);
            tcp.setPort(port);
            InputStream fromRemote = tcp.getInputStream();
            final OutputStream toRemote = tcp.getOutputStream();
            try {
                tcp.connect(10000);
            } catch (Exception e) {
                out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                throw e;
            }
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            final InputStream fromClient = in;
            Thread upstream = new Thread() {
                @Override
                public void run() {
                    pump(fromClient, toRemote);
                }
            };
            upstream.setDaemon(true);
            upstream.start();
            pump(fromRemote, out);
        } catch (Exception ignored) {
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pump(InputStream from, OutputStream to) {
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = from.read(buffer)) != -1) {
                to.write(buffer, 0, n);
                to.flush();
            }
            to.close();
        } catch (IOException ignored) {
        }
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }
}
