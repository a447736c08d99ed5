/*
 * Collects name, user, password, email and phone, then sends them to a Registrar task. The button
 * is disabled and a progress dialog is shown while the task runs. Two dialog methods report an
 * outcome: a plain one, and one whose button leads to login with the new account.
 */
package com.zalnonix.sitaemulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalnonix.sitaemulti.webservice.Registrar;
import com.zalnonix.sitaemultichoice.R;

public class RegisterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
	}

	public void register(View v){
		// Registrar re-enables the button when the answer arrives.
		v.setEnabled(false);
		ProgressDialog pd = ProgressDialog.show(this, "Promocom", "Creando cuenta...");
		// The argument order is name, user, password, email, phone.
		new Registrar(getApplicationContext(), this, pd).execute(text(R.id.edit_reg_name), text(R.id.edit_reg_user),
				text(R.id.edit_reg_password), text(R.id.edit_reg_email), text(R.id.edit_reg_phone));
	}

	/**
	 * Returns the field's text as a string; an empty field gives an empty string.
	 */
	private String text(int id){
		return ((EditText) findViewById(id)).getText().toString();
	}

	public void createDialog(String title, String message, String button, Boolean sorerr){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(button, null);
		// Unlike the other screens' createDialog, sorerr must not be null here, because unboxing a
		// null Boolean throws.
		builder.setIcon(sorerr ? R.drawable.success : R.drawable.error);
		builder.create().show();
	}

	/**
	 * Like createDialog, except that its button opens MainActivity with the new credentials, which
	 * logs in with them.
	 */
	public void createDialogLoginAfterRegistration(String title, String message, String button, Boolean sorerr,
			final RegisterActivity act, final String user, final String password){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(title);
		builder.setMessage(message);
		// Not cancelable, so the button is the only way out, and it always leads to login.
		builder.setCancelable(false);
		builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(act, MainActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the top and drops the
				// screens above it, instead of stacking a second login screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("username", user);
				intent.putExtra("password", password);
				act.startActivity(intent);
				// finish closes registration, so Back does not return to it.
				act.finish();
			}
		});
		builder.setIcon(sorerr ? R.drawable.success : R.drawable.error);
		builder.create().show();
	}
}
