/*
 * Checks the uninstall protection and the perimeter zone under Robolectric, with the network
 * provider enabled so that fixes can be simulated. The tests read started, stopped and broadcast
 * intents from the application shadow in queue order. Each assertion consumes the next queued
 * intent, and null means nothing more was started. at() feeds a fix and then idles the main
 * looper, which is when location callbacks run.
 */
package com.midelor.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The uninstall protection engine and the perimeter zone. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {
	Application app;
	SharedPreferences prefs;
	ShadowLocationManager locations;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/**
	 * Consumes the next started service intent and returns its class name, or null when none is
	 * queued.
	 */
	String nextService() {
		Intent next = shadowOf(app).getNextStartedService();
		return next == null ? null : next.getComponent().getClassName();
	}

	void at(double lat, double lng) {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		locations.simulateLocation(here);
		shadowOf(app.getMainLooper()).idle();
	}

	@Test
	public void uninstallProtectionLocksThroughLReceiver() throws Exception {
		// unprot turns the engine on, and logs is on so that the lock messages reach the log file
		// counted below.
		prefs.edit().putBoolean("unprot", true).putString("theftpass", "1234").putBoolean("logs", true).commit();
		// Sent directly to ReadStatusReceiver, which reads unprot and here starts LogService.
		app.sendBroadcast(new Intent(app, ReadStatusReceiver.class));
		shadowOf(app.getMainLooper()).idle();
		assertEquals(LogService.class.getName(), nextService());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = new File(Environment.getExternalStorageDirectory(), "ATControlLogs.txt");
		log.createNewFile();
		// Both Data values must make LReceiver start SecureService: "ready", which LogService
		// sends up to ICE_CREAM_SANDWICH_MR1, and "jelly", which it sends above that.
		for (String data : new String[] { "ready", "jelly" }) {
			app.sendBroadcast(new Intent(app, LReceiver.class).putExtra("Data", data));
			shadowOf(app.getMainLooper()).idle();
			assertEquals(SecureService.class.getName(), nextService());
		}
		// Splitting on the message yields one more piece than there are occurrences, so
		// subtracting 1 counts them: two locks must log two lines.
		assertEquals(2, new String(Files.readAllBytes(log.toPath()))
				.split("Phone Locked Due to Uninstall/Play Protection Engine.").length - 1);

		// With unprot off, LReceiver must no longer start the lock, and ReadStatusReceiver stops
		// LogService.
		prefs.edit().putBoolean("unprot", false).commit();
		app.sendBroadcast(new Intent(app, LReceiver.class).putExtra("Data", "jelly"));
		app.sendBroadcast(new Intent(app, ReadStatusReceiver.class));
		shadowOf(app.getMainLooper()).idle();
		assertNull(nextService());
		assertEquals(LogService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void logLinesThatOpenProtectedScreensLock() {
		// check needs only a created service for its context and preferences. onStartCommand is
		// never called, so no logcat process or reader thread starts.
		LogService engine = Robolectric.buildService(LogService.class).create().get();
		// Earlier broadcasts are cleared so that each line's result is seen alone.
		shadowOf(app).clearBroadcastIntents();
		String uninstall = "I/ActivityManager(  380): START u0 {act=android.intent.action.DELETE dat=package:com.midelor.antitheft "
				+ "cmp=com.android.packageinstaller/.UninstallerActivity} from pid 1200";
		String otherApp = uninstall.replace("com.midelor.antitheft", "com.other.app");
		String market = "I/ActivityManager(  380): START u0 {act=android.intent.action.MAIN cmp=com.android.vending/.AssetBrowserActivity}";
		String services = "I/ActivityManager(  380): START u0 {cmp=com.android.settings/.RunningServices}";
		String[] lines = { uninstall, otherApp, market, services, "D/dalvikvm(  380): GC_CONCURRENT freed 1K" };

		// Row 0 runs with unmarket and unserv off, where only the uninstaller line naming this
		// package locks. Row 1 runs after both are switched on and also locks on the market and
		// running-services lines. The other package's uninstaller line and the unrelated line
		// never lock.
		boolean[][] locks = { { true, false, false, false, false }, { true, false, true, true, false } };
		for (boolean[] expected : locks) {
			for (int i = 0; i < lines.length; i++) {
				engine.check(lines[i]);
				List<Intent> sent = shadowOf(app).getBroadcastIntents();
				assertEquals(lines[i], expected[i], !sent.isEmpty());
				if (expected[i]) {
					assertEquals(LReceiver.class.getName(), sent.get(0).getComponent().getClassName());
					// The SDK used here is above ICE_CREAM_SANDWICH_MR1, so check chooses "jelly".
					assertEquals("jelly", sent.get(0).getStringExtra("Data"));
				}
				shadowOf(app).clearBroadcastIntents();
			}
			prefs.edit().putBoolean("unmarket", true).putBoolean("unserv", true).commit();
		}
	}

	@Test
	public void leavingThePerimeterLocks() throws Exception {
		// A zone screen closed at once must have dismissed its progress dialog and, 10 s later,
		// still show no failure toast.
		ActivityController<Perimeterzone> left = Robolectric.buildActivity(Perimeterzone.class).setup();
		left.pause().stop().destroy();
		assertFalse(left.get().myProgressDialog.isShowing());
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(ShadowToast.getTextOfLatestToast());

		// With no fix within 10 s, the screen reports that it has no network location and keeps
		// perimeteroption disabled.
		Perimeterzone zone = Robolectric.buildActivity(Perimeterzone.class).setup().get();
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Unable to retrieve your location. Please make sure you have an active network provider.",
				ShadowToast.getTextOfLatestToast());
		assertFalse(zone.findPreference("perimeteroption").isEnabled());

		zone = Robolectric.buildActivity(Perimeterzone.class).setup().get();
		// A fix stores the center as text and enables the option. Clicking item 0 then turns the
		// option on and starts PerimeterProtection.
		at(48.8566, 2.3522);
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("48.8566", prefs.getString("perimeterlat", ""));
		assertTrue(zone.findPreference("perimeteroption").isEnabled());
		shadowOf(zone.getListView()).performItemClick(0);
		assertTrue(prefs.getBoolean("perimeteroption", false));
		assertEquals(PerimeterProtection.class.getName(), nextService());

		shadowOf(app).clearBroadcastIntents();
		ServiceController<PerimeterProtection> guard = Robolectric.buildService(PerimeterProtection.class).create();
		// Waits up to 5 s of real time, in 100 ms steps, for PerimeterProtection to send its first
		// broadcast.
		for (int i = 0; i < 50 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
			Thread.sleep(100);
		}
		shadowOf(app.getMainLooper()).idle();
		// 0.045° north of the center is about 5 km, beyond RADIUS, so the check must start
		// SecureService.
		at(48.9016, 2.3522);
		assertEquals(SecureService.class.getName(), nextService());
		app.sendBroadcast(new Intent(app, CalculationReceiver.class));
		shadowOf(app.getMainLooper()).idle();
		// 0.0013° east at this latitude is about 95 m, inside RADIUS, so nothing may start.
		at(48.8566, 2.3535);
		assertNull(nextService());
		// While the option is on, destroying the guard must queue a new start of
		// PerimeterProtection.
		guard.destroy();
		shadowOf(app.getMainLooper()).idle();
		assertEquals(PerimeterProtection.class.getName(), nextService());

		// The second click turns the option off. After the boot broadcast nothing starts, and the
		// stops come out in queue order: PerimeterProtection twice, then LogService.
		shadowOf(zone.getListView()).performItemClick(0);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(app.getMainLooper()).idle();
		assertNull(nextService());
		List<String> stopped = new ArrayList<String>();
		for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null;) {
			stopped.add(stop.getComponent().getClassName());
		}
		assertEquals(Arrays.asList(PerimeterProtection.class.getName(), PerimeterProtection.class.getName(),
				LogService.class.getName()), stopped);
	}
}
