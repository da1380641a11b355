/*
 * Shows a compatibility check screen that tests the front camera, the rear camera feature, log
 * access, external storage and installed third-party SMS apps, colouring one label per test.
 * onCreate posts check() to the main thread after 2.5 seconds. check() calls checkLogcat() for log
 * access on API 15 and below, then stores "compcheck" as true, sets finished and hides the
 * progress bar. The back key closes the screen only after finished is set, and onDestroy then
 * opens splash, so this screen hands over to it once the check is done.
 */
package com.midelor.antitheft;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CompCheckLaunch extends Activity 
{     
	/**
	 * One label per test; each keeps its layout text until check() sets its colour and text.
	 */
	TextView fcam;
	TextView rcam;
	TextView uncheck;
	TextView exstorage;
	TextView smscheck;
	/**
	 * The logcat process from checkLogcat(), kept in a field so it can be destroyed after reading;
	 * it stays null if exec throws first.
	 */
	Process proc = null;
	Runnable mMyRunnable;
	/**
	 * Created during construction on the main thread, so the posted check runs there and can
	 * update views.
	 */
	Handler myHandler = new Handler();
	ProgressBar progcheck;
	/**
	 * Set to true only once check() has filled every label and committed "compcheck"; onKeyDown
	 * reads it.
	 */
	boolean finished = false;
	
    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {          	        
        super.onCreate(savedInstanceState);        
        requestWindowFeature(Window.FEATURE_NO_TITLE);      
        setContentView(R.layout.compatibility);         
        fcam = (TextView) findViewById(R.id.fcam);        
        rcam = (TextView) findViewById(R.id.rcam);
        uncheck = (TextView) findViewById(R.id.uncheck);
        exstorage = (TextView) findViewById(R.id.exstorage);
        smscheck = (TextView) findViewById(R.id.smscheck);
        progcheck = (ProgressBar) findViewById(R.id.progcheck);
        
        // check() is wrapped in a runnable so it can run after the delay below instead of inside
        // onCreate.
        mMyRunnable = new Runnable()
        {
            public void run() 
            {
               check();
           }	
       };
       
       // check() runs once, 2500 ms after creation, on the main thread.
       myHandler.postDelayed(mMyRunnable, 2500);
    }
    
    public void check()
    {
    	// The editor is used for both "logsavailable" and "compcheck"; each write is committed on
    	// its own.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);        
	    Editor editor = prefs.edit();
	    
	    // External storage state is sampled once, at the start of the check.
	    String exStorageState = Environment.getExternalStorageState();
	    //Camera Tests      
		PackageManager pm = getPackageManager();
	    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// GINGERBREAD_MR1 is API 10; on older releases the front camera label turns red without
		// any camera query.
		if (currentapiVersion >= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))     		
			{	
				// One CameraInfo object is refilled by getCameraInfo for each index in turn.
				CameraInfo cameraInfo = new CameraInfo();
				final int cameraCount = Camera.getNumberOfCameras();
		    	    	
				// The loop stops at the first front camera, so one at any index is found. With zero
				// cameras the label is left as it is in the layout.
				for (int camIdx = 0; camIdx < cameraCount; camIdx++)
				{	    	    
					Camera.getCameraInfo(camIdx, cameraInfo);	    	    
						// With a single camera facing back, the loop runs once and the label ends
						// red with the no front camera message.
						if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
						{    	    	 				                						
							fcam.setTextColor(Color.GREEN);   
							fcam.setText("Compatible!");
							break;
						}
						else
						{
							fcam.setTextColor(Color.RED);        	                						
							fcam.setText("Not Compatible (No Front Camera Support)");
						}        					             					
				}    	    			    	 
			}
			else
			{
				fcam.setTextColor(Color.RED);            	                						
				fcam.setText("Not Compatible (No Camera Support)");
			}
		}       
		else
		{
			fcam.setTextColor(Color.RED);            	                						
			fcam.setText("Not Compatible (Available only for Android 2.3+");
		}				
		
		// Decided only by the FEATURE_CAMERA flag, which reports a camera facing away from the
		// screen; no API level test applies here.
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))     		
		{
			rcam.setTextColor(Color.GREEN);   
			rcam.setText("Compatible!");
		}
		else
		{
			rcam.setTextColor(Color.RED);            	                						
			rcam.setText("Not Compatible (No Camera Support)");
		}
		
		// Above API 15 log access is assumed and stored as true. At 15 and below, checkLogcat()
		// probes logcat on the UI thread.
		if (currentapiVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
 	    	uncheck.setTextColor(Color.GREEN);        		
 			uncheck.setText("Compatible!");
 			editor.putBoolean("logsavailable", true);
	        editor.commit();
 	    }
 	    else
 	    {
 	    	if (currentapiVersion <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
 	    	{
 	    		checkLogcat();
 	    	}                    		
 	    }
		
		
		// Only a fully mounted medium passes; read-only, removed or shared storage gives the red
		// label.
		if (Environment.MEDIA_MOUNTED.equals(exStorageState))
		{			
			exstorage.setTextColor(Color.GREEN);        		
			exstorage.setText("Compatible (External Storage Available)");								
		}
		else
		{		
			exstorage.setTextColor(Color.RED);
			exstorage.setText("Not Compatible (No External Storage)");
		}
		
		// Sms App check
	    PackageManager mPm = getPackageManager();
	    // Each lookup below leaves its variable null when getPackageInfo throws
	    // NameNotFoundException for an absent package.
	    PackageInfo gosmsInfo = null;
	    PackageInfo handcentInfo = null;
	    PackageInfo pansiInfo = null;
	    PackageInfo chompInfo = null;
	    PackageInfo textplusInfo = null;
	    PackageInfo zlangoInfo = null;
	    PackageInfo smsPopupInfo = null;
	    
	    try 
	    {
	       gosmsInfo = mPm.getPackageInfo("com.jb.gosms", 0);
	    }
	    catch (NameNotFoundException e) 
	    {
	        // An absent package is the expected case here; the trace is printed and the remaining
	        // lookups continue.
	        e.printStackTrace();
	    }
	    
	    try 
	    {
	       handcentInfo = mPm.getPackageInfo("com.handcent.nextsms", 0);
	    }
	    catch (NameNotFoundException e) 
	    {
	        e.printStackTrace();
	    }
	    
	    try 
	    {
	       pansiInfo = mPm.getPackageInfo("com.pansi.msg", 0);
	    }
	    catch (NameNotFoundException e) 
	    {
	        e.printStackTrace();
	    }
	    
	    try 
	    {
	       chompInfo = mPm.getPackageInfo("com.p1.chompsms", 0);
	    }
	    catch (NameNotFoundException e) 
	    {
	        e.printStackTrace();
	    }
	    
	    try 
	    {
	       textplusInfo = mPm.getPackageInfo("com.gogii.textplusrow", 0);
	    }
	    catch (NameNotFoundException e) 
	    {
	        e.printStackTrace();
	    }
	    
	    try
	    {
	        zlangoInfo = mPm.getPackageInfo("com.zlango.zms", 0);
	    }
	    catch (NameNotFoundException e)
	    {
	        e.printStackTrace();
	    }
	    
	    try 
	    {
	       smsPopupInfo = mPm.getPackageInfo("net.everythingandroid.smspopup", 0);
	    }
	    catch (NameNotFoundException e) 
	    {
	        e.printStackTrace();
	    }
	    
	    // The first non-null result sets red and the rest are skipped; since every red branch has
	    // the same text, green appears only when none of the seven packages is installed.
	    if (gosmsInfo != null ) 
	    {
	    	smscheck.setTextColor(Color.RED);   
	    	smscheck.setText("Found an after market SMS app installed.\nPlease use the android default SMS app");
	    }
	    else if (handcentInfo != null) 
	    {
	    	smscheck.setTextColor(Color.RED);   
	    	smscheck.setText("Found an after market SMS app installed.\nPlease use the android default SMS app");
	    }
	    else if (pansiInfo != null) 
	    {
	    	smscheck.setTextColor(Color.RED);   
	    	smscheck.setText("Found an after market SMS app installed.\nPlease use the android default SMS app");
	    }
	    else if (chompInfo != null) 
	    {
	    	smscheck.setTextColor(Color.RED);   
	    	smscheck.setText("Found an after market SMS app installed.\nPlease use the android default SMS app");
	    }
	    else if (textplusInfo != null) 
	    {
	    	smscheck.setTextColor(Color.RED);   
	    	smscheck.setText("Found an after market SMS app installed.\nPlease use the android default SMS app");
	    }
	    else if (zlangoInfo != null)
	    {
	        smscheck.setTextColor(Color.RED);
	        smscheck.setText("Found an after market SMS app installed.\nPlease use the android default SMS app");
	    }	    
	    else if (smsPopupInfo != null) 
	    {
	    	smscheck.setTextColor(Color.RED);   
	    	smscheck.setText("Found an after market SMS app installed.\nPlease use the android default SMS app");
	    }
	    else
	    {
		    smscheck.setTextColor(Color.GREEN);   
		    smscheck.setText("Compatible!\nIt seems that you're using the default sms application");	  
	    }
	   
	    
	    // Committed only after all five labels are set, so a true value means check() has run to
	    // this point at least once.
	    editor.putBoolean("compcheck", true);
        editor.commit();
	    
        // Set before the progress bar is hidden, and only here; after this the back key closes the
        // screen.
        finished = true;
	    progcheck.setVisibility(View.GONE);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Only the back key acts, and only once finished is true; other keys do nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {        	
            if (finished)                    	            
            	finish();
            else
            	Toast.makeText(this, "Please wait until the Compatibility Check is Finished!", Toast.LENGTH_SHORT).show();              
        }
        // Returning true consumes every key-down event, including keys other than back.
        return true;
    }
    
    /**
     * Closing this screen opens splash; a configuration change, which recreates it, does not.
     * NEW_TASK is needed to start an activity from a component that is being torn down.
     */
    @Override
    public void onDestroy()
    {
    	// With SINGLE_TOP, a splash already at the top of its task receives onNewIntent instead of
    	// being stacked again.
    	Intent intentset = new Intent(this, splash.class);                 				
		intentset.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intentset.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// isFinishing() is true after finish() from the back key, so the usual way out of this
		// screen opens splash.
		if (isFinishing())
			startActivity(intentset);
    	super.onDestroy();
    }
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
      // Key-up events are consumed as well, so none reach the default handling.
      return true; // Consume the event
    }
    
    
    /**
     * Probes log access by reading up to two lines of logcat output, storing "logsavailable" and
     * colouring the label. Called from check() on the main thread, only on API 15 and below.
     */
    public void checkLogcat()
    {    	
        try
        {        	
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);        
    	    Editor editor = prefs.edit();
    	    
        	// With -d logcat exits after dumping the log, so no read waits for new lines.
        	proc = Runtime.getRuntime().exec("/system/bin/logcat -d *:I");
        	
	        // Only standard output is read; the first readLine blocks until logcat writes a line
	        // or exits.
	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));	                
	        
	        // A null here means logcat ended without writing any line.
	        if (bufferedReader.readLine() == null)
	        {
	        	Log.d("Compatibility Check", "No LogCat Support");
	        	editor.putBoolean("logsavailable", false);
		        editor.commit();
		        
	        	uncheck.setTextColor(Color.RED);        		
				uncheck.setText("Not Compatible\n(Your Rom/Kernel has System LogCat Disabled)");
	        }        	            
	           else        	
	           {
	               // The second read ends at the next line or where the dump ends.
	               if (bufferedReader.readLine() != null)
	               {    	               	        	    
	        			Log.d("Compatibility Check", "LogCat Support");
	        			editor.putBoolean("logsavailable", true);
				        editor.commit();
	        			
	        			uncheck.setTextColor(Color.GREEN);        		
	        			uncheck.setText("Compatible!");	        			
	               }
	           }	            	            	            	         
        }        
        catch (IOException e)
		{			
			// A failed exec or read is printed only, leaving the label and "logsavailable" as they
			// were.
			e.printStackTrace();
		}
         
        // The logcat process is destroyed after the probe.
        if(proc !=null)
        {
            proc.destroy();
        }
    }
}
