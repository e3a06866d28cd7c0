// Stand-in for a part of the Play services measurement client that exists only in its minified build:
// the members that the given zzfe calls.
package com.google.android.gms.measurement.internal;

import android.content.Context;

public final class zzfv {
    private static zzfv instance;
    private final zzel logger = new zzel();

    public static synchronized zzfv zzp(Context context, Object parameters, Long initTime) {
        if (instance == null) {
            instance = new zzfv();
        }
        return instance;
    }

    public zzel zzay() {
        return logger;
    }

    public void zzaw() {
    }
}
