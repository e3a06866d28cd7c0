/*
 * Handles a received intent: logs its action through the shared zzfv instance's logger and, for
 * one decoded action, builds an explicit intent for a decoded class name and passes it to the
 * stored starter; a second decoded action is only logged.
 */
package com.google.android.gms.measurement.internal;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.internal.Preconditions;
import com.lansabex.tunnel.StringDecryptor;

public final class zzfe {

  private final zzfe$zza zza;

  public zzfe(zzfe$zza starter) {
    // checkNotNull throws on a null starter, so zza always has a delegate.
    Preconditions.checkNotNull(starter);
    this.zza = starter;
  }

  public final void zza(Context context, Intent intent) {
    zzfv service = zzfv.zzp(context, null, null);
    zzel logger = service.zzay();
    String action;
    // A null intent is only logged.
    if (intent == null) {
      logger.zzk().zza(StringDecryptor.decrypt(""));
    } else {
      service.zzaw();
      action = intent.getAction();
      logger.zzj().zzb(StringDecryptor.decrypt(""), action);
      if (StringDecryptor.decrypt("").equals(action)) {
        Intent i1 = new Intent().setClassName(context, StringDecryptor.decrypt(""));
        i1.setAction(StringDecryptor.decrypt(""));
        logger.zzj().zza(StringDecryptor.decrypt(""));
        zza.doStartService(context, i1);
      } else if (StringDecryptor.decrypt("").equals(action)) {
        logger.zzk().zza(StringDecryptor.decrypt(""));
      }
    }
  }
}
