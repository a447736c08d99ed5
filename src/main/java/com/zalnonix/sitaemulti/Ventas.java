/*
 * Shows one day's sales for either the multi or the telcel carrier, and lets the user pick another
 * day or email a report for the day shown. onCreate reads the date, the carrier flag and the
 * balance from the launching Intent, then getVentas starts a webservice task with the stored user
 * and password. setSaldos and setSaldo write the spent and remaining amounts into the balance
 * line. Picking a date relaunches this activity with the new date and finishes the current one,
 * carrying balance and carrier through static fields. The report dialog stays open until
 * MailSender, an AsyncTask doing an HTTP GET, gets a reply that starts with "1".
 */
package com.zalnonix.sitaemulti;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Settings;
import com.zalnonix.sitaemulti.configuration.Parametros;
import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemultichoice.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Ventas extends FragmentActivity {

	/**
	 * Static so the static DatePickerFragment can read it when building the relaunch Intent; each
	 * onCreate overwrites it from the "saldo" extra.
	 */
	static private double saldoActual;
	private AlertDialog dialogReporte;
	private ProgressDialog progressDialog;
	com.zalnonix.sitaemulti.webservice.Ventas ventasController;
	public String saldo,restante;
	/**
	 * When true, setSaldos still stores both amounts but leaves the balance line untouched.
	 */
	public boolean checkSaldoMulti;
	TextView saldosV;
	String fecha; 
	/**
	 * Static for the same reason as saldoActual; it picks "telcel" or "multi" for the query, the
	 * relaunch Intent and the carrier extra on up navigation.
	 */
	private static Boolean isTelcelVentas = false;
	/**
	 * The date last passed to getVentas, which sendMail uses as the report date.
	 */
	private String lastQueryDate;
	
    /**
     * Assigned in onPrepareOptionsMenu and read by MailSender for the stored user and password, so
     * the options menu must be prepared before a report is sent.
     */
    Util util = null;
    /*
     * Toast para ser utilizado en diferentes partes del activity
     * ----------------------------------------------------------
     */
    Toast toast;
    /*
     * ----------------------------------------------------------
     */
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ventas);
		
		setupActionBar();
		Intent myIntent = getIntent();
		fecha = myIntent.getStringExtra("fecha");
		
		isTelcelVentas = myIntent.getBooleanExtra("isTelcel", false);
		// The caller must supply "saldo" as a numeric string; parseDouble throws on null or
		// non-numeric text.
		saldoActual = Double.parseDouble(myIntent.getStringExtra("saldo"));
		
		RecargasActivity.ventasReference = this;
		
		// Without a "fecha" extra, today's date is used, and the title and the query get the same
		// string.
		if(fecha!=null){
			setTitle("Día: "+ fecha);
			this.getVentas(fecha); 
		}else{
			String date = this.getCurrentDate();
			setTitle("Día: "+ date);
			this.getVentas(date);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the install through the Facebook SDK on every resume, not just the first launch.
		Settings.publishInstallAsync(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// getActionBar exists only from Honeycomb on; older devices get no up arrow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		util = new Util(getApplicationContext());
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ventas, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean worked = true;
	    switch (item.getItemId()) {
	    	case R.id.action_filter:
	    		showTimePickerDialog();
	    		break;
	    	case R.id.action_update_ventas:
	    		// Refresh keeps a picked date; otherwise today is recomputed, so a refresh after
	    		// midnight moves to the new day.
	    		if(fecha!=null){ 
	    			getVentas(fecha);
				}else{
					getVentas(getCurrentDate());
				}
	    		break;
	    	case R.id.action_reportes:
	    		getReporte();
	    		break;
	    	case android.R.id.home:
                Intent intent = new Intent(this, RecargasActivity.class);
                // CLEAR_TOP returns to an existing RecargasActivity and removes the activities
                // above it; the "carrier" extra tells it which mode to show.
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("carrier", isTelcelVentas ? "telcel" : "multi");
                startActivity(intent);
                finish();
	    		break;
	    	default:
	    		worked = false;
	    		break;
	    }
	    // Items not handled here fall through to the superclass.
	    return (worked)?worked:super.onOptionsItemSelected(item);
	}
	
	/**
	 * A null sorerr gives the system info icon, true the success icon and false the error icon;
	 * the empty button listener leaves closing to the dialog's default behavior.
	 */
	public void createDialog(String title, String mensaje,String button,Boolean sorerr) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(title);
	    builder.setMessage(mensaje);
	    builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        }
	    });
	    if(sorerr!=null){
	    	builder.setIcon(sorerr ? R.drawable.success : R.drawable.error);
	    }else{
	    	builder.setIcon(android.R.drawable.ic_dialog_info);
	    }
	    
	    AlertDialog dialog = builder.create();
	    dialog.show();	   
	}
	/*
	 * 
	 * Methods
	 */
	public void getVentas(String fecha) {
		// Recorded before the query starts so a report sent later names this same date.
		lastQueryDate = fecha;
		Util util = new Util(getApplicationContext());
		// Obtenemos las preferencias para usuario y contraseña
		
		String user = util.getPreference("user");
		String password = util.getPreference("password");
		
		// A new task is built on every call because an AsyncTask instance can run only once;
		// onKeyDown cancels whichever one is current.
		ventasController = new com.zalnonix.sitaemulti.webservice.Ventas(getApplicationContext(), this, progressDialog,new Util().formateaSaldo(String.valueOf(saldoActual)));
		// Parameters go in the order user, password, date, carrier, with "multi" unless the telcel
		// flag is set.
		ventasController.execute(user, password, fecha,((!isTelcelVentas)?"multi":"telcel"));
	}
	
	
	public void showTimePickerDialog() {
	    DialogFragment newFragment = new DatePickerFragment();
	    newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * Builds dd/MM/yyyy with zero padding; Calendar.MONTH counts from 0, hence the +1, so day 5
	 * with month index 2 becomes "05/03/" followed by the year.
	 */
	private String getCurrentDate(){
		final Calendar calendario = Calendar.getInstance();
		
		int año = calendario.get(Calendar.YEAR);
		int mes = calendario.get(Calendar.MONTH)+1;
		int dias = calendario.get(Calendar.DAY_OF_MONTH);
		
		return  ((dias < 10)? "0"+dias:dias)
				+"/"+((mes < 10)? "0"+mes:mes)+
				"/"+año;
	}
	
	public static class DatePickerFragment extends DialogFragment
	implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * DatePickerDialog reports a zero-based month, so it gets the same +1 and padding as
		 * getCurrentDate before the date is sent to a fresh Ventas.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {
			month = month + 1;
			String fecha =  
					((day < 10)? "0"+day:day)
					+"/"+((month < 10)? "0"+month:month)+
					"/"+year;
			
			Intent myIntent = new Intent(getActivity(), Ventas.class);
			myIntent.putExtra("fecha",fecha);
			// Sent as the String form of the double, which onCreate parses back.
			myIntent.putExtra("saldo", String.valueOf(saldoActual));

			myIntent.putExtra("isTelcel", Ventas.isTelcelVentas);
			startActivity(myIntent);
			
			// Cerramos la actividad actual
			getActivity().finish(); 
			
		}
	}

	/**
	 * A restante of "-1" means the remaining balance is not known yet, so "cargando..." is shown
	 * in its place; restante must not be null or equals throws.
	 */
	public void setSaldos(String restante,String saldo){
		this.restante = restante;
		this.saldo = saldo; 
		if(!checkSaldoMulti){
			saldosV  = (TextView) findViewById(R.id.view_saldos);
			if (this.restante.equals("-1")) {
				saldosV.setText("Saldo Gastado: "+saldo+" | Saldo Restante: cargando...");
			}else {
				saldosV.setText("Saldo Gastado: "+saldo+" | Saldo Restante: "+restante);
			}
		}
	}
	
	/**
	 * Changes only the remaining amount and reuses the spent amount stored by setSaldos; before
	 * setSaldos has run that field is null and the text shows "null".
	 */
	public void setSaldo(String sld){
		TextView saldosView  = (TextView) findViewById(R.id.view_saldos);
		saldosView.setText("Saldo Gastado: "+saldo+" | Saldo Restante: "+sld);
	}
	
	public void getReporte(){
		/*
		 * Mostramos el dialog para el reporte
		 */
		createDialogReporteEmail();
	}
	
	public void sendMail(){
		// obtenermos el mail
		EditText correo = (EditText) dialogReporte.findViewById(R.id.edit_mail_report);
		
		Util util = new Util(getApplicationContext());
		// The report body is whatever text the view_xml view currently holds.
		TextView xmlViews = (TextView)findViewById(R.id.view_xml);
		String xml = xmlViews.getText().toString();
		
		new MailSender(this).execute(correo.getText().toString(), util.formatDataToReadable(lastQueryDate) , xml);
	}
	
	public void createDialogReporteEmail(){
		// Get the layout inflater
	    LayoutInflater inflater = getLayoutInflater();

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Enviar reporte al correo");
	    
	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    builder.setView(inflater.inflate(R.layout.dialog_send_report,  null))
	    .setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	/*
	        	 * Replaced in onShow so the dialog stays open
	        	 */
	        }
	    })
	    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
	    
	    builder.setIcon(R.drawable.reporte);
	    
	    AlertDialog dialog = builder.create();
	    
	    // Kept in a field so sendMail can read the email box and onPostExecute can close the
	    // dialog after a successful send.
	    dialogReporte = dialog;
	    
	    /*
	     * To prevent from closing the dialog we defined in the positiveButton a listener 
	     * who is our params for the dialog creation. But its not Overriding the method.
	     * So we can use a instance of dialog and this Listener, and just after this dialog 
	     * is shown we can get button reference and set again the listener with a new method,
	     * to avoid closing dialog
	     */
	    dialogReporte.setOnShowListener(new DialogInterface.OnShowListener() {

	            @Override
	            public void onShow(DialogInterface dialog) {

	                // Because the click listener is replaced here, a failed or rejected send
	                // leaves the dialog open for another try; it closes only on a reply starting
	                // with "1".
	                Button okButton = dialogReporte.getButton(AlertDialog.BUTTON_POSITIVE);
	                okButton.setOnClickListener(new View.OnClickListener() {

	                        @Override
	                        public void onClick(View v) {
	                        		sendMail();
	                        }
	                });
	            }
	    });
	    dialog.show();
	}
	
	/**
	 * Reuses one toast so repeated calls replace the text instead of queueing toasts; on the first
	 * call toast is null, the NullPointerException is caught and a new toast is made.
	 */
	public void showAToast(String st){
    	try {
			
    		toast.getView().isShown();
	        toast.setText(st);
		} catch (Exception e) {
			toast = Toast.makeText(getApplicationContext(), st,Toast.LENGTH_SHORT);
		}
		toast.show();
    }
	
	// Codifica un valor para la query string; null se envía como "null"
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return (value == null) ? "null" : URLEncoder.encode(value, "UTF-8");
	}
	
	class MailSender extends AsyncTask<String, Integer, String>{
		
		/**
		 * Created in onPreExecute on the UI thread and dismissed in onPostExecute, which runs
		 * whether or not the request failed.
		 */
		ProgressDialog pd = null;
		Ventas act;
		
		public MailSender(Ventas v) {
			super();
			this.act = v;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(act);  
           pd.setTitle("Enviando");  
           pd.setMessage("Enviando reporte. Por favor espere...");  
           // Not cancelable, so the user has to wait for the reply or for the timeouts.
           pd.setCancelable(false);  
           pd.show();
			
		}

		@Override
		protected String doInBackground(String... params) {
			
			String mail = params[0];
			String fecha = params[1];
			
			String res = "";
			try {
				// Each value is URL-encoded before being appended, and the base URL passes through
				// Parametros.host; the credentials come from the util field.
				String baseUrl = Parametros.host("http://203.0.113.10:8080/SivetaServices/ventasreport?email="+encodeParam(mail)+"&fecha="+encodeParam(fecha)+"&usuario="+encodeParam(util.getPreference("user")));
				String finalUrl = baseUrl + "&clave=" + encodeParam(util.getPreference("password"));
				
				// Only baseUrl is logged, and it is built before the clave parameter is appended.
				Log.i("Reporte email: ", baseUrl);
				
				HttpGet getRequest = new HttpGet(finalUrl);

				// Get timeout parameters
				HttpParams httpParams = Util.getTimeoutParameters(10000, 10000);

				HttpClient httpClient = new DefaultHttpClient(httpParams);

				HttpResponse response = httpClient.execute(getRequest);

				// Server response
				res = EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
				e.printStackTrace();
				res = "error";
			}
			
			
			return res;
		}
		
		@Override
		protected void onPostExecute(String result) {
		    super.onPostExecute(result);
		    pd.dismiss();
		    
		    // The reply's first character is a status and the rest is the message: "1Enviado"
		    // shows "Enviado" as a success and closes the report dialog, "0..." shows the server's
		    // message as an error, and any other or empty reply shows the generic notice.
		    if(!result.equals("error") && result.length()!=0){
				String msgSuccess = result.substring(0, 1);
				String respuesta = result.substring(1,result.length());
				if (msgSuccess.equals("1")) {
					// creamos el dialog
					act.createDialog("Promocom", respuesta,"Aceptar",true);
					act.dialogReporte.dismiss();
				}else if (msgSuccess.equals("0")) {
					act.createDialog("Promocom", respuesta,"Aceptar",false);
				}else{
					act.createDialog("Promocom", "Servicio no diponible por el momento","Aceptar",false);
				}
			}else{
				act.createDialog("Promocom", "Servicio no diponible por el momento","Aceptar",false);
			}
		}
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
      if (keyCode == KeyEvent.KEYCODE_BACK) {	
    	  // Cancels the running sales query before finishing, so its results are not delivered to
    	  // a finished activity; getVentas in onCreate has already set ventasController.
    	  ventasController.cancel(true);
    	 //Stop the activity
    	  finish();  
      }
      return super.onKeyDown(keyCode, event);
   }
	
}
