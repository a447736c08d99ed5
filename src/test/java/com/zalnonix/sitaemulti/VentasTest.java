/*
 * Makes real sales through RecargasTest's helpers, then checks Ventas: its rows and totals line,
 * item dialogs, date filter, reload, up navigation and emailed report. open waits for either a
 * list adapter or an alert, so a load that ends in an error does not stall the test; row and rows
 * go through the adapter and need no layout pass.
 */
package com.zalnonix.sitaemulti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemultichoice.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 11 and 12: the day's sales, their filter and refresh, and the emailed report. */
public class VentasTest extends AppTest {

	private static Ventas open(Intent intent) {
		Ventas ventas = Robolectric.buildActivity(Ventas.class, intent).setup().get();
		waitFor(() -> ((ListView) ventas.findViewById(android.R.id.list)).getAdapter() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		return ventas;
	}

	private static View row(Ventas ventas, int position) {
		ListView list = (ListView) ventas.findViewById(android.R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	private static int rows(Ventas ventas) {
		return ((ListView) ventas.findViewById(android.R.id.list)).getAdapter().getCount();
	}

	@Test
	public void theDaysSalesOfTheCarrierWithTheirTotals() {
		loggedIn(95000);
		RecargasActivity telcel = RecargasTest.open("telcel");
		assertEquals("Recarga Exitosa", RecargasTest.topUp(telcel, "Telcel", "20", "5511112222", "1234"));
		RecargasActivity multi = RecargasTest.open("multi");
		assertEquals("Recarga Exitosa", RecargasTest.topUp(multi, "Movistar", "50", "5512340000", "1234"));
		shadowOf(multi).clickMenuItem(R.id.action_update_saldos);
		// 95000 cents less 20 and 50 pesos leaves 88000, shown as 880.00.
		waitFor(() -> multi.saldo.equals("880.00"));

		shadowOf(multi).clickMenuItem(R.id.action_ventas);
		Ventas ventas = open(next(multi));
		assertEquals("Día: " + new Util().getCurrentDate(), ventas.getTitle().toString());
		// Only the multi sale is listed, yet Saldo Gastado counts both: 20 + 50 = 70.00, and 950 −
		// 70 leaves 880.00.
		assertEquals(1, rows(ventas));
		View row = row(ventas, 0);
		assertTrue(((TextView) row.findViewById(R.id.title)).getText().toString().startsWith("5512340000 - ID: "));
		assertEquals("Movistar - $ 50", ((TextView) row.findViewById(R.id.artist)).getText().toString());
		assertEquals("Saldo Gastado: $ 70.00 | Saldo Restante: $ 880.00", text(ventas, R.id.view_saldos));

		ListView list = (ListView) ventas.findViewById(android.R.id.list);
		list.performItemClick(row, 0, 0);
		// The folio is StandInServer's authorization, id × 7 mod 1000000 padded to six digits
		// (sale 1002 gives 007014); ids depend on earlier sales, hence a pattern.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.matches("Recarga exitosa de \\$50 a 5512340000 - Folio: \\d{6}"));

		// A balance that RecargasActivity loads reaches the open screen.
		assertEquals("Recarga Exitosa", RecargasTest.topUp(multi, "Nextel", "30", "5512340001", "1234"));
		shadowOf(multi).clickMenuItem(R.id.action_update_saldos);
		// The Nextel 30 takes the balance to 850.00 while Saldo Gastado stays at 70.00, since the
		// list itself has not been reloaded.
		waitFor(() -> text(ventas, R.id.view_saldos).equals("Saldo Gastado: $ 70.00 | Saldo Restante: $ 850.00"));

		// A Virgin sale is a multi sale too.
		assertEquals("Recarga Exitosa", RecargasTest.topUp(multi, "Virgin", "40", "5512340002", "1234"));
		shadowOf(ventas).clickMenuItem(R.id.action_update_ventas);
		// After the reload there are three multi rows, newest first, so the Virgin sale is row 0.
		waitFor(() -> rows(ventas) == 3);
		assertEquals("Virgin - $ 40", ((TextView) row(ventas, 0).findViewById(R.id.artist)).getText().toString());

		shadowOf(ventas).clickMenuItem(android.R.id.home);
		Intent up = next(ventas);
		assertEquals(RecargasActivity.class.getName(), up.getComponent().getClassName());
		assertEquals("multi", up.getStringExtra("carrier"));
		assertTrue(ventas.isFinishing());
	}

	@Test
	public void theDateFilterOpensAnotherDayAndAFailedLoadSaysSo() {
		loggedIn(1000);
		Intent intent = new Intent().putExtra("saldo", "10.00").putExtra("isTelcel", false);
		Ventas ventas = open(intent.setClassName("com.zalnonix.sitaemultichoice", Ventas.class.getName()));
		shadowOf(ventas).clickMenuItem(R.id.action_filter);
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 0 is January and the extra reads 05/01/2026.
		picker.updateDate(2026, 0, 5);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent day = next(ventas);
		assertEquals("05/01/2026", day.getStringExtra("fecha"));

		Ventas other = open(day);
		assertEquals("Día: 05/01/2026", other.getTitle().toString());
		assertEquals(1, rows(other));
		// A day with no sales still shows one row; it has no title view and opens the no-sales
		// message.
		assertEquals(null, row(other, 0).findViewById(R.id.title));
		((ListView) other.findViewById(android.R.id.list)).performItemClick(row(other, 0), 0, 0);
		AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No hay ventas en este día", shadowOf(empty).getMessage().toString());

		// A password no account has makes GetTransactions fault, and the error dialog follows the
		// no-sales one.
		new Util(other).addPreference("password", "no-such-password");
		shadowOf(other).clickMenuItem(R.id.action_update_ventas);
		assertTrue(awaitDialog(empty).startsWith("El listado de ventas no está disponible"));
	}

	@Test
	public void theReportIsSentOrItsErrorShown() throws Exception {
		String user = loggedIn(95000);
		RecargasActivity multi = RecargasTest.open("multi");
		assertEquals("Recarga Exitosa", RecargasTest.topUp(multi, "Movistar", "100", "5512340000", "1234"));
		shadowOf(multi).clickMenuItem(R.id.action_ventas);
		Ventas ventas = open(next(multi));

		shadowOf(ventas).clickMenuItem(R.id.action_reportes);
		idle();
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		EditText mail = (EditText) report.findViewById(R.id.edit_mail_report);
		mail.setText("sin-arroba");
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// StandInServer.report checks the login first, then the address, which needs an @ and a
		// dot after it; the dialog stays open for another try.
		assertEquals("El correo sin-arroba no es válido", awaitDialog(report));
		assertTrue(report.isShowing());

		mail.setText("yo@example.com");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String today = new Util().getCurrentDate();
		assertEquals("El reporte del día " + today + " se envió a yo@example.com", awaitDialog(error));
		assertFalse(report.isShowing());
		// StandInServer.report names the file user-digits(fecha).txt under its output's reports
		// folder, and dropping the slashes from today's date gives the same digits;
		// StandInServer.main uses this output folder by default.
		String sent = new String(Files.readAllBytes(new File("target/stand-in/reports/" + user + "-"
				+ today.replace("/", "") + ".txt").toPath()), "UTF-8");
		// A report line is date | company | phone | $amount | result | authorization, and the
		// check matches its middle fields.
		assertTrue(sent, sent.contains("| Movistar | 5512340000 | $100 | EXITO |"));
	}
}
