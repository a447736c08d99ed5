/*
 * Tests reach each screen the way a user does. fromMenu opens the multi-carrier top-up screen,
 * clicks a menu item, and builds the activity from the intent that click started. The promotions
 * test checks the rows loaded from SERVER, ItemPromo's date colouring, and the single row shown
 * for an empty list. The notification tests drive NotificationActivity through key lookup, bank
 * and deposit spinners, the date picker, the voucher camera and each validation message, ending
 * with a folio. Each test makes its own account through loggedIn.
 */
package com.zalnonix.sitaemulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnonix.sitaemulti.util.ItemPromo;
import com.zalnonix.sitaemulti.util.PromoObject;
import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemultichoice.ChoiceActivity;
import com.zalnonix.sitaemultichoice.R;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 13 and 14: promotions, and the deposit notification with its voucher photo. */
public class PromosAndNotificationTest extends AppTest {

	/**
	 * next(recargas) is the intent the menu click started. Building from it gives the new screen
	 * the same extras a real launch would.
	 */
	private static <T extends Activity> T fromMenu(int item, Class<T> screen) {
		RecargasActivity recargas = RecargasTest.open("multi");
		shadowOf(recargas).clickMenuItem(item);
		return Robolectric.buildActivity(screen, next(recargas)).setup().get();
	}

