/*
 * Walks through the setup screens under Robolectric: the dialled code, the compatibility check,
 * password creation and entry, the owner's details, the settings and licence activation. Screens
 * are driven through their layouts with click and type, so button text is part of what is tested.
 * Outcomes are read from toasts, stored preferences and the queue of started activities. Each test
 * starts without an active admin, and activateAdmin marks AdminReceiver active where a screen
 * requires it.
 */
package com.midelor.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screens that the dialled code opens, and the settings behind them. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Registers AdminReceiver as an active device admin in the shadow policy manager; PasswordSet
	 * needs this before it accepts a password.
	 */
	void activateAdmin() {
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, AdminReceiver.class));
	}

	/**
	 * Advances the main looper by this many seconds, firing delayed posts that fall due in that
	 * time; 0 runs only what is due now.
	 */
	void idle(int seconds) {
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Consumes the next started activity and names it by class, or by action for implicit intents
	 * such as the device admin request. Returns null when none is queued.
	 */
	String nextActivity() {
		Intent next = shadowOf(app).getNextStartedActivity();
		return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
	}

	/** Clicks the button with this text, as a finger would: through the layout's onClick. */
	static void click(View view, String text) {
		// Matches the exact button text and clicks every match in the tree, not only the first
		// one.
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				click(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/**
	 * Presses one keypad button per character, then OK, so an empty string presses only OK.
	 */
	static void type(Activity screen, String keys) {
		View root = screen.getWindow().getDecorView();
		for (char key : keys.toCharArray()) {
			click(root, String.valueOf(key));
		}
		click(root, "OK");
	}

	/** Dials a number as the phone does: an ordered broadcast whose result is the number to call. */
	String dial(String number) {
		final String[] result = new String[1];
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		// idle(0) delivers the ordered broadcast to the app's receivers and then to the final one,
		// before the result is read.
		idle(0);
		return result[0];
	}

	@Test
	public void dialTheCodeRunsTheCheckThenTheSplash() {
		// The code 4141 cancels the call and opens the compatibility check first.
		assertNull(dial("4141"));
		assertEquals(CompCheckLaunch.class.getName(), nextActivity());

		ActivityController<CompCheckLaunch> launch = Robolectric.buildActivity(CompCheckLaunch.class).setup();
		// Recreating the check must not start the next screen; the splash follows only once the
		// check closes.
		launch.recreate();
		assertNull(nextActivity());
		CompCheckLaunch check = launch.get();
		// Back is refused while the check runs: a toast appears and the screen stays open.
		check.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("Please wait until the Compatibility Check is Finished!", ShadowToast.getTextOfLatestToast());
		assertFalse(check.isFinishing());
		// Three seconds let the check finish. Without a camera feature the front camera is
		// reported as unsupported, and finishing stores compcheck and logsavailable.
		idle(3);
		assertEquals("Not Compatible (No Camera Support)", check.fcam.getText().toString());
		assertEquals("Compatible!", check.uncheck.getText().toString());
		assertTrue(prefs.getBoolean("compcheck", false) && prefs.getBoolean("logsavailable", false));
		// Once the check is done, back closes the screen, and destroying it starts the splash.
		check.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(check.isFinishing());
		launch.destroy();
		assertEquals(splash.class.getName(), nextActivity());

		// With compcheck stored, dialling the code goes straight to the splash.
		assertNull(dial("4141"));
		assertEquals(splash.class.getName(), nextActivity());
		Robolectric.buildActivity(splash.class).setup();
		// Two seconds fire the splash's delay: with no theftpass it opens PasswordSet, with one it
		// opens Passwordtheft.
		idle(2);
		assertEquals(PasswordSet.class.getName(), nextActivity());
		prefs.edit().putString("theftpass", "1234").commit();
		Robolectric.buildActivity(splash.class).setup();
		idle(2);
		assertEquals(Passwordtheft.class.getName(), nextActivity());
	}

	@Test
	public void otherNumbersAreSwallowedOnlyWhenCallsAreBlocked() {
		// Without blockoutgoingcalls, an ordinary number keeps its result and opens nothing.
		assertEquals("5550101", dial("5550101"));
		assertNull(nextActivity());
		prefs.edit().putBoolean("blockoutgoingcalls", true).commit();
		// With blocking on, the same number is cancelled. A custom codeopen of 999 replaces the
		// code and still opens the check.
		assertNull(dial("5550101"));
		prefs.edit().putString("codeopen", "999").commit();
		assertNull(dial("999"));
		assertEquals(CompCheckLaunch.class.getName(), nextActivity());
	}

	@Test
	public void compatibilityCheckReadsThePhone() {
		// Adds a camera feature, a front and a rear camera, mounted storage and an installed
		// third-party SMS package. With these, every line of the check reads as compatible and the
		// SMS warning appears.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		Camera.CameraInfo rear = new Camera.CameraInfo();
		rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(1, rear);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageInfo sms = new PackageInfo();
		sms.packageName = "com.zlango.zms";
		shadowOf(app.getPackageManager()).installPackage(sms);

		CompCheck check = Robolectric.buildActivity(CompCheck.class).setup().get();
		check.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(check.isFinishing());
		idle(3);
		assertEquals("Compatible!", check.fcam.getText().toString());
		assertEquals("Compatible!", check.rcam.getText().toString());
		assertEquals("Compatible!", check.uncheck.getText().toString());
		assertEquals("Compatible (External Storage Available)", check.exstorage.getText().toString());
		assertTrue(check.smscheck.getText().toString().startsWith("Found an after market SMS app installed."));
		// CompCheck, opened from the settings, does not store compcheck, unlike the launch check.
		assertFalse(prefs.getBoolean("compcheck", false));
		check.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(check.isFinishing());
		// The launch variant, run afterwards, reads the same cameras.
		CompCheckLaunch launch = Robolectric.buildActivity(CompCheckLaunch.class).setup().get();
		idle(3);
		assertEquals("Compatible!", launch.fcam.getText().toString());
	}

	@Test
	public void setThePassword() {
		PasswordSet screen = Robolectric.buildActivity(PasswordSet.class).setup().get();
		// Without an admin, PasswordSet first requests device admin activation, and typing a
		// password is refused with a toast.
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, nextActivity());
		type(screen, "12");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You Can't Proceed without activating Device Administration!"));

		activateAdmin();
		screen = Robolectric.buildActivity(PasswordSet.class).setup().get();
		// An empty entry is rejected and nothing is stored; 4321 is then stored and leads to the
		// owner's details.
		type(screen, "");
		assertEquals("Password must contain only numbers.", ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs.getString("theftpass", ""));
		type(screen, "4321");
		assertEquals("4321", prefs.getString("theftpass", ""));
		assertEquals(Sethost.class.getName(), nextActivity());

		// With name, e-mail and first number already stored, a new password leads straight to the
		// settings.
		prefs.edit().putString("yourname", "Ann").putString("theftemail", "ann@home.example")
				.putString("theftnumber", "5550101").commit();
		type(Robolectric.buildActivity(PasswordSet.class).setup().get(), "7");
		assertEquals(TheftSets.class.getName(), nextActivity());
	}

	@Test
	public void ownerDetails() {
		Sethost screen = Robolectric.buildActivity(Sethost.class).setup().get();
		// Index 2 is the required first number. Left empty, it makes the save fail, and nothing is
		// stored, not even the filled fields.
		String[] values = { "Ann", "ann@home.example", "", "5550102", "" };
		for (int i = 0; i < values.length; i++) {
			((EditText) screen.findViewById(Sethost.IDS[i])).setText(values[i]);
		}
		click(screen.getWindow().getDecorView(), "Save");
		assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("yourname"));

		((EditText) screen.findViewById(R.id.theftnumber)).setText("5550101");
		// Once it is filled, the save stores all five values, empty ones as empty strings, opens
		// the settings and finishes the screen.
		click(screen.getWindow().getDecorView(), "Save");
		assertEquals("Ann", prefs.getString("yourname", ""));
		assertEquals("ann@home.example", prefs.getString("theftemail", ""));
		assertEquals("5550101", prefs.getString("theftnumber", ""));
		assertEquals("5550102", prefs.getString("theftnumber2", ""));
		assertEquals("", prefs.getString("theftnumber3", null));
		assertEquals(TheftSets.class.getName(), nextActivity());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void enterThePassword() {
		activateAdmin();
		// Entering either the theftpass value or the bups value opens the owner's details.
		prefs.edit().putString("theftpass", "1234").putString("bups", "777").commit();
		type(Robolectric.buildActivity(Passwordtheft.class).setup().get(), "1234");
		assertEquals(Sethost.class.getName(), nextActivity());
		type(Robolectric.buildActivity(Passwordtheft.class).setup().get(), "777");
		assertEquals(Sethost.class.getName(), nextActivity());

		Passwordtheft screen = Robolectric.buildActivity(Passwordtheft.class).setup().get();
		// A wrong code shows a toast and opens nothing.
		type(screen, "1111");
		assertEquals("Wrong Password. Please try again", ShadowToast.getTextOfLatestToast());
		assertNull(nextActivity());
		// Del shows a line starting with "RMV Code: ". The number after it is multiplied by 1740
		// and typed: 5, for example, gives 8700. After that, no next screen may open.
		click(screen.getWindow().getDecorView(), "Del");
		String shown = ((TextView) screen.findViewById(R.id.passoneoc)).getText().toString();
		type(screen, "" + Integer.parseInt(shown.substring("RMV Code: ".length())) * 1740);
		assertNull(nextActivity());
	}

	@Test
	public void settingsStoreTheSimAndOpenTheirLinks() throws Exception {
		// Reading the SIM serial needs READ_PHONE_STATE. The log file is deleted first so that its
		// creation by the logs switch can be seen.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8944");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = new File(Environment.getExternalStorageDirectory(), "ATControlLogs.txt");
		log.delete();

		// Opening the settings must store the current serial, and the preference defaults are
		// expected to give activategps true and codeopen 4141.
		TheftSets settings = Robolectric.buildActivity(TheftSets.class).setup().get();
		assertEquals("8944", prefs.getString("simnumber", ""));
		assertTrue(prefs.getBoolean("activategps", false));
		assertEquals("4141", prefs.getString("codeopen", ""));
		ListView list = settings.getListView();
		// The logs preference is clicked at the list position given by its order, which turns it
		// on and creates the log file.
		int logs = settings.getPreferenceScreen().findPreference("logs").getOrder();
		shadowOf(list).performItemClick(logs);
		assertTrue(prefs.getBoolean("logs", false));
		assertTrue(log.exists());

		String[] links = { "Owner Details", "Perimeter Zone", "Compatibility Check", "Activate Pro Version" };
		Class<?>[] screens = { Sethost.class, Perimeterzone.class, CompCheck.class, Gpsfixc.class };
		for (int i = 0; i < links.length; i++) {
			// Each link is found by its title and clicked, and the next started activity must be
			// the screen at the same index in screens.
			for (int p = 0; p < settings.getPreferenceScreen().getPreferenceCount(); p++) {
				if (links[i].equals(settings.getPreferenceScreen().getPreference(p).getTitle().toString())) {
					shadowOf(list).performItemClick(p);
				}
			}
			assertEquals(screens[i].getName(), nextActivity());
		}
	}

	@Test
	public void licenceActivationIsRefusedWhileTheServerIsOffline() throws Exception {
		Gpsfixc screen = Robolectric.buildActivity(Gpsfixc.class).setup().get();
		click(screen.getWindow().getDecorView(), "Activate");
		// An empty form is refused, and a hyphen in the key counts as a special symbol.
		assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.username)).setText("ann@home.example");
		((EditText) screen.findViewById(R.id.password)).setText("key-1");
		click(screen.getWindow().getDecorView(), "Activate");
		assertEquals("Special Symbols are not allowed", ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.password)).setText("key1");
		// The valid key's request finishes asynchronously, so the loop waits up to 10 s, idling
		// the looper at each step, until the toast changes.
		click(screen.getWindow().getDecorView(), "Activate");
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast().startsWith("Special"); i++) {
			Thread.sleep(100);
			idle(0);
		}
		assertEquals("Activation Server is currently offline. Please try again later", ShadowToast.getTextOfLatestToast());
		// A refused activation must store neither licsprw nor licsowr.
		assertFalse(prefs.contains("licsprw") || prefs.contains("licsowr"));
	}
}
