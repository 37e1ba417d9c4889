package com.meltalix.mobistart.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-administrator component that MobiStart asks the user to activate before enrolling.
 */
public class MobiAdminReceiver extends DeviceAdminReceiver {
}
