/*
 * An empty device-admin receiver; SCWeatherPage passes its component name to DevicePolicyManager
 * to request admin rights and to lock the screen.
 */
package com.melvodex.yamato.slideshowclock;

import android.app.admin.DeviceAdminReceiver;

public class SCDeviceAdmin extends DeviceAdminReceiver {
}
