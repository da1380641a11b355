/*
 * Checks, on each broadcast, how far the phone's current location is from the stored perimeter
 * center. It starts SecureService when the phone is beyond RADIUS and SecureService is not already
 * running. The location arrives through NetLoc's callback, so the whole check happens inside that
 * callback, not in onReceive itself.
 */
package com.midelor.antitheft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

/**
 * Sent by PerimeterProtection: beyond RADIUS metres of the stored center point the phone locks.
 */
public class CalculationReceiver extends BroadcastReceiver {
	/**
	 * Distance limit in metres, compared with the result of Location.distanceBetween: 1000 means
	 * that leaving a 1 km circle around the center starts the lock.
	 */
	static final float RADIUS = 1000;
	NetLoc myLocation = new NetLoc();

	@Override
	public void onReceive(final Context context, Intent intent) {
		myLocation.getLocation(context, new NetLoc.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				String lat = prefs.getString("perimeterlat", null);
				String lng = prefs.getString("perimeterlng", null);
				// Without a fix, or without a stored center, there is nothing to compare, so
				// nothing happens.
				if (location == null || lat == null || lng == null) {
					return;
				}
				float[] distance = new float[1];
				// The center is stored as strings and parsed here, so a non-numeric value would
				// throw NumberFormatException inside the callback.
				Location.distanceBetween(Double.parseDouble(lat), Double.parseDouble(lng),
						location.getLatitude(), location.getLongitude(), distance);
				// The running check keeps an already locked phone from being locked again.
				// Example: moving 0.045° north of the center is about 5 km, which is beyond
				// RADIUS. Moving 0.0013° of longitude near latitude 48.86 is about 95 m, which is
				// not.
				if (distance[0] > RADIUS && !LReceiver.isMyServiceRunningSecure(context)) {
					context.startService(new Intent(context, SecureService.class));
				}
			}
		});
	}
}
