/*
 * Shows the promotions screen. onCreate sets the layout and starts a LoadXmlPromociones task that
 * holds this activity. createDialog builds a one-button alert whose icon is chosen by sorerr.
 */
package com.zalnonix.sitaemulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.zalnonix.sitaemulti.webservice.LoadXmlPromociones;
import com.zalnonix.sitaemultichoice.R;

public class PromosActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promos);
		new LoadXmlPromociones(this).execute();
	}

	public void createDialog(String title, String message, String button, Boolean sorerr){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(button, null);
		// A sorerr of true picks the success icon and false picks the error icon; null falls back
		// to the platform's info icon.
		if(sorerr!=null){
			builder.setIcon(sorerr ? R.drawable.success : R.drawable.error);
		}else{
			builder.setIcon(android.R.drawable.ic_dialog_info);
		}
		builder.create().show();
	}
}
