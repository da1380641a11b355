package com.midelor.antitheft;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The lock-down widget. Its tap first asks for a password, then for the owner's details, and once
 * both are set it locks the phone; each step is a service that sets the tap.
 */
public class Widget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String pass = prefs.getString("theftpass", "");
		String nameh = prefs.getString("yourname", "");
		String emailh = prefs.getString("theftemail", "");
		String phoneh = prefs.getString("theftnumber", "");
		Intent widgetUpdateServ;
		// The order matters: the password comes first, then the owner's details. Only when both
		// are set does the tap lock.
		if (pass.length() == 0) {
			widgetUpdateServ = new Intent(context, WidgetPassService.class);
		} else if (emailh.length() == 0 || nameh.length() == 0 || phoneh.length() == 0) {
			widgetUpdateServ = new Intent(context, WidgetHostService.class);
		} else {
			widgetUpdateServ = new Intent(context, WidgetService.class);
		}
		// Each update starts exactly one service, the one for the current step.
		context.startService(widgetUpdateServ);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
