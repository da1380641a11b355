/*
 * Fills five fields from the stored details and, when the Save button is pressed, writes them back
 * only if name, e-mail and the first number are non-empty. KEYS and IDS are parallel arrays that
 * pair each preference key with its field, so every loop walks both in step. After a save, saved()
 * decides where the user goes next, and subclasses override it.
 */
package com.midelor.antitheft;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The owner's details: name, e-mail and up to three phone numbers that the alerts go to. The
 * first three are required.
 */
public class Sethost extends Activity {
	/**
	 * Index i of KEYS and IDS must name the same detail, so a new field goes into both at the same
	 * position. savehost treats indexes 0 to 2 as the required ones.
	 */
	static final String[] KEYS = { "yourname", "theftemail", "theftnumber", "theftnumber2", "theftnumber3" };
	static final int[] IDS = { R.id.yourname, R.id.theftemail, R.id.theftnumber, R.id.theftnumber2, R.id.theftnumber3 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sethost);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		for (int i = 0; i < KEYS.length; i++) {
			((EditText) findViewById(IDS[i])).setText(prefs.getString(KEYS[i], ""));
		}
	}

	/**
	 * Called from the layout's onClick. Values are trimmed, so input made only of spaces counts as
	 * empty. The second and third numbers may stay empty and are stored as empty strings.
	 */
	public void savehost(View view) {
		String[] values = new String[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			values[i] = ((EditText) findViewById(IDS[i])).getText().toString().trim();
		}
		if (values[0].length() > 0 && values[1].length() > 0 && values[2].length() > 0) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			for (int i = 0; i < KEYS.length; i++) {
				editor.putString(KEYS[i], values[i]);
			}
			// commit writes to disk before the next screen opens and reads the details.
			editor.commit();
			saved();
			finish();
		} else {
			Toast.makeText(getBaseContext(), "Please fill in all fields", Toast.LENGTH_SHORT).show();
		}
	}

	/** After the details are stored: the settings open. */
	void saved() {
		Intent intent = new Intent(this, TheftSets.class);
		startActivity(intent);
	}
}