	/** Clicks "Notificar" and returns the message of the dialog it opens. */
	private static String notificar(Activity activity) {
		// The dialog is read straight after the click, so this only suits dialogs that open
		// without waiting for a request.
		click(activity, "Notificar");
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Types the key and leaves the field, which looks the key up. */
	private static void leaveKey(NotificationActivity activity, String key) {
		type(activity, R.id.edit_notif_key, key);
		// Calling the focus listener with hasFocus false acts like the user leaving the field;
		// callers wait for the lookup's result.
		activity.findViewById(R.id.edit_notif_key).getOnFocusChangeListener().onFocusChange(null, false);
	}

	@Test
	public void promotionsAreListedAndATapShowsTheirText() throws Exception {
		loggedIn(0);
		PromosActivity activity = fromMenu(R.id.action_promos, PromosActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.listpromos);
		// The adapter is set once the promotions arrive, so a non-null adapter marks the load as
		// done.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Doble saldo", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// The row shows a shortened description ending in "...", while a tap shows the full text
		// in a dialog.
		assertEquals("Recargas de $100 o más reciben el doble ...", ((TextView) row.findViewById(R.id.artist)).getText().toString());
		assertEquals("2026-12-20", ((TextView) row.findViewById(R.id.duration)).getText().toString());
		list.performItemClick(row, 0, 0);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("a cualquier compañía."));

		// A promotion's date is red the day before it; a date in another form is shown as it is.
		LocalDate today = LocalDate.now();
		// Dates are built relative to today, so the colour checks do not depend on when the test
		// runs.
		DateTimeFormatter ddMMyyyy = DateTimeFormatter.ofPattern("dd/MM/yyyy");
		ItemPromo promos = new ItemPromo(activity, Arrays.asList(new PromoObject("Movistar", "Mañana", today.plusDays(1).format(ddMMyyyy), "Termina"),
				new PromoObject("Nextel", "Pasada", today.minusMonths(1).plusDays(1).format(ddMMyyyy), "Terminó"),
				new PromoObject("Virgin", "Otra", "20-12-2026", "Termina")));
		assertEquals(Color.RED, ((TextView) promos.getView(0, null, list).findViewById(R.id.duration)).getCurrentTextColor());
		// A past date gets the azul_claro colour instead of red.
		assertEquals(activity.getResources().getColor(R.color.azul_claro),
				((TextView) promos.getView(1, null, list).findViewById(R.id.duration)).getCurrentTextColor());
		assertEquals("20-12-2026", ((TextView) promos.getView(2, null, list).findViewById(R.id.duration)).getText().toString());

		// With no promotions the list gets one row that says so, and a tap shows it.
		File served = SERVER.promotions;
		// The promotions file is swapped for one with no entries and restored in finally, so later
		// tests still get the usual list.
		SERVER.promotions = new File("target/promociones-vacias.xml");
		try {
			Files.write(SERVER.promotions.toPath(), "<promociones></promociones>".getBytes("UTF-8"));
			ListView none = (ListView) fromMenu(R.id.action_promos, PromosActivity.class).findViewById(R.id.listpromos);
			waitFor(() -> none.getAdapter() != null);
			// A single row saying there are none, rather than an empty list.
			assertEquals(1, none.getCount());
			none.performItemClick(none.getAdapter().getView(0, null, none), 0, 0);
			assertEquals("No hay promociones por el momento", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			SERVER.promotions = served;
		}
	}

	@Test
	public void aDepositIsNotifiedWithItsVoucher() throws Exception {
		String user = loggedIn(0);
		NotificationActivity activity = fromMenu(R.id.action_notificacion, NotificationActivity.class);
		String key = keyOf(user);
		leaveKey(activity, key);
		// The lookup fills the name field with the account's shop name; waiting for that confirms
		// the server answered.
		waitFor(() -> text(activity, R.id.edit_notif_name).equals("Tienda " + user));
		select(activity, R.id.select_banco, "BANCO AZTECA");
		// Choosing a bank refills the account spinner, and its first account is selected.
		assertEquals("6133", ((Spinner) activity.findViewById(R.id.select_cuenta)).getSelectedItem());
		select(activity, R.id.select_deposito, "PayPal");
		assertEquals("0001", text(activity, R.id.edit_notif_sucursal));
		// This deposit type fills the branch field with a fixed value and disables it.
		assertFalse(activity.findViewById(R.id.edit_notif_sucursal).isEnabled());
		select(activity, R.id.select_number_of_desgloses, "2");
		// The chosen number of breakdowns sets how many amount fields are visible: with 2, the
		// second is shown and the third is gone.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_notif_importe2).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.edit_notif_importe3).getVisibility());

		// Focusing the date field opens a DatePickerDialog. Its months are zero-based, so the
		// field shows a month one higher than the index given to updateDate.
		activity.findViewById(R.id.edit_notif_fecha).getOnFocusChangeListener().onFocusChange(null, true);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2026, 11, 3);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2026-12-03", text(activity, R.id.edit_notif_fecha));

		activity.findViewById(R.id.imgVoucher).performClick();
		// Tapping the voucher image starts the camera for a result with ACTION_IMAGE_CAPTURE.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A camera that hands back only the thumbnail attaches it; a new photo replaces it.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		activity.findViewById(R.id.imgVoucher).performClick();
		// With a photo already attached, a second tap shows a dialog, and its negative button
		// still leads on to the camera.
		press(AlertDialog.BUTTON_NEGATIVE);
		camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		File photo = new File("target/voucher-" + user + ".jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4 });
		// This result carries a file Uri as well as a thumbnail. The vouchers check below shows
		// that the file named by the Uri is what gets uploaded.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo.getAbsoluteFile()))
				.putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

		type(activity, R.id.edit_notif_email, user + "@example.com");
		type(activity, R.id.edit_notif_total, "300");
		type(activity, R.id.edit_notif_aut, "778899");
		type(activity, R.id.edit_notif_importe1, "100");
		// A total of 300 matches the breakdown of 100 + 200, so every field check passes.
		type(activity, R.id.edit_notif_importe2, "200");
		click(activity, "Notificar");
		// The success message ends with a folio made of N and five digits.
		assertTrue(awaitDialog(null).matches("Se ha realizado su notificación.*folio para cualquier aclaración: N\\d{5}"));
		// SERVER stores each uploaded voucher under a name that starts with the account key;
		// exactly one file must match this account.
		File[] vouchers = new File("target/stand-in/vouchers").listFiles((dir, name) -> name.startsWith(key + "-"));
		assertEquals(1, vouchers.length);
		assertTrue(vouchers[0].getName().endsWith(photo.getName()));
		press(AlertDialog.BUTTON_POSITIVE);
		// Accepting the success dialog closes the screen.
		assertTrue(activity.isFinishing());
	}

	/**
	 * Checks Util's bank data against the bancos_array resource. Every bank must have at least one
	 * account, and neither the bank nor any of its accounts may map to the id "-1".
	 */
	@Test
	public void everyBankOffersAccountsAndHasAnId() {
		for (String bank : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.bancos_array)) {
			assertTrue(bank, Util.getCuentasByBanco(bank).length > 0);
			assertFalse(bank, new Util().getIdBancoByName(bank).equals("-1"));
			for (String account : Util.getCuentasByBanco(bank)) {
				assertFalse(account, new Util().getIdByAccount(account).equals("-1"));
			}
		}
	}

