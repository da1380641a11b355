package com.midelor.antitheft;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Locks the phone: the device password becomes "theftpass" and the screen is locked. It stays
 * started, so the receivers see that the phone is already locked.
 */
public class SecureService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(this, AdminReceiver.class);
		// Without an active admin, nothing changes, yet the service still stays started.
		if (mDPM.isAdminActive(admin)) {
			String pass = PreferenceManager.getDefaultSharedPreferences(this).getString("theftpass", "");
			mDPM.resetPassword(pass, 0);
			mDPM.lockNow();
		}
		// START_STICKY keeps the service started after each lock, and the receivers' check of the
		// lock state relies on that.
		return START_STICKY;
	}
}
