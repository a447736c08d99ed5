/*
 * Creates a user account off the UI thread and reports the outcome on RegisterActivity. params are
 * 0 name, 1 user, 2 password, 3 email and 4 phone. doInBackground posts the name, email and phone,
 * each stripped of whitespace, to createuserm. It then makes a second GET to a statistics service
 * whose failure is ignored, so only the account reply becomes the task result. onPostExecute
 * re-enables the register button and reads the reply's first character as a status code.
 */
package com.zalnonix.sitaemulti.webservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;

import com.zalnonix.sitaemulti.RegisterActivity;
import com.zalnonix.sitaemulti.configuration.Parametros;
import com.zalnonix.sitaemultichoice.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Registrar extends AsyncTask<String, Void, String>{

	private RegisterActivity mActivity;
	private ProgressDialog pd;
	private String user, password;

	public Registrar(Context c, RegisterActivity activity, ProgressDialog p){
		mActivity = activity;
		pd = p;
	}
	
	@Override
	protected String doInBackground(String... params) {
		HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost  = new HttpPost(Parametros.host("http://203.0.113.10:8080/SivetaServices/createuserm"));
        String res = "";
        try {
        	
        	String name = params[0].replaceAll("\\s","");
        	this.password = params[2].replaceAll("\\s","");
        	
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("nombre", name));
            nameValuePairs.add(new BasicNameValuePair("email", params[3].replaceAll("\\s","")));
            nameValuePairs.add(new BasicNameValuePair("numero", params[4].replaceAll("\\s","")));
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            res = EntityUtils.toString(response.getEntity());
            // Set only after the account request returns, which is the only case in which
            // onPostExecute passes user and password on to the login dialog.
            user = params[1];
            
            //LLamada para estadisticas; si falla, la cuenta ya quedó creada
            try {
            // Each query value is URL-encoded as UTF-8, so a space becomes + and an accented
            // letter like á becomes %C3%A1.
            String url = Parametros.host("http://203.0.113.11:8081/ZalnonixAppsUsers/register?name=" + URLEncoder.encode(name, "UTF-8") + "&email=" + URLEncoder.encode(params[3].replaceAll("\\s",""), "UTF-8") + "&phone=" + URLEncoder.encode(params[4].replaceAll("\\s",""), "UTF-8") + "&app=zalnonix_multimarca&user=" + URLEncoder.encode(params[1].replaceAll("\\s",""), "UTF-8") + "&password=" + URLEncoder.encode(this.password, "UTF-8"));
            HttpClient httpclientAux = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse resAux = httpclientAux.execute(httpget);
			String resultStatistics = EntityUtils.toString(resAux.getEntity());
			Log.i("RESULTADO_PETICION_ESTADISTICAS: ", resultStatistics);
            } catch (IOException e) {
            }
        } catch (ClientProtocolException e) {
        	// A protocol or network failure on the account request becomes the marker "error",
        	// which onPostExecute treats like an empty reply.
        	res = "error";
        } catch (IOException e) {
        	res = "error";
        }
		return res;
	}
	
	@Override
    protected void onPostExecute(String result) {
		pd.dismiss();
		Button btnRegister = (Button)mActivity.findViewById(R.id.btnRegister);
		// Re-enabled on every outcome so the user can submit again.
		btnRegister.setEnabled(true);
		// The length check guarantees that the substring calls below have at least one character
		// to take.
		if(result.equals("error") || result.length() == 0){
			mActivity.createDialog("Promocom", "Servicio no diponible por el momento" , "Aceptar", false);
		}else {
			// The reply is a one-character status followed by the message. For "0El correo ya
			// existe", success is "0" and message is "El correo ya existe". Any other first
			// character shows the whole raw reply.
			String success = result.substring(0, 1);
			String message = result.substring(1, result.length());
			if(success.equals("1")){
				mActivity.createDialogLoginAfterRegistration("Promocom", "¡Se ha creado su cuenta! Ahora necesita recargar saldo, para eso le hemos enviado un correo electrónico con las instrucciones para hacerlo, este al pendiente de su correo y teléfono para que podamos comunicarnos con usted ¡Gracias!", "Comenzar", true, mActivity, user, password);
			} else if (success.equals("0")){
				mActivity.createDialog("Error al crear cuenta", message , "Aceptar", false);
			} else{
				mActivity.createDialog("Promocom", "Servicio no diponible por el momento: " + result , "Aceptar", false);
			}
		}
	}
}
