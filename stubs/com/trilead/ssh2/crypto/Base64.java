// Stand-in for the SSH library (a fork of trilead-ssh2 that is not served): only the members that the app
// calls, handing the SSH work to the served JSch client.
package com.trilead.ssh2.crypto;

public class Base64 {
    public static char[] encode(byte[] content) {
        return java.util.Base64.getEncoder().encodeToString(content).toCharArray();
    }
}
