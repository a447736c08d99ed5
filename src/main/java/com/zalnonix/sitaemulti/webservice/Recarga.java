/*
 * Performs a phone top-up off the UI thread through the HazRecarga SOAP operation and reports the
 * outcome through RecargasActivity dialogs. doInBackground loads the stored user and password and
 * strips all whitespace from the carrier, phone number and amount passed as params 0 to 2. It then
 * calls recargaMulti, which returns a RecargaResult, or null on any failure. onPostExecute maps
 * null to a service-unavailable dialog and hands a message of exactly "telcel" to
 * ChkTransactionResult with the stored lastTransaction and lastTicket; otherwise it shows success
 * or failure. The progress dialog comes from the caller and is dismissed here on every path except
 * that hand-off.
 */
package com.zalnonix.sitaemulti.webservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zalnonix.sitaemulti.BO.TransactionBO;
import com.zalnonix.sitaemulti.RecargasActivity;
import com.zalnonix.sitaemulti.configuration.Parametros;
import com.zalnonix.sitaemulti.util.RecargaResult;
import com.zalnonix.sitaemulti.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Recarga extends AsyncTask<String, Void, RecargaResult> {

	public Context context;
	public RecargasActivity mActivity;
	private static final String SOAP_ACTION = "http://soap.example/HazRecarga",
			METHOD_NAME = "HazRecarga";
	private String user, password, carrier, celular, monto;
	private ProgressDialog pd;
	private Util util = null;
	private TransactionBO lastTransaction;
	private String lastTicket;

	public Recarga(Context c, RecargasActivity activity, ProgressDialog progressDialog) {
		context = c;
		mActivity = activity;
		pd = progressDialog;
		util = new Util(context);
	}

	@Override
	protected RecargaResult doInBackground(String... params) {
		user = util.getPreference("user");
		password = util.getPreference("password");
		// replaceAll with \s removes every whitespace character, so an input like "55 1234 5678"
		// is sent as "5512345678".
		carrier = params[0].replaceAll("\\s", "");
		celular = params[1].replaceAll("\\s", "");
		monto = params[2].replaceAll("\\s", "");
		return recargaMulti();
	}

	@Override
	protected void onPostExecute(RecargaResult result) {

		// null means recargaMulti caught an exception, not that the server refused the top-up.
		if (result == null) {
			pd.dismiss();
			mActivity.createDialog(	"Recarga Fallida",
					"Servicio no disponible por el momento", "Aceptar", false);
		} else if (result.getMessage().equals("telcel")) {
			// recarga exitosa en Telcel
			ChkTransactionResult checker = new ChkTransactionResult(context, lastTransaction, mActivity, pd);
			// pd is passed on instead of dismissed, so ChkTransactionResult is left to close it.
			checker.execute(lastTransaction.getTransactionId(), lastTicket);
		} else {
			if (!result.getExito()) {
				mActivity.createDialog("Recarga Fallida",
						result.getMessage(), "Aceptar", false);
			} else {
				mActivity.createDialog("Recarga Exitosa", result.getMessage(), "Aceptar", true);
				// Fields are cleared only after a successful top-up, so a failed attempt can be
				// resubmitted as typed.
				mActivity.cleanFields();
			}
			pd.dismiss();
		}

	}

	private RecargaResult recargaMulti(String... params) {
		RecargaResult resRecarga = null;
		//Recargas de ZALNONIX
		SoapObject request = new SoapObject("http://soap.example/", METHOD_NAME);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		request.addProperty("usuario", user);
		request.addProperty("password", password);
		request.addProperty("carrier", carrier);
		request.addProperty("celular", celular);
		request.addProperty("monto", monto);
		envelope.bodyOut = request;
		// dotNet set to true makes ksoap2 use the encoding a .NET web service expects.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		// The SOAP endpoint is Parametros.URL with a 20000 ms timeout; a timeout throws, is caught
		// below, and gives null.
		HttpTransportSE se = new HttpTransportSE(Parametros.URL, 20000);
		try {
			se.call(SOAP_ACTION, envelope);
			SoapObject sResult = (SoapObject) envelope.bodyIn;
			SoapObject resultsRequestSOAP = (SoapObject) sResult.getPropertySafely("HazRecargaResult");
			// Boolean.parseBoolean treats any text other than "true", in any letter case, as a
			// failed top-up.
			boolean exito = Boolean.parseBoolean(resultsRequestSOAP.getPropertySafely("exito").toString());
			// Html.fromHtml turns markup and entities in the server message into plain text, so
			// "&amp;" displays as "&".
			String mensaje = Html.fromHtml(resultsRequestSOAP.getPropertySafely("mensaje").toString()).toString();
			resRecarga = new RecargaResult(exito, mensaje);
		} catch (Exception e) {
			//Enviamos null para avisar que ocurrio un error
			e.printStackTrace();
		}
		return resRecarga;
	}

	private RecargaResult recargaTelcel() {
		String resultString = "";
		Integer nodeId = Integer.parseInt(util.getPreference("nodeId"));
		Integer userId = Integer.parseInt(util.getPreference("userId"));
		Integer groupId = Integer.parseInt(util.getPreference("groupId"));
		RecargaResult resRecarga;
		String newTicket = util.updateTicketTelcel();
		if (newTicket.contains("-") || !newTicket.contains("Usuario")){
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient(Util.getTimeoutParameters(10000, 10000));
				HttpGet httpGet = new HttpGet("http://telcel-gateway.example:8180/" + "tae/resourses/sell?nodeId=" + nodeId + "&userId=" + userId + "&groupId=" + groupId + "&amount=" + monto + "&msisdn=" + celular + "&ticket=" + newTicket);
				HttpResponse resHttp = httpClient.execute(httpGet);
				HttpEntity entity = resHttp.getEntity();			
				resultString = EntityUtils.toString(entity);			
				Log.i("Venta resultado: ", resultString);
				lastTransaction = getTransactionData(resultString);		
				lastTicket = newTicket;	
				resRecarga = new RecargaResult(true, "telcel");
			} catch (Exception e) {
				resRecarga = new RecargaResult(false, resultString);
				e.printStackTrace();
			}
		} else {
			resRecarga = new RecargaResult(false, "Sesión expirada, inicie sesión de nuevo");
		}
		return resRecarga;
	}

	/**
	 * Parses a JSON string into TransactionBO by first building a JSON tree with JsonParser and
	 * then mapping it with Gson. Malformed JSON surfaces as Gson's unchecked parse exceptions.
	 */
	public static TransactionBO getTransactionData(String json) throws JSONException {
		return new Gson().fromJson(new JsonParser().parse(json), TransactionBO.class);
	}
}
