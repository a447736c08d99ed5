/*
 * Serves as the login screen and the app's entry routing. onCreate first checks the stored "login"
 * and "nip" preferences and may forward the user to DefineNIPActivity or ChoiceActivity before
 * building any views. Otherwise it fills the user and password fields from intent extras and can
 * trigger a login at once. login checks network and fields, then hands the username and password
 * to the Login web service. forgotPassword shows a dialog whose message text is linkified so that
 * links in it can be tapped.
 */
package com.zalnonix.sitaemulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Settings;
import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemulti.webservice.Login;
import com.zalnonix.sitaemultichoice.ChoiceActivity;
import com.zalnonix.sitaemultichoice.R;

public class MainActivity extends Activity {
	
	/**
	 * Built only at the end of onCreate and read by forgotPassword; it stays null when onCreate
	 * forwards early, but the screen is then never shown.
	 */
	SpannableString msgForgotPwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Util util = new Util(getApplicationContext());
		
		// "1" marks a stored login. With no usable NIP the user goes to DefineNIPActivity, else to
		// ChoiceActivity, and the return skips all view setup below.
		if (util.getPreference("login").equals("1")){
			//Ya está logeado
			if(util.getPreference("nip").equals("N/A") || util.getPreference("nip").length() == 0){
				goToDefNIP();
				finish();
				return;
			}else{
				Intent intent = new Intent(getApplicationContext(), ChoiceActivity.class);
				startActivity(intent);
				finish();
				return;
			}
		}
		Intent myIntent = getIntent();
		((EditText) findViewById(R.id.edit_user)).setText( myIntent.getStringExtra("username") != null ? myIntent.getStringExtra("username") : "" );
		((EditText) findViewById(R.id.edit_password)).setText( myIntent.getStringExtra("password") != null ? myIntent.getStringExtra("password") : "" );

		if (myIntent.getStringExtra("username") != null && myIntent.getStringExtra("password") != null) {
			// With both extras present, this simulates a tap on the login button, so login runs
			// before the rest of onCreate finishes.
			findViewById(R.id.btnLogin).performClick();
		}
		
		 SpannableString spanString = new SpannableString(
					getResources().getString(
					R.string.lbl_main_forgot_password));
		// Flags 0 with a range of 0 to length underlines the whole label.
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
		TextView text = (TextView) findViewById(R.id.lbl_forgot_password);
		text.setText(spanString);
		
		msgForgotPwd = new SpannableString("Si olvidó su contraseña favor de comunicarse con el área de soporte para cambiarla.");
		// Turns any web address, email or phone number in the text into spans; createDialog's
		// LinkMovementMethod then makes them tappable.
		Linkify.addLinks(msgForgotPwd, Linkify.ALL);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		Settings.publishInstallAsync(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	//Inicia sesión mediante el servicio web
	public void login(View v){
		
		Util util = new Util(getApplicationContext());
		// Without a network only a toast is shown and no request is sent.
		if(!util.isNetworkAvailable()){
			showToast("No se detectó una conexión a Internet, verifíquelo por favor");
		}else{
			EditText user = (EditText) findViewById(R.id.edit_user);
			EditText password = (EditText) findViewById(R.id.edit_password);
			
			// length counts characters, so a field holding only spaces still passes this check.
			if(user.length()==0 || password.length()==0){
				showToast("Asegúrese de llenar los campos de usuario y contraseña");
			}else{
				
				// Username comes first and password second; this is the order Login receives them
				// in.
				String[] params = { 
						user.getText().toString(),
						password.getText().toString() 
						};
	
				prepareForLogin();
	
				Login webservice = new Login(getApplicationContext(), MainActivity.this);
				webservice.execute(params);
			}
		}

	}
	
	public void showToast(String msj) {
		Toast.makeText(getApplicationContext(), msj, Toast.LENGTH_SHORT).show();
	}
	
	

	private void prepareForLogin() {
	}
	
	public void openRegister(View view){
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}
	public void createDialog(String title, SpannableString msg, String btn, Boolean sorerr){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(btn, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	               // User clicked OK button
	           }
		});
		// A null sorerr, as passed by forgotPassword, selects the system info icon instead of
		// success or error.
		if(sorerr!=null){
			builder.setIcon(sorerr?R.drawable.success: R.drawable.error);
		}else{
			builder.setIcon(android.R.drawable.ic_dialog_info);
		}
		final AlertDialog dialog = builder.create();
		
		// The message TextView is reached only once the dialog is shown; without a movement
		// method, linkified spans in msg would not respond to taps.
		dialog.setOnShowListener( new DialogInterface.OnShowListener() 
		{
		    @Override
		    public void onShow(DialogInterface arg0) 
		    {
		        ( (TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		    }
		});
		dialog.show();
	}
	
	public void forgotPassword(View view){
		this.createDialog("Promocom", this.msgForgotPwd, "Aceptar",null);
	}
	
	public void goToDefNIP(){
		Intent intent = new Intent(getApplicationContext(), DefineNIPActivity.class);
		// Starts DefineNIPActivity in a new task and clears any activities above it, the same
		// flags DefineNIPActivity uses for ChoiceActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
