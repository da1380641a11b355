/*
 * Robolectric tests drive the control-panel and lock-down home-screen widgets through a shadowed
 * AppWidgetManager. Each test creates a widget, builds the service it asked for by hand, and then
 * taps buttons through tap(). After each step the test checks default preferences, notifications,
 * and the services and activities the shadow application recorded. These records are queues, so
 * every check consumes its entry and later checks rely on that order.
 */
package com.midelor.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** Both widgets, held by Robolectric's AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest {

	/** The home screen: an update sent to a provider reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		/**
		 * Looks up every widget id registered for the provider and applies the views to each
		 * through the id-based overload, so getViewFor shows updates the code sends by provider.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Set afresh in setUp for each test; prefs is the default preference file whose keys the
	 * assertions read.
	 */
	Application app;
	SharedPreferences prefs;
	ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	/**
	 * Pops one entry from the started-service queue and returns its class name, or null when the
	 * queue is empty.
	 */
	String nextService() {
		Intent next = shadowOf(app).getNextStartedService();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** Taps a widget's button and lets the broadcast it sends arrive. */
	View tap(int widget, int button) {
		// The click only sends a broadcast; idling the main looper delivers it before the view is
		// read again.
		widgets.getViewFor(widget).findViewById(button).performClick();
		shadowOf(app.getMainLooper()).idle();
		// Looked up again after idling because an update may have re-rendered the widget, so the
		// result shows the new image.
		return widgets.getViewFor(widget).findViewById(button);
	}

	/**
	 * Gives the resource the ImageView's drawable came from, such as R.drawable.onsmall for an
	 * enabled switch.
	 */
	int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/**
	 * True when a notification with this id is currently posted.
	 */
	boolean shown(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id) != null;
	}

	@Test
	public void controlPanelTogglesTheProtections() {
		// Creating the panel queues WidgetCUpdater, which the test then builds and starts itself.
		int panel = widgets.createWidget(WidgetC.class, R.layout.widgetc);
		assertEquals(WidgetCUpdater.class.getName(), nextService());
		Robolectric.buildService(WidgetCUpdater.class).create().startCommand(0, 1);
		tap(panel, R.id.simguard);
		// Until panelactivator is set, a tap only shows this toast and leaves theftsim false.
		assertEquals("Please Enable Widget Control Panel First.", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("theftsim", false));

		prefs.edit().putBoolean("panelactivator", true).putBoolean("shownots", true).putBoolean("unserv", true).commit();
		assertEquals(R.drawable.onsmall, image(tap(panel, R.id.simguard)));
		assertTrue(prefs.getBoolean("theftsim", false) && shown(1));
		assertEquals(R.drawable.onsmall, image(tap(panel, R.id.blockcalls)));
		assertTrue(prefs.getBoolean("blockoutgoingcalls", false) && shown(5));

		// Play protection refuses to turn on while uninstall protection is off.
		tap(panel, R.id.playprot);
		assertEquals("Please Enable Uninstall Protection First.", ShadowToast.getTextOfLatestToast());
		// Uninstall protection stays off (offsmall, unprot false) while logsavailable is unset.
		assertEquals(R.drawable.offsmall, image(tap(panel, R.id.unprotection)));
		assertFalse(prefs.getBoolean("unprot", false));

		prefs.edit().putBoolean("logsavailable", true).commit();
		shadowOf(app).clearBroadcastIntents();
		assertEquals(R.drawable.onsmall, image(tap(panel, R.id.unprotection)));
		assertTrue(prefs.getBoolean("unprot", false) && shown(2) && shown(4));
		// Turning uninstall protection on also starts LogService.
		assertEquals(LogService.class.getName(), nextService());
		assertEquals(R.drawable.onsmall, image(tap(panel, R.id.playprot)));
		assertTrue(prefs.getBoolean("unmarket", false) && shown(3));

		// Turning uninstall protection off also turns play protection off, clears unserv, removes
		// notifications 2 to 4 and stops LogService.
		assertEquals(R.drawable.offsmall, image(tap(panel, R.id.unprotection)));
		assertEquals(R.drawable.offsmall, image(widgets.getViewFor(panel).findViewById(R.id.playprot)));
		assertFalse(prefs.getBoolean("unprot", true) || prefs.getBoolean("unmarket", true) || prefs.getBoolean("unserv", true));
		assertFalse(shown(2) || shown(3) || shown(4));
		assertEquals(LogService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.offsmall, image(tap(panel, R.id.simguard)));
		assertFalse(prefs.getBoolean("theftsim", true) || shown(1));
	}

	@Test
	public void lockDownWidgetAsksForThePasswordThenTheOwnerThenLocks() {
		// A fresh lock widget first starts WidgetPassService, so the first tap asks for a
		// password.
		int lock = widgets.createWidget(Widget.class, R.layout.widget);
		assertEquals(WidgetPassService.class.getName(), nextService());
		Robolectric.buildService(WidgetPassService.class).create();
		tap(lock, R.id.pimg);
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(PasswordSetServ.class.getName(), asked.getComponent().getClassName());

		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// With the app registered as device admin, the password saved here can later be applied by
		// SecureService.
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
		SetupTest.type(Robolectric.buildActivity(PasswordSetServ.class, asked).setup().get(), "2468");
		// Saving the password moves the widget to its next stage: the password service stops,
		// WidgetHostService starts and the owner-details screen opens.
		assertEquals(WidgetPassService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(WidgetHostService.class.getName(), nextService());
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(SethostServ.class.getName(), details.getComponent().getClassName());

		Robolectric.buildService(WidgetHostService.class).create();
		// While details are missing, a tap reopens the owner-details screen.
		tap(lock, R.id.pimg);
		assertEquals(SethostServ.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		SethostServ owner = Robolectric.buildActivity(SethostServ.class, details).setup().get();
		((EditText) owner.findViewById(R.id.yourname)).setText("Ann");
		((EditText) owner.findViewById(R.id.theftemail)).setText("ann@home.example");
		((EditText) owner.findViewById(R.id.theftnumber)).setText("5550101");
		SetupTest.click(owner.getWindow().getDecorView(), "Save");
		// Saving the details stops the host service, starts WidgetService and opens no further
		// screen.
		assertEquals(WidgetHostService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(WidgetService.class.getName(), nextService());
		assertNull(shadowOf(app).getNextStartedActivity());

		Robolectric.buildService(WidgetService.class).create();
		tap(lock, R.id.pimg);
		Intent lockDown = shadowOf(app).getNextStartedService();
		assertEquals(SecureService.class.getName(), lockDown.getComponent().getClassName());
		// In the final stage a tap starts SecureService, which sets the saved password "2468" and
		// locks the keyguard.
		Robolectric.buildService(SecureService.class, lockDown).create().startCommand(0, 1);
		assertEquals("2468", shadowOf(dpm).getLastSetPassword());
		assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

		// Once setup is complete, a newly added lock widget starts WidgetService straight away.
		widgets.createWidget(Widget.class, R.layout.widget);
		assertEquals(WidgetService.class.getName(), nextService());
	}
}
