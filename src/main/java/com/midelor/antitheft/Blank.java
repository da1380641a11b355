package com.midelor.antitheft;

import android.app.Activity;
import android.os.Bundle;

/** The target of the widget's notifications: it closes at once. */
public class Blank extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing in onCreate means the tap never shows a screen.
		finish();
	}
}
