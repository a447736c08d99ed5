/*
 * Signs a user in through a SOAP call and routes the app to the next screen. doInBackground runs
 * loginCore with type 1: a reply of "true" becomes the user type "mtelcel", "error" is kept, and
 * anything else becomes "false". On success, onPostExecute stores the login flag, user, password
 * and type in preferences. It then opens the NIP definition screen when no nip is stored,
 * otherwise the choice screen, and finishes the login activity. Failures show a toast, and the
 * login button is re-enabled on every path. loginSiveta and getUserData provide an HTTP route that
 * stores the ticket and ids instead.
 */
package com.zalnonix.sitaemulti.webservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.zalnonix.sitaemulti.BO.UserBO;
import com.zalnonix.sitaemulti.DefineNIPActivity;
import com.zalnonix.sitaemulti.configuration.Parametros;
import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemultichoice.ChoiceActivity;
import com.zalnonix.sitaemultichoice.R;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Login extends AsyncTask<String, Void, String> {

    private Context context;
    private Activity mActivity;
    // constants for soap request
    private static final String METHOD_NAME = "ChkPassword";
    /**
     * The action string is the namespace followed by the method name, and loginCore uses that same
     * namespace for the request object.
     */
    private static final String SOAP_ACTION = "http://ventas.example/" + METHOD_NAME;
    private static final String METHOD_NAME_TELCEL = "ticket";
    private static final String SOAP_ACTION_TELCEL = "http://tae.ws.com";
    /**
     * Set by loginCore or loginSiveta on the worker thread and read in onPostExecute to store the
     * credentials.
     */
    private String user, password;
    private Util util;

    public Login(Context c, Activity activity) {
        this.context = c;
        mActivity = activity;
        util = new Util(context);
    }

    @Override
    protected String doInBackground(String... params) {
        String res = "false";
        // Type 1 selects Parametros.URL and sends the plain password. Type 2 switches to the other
        // endpoint and sends an MD5 password.
        int TMS_LOGIN = 1; // TMS login indicator
        String resLogin = loginCore(TMS_LOGIN, params);

        // Only an exact "true" counts as success; "True" or "false" both end up as "false".
        if (resLogin.equals("true")) {
            res = "mtelcel";
        } else if (resLogin.equals("error")) {
            res = "error";
        }

        return res;
    }

    @Override
    protected void onPostExecute(String result) {


        Button btnEntrar = (Button) mActivity.findViewById(R.id.btnLogin);
        // At this point result can only be "mtelcel", "false" or "error", so this branch is the
        // success case.
        if (!result.equals("error") && !result.equals("false")) {

            // Add current user data in shared preferences
            Util util = new Util(context);
            util.addPreference("login", "1");
            util.addPreference("user", user);
            util.addPreference("password", password);
            util.addPreference("userType", result);

            // A stored nip of "N/A" or an empty value both send the user to define a NIP first.
            if (util.getPreference("nip").equals("N/A") || util.getPreference("nip").length() == 0) {
                goToDefNIP();
            } else goToRecargas();

            // The login activity is closed in both cases, so Back does not return to it.
            mActivity.finish();

        } else if (result.equals("false")) {
            Toast.makeText(context, "Usuario o contraseña inválidos", Toast.LENGTH_LONG).show();
        } else if (result.equals("error")) {
            Toast.makeText(context, "Servicio no disponible por el momento", Toast.LENGTH_SHORT).show();
        }
        btnEntrar.setText("Entrar");
        btnEntrar.setEnabled(true);

    }

    //Generic login method, which will perform login core actions
    private String loginCore(Integer type, String... params) {
        // Type 2 switches the namespace, method name, property names and password hashing, while
        // the endpoint URL is chosen by testing type == 1.
        Boolean isTelcel = type == 2; // If Telcel, Telcel WS login indicator is true
        String res = "false";

        SoapObject request = new SoapObject(isTelcel ? SOAP_ACTION_TELCEL : "http://ventas.example/", isTelcel ? METHOD_NAME_TELCEL : METHOD_NAME);

        // Whitespace is removed anywhere in both fields, so " ab c" signs in as "abc". These
        // cleaned values are the ones onPostExecute stores.
        user = params[0].replaceAll("\\s", "");
        password = params[1].replaceAll("\\s", "");

        if (isTelcel) {
            request.addProperty("userName", user);
            request.addProperty("password", Util.getMD5(password));
        } else { // TMS webservice params
            request.addProperty("usuario", user);
            request.addProperty("password", password);
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.bodyOut = request;
        // dotNet switches ksoap2 to .NET-style serialization of the request.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // The second argument is the ksoap2 transport timeout in milliseconds.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(type == 1 ? Parametros.URL : "http://tae.example:8085/tae/ws/siveta2?wsdl", 10000);
        try {
            androidHttpTransport.call(isTelcel ? SOAP_ACTION_TELCEL : SOAP_ACTION, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;

            if (isTelcel) {
                // On the type 2 path res stays "false". The reply is saved as a ticket in
                // preferences unless it is the invalid-credentials text.
                String resString = resultsRequestSOAP.getProperty(0).toString();
                Log.i("Login result: ", resString.equals("USUARIO/CONTRASENA INVALIDOS!") ? resString : "ticket recibido");
                if (!resString.equals("USUARIO/CONTRASENA INVALIDOS!")) {
                    util.addPreference("ticket", resString);
                }
            } else {
                // The ChkPasswordResult property's text is returned unchanged, for doInBackground
                // to compare with "true".
                res = resultsRequestSOAP.getPropertySafely(METHOD_NAME + "Result").toString();
            }
        } catch (Exception e) {
            res = "error";
            e.printStackTrace();
        }
        return res;
    }

    //Login through the HTTP service, storing the returned user data in preferences
    public String loginSiveta(String[] parameters) {
        String res = "false";
        user = parameters[0].replaceAll("\\s", "");
        password = parameters[1].replaceAll("\\s", "");

        try {
            //Make GET request and asign respose to res
            DefaultHttpClient httpClient = new DefaultHttpClient(Util.getTimeoutParameters(10000, 10000));
            String tmpPwd = Util.getMD5(password);
            // The password is sent as its MD5 hash, while the user name is URL-encoded.
            HttpGet loginRequest = new HttpGet("http://tae.example:8180/tae/resourses/login?userName=" + URLEncoder.encode(user, "UTF-8") + "&password=" + tmpPwd);

            HttpResponse response = httpClient.execute(loginRequest);
            HttpEntity httpEntity = response.getEntity();
            String ticket = EntityUtils.toString(httpEntity);

            // Any reply other than the invalid-credentials text is parsed as JSON user data, and a
            // parse failure lands in the catch as "error". The groupId stored on this path is
            // always 1, overriding the parsed value.
            if (!ticket.equals("USUARIO/CONTRASENA INVALIDOS!")) {
                UserBO userData = getUserData(ticket);
                userData.setGroupId(1);
                userData.setUserName(user);
                userData.setPassword(password);
                util.addPreference("ticket", userData.getTicket());
                util.addPreference("userId", String.valueOf(userData.getId()));
                util.addPreference("nodeId", String.valueOf(userData.getNodeId()));
                util.addPreference("groupId", String.valueOf(userData.getGroupId()));
                res = "true";
            }


        } catch (Exception e) {
            res = "error";
        }
        return res;
    }

    /**
     * Parses the text into a JSON tree first, then maps that tree onto UserBO with Gson. Malformed
     * text throws JsonSyntaxException.
     */
    public UserBO getUserData(String strLogin) throws JSONException, JsonSyntaxException {
        Gson gson = new Gson();
        JsonElement je = new JsonParser().parse(strLogin);
        return gson.fromJson(je, UserBO.class);
    }

    //Switch to Activity
    public void goToRecargas() {
        Intent intent = new Intent(context, ChoiceActivity.class);
        // NEW_TASK lets startActivity work when context is not an Activity. CLEAR_TOP removes any
        // activities above an existing ChoiceActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

    }

    public void goToDefNIP() {
        Intent intent = new Intent(context, DefineNIPActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

    }

}
