/*
 * Starts LogService when the unprot preference is on and stops it otherwise, so each broadcast
 * brings the uninstall protection in line with the current setting.
 */
package com.midelor.antitheft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ReadStatusReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean unprot = prefs.getBoolean("unprot", false);
		Intent logServ = new Intent(context, LogService.class);
		if (unprot) {
			context.startService(logServ);
		} else {
			context.stopService(logServ);
		}
	}
}
