// Stand-in for the SSH library (a fork of trilead-ssh2 that is not served): data that the maker added
// here can not be had, so it is declared empty.
package com.trilead.ssh2.channel;

public class RemoteX11AcceptThread {
    public static final String key = "";
}
