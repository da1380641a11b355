/*
 * Drives the app from a dialled number through every screen it opens, printing the walk to
 * standard output. It sends the outgoing-call broadcast in order with the number as result data,
 * then reports whether a receiver cleared that result. It then takes started activities one at a
 * time. Intents for other packages are only named. The app's own screens are built, given three
 * seconds of looper time, printed as their visible text and closed, which may start the next
 * screen.
 */
package com.midelor.antitheft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as the phone does: dials the number given by -Dnumber (the secret code 4141 by
 * default), then opens each screen that the app starts in turn, prints it and closes it.
 * Robolectric plays the phone. Not a test: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// -Dnumber overrides the dialled number, and 4141 is used when it is absent.
		String number = System.getProperty("number", "4141");
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		final String[] dialled = new String[1];
		// The final receiver runs last and sees the result data as the app's receivers left it. A
		// null result means a receiver cleared the number, so the call would not be placed.
		app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dialled[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		shadowOf(app.getMainLooper()).idle();
		System.out.println("Dialled " + number + ": " + (dialled[0] == null ? "the call is swallowed" : "the call goes out"));
		// Closing a screen can queue another one, so the walk continues until no started activity
		// remains in the queue.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
			// Implicit intents and other packages' activities, such as the device admin request,
			// cannot be built here, so only their action is printed.
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
				System.out.println("== The app asks the phone: " + next.getAction());
				continue;
			}
			ActivityController<Activity> screen = Robolectric.buildActivity(classOf(next), next).setup();
			// Three seconds cover the splash's 2 s delay and the compatibility check's timed work
			// before the screen is printed.
			shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// For classes in the app's package, getShortClassName starts with a dot, so
			// substring(1) strips it: .splash prints as splash.
			System.out.println("== " + next.getComponent().getShortClassName().substring(1));
			print(screen.get().getWindow().getDecorView());
			// Running the lifecycle to its end lets closing code run, and that is where, as with
			// the compatibility check, the next screen gets started.
			screen.get().finish();
			screen.pause().stop().destroy();
			shadowOf(app.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> classOf(Intent intent) {
		try {
			return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			TextView text = (TextView) view;
			// Empty fields show their hint in brackets. Newlines are indented so that multi-line
			// text stays under its screen heading.
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			System.out.println("  " + shown.replace("\n", "\n  "));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
