/*
 * Runs the SIM-change alert end to end under Robolectric. setUp starts a GreenMail SMTP server on
 * a free local port and points Mail at it through system properties. It also creates the log file,
 * seeds an owner serial, a password and contacts, and marks AdminReceiver as an active admin.
 * changeSim then broadcasts a connectivity change with a new serial, feeds a network location and
 * advances the main looper. The tests check the mail, SMS, log line and started SecureService that
 * follow, or that nothing follows for the owner's serial.
 */
package com.midelor.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSmsManager;

/** The SIM change alert and the lock, with a GreenMail SMTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	Application app;
	GreenMail mailServer;
	File log;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Port 0 lets GreenMail choose a free port, which is read back below, so the test needs no
		// fixed port.
		mailServer = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mailServer.start();
		// Creates the SMTP account on the server for the app's login.
		mailServer.setUser("alerts@mailer.example", "MAIL_PASSWORD_PLACEHOLDER");
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "" + mailServer.getSmtp().getPort());
		// The storage state is set before the log file is resolved and created, and the tests read
		// that same file later.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		log = new File(Environment.getExternalStorageDirectory(), "ATControlLogs.txt");
		log.createNewFile();
		// simnumber 1111 is the serial that theOwnersSimDoesNothing reuses, so any other serial
		// counts as a change. theftpass 1234 is the value the lock must set as the device
		// password.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("theftsim", true)
				.putString("simnumber", "1111").putString("theftpass", "1234").putBoolean("logs", true)
				.putString("theftnumber", "5550101").putString("theftemail", "owner@home.example").commit();
		// Without an active admin SecureService changes nothing, as
		// withoutAdminTheLockChangesNothing shows.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, AdminReceiver.class));
	}

	@After
	public void tearDown() {
		mailServer.stop();
	}

	/** A CONNECTIVITY_CHANGE with a new SIM, then 5 s, a network location and 11 s. */
	private void changeSim(String serial) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(serial);
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The 5 s idle lets work posted after the broadcast run before the fix arrives. The 11 s
		// idle after the fix lets the steps queued behind it finish.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(51.5);
		here.setLongitude(-0.1);
		locations.simulateLocation(here);
		shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(11));
	}

	@Test
	public void simChangeLocksAndAlertsTheOwner() throws Exception {
		// Takes the first receiver registered for the connectivity action, so its asynchronous
		// state can be inspected after the change.
		BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).get(0);
		changeSim("2222");
		// wentAsync together with a done future means the receiver used goAsync and later finished
		// its pending result.
		assertTrue(shadowOf(receiver).wentAsync());
		assertTrue(shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone());

		// Waits up to 10 s of real time for one message to reach GreenMail.
		assertTrue(mailServer.waitForIncomingEmail(10000, 1));
		MimeMessage mail = mailServer.getReceivedMessages()[0];
		assertEquals("owner@home.example", mail.getAllRecipients()[0].toString());
		// The body must carry the fed location 51.5,-0.1 as a map query.
		assertTrue(GreenMailUtil.getBody(mail).contains("http://maps.google.com/?q=51.5,-0.1"));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5550101", sms.getDestinationAddress());
		assertTrue(sms.getText().startsWith("Locked! Estimated Location : http://maps.google.com/?q=51.5,-0.1"));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Unauthorized Sim Card Change. Phone Locked"));

		// In Robolectric the lock is only a queued service start, so the test runs SecureService
		// itself with that intent and then checks the password and the keyguard.
		Intent lock = shadowOf(app).getNextStartedService();
		assertEquals(SecureService.class.getName(), lock.getComponent().getClassName());
		Robolectric.buildService(SecureService.class, lock).create().startCommand(0, 1);
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		assertEquals("1234", shadowOf(dpm).getLastSetPassword());
		assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
	}

	@Test
	public void gpsOffSendsTheDisabledText() throws Exception {
		// With activategps off, both the mail and the SMS must use the disabled wording instead of
		// a location.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("activategps", false).commit();
		changeSim("2222");

		assertTrue(mailServer.waitForIncomingEmail(10000, 1));
		assertTrue(GreenMailUtil.getBody(mailServer.getReceivedMessages()[0]).contains("GPS Tracking Engine is Disabled"));
		assertEquals("Your Android Phone is now Locked. GPS Tracking Engine is Disabled.",
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void theOwnersSimDoesNothing() throws Exception {
		changeSim("1111");

		// For the unchanged serial, no service may start and no mail may arrive within 1 s.
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(mailServer.waitForIncomingEmail(1000, 1));
	}

	@Test
	public void withoutAdminTheLockChangesNothing() {
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		dpm.removeActiveAdmin(new ComponentName(app, AdminReceiver.class));
		// With the admin removed, onStartCommand skips resetPassword and lockNow, so no password
		// is set and the keyguard stays unlocked.
		Robolectric.buildService(SecureService.class).create().startCommand(0, 1);
		assertNull(shadowOf(dpm).getLastSetPassword());
		assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
	}
}
