/*
 * Lets the user change a four-character NIP. setNip checks that the new NIP matches its
 * confirmation and has length 4, then shows a progress dialog and hands it to the ResetNip task
 * with the password and NIP. createDialog shows a message, and createDialogAndFinish also closes
 * the screen when its button is pressed, using thisActivity stored in onCreate to reach the
 * activity from the listener. onResume reports the app install through the Facebook SDK each time
 * the screen returns.
 */
package com.zalnonix.sitaemulti;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.facebook.Settings;
import com.zalnonix.sitaemulti.webservice.ResetNip;
import com.zalnonix.sitaemultichoice.R;

public class ResetNIP extends Activity {
	/**
	 * Progress dialog created in setNip and passed to ResetNip along with the activity.
	 */
	ProgressDialog pd;
	ResetNIP thisActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_nip);
		setupActionBar();

		thisActivity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on the first start.
		Settings.publishInstallAsync(this.getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The Up arrow is hidden here, though onOptionsItemSelected still handles the home id.
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reset_ni, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnBool = false;
		switch (item.getItemId()) {
		    // Respond to the action bar's Up/Home button
		    case android.R.id.home:
		    	NavUtils.navigateUpFromSameTask(this);
			    returnBool = true;
			    break;
	
		    default:
			    returnBool = super.onOptionsItemSelected(item);
			    break;
		}
		return returnBool;
	}
	
	public void setNip(View v){
		String password = ((EditText) findViewById(R.id.edit_resetnip_password)).getText().toString();
		String nip = ((EditText) findViewById(R.id.edit_resetnip_newnip)).getText().toString();
		String nipConfirm = ((EditText) findViewById(R.id.edit_resetnip_newnip_confirm)).getText().toString();
		// The mismatch is checked first, so a mismatched pair shows that message even when the
		// length is also wrong.
		if(!nip.equals(nipConfirm)){
			createDialog("Promocom", "El NIP no coincide con su confirmación", "Aceptar", false);
			return;
		}
		// Only the length is checked: any four characters pass.
		if(nip.length() != 4){
			createDialog("Promocom", "El NIP debe de ser de 4 dígitos", "Aceptar", false);
			return;
		}
		
		pd = ProgressDialog.show(this, "Promocom", "Cambiando NIP...");
		new ResetNip(this, pd).execute(password, nip);
	}
	
    public void createDialog(String title, String message, String button, Boolean sorerr){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(button,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setIcon(sorerr ? R.drawable.success : R.drawable.error);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Same as createDialog except that pressing the button finishes the activity.
     */
    public void createDialogAndFinish(String title, String message, String button, Boolean sorerr){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(button,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	thisActivity.finish();
            }
        });
        builder.setIcon(sorerr ? R.drawable.success : R.drawable.error);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    

}
