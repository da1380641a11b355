/*
 * Makes the PerimeterProtection service follow the stored "perimeteroption" flag on each
 * broadcast: it starts the service when the flag is true and stops it when the flag is false or
 * absent. Because PerimeterProtection sends here from onDestroy, stopping the service while the
 * flag is on leads to a restart.
 */
package com.midelor.antitheft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PerimeterReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean perimetero = prefs.getBoolean("perimeteroption", false);
		if (perimetero) {
			Intent startGeoServ = new Intent(context,
					PerimeterProtection.class);
			context.startService(startGeoServ);
		} else if (perimetero == false) {
			Intent dis = new Intent(context, PerimeterProtection.class);
			context.stopService(dis);
		}
	}
}
