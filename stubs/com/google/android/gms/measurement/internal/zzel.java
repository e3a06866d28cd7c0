// Stand-in for a part of the Play services measurement client that exists only in its minified build:
// the members that the given zzfe calls.
package com.google.android.gms.measurement.internal;

import android.util.Log;

public final class zzel {
    private final int priority;

    zzel() {
        this(Log.INFO);
    }

    private zzel(int priority) {
        this.priority = priority;
    }

    public zzel zzk() {
        return new zzel(Log.WARN);
    }

    public zzel zzj() {
        return new zzel(Log.VERBOSE);
    }

    public void zza(String message) {
        Log.println(priority, "Measurement", message);
    }

    public void zzb(String message, Object value) {
        Log.println(priority, "Measurement", message + value);
    }
}
