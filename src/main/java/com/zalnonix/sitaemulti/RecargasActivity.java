/*
 * Builds the top-up screen for one carrier mode. The company spinner drives the amount spinner,
 * and a top-up runs as a Recarga task only after the NIP typed in a dialog matches the stored one.
 * The balance flows from a Saldo task into the public saldo field, and afterSaldosLoaded hands it
 * on to the Ventas screen held in the static ventasReference. loadingSaldos, set through
 * setLoadingSaldos, keeps loadSaldos from starting a second request while one is marked as
 * running. Menu items open the other screens or start AddFeatureRequester and ChangePassword
 * tasks, each given a ProgressDialog.
 */
package com.zalnonix.sitaemulti;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemulti.webservice.AddFeatureRequester;
import com.zalnonix.sitaemulti.webservice.ChangePassword;
import com.zalnonix.sitaemulti.webservice.Recarga;
import com.zalnonix.sitaemulti.webservice.Saldo;
import com.zalnonix.sitaemultichoice.R;

/**
 * Top-up screen of one service ("multi" or "telcel", the "carrier" extra): balance, top-up, and
 * from its menu the day's sales, promotions, deposit notification, NIP and password changes and
 * the request for the Telcel service.
 */
public class RecargasActivity extends Activity implements AdapterView.OnItemSelectedListener {

