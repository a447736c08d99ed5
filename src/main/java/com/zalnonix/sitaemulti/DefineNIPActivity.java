/*
 * Sets up the user's four-character NIP, which is entered twice and checked before anything is
 * saved. setNip validates both fields and stores the value under the "nip" preference through
 * Util. It then opens ChoiceActivity and finishes, so this screen is left behind. Any failed check
 * shows an error dialog from createDialog instead. The Back key also just finishes the activity.
 */
package com.zalnonix.sitaemulti;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Settings;
import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemultichoice.ChoiceActivity;
import com.zalnonix.sitaemultichoice.R;

public class DefineNIPActivity extends Activity {

	/**
	 * Shared by showAToast calls so a later message reuses the same toast; it stays null until the
	 * first call.
	 */
	Toast toast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_define_nip);
		// Hide the Up button in the action bar.
		setupActionBar();
		
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Reports the app install to the Facebook SDK in the background on every resume.
		Settings.publishInstallAsync(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
	}
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Passing false hides the Up arrow; below Honeycomb there is no action bar, so the
			// call is skipped.
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.define_ni, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true when the home item is handled here; any other item takes the superclass
		// result.
		boolean flag = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	public void setNip(View v){
		EditText nip = (EditText) findViewById(R.id.edit_nip);
		EditText nipConfirm = (EditText) findViewById(R.id.edit_nip_confirm);
		
		// Each field must be exactly four characters, so "123" with "1234" fails here and shows
		// the fill-both message even though both are filled.
		if(nip.getText().toString().length()==4 && nipConfirm.getText().toString().length()==4){
			// Equal lengths but different text, such as "1234" and "1243", leads to the mismatch
			// dialog.
			if(nip.getText().toString().equals(nipConfirm.getText().toString())){
				//Guardar NIP
				Util util = new Util(getApplicationContext());
				// MainActivity reads this same key and treats an empty value or "N/A" as no NIP.
				util.addPreference("nip", nip.getText().toString());
				goToRecargas();
				// Finishing removes the NIP form, so Back from ChoiceActivity does not return
				// here.
				finish();
			}else{
				createDialog("Promocom", "El NIP no coincide con su confirmación", "Aceptar", false);
			}
		}else{
			createDialog("Promocom", "Debe de llenar los dos campos", "Aceptar", false);
		}
		
	}
	public void goToRecargas(){
		Intent intent = new Intent(getApplicationContext(), ChoiceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	public void showAToast(String text){
	    try{
	        // While toast is null this throws, and the catch builds a new toast; otherwise the
	        // shown toast just gets the new text.
	        toast.getView().isShown();
	        toast.setText(text);
	    }catch (Exception e) {
	        toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
	    }
		toast.show();
	}
	
	public void createDialog(String title, String msg, String btn,Boolean sorerr){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(btn, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	               // User clicked OK button
	           }
		});
		// Callers in this class always pass false, so these dialogs carry the error icon.
		builder.setIcon(sorerr?R.drawable.success: R.drawable.error);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// The activity finishes and false is returned, so the key is not reported as consumed.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
