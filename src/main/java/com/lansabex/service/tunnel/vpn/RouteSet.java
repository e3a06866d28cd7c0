/*
 * Collects IPv4 CIDR ranges marked as included or excluded and reduces them to ranges that can be
 * routed. computeRoutes takes ranges in order of low address. It keeps disjoint ones, drops a
 * range that lies inside one of the same kind, and halves ranges around one of the other kind
 * until the pieces no longer overlap. getIncludedRoutes keeps the included pieces. IpRange derives
 * and caches its low and high bounds from a base value and prefix length.
 */
package com.lansabex.service.tunnel.vpn;

import android.os.Build;

import com.lansabex.tunnel.StringDecryptor;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Used for adding routes
 */
public class RouteSet {

    /**
     * The TreeSet orders and deduplicates by compareTo. A second range with the same low bound and
     * prefix length is ignored even if its included flag differs.
     */
    TreeSet<IpRange> routes = new TreeSet<IpRange>();


    public void add(CidrAddress address, boolean inclusive) {
        routes.add(new IpRange(address, inclusive));
    }

    public void clear() {
        routes.clear();
    }

    TreeSet<IpRange> computeRoutes() {
        PriorityQueue<IpRange> toBeSorted = new PriorityQueue<IpRange>(routes);
        TreeSet<IpRange> sortedRanges = new TreeSet<IpRange>();

        // An empty set gives an empty result without entering the loop.
        IpRange e1 = toBeSorted.poll();
        if (e1 == null) {
            return sortedRanges;
        }
        while (e1 != null) {
            IpRange e2 = toBeSorted.poll();
            // e1 ends before e2 starts, and later entries start no earlier than e2, so e1 overlaps
            // nothing left and is final.
            if (e2 == null || (e1.getHigh().compareTo(e2.getLow()) == -1)) {
                sortedRanges.add(e1);
                e1 = e2;
                continue;
            }

            // Same start with e1 no larger means e1 lies inside e2. If both are the same kind, e1
            // is dropped. Otherwise e2 is halved: the upper half is queued, and the lower half is
            // queued unless it equals e1. Splitting repeats until a piece matches e1.
            if (e1.getLow().equals(e2.getLow()) && e1.prefixLength >= e2.prefixLength) {
                if (e1.included == e2.included) {
                    e1 = e2;
                    continue;
                } else {
                    IpRange[] e2Children = e2.split();
                    if (!toBeSorted.contains(e2Children[1])) {
                        toBeSorted.add(e2Children[1]);
                    }
                    if (!e2Children[0].getHigh().equals(e1.getHigh()) && !toBeSorted.contains(e2Children[0])) {
                        toBeSorted.add(e2Children[0]);
                    }
                    continue;
                }
            }


            // Here e2 starts past e1's low, inside e1. If the kinds differ, e1 is halved and its
            // lower half continues as e1, while e2 is requeued. An upper half with e2's prefix
            // length is the same range as e2, so only e2 is kept.
            if (e1.included != e2.included) {
                IpRange[] e1Children = e1.split();
                if (e1Children[1].prefixLength != e2.prefixLength) {
                    toBeSorted.add(e1Children[1]);
                }
                toBeSorted.add(e2);
                e1 = e1Children[0];

            }
            // with the same type, e2 lies inside e1 and is dropped


        }
        return sortedRanges;
    }

    /**
     * Reads the stored ranges as added, without collapsing them.
     */
    public Collection<IpRange> getRoutesByType(boolean inclusion) {
        Vector<IpRange> routes = new Vector<IpRange>();
        for (IpRange t : this.routes) {
            if (t.included == inclusion) {
                routes.add(t);
            }
        }
        return routes;
    }

