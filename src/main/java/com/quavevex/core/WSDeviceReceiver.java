package com.quavevex.core;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device administrator that DeviceManager activates, so the app may lock the phone and set
 * its password (policies in res/xml/device_admin.xml).
 */
public class WSDeviceReceiver extends DeviceAdminReceiver {
}
