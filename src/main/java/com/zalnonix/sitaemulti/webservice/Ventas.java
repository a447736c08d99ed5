/*
 * Loads one day's sales report for the Ventas screen on a background thread through a SOAP
 * GetTransactions call. On the UI thread it then fills the list from the XML reply, or shows a
 * single placeholder row or a dialog. parseXML turns each "tr" row into a map keyed by the KEY_
 * constants and keeps only rows matching selectedCarrier. getSaldoGastado sums the successful
 * amounts for setSaldos. A second path reads a JSON sell report from a REST endpoint with the
 * stored nodeId, userId and ticket, and stores it in ventasTelcel. getMapFromObjects and
 * getSaldoGastadoTelcel read that field, so getReporteTelcel has to run before them. A lone row
 * whose id is "-1" marks an empty list throughout.
 */
package com.zalnonix.sitaemulti.webservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.zalnonix.sitaemulti.BO.SellReportElementBO;
import com.zalnonix.sitaemulti.configuration.Parametros;
import com.zalnonix.sitaemulti.util.LazyAdapter;
import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemultichoice.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Ventas extends AsyncTask<String, Void, String> {

	/**
	 * Its views (progress header, list, XML text) are looked up here, and its createDialog and
	 * setSaldos receive the results.
	 */
	public com.zalnonix.sitaemulti.Ventas mActivity;
	private String user;
	private String password;
	private String fecha;
	ListView list;
	LazyAdapter adapter;
	public Context context;
	String saldoActual;
	// XML node keys
	public static final String KEY_ROOT = "root"; // parent node
	public static final String KEY_ROW = "tr";
	public static final String KEY_ID = "id";
	public static final String KEY_DATE = "date";
	public static final String KEY_AMOUNT = "amount";
	public static final String KEY_CIA = "cia";
	public static final String KEY_CEL = "cel";
	public static final String KEY_RES = "res";
	public static final String KEY_COMMENTS = "comments";
	public static final String KEY_AUT = "aut";
	public static final String KEY_USER = "usr";

	LinearLayout linlaHeaderProgress;

	private static final String SOAP_ACTION = "http://soap.example/GetTransactions";
	private static final String METHOD_NAME = "GetTransactions";
	Util util = null;
	Boolean isTelcel = false;
	List<SellReportElementBO> ventasTelcel = null;
	String resultReportTelcel = "";

	/**
	 * Set to a placeholder list only in onPostExecute's failure branches; fillList uses it instead
	 * of parsing whenever it is non-null.
	 */
	ArrayList<HashMap<String, String>> listData = null;

	public Ventas(Context c, com.zalnonix.sitaemulti.Ventas activity,
			ProgressDialog progressDialog, String saldo) {
		this.context = c;
		this.mActivity = activity;
		saldoActual = saldo;
		util = new Util(context);
		// The header is looked up at construction, so the activity's layout must already be set
		// when this task is created.
		linlaHeaderProgress = (LinearLayout) mActivity
				.findViewById(R.id.linlaHeaderProgress);
	}

	/**
	 * Taken from params[3] and compared with the exact, case-sensitive strings "telcel" and
	 * "multi". Any other value makes parseXML keep no rows, leaving only the placeholder.
	 */
	String selectedCarrier = "";

	protected void onPreExecute() {
		linlaHeaderProgress.setVisibility(View.VISIBLE);
	}

	@Override
	protected String doInBackground(String... params) {
		// params needs at least four entries; whitespace is stripped from user, password and date,
		// but not from the carrier.
		user = params[0].replaceAll("\\s", "");
		password = params[1].replaceAll("\\s", "");
		fecha = params[2].replaceAll("\\s", "");
		selectedCarrier = params[3];

		return getReport();
	}

	@Override
	protected void onPostExecute(String result) {
		linlaHeaderProgress.setVisibility(View.GONE);
		// The network check comes first, so even a good result is dropped if connectivity is gone
		// when the task finishes.
		if (!util.isNetworkAvailable()) {
			Toast.makeText(
					mActivity.getApplicationContext(),
					"Parece que no está conectado, intente de nuevo más tarde",
					Toast.LENGTH_SHORT).show();
			listData = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> mapEmpty = new HashMap<String, String>();
			mapEmpty.put(Ventas.KEY_ID, "-1");
			listData.add(mapEmpty);
		} else if (!result.equalsIgnoreCase("nada")
				&& !result.equalsIgnoreCase("error")) {
			fillList(result);
		} else {
			mActivity
					.createDialog(
							"Listado de ventas",
							"El listado de ventas no está disponible por el momento, intente más tarde",
							"Aceptar", false);
			listData = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> mapEmpty = new HashMap<String, String>();
			mapEmpty.put(Ventas.KEY_ID, "-1");
			listData.add(mapEmpty);
		}
	}

	private ArrayList<HashMap<String, String>> parseXML(String xml) {
		ArrayList<HashMap<String, String>> salesList = new ArrayList<HashMap<String, String>>();
		Util util = new Util(context);
		Document doc = util.parseXML(xml);

		NodeList nl = doc.getElementsByTagName(KEY_ROW);

		// Walking backwards reverses document order, so rows A, B, C appear as C, B, A.
		for (int i = nl.getLength() - 1; i >= 0; i--) {
			HashMap<String, String> map = new LinkedHashMap<String, String>();
			Element e = (Element) nl.item(i);
			// Every "tr" must contain each of these elements: item(0) returns null for a missing
			// one and the chained call then throws.
			map.put(KEY_ID, e.getElementsByTagName(KEY_ID).item(0)
					.getTextContent());
			map.put(KEY_DATE, e.getElementsByTagName(KEY_DATE).item(0)
					.getTextContent());
			map.put(KEY_AMOUNT, e.getElementsByTagName(KEY_AMOUNT).item(0)
					.getTextContent());
			map.put(KEY_CIA, e.getElementsByTagName(KEY_CIA).item(0)
					.getTextContent());
			map.put(KEY_CEL, e.getElementsByTagName(KEY_CEL).item(0)
					.getTextContent());
			map.put(KEY_RES, e.getElementsByTagName(KEY_RES).item(0)
					.getTextContent());
			// Comments are run through Html.fromHtml, so markup and entities become plain text.
			map.put(KEY_COMMENTS, Html.fromHtml(
					e.getElementsByTagName(KEY_COMMENTS).item(0)
							.getTextContent()).toString());
			map.put(KEY_AUT, e.getElementsByTagName(KEY_AUT).item(0)
					.getTextContent());

			String currentCarrier = e.getElementsByTagName(KEY_CIA).item(0)
					.getTextContent();

			// Carrier names match case-insensitively. A "Movistar" row is kept only when
			// selectedCarrier is "multi", a "TELCEL" row only when it is "telcel", and a row in
			// neither group is always dropped.
			if (isTelcel(currentCarrier) && selectedCarrier.equals("telcel"))
				salesList.add(map);
			else if (isMulti(currentCarrier) && selectedCarrier.equals("multi"))
				salesList.add(map);
		}

		if (salesList.isEmpty()) {
			HashMap<String, String> mapEmpty = new HashMap<String, String>();
			mapEmpty.put(KEY_ID, "-1");
			salesList.add(mapEmpty);
		}
		return salesList;
	}

	public boolean isTelcel(String curCarrier) {
		if ("telcel".equalsIgnoreCase(curCarrier))
			return true;
		else
			return false;
	}

	public boolean isMulti(String curCarrier) {
		// Each name must match exactly apart from case, including the spaces in "iusa / unefon".
		if ("movistar".equalsIgnoreCase(curCarrier)
				|| "iusa / unefon".equalsIgnoreCase(curCarrier)
				|| "nextel".equalsIgnoreCase(curCarrier)
				|| "virgin".equalsIgnoreCase(curCarrier))
			return true;
		else
			return false;
	}

	/**
	 * Sums the amounts of every row, ignoring the carrier filter, whose raw comments contain
	 * "exitosa" or "Aprobada" (case-sensitive). For example, rows of 50 "exitosa" and 100 rejected
	 * give 50. Amounts must be whole numbers, since Integer.parseInt throws on text like "100.00".
	 */
	private int getSaldoGastado(String xml) {
		int count = 0;
		Util util = new Util(context);
		Document doc = util.parseXML(xml);

		NodeList nl = doc.getElementsByTagName(KEY_ROW);

		for (int i = nl.getLength() - 1; i >= 0; i--) {
			Element e = (Element) nl.item(i);
			String amount = e.getElementsByTagName(KEY_AMOUNT).item(0)
					.getTextContent();
			String res = e.getElementsByTagName(KEY_COMMENTS).item(0)
					.getTextContent();
			if (res.contains("exitosa") || res.contains("Aprobada"))
				count += Integer.parseInt(amount);
		}

		if (nl.getLength() == 0)
			count = 0;

		return count;
	}

	public String wsGetSellReport(String fecha)
			throws ClientProtocolException, IOException {
		String response = "";
		try {
			// The same date is sent as start and end, with slashes turned into dashes, so the
			// range covers one day.
			String finalUrl = "http://api.service.example:8180/tae/resourses/sellReport?"
					+ "nodeId=" + util.getPreference("nodeId")
					+ "&userId=" + util.getPreference("userId")
					+ "&initDate=" + fecha.replaceAll("/", "-")
					+ "&finalDate=" + fecha.replaceAll("/", "-")
					+ "&ticket="+ util.getPreference("ticket");
			// The session ticket is left out of the log
			Log.i("Url ventas telcel: ", finalUrl.substring(0, finalUrl.indexOf("&ticket=")));
			DefaultHttpClient httpClient = new DefaultHttpClient(
					Util.getTimeoutParameters(10000, 10000));

			HttpResponse httpResponse = httpClient.execute(new HttpGet(
					finalUrl));

			response = EntityUtils.toString(httpResponse.getEntity());

			Log.i("sell report content length (string) ", response.length()
					+ "");
		} catch (ConnectTimeoutException ex) {
			response = "";
		}
		return response;
	}

	public String getReport() {
		String resReport = null;
		try {
			// Builds a SOAP 1.1 request with user, password and date and waits up to 20000 ms. It
			// returns the text of GetTransactionsResult, or "error" on any failure.
			SoapObject request = new SoapObject("http://soap.example/",
					METHOD_NAME);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			request.addProperty("user", user);
			request.addProperty("password", password);
			request.addProperty("ddMMyyyy", fecha);
			envelope.bodyOut = request;
			// Marks the envelope for .NET-style encoding.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					Parametros.URL, 20000);
			androidHttpTransport.call(SOAP_ACTION, envelope);
			resReport = ((SoapObject) envelope.bodyIn).getPropertySafely(
					"GetTransactionsResult").toString();

		} catch (Exception ex) {
			resReport = "error";
			ex.printStackTrace();
		}
		return resReport;
	}

	public void fillList(String result) {
		Log.i("XML VENTAS: ", result);
		list = (ListView) mActivity.findViewById(android.R.id.list);
		// On the success path listData is still null, so the list comes from parsing result.
		adapter = new LazyAdapter(mActivity, (listData != null) ? listData
				: parseXML(result));
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a row shows that row's message text in a dialog.
				mActivity
						.createDialog(
								"Resultado",
								((TextView) view.findViewById(R.id.message))
										.getText().toString(), "Aceptar", null);
			}
		});

		TextView xmlView = (TextView) mActivity.findViewById(R.id.view_xml);
		xmlView.setText(result);
		// The spent total is shown with fixed cents, e.g. 150 becomes "$ 150.00".
		mActivity.setSaldos(saldoActual,
				"$ " + getSaldoGastado(result) + ".00");
	}

	/*************** Código para nueva consulta de transacciones Telcel *************************************/

	public String getReporteTelcel() {
		// Fills resultReportTelcel and ventasTelcel in that order. If parsing fails, ventasTelcel
		// keeps its previous value and "error" is returned.
		String resReport = null;
		try {
			resultReportTelcel = wsGetSellReport(util.getFormattedDate2(fecha));
			ventasTelcel = getReportTelcelParser(resultReportTelcel);
			resReport = resultReportTelcel;
		} catch (Exception ex) {
			resReport = "error";
			ex.printStackTrace();
		}
		return resReport;
	}

	public List<SellReportElementBO> getReportTelcelParser(String json)
			throws JSONException {
		Log.i("SellReport json", json);
		LinkedList<SellReportElementBO> list = new LinkedList<SellReportElementBO>();
		Gson gson = new Gson();
		JsonParser parser = new JsonParser();
		// The reply must be a JSON array, or getAsJsonArray throws; addFirst reverses order, so
		// the last element comes out first.
		JsonArray array = parser.parse(json).getAsJsonArray();

		for (int i = 0; i < array.size(); i++)
			list.addFirst(gson.fromJson(array.get(i),
					SellReportElementBO.class));
		return list;
	}

	public ArrayList<HashMap<String, String>> getMapFromObjects() {

		ArrayList<HashMap<String, String>> mapa = new ArrayList<HashMap<String, String>>();
		// ventasTelcel is filled by getReporteTelcel and is null until then. Both id and aut take
		// the provider folio, and both res and comments take the status description.
		for (SellReportElementBO element : ventasTelcel) {
			HashMap<String, String> map = new LinkedHashMap<String, String>();
			map.put(KEY_ID, element.getFolioProvider());
			map.put(KEY_DATE, element.getTimeTabla());
			map.put(KEY_AMOUNT, element.getAmount() + "");
			map.put(KEY_CIA, element.getProviderDescription());
			map.put(KEY_CEL, element.getPhoneNumber() + "");
			map.put(KEY_RES, element.getStatusDesc());
			map.put(KEY_COMMENTS, element.getStatusDesc());
			map.put(KEY_AUT, element.getFolioProvider());
			mapa.add(map);
		}

		if (ventasTelcel.isEmpty()) {
			HashMap<String, String> mapEmpty = new HashMap<String, String>();
			mapEmpty.put(KEY_ID, "-1");
			mapa.add(mapEmpty);
		}
		return mapa;
	}

	/**
	 * Adds the amounts of entries whose status contains "RESPUESTA ENTREGADA" and whose provider
	 * code is 0. For example, amounts 20 and 30 with codes 0 and 5 give 20.
	 */
	public Integer getSaldoGastadoTelcel() {
		Integer total = 0;
		for (SellReportElementBO element : ventasTelcel)
			if (element.getStatusDesc().contains("RESPUESTA ENTREGADA")
					&& element.getCodeProvider() == 0)
				total += element.getAmount();
		return total;
	}
}
