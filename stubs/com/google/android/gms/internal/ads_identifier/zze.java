// Stand-in for a part of the Play services ads-identifier client that exists only in its minified build:
// the binder plumbing that the given zzf and zzg call.
package com.google.android.gms.internal.ads_identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface zze extends IInterface {
    String getId() throws RemoteException;

    boolean zzb(boolean z) throws RemoteException;

    boolean zzc() throws RemoteException;
}
