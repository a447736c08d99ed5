package com.zalnonix.sitaemulti;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnonix.sitaemulti.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Runs the app against one stand-in server, started before the app reads its address. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final StandInServer SERVER;
	private static final AtomicInteger ACCOUNTS = new AtomicInteger();

	static {
		try {
			SERVER = new StandInServer(0, new File("target/stand-in"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty("sitaemulti.host", "127.0.0.1:" + SERVER.port());
	}

	/** A new account on the stand-in, stored as the logged-in user with NIP 1234; returns its user. */
	protected static String loggedIn(long balanceCents) {
		String user = "user" + ACCOUNTS.incrementAndGet();
		SERVER.add(user, "pw-" + user, balanceCents, "Tienda " + user, keyOf(user), user + "@example.com");
		Util util = new Util(RuntimeEnvironment.getApplication());
		util.addPreference("login", "1");
		util.addPreference("user", user);
		util.addPreference("password", "pw-" + user);
		util.addPreference("nip", "1234");
		return user;
	}

	/** The deposit-notification key of an account that loggedIn made. */
	protected static String keyOf(String user) {
		return "55000000" + (10 + Integer.parseInt(user.substring(4)));
	}

	/** Runs the main looper until the condition holds, while background tasks talk to the stand-in. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Waits for a new alert dialog, not a progress dialog, and returns its message. */
	protected static String awaitDialog(AlertDialog previous) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button (AlertDialog.BUTTON_...) of the latest dialog. */
	protected static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** Clicks the button that shows this text, as a user would. */
	protected static void click(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
				view.performClick();
				return;
			}
		}
		fail("no button " + label);
	}

	/** Picks the spinner item with this text. */
	protected static void select(Activity activity, int spinner, String item) {
		Spinner view = (Spinner) activity.findViewById(spinner);
		for (int i = 0; i < view.getCount(); i++) {
			if (view.getItemAtPosition(i).toString().equals(item)) {
				view.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(item + " is not offered");
	}

	protected static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
