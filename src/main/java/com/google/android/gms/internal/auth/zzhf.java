/*
 * Reads and writes double, float and boolean values at an object offset on top of the
 * Unsafe-backed zzhh base. Floating-point values travel as raw bit patterns through zzi, zzj, zzm
 * and zzn. Boolean access goes reflectively to zzhi static methods that the zzhi.zza flag picks.
 */
package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

final class zzhf extends zzhh {
    zzhf(Unsafe unsafe) {
        super(unsafe);
    }

    @Override
    public final double zza(Object obj, long j) {
        // The long from zzj is reused bit for bit, so 0x3FF0000000000000 reads back as 1.0.
        return Double.longBitsToDouble(zzj(obj, j));
    }

    @Override
    public final float zzb(Object obj, long j) {
        return Float.intBitsToFloat(zzi(obj, j));
    }

    @Override
    public final void zzc(Object obj, long j, boolean z) {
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

    /**
     * zzhi's byte accessors zzi, zzj, zzq and zzr are synthetic in play-services-auth-base, and
     * javac lets no source call a synthetic method, so they are called by name.
     */
    static Object zzhiAccess(String name, Object... args) {
        try {
            // Matching is by name only, so the first declared method with that name runs whatever
            // its parameters are; the null receiver requires that method to be static.
            for (java.lang.reflect.Method method : zzhi.class.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
