// Stand-in for the SSH library (a fork of trilead-ssh2 that is not served): only the members that the app
// calls, handing the SSH work to the served JSch client.
package com.trilead.ssh2;

import java.io.IOException;

public class HTTPProxyException extends IOException {
    public final int httpErrorCode;

    public HTTPProxyException(String httpResponse, int httpErrorCode) {
        super("HTTP Proxy Error (" + httpErrorCode + " " + httpResponse + ")");
        this.httpErrorCode = httpErrorCode;
    }
}
