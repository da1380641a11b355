/*
 * Runs a widget with four toggle buttons, each backed by a boolean in the default shared
 * preferences: "theftsim", "unprot", "unmarket" and "blockoutgoingcalls". WidgetCUpdater draws the
 * widget and sends each button click back here as a broadcast. onReceive flips the matching
 * preference, redraws that button's image and calls a notification helper. The helper reads the
 * preferences again and posts or cancels a notification that the user can't clear. A toggle acts
 * only while "panelactivator" is set, and "unmarket" can be switched on only while "unprot" is
 * set.
 */
package com.midelor.antitheft;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

public class WidgetC extends AppWidgetProvider {

	/**
	 * Set again on every handled click. It names every instance of this provider, so one
	 * updateAppWidget call redraws each placed copy of the widget.
	 */
	public static ComponentName watchWidget;

	/**
	 * One notification id per flag: 1 for "theftsim", 2 for "unprot", 3 for "unmarket", 4 for
	 * "unserv" and 5 for "blockoutgoingcalls". Each helper posts and cancels under its own id, so
	 * posting again replaces the earlier notification instead of adding another.
	 */
	final int NOT_ID2 = 2;
	final int NOT_ID3 = 3;
	final int NOT_ID1 = 1;
	final int NOT_ID5 = 5;
	final int NOT_ID4 = 4;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
			// WidgetCUpdater does the drawing and sets the click intents, so starting it on each
			// periodic update re-applies the saved preference state to the widget.
			Intent widgetUpdateIntent = new Intent(context, WidgetCUpdater.class);
			context.startService(widgetUpdateIntent);
			super.onUpdate(context, appWidgetManager, appWidgetIds);

	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// The flags are read once, before anything changes, so the branches below test the values
		// from before this click. The helpers called later read the preferences again and see the
		// committed change.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean theftsim = prefs.getBoolean("theftsim", false);
		boolean logs = prefs.getBoolean("logsavailable", false);
		boolean unpro = prefs.getBoolean("unprot", false);
		boolean isactive = prefs.getBoolean("panelactivator", false);
		boolean unmarket = prefs.getBoolean("unmarket", false);
		boolean unserv = prefs.getBoolean("unserv", false);
		boolean block = prefs.getBoolean("blockoutgoingcalls", false);

		SharedPreferences.Editor editor = prefs.edit();
		
		// When the panel is off, no preference changes. Every button action starts with
		// ACTION_WIDGET_BUTTON, so the prefix test in the else branch shows a toast for any click
		// from this widget and stays silent for other broadcasts, such as system updates.
		if (isactive) {	
		RemoteViews remoteViews;

		// Flips "theftsim". For example, false becomes true, notification 1 is posted if
		// "shownots" is set, and the button shows the on image.
		if (intent.getAction().equals(WidgetCUpdater.ACTION_WIDGET_BUTTON)){

			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetc);
			if (theftsim != true) {
				editor.putBoolean("theftsim", true);
				// The value is committed before shownots runs, because that helper reads it back
				// from the preferences rather than taking it as an argument.
				editor.commit();
				shownots(context);
				remoteViews.setImageViewResource(R.id.simguard, R.drawable.onsmall);

			} else if (theftsim == true) {
				editor.putBoolean("theftsim", false);
				editor.commit();
				shownots(context);
				remoteViews.setImageViewResource(R.id.simguard, R.drawable.offsmall);
			}


			watchWidget = new ComponentName(context, WidgetC.class);

			AppWidgetManager.     getInstance(context).
			updateAppWidget(watchWidget, remoteViews);

		}

		// Flips "unprot". Turning it on also needs "logsavailable". If "unprot" is off and
		// "logsavailable" is false, neither branch runs and the widget is pushed with no
		// preference change.
		if (intent.getAction().equals(WidgetCUpdater.ACTION_WIDGET_BUTTON2)){

			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetc);

			if (unpro != true && logs == true) {
				editor.putBoolean("unprot", true);
				editor.commit();
				// Sends an explicit broadcast to ReadStatusReceiver after each change of "unprot",
				// whether it was turned on or off.
				broadCast(context);
				shownotsunprot(context);
				remoteViews.setImageViewResource(R.id.unprotection, R.drawable.onsmall);
			} else if (unpro == true) {
				editor.putBoolean("unprot", false);
				editor.commit();
				broadCast(context);
				remoteViews.setImageViewResource(R.id.unprotection, R.drawable.offsmall);
				// "unmarket" and "unserv" depend on "unprot", so turning "unprot" off clears both.
				// shownotsunprot then cancels notifications 2, 3 and 4 together.
				if (unmarket == true) {
					editor.putBoolean("unmarket", false);
					editor.commit();
					remoteViews.setImageViewResource(R.id.playprot, R.drawable.offsmall);
				}
				if (unserv == true) {
					editor.putBoolean("unserv", false);
					editor.commit();
				}
				shownotsunprot(context);
			}

