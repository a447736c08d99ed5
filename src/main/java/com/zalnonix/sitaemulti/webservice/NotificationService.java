/*
 * Looks up a user key by posting it to a remote endpoint and fills the name field with the reply.
 * onPreExecute shows a cancelable progress dialog whose cancel also cancels the task.
 * doInBackground posts the key as txtClaveUsuario through Util.post, records it on the activity as
 * cellNumber, and marks success when the reply is non-empty. onPostExecute writes the reply into
 * the name field on success, or shows an error dialog. onCancelled aborts Util.httppost when it is
 * set.
 */
package com.zalnonix.sitaemulti.webservice;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;

import com.zalnonix.sitaemulti.NotificationActivity;
import com.zalnonix.sitaemulti.configuration.Parametros;
import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemultichoice.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NotificationService extends AsyncTask<String, Void, String>{

	private String TAG="NOTIFICATIONS_SERVICE";
	private NotificationActivity act;
	/**
	 * Written on the worker thread and read in onPostExecute, so it carries the outcome separately
	 * from the returned text.
	 */
	private Boolean success = false;
	private ProgressDialog pd;

	public NotificationService(NotificationActivity tAct){
		this.act = tAct;
	}

	@Override
	protected void onPreExecute() {
		pd = ProgressDialog.show(act,"Zalnonix Servicios","Cargando datos, aguarde por favor...");
		pd.setCancelable(true);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				NotificationService.this.cancel(true);
			}
		});
	}

	@Override
	protected String doInBackground(String... params) {
		String res = "";
		String url = Parametros.host("http://notificaciones.example/ptv/php/getusuario.php");


		List<NameValuePair> paramsPost = new ArrayList<NameValuePair>();
		paramsPost.add(new BasicNameValuePair("txtClaveUsuario", params[0]));

		try {
			res = Util.post(url, paramsPost);
			// Set only after post returns without throwing, so a failed request leaves cellNumber
			// unchanged.
			act.cellNumber = params[0];

			// Any non-empty reply counts as success, and the whole body is shown as the user's
			// name.
			if(res.length()>0)
				success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	@Override
	protected void onPostExecute(String res) {
		pd.dismiss();
		if(success) {
			EditText name = (EditText) act.findViewById(R.id.edit_notif_name);
			name.setText(res);
		}
		else{
			act.createDialog("Zalnonix Servicios","Al parecer la clave no es correcta o hubo un error al validarla, por favor, intente nuevamente.","Aceptar", success);
		}
		
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Log.i(TAG, "Abortando petición HTTP POST");
		// httppost is a static field of Util, and the error dialog is shown only when it is
		// non-null.
		if(Util.httppost != null){
			Util.httppost.abort();
			act.createDialog("Zalnonix Servicios","Al parecer la clave no es correcta o hubo un error al validarla, por favor, intente nuevamente.","Aceptar", success);
		}

		cancel(true);
	}

}
