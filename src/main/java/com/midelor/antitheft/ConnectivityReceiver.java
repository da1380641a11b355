/*
 * Reacts to a broadcast when SIM theft protection is on by checking whether the inserted SIM
 * differs from the stored one, and if so starts SecureService and alerts the owner. onReceive
 * waits 5 seconds and does nothing if SecureService is already running; otherwise it compares the
 * SIM serial with the "simnumber" preference. On a mismatch, notifyuser() requests a location from
 * NetLoc, whose callback stores a map link in loc. 11 seconds later, notifyusergo() sends that
 * link by SMS to up to three numbers and by email, from a background thread. A log line may also
 * be appended to a text file on external storage.
 */
package com.midelor.antitheft;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class ConnectivityReceiver extends BroadcastReceiver 
{	
	
	/**
	 * Log file in the root of external storage; the path is set on each onReceive.
	 */
	File file;
	NetLoc myLocation = new NetLoc();
	/**
	 * Written by locationResult and read by the delayed runnable in notifyuser(); it stays null if
	 * no location arrives.
	 */
	String loc = null;
	
	@Override
	public void onReceive(final Context context, Intent intent) 
	{           	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Preferences are read once at receive time; the delayed runnable uses these captured
		// values, not fresh ones.
		final boolean theftsim = prefs.getBoolean("theftsim", false);
		final String simn = prefs.getString("simnumber", "");
		final boolean logs = prefs.getBoolean("logs", false);
		// Captured here, 5 seconds before the runnable uses it to decide whether to write the log.
		final String exStorageState = Environment.getExternalStorageState();
		
      	File sdDir = Environment.getExternalStorageDirectory();                
	 	file = new File(sdDir, "ATControlLogs.txt");
		
		if (theftsim) 
		{						
			// The broadcast is held open until the delayed check has run, so the process is kept;
			// after that a started SecureService keeps it for the alerts.
			final PendingResult pending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? goAsync() : null;
			Handler myHandler = new Handler();
			Runnable mMyRunnable = new Runnable()
			{
	              public void run() 
	              {	            	  		     	                                                 		 
	     		    // While SecureService runs, a repeated broadcast starts nothing and sends no
	     		    // alerts.
	     		    if (isMyServiceRunningSecure(context)) 
	     		    {     			    		
		     			Log.v("Service Secure", "Service is already running");	     			    		
	     		    }
	     		    else
	     		    {
	     		    	TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	     				// getSimSerialNumber returns null when no SIM serial is available, and
	     				// then nothing further happens.
	     				String sim = tMgr.getSimSerialNumber();	
	     				
	     					// matches() treats sim as a regular expression that must cover all of
	     					// simn, which for a serial of digits means plain equality. Stored
	     					// "8944" against current "8945" fails, so the lock path runs; an empty
	     					// stored number also never matches a non-empty serial.
	     					if (sim != null && (!simn.matches(sim)))
	     				    {
	     						// The service is started before the location request and alerts
	     						// begin.
	     						Intent enable = new Intent(context, SecureService.class);        		    		            		
	     		                context.startService(enable);     		                
	     		                
	     		                notifyuser(context);
	     		                
	     		                if (logs && Environment.MEDIA_MOUNTED.equals(exStorageState))     		
	     						{	
	     		                	// A line is appended only if the file already exists; this
	     		                	// code never creates it.
	     		                	if (file.exists())
	     		                	{
	     		                		// Opened in append mode; try-with-resources closes the
	     		                		// writer even when a write fails.
	     		                		try (FileWriter osw = new FileWriter(file, true))
	     		                		{
	     		                			// The timestamp uses the default locale's date and
	     		                			// time format.
	     		                			String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
	     		                			String log = "[" + currentDateTimeString + "] Unauthorized Sim Card Change. Phone Locked";				
	     		                			osw.write(log);		
	     		                			osw.write("\r\n");
	     		                			osw.flush();				
	     		                		}
	     		                		catch (IOException e)
	     		                		{				
	     		                			e.printStackTrace();
	     		                		}		
	     		                	}
	     						}
	     				    }
	     		    }
	     		    // Reached on every path through the runnable; below API 11, pending is null
	     		    // and there is nothing to finish.
	     		    if (pending != null)
	     		    	pending.finish();
	              }	
			};
	 
			// The SIM check runs 5000 ms after the broadcast, on the main thread that received it.
			myHandler.postDelayed(mMyRunnable, 5000);
		}   	
	}
	
	/**
	 * Scans every running service, since Integer.MAX_VALUE sets no limit, and returns true at the
	 * first whose class name equals the fully qualified SecureService name.
	 */
	private boolean isMyServiceRunningSecure(Context context) 
	{
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
	    {
	        if ("com.midelor.antitheft.SecureService".equals(service.service.getClassName())) 
	        {	        		        	
	            return true;
	        }
	    }
	    return false;
	}
	
	public void notifyuser(final Context context) 
	{			    
		// The location callback can arrive at any time; only a value already stored when the
		// delayed runnable fires is used.
		myLocation.getLocation(context, locationResult);		
  		
  		Handler myHandler = new Handler();
		Runnable mMyRunnable = new Runnable()
		{
              public void run() 
              {	
            	  // If no location has arrived after 11 seconds, no SMS or email is sent.
            	  if (loc != null)             	  
            		  notifyusergo(context, loc);            		            	            	 	
              }	
		};
 
		myHandler.postDelayed(mMyRunnable, 11000);        
	}
	
	public void notifyusergo(final Context context, final String loc) 
	{							
		// All SMS and mail calls run on this new thread, off the main thread.
		Thread sender = new Thread()
		{				
			public void run() 
			{											
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String addr = prefs.getString("theftnumber", "");
				String addr2 = prefs.getString("theftnumber2", "");
				String addr3 = prefs.getString("theftnumber3", "");
				String email = prefs.getString("theftemail", "");
				// activategps defaults to true, so when it is unset the message with the location
				// is chosen.
				boolean gps = prefs.getBoolean("activategps", true);
				
				SmsManager mng = SmsManager.getDefault();
				// The same PendingIntent is passed as both the sent and the delivered callback of
				// every message.
				PendingIntent dummyEvent = PendingIntent.getBroadcast(context, 0, new Intent("com.devx.SMSExample.IGNORE_ME"), 0);						
				
				String sendData = "Locked! Estimated Location : " + loc + " Please wait for GPS Provider Accurate Location.";
				String sendData2 = "Your Android Phone is now Locked. GPS Tracking Engine is Disabled.";
				
				// Each number gets one message if it is non-empty, inside its own try, so a
				// failure for one number does not stop the next.
				if (addr.length() > 0)
				{
					try
					{
						if (gps)
						{
							mng.sendTextMessage(addr, null, sendData, dummyEvent, dummyEvent);
						}
						else
						if (!gps)
						{
							mng.sendTextMessage(addr, null, sendData2, dummyEvent, dummyEvent);
						}
					}
					catch (Exception sendError)
					{
				    	Log.e("SmsIntent", "SendException", sendError);				    	
					}
				}
				
				if (addr2.length() > 0)
				{
					try
					{
						if (gps)
						{
							mng.sendTextMessage(addr2, null, sendData, dummyEvent, dummyEvent);
						}
						else
						if (!gps)
						{
							mng.sendTextMessage(addr2, null, sendData2, dummyEvent, dummyEvent);
						}
					}
					catch (Exception sendError)
					{
				    	Log.e("SmsIntent", "SendException", sendError);				    	
					}
				}
				
				if (addr3.length() > 0)
				{
					try
					{
						if (gps)
						{
							mng.sendTextMessage(addr3, null, sendData, dummyEvent, dummyEvent);
						}
						else
						if (!gps)
						{
							mng.sendTextMessage(addr3, null, sendData2, dummyEvent, dummyEvent);
						}
					}
					catch (Exception sendError)
					{
				    	Log.e("SmsIntent", "SendException", sendError);				    	
					}
				}
												
				// Mail is sent only to a non-empty address containing "@"; any other value skips
				// the email.
				if (email.length() > 0 && email.contains("@"))
				{
					Mail m = new Mail("alerts@mailer.example", "MAIL_PASSWORD_PLACEHOLDER"); 
					
					String dataema = "Your Android Phone is now Locked. Estimated Location : " + loc + " .Please wait for GPS Provider Accurate Location.";
					String dataema2 = "Your Android Phone is now Locked. GPS Tracking Engine is Disabled.";

			        // The single configured address is the only recipient.
			        String[] toArr = {email}; 
			        m.setTo(toArr); 
			        m.setFrom("alerts@mailer.example"); 
			        m.setSubject("Anti Theft Control : Lock Down");
			        if (gps)
			        {
				        m.setBody(dataema);
			        }
			        else
			        if (!gps)
			        {
			        	m.setBody(dataema2);
			        }
			
			        // A send failure is printed and ends the thread without retrying.
			        try { 			        	
			            m.send(); 		     
			        	
			        }
			        catch(Exception e) 
			        {		        
			            e.printStackTrace(); 	        
			        }   					
				}
											
			}			
		};
			
		sender.start();		
 	}
	
	/**
	 * Null locations are ignored, so loc keeps its previous value. A fix at latitude 51.5 and
	 * longitude -0.12 produces the query "51.5,-0.12".
	 */
	public NetLoc.LocationResult locationResult = new NetLoc.LocationResult()
	{
	    	
		@Override 
		public void gotLocation(Location location)
		{
			if (location != null) 
			{												    						    					
				loc = "http://maps.google.com/?q=" + location.getLatitude() + "," + location.getLongitude();					
						               
		    }					    
		}
	};      
}
