/*
 * Logs in again against a REST login endpoint on a background thread, using a user name and
 * password. The password is sent as an MD5 hash. A JSON reply is stored as ticket, user id, node
 * id and group id preferences. doInBackground reduces the outcome of loginSiveta to "true",
 * "false" or "error". onPostExecute then acts only on "false": it clears the login flag and
 * restarts MainActivity.
 */
package com.zalnonix.sitaemulti.webservice;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.zalnonix.sitaemulti.BO.UserBO;
import com.zalnonix.sitaemulti.MainActivity;
import com.zalnonix.sitaemulti.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class UpdateLoginTelcel extends AsyncTask<String, Void, String> {

	private Context context;

	Util util = null;

	public UpdateLoginTelcel(Context context) {
		this.context = context;
		util = new Util(context);
	}

	@Override
	protected String doInBackground(String... params) {
		String res = loginSiveta(params);
		// "error" (no answer) is kept apart from "false", so only a refused login logs the user out
		if (res.equals("true") || res.equals("error"))
			return res;
		else
			return "false";
	}

	public String loginSiveta(String[] params) {
		 String res = "false";
		 // params needs at least two entries, user first and password second, and whitespace
		 // anywhere inside them is removed before use.
		 String user = params[0].replaceAll("\\s","");
		 String password = params[1].replaceAll("\\s","");
		 try {
		 DefaultHttpClient httpClient = new
		 DefaultHttpClient(Util.getTimeoutParameters(10000, 10000));
		 String tmpPwd = Util.getMD5(password);
		 HttpResponse response = httpClient.execute(new HttpGet(
		 "http://api.service.example:8180/tae/resourses/login?userName="
		 + user + "&password=" + tmpPwd));
		String ticket = EntityUtils.toString(response.getEntity());
			// Any reply other than this exact text is parsed as user JSON; a reply that is neither
			// lands in the catch below and yields "error", not "false".
			if (!ticket.equals("USUARIO/CONTRASENA INVALIDOS!")) {
				
				UserBO userObject = getUserData(ticket);
				userObject.setGroupId(1);
				// User name and password come from the stored preferences, not from params, so the
				// object keeps the values already saved.
				userObject.setUserName(util.getPreference("user"));
				userObject.setPassword(util.getPreference("password"));
				
				util.addPreference("ticket", userObject.getTicket());
				util.addPreference("userId", userObject.getId() + "");		
				util.addPreference("nodeId", userObject.getNodeId() + "");
				util.addPreference("groupId", userObject.getGroupId() + "");
				res = "true";
			}

		} catch (Exception e) {
			res = "error";
		}
		
		return res;
	}
	
	public UserBO getUserData(String json) throws JSONException , JsonSyntaxException {
			JsonParser parser = new JsonParser();
			JsonElement o = parser.parse(json);
			Gson gson = new Gson();
		return gson.fromJson(o, UserBO.class);
	}

	@Override
	protected void onPostExecute(String result) {
		// Because only "false" triggers this, "true" and "error" leave the session untouched.
		// NEW_TASK is set because the context passed in need not be an Activity.
		if (result.equals("false")) {
			util.addPreference("login", "0");
			Intent mainActivity = new Intent(context, MainActivity.class);
			mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(mainActivity);
		}
	}
	
}
