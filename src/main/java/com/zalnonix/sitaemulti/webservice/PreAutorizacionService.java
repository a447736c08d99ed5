/*
 * Submits a deposit pre-authorization with an optional voucher image, then completes the
 * notification in a second request, all off the UI thread. doInBackground sends the caller's
 * fields as a multipart form to preautorizar.php. It then reads the inputs of the HTML form that
 * comes back and posts them to notificando.php, whose reply holds the folio number. The success
 * flag is written in doInBackground and read in onPostExecute. That method dismisses the progress
 * dialog opened in onPreExecute and shows either the folio or a failure message.
 */
package com.zalnonix.sitaemulti.webservice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.zalnonix.sitaemulti.NotificationActivity;
import com.zalnonix.sitaemulti.configuration.Parametros;
import com.zalnonix.sitaemulti.util.MultipartUtility;
import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemultichoice.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class PreAutorizacionService extends AsyncTask<String, Void, String> {

	private ProgressDialog pd;
	private NotificationActivity act;
	/**
	 * Starts true but is reassigned in doInBackground before onPostExecute reads it. It picks both
	 * the dialog icon and whether Aceptar closes the activity.
	 */
	private Boolean success = true;
	private File file;
	public String TAG = "PRE AUTORIZACION";

	public PreAutorizacionService(NotificationActivity tAct, File file) {
		this.act = tAct;
		this.file = file;
	}

	@Override
	protected void onPreExecute() {
		this.pd = ProgressDialog.show(this.act, "Zalnonix Servicios",
				"Espere mientras se completa el proceso, esto puede tardar un poco");
		this.pd.setCancelable(true);
		// Cancelling the progress dialog cancels the task with interruption, so onPostExecute is
		// skipped and no result dialog appears.
		this.pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				PreAutorizacionService.this.cancel(true);

			}
		});
	}

	@Override
	protected String doInBackground(String... params) {
		String res = "";
		String url = Parametros.host("http://portal.example/ptv/php/preautorizar.php");
		// Callers must pass at least 14 values. Indices 0 to 12 become form fields in uploadFile,
		// and index 13 is read here.
		String uriFile = params[13];

		try {
			List<String> result = uploadFile(uriFile, url, params);
			String finalString = "";
			// Lines of the multipart reply are joined with no separator, which is enough for Jsoup
			// to parse the HTML.
			for (String cad : result) {
				finalString += cad;
			}
			res = finalString;
			// An empty reply skips the second request and leaves res empty, so success becomes
			// false. This includes the empty list uploadFile returns on IOException.
			if (res.length() > 0) {
				Document doc = Jsoup.parse(res);
				// Each value comes from the input with that name in the returned form. A missing
				// input gives an empty string from val(), so the field is still posted, only
				// empty.
				String hidenEmpleado = doc.select("input[name=hidenEmpleado]")
						.val();
				String hidenOrigen = doc.select("input[name=hidenOrigen]")
						.val();
				String txtCl = doc.select("input[name=txtCl]").val();
				String txtNom = doc.select("input[name=txtNom]").val();
				String txtReloj = doc.select("input[name=txtReloj]").val();
				String txtImporte = doc.select("input[name=txtImporte]").val();
				String cmbBanco = doc.select("input[name=cmbBanco]").val();
				String txtSucursal = doc.select("input[name=txtSucursal]")
						.val();
				String txtCuenta = doc.select("input[name=txtCuenta]").val();
				String txtctaorigen = doc.select("input[name=txtctaorigen]")
						.val();
				String fechaDeposito = doc.select("input[name=fechaDeposito]")
						.val();
				String txtNoAutorizacion = doc
						.select("input[name=txtNoAutorizacion]").val();
				String txtTipo = doc.select("input[name=txtTipo]").val();
				String txtCadena = doc.select("input[name=txtCadena]").val();
				String hidenTotal = doc.select("input[name=hidenTotal]").val();
				String areaObservacion = doc
						.select("input[name=areaObservacion]").val();
				String subirVoucher = doc.select("input[name=subirVoucher]")
						.val();
				String txtEmail = doc.select("input[name=txtEmail]").val();
				String btnEnviar = doc.select("input[name=btnEnviar]").val();

				List<NameValuePair> paramsPost = new ArrayList<NameValuePair>();
				paramsPost.add(new BasicNameValuePair("hidenEmpleado",
						hidenEmpleado));
				paramsPost.add(new BasicNameValuePair("hidenOrigen",
						hidenOrigen));
				paramsPost.add(new BasicNameValuePair("txtCl", txtCl));
				paramsPost.add(new BasicNameValuePair("txtNom", txtNom));
				paramsPost.add(new BasicNameValuePair("txtReloj", txtReloj));
				paramsPost.add(new BasicNameValuePair("txtImporte",
						txtImporte));
				paramsPost.add(new BasicNameValuePair("cmbBanco", cmbBanco));
				paramsPost.add(new BasicNameValuePair("txtSucursal",
						txtSucursal));
				paramsPost.add(new BasicNameValuePair("txtCuenta", txtCuenta));
				paramsPost.add(new BasicNameValuePair("txtctaorigen",
						txtctaorigen));
				paramsPost.add(new BasicNameValuePair("fechaDeposito",
						fechaDeposito));
				paramsPost.add(new BasicNameValuePair("txtNoAutorizacion",
						txtNoAutorizacion));
				paramsPost.add(new BasicNameValuePair("txtTipo", txtTipo));
				paramsPost.add(new BasicNameValuePair("txtCadena", txtCadena));
				paramsPost.add(new BasicNameValuePair("hidenTotal",
						hidenTotal));
				paramsPost.add(new BasicNameValuePair("areaObservacion",
						areaObservacion));
				paramsPost.add(new BasicNameValuePair("subirVoucher",
						subirVoucher));
				paramsPost.add(new BasicNameValuePair("txtEmail", txtEmail));
				paramsPost.add(new BasicNameValuePair("btnEnviar", btnEnviar));
				// Every recovered field is posted in the order built above, and the body returned
				// by Util.post is then parsed for the folio.
				res = Util
						.post(Parametros.host("http://portal.example/ptv//php/notificando.php"),
								paramsPost);
				Document finalDoc = Jsoup.parse(res);
				// The folio is the text of the h4 inside the cell with width 573. If that element
				// is absent the text is empty and the notification counts as failed.
				String folioNotif = finalDoc.select("td[width=573] h4").text();

				Log.i(TAG, res);
				res = folioNotif;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception in either request or in parsing resets res, so the failure message is
			// shown.
			res = "";
		}
		// Only a folio from notificando.php marks the notification as done
		success = res.length() > 0;

		return res;
	}

	@Override
	protected void onPostExecute(String res) {
		// Dismissed first so the result dialog replaces the progress dialog.
		this.pd.dismiss();

		AlertDialog.Builder dialog = new AlertDialog.Builder(this.act);
		dialog.setIcon(success ? R.drawable.success : R.drawable.error);
		dialog.setTitle("Zalnonix Servicios");
		// On success res holds the folio text, which is appended right after the colon.
		dialog.setMessage(success ? "Se ha realizado su notificación, en un momento, sera liberado su saldo. Conserve este número de folio para cualquier aclaración: "
				+ res : "No se pudo realizar su notificación, intente de nuevo más tarde");
		dialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only a success closes NotificationActivity; after a failure the user
						// stays on the form and can retry.
						if (success)
							PreAutorizacionService.this.act.finish();

					}
				});
		dialog.show();

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		cancel(true);

	}

	/**
	 * Builds the first request from a fixed User-Agent, the caller's fields under the names the
	 * form uses, a timestamp, fixed txtTipo and Submit4 values, and the voucher under
	 * subirVoucher. It returns the reply lines from MultipartUtility.finish, or an empty list if
	 * an IOException occurs.
	 */
	public List<String> uploadFile(String sourceFileUri, String urlString,
			String[] params) {

		String charset = "UTF-8";
		List<String> response = new ArrayList<String>();

		try {

			MultipartUtility multipart = new MultipartUtility(urlString,
					charset);

			multipart.addHeaderField("User-Agent", "ZalnonixMexico");
			multipart.addFormField("txtCl", params[0]);
			// txtReloj is the device's current time in the yyyy-MM-dd HH:mm:ss pattern, not a
			// caller value.
			multipart.addFormField("txtReloj", Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			multipart.addFormField("txtNom", params[1]);
			// The same amount, params[2], is sent as both hidenTotal and txtImporte.
			multipart.addFormField("hidenTotal", params[2]);
			multipart.addFormField("txtImporte", params[2]);
			multipart.addFormField("cmbOrigen", params[3]);
			multipart.addFormField("cmbBanco", params[4]);
			multipart.addFormField("txtSucursal", params[5]);
			multipart.addFormField("cmbCuenta", params[6]);
			multipart.addFormField("txtctaorigen", params[7]);
			multipart.addFormField("txtNoAutorizacion", params[8]);
			multipart.addFormField("fecha_inicio", params[9]);
			multipart.addFormField("txtTipo", "PUNTO DE VENTA");
			multipart.addFormField("txtCadena", params[10]);
			multipart.addFormField("areaObservacion", params[11]);
			multipart.addFormField("txtEmail", params[12]);
			multipart.addFormField("Submit4", "Pre-autorizar");

			// The voucher is optional: if the file does not exist, the form is sent without a file
			// part.
			if (this.file.exists()) {
				multipart.addFilePart("subirVoucher", this.file);
			}

			response = multipart.finish();

			for (String line : response) {
				System.out.println(line);
			}

			return response;

		} catch (IOException ex) {
			System.err.println(ex);
		}

		return response;
	}

}
