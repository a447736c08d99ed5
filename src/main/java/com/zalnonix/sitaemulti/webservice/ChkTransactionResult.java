/*
 * Polls a transaction-status endpoint and shows the result of a recharge. doInBackground waits
 * three seconds, reads userId from preferences and calls wsbCheckStatus with the transaction id
 * and ticket; an empty body means there is no answer yet. onPostExecute then either launches a
 * fresh task that carries the attempt count, or parses the reply through
 * Recarga.getTransactionData. For a parsed reply it shows the code description, marking code "00"
 * as success. onPreExecute increments the counter, so each chained instance counts one more
 * attempt.
 */
package com.zalnonix.sitaemulti.webservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalnonix.sitaemulti.BO.TransactionBO;
import com.zalnonix.sitaemulti.RecargasActivity;
import com.zalnonix.sitaemulti.util.Util;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class ChkTransactionResult extends AsyncTask<String, Void, String>{
	
	private Context context = null;
	TransactionBO transactionStatus = null;
	ProgressDialog pd = null;
	

	String ticket = "";
	String transactionId = "";
	RecargasActivity mActivity = null;
	
	/**
	 * Number of queries made so far, including this one once onPreExecute has run. It is copied
	 * into each retry so that the chain stops.
	 */
	int checkStatusAttempts = 0;
	boolean doneStatus = false;
	
	public ChkTransactionResult(Context context, TransactionBO tran, RecargasActivity mActivity, ProgressDialog pd){
		this.context = context;
		this.transactionStatus = tran;
		this.mActivity = mActivity;
		this.pd = pd;
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		try {
			// The fixed pause comes before every query, so a chain of n attempts waits at least 3n
			// seconds in total.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		transactionId = params[0];
		ticket = params[1];
		
		String result = "";
		try{						
			Util util = new Util(context);
			String userId = util.getPreference("userId"); 			
			result = wsbCheckStatus(transactionId, userId, ticket);
			
			}catch (IOException e) {			
		}catch (Exception ex) {			
			ex.printStackTrace();
			// An empty result is the signal onPostExecute uses to schedule a retry. The
			// IOException branch also leaves it empty.
			result = "";
		}		
		return result;	
	}
	
	
	@Override
	protected void onPostExecute(String result) {
		pd.dismiss();		
		TransactionBO trans = null;
		
		if(result.equals("")){			
			// The first task's onPreExecute sets the count to 1. Each retry copies the count
			// before execute, and its own onPreExecute adds one. Tasks 1 through 10 therefore
			// retry, and the eleventh empty reply ends polling, giving at most 11 queries.
			if(checkStatusAttempts < 11 && doneStatus == false){
				// A new instance is required because an AsyncTask can be executed only once. The
				// same progress dialog is handed on.
				ChkTransactionResult retry = new ChkTransactionResult(this.context, transactionStatus, mActivity, pd);
				// carry the attempt count over so the retries stop at the limit
				retry.checkStatusAttempts = checkStatusAttempts;
				retry.execute(transactionId, ticket);
			}else{				
				// When the attempts run out, polling ends without showing any dialog.
				doneStatus = true;				
			}	
		}else{
			try {
				
				Log.i("Rsultado chequeo de trans " + checkStatusAttempts, result);
				trans = Recarga.getTransactionData(result);
				transactionStatus = trans;					
			}catch (JSONException e) {
				Log.d("SellTae", "transaction status json error ");
			} catch (Exception ex){
				ex.printStackTrace();
				Log.d("SellTae", "transaction status error ");
			}	
			
			doneStatus = true;			
			// trans stays null when parsing throws, which produces the could-not-check dialog
			// instead of a result.
			if(trans == null)
				mActivity.createDialog("Promocom","No se pudo consultar el resultado de la recarga","Aceptar", false);
			else if(transactionStatus.getCodeTransaction().equals("00"))
				mActivity.createDialog("Promocom",transactionStatus.getCodeDescription(),"Aceptar", true);		
			else{
				mActivity.createDialog("Promocom",transactionStatus.getCodeDescription(),"Aceptar", false);
			}
		}			
	}
	
	@Override
	protected void onPreExecute() {
		checkStatusAttempts +=1;

	}
	
	/**
	 * Builds the query by concatenating the raw transaction id, user id and ticket, and applies
	 * the timeout parameters from Util. A connect timeout is swallowed and returns "", which the
	 * caller treats as a retry. Other IO errors propagate, and doInBackground also turns those
	 * into an empty result.
	 */
	public String wsbCheckStatus(String transactionId, String userId, String ticket) throws ClientProtocolException, IOException{
    	
    	DefaultHttpClient httpClient;
    	HttpResponse response;
    	String result = ""; 
    	try{
    		httpClient = new DefaultHttpClient(Util.getTimeoutParameters(10000, 10000));
    		HttpGet statusRequest = new HttpGet("http://tae.example:8180/tae/resourses/checkStatus?transacctionId="+transactionId+"&userId="+userId+"&ticket="+ticket);
    		response = httpClient.execute(statusRequest);
    		HttpEntity httpEntity = response.getEntity();
    		result = EntityUtils.toString(httpEntity);
    	}catch(ConnectTimeoutException e){
    	}    	
    	return result;
    }
	

}
