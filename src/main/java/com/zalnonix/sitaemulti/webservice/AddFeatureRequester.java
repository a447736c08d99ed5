/*
 * Asks a remote service in the background to enable a feature for the user name stored in
 * preferences, then reports the outcome on the UI thread. doInBackground treats a reply containing
 * "gracias" as success and records telcelRequested=true in preferences. onPostExecute dismisses
 * the caller's progress dialog and passes the reply text and the success flag to the activity's
 * dialog.
 */
package com.zalnonix.sitaemulti.webservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zalnonix.sitaemulti.RecargasActivity;
import com.zalnonix.sitaemulti.configuration.Parametros;
import com.zalnonix.sitaemulti.util.Util;

public class AddFeatureRequester extends AsyncTask<Void, Void, Boolean> {

    Context context;
    RecargasActivity mActivity;
	Util util = null;
	ProgressDialog pd;
    String strResult;

    public AddFeatureRequester(Context c, RecargasActivity ac, ProgressDialog pd) {
        context = c;
        mActivity = ac;
        this.pd = pd;
        util = new Util(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // getting user's username from preferences
        String user = util.getPreference("user");
        try{
            strResult = util.get(Parametros.host("http://203.0.113.10:8080/SivetaServices/requesttelcelservicem?user=" + user));
			// Success is a substring match on the reply body, not a status code. Any other reply,
			// or an exception, leaves the result false.
			if(strResult.contains("gracias")) {
                util.addPreference("telcelRequested", "true");
                return true;
            }
        }catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }

    @Override
	protected void onPostExecute(Boolean result) {
		pd.dismiss();

        mActivity.createDialog("Promocom", strResult, "Aceptar", result);

    }


}
