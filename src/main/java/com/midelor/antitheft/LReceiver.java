/*
 * Reacts to a broadcast whose Data extra is "jelly" or "ready" by starting SecureService. This
 * happens only when the unprot flag is on, a theft password is stored, and the service is not
 * already running. The "jelly" path also passes a WTF extra of jellylock to the service. When logs
 * is on and external storage is mounted, a timestamped line is appended to ATControlLogs.txt, but
 * only if that file already exists.
 */
package com.midelor.antitheft;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class LReceiver extends BroadcastReceiver{

	File file;

	@Override
	public void onReceive( Context context,
						   Intent intent )
	{
		String msg = intent.getStringExtra("Data");

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String pass = settings.getString("theftpass", "");
		boolean prot = settings.getBoolean("unprot", false);
		boolean logs = settings.getBoolean("logs", false);

		String exStorageState = Environment.getExternalStorageState();
		File sdDir = Environment.getExternalStorageDirectory();
		file = new File(sdDir, "ATControlLogs.txt");


		// matches on these plain words needs an exact whole-string match, so "Jelly" or "jelly2"
		// does nothing.
		if (msg.matches("jelly"))
		{

			if (prot == true && pass.length()>0  && !isMyServiceRunningSecure(context))
			{

				Intent enable = new Intent(context,
						SecureService.class);

				Bundle bun=new Bundle();
				bun.putString("WTF", "jellylock");
				enable.putExtras(bun);

				context.startService(enable);



				if ( logs == true && Environment.MEDIA_MOUNTED.equals(exStorageState))
				{
					if ( file.exists() )
					{
						// Try-with-resources closes the writer even on error, and append mode
						// keeps earlier entries, each ending with CRLF.
						try (FileWriter osw = new FileWriter(file, true)) {
							String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
							String log = "["+currentDateTimeString+"]" + " Phone Locked Due to Uninstall/Play Protection Engine.";
							osw.write(log);
							osw.write("\r\n");
							osw.flush();
						} catch ( IOException e ) {
							e.printStackTrace();
						}
					}
				}
			}

		}else if (msg.matches("ready"))
		{
			if (prot == true && pass.length()>0  && !isMyServiceRunningSecure(context))
			{

				Intent enable = new Intent(context,
						SecureService.class);

				context.startService(enable);

				if ( logs == true && Environment.MEDIA_MOUNTED.equals(exStorageState))
				{
					if ( file.exists() )
					{
						try (FileWriter osw = new FileWriter(file, true)) {
							String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
							String log = "["+currentDateTimeString+"]" + " Phone Locked Due to Uninstall/Play Protection Engine.";
							osw.write(log);
							osw.write("\r\n");
							osw.flush();
						} catch ( IOException e ) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Scans every running service for the fully qualified SecureService class name; a true result
	 * skips both the second start and the log line in onReceive.
	 */
	static boolean isMyServiceRunningSecure(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.midelor.antitheft.SecureService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	
}
