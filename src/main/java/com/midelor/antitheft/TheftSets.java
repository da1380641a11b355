/*
 * Shows the preference screen from R.xml.preferences, records the SIM serial present on opening
 * under simnumber, and listens to preference changes while it is alive. The listener is registered
 * in onCreate and removed in onDestroy, so changes made after the screen closes do not reach it.
 * Only the logs key switching on triggers any work, which creates the log file when external
 * storage is mounted.
 */
package com.midelor.antitheft;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;

/**
 * The settings. Opening them stores the current SIM serial as the owner's, since the password
 * has just been given.
 */
public class TheftSets extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		SharedPreferences.Editor editor = prefs.edit();
		// Whatever serial is present now becomes the reference. Reading it needs READ_PHONE_STATE,
		// which the tests grant before opening this screen.
		editor.putString("simnumber", tMgr.getSimSerialNumber());
		editor.commit();
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/** Turning the logs on creates the log file, which the receivers only append to. */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Switching logs off leaves an existing file in place, and createNewFile does nothing when
		// the file already exists.
		if ("logs".equals(key) && prefs.getBoolean("logs", false)
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File file = new File(Environment.getExternalStorageDirectory(), "ATControlLogs.txt");
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
