/*
 * Collects helpers for preferences, connectivity, XML parsing, HTTP calls, date and amount
 * formatting, and lookups between ids, account values and bank names. The two constructors build
 * different state. The no-argument one fills the cuentas and bancos tables but leaves context
 * null, while the Context one leaves both tables empty. Preference, network and ticket methods
 * therefore need the Context instance, and the id lookups need the other. updateTicketTelcel
 * chains several helpers: it reads stored credentials, hashes the password, calls the ticket
 * endpoint and stores the reply back as a preference.
 */
package com.zalnonix.sitaemulti.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnonix.sitaemulti.configuration.Parametros;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Util {

	/**
	 * A match needs a local part, an @, and a domain ending in a dot plus at least two letters, so
	 * a bare "x@y" fails.
	 */
	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	private Pattern pattern;
	private Matcher matcher;
	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"+"\\@"+"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"+ "(" +"\\."+"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}"+")+");
	/**
	 * Maps id strings to four-character values or "Efectivo". It is searched by value in
	 * getIdByAccount, where "5662" sits under both "6" and "18".
	 */
	private Map<String, String> cuentas = new HashMap<String, String>();
	private Map<String, String> bancos = new HashMap<String, String>();
	/**
	 * Replaced by every post() call, so it refers to the latest request created there and is
	 * shared across all instances.
	 */
	public static HttpPost httppost;
	Context context;

	public Util()
	{
		this.cuentas.put("3", "4109");
		this.cuentas.put("4", "7683");
		this.cuentas.put("6", "5662");
		this.cuentas.put("7", "8176");
		this.cuentas.put("8", "5491");
		this.cuentas.put("9", "3973");
		this.cuentas.put("17", "Efectivo");
		this.cuentas.put("18", "5662");
		this.cuentas.put("19", "0631");
		this.cuentas.put("21", "7482");
		this.cuentas.put("23", "0470");
		this.cuentas.put("26", "6770");
		this.cuentas.put("42", "3650");
		this.cuentas.put("43", "8535");
		this.cuentas.put("46", "0510");
		this.cuentas.put("50", "3415");
		this.cuentas.put("53", "5271");
		this.cuentas.put("54", "5352");
		this.cuentas.put("55", "8898");
		this.cuentas.put("56", "8810");
		this.cuentas.put("58", "9618");
		this.cuentas.put("59", "8857");
		this.cuentas.put("61", "7722");
		this.cuentas.put("62", "7094");
		this.cuentas.put("64", "1902");
		this.cuentas.put("65", "3361");
		this.cuentas.put("66", "7242");
		this.cuentas.put("68", "6133");
		this.cuentas.put("69", "0672");
		this.cuentas.put("70", "1959");
		this.cuentas.put("71", "8612");
		this.cuentas.put("72", "2884");
		this.cuentas.put("73", "7995");
		this.cuentas.put("74", "6051");

		bancos.put("1", "BANCOMER");
		bancos.put("2", "BANAMEX");
		bancos.put("3", "HSBC");
		bancos.put("4", "ZALNONIX MEXI");
		bancos.put("5", "PayPal-Ban");
		bancos.put("7", "BANCO AZTECA");
		bancos.put("8", "BANORTE");
		bancos.put("9", "SANTANDER");
	}

	public Util(Context context){
		this.context = context;
	}

	/**
	 * Writes into the private "preferences" file with commit(), which blocks until saved, and
	 * requires the Context constructor.
	 */
	public void addPreference(String pref, String value){
		SharedPreferences mySharedPreferences = this.context.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(pref, value);
		editor.commit();
	}

	public String getPreference(String pref){
		SharedPreferences mySharedPreferences = this.context.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
		// Unset keys come back as "N/A", so updateTicketTelcel sends "N/A" when no credentials are
		// stored.
		return mySharedPreferences.getString(pref, "N/A");
	}

	public boolean isNetworkAvailable() 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public Document parseXML( String input ) {
		Document el = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// don't expand entity references declared by the parsed document
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// getBytes() uses the platform default charset. Any parse or configuration failure is
			// printed and the method returns null.
			ByteArrayInputStream bis = new ByteArrayInputStream(input.getBytes());
			el = db.parse(bis);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return el;
	}

	/**
	 * Keeps two decimals by cutting at the dot plus three characters: "12" becomes "$ 12.00" and
	 * "12.345" becomes "$ 12.34". For "12.5" the cut runs past the end and throws, and the catch
	 * appends a zero to give "$ 12.50".
	 */
	public String formateaSaldo(String saldo){
		String res ="$ ";
		int pos = -1;
		try{
			if(saldo.indexOf(".") < 0)
				saldo += ".00";
			pos = saldo.indexOf(".");
			res += saldo.substring(0, pos+3);
		} catch(Exception e){
			res+=saldo+"0";
		}
		return res;
	}

	/**
	 * Matching is exact and case-sensitive, and an unknown carrier yields an empty array rather
	 * than null.
	 */
	public static String[] getMontosByCompania(String carrier){
		String[] vals;
		if(carrier.equals("Movistar")){
			vals = new String[]{"10","20","30","40","50","60","70","80","100","120","150","200","250","300","400","500"};
		} else if(carrier.equals("Iusacell/Unefon")){
			vals = new String[]{"50","100","150","200","300","500"};

		} else if(carrier.equals("Nextel")){
			vals = new String[]{"30","50","100","200","500"};

		} else if(carrier.equals("Telcel")){
			vals = new String[]{"20","30","50","100","150","200","300","500"};

		} else if(carrier.equals("Virgin")){
			vals = new String[]{"20","30","40","50","100","150","200","300","500"};

		} else{
			vals = new String[]{};
		}
		return vals;
	}

	public Boolean isValidEmail(String email) {
		// Compiles the pattern again on each call and keeps it and its matcher in instance fields,
		// so concurrent calls on one Util share them.
		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(email);
		return matcher.matches();
	}

	public String formatDataToReadable(String input){
		return input;
	}

	/**
	 * Returns null on any failure, since network and parse errors are caught silently. Once
	 * opened, the stream is closed in the finally block.
	 */
	public Document getXmlFromUrl(String url) {
		Document doc = null;
		try {
			URL url2 = new URL(url);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// don't expand entity references declared by the parsed document
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream in = url2.openStream();
			try {
				doc = db.parse(new InputSource(in));
			} finally {
				in.close();
			}
		} catch (Exception e) {
		}
		return doc;
	}

	public String getCurrentDate(){
		Calendar c = Calendar.getInstance(); 
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		// Calendar.MONTH counts from zero, hence the increment. Day and month get a leading zero,
		// so day 5 of month index 2 becomes "05/03/" followed by the year.
		month += 1;
		int day = c.get(Calendar.DATE);
		return (day < 10 ? "0"+day : day)+"/"+
				(month < 10 ? "0"+month+"" : month+"" )+"/"+year;
	}

	public String getCurrentDateNoFormat(){
		Calendar c = Calendar.getInstance();
		// Moves one day ahead before formatting, so this returns tomorrow's date in the same
		// dd/MM/yyyy form as getCurrentDate().
		c.add(Calendar.DATE, 1);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		month += 1;
		int day = c.get(Calendar.DATE);
		return (day < 10 ? "0"+day : day)+"/"+
				(month < 10 ? "0"+month+"" : month+"" )+"/"+year;
	}

	@SuppressLint("SimpleDateFormat")
	public String getFormattedDate( String date ){
		SimpleDateFormat sdf;
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		Date theDate = null;
		try {
			theDate = formatter.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		return theDate == null ? date : sdf.format(theDate);
	}

	@SuppressLint("SimpleDateFormat")
	public String getFormattedDate2(String date){
		// "28/03/2013" to "2013-03-28"
		SimpleDateFormat sdf;
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		Date theDate = null;
		try {
			theDate = formatter.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		return theDate == null ? date : sdf.format(theDate);
	}

	public static String mergeXml( String xml1, String xml2 ){
		return xml1;
	}


	public static String getMD5(String cadena)
	{
		MessageDigest md;
		StringBuffer sb = new StringBuffer();
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(cadena.getBytes());
			byte byteData[] = md.digest();
			sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the first, giving
				// two lowercase digits per byte: byte 0x0A gives 266, then "10a", then "0a".
				sb.append(Integer.toString(
						(byteData[i]&0xff) + 0x100, 16).substring(1));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// If MD5 is unavailable, the exception is printed and an empty string is returned.
		return sb.toString();
	}

	public static HttpParams getTimeoutParameters(int connectionTimeout, int socketTimeout){
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used. 
		HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
		return httpParameters;
	}

	/**
	 * Requests a new ticket with the stored user and the MD5 hex of the stored password, using
	 * 10-second connect and read timeouts. A reply containing "Usuario" is returned but not saved,
	 * and any other reply is stored under "ticket". Any exception returns "error" and leaves the
	 * stored ticket untouched.
	 */
	public String updateTicketTelcel(){
		String res=null;
		String username = getPreference("user");
		String password = getPreference("password");

		DefaultHttpClient httpClient = new DefaultHttpClient(Util.getTimeoutParameters(10000, 10000));
		// We will try to update the ticket
		String tmpPwd = Util.getMD5(password);
		try{
			HttpGet httpget = new HttpGet(Parametros.urlDev+"ticket?userName="+URLEncoder.encode(username, "UTF-8")+"&password="+tmpPwd);
			org.apache.http.HttpResponse response = httpClient.execute(httpget);
			res = EntityUtils.toString(response.getEntity());
			if(!res.contains("Usuario")){
				addPreference("ticket", res);
			}
		}catch(Exception e){
			res = "error";
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Unlike post(), this lets failures propagate to the caller, and both timeouts are 10 seconds.
	 */
	public String get(String url) throws org.apache.http.ParseException, ClientProtocolException, IOException{
		DefaultHttpClient httpClient = new DefaultHttpClient(Util.getTimeoutParameters(10000, 10000));
		org.apache.http.HttpResponse response = httpClient.execute(new HttpGet(url));
		return EntityUtils.toString(response.getEntity());
	}

	/**
	 * Returns true only for text that Integer.parseInt accepts, so "", null, "1.5" and values
	 * beyond int range such as "3000000000" all give false.
	 */
	public static boolean isNumber(String s){
		boolean res = false;
		try{
			Integer.parseInt(s);
			res=true;
		}catch(Exception e){
			res=false;
		}
		return res;
	}

	/**
	 * Sends params form-encoded with no timeouts set. Any failure, including a network error, is
	 * printed and returns the literal "error", so a response body of "error" looks the same to the
	 * caller.
	 */
	public static String post(String url, List<NameValuePair> params){
		String res;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httppost = new HttpPost(url);
		try {
			httppost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = httpclient.execute(httppost);
			res = EntityUtils.toString(response.getEntity());
		}catch( Exception e) {
			res = "error";
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Reverse lookup by value that ignores case and returns "-1" when absent. It follows HashMap
	 * iteration order, so for a value stored under two ids the returned id is whichever comes
	 * first. An instance from the Context constructor has an empty table and always returns "-1".
	 */
	public String getIdByAccount( String account ){
		Iterator<Map.Entry<String, String>> it = this.cuentas.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			String key = pairs.getKey();
			String val = pairs.getValue();
			if(val.equalsIgnoreCase(account))
				return key;
		}
		return "-1";
	}

	/**
	 * Same reverse search over bancos; the bank names there are distinct, so each name maps to one
	 * id.
	 */
	public String getIdBancoByName( String name ){
		Iterator<Map.Entry<String, String>> it = this.bancos.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			String key = pairs.getKey();
			String val = pairs.getValue();
			if(val.equalsIgnoreCase(name))
				return key;
		}
		return "-1";
	}

	public static String getCurrentDate(String dateFormat){
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat,new Locale("es_ES"));
		return sdf.format(new Date());
	}

	public static boolean isValidNumber( String number ){
		boolean res = true;
		try{
			Integer.parseInt(number);
		}catch( Exception e ){
			res = false;
		}
		return res;
	}

	public static boolean isValidDate(String dateT, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, new Locale("es_ES"));
		// Strict parsing rejects out-of-range fields, such as day 31 with month 02 under
		// dd/MM/yyyy. Trailing text after a valid date is not rejected, since parse(String) need
		// not consume the whole input.
		sdf.setLenient(false);
		boolean res = false;
		try {
			Date date = sdf.parse(dateT);
			System.out.println(date);
			res = true;
		}catch (ParseException e) {
			res = false;
		}
		return res;
	}

	public static int getRandom(){
		Random r = new Random();
		// nextInt(199999) yields 0 to 199998, so the result lies in 1 to 199999.
		return r.nextInt(199999) + 1;
	}

	/**
	 * The first three names match case-sensitively and the rest ignore case, while unknown names
	 * give an empty array. Each returned value also appears in the cuentas table, so
	 * getIdByAccount can map it back to an id.
	 */
	public static String[] getCuentasByBanco( String banco ){
		String[] cuentas;
		if(banco.equals("BANCOMER")){
			cuentas = new String[]{"7683","5662","7482","6770","8535","9618","7094","1902","7242","0672","1959","7995","6051"};
		}else if( banco.equals("BANAMEX") ){
			cuentas = new String[]{"8176","5491","3973","0631","5352","8810","8857","3361","8612","2884"};
		}else if( banco.equals("HSBC") ){
			cuentas = new String[]{"4109","0470","3415","5271","8898","7722"};
		}else if( banco.equalsIgnoreCase("ZALNONIX MEXI") ){
			cuentas = new String[]{"Efectivo"};
		}else if( banco.equalsIgnoreCase("PayPal-Ban") ){
			cuentas = new String[]{"5662"};
		}else if( banco.equalsIgnoreCase("BANCO AZTECA") ){
			cuentas = new String[]{"6133"};
		}else if( banco.equalsIgnoreCase("BANORTE") ){
			cuentas = new String[]{"3650","0510"};
		}else{
			cuentas = new String[]{};
		}
		return cuentas;
	}
}
