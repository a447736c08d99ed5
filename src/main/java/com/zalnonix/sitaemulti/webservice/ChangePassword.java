/*
 * Changes the account password through an HTTP GET and shows the server's verdict. The caller
 * passes the user name, the old password and the new one. doInBackground strips whitespace from
 * both passwords, URL-encodes them and returns the raw body, or "error" if the request throws.
 * onPostExecute reads the first character as a status flag and the rest as the message. Only on
 * success does it store the new password in preferences and close the activity's change-password
 * dialog.
 */
package com.zalnonix.sitaemulti.webservice;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.zalnonix.sitaemulti.RecargasActivity;
import com.zalnonix.sitaemulti.configuration.Parametros;
import com.zalnonix.sitaemulti.util.Util;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ChangePassword extends AsyncTask<String, Void, String>{
	
	private Util util = null;
	private ProgressDialog pd;
	private RecargasActivity mActivity;
	private String newPwd = "";
	
	public ChangePassword(RecargasActivity mActivity, ProgressDialog pd){
		this.mActivity = mActivity;
		this.pd = pd;
		 util = new Util(mActivity.getApplicationContext());
	}

	@Override
	protected String doInBackground(String... params) {		

		String username = params[0];
		// "\\s" removes every whitespace character anywhere, so " ab c " becomes "abc". The value
		// stored later is the same stripped value that was sent.
		String oldPwd = params[1].replaceAll("\\s","");
		newPwd = params[2].replaceAll("\\s","");		
		// This is the fallback returned when either catch fires, and onPostExecute maps it to the
		// unavailable message.
		String res = "error";
		
		try{
			
			//Make GET request and asign respose to res
			DefaultHttpClient httpClient = new DefaultHttpClient(Util.getTimeoutParameters(10000, 10000));
			HttpGet changeRequest = new HttpGet(Parametros.host("http://203.0.113.10:8080/SivetaServices/changepwdm?user="+username+"&prevpwd="+URLEncoder.encode(oldPwd, "UTF-8")+"&newpwd="+URLEncoder.encode(newPwd, "UTF-8")));
			
			HttpResponse response = httpClient.execute(changeRequest);
			HttpEntity httpEntity = response.getEntity();
			res = EntityUtils.toString(httpEntity);
			
			
		}catch(ClientProtocolException e){
		} catch (IOException e) {
			
		}
		return res;
	}
	
	@Override
	protected void onPostExecute(String result) {
		pd.dismiss();
		String success = "";
		String message = "";
		
		// An empty body is treated like a failed request. Checking this first guarantees that
		// substring(0, 1) below has a character to read.
		if(result.equals("error")|| result.length() == 0){ //WS not available
			mActivity.createDialog("Promocom","Servicio no diponible por el momento","Aceptar", false);
		}else{ //response from WS
			// Split result into 2 substrings to know whether the change succeeded
			success = result.substring(0, 1);
			message = result.substring(1, result.length());
			if(success.equals("1")){
				mActivity.createDialog("Promocom",message,"Aceptar", true);
				// newPwd was set in doInBackground; AsyncTask makes that write visible here on the
				// UI thread.
				util.addPreference("password", newPwd);
				mActivity.dialogChangePwd.dismiss();
			}else if(success.equals("0")){
				mActivity.createDialog("Promocom",message,"Aceptar", false);
			}else{
				mActivity.createDialog("Promocom","Servicio no diponible por el momento","Aceptar", false);
			}			
		}	
	}	
}