			watchWidget = new ComponentName(context, WidgetC.class);
			AppWidgetManager.getInstance(context).
			updateAppWidget(watchWidget, remoteViews);
		}

		// Flips "unmarket". If it is off while "unprot" and "logsavailable" are both on, it is
		// turned on. If it is off and "unprot" is off, a toast is shown and the off image stays.
		// If it is on, it is turned off whatever the other flags are. If it is off with "unprot"
		// on but "logsavailable" false, no branch matches.
		if (intent.getAction().equals(WidgetCUpdater.ACTION_WIDGET_BUTTON3)){

			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetc);

			if (unmarket != true && unpro == true && logs == true) {

				editor.putBoolean("unmarket", true);
				editor.commit();
				shownotsmarket(context);
				remoteViews.setImageViewResource(R.id.playprot, R.drawable.onsmall);

			}
			else if (unmarket != true && unpro != true) {
				Toast.makeText(context, "Please Enable Uninstall Protection First.", Toast.LENGTH_SHORT).show();
				remoteViews.setImageViewResource(R.id.playprot, R.drawable.offsmall);
			} else if (unmarket == true) {
				editor.putBoolean("unmarket", false);
				editor.commit();
				shownotsmarket(context);
				remoteViews.setImageViewResource(R.id.playprot, R.drawable.offsmall);
			}
			watchWidget = new ComponentName(context, WidgetC.class);
			AppWidgetManager.getInstance(context).
			updateAppWidget(watchWidget, remoteViews);
		}
		// A plain flip of "blockoutgoingcalls" with no dependencies. Notification 5 follows the
		// new value.
		if (intent.getAction().equals(WidgetCUpdater.ACTION_WIDGET_BUTTON4)){

			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetc);

			if (block != true) {

				editor.putBoolean("blockoutgoingcalls", true);
				editor.commit();
				shownotsblockcalls(context);
				remoteViews.setImageViewResource(R.id.blockcalls, R.drawable.onsmall);

			}
			else if (block == true) {
				editor.putBoolean("blockoutgoingcalls", false);
				editor.commit();
				shownotsblockcalls(context);
				remoteViews.setImageViewResource(R.id.blockcalls, R.drawable.offsmall);
			}
			watchWidget = new ComponentName(context, WidgetC.class);
			AppWidgetManager.getInstance(context).
			updateAppWidget(watchWidget, remoteViews);
		}

		}
		else if (intent.getAction().startsWith(WidgetCUpdater.ACTION_WIDGET_BUTTON))
			Toast.makeText(context, "Please Enable Widget Control Panel First.", Toast.LENGTH_SHORT).show();

		// The base class hands system widget broadcasts, such as updates and deletions, to
		// onUpdate and onDeleted, so it must still run after the button handling.
		super.onReceive(context, intent);

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Stops the drawing service when a widget instance is removed.
		Intent widgetUpdateIntent = new Intent(context, WidgetCUpdater.class);
		context.stopService(widgetUpdateIntent);
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	/**
	 * The intent names ReadStatusReceiver by class and carries no action or extras.
	 */
	private void broadCast(Context context){
		Intent intent = new Intent(context, ReadStatusReceiver.class);
		context.sendBroadcast(intent);
	}

	/**
	 * Posts or cancels notification 1 to match "theftsim". When "shownots" is false it does
	 * nothing, so any notification posted earlier stays in place.
	 */
	public void shownots(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean theftsim = prefs.getBoolean("theftsim", false);
		boolean shownots = prefs.getBoolean("shownots", false);

		if (shownots) {
		if (theftsim){
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

				int icon = R.drawable.icon;		
				CharSequence tickerText = "Sim Security is on";
				long when = System.currentTimeMillis();

				Notification notification = new Notification(icon, tickerText, when);

				CharSequence contentTitle = "Sim Security is on";
				CharSequence contentText = "";
				// FLAG_NO_CLEAR stops the user from dismissing it. The timestamp set by the
				// constructor is then replaced with 0.
				notification.flags = Notification.FLAG_NO_CLEAR;
				Intent notificationIntent = new Intent(context, Blank.class);
				// Every helper builds the same intent to Blank with request code 0, so they all
				// share one PendingIntent, and tapping any of these notifications opens Blank.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				notification.when=0;
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				mNotificationManager.notify(NOT_ID1, notification);
			
			
		} else if (!theftsim) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			mNotificationManager.cancel(NOT_ID1);
		}
		}
		
		}
	
	/**
	 * Works like shownots, but for "blockoutgoingcalls" under id 5.
	 */
	public void shownotsblockcalls(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean blockcalls = prefs.getBoolean("blockoutgoingcalls", false);
		boolean shownots = prefs.getBoolean("shownots", false);

		if (shownots) {
		if (blockcalls){
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
				int icon = R.drawable.icon;		
				CharSequence tickerText = "Outgoing Calls are blocked";
				long when = System.currentTimeMillis();

				Notification notification = new Notification(icon, tickerText, when);

				CharSequence contentTitle = "Outgoing Calls are blocked";
				CharSequence contentText = "";
				notification.flags = Notification.FLAG_NO_CLEAR;
				Intent notificationIntent = new Intent(context, Blank.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				notification.when=0;
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				mNotificationManager.notify(NOT_ID5, notification);
			
			
		} else if (!blockcalls) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			mNotificationManager.cancel(NOT_ID5);
		}
		}
		
		}

	/**
	 * Posts notification 3 only when "unprot" and "unmarket" are both set, and cancels it when
	 * "unmarket" is false. When "unmarket" is set but "unprot" is not, the first test fails and
	 * the second doesn't match, so nothing is posted or cancelled.
	 */
	public void shownotsmarket(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean unprot = prefs.getBoolean("unprot", false);
		boolean unmarket = prefs.getBoolean("unmarket", false);
		boolean shownots = prefs.getBoolean("shownots", false);
		
		if (shownots) {
		
		if (unprot && unmarket) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);	
				int icon = R.drawable.icon;		
				CharSequence tickerText = "Market Protection is on";
				long when = System.currentTimeMillis();

				Notification notification = new Notification(icon, tickerText, when);

				CharSequence contentTitle = "Market Protection is on";
				CharSequence contentText = "";
				notification.flags = Notification.FLAG_NO_CLEAR;
				Intent notificationIntent = new Intent(context, Blank.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				notification.when=0;
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				
				mNotificationManager.notify(NOT_ID3, notification);
			
		}
		else if (!unmarket) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			mNotificationManager.cancel(NOT_ID3);
		} else if (!unmarket && unprot) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			
			mNotificationManager.cancel(NOT_ID3);
		} else if (!unmarket && !unprot) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			mNotificationManager.cancel(NOT_ID3);
		}
		}
	}

	/**
	 * If "unprot" is set, posts notification 2 and then refreshes the services and market
	 * notifications, since each of those needs "unprot". If "unprot" is clear, cancels ids 2, 3
	 * and 4 together.
	 */
	public void shownotsunprot(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean shownots = prefs.getBoolean("shownots", false);
		boolean unprot = prefs.getBoolean("unprot", false);
		if (shownots) {
		if (unprot) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

				int icon = R.drawable.icon;		
				CharSequence tickerText = "Uninstall Protection is on";
				long when = System.currentTimeMillis();

				Notification notification = new Notification(icon, tickerText, when);

				CharSequence contentTitle = "Uninstall Protection is on";
				CharSequence contentText = "";
				notification.flags = Notification.FLAG_NO_CLEAR;
				Intent notificationIntent = new Intent(context, Blank.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				notification.when=0;
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				
				mNotificationManager.notify(NOT_ID2, notification);
				// Called only after notification 2 is posted, so each helper sees "unprot" as true
				// and decides from its own flag alone.
				shownotsserv(context);
				shownotsmarket(context);
			
			
		} else if (!unprot) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			mNotificationManager.cancel(NOT_ID2);
			mNotificationManager.cancel(NOT_ID3);
			mNotificationManager.cancel(NOT_ID4);
		}
		}
	}

	/**
	 * Works like shownotsmarket, but for "unserv" under id 4. It is posted only when "unprot" and
	 * "unserv" are both set, cancelled when "unserv" is false, and left as it is otherwise.
	 */
	public void shownotsserv(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean unprot = prefs.getBoolean("unprot", false);
		boolean unserv = prefs.getBoolean("unserv", false);
		boolean shownots = prefs.getBoolean("shownots", false);
		if (shownots) {
		if (unprot && unserv) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
				int icon = R.drawable.icon;		
				CharSequence tickerText = "Services Protection is on";
				long when = System.currentTimeMillis();

				Notification notification = new Notification(icon, tickerText, when);

				CharSequence contentTitle = "Services Protection is on";
				CharSequence contentText = "";
				notification.flags = Notification.FLAG_NO_CLEAR;
				Intent notificationIntent = new Intent(context, Blank.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				notification.when=0;
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				mNotificationManager.notify(NOT_ID4, notification);

			
		}else if (!unserv) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			mNotificationManager.cancel(NOT_ID4);
		}else if (!unserv && unprot) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
			mNotificationManager.cancel(NOT_ID4);			
		}else if (!unserv && !unprot) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);	
			mNotificationManager.cancel(NOT_ID4);
		}
		}
	}
}
