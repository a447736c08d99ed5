/*
 * Changes the stored NIP after checking the current password, without any network call. params[0]
 * is compared with the saved password, and if they match, params[1] is saved as the new NIP in
 * onPostExecute. Any exception during the check yields false and the invalid-password dialog.
 */
package com.zalnonix.sitaemulti.webservice;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.zalnonix.sitaemulti.ResetNIP;
import com.zalnonix.sitaemulti.util.Util;

public class ResetNip extends AsyncTask<String, Void, Boolean> {

	ProgressDialog pd;
	Util util;
	ResetNIP mActivity;
	String nip;

	public ResetNip(ResetNIP ac, ProgressDialog pd) {
		mActivity = ac;
		this.pd = pd;
		util = new Util(mActivity.getApplicationContext());
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean res = false;
		nip = params[1];
		try {
			if (util.getPreference("password").equals(params[0]))
					res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		pd.dismiss();
		if (result) {
			util.addPreference("nip", nip);
			mActivity.createDialogAndFinish("Promocom",
					"El NIP se cambió con éxito", "Aceptar", true);
		} else {
			mActivity.createDialog("Promocom", "La contraseña no es válida",
					"Aceptar", false);
		}
	}

}
