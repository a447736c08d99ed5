/*
 * Drives RecargasActivity in Robolectric through balance, top-up, password change, Telcel request
 * and NIP change, checking the dialogs, fields and preferences each step leaves. VentasTest reuses
 * open and topUp to make real sales, so a change to the screen flow must keep both classes
 * working. The tests pair loggedIn(95000) with a shown $ 950.00 and loggedIn(4000) with $40.00, so
 * its argument reads as cents, and the texts they expect are the ones StandInServer returns.
 */
package com.zalnonix.sitaemulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemultichoice.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 10 on RecargasActivity: balance, top-up, change password, ask for Telcel, change NIP. */
public class RecargasTest extends AppTest {

	/**
	 * Blocks until isSaldosLoaded is set, because the balance arrives after setup returns; reading
	 * text_saldo or picking an amount before then would race the load.
	 */
	static RecargasActivity open(String carrier) {
		RecargasActivity activity = Robolectric.buildActivity(RecargasActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RecargasActivity.class).putExtra("carrier", carrier)).setup().get();
		waitFor(() -> activity.isSaldosLoaded);
		return activity;
	}

	/** Sells through the screen: company, amount, phone, then the NIP; returns the result dialog's title. */
	static String topUp(RecargasActivity activity, String company, String amount, String phone, String nip) {
		select(activity, R.id.select_compania, company);
		select(activity, R.id.select_monto, amount);
		type(activity, R.id.edit_celular, phone);
		click(activity, "Recargar");
		// Clicking Recargar opens the NIP prompt as the newest AlertDialog, and its custom view is
		// the EditText that takes the NIP.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(nip);
		press(AlertDialog.BUTTON_POSITIVE);
		// The prompt is passed so the wait ends on the result dialog that follows it, whose title
		// is Recarga Exitosa or Recarga Fallida.
		awaitDialog(ask);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void balanceLoadsAndAFailedLoadSaysSo() {
		loggedIn(95000);
		RecargasActivity activity = open("multi");
		assertEquals("Saldo: $ 950.00", text(activity, R.id.text_saldo));
		assertEquals("950.00", activity.saldo);
		assertEquals("$ 1234.00", new Util().formateaSaldo("1234"));

		// With a password no account has, the reload's GetBalance call fails the login in
		// StandInServer.soap and comes back as a SOAP fault, which HttpTransportSE raises as an
		// IOException; the screen must then show No disponible and a toast.
		new Util(activity).addPreference("password", "no-such-password");
		shadowOf(activity).clickMenuItem(R.id.action_update_saldos);
		waitFor(() -> text(activity, R.id.text_saldo).equals("Saldo: No disponible"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se pudo cargar los saldos"));
	}

	@Test
	public void companiesAndAmountsFollowTheCarrier() {
		loggedIn(0);
		Spinner multi = (Spinner) open("multi").findViewById(R.id.select_compania);
		assertEquals(4, multi.getCount());
		assertEquals("Virgin", multi.getItemAtPosition(3));
		RecargasActivity telcel = open("telcel");
		Spinner companies = (Spinner) telcel.findViewById(R.id.select_compania);
		assertEquals(1, companies.getCount());
		assertEquals("Telcel", companies.getItemAtPosition(0));
		// The Telcel amount list fills later than the company list, so only its count of eight is
		// waited for.
		waitFor(() -> ((Spinner) telcel.findViewById(R.id.select_monto)).getCount() == 8);
	}

	@Test
	public void topUpWithTheNipLowersTheBalance() {
		loggedIn(95000);
		RecargasActivity activity = open("multi");
		// Traced through StandInServer.topUp: 95000 cents cover 50 × 100 = 5000, so the balance
		// drops to 90000 cents; the message goes on with an authorization number, hence
		// startsWith.
		assertEquals("Recarga Exitosa", topUp(activity, "Nextel", "50", "5512340000", "1234"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Recarga exitosa de $50 a 5512340000"));
		// A successful sale clears the phone field; a failed one keeps it, as the next test checks
		// at its end.
		assertEquals("", text(activity, R.id.edit_celular));

		shadowOf(activity).clickMenuItem(R.id.action_update_saldos);
		waitFor(() -> text(activity, R.id.text_saldo).equals("Saldo: $ 900.00"));
	}

	@Test
	public void aWrongNipABadPhoneOrALowBalanceStopTheTopUp() {
		loggedIn(4000);
		RecargasActivity activity = open("multi");
		select(activity, R.id.select_monto, "20");
		type(activity, R.id.edit_celular, "5512340000");
		click(activity, "Recargar");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("9999");
		press(AlertDialog.BUTTON_POSITIVE);
		// Read with no wait, so the wrong NIP 9999 against the stored 1234 must be refused before
		// any request is sent.
		assertEquals("El NIP no es correcto", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Nine digits fail the ten-digit check in StandInServer.topUp, and this is the message it
		// returns.
		assertEquals("Recarga Fallida", topUp(activity, "Movistar", "20", "551234000", "1234"));
		assertEquals("El número celular debe tener 10 dígitos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// 50 pesos need 5000 cents against 4000, so the sale is kept as FRACASO; with no
		// authorization no suffix is added, which lets the message match exactly.
		assertEquals("Recarga Fallida", topUp(activity, "Movistar", "50", "5512340000", "1234"));
		assertEquals("Saldo insuficiente: su saldo es de $40.00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("5512340000", text(activity, R.id.edit_celular));
	}

	@Test
	public void changePasswordReplacesTheStoredOneAndRefusesAWrongCurrentOne() {
		String user = loggedIn(0);
		RecargasActivity activity = open("multi");
		shadowOf(activity).clickMenuItem(R.id.action_change_pwd);
		idle();
		AlertDialog dialog = activity.dialogChangePwd;
		((EditText) dialog.findViewById(R.id.edit_current_pwd)).setText("wrong");
		((EditText) dialog.findViewById(R.id.edit_new_pwd)).setText("nueva-clave");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// StandInServer.changePassword returns this text behind a 0 result flag; the change dialog
		// must stay open after the failure.
		assertEquals("La contraseña actual no es correcta", awaitDialog(dialog));
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.edit_current_pwd)).setText("pw-" + user);
		// Taken before the click so the wait passes over this earlier error dialog and returns the
		// message of the newer one.
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Su contraseña se cambió con éxito", awaitDialog(error));
		assertFalse(dialog.isShowing());
		assertEquals("nueva-clave", new Util(activity).getPreference("password"));
	}

	@Test
	public void askingForTelcelShowsTheAnswerAndRemembersIt() {
		String user = loggedIn(0);
		RecargasActivity activity = open("multi");
		shadowOf(activity).clickMenuItem(R.id.action_request_telcel);
		assertEquals("Hemos recibido su solicitud del servicio Telcel para " + user + ", gracias. Le contactaremos pronto.", awaitDialog(null));
		assertEquals("true", new Util(activity).getPreference("telcelRequested"));
	}

	@Test
	public void changeNipChecksThePasswordAndTheNewNip() {
		String user = loggedIn(0);
		RecargasActivity recargas = open("multi");
		shadowOf(recargas).clickMenuItem(R.id.action_change_nip);
		ResetNIP activity = Robolectric.buildActivity(ResetNIP.class, next(recargas)).setup().get();
		type(activity, R.id.edit_resetnip_newnip, "5678");
		type(activity, R.id.edit_resetnip_newnip_confirm, "5679");
		// The mismatch and the four-digit rule are checked with the password still empty and
		// without waiting, so both must be caught on the device.
		click(activity, "Cambiar NIP");
		assertEquals("El NIP no coincide con su confirmación", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		type(activity, R.id.edit_resetnip_newnip, "567");
		type(activity, R.id.edit_resetnip_newnip_confirm, "567");
		click(activity, "Cambiar NIP");
		assertEquals("El NIP debe de ser de 4 dígitos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		type(activity, R.id.edit_resetnip_newnip, "5678");
		type(activity, R.id.edit_resetnip_newnip_confirm, "5678");
		type(activity, R.id.edit_resetnip_password, "wrong");
		click(activity, "Cambiar NIP");
		// Only the password check goes to the server, and a failed one must leave the stored NIP
		// at 1234.
		assertEquals("La contraseña no es válida", awaitDialog(null));
		assertEquals("1234", new Util(activity).getPreference("nip"));

		type(activity, R.id.edit_resetnip_password, "pw-" + user);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		click(activity, "Cambiar NIP");
		assertEquals("El NIP se cambió con éxito", awaitDialog(refused));
		assertEquals("5678", new Util(activity).getPreference("nip"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
