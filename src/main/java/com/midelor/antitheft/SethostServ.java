package com.midelor.antitheft;

import android.content.Intent;

/**
 * The owner's details screen reached from the lock-down widget. Once they are stored the widget's
 * tap locks the phone.
 */
public class SethostServ extends Sethost {

	@Override
	void saved() {
		Intent widgetUpdateIntent = new Intent(this, WidgetHostService.class);
		stopService(widgetUpdateIntent);
		Intent widgetUpdateServ = new Intent(this, WidgetService.class);
		startService(widgetUpdateServ);
	}
}
