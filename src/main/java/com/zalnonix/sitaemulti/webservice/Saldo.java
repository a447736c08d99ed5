/*
 * Loads the account balance off the UI thread through the GetBalance SOAP operation and shows it
 * on RecargasActivity. params are the user, the password and a "true"/"false" flag for the failure
 * toast. The SOAP result is an XML string whose first global element holds the balance, stored in
 * saldos[0], while saldos[1] stays at its placeholder. onPostExecute updates the balance label,
 * the activity's saldo string and its loaded flags, and ends with afterSaldosLoaded.
 * getBalanceTelcel and getBalanceData form a separate synchronous path that queries a balance over
 * HTTP and maps the JSON reply to BalanceBO.
 */
package com.zalnonix.sitaemulti.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zalnonix.sitaemulti.BO.BalanceBO;
import com.zalnonix.sitaemulti.RecargasActivity;
import com.zalnonix.sitaemulti.configuration.Parametros;
import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemultichoice.R;

import java.text.DecimalFormat;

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
import org.w3c.dom.Document;

public class Saldo extends AsyncTask<String, Void, String[]> {

	private RecargasActivity mActivity;
	private static final String SOAP_ACTION = "http://soap.example/GetBalance",
			METHOD_NAME = "GetBalance";
	private String user, password;
	private Util util;
	public Context context;
	/**
	 * Defaults to showing the toast but is replaced by params[2] on each run. Boolean.parseBoolean
	 * makes anything but "true", in any letter case, mean no toast.
	 */
	private Boolean showNotifNoSaldos = true; //Mostrar notificación de fallo en saldos

	public Saldo(Context c, RecargasActivity activity) {
		this.context = c;
		mActivity = activity;
		util = new Util(this.context);
	}

	@Override
	protected String[] doInBackground(String... params) {
		mActivity.setLoadingSaldos(true);
		String saldos[] = new String[2];
		// Placeholders use a capital D here and a lowercase d in the catch. onPostExecute compares
		// with equalsIgnoreCase, so both count as unavailable.
		saldos[0] = "No Disponible";
		saldos[1] = "No Disponible";
		SoapObject request = new SoapObject("http://soap.example/", METHOD_NAME);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		user = params[0].replaceAll("\\s", "");
		password = params[1].replaceAll("\\s", "");
		showNotifNoSaldos = Boolean.parseBoolean(params[2]);
		request.addProperty("user", this.user);
		request.addProperty("password", this.password);
		envelope.bodyOut = request;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE se = new HttpTransportSE(Parametros.URL, 20000);
		try {
			se.call(SOAP_ACTION, envelope);
			SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
			Document respuestaXML = util.parseXML(resultsRequestSOAP
					.getPropertySafely("GetBalanceResult").toString());
			// Only the first global element is read; if parseXML gives null, the placeholder stays
			// and the balance counts as unavailable.
			if (respuestaXML != null) {
				String saldo = respuestaXML.getElementsByTagName("global").item(0).getTextContent();
				saldos[0] = saldo;
			}
			Log.i("XML Multi: ", resultsRequestSOAP.toString());
		} catch (Exception e) {
			saldos[0] = "No disponible";
			saldos[1] = "No disponible";
			e.printStackTrace();
		}
		return saldos;
	}

	@Override
	protected void onPostExecute(String[] result) {
		DecimalFormat df = new DecimalFormat("0.00");
		Boolean ok = true;
		mActivity.setLoadingSaldos(false);
		TextView txtSaldo = (TextView) mActivity.findViewById(R.id.text_saldo);
		if(!result[0].equalsIgnoreCase("No disponible")) {
			txtSaldo.setText("Saldo: " + util.formateaSaldo(result[0]));
			// DecimalFormat follows the default locale, so in a locale with a comma decimal
			// "1234.5" formats as "1234,50". The replace then turns it into "1234.50".
			mActivity.saldo = df.format(Double.parseDouble(result[0]))
					.replace(",", ".");
			mActivity.setMultiSaldosLoaded(true);
		} else {
			mActivity.setMultiSaldosLoaded(false);
			txtSaldo.setText("Saldo: No disponible");
			ok = false;
		}
		if (!ok) {
			if (showNotifNoSaldos) {
				mActivity.showAToastLong("No se pudo cargar los saldos, intente nuevamente desde: Menu -> Actualizar saldos");
			}
		}
		// isSaldosLoaded is set and afterSaldosLoaded is called on both paths; only
		// setMultiSaldosLoaded differs between success and failure.
		mActivity.isSaldosLoaded = true;
		mActivity.afterSaldosLoaded();
	}

	
	/**
	 * Queries the balance endpoint with nodeId, userId, groupId and ticket from preferences, using
	 * 10000 ms timeouts. A reply containing INVALIDOS becomes a BalanceBO with finalBalance -1.0,
	 * which the inline note ties to an expired ticket. Any exception, including a non-numeric
	 * stored ID, returns null.
	 */
	public BalanceBO getBalanceTelcel() {
		BalanceBO balance = null;
		try {
			String result = "";
			Integer nodeId = Integer.parseInt(util.getPreference("nodeId"));
			Integer userId = Integer.parseInt(util.getPreference("userId"));
			Integer groupId = Integer.parseInt(util.getPreference("groupId"));
			String ticket = util.getPreference("ticket");
			String urlFinal = "http://telcel-gateway.example:8180/" + "tae/resourses/balance?nodeId=" + nodeId + "&userId="
					+ userId + "&ticket=" + ticket + "&groupId=" + groupId;
			Log.i("URL Final: ", urlFinal);
			DefaultHttpClient httpClient = new DefaultHttpClient(Util.getTimeoutParameters(10000, 10000));
			HttpGet httpGet = new HttpGet(urlFinal);
			HttpResponse resHttp = httpClient.execute(httpGet);
			HttpEntity entity = resHttp.getEntity();
			//Resultado del stock en Telcel.
			result = EntityUtils.toString(entity);
			Log.i("Resultado de balance siveta: ", result);
			if (result.contains("INVALIDOS")) {
				balance = new BalanceBO();
				balance.setFinalBalance(-1.0);// El ticket ha expirado
			} else {
				balance = getBalanceData(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return balance;
	}
	
	
	/**
	 * Maps the JSON reply to BalanceBO by building a tree with JsonParser and then binding it with
	 * Gson.
	 */
	public BalanceBO getBalanceData(String json) throws JSONException {
		return new Gson().fromJson(new JsonParser().parse(json), BalanceBO.class);
	}

}
