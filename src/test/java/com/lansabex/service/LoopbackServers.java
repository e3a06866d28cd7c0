/*
 * Test fixture that starts, on the loopback address and on ports the system picks, an Apache SSHD
 * server accepting one user and password with all port forwarding allowed, an echo server, and on
 * request a payload proxy. Each server accepts on a daemon thread and serves each connection on a
 * thread of its own. The proxy stores the request it read in proxyRequest, then either sends its
 * fixed reply or relays bytes both ways to the SSH server. close stops the SSH server and closes
 * the other sockets.
 */
package com.lansabex.service;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A real SSH server (password login, forwarding allowed), an echo server and a payload proxy, all on loopback. */
final class LoopbackServers implements AutoCloseable {
    static final String USER = "tunnel";
    static final String PASSWORD = "secret";
    static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    final SshServer ssh;
    final ServerSocket echo;
    ServerSocket proxy;
    volatile String proxyRequest;

    LoopbackServers() throws IOException {
        ssh = SshServer.setUpDefaultServer();
        ssh.setHost(HOST);
        // Port 0 lets the system choose; sshPort reads the bound port once start has run.
        ssh.setPort(0);
        // The host key is generated into a new temporary file, so each fixture gets a key of its
        // own.
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempFile("hostkey", ".ser")));
        ssh.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        ssh.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        ssh.start();
        echo = listen(socket -> pipe(socket.getInputStream(), socket.getOutputStream()));
    }

    /** A proxy that reads the payload up to its blank line, answers with reply (if any), then joins the SSH server. */
    void startProxy(String reply) throws IOException {
        proxy = listen(client -> {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            // Reads one byte at a time so nothing past the blank line is consumed; any following
            // bytes stay in the stream for the relay to the SSH server.
            while (!request.toString(StandardCharsets.UTF_8.name()).endsWith("\r\n\r\n")) {
                int c = in.read();
                // A client that closes before the blank line leaves proxyRequest unset.
                if (c == -1) {
                    return;
                }
                request.write(c);
            }
            proxyRequest = request.toString(StandardCharsets.UTF_8.name());
            OutputStream out = client.getOutputStream();
            // With a reply set nothing is relayed, so the client sees only that reply, such as a
            // 200 or a 403.
            if (reply != null) {
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
                return;
            }
            Socket server = new Socket(HOST, ssh.getPort());
            InputStream fromServer = server.getInputStream();
            // Server-to-client copying runs on a second thread while this thread copies
            // client-to-server, so both directions flow at once.
            new Thread(() -> pipe(fromServer, out)).start();
            pipe(in, server.getOutputStream());
        });
    }

    int sshPort() {
        return ssh.getPort();
    }

    private interface Handler {
        void serve(Socket socket) throws IOException;
    }

    private static ServerSocket listen(Handler handler) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            // The loop ends when accept throws, which closing the server socket causes.
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try {
                            handler.serve(socket);
                        } catch (IOException ignored) {
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        // A daemon thread doesn't keep the test JVM alive after the servers are done.
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static void pipe(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // Flushing each chunk passes bytes on at once, which the echo round trips wait on.
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        ssh.stop(true);
        echo.close();
        if (proxy != null) {
            proxy.close();
        }
    }
}