    public Collection<IpRange> getIncludedRoutes() {
        TreeSet<IpRange> collapsedRoutes = computeRoutes();
        Vector<IpRange> includedRoutes = new Vector<IpRange>();
        for (IpRange t : collapsedRoutes) {
            if (t.included) {
                includedRoutes.add(t);
            }
        }
        // Below KitKat, an included range that was split up is also returned whole, as long as no
        // collapsed excluded range lies inside it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            for (IpRange t : this.routes) {
                if (!t.included || collapsedRoutes.contains(t)) {
                    continue;
                }
                boolean containsExclusion = false;
                for (IpRange x : collapsedRoutes) {
                    if (!x.included) {
                        if (t.contains(x)) {
                            containsExclusion = true;
                        }
                    }
                }

                if (!containsExclusion) {
                    includedRoutes.add(t);
                }
            }

        }
        return includedRoutes;


    }

    public static class IpRange implements Comparable<IpRange> {

        private boolean ipv4;
        private boolean included;
        private BigInteger base;
        public int prefixLength;

        private BigInteger high;
        private BigInteger low;

        public IpRange(CidrAddress address, boolean included) {
            this.included = included;
            this.base = BigInteger.valueOf(address.toLong());
            this.prefixLength = address.prefixLength;
            this.ipv4 = true;
        }

        IpRange(BigInteger address, int prefixLength, boolean included, boolean ipv4) {
            this.base = address;
            this.prefixLength = prefixLength;
            this.included = included;
            this.ipv4 = ipv4;
        }


        private BigInteger computeBound(boolean high) {
            BigInteger temp = base;
            int bits = ipv4 ? 32 - prefixLength : 128 - prefixLength;
            for (int i = 0; i < bits; i++) {
                if (high) {
                    temp = temp.setBit(i);
                } else {
                    temp = temp.clearBit(i);
                }
            }
            return temp;
        }

        @Override
        public int compareTo(IpRange o) {

            int lowCompare = this.getLow().compareTo(o.getLow());
            if (lowCompare != 0) {
                return lowCompare;
            }
            if (this.prefixLength > o.prefixLength) {
                return -1;
            } else if (this.prefixLength == o.prefixLength) {
                return 0;
            } else {
                return 1;
            }
        }


        public boolean contains(IpRange another) {
            BigInteger myLow = this.getLow();
            BigInteger myHigh = this.getHigh();
            BigInteger anotherLow = another.getLow();
            BigInteger anotherHigh = another.getHigh();

            // A result not equal to 1 means less than or equal, so the bounds are inclusive at
            // both ends.
            boolean containsLowEnd = myLow.compareTo(anotherLow) != 1;
            boolean containsHighEnd = myHigh.compareTo(anotherHigh) != -1;
            return containsLowEnd && containsHighEnd;
        }


        public BigInteger getLow() {
            if (low == null) {
                low = computeBound(false);
            }
            return low;
        }

        /**
         * Prints the base as given, not the masked low bound, taking each byte by shifting and
         * taking the remainder modulo 256.
         */
        public String toIpv4String() {
            long address = base.longValue();
            return String.format(Locale.US, StringDecryptor.decrypt(""),
                    ((address >> 24) % 256),
                    ((address >> 16) % 256),
                    ((address >> 8) % 256),
                    (address % 256));
        }

        @Override
        public boolean equals(Object another) {
            if (!(another instanceof IpRange)) {
                return super.equals(another);
            }
            IpRange anotherRange = (IpRange) another;
            return this.prefixLength == anotherRange.prefixLength && anotherRange.getLow().equals(this.getLow());
        }


        /**
         * Walks 16-bit groups upward from the least significant. Low-order zero groups are skipped
         * until a non-zero group appears. A zero base returns a fixed string.
         */
        public String toIpv6String() {
            BigInteger temp = base;
            boolean first = true;
            String parts = null;
            while (temp.compareTo(BigInteger.ZERO) == 1) {
                long small = temp.mod(BigInteger.valueOf(65536)).longValue();
                if (parts != null || small != 0) { //only build after we have seen non-zero part already.
                    if (parts == null && !first) {
                        parts = StringDecryptor.decrypt("");
                    }
                    if (first) {

                        parts = String.format(Locale.US, StringDecryptor.decrypt(""), small, parts);
                    } else {
                        parts = String.format(Locale.US, StringDecryptor.decrypt(""), small, parts);
                    }
                }
                first = false;
                temp = temp.shiftRight(16);
            }

            if (parts == null) {
                return StringDecryptor.decrypt("");
            } else {
                return parts;
            }
        }

        public BigInteger getHigh() {
            if (high == null) {
                high = computeBound(true);
            }
            return high;
        }

        public IpRange[] split() {
            IpRange lower = new IpRange(getLow(), this.prefixLength + 1, this.included, ipv4);
            IpRange higher = new IpRange(lower.getHigh().add(BigInteger.ONE), this.prefixLength + 1, this.included, ipv4);
            return new IpRange[]{lower, higher};
        }


        @Override
        public String toString() {
            String result;
            if (ipv4) {
                result = String.format(Locale.US, StringDecryptor.decrypt(""), toIpv4String(), prefixLength);
            } else {
                result = String.format(Locale.US, StringDecryptor.decrypt(""), toIpv6String(), prefixLength);
            }
            return result;
        }

    }

}