	/** The open Ventas screen, which gets the balance when it loads. */
	public static Ventas ventasReference;
	/** Balance as a plain number, set by Saldo. */
	public String saldo = "0.00";
	/**
	 * Cleared by loadSaldos each time a balance request starts.
	 */
	public boolean isSaldosLoaded;
	/**
	 * Replaced on each call to showDialogChangePwd, so it always refers to the latest password
	 * dialog.
	 */
	public AlertDialog dialogChangePwd;
	/**
	 * volatile because setLoadingSaldos may write it off the main thread while loadSaldos reads it
	 * on the main thread.
	 */
	private volatile boolean loadingSaldos;
	/**
	 * Must be set through setMultiSaldosLoaded before afterSaldosLoaded passes the balance on to
	 * Ventas.
	 */
	private boolean multiSaldosLoaded;
	/**
	 * True only when the "carrier" extra is exactly "telcel"; any other value, or a missing extra,
	 * gives the multi-carrier screen.
	 */
	private boolean isTelcel;
	private Util util;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recargas);
		util = new Util(getApplicationContext());
		// Calling equals on the literal means a missing extra (null) does not throw; it just
		// selects multi-carrier mode.
		isTelcel = "telcel".equals(getIntent().getStringExtra("carrier"));
		setTitle(isTelcel ? "Recargas Telcel" : "Recargas Multimarca");

		Spinner companias = (Spinner) findViewById(R.id.select_compania);
		// Telcel mode offers a single company, while multi mode offers four; the amount list
		// follows whichever company is selected.
		companias.setAdapter(adapter(isTelcel ? new String[]{"Telcel"}
				: new String[]{"Movistar", "Iusacell/Unefon", "Nextel", "Virgin"}));
		companias.setOnItemSelectedListener(this);
		loadSaldos();
	}

	/**
	 * Wraps the items in the platform's simple spinner layouts. The company and amount spinners
	 * both use it.
	 */
	private ArrayAdapter<String> adapter(String[] items){
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Amounts depend on the company, so each company selection swaps in a new adapter built from
	 * Util's amounts for that company.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		((Spinner) findViewById(R.id.select_monto)).setAdapter(
				adapter(Util.getMontosByCompania(parent.getItemAtPosition(pos).toString())));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Uses the stored user and password. While loadingSaldos is set, the call does nothing, so
	 * repeated menu taps do not stack Saldo tasks.
	 */
	public void loadSaldos(){
		if(!loadingSaldos){
			isSaldosLoaded = false;
			new Saldo(getApplicationContext(), this).execute(util.getPreference("user"), util.getPreference("password"), "true");
		}
	}

	/** Called from Saldo's background thread as well: no view work here. */
	public void setLoadingSaldos(boolean loading){
		loadingSaldos = loading;
	}

	public void setMultiSaldosLoaded(boolean loaded){
		multiSaldosLoaded = loaded;
	}

	/**
	 * Does nothing when no Ventas screen is registered or the multi balances are not yet marked
	 * loaded; otherwise it sends the formatted balance.
	 */
	public void afterSaldosLoaded(){
		if(ventasReference != null && multiSaldosLoaded){
			ventasReference.setSaldo(util.formateaSaldo(saldo));
		}
	}

	/** Asks for the stored NIP, then runs the top-up. */
	public void recargar(View v){
		// Company, amount and phone are read before the dialog opens. The values sent are
		// therefore the ones shown in its message.
		final String compania = ((Spinner) findViewById(R.id.select_compania)).getSelectedItem().toString();
		final String monto = ((Spinner) findViewById(R.id.select_monto)).getSelectedItem().toString();
		final String celular = ((EditText) findViewById(R.id.edit_celular)).getText().toString();
		final EditText nip = new EditText(this);
		// Numeric password input masks the NIP as it is typed.
		nip.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle("Promocom")
				.setMessage("Recarga de $" + monto + " a " + celular + " (" + compania + "). Escriba su NIP:")
				.setView(nip)
				.setPositiveButton("Recargar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The NIP is compared only with the locally stored preference. On a
						// mismatch an error dialog is shown and no request is made.
						if(nip.getText().toString().equals(util.getPreference("nip"))){
							ProgressDialog pd = ProgressDialog.show(RecargasActivity.this, "Promocom", "Realizando recarga...");
							// Recarga receives company, phone and amount in that order.
							new Recarga(getApplicationContext(), RecargasActivity.this, pd).execute(compania, celular, monto);
						}else{
							createDialog("Promocom", "El NIP no es correcto", "Aceptar", false);
						}
					}
				})
				.setNegativeButton("Cancelar", null).show();
	}

	/**
	 * Clears only the phone number; the spinners keep their selections for the next top-up.
	 */
	public void cleanFields(){
		((EditText) findViewById(R.id.edit_celular)).setText("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recargas, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_update_saldos:
			loadSaldos();
			break;
		case R.id.action_ventas:
			// Ventas gets the raw balance string and the mode as extras. The formatted balance can
			// reach it later through afterSaldosLoaded.
			Intent ventas = new Intent(this, Ventas.class);
			ventas.putExtra("saldo", saldo);
			ventas.putExtra("isTelcel", isTelcel);
			startActivity(ventas);
			break;
		case R.id.action_promos:
			startActivity(new Intent(this, PromosActivity.class));
			break;
		case R.id.action_notificacion:
			startActivity(new Intent(this, NotificationActivity.class));
			break;
		case R.id.action_change_nip:
			startActivity(new Intent(this, ResetNIP.class));
			break;
		case R.id.action_change_pwd:
			showDialogChangePwd();
			break;
		case R.id.action_request_telcel:
			// The progress dialog is shown before the task starts and is passed to it along with
			// this activity.
			ProgressDialog pd = ProgressDialog.show(this, "Promocom", "Enviando solicitud...");
			new AddFeatureRequester(getApplicationContext(), this, pd).execute();
			break;
		default:
			// Items not handled here go to the platform.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/** Its button stays on the dialog: ChangePassword dismisses it once the change is made. */
	private void showDialogChangePwd(){
		final View view = getLayoutInflater().inflate(R.layout.dialog_change_pwd, null);
		// The positive button gets a null listener here and a real click handler in onShow. A
		// listener set through the builder would close the dialog on every tap.
		dialogChangePwd = new AlertDialog.Builder(this).setTitle("Cambiar contraseña").setView(view)
				.setPositiveButton("Cambiar", null).setNegativeButton("Cancelar", null).create();
		dialogChangePwd.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				// getButton only returns the button once the dialog is shown, which is why this
				// runs inside the OnShowListener.
				dialogChangePwd.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ProgressDialog pd = ProgressDialog.show(RecargasActivity.this, "Promocom", "Cambiando contraseña...");
						// Both fields are read at click time, so each tap sends what is typed then
						// and starts a new ChangePassword task.
						new ChangePassword(RecargasActivity.this, pd).execute(util.getPreference("user"),
								((EditText) view.findViewById(R.id.edit_current_pwd)).getText().toString(),
								((EditText) view.findViewById(R.id.edit_new_pwd)).getText().toString());
					}
				});
			}
		});
		dialogChangePwd.show();
	}

	/**
	 * A sorerr of null gives the platform info icon; true or false pick the success or error icon.
	 */
	public void createDialog(String title, String message, String button, Boolean sorerr){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(button, null);
		if(sorerr!=null){
			builder.setIcon(sorerr ? R.drawable.success : R.drawable.error);
		}else{
			builder.setIcon(android.R.drawable.ic_dialog_info);
		}
		builder.create().show();
	}

	/**
	 * Lets tasks that hold this activity show a long toast through the application context.
	 */
	public void showAToastLong(String text){
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
}
