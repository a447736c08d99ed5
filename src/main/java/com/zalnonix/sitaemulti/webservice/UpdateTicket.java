/*
 * Runs Util.updateTicketTelcel on a background thread, building the Util from the stored context
 * only when the task executes.
 */
package com.zalnonix.sitaemulti.webservice;

import android.content.Context;
import android.os.AsyncTask;

import com.zalnonix.sitaemulti.util.Util;

public class UpdateTicket extends AsyncTask<Void, Void, Void> {
	
	private Context context;
	
	public UpdateTicket(Context context){
		this.context=context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Util util=new Util(context);
		util.updateTicketTelcel();
		return null;
	}
}
