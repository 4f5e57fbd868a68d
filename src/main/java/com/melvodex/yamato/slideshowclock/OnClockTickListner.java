/*
 * Single-method callback that receives a Time value for each tick.
 */
package com.melvodex.yamato.slideshowclock;

import android.text.format.Time;

public interface OnClockTickListner {
    public abstract void OnTick(Time time);
}
