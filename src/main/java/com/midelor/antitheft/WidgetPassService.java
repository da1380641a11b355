/*
 * Once created, sets the click on the "pimg" view of every Widget instance to open the
 * PasswordSetServ activity, and then stops itself.
 */
package com.midelor.antitheft;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

public class WidgetPassService extends Service {
	public static String ACTION_WIDGET_CONFIGURE = "Lock Down";

	@Override
	public void onCreate() {
		AppWidgetManager mgr = AppWidgetManager.getInstance(this);
		RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget);
		
		Intent configIntent = new Intent(this, PasswordSetServ.class);


		configIntent.setAction(ACTION_WIDGET_CONFIGURE);

		PendingIntent configPendingIntent = PendingIntent.getActivity(this, 0, configIntent, 0);

		remoteViews.setOnClickPendingIntent(R.id.pimg, configPendingIntent);


		// WidgetHostService and WidgetService also write the "pimg" click for Widget, so whichever
		// of the three ran last decides what a tap opens.
		ComponentName thisWidget = new ComponentName(this, Widget.class);

		mgr.updateAppWidget(thisWidget, remoteViews);
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy(){
		super.onDestroy();
		stopSelf();
	}
}
