/*
 * Watches outgoing calls. Dialing the stored open code (default 4141) cancels the call and opens
 * CompCheckLaunch if compcheck is unset, or splash if it is set. When blockoutgoingcalls is on,
 * every other number is cancelled too.
 */
package com.midelor.antitheft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LaunchATReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent)

	{

		String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String code = settings.getString("codeopen", "4141");
		boolean blocked = settings.getBoolean("blockoutgoingcalls", false);

		// SECURE CALLCHECK is here 
		boolean compcheck = settings.getBoolean("compcheck", false); 
		// A null number, as from a broadcast without the phone number extra, skips every branch
		// and leaves the call untouched.
		if ( number != null && number.equals(code) && compcheck == false )
		{
			Intent intentset = new Intent( context, CompCheckLaunch.class );
			// NEW_TASK is required because a receiver's Context is not an Activity.
			intentset.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentset.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intentset);
		
		    // Clearing the result data cancels the dialed call, so the code is never sent out as a
		    // call.
		    setResultData(null);
		    
		}
		else if ( number != null && number.equals(code) && compcheck == true )
		{
			
			Intent intentset = new Intent( context, splash.class );

			intentset.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentset.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Start the Activity
			context.startActivity(intentset);
			
			setResultData(null); // Prevent the broadcast data to be transmitted
		}
		else if ( number != null && blocked == true && !number.equals(code))
		{
			setResultData(null);
		}
		
	}
	

	
}
