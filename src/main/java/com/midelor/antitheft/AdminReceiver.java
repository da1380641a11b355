package com.midelor.antitheft;

import android.app.admin.DeviceAdminReceiver;

/** The device administrator that lets SecureService set the password and lock the screen. */
public class AdminReceiver extends DeviceAdminReceiver {
}
