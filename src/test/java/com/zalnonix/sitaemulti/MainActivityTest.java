/*
 * Robolectric tests of the login screen, launched the way the launcher would launch it. launch
 * first resolves the app's MAIN/LAUNCHER intent and checks that it names MainActivity, then builds
 * that activity. The tests cover the labels, a login that stores the credentials and moves on to
 * NIP definition, and a restart that goes straight to ChoiceActivity once a NIP exists. They also
 * cover refusal of empty fields and a wrong password, and the forgot-password dialog. Logins go to
 * the server that AppTest starts.
 */
package com.zalnonix.sitaemulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemultichoice.ChoiceActivity;
import com.zalnonix.sitaemultichoice.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

	private Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match, so the assert fails if another activity is resolved ahead
		// of MainActivity.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		assertEquals(MainActivity.class.getName(), launcher.activityInfo.name);
		return Robolectric.setupActivity(MainActivity.class);
	}

	@Test
	public void launcherOpensTheLoginScreen() {
		Activity activity = launch();
		assertEquals("Entrar", text(activity, R.id.btnLogin));
		assertEquals("¿Olvidó su contraseña?", text(activity, R.id.lbl_forgot_password));
	}

	@Test
	public void logInGoesToDefineNipThenToChoiceOnceANipIsStored() {
		Activity activity = launch();
		type(activity, R.id.edit_user, "demo");
		type(activity, R.id.edit_password, "demo123");
		activity.findViewById(R.id.btnLogin).performClick();
		// Login runs in the background; the test waits until the activity is finishing, which
		// marks a successful login.
		waitFor(activity::isFinishing);
		Util util = new Util(activity);
		assertEquals("1", util.getPreference("login"));
		assertEquals("demo", util.getPreference("user"));
		assertEquals("demo123", util.getPreference("password"));
		// The user type from the login answer is stored along with the credentials.
		assertEquals("mtelcel", util.getPreference("userType"));
		// With no NIP stored yet, the next screen is NIP definition.
		assertEquals(DefineNIPActivity.class.getName(), next(activity).getComponent().getClassName());

		// Once a NIP is stored, a new MainActivity must skip the form: it finishes at once and
		// opens ChoiceActivity.
		util.addPreference("nip", "4321");
		Activity again = Robolectric.setupActivity(MainActivity.class);
		assertTrue(again.isFinishing());
		assertEquals(ChoiceActivity.class.getName(), next(again).getComponent().getClassName());
	}

	@Test
	public void emptyFieldsAndAWrongPasswordAreRefused() {
		Activity activity = launch();
		type(activity, R.id.edit_user, "demo");
		activity.findViewById(R.id.btnLogin).performClick();
		// A missing password is caught locally with a toast, before any request is made.
		assertEquals("Asegúrese de llenar los campos de usuario y contraseña", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.edit_password, "wrong");
		activity.findViewById(R.id.btnLogin).performClick();
		// A wrong password does go to the server, so the toast has to be waited for.
		waitFor(() -> "Usuario o contraseña inválidos".equals(ShadowToast.getTextOfLatestToast()));
		// login stays "N/A", so a refused login records nothing.
		assertEquals("N/A", new Util(activity).getPreference("login"));
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void forgotPasswordShowsTheSupportMessage() {
		Activity activity = launch();
		activity.findViewById(R.id.lbl_forgot_password).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("área de soporte"));
	}
}
