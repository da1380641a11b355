/*
 * Settings screen for the perimeter feature that records a center point and switches the
 * PerimeterProtection service. When "perimeteroption" is off on opening, it asks NetLoc for a
 * location and waits 10 seconds. It then stores whatever coordinates the callback has put in
 * loclat and loclng as "perimeterlat" and "perimeterlng". Tapping the option preference starts or
 * stops the service to match the stored flag.
 */
package com.midelor.antitheft;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class Perimeterzone extends PreferenceActivity {
	NetLoc myLocation = new NetLoc();
	/**
	 * Written by locationResult and read by the delayed check. Both stay null until a non-null
	 * location arrives, and the check treats null as failure.
	 */
	String loclat = null;
	String loclng = null;
	public ProgressDialog myProgressDialog = null;
	Handler myHandler = new Handler();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingsperim);
		addPreferencesFromResource(R.xml.preferences_perimeter);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean perim = prefs.getBoolean("perimeteroption", false);
		if (perim == false) {
			myProgressDialog = ProgressDialog.show(Perimeterzone.this,
					"Please Wait...", "Retrieving your location (Center point)",
					true);
			// The callback may arrive before or after the 10-second check. A location that arrives
			// later is kept in the fields but never saved.
			myLocation.getLocation(Perimeterzone.this, locationResult);
			// Check after 10 seconds whether a location arrived and store it as the center point
			Runnable mMyRunnable = new Runnable() {
				@Override
				public void run() {
					if (loclat != null && loclng != null) {
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(Perimeterzone.this);
						SharedPreferences.Editor editor = prefs.edit();
						Preference perimeterPreference = findPreference("perimeteroption");
						editor.putString("perimeterlat", loclat);
						editor.putString("perimeterlng", loclng);
						editor.commit();
						// Enables the option preference once the coordinates have been committed.
						perimeterPreference.setEnabled(true);
						if (Perimeterzone.this.myProgressDialog != null
								&& Perimeterzone.this.myProgressDialog
										.isShowing()) {
							Perimeterzone.this.myProgressDialog.dismiss();
						}
						Toast.makeText(
								getBaseContext(),
								"Your Center point has been set to your current location.",
								Toast.LENGTH_LONG).show();
					} else {
						if (Perimeterzone.this.myProgressDialog != null
								&& Perimeterzone.this.myProgressDialog
										.isShowing()) {
							Perimeterzone.this.myProgressDialog.dismiss();
						}
						Toast.makeText(
								getBaseContext(),
								"Unable to retrieve your location. Please make sure you have an active network provider.",
								Toast.LENGTH_LONG).show();
					}
				}
			};
			myHandler.postDelayed(mMyRunnable, 10000);
		} else if (perim == true) {
			Preference perimeterPreference = findPreference("perimeteroption");
			perimeterPreference.setEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		// Leaving within the 10 seconds drops the pending check and its dialog with this screen.
		myHandler.removeCallbacksAndMessages(null);
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			myProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	public NetLoc.LocationResult locationResult = new NetLoc.LocationResult() {
		@Override
		public void gotLocation(Location location) {
			// A null location leaves both fields unchanged, so the delayed check reports failure.
			if (location != null) {
				loclat = String.valueOf(location.getLatitude());
				loclng = String.valueOf(location.getLongitude());
			}
		}
	};

	/**
	 * Reads the stored flag back to decide between starting and stopping PerimeterProtection. For
	 * example, a stored true starts the service. It returns true for every preference, so the
	 * click is reported as handled either way.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String activate = "perimeteroption";
		if (preference.getKey().equals(activate)) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean perim = prefs.getBoolean("perimeteroption", false);
			if (perim == true) {
				Intent startPerim = new Intent(this, PerimeterProtection.class);
				startService(startPerim);
			} else if (perim == false) {
				Intent dis = new Intent(this, PerimeterProtection.class);
				stopService(dis);
			}
		}
		return true;
	}
}
