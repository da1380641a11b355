/*
 * Runs a repeating timer that broadcasts to CalculationReceiver, first after 2 seconds and then
 * every 120 seconds. It stops itself when a broadcast with action "perimeter.end.intent.filter"
 * arrives. On destruction it cancels the timer, unregisters that receiver and notifies
 * PerimeterReceiver, which starts the service again while the "perimeteroption" preference is
 * still true.
 */
package com.midelor.antitheft;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class PerimeterProtection extends Service {

	/**
	 * Period in milliseconds: 120 * 1000 = 120000, which is two minutes.
	 */
	long UPDATE_INTERVAL = 120 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Timer timer = new Timer();
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			closeall();
		}
	};

	@Override
	public void onCreate() {
		IntentFilter filter = new IntentFilter(
				"perimeter.end.intent.filter");
		registerReceiver(myReceiver, filter);
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				broadCastCalc();
			}
		}, 2 * 1000, UPDATE_INTERVAL);
	}

	public void closeall() {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		shutdownService();
		unregisterReceiver(myReceiver);
		broadCastClose();
		stopSelf();
	}

	private void shutdownService() {
		if (timer != null)
			timer.cancel();
	}

	private void broadCastClose() {
		Intent intent = new Intent(this, PerimeterReceiver.class);
		this.sendBroadcast(intent);
	}

	private void broadCastCalc() {
		Intent intent = new Intent(this, CalculationReceiver.class);
		this.sendBroadcast(intent);
	}
}
