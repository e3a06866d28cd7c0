// Stand-in for the SSH library (a fork of trilead-ssh2 that is not served): data that the maker added
// here can not be had, so it is declared empty.
package com.trilead.ssh2;

public class Session {
    public static final String o = "";
    public static final String a = "";
}
