/*
 * Follows a new shop from MainActivity's Registrarse button through RegisterActivity, the login
 * that registration hands back to MainActivity, DefineNIPActivity and ChoiceActivity. Each screen
 * is built from the intent the previous one started, read with next, so every test depends on the
 * extras each screen passes on.
 */
package com.zalnonix.sitaemulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemultichoice.ChoiceActivity;
import com.zalnonix.sitaemultichoice.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3 to 5: register, define the NIP, choose the service. */
public class RegisterAndNipTest extends AppTest {

	/**
	 * The & and % in the password would split or garble an unencoded form field, so the later
	 * login with it works only if registration sent it intact.
	 */
	private Activity register(String user, String email) {
		Activity main = Robolectric.setupActivity(MainActivity.class);
		click(main, "Registrarse");
		Activity activity = Robolectric.buildActivity(RegisterActivity.class, next(main)).setup().get();
		type(activity, R.id.edit_reg_name, "Nueva Tienda");
		type(activity, R.id.edit_reg_user, user);
		type(activity, R.id.edit_reg_password, "secreto&1%");
		type(activity, R.id.edit_reg_email, email);
		type(activity, R.id.edit_reg_phone, "5599887766");
		click(activity, "Registrar");
		return activity;
	}

	@Test
	public void registeringLogsInWithTheNewAccount() {
		Activity activity = register("nueva", "nueva@example.com");
		assertTrue(awaitDialog(null).startsWith("¡Se ha creado su cuenta!"));
		press(AlertDialog.BUTTON_POSITIVE);
		Intent login = next(activity);
		assertEquals("nueva", login.getStringExtra("username"));
		assertEquals("secreto&1%", login.getStringExtra("password"));

		Activity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
		// Login ends by finishing MainActivity; a new account is expected to go on to
		// DefineNIPActivity rather than to the service choice.
		waitFor(main::isFinishing);
		assertEquals("nueva", new Util(main).getPreference("user"));
		assertEquals(DefineNIPActivity.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void anEmailAlreadyRegisteredShowsTheError() {
		Activity activity = register("otra", "demo@example.com");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("El correo demo@example.com ya está registrado", awaitDialog(dialog));
		assertEquals("Error al crear cuenta", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// After the failure the Registrar button must be enabled again.
		assertTrue(activity.findViewById(R.id.btnRegister).isEnabled());
	}

	@Test
	public void defineNipStoresItAndOpensTheChoice() {
		Activity activity = Robolectric.setupActivity(DefineNIPActivity.class);
		type(activity, R.id.edit_nip, "1234");
		type(activity, R.id.edit_nip_confirm, "1243");
		click(activity, "Guardar NIP");
		assertEquals("El NIP no coincide con su confirmación", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		type(activity, R.id.edit_nip_confirm, "123");
		click(activity, "Guardar NIP");
		// A three-digit confirmation gets the fill-both-fields message, not the mismatch one.
		assertEquals("Debe de llenar los dos campos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		type(activity, R.id.edit_nip_confirm, "1234");
		click(activity, "Guardar NIP");
		assertEquals("1234", new Util(activity).getPreference("nip"));
		assertEquals(ChoiceActivity.class.getName(), next(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachChoiceOpensRecargasForItsCarrier() {
		Activity activity = Robolectric.setupActivity(ChoiceActivity.class);
		click(activity, "Multimarca");
		Intent multi = next(activity);
		assertEquals(RecargasActivity.class.getName(), multi.getComponent().getClassName());
		// These carrier values, multi and telcel, are the ones RecargasTest.open passes.
		assertEquals("multi", multi.getStringExtra("carrier"));
		click(activity, "Telcel");
		assertEquals("telcel", next(activity).getStringExtra("carrier"));
	}
}
