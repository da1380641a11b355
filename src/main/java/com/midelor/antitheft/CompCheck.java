/*
 * Runs a one-time device compatibility check and shows each result as a green or red label on one
 * screen. onCreate binds the labels and posts check() to the main thread 2.5 seconds later.
 * check() then fills the front camera, rear camera, log access, external storage and SMS app
 * labels in that order, and calls checkLogcat() for log access on API 15 and below. Both methods
 * write the "logsavailable" preference. The finished flag set at the end of check() is the only
 * thing that lets the back key close the screen, and the progress bar stays visible until then.
 */
package com.midelor.antitheft;

import android.app.Activity;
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

public class CompCheck extends Activity 
{     
	/**
	 * Result labels, one per test; each keeps its layout text until check() overwrites its colour
	 * and text.
	 */
	TextView fcam;
	TextView rcam;
	TextView uncheck;
	TextView exstorage;
	TextView smscheck;
	/**
	 * Holds the process started by checkLogcat() so it can be destroyed after reading; it stays
	 * null if exec throws before the assignment.
	 */
	Process proc = null;
	Runnable mMyRunnable;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted here run on
	 * that thread and may update views directly.
	 */
	Handler myHandler = new Handler();
	ProgressBar progcheck;
	/**
	 * Set to true only as the last step of check(); until then onKeyDown refuses to close the
	 * screen.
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
        
        // The check runs from this runnable rather than inline, so it starts only after the delay
        // below, still on the main thread.
        mMyRunnable = new Runnable()
        {
            public void run() 
            {
               check();
           }	
       };
       
       // 2500 ms after creation check() runs once; nothing posts it again.
       myHandler.postDelayed(mMyRunnable, 2500);
    }
    
    /**
     * This runs every check once and writes the result into each label. On API 15 and below the
     * log check blocks this thread while logcat dumps its log.
     */
    public void check()
    {
    	// One editor serves the log access branch, and each write is committed right after it is
    	// made.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);        
	    Editor editor = prefs.edit();
	    
	    // The storage state is read once here and used for the storage label further down.
	    String exStorageState = Environment.getExternalStorageState();
	    //Camera Tests      
		PackageManager pm = getPackageManager();
	    // GINGERBREAD_MR1 is API 10, so below that the front camera label turns red without any
	    // camera being queried.
	    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))     		
			{	
				// A single CameraInfo is reused; each getCameraInfo call overwrites its fields for
				// the current index.
				CameraInfo cameraInfo = new CameraInfo();
				final int cameraCount = Camera.getNumberOfCameras();
		    	    	
				// The loop stops at the first front camera, so one at any index is found. With zero
				// cameras the label keeps its layout text.
				for (int camIdx = 0; camIdx < cameraCount; camIdx++)
				{	    	    
					Camera.getCameraInfo(camIdx, cameraInfo);	    	    
						// With two cameras where index 0 faces back and index 1 faces front, the
						// label first turns red, is then overwritten green, and the loop breaks.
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
			fcam.setText("Not Compatible (Available for Android 2.3+");
		}				
		
		// FEATURE_CAMERA reports a camera facing away from the screen, so this label depends on
		// that feature flag alone, on every API level, without opening a camera.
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
		
		// Above API 15 logs are taken as readable without testing, and "logsavailable" is stored
		// as true. At 15 and below, checkLogcat() tests this by starting logcat.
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
		
		
		// Only MEDIA_MOUNTED passes; a card that is mounted read-only, removed or shared reports
		// another state and gets the red label.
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
	    // Each of the seven results stays null when its package is not installed, because
	    // getPackageInfo then throws NameNotFoundException; flag 0 requests no extra package
	    // details.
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
	        // This is the normal outcome when a package is absent; the trace is printed and the
	        // next lookup still runs.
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
	    
	    // The chain stops at the first installed package, and every red branch shows the same
	    // text. The label is green only when all seven lookups came back null; with only the sixth
	    // package installed, the first five tests fail and the sixth sets red.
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
	    
	    // Both steps run on the main thread after every label is set, so a back key press is
	    // handled either before or after them.
	    finished = true;    
	    progcheck.setVisibility(View.GONE);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // The method returns true for every key, so all key-down events are consumed; only the
        // back key has any effect.
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {        	
            // Before check() finishes, back shows a toast instead of closing the screen.
            if (finished)
            	finish();
            else
            	Toast.makeText(this, "Please wait until the Compatibility Check is Finished!", Toast.LENGTH_SHORT).show();
        }
        return true;
    }
    
    /**
     * Every key-up is swallowed as well, so no key release reaches the activity's default
     * handling.
     */
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
      return true; // Consume the event
    }
    
    
    /**
     * Reads at most two lines of logcat output. No first line stores false and shows red; two
     * lines store true and show green. Called from check() on the main thread, only on API 15 and
     * below.
     */
    public void checkLogcat()
    {    	
        try
        {        	
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);        
    	    Editor editor = prefs.edit();
    	    
        	// This command asks for messages at Info level and above from every tag. With -d logcat
        	// exits after dumping the log, so no read waits for new lines.
        	proc = Runtime.getRuntime().exec("/system/bin/logcat -d *:I");
        	
	        // Only the standard output of logcat is read here.
	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));	                
	        
	        // null on the first read means the stream ended without producing a single line.
	        if (bufferedReader.readLine() == null)
	        {
	        	Log.d("Compatibility Check", "No LogCat Support");
	        	editor.putBoolean("logsavailable", false);
		        editor.commit();
		        
	        	uncheck.setTextColor(Color.RED);        		
				uncheck.setText("Not Compatible\n(Your Rom/Kernel has LogCat Disabled)");
	        }        	            
	           else        	
	           {
	               // A second line must also arrive before support is confirmed. If the output
	               // ends after one line, nothing is stored or shown. Each readLine returns
	               // once logcat has written a line or exited.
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
			// An exec or read failure is only printed, leaving the label text and the stored
			// preference unchanged.
			e.printStackTrace();
		}
         
        // The logcat process is destroyed whether or not the read succeeded.
        if(proc !=null)
        {
            proc.destroy();
        }
    }
}
