/*
 * Same behaviour as zzhf: double and float go through raw bit patterns, and boolean reads and
 * writes are sent by zzhi.zza to one of two zzhi methods.
 */
package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

final class zzhg extends zzhh {
    zzhg(Unsafe unsafe) {
        super(unsafe);
    }

    @Override
    public final double zza(Object obj, long j) {
        return Double.longBitsToDouble(zzj(obj, j));
    }

    @Override
    public final float zzb(Object obj, long j) {
        return Float.intBitsToFloat(zzi(obj, j));
    }

    @Override
    public final void zzc(Object obj, long j, boolean z) {
        // Borrows zzhf's reflective helper, so a missing zzhi method or a failure inside it
        // surfaces here as IllegalStateException too.
        if (zzhi.zza) {
            zzhf.zzhiAccess("zzi", obj, j, z);
        } else {
            zzhf.zzhiAccess("zzj", obj, j, z);
        }
    }

    @Override
    public final void zzd(Object obj, long j, double d) {
        zzn(obj, j, Double.doubleToLongBits(d));
    }

    @Override
    public final void zze(Object obj, long j, float f) {
        zzm(obj, j, Float.floatToIntBits(f));
    }

    @Override
    public final boolean zzf(Object obj, long j) {
        if (zzhi.zza) {
            return (Boolean) zzhf.zzhiAccess("zzq", obj, j);
        }
        return (Boolean) zzhf.zzhiAccess("zzr", obj, j);
    }
}
