// Stand-in for a part of the Play services measurement client that exists only in its minified build:
// the members that the given zzfe calls.
package com.google.android.gms.measurement.internal;

import android.content.Context;
import android.content.Intent;

public interface zzfe$zza {
    void doStartService(Context context, Intent intent);
}
