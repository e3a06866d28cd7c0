/*
 * Turns a raw IBinder into a zze. A null binder gives null, and a local object from
 * queryLocalInterface that already implements zze is returned as is. Any other binder is wrapped
 * in a new zzg proxy.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;

import com.lansabex.tunnel.StringDecryptor;

public abstract class zzf extends zzb implements zze {

    public static zze zza(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface =
                iBinder.queryLocalInterface(StringDecryptor.decrypt(""));
        if (queryLocalInterface instanceof zze) {
            return (zze) queryLocalInterface;
        }
        return new zzg(iBinder);
    }
}
