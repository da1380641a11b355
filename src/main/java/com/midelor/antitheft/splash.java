/*
 * Shows the splash layout, then after two seconds opens the password entry screen when theftpass
 * is non-empty, otherwise the password setup screen, and finishes.
 */
package com.midelor.antitheft;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;

/**
 * The splash screen shows briefly, then opens Passwordtheft when a password is set, else
 * PasswordSet.
 */
public class splash extends Activity {
	Runnable mMyRunnable;
	Handler myHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		mMyRunnable = new Runnable() {
			public void run() {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(splash.this);
				String pass = prefs.getString("theftpass", "");
				if (pass.length() > 0) {
					startActivity(new Intent(splash.this, Passwordtheft.class));
				} else {
					startActivity(new Intent(splash.this, PasswordSet.class));
				}
				finish();
			}
		};
		// The runnable is posted to the main looper 2000 ms ahead; SetupTest advances the looper
		// by two seconds to let it fire.
		myHandler.postDelayed(mMyRunnable, 2000);
	}
}
