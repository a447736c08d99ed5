/*
 * Both buttons open RecargasActivity and differ only in the "carrier" extra, "multi" or "telcel".
 * That screen compares the extra to pick its mode and title.
 */
package com.zalnonix.sitaemultichoice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalnonix.sitaemulti.RecargasActivity;

/**
 * Where login and the NIP lead: the retailer picks the multi-carrier service or Telcel.
 */
public class ChoiceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice);
	}

	public void chooseMulti(View v){
		goToRecargas("multi");
	}

	public void chooseTelcel(View v){
		goToRecargas("telcel");
	}

	/**
	 * The value must match what RecargasActivity compares against; anything other than "telcel"
	 * gives the multi-carrier screen.
	 */
	private void goToRecargas(String carrier){
		Intent intent = new Intent(this, RecargasActivity.class);
		intent.putExtra("carrier", carrier);
		startActivity(intent);
	}
}
