// Stand-in for a part of the Play services ads-identifier client that exists only in its minified build:
// the binder plumbing that the given zzf and zzg call.
package com.google.android.gms.internal.ads_identifier;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class zzb extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
