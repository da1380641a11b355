/*
 * Lets the user choose a numeric theft password with an on-screen keypad and saves it as
 * theftpass, but only while this app is an active device administrator; onCreate opens the system
 * prompt to add the admin if it is not. After saving, it moves to TheftSets when e-mail, name and
 * phone are all stored, otherwise to Sethost, and finishes itself. The keypad methods keep their
 * digits in a list and rebuild the field text from it.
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PasswordSet extends Activity  {
	private EditText passwo;
	String finalpass;
	DevicePolicyManager mDPM;
	ComponentName mDeviceAdmin;

	/**
	 * Digits entered through the keypad buttons, in order; only del clears this list.
	 */
	private List<String> pass = new ArrayList<String>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settheftnew);
      
        mDPM = ( DevicePolicyManager ) getSystemService ( Context.DEVICE_POLICY_SERVICE);	
		mDeviceAdmin = new ComponentName(this, AdminReceiver.class);

		passwo = (EditText)findViewById(R.id.setpass);

		// If the user declines the admin prompt, nothing more happens here; oksetup checks again
		// and refuses to save.
		if ( mDPM.isAdminActive(mDeviceAdmin) ) {
		}else
		{


			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
					getString(R.string.add_admin_extra_app_text));
			startActivity(intent);
		}
    }

    /**
     * The order of checks decides the message. Without admin rights, the admin Toast shows
     * whatever was typed. An empty or non-digit entry such as "12a4" fails the pattern and gets
     * the numbers-only Toast. An entry such as "1234" is saved.
     */
    public void oksetup(View view) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	String emailh = settings.getString("theftemail", "");
    	String nameh = settings.getString("yourname", "");
    	String phoneh = settings.getString("theftnumber", "");
     	passwo = (EditText)findViewById(R.id.setpass);
     	finalpass = passwo.getText().toString();



		if ( mDPM.isAdminActive(mDeviceAdmin) )
		{
		     	Pattern digitsOnly = Pattern.compile("[0-9]+");
		   		boolean validator = digitsOnly.matcher(finalpass).matches();

		   		if (validator == true)
		   		{

		   			if ( finalpass.length() > 0 )
		   			{
		   				SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(PasswordSet.this);
		   		    	SharedPreferences.Editor editor = settings2.edit();
		   		    	// UPDATE OUR VARIABLE
		   		    	editor.putString("theftpass", finalpass);
		   		    	editor.commit();

						// All three contact values must be non-empty: a stored e-mail and name but
						// no phone leads to Sethost.
						if ( emailh.length() > 0 && nameh.length()>0 && phoneh.length()>0)
						{
		   		    		Intent intent = new Intent(PasswordSet.this, TheftSets.class);
		   		    		// finish right after starting the next screen removes this one, so
		   		    		// Back from there does not return here.
		   		    		startActivityForResult(intent, 0);
		   		    		finish();
						}
						else
						{
							Intent intent = new Intent(PasswordSet.this, Sethost.class);
							startActivityForResult(intent, 0);
							finish();
						}
		   		    }
		   		    else
		   		    {
		   		     	Toast.makeText(getBaseContext(), "Please insert your password", Toast.LENGTH_SHORT).show();
		   		    }

		   		}
		   		else
		   		{
		   			Toast.makeText(getBaseContext(), "Password must contain only numbers.", Toast.LENGTH_SHORT).show();
		   		}
		}
		else
		{
			Toast.makeText(getBaseContext(), "You Can't Proceed without activating Device Administration! Please restart the application and try again.", Toast.LENGTH_SHORT).show();
		}
	}








	/**
	 * List.toString gives text like "[1, 2]", and stripping every non-digit leaves "12". That text
	 * replaces the field, so anything typed into the field directly is overwritten by the keypad
	 * digits.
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
	 * Clears both the list and the field; there is no single-digit delete.
	 */
	public void del(View view) {

		pass.clear();
		passwo.setText("");
	}






}
