/*
 * Proxy that sends calls across an IBinder. Each method writes the interface token into a request
 * Parcel and runs a transaction with a fixed code: 1 for getId, 2 for zzb and 6 for zzc. It then
 * reads the reply and recycles it before returning.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.lansabex.tunnel.StringDecryptor;

public final class zzg extends zza implements zze {

    zzg(IBinder iBinder) {
        super(iBinder,
                StringDecryptor.decrypt(""));
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel transactAndReadException =
                transactAndReadException(1, obtainAndWriteInterfaceToken());
        String readString = transactAndReadException.readString();
        // The reply is recycled only after its string has been read, since reading from a recycled
        // Parcel would touch a returned object.
        transactAndReadException.recycle();
        return readString;
    }

    @Override
    public final boolean zzb(boolean z) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainAndWriteInterfaceToken();
        zzc.zza(obtainAndWriteInterfaceToken, true);
        Parcel transactAndReadException =
                transactAndReadException(2, obtainAndWriteInterfaceToken);
        boolean zza = zzc.zza(transactAndReadException);
        transactAndReadException.recycle();
        return zza;
    }

    @Override
    public final boolean zzc() throws RemoteException {
        Parcel transactAndReadException =
                transactAndReadException(6, obtainAndWriteInterfaceToken());
        boolean zza = zzc.zza(transactAndReadException);
        transactAndReadException.recycle();
        return zza;
    }
}
