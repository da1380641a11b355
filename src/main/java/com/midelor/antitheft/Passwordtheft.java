/*
 * Asks for the stored numeric password before opening the protected settings, using the same
 * keypad scheme as the setup screen. onCreate shows a random "RMV Code" and creates a separate
 * random unlock code held only in memory, then prompts for device administration if it is
 * inactive. goprefs accepts an entry that equals the saved "theftpass", the saved "bups" value or
 * the unlock code. On success it opens TheftSets when name, email and phone are all stored, and
 * Sethost otherwise.
 */
package com.midelor.antitheft;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class Passwordtheft extends Activity {
	DevicePolicyManager mDPM;
	ComponentName mDeviceAdmin;
	private EditText passwo;
	TextView code;
	String finalpass;
	/**
	 * Null until onCreate sets it. It lives only as long as this activity instance, so a recreated
	 * screen gets a new code.
	 */
	String unlockCode = null;
	/**
	 * Pressed keys, one digit per element; the field text is rebuilt from this list. Inside
	 * goprefs a local String with the same name hides this field.
	 */
	private List<String> pass = new ArrayList<String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.passwordtheft);
		mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDeviceAdmin = new ComponentName(Passwordtheft.this,
				AdminReceiver.class);
		code = (TextView)findViewById(R.id.passoneoc);
		passwo = (EditText) findViewById(R.id.editpass);
		// Math.random() is in [0,1), so the value runs from 0 + 1000 = 1000 up to (int)9998.99… +
		// 1000 = 10998. It is only displayed.
		int rmvCode = (int)(Math.random()*9999)+1000;
		// The unlock code is not derived from the shown RMV code, so reading the screen gives
		// no way past the password.
		unlockCode = Integer.toString(new SecureRandom().nextInt(Integer.MAX_VALUE));
        code.setText("RMV Code: "+rmvCode);
		if (!mDPM.isAdminActive(mDeviceAdmin)) {
			Intent intent = new Intent(
					DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
					mDeviceAdmin);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.add_admin_extra_app_text));
			startActivity(intent);
		}
	}

	/**
	 * Checks run in order: admin active, non-empty entry, digits only, then the three accepted
	 * codes in turn. Each failure shows its own message and keeps the screen open.
	 */
	public void goprefs(View view) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String emailh = prefs.getString("theftemail", "");
		String nameh = prefs.getString("yourname", "");
		String phoneh = prefs.getString("theftnumber", "");
		String pass = prefs.getString("theftpass", "");
		String bups = prefs.getString("bups", "");
		finalpass = passwo.getText().toString();
		if(mDPM.isAdminActive(mDeviceAdmin)) {
		if (finalpass.length() > 0) {
			if (finalpass.matches("[0-9]+")) {
			// String.matches treats its argument as a regex, but finalpass has already passed
			// "[0-9]+", so this acts as a whole-string literal compare. For example, stored "1234"
			// matches the entry "1234" but not "123". An empty stored value never matches, because
			// finalpass is non-empty.
			if (pass.matches(finalpass)) {
				if (emailh.length() > 0 && nameh.length() > 0
						&& phoneh.length() > 0) {
					Intent intent = new Intent(this, TheftSets.class);
					startActivityForResult(intent, 0);
					finish();
				} else {
					Intent intent = new Intent(this, Sethost.class);
					startActivityForResult(intent, 0);
					finish();
				}
			} else if (bups.matches(finalpass)) {
				if (emailh.length() > 0 && nameh.length() > 0
						&& phoneh.length() > 0) {
					Intent intent = new Intent(this, TheftSets.class);
					startActivityForResult(intent, 0);
					finish();
				} else {
					Intent intent = new Intent(this, Sethost.class);
					startActivityForResult(intent, 0);
					finish();
				}
			} else if (unlockCode != null && unlockCode.matches(finalpass)) {
				if (emailh.length() > 0 && nameh.length() > 0
						&& phoneh.length() > 0) {
					Intent intent = new Intent(this, TheftSets.class);
					startActivityForResult(intent, 0);
					finish();
				} else {
					Intent intent = new Intent(this, Sethost.class);
					startActivityForResult(intent, 0);
					finish();
				}
			} else {
				// Nothing is cleared on a wrong entry, so the key list keeps growing until del is
				// pressed.
				Toast.makeText(getBaseContext(), "Wrong Password. Please try again",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getBaseContext(), "Password must contain only numbers.",
					Toast.LENGTH_SHORT).show();
		}
		} else {
			Toast.makeText(getBaseContext(), "Please insert your password",
					Toast.LENGTH_SHORT).show();
		}
		}
		else {
			Toast.makeText(getBaseContext(), "You Can't Proceed without activating Device Administration! Please restart the application and try again.",
					Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Appends the digit and rebuilds the text from the list. For example, "[4, 0, 7]" with
	 * non-digits stripped becomes "407".
	 */
	public void num1(View view) {
		pass.add("1");
		String num = pass.toString().replaceAll("[^\\d]", "");
		passwo.setText(num);
	}
	public void num2(View view) {
		pass.add("2");
		String num = pass.toString().replaceAll("[^\\d]", "");
		passwo.setText(num);
	}
	public void num3(View view) {
		pass.add("3");
		String num = pass.toString().replaceAll("[^\\d]", "");
		passwo.setText(num);
	}
	public void num4(View view) {
		pass.add("4");
		String num = pass.toString().replaceAll("[^\\d]", "");
		passwo.setText(num);
	}
	public void num5(View view) {
		pass.add("5");
		String num = pass.toString().replaceAll("[^\\d]", "");
		passwo.setText(num);
	}
	public void num6(View view) {
		pass.add("6");
		String num = pass.toString().replaceAll("[^\\d]", "");
		passwo.setText(num);
	}
	public void num7(View view) {
		pass.add("7");
		String num = pass.toString().replaceAll("[^\\d]", "");
		passwo.setText(num);
	}
	public void num8(View view) {
		pass.add("8");
		String num = pass.toString().replaceAll("[^\\d]", "");
		passwo.setText(num);
	}
	public void num9(View view) {
		pass.add("9");
		String num = pass.toString().replaceAll("[^\\d]", "");
		passwo.setText(num);
	}
	public void num0(View view) {
		pass.add("0");
		String num = pass.toString().replaceAll("[^\\d]", "");
		passwo.setText(num);
	}
	/**
	 * Empties both the list and the field, so the next key starts a fresh entry instead of
	 * extending the old digits.
	 */
	public void del(View view) {
		pass.clear();
		passwo.setText("");
	}
}
