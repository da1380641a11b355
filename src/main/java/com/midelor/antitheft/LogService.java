package com.midelor.antitheft;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The uninstall protection engine: it reads logcat and has LReceiver lock the phone when the
 * uninstaller opens for this app, or, when those protections are on, the market app or the
 * running services screen.
 */
public class LogService extends Service {
	Process proc = null;
	Thread reader = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each service instance has only one reader thread, and later start commands reuse it.
		if (reader == null) {
			reader = new Thread() {
				public void run() {
					try {
						// The loop lasts as long as the logcat stream. proc.destroy() in onDestroy
						// ends that stream.
						proc = Runtime.getRuntime().exec("logcat");
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
						String line;
						while ((line = bufferedReader.readLine()) != null) {
							check(line);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			reader.start();
		}
		// After the system kills and restarts the service, the new instance has a null reader and
		// starts its own.
		return START_STICKY;
	}

	/** One logcat line: a protected screen opening sends LReceiver the lock. */
	public void check(String line) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preferences are read for every line, so switching unmarket or unserv takes effect
		// without a restart.
		boolean unmarket = prefs.getBoolean("unmarket", false);
		boolean unserv = prefs.getBoolean("unserv", false);
		// An uninstaller line must also name this package. Other apps' uninstalls pass through.
		if ((line.contains("UninstallerActivity") && line.contains(getPackageName()))
				|| (unmarket && line.contains("cmp=com.android.vending"))
				|| (unserv && line.contains("RunningServices"))) {
			Intent lock = new Intent(this, LReceiver.class);
			// Above ICE_CREAM_SANDWICH_MR1 (API 16 and up) LReceiver gets "jelly"; on older
			// releases it gets "ready".
			lock.putExtra("Data", Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? "jelly" : "ready");
			sendBroadcast(lock);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (proc != null) {
			proc.destroy();
		}
	}
}
