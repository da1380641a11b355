/*
 * Draws the WidgetC widget from the shared preferences and links its four buttons to broadcasts
 * that WidgetC.onReceive handles. WidgetC starts this service on each update, and it redraws when
 * it starts and after configuration changes. WidgetC stops it when an instance is deleted.
 */
package com.midelor.antitheft;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class WidgetCUpdater extends Service {
	/**
	 * The four button actions. Each one begins with the first string, and WidgetC checks that
	 * prefix to recognise clicks from this widget.
	 */
	public static String ACTION_WIDGET_BUTTON = "actionWidgetButton";
	public static String ACTION_WIDGET_BUTTON2 = "actionWidgetButton2";
	public static String ACTION_WIDGET_BUTTON3 = "actionWidgetButton3";
	public static String ACTION_WIDGET_BUTTON4 = "actionWidgetButton4";

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		super.onStartCommand(intent, flags, startId);
		
		updateviews(this);
		
		// START_STICKY asks the system to recreate the service after it is killed. This method
		// then runs again and redraws the widget.
		return START_STICKY;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    // After a configuration change, a redraw re-applies the images and click intents when the
	    // new orientation matches the one in the current resources.
	    int currentOrientation = getResources().getConfiguration().orientation;
	    if (newConfig.orientation == currentOrientation) {
	        updateviews(this);
	    }
	}

	public static void updateviews(Context context){

		// The views are built fresh each time, so every image and click intent is set below.
		// updateAppWidget replaces whatever the instances showed before.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetc);

		Intent active = new Intent(context, WidgetC.class);
		Intent active2 = new Intent(context, WidgetC.class);
		Intent active3 = new Intent(context, WidgetC.class);
		Intent active4 = new Intent(context, WidgetC.class);

		active.setAction(ACTION_WIDGET_BUTTON);
		active2.setAction(ACTION_WIDGET_BUTTON2);
		active3.setAction(ACTION_WIDGET_BUTTON3);
		active4.setAction(ACTION_WIDGET_BUTTON4);

		ComponentName watchWidget = new ComponentName(context, WidgetC.class);

		// All four use request code 0, yet they stay separate because PendingIntent matching
		// compares the intent action, and each button has a different one.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
		PendingIntent actionPendingIntent2 = PendingIntent.getBroadcast(context, 0, active2, 0);
		PendingIntent actionPendingIntent3 = PendingIntent.getBroadcast(context, 0, active3, 0);
		PendingIntent actionPendingIntent4 = PendingIntent.getBroadcast(context, 0, active4, 0);
		remoteViews.setOnClickPendingIntent(R.id.simguard, actionPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.unprotection, actionPendingIntent2);
		remoteViews.setOnClickPendingIntent(R.id.playprot, actionPendingIntent3);
		remoteViews.setOnClickPendingIntent(R.id.blockcalls, actionPendingIntent4);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean theftsim = prefs.getBoolean("theftsim", false);
		boolean unpro = prefs.getBoolean("unprot", false);
		boolean unmarket = prefs.getBoolean("unmarket", false);
		boolean block = prefs.getBoolean("blockoutgoingcalls", false);
		
		if(theftsim){
			remoteViews.setImageViewResource(R.id.simguard, R.drawable.onsmall);
		} else
			remoteViews.setImageViewResource(R.id.simguard, R.drawable.offsmall);
		if(unpro){
			remoteViews.setImageViewResource(R.id.unprotection, R.drawable.onsmall);
		} else
			remoteViews.setImageViewResource(R.id.unprotection, R.drawable.offsmall);
		// The market button shows on only while "unprot" is also set, which matches the rule
		// WidgetC applies when flipping it.
		if(unmarket && unpro){
			remoteViews.setImageViewResource(R.id.playprot, R.drawable.onsmall);
		} else
			remoteViews.setImageViewResource(R.id.playprot, R.drawable.offsmall);
		if(block){
			remoteViews.setImageViewResource(R.id.blockcalls, R.drawable.onsmall);
		} else
			remoteViews.setImageViewResource(R.id.blockcalls, R.drawable.offsmall);
		
		// Redraws every instance of WidgetC at once.
		AppWidgetManager.getInstance(context).
		updateAppWidget(watchWidget, remoteViews);

	}
}
