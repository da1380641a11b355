/*
 * Activates a Pro license. activate checks the entered e-mail and password on the device, then a
 * background thread probes the license server and the per-user license file, and hands the outcome
 * to one of four Handlers that run on the UI thread. On success, doshit downloads the license text
 * and compares it with the password. If they are equal, another thread writes the license values
 * into default SharedPreferences, e-mails a notice with a derived device ID, and then mHandler4
 * closes the progress dialog and shows a dialog whose Ok button finishes the Activity. The fields
 * report and reportweb carry HTTP status codes from the worker thread to its branch decision.
 * myProgressDialog2 is shown in activate and dismissed by whichever handler ends the flow.
 */
package com.midelor.antitheft;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;
import java.util.regex.Pattern;

public class Gpsfixc extends Activity {
	
	private EditText  username;
	private EditText  password;
	/**
	 * HTTP status of the per-user license file, written by the worker thread in activate; if
	 * getResponseCode throws, the value from the previous attempt (0 at first) is kept.
	 */
	private int report;
	/**
	 * HTTP status of the server root URL, kept the same way as report when the request throws.
	 */
	private int reportweb;
	protected ProgressDialog myProgressDialog;
	protected ProgressDialog myProgressDialog2;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activation);
    	
    	username = (EditText)findViewById(R.id.username);
    	password = (EditText)findViewById(R.id.password);
   	     
   
    }
	
	
	
	/**
	 * Rejects empty fields first, then any password with characters other than ASCII letters and
	 * digits: "abc123" passes, while "abc-12" gets the special-symbols Toast.
	 */
	public void activate(View view) {
		
		String userlice = username.getText().toString();
		String passlice = password.getText().toString();
		
		if ( userlice.length() > 0 && passlice.length() > 0)
		{
		
	   		// Because letters and digits match only themselves in a regular expression, a password
	   		// that passes here also works as a literal pattern in doshit.
	   		Pattern checkip = Pattern.compile("[a-zA-Z0-9]+");
	   		boolean validator = checkip.matcher(passlice).matches();
	   
	   
	   	if (validator == true)
	   	{
	   		myProgressDialog2 = ProgressDialog.show(Gpsfixc.this, "Please Wait...", "Contacting Server...", true);
    	// Network calls run off the UI thread; results return through Handlers, which touch the
    	// dialog and show Toasts on the thread that created them.
    	Thread thread = new Thread() {
    		public void run() {
    			String userlice = username.getText().toString();
    			
    			
    			String check = "http://www.licensing.example/atlics/" + userlice + ".txt";
    			String checkweb = "http://www.licensing.example";

    			try {
					report = getResponseCode(check);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}



    			try {
					reportweb = getResponseCode(checkweb);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

    			// The server check comes first: if the root URL does not answer 200, the offline
    			// message wins even when the license file answered, and only two 200 codes reach
    			// doshit through mHandler.
    			if (reportweb != 200)
    			{
	    			mHandler2.sendEmptyMessage(0);

    			}
    			else if ( report != 200 )
    			{
	    			mHandler3.sendEmptyMessage(0);

    			}
    			else if ( reportweb == 200 && report == 200 )
    			{
    				mHandler.sendEmptyMessage(0);
    			}

	    
    	  	// both codes 200 means the server is online; otherwise a handler dismisses the dialog and shows a Toast
    		}
   		};
   
   		thread.start();
	   		
	   	
	   	}
	   	else
	   	{
	   		Toast.makeText(getBaseContext(), "Special Symbols are not allowed", Toast.LENGTH_SHORT).show();
	   	}
		}
		else
		{
				Toast.makeText(getBaseContext(),"Please fill in all fields",Toast.LENGTH_SHORT).show();
		}

	   	

	   	
	}
	
	
	
	/**
	 * Runs on the UI thread via mHandler. String.matches needs the whole downloaded text to equal
	 * the password, so a file holding "abc123" plus a trailing newline does not match "abc123".
	 * DownloadText returns "" on failure, which never matches a non-empty password and so gives
	 * the Invalid password Toast.
	 */
	public void doshit()
	{
		
		myProgressDialog2.setMessage("Checking Details...");
		String userlice = username.getText().toString();
    	String passlice = password.getText().toString();
    	
    	
    	String str = DownloadText("http://www.licensing.example/atlics/" + userlice + ".txt");     // will use this variable to get the license from the website
    	
    	 if (str.matches(passlice))
    	 {
    	myProgressDialog2.setMessage("Activating Product...");
    	
    	// The preference write and the e-mail run on a second thread, and mHandler4 is sent only
    	// after both return, so the success dialog appears after the values are committed.
    	Thread thread = new Thread() {
    		public void run() {
    			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Gpsfixc.this);
				SharedPreferences.Editor editor = settings.edit();

				// UPDATE OUR VARIABLE
				editor.putString("licsprw", "erf478923454apid214");
				// commit writes synchronously, so licsprw is stored before updatexml and sendmail
				// run.
				editor.commit();
    			
    			updatexml();
    			sendmail();

    			// stop the spinner and show the result
        		mHandler4.sendEmptyMessage(0);		    
    		}
   		};
   
   		thread.start();

   
    
    }
    	
    	 else
    	 {
    		myProgressDialog2.dismiss();
     		Toast.makeText(getBaseContext(),"Invalid password",Toast.LENGTH_SHORT).show();
     	}

	
	}
	
	
	/**
	 * Builds a device ID from the IMEI, SIM serial and ANDROID_ID, then e-mails it with the
	 * entered user name and the phone model; a failed send is only logged, so activation still
	 * completes.
	 */
	public void sendmail ()
	{
		
		TelephonyManager TelephonyMgr = (TelephonyManager) Gpsfixc.this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    	
		String m_szImei = TelephonyMgr.getDeviceId();  // Requires READ_PHONE_STATE
		
		
	    // Concatenating with "" turns a null value into the text "null", so the hashCode calls
	    // below never see null.
	    String m_szDevIDShort = "" + m_szImei;
	    
		String m_szSimID = "" + TelephonyMgr.getSimSerialNumber();

		String m_szAndroidID = "" + Settings.Secure.getString(getContentResolver(),
		         Settings.Secure.ANDROID_ID);

        // The high 64 bits are the ANDROID_ID hash. The low 64 bits hold the IMEI hash in their
        // upper half, ORed with the SIM hash. The SIM hash is an int widened with sign extension,
        // so a negative value also sets the upper 32 bits: for example, IMEI hash 1 and SIM hash
        // -1 give low bits 0xFFFFFFFFFFFFFFFF.
        UUID deviceUuid = new UUID(m_szAndroidID.hashCode(), ((long)m_szDevIDShort.hashCode() << 32) | m_szSimID.hashCode());
        String deviceId = deviceUuid.toString();
        
        String PhoneModel = Build.MODEL;

        Log.d("DEVICEID", deviceId);
		
		
    	String userlice = username.getText().toString();
		
    	String oneoemail = "info@licensing.example";

			final Mail m = new Mail("sender@licensing.example", "YOUR_MAIL_PASSWORD"); 
	        
	        String[] toArr = {oneoemail}; 
	        m.setTo(toArr); 
	        m.setFrom("sender@licensing.example"); 
	        m.setSubject("AT Control License Activation Notice"); 
	        m.setBody("A License has been activated via Insert key. User Email is : " + userlice + " DeviceID : " + deviceId + " Phone Model : "+ PhoneModel); 

	      
	          try { 
		          m.send(); 
		      } catch(Exception e) { 
		    	  Log.e("email", "Not Possible to SEND Email");
		          e.printStackTrace();
		      }  
		
	}
	
	
	
	
	/**
	 * Handlers created as field initialisers bind to the main thread's Looper, so their
	 * handleMessage runs on the UI thread whichever thread sends the message.
	 */
	Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {	
        	doshit();

        	
        }
    };
    

    /**
     * Final success step: closes the progress dialog and shows the success alert.
     */
    Handler mHandler4 = new Handler() {

        @Override
        public void handleMessage(Message msg) {	
        	
        	myProgressDialog2.dismiss();
        	createAlert();
        	
        }
    };
    
    
    /**
     * Reached when the server root did not answer 200.
     */
    Handler mHandler2 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	myProgressDialog2.dismiss();
     		Toast.makeText(getBaseContext(),"Activation Server is currently offline. Please try again later",Toast.LENGTH_SHORT).show();
        	
        }
    }; 
    
    /**
     * Reached when the server answered but the per-user license file did not answer 200; this is
     * reported as an unknown e-mail.
     */
    Handler mHandler3 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	myProgressDialog2.dismiss();
     		Toast.makeText(getBaseContext(),"E-mail address not found.",Toast.LENGTH_SHORT).show();
        	
        }
    }; 
	

	
	
	/**
	 * setCancelable(false) stops Back from dismissing the alert, so Ok is the only exit, and it
	 * also finishes the Activity.
	 */
	private void createAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage("Congratulations! You have successfully upgraded Anti Theft Control to Pro version.")
			.setCancelable(false)
			.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				Gpsfixc.this.finish();
			    }
			  });

			AlertDialog alert = builder.create();
	
			alert.show();

	}
	
	
	/**
	 * Stores the entered user name under licsowr; called from the activation thread after licsprw
	 * is committed.
	 */
	public void updatexml()
	{
		String userlice = username.getText().toString();
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Gpsfixc.this);
			SharedPreferences.Editor editor = settings.edit();

		// UPDATE OUR VARIABLE
		editor.putString("licsowr", userlice);
		editor.commit();
	}
	
	
	
	
	// getting response code from online texts
	
	private InputStream OpenHttpConnection(String urlString) throws IOException
    {
            // Returns null unless the status is 200; any failure while connecting is rethrown as a
            // plain IOException without its cause.
            InputStream in = null;
            int response = -1;

            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();

            if (!(conn instanceof HttpURLConnection))
                    throw new IOException("Not an HTTP connection");

            try{
                    HttpURLConnection httpConn = (HttpURLConnection) conn;
                    httpConn.setAllowUserInteraction(false);
                    httpConn.setInstanceFollowRedirects(true);
                    httpConn.setRequestMethod("GET");
                    httpConn.connect();
                    response = httpConn.getResponseCode();
                     if (response == HttpURLConnection.HTTP_OK) {
                        in = httpConn.getInputStream();
                    }
            }
            catch (Exception ex)
            {
                    throw new IOException("Error connecting");
            }
            return in;
    }

    /**
     * Reads the whole response in chunks of up to 2000 chars and concatenates them, so 4500 chars
     * might arrive as 2000, 2000 and 500. Any IOException, whether from connecting or reading,
     * yields an empty string.
     */
    private String DownloadText(String URL)
    {
            int BUFFER_SIZE = 2000;
            InputStream in = null;
            try {
                    in = OpenHttpConnection(URL);
            } catch (IOException e1) {
                    e1.printStackTrace();
                    return "";
            }

            InputStreamReader isr = new InputStreamReader(in);
            int charRead;
            String str = "";
            char[] inputBuffer = new char[BUFFER_SIZE];          
            try {
                    while ((charRead = isr.read(inputBuffer))>0)
                    {                    
                            //---convert the chars to a String---
                            String readString =
                                    String.copyValueOf(inputBuffer, 0, charRead);
                            str += readString;
                            inputBuffer = new char[BUFFER_SIZE];
                    }
                    in.close();
            } catch (IOException e) {
                    e.printStackTrace();
                    return "";    
            }
            return str;        
    } 
    

    /**
     * Sends a GET with a desktop browser User-Agent and returns only the status code, without
     * reading the body; unreachable hosts throw, and activate catches and logs that.
     */
    public static int getResponseCode(String urlString) throws MalformedURLException, IOException {
        URL u = new URL(urlString); 
        HttpURLConnection huc =  (HttpURLConnection)  u.openConnection(); 
        huc.setRequestMethod("GET"); 
        huc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
        huc.connect(); 
        return huc.getResponseCode();
    }
	
	

  
    
}
