// Stand-in for the SSH library (a fork of trilead-ssh2 that is not served): only the members that the app
// calls, handing the SSH work to the served JSch client.
package com.trilead.ssh2.transport;

import java.io.IOException;
import java.io.InputStream;

public class ClientServerHello {

    /** Reads one line ended by CR LF into the buffer and returns its length without the line end. */
    public static int readLineRN(InputStream is, byte[] buffer) throws IOException {
        int pos = 0;
        boolean sawCR = false;
        while (true) {
            int c = is.read();
            if (c == -1) {
                throw new IOException("Premature connection close");
            }
            buffer[pos++] = (byte) c;
            if (c == '\n' && sawCR) {
                return pos - 2;
            }
            sawCR = c == '\r';
            if (pos >= buffer.length) {
                throw new IOException("The server sent a too long line");
            }
        }
    }
}
