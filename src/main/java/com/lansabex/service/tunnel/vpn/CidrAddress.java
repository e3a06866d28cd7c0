/*
 * Holds a dotted address string with a CIDR prefix length and turns the address into a number, so
 * that RouteSet can build IPv4 ranges from it.
 */
package com.lansabex.service.tunnel.vpn;

import java.util.Locale;

import com.lansabex.tunnel.StringDecryptor;

public class CidrAddress {

    int prefixLength;
    String address;

    public CidrAddress(String address, int prefixLength) {
        this.prefixLength = prefixLength;
        this.address = address;
    }

    /**
     * Each of the first four parts fills one byte from most to least significant, so 10, 0, 0, 1
     * gives (10 << 24) + 1 = 167772161. Fewer than four parts throws
     * ArrayIndexOutOfBoundsException.
     */
    static long ipToLong(String ipAddress) {
        long result = 0;
        String[] atoms = ipAddress.split(StringDecryptor.decrypt(""));
        result += Long.parseLong(atoms[0]) << 24;
        result += Integer.parseInt(atoms[1]) << 16;
        result += Integer.parseInt(atoms[2]) << 8;
        result += Integer.parseInt(atoms[3]);
        return result;
    }

    public long toLong() {
        return ipToLong(address);
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, StringDecryptor.decrypt(""), address, prefixLength);
    }
}
