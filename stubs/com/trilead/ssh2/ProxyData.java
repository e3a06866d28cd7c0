// Stand-in for the SSH library (a fork of trilead-ssh2 that is not served): only the members that the app
// calls, handing the SSH work to the served JSch client.
package com.trilead.ssh2;

import java.io.IOException;
import java.net.Socket;

public interface ProxyData {
    Socket openConnection(String hostname, int port, int connectTimeout, int readTimeout) throws IOException;

    void close();
}