	/**
	 * Notificar stops at the first invalid field. Fields are therefore fixed one at a time, and
	 * the message is checked after each fix.
	 */
	@Test
	public void notificarChecksEachFieldInTurn() {
		String user = loggedIn(0);
		NotificationActivity activity = fromMenu(R.id.action_notificacion, NotificationActivity.class);
		// With no key looked up yet, the key check fails first.
		assertEquals("La clave del usuario es inválida", notificar(activity));
		leaveKey(activity, "no-such-key");
		// An unknown key is answered by the server and reported in a dialog.
		assertTrue(awaitDialog(null).startsWith("Al parecer la clave no es correcta"));
		leaveKey(activity, keyOf(user));
		waitFor(() -> text(activity, R.id.edit_notif_name).equals("Tienda " + user));
		type(activity, R.id.edit_notif_email, "sin-arroba");
		assertEquals("El Correo electrónico del usuario es inválido", notificar(activity));
		type(activity, R.id.edit_notif_email, user + "@example.com");
		type(activity, R.id.edit_notif_name, "");
		assertEquals("El nombre del usuario es inválido", notificar(activity));
		type(activity, R.id.edit_notif_name, "Tienda");
		// "1OO" uses the letter O, so it does not parse as a number.
		type(activity, R.id.edit_notif_total, "1OO");
		assertEquals("El importe total no es válido", notificar(activity));
		type(activity, R.id.edit_notif_total, "300");
		// The branch field was never filled, so its check is the next to fail.
		assertEquals("El número de sucursal no es válido", notificar(activity));
		type(activity, R.id.edit_notif_sucursal, "12");
		assertEquals("El número de autorización no es válido", notificar(activity));
		type(activity, R.id.edit_notif_aut, "55");
		assertEquals("La fecha que introdujo no es válida", notificar(activity));
		// A well-formed date with a day the month does not have is refused, just like an empty
		// one.
		type(activity, R.id.edit_notif_fecha, "2026-02-30");
		assertEquals("La fecha que introdujo no es válida", notificar(activity));
		type(activity, R.id.edit_notif_fecha, "2026-12-01");
		type(activity, R.id.edit_notif_importe1, "cien");
		assertEquals("Los importes del desglose no son válidos", notificar(activity));
		type(activity, R.id.edit_notif_importe1, "100");
		// 100 against a total of 300 fails the sum check.
		assertEquals("El total del depósito no coincide con el desglose que ha hecho", notificar(activity));
		type(activity, R.id.edit_notif_importe1, "300");
		// A notification that gets no folio says so, and the screen stays for another try.
		leaveKey(activity, "5599999999");
		// Passing the current dialog makes awaitDialog wait for a newer one, the lookup's answer.
		awaitDialog(ShadowAlertDialog.getLatestAlertDialog());
		notificar(activity);
		// With no voucher attached, Notificar first asks for confirmation; the positive button
		// sends anyway.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("No se pudo realizar su notificación, intente de nuevo más tarde", awaitDialog(null));
		press(AlertDialog.BUTTON_POSITIVE);
		// The screen stays open after a failed notification.
		assertFalse(activity.isFinishing());
		leaveKey(activity, keyOf(user));
		waitFor(() -> text(activity, R.id.edit_notif_name).equals("Tienda " + user));
		// Once the real key is back, the only remaining question is the missing voucher.
		assertEquals("No se está enviando una imagen del voucher, ¿desea continuar?", notificar(activity));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(awaitDialog(null).matches(".*aclaración: N\\d{5}"));

		// The action bar's home item leads to ChoiceActivity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(ChoiceActivity.class.getName(), next(activity).getComponent().getClassName());
	}
}
