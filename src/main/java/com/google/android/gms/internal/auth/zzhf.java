package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

/**
 * Unsafe accessor that stores doubles and floats through their raw long and int bit patterns, so
 * values round-trip exactly, NaN payloads included.
 */
final class zzhf extends zzhh {
    zzhf(Unsafe unsafe) {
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
        // The boolean write path is chosen by the zzhi.zza flag; both branches take the same
        // object, offset and value.
        if (zzhi.zza) {
            zzhi.access$8500(obj, j, z);
        } else {
            zzhi.access$9200(obj, j, z);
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
            return zzhi.zzq(obj, j);
        }
        return zzhi.zzr(obj, j);
    }
}
