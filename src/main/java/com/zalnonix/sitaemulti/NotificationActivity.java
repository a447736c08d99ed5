/*
 * Collects a deposit notification form and sends it to a background web-service task, with an
 * optional voucher photo. onCreate wires the widgets: the bank, deposit-origin and row-count
 * spinners all report to onItemSelected. That method refills the account list, locks or unlocks
 * the branch field, or shows the chosen number of breakdown rows. Leaving the key field runs
 * NotificationService and caches that field in key, which notificar later checks. notificar reads
 * every field, builds the breakdown string through getCadena (which also sums total_desglose),
 * validates in a fixed order and then starts PreAutorizacionService with the photo path set by
 * onActivityResult.
 */
package com.zalnonix.sitaemulti;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemulti.webservice.NotificationService;
import com.zalnonix.sitaemulti.webservice.PreAutorizacionService;
import com.zalnonix.sitaemultichoice.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NotificationActivity extends Activity implements AdapterView.OnItemSelectedListener {
	private EditText dateEdit;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog to build the date picker.
	 */
	public static final int DATE_DIALOG_ID = 1;
	/**
	 * Holds the chosen date; it seeds the date picker and is formatted into dateEdit by
	 * updateLabel.
	 */
	private Calendar myCalendar = Calendar.getInstance();
	private Util util = new Util();
	/**
	 * Request code for the camera intent; onActivityResult only acts on results carrying this
	 * code.
	 */
	private static final int CAMERA_REQUEST = 1888; 
    private ImageView imageView;
    private Uri mImageCaptureUri;
    /**
     * Path of the voucher image to upload; empty means no image, which both the photo tap handler
     * and notificar test by its length.
     */
    private String selectedImagePath = "";
    /**
     * Set only by notificate, so it stays null until the key field has lost focus once; notificar
     * treats null as an invalid key.
     */
    private EditText key;
    public String cellNumber;

    /**
     * The four arrays are parallel: index i of each names the label, amount label, item spinner
     * and amount field of breakdown row i, six rows in all.
     */
    int[] ids_lbl_desgloses = {R.id.lbl_notif_desglose1, R.id.lbl_notif_desglose2, R.id.lbl_notif_desglose3, R.id.lbl_notif_desglose4, R.id.lbl_notif_desglose5, R.id.lbl_notif_desglose6};
    int[] ids_lbl_importes = {R.id.lbl_notif_importe1, R.id.lbl_notif_importe2, R.id.lbl_notif_importe3, R.id.lbl_notif_importe4, R.id.lbl_notif_importe5, R.id.lbl_notif_importe6};
    int[] ids_desgloses = {R.id.select_desglose1, R.id.select_desglose2, R.id.select_desglose3, R.id.select_desglose4, R.id.select_desglose5, R.id.select_desglose6};
    int[] ids_importes = {R.id.edit_notif_importe1, R.id.edit_notif_importe2, R.id.edit_notif_importe3, R.id.edit_notif_importe4, R.id.edit_notif_importe5, R.id.edit_notif_importe6};
    /**
     * Sum of the visible breakdown amounts, recomputed by each getCadena call and compared with
     * the entered total in notificar.
     */
    int total_desglose = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setupActionBar();
		
		((EditText) findViewById(R.id.edit_notif_key)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(! hasFocus)
					notificate();
			}
		});
		
		dateEdit = (EditText) findViewById(R.id.edit_notif_fecha);
		// Gaining focus opens the date picker, so the date is picked rather than typed.
		dateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					showDialog(DATE_DIALOG_ID);
			}
		});
		
		
		imageView = (ImageView) findViewById(R.id.imgVoucher);
        imageView.setOnClickListener(new View.OnClickListener() {
        	
			public void onClick(View v) {
				// With a photo already set, the user chooses to remove it or retake it; with none,
				// the camera opens directly.
				if(selectedImagePath.length() > 0){
					new AlertDialog.Builder(NotificationActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Zalnonix Servicios")
				      .setMessage("¿Desea tomar una nueva foto o quitar la existente?")
				      .setPositiveButton("Quitar foto", new DialogInterface.OnClickListener() {
				          
				          public void onClick(DialogInterface dialog, int which) {
				        		// Clearing the path is what makes notificar treat the form as
				        		// having no image.
				        		selectedImagePath = "";
				          		imageView.setImageResource(R.drawable.no_image);
				          }
				      })
				      .setNegativeButton("Tomar foto", new DialogInterface.OnClickListener() {
				            
				          public void onClick(DialogInterface dialog, int which) {
				        	  takePhoto();
				          }
				      }).show();
				}else
					takePhoto();
			}
		});
        
        // Bank, deposit and row-count spinners report to onItemSelected; the six item spinners
        // share one adapter and get no listener.
        fillBancos();
        fillDepositos();
        fillDesgloses();
        prepareNumberOfDesglosesSpinner();
 	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	private void setupActionBar() {
		// The action bar exists only from Honeycomb on, so older devices skip the Up arrow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notification, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnBool = false;
		switch (item.getItemId()) {
		    // Respond to the action bar's Up/Home button
		    case android.R.id.home:
		    	// Returns to the parent activity declared for this one.
		    	NavUtils.navigateUpFromSameTask(this);
			    returnBool = true;
			    break;
	
		    default:
			    returnBool = super.onOptionsItemSelected(item);
			    break;
		}
		return returnBool;
	}
	/**
	 * Stores the key field in key before reading it, and an empty key starts no request.
	 */
	public void notificate(){
		key = (EditText) findViewById(R.id.edit_notif_key);
		String keyValue = key.getText().toString();
		if(keyValue.length() > 0)
			new NotificationService(this).execute(keyValue);
	}
    /**
     * sorerr picks the icon: true shows the success image, false the error image; the button only
     * dismisses the dialog.
     */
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



	public void fillBancos(){
        Spinner select_banco = (Spinner) findViewById(R.id.select_banco);

        ArrayAdapter<CharSequence> adapter_bancos = ArrayAdapter.createFromResource(this,
                R.array.bancos_array, android.R.layout.simple_spinner_item);

        adapter_bancos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        select_banco.setAdapter(adapter_bancos);
        // Selection is routed to onItemSelected, where the bank name decides which accounts are
        // listed.
        select_banco.setOnItemSelectedListener(this);
    }

    public void fillDepositos(){
        Spinner select_deposito = (Spinner) findViewById(R.id.select_deposito);

        ArrayAdapter<CharSequence> adapter_depositos = ArrayAdapter.createFromResource(this,
                R.array.deposito_array, android.R.layout.simple_spinner_item);

        adapter_depositos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        select_deposito.setAdapter(adapter_depositos);
        select_deposito.setOnItemSelectedListener(this);
    }

    /**
     * One adapter serves all six spinners, so they offer the same items; their choice is only read
     * later in getCadena.
     */
    public void fillDesgloses(){
        ArrayAdapter<CharSequence> adapter_desgloses = ArrayAdapter.createFromResource(this,
                R.array.desglose_array, android.R.layout.simple_spinner_item);

        adapter_desgloses.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner select_desglose1 = (Spinner) findViewById(R.id.select_desglose1);
        Spinner select_desglose2 = (Spinner) findViewById(R.id.select_desglose2);
        Spinner select_desglose3 = (Spinner) findViewById(R.id.select_desglose3);
        Spinner select_desglose4 = (Spinner) findViewById(R.id.select_desglose4);
        Spinner select_desglose5 = (Spinner) findViewById(R.id.select_desglose5);
        Spinner select_desglose6 = (Spinner) findViewById(R.id.select_desglose6);

        select_desglose1.setAdapter(adapter_desgloses);
        select_desglose2.setAdapter(adapter_desgloses);
        select_desglose3.setAdapter(adapter_desgloses);
        select_desglose4.setAdapter(adapter_desgloses);
        select_desglose5.setAdapter(adapter_desgloses);
        select_desglose6.setAdapter(adapter_desgloses);
    }

    /**
     * onItemSelected parses each value of number_of_desgloses as an integer and shows that many
     * rows, so each must be a whole number from 0 to 6.
     */
    public void prepareNumberOfDesglosesSpinner(){
        Spinner spiner_number = (Spinner) findViewById(R.id.select_number_of_desgloses);


        ArrayAdapter<CharSequence> adapter_number_of_desgloses = ArrayAdapter.createFromResource(this,
                R.array.number_of_desgloses, android.R.layout.simple_spinner_item);

        adapter_number_of_desgloses.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spiner_number.setAdapter(adapter_number_of_desgloses);
        spiner_number.setOnItemSelectedListener(this);
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The spinner that fired is told apart by its view id.
		switch (parent.getId()) {
			case R.id.select_banco :
				String banco = parent.getItemAtPosition(pos).toString();
	            // The account spinner gets a fresh adapter on each bank change, so its earlier
	            // selection is dropped.
	            Spinner select_cuenta = (Spinner) findViewById(R.id.select_cuenta);
	            ArrayAdapter<String> adapter_cuentas = new ArrayAdapter<String>(parent.getContext(),
	                            android.R.layout.simple_spinner_item, Util.getCuentasByBanco(banco));

	            adapter_cuentas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            select_cuenta.setAdapter(adapter_cuentas);
				break;
			case R.id.select_deposito:
				String deposito = parent.getItemAtPosition(pos).toString();
				((EditText) findViewById(R.id.edit_notif_sucursal)).setText("");
				((EditText) findViewById(R.id.edit_notif_sucursal)).setFocusable(true);
				((EditText) findViewById(R.id.edit_notif_sucursal)).setEnabled(true);
				// Any deposit option whose text contains "PayPal" gets the fixed branch "0001" in
				// a locked field.
				if(deposito.contains("PayPal")){
					((EditText) findViewById(R.id.edit_notif_sucursal)).setText("0001");
					((EditText) findViewById(R.id.edit_notif_sucursal)).setFocusable(false);
					((EditText) findViewById(R.id.edit_notif_sucursal)).setEnabled(false);
				}
				break;
            case R.id.select_number_of_desgloses:
                Integer desgloses =  Integer.parseInt(parent.getItemAtPosition(pos).toString());
                // Every row is hidden first so that lowering the count hides the rows beyond it;
                // then rows 0 to n-1 are shown. Example: choosing "3" after "5" hides all six and
                // shows rows 0, 1 and 2.
                for(int x=0; x < ids_lbl_desgloses.length; x++){
                    ((TextView) findViewById(ids_lbl_desgloses[x])).setVisibility(View.GONE);
                    ((TextView) findViewById(ids_lbl_importes[x])).setVisibility(View.GONE);
                    ((Spinner) findViewById(ids_desgloses[x])).setVisibility(View.GONE);
                    ((EditText) findViewById(ids_importes[x])).setVisibility(View.GONE);
                }
                for (int i = 0; i <=  desgloses - 1; i++) {
                    ((TextView) findViewById(ids_lbl_desgloses[i])).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(ids_lbl_importes[i])).setVisibility(View.VISIBLE);
                    ((Spinner) findViewById(ids_desgloses[i])).setVisibility(View.VISIBLE);
                    ((EditText) findViewById(ids_importes[i])).setVisibility(View.VISIBLE);
                }
                break;
			default:
				break;
		}
	}

	/**
	 * Only DATE_DIALOG_ID yields a dialog and any other id returns null; managed dialogs are built
	 * once per id, so the picker starts at myCalendar as it was on first use.
	 */
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case DATE_DIALOG_ID:
	        return new DatePickerDialog(this, date, myCalendar.get(Calendar.YEAR), 
	                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
	    }
	    return null;
	}
	
	/**
	 * Copies the picked date into myCalendar and writes it to the field; monthOfYear is zero-based
	 * like Calendar.MONTH, so it is stored unchanged.
	 */
	DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, 
				int monthOfYear, int dayOfMonth) {
			myCalendar.set(Calendar.YEAR, year);
			myCalendar.set(Calendar.MONTH, monthOfYear);
			myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateLabel();
		}
	};

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	
	 @Override
	    protected void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
	        switch (requestCode) {
	             case CAMERA_REQUEST:

	                 // Any other result code leaves the previous path and preview in place.
	                 if (resultCode == Activity.RESULT_OK) {

	                      Uri selectedImageUri = imageReturnedIntent.getData();
	                      Bitmap photo = (Bitmap) imageReturnedIntent.getExtras().get("data"); 
	                      // The upload path comes from the returned URI, while the preview uses
	                      // the "data" bitmap extra. A camera that returns only that thumbnail
	                      // has it saved to a file, which is then uploaded.
	                      selectedImagePath = selectedImageUri != null ? getRealPathFromURI(selectedImageUri) : saveThumbnail(photo);

	          		      imageView.setImageBitmap(photo);
	                 }
	        }
	    }
	    
	    private void updateLabel() {
	    	// The same pattern notificar passes to Util.isValidDate.
	    	String myFormat = "yyyy-MM-dd";
		    SimpleDateFormat sdf = new SimpleDateFormat(myFormat, new Locale("es_ES"));

	        dateEdit.setText(sdf.format(myCalendar.getTime()));
	        
	    }

			
	/**
	 * Reads every input up front; getCadena runs here, before any check, because it also fills
	 * total_desglose for the last check. Checks run in the order key, email, name, total, branch,
	 * authorization, date, breakdown and sum, and the first failure shows an error dialog and
	 * stops.
	 */
	public void notificar(View v){
        String txtNom = ((EditText) findViewById(R.id.edit_notif_name)).getText().toString();
        String hidenTotal = ((EditText) findViewById(R.id.edit_notif_total)).getText().toString();
        String cmbOrigen = ((Spinner) findViewById(R.id.select_deposito)).getSelectedItem().toString();
        String cmbBanco = util.getIdBancoByName(((Spinner) findViewById(R.id.select_banco)).getSelectedItem().toString());
        String txtSucursal = ((EditText) findViewById(R.id.edit_notif_sucursal)).getText().toString();
        String cmbCuenta =  ((Spinner) findViewById(R.id.select_cuenta)).getSelectedItem().toString();
        String txtAutorizacion = ((EditText) findViewById(R.id.edit_notif_aut)).getText().toString();
        String txtFecha = ((EditText) findViewById(R.id.edit_notif_fecha)).getText().toString();
        String txtCadena = getCadena();
        String txtObserv = ((EditText) findViewById(R.id.edit_notif_obsev)).getText().toString();
        String txtEmail = ((EditText) findViewById(R.id.edit_notif_email)).getText().toString();
        if(key == null || key.getText().toString().length() < 1){
        	createDialog("Zalnonix Servicios", "La clave del usuario es inválida", "Aceptar", false);
        	return;
        }
        if(txtEmail.length() < 1 || !new Util().isValidEmail(txtEmail)){
        	createDialog("Zalnonix Servicios", "El Correo electrónico del usuario es inválido", "Aceptar", false);
        	return;
        }
        if(txtNom.length() < 1){
        	createDialog("Zalnonix Servicios", "El nombre del usuario es inválido", "Aceptar", false);
        	return;
        }
        if(!Util.isValidNumber(hidenTotal)){
        	createDialog("Zalnonix Servicios", "El importe total no es válido", "Aceptar", false);
        	return;
        }
        if(!Util.isValidNumber(txtSucursal)){
        	createDialog("Zalnonix Servicios", "El número de sucursal no es válido", "Aceptar", false);
        	return;
        }
        if(!Util.isValidNumber(txtAutorizacion)){
        	createDialog("Zalnonix Servicios", "El número de autorización no es válido", "Aceptar", false);
        	return;
        }
        if(!Util.isValidDate(txtFecha, "yyyy-MM-dd")){
        	createDialog("Zalnonix Servicios", "La fecha que introdujo no es válida", "Aceptar", false);
        	return;
        }
        if(txtCadena.equalsIgnoreCase("-1")){
            createDialog("Zalnonix Servicios", "Los importes del desglose no son válidos", "Aceptar", false);
            return;
        }
        // Example: a total of 150 passes only when the visible amounts add up to 150, such as 100
        // and 50.
        if(total_desglose != Integer.parseInt(hidenTotal)){
            createDialog("Zalnonix Servicios", "El total del depósito no coincide con el desglose que ha hecho", "Aceptar", false);
            return;
        }
        Log.i("Notification Activity", "Path pic: " + selectedImagePath);
		// Without a photo the user must confirm; "Regresar" closes the dialog and sends nothing.
		if(selectedImagePath.length() == 0)
			new AlertDialog.Builder(NotificationActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Zalnonix Servicios")
		      .setMessage("No se está enviando una imagen del voucher, ¿desea continuar?")
		      .setPositiveButton("Continuar sin imagen", new DialogInterface.OnClickListener() {
		          
		          public void onClick(DialogInterface dialog, int which) {
		        	  // Values go in this fixed order, with "0" always eighth and the image path
		        	  // last.
		        	  new PreAutorizacionService(NotificationActivity.this, new File(selectedImagePath)).execute(new String[] { cellNumber, txtNom, hidenTotal, cmbOrigen, cmbBanco, txtSucursal, cmbCuenta, "0", txtAutorizacion, txtFecha, txtCadena, txtObserv, txtEmail, selectedImagePath });
		          }
		      })
		      .setNegativeButton("Regresar", null).show();
		else
			new PreAutorizacionService(this, new File(selectedImagePath)).execute(new String[] { cellNumber, txtNom, hidenTotal, cmbOrigen, cmbBanco, txtSucursal, cmbCuenta, "0", txtAutorizacion, txtFecha, txtCadena, txtObserv, txtEmail, selectedImagePath });
	}
	
	/**
	 * Looks the URI up in MediaStore and returns the DATA column of the first row; managedQuery
	 * leaves the cursor to the activity to manage. Any exception during the lookup falls back to
	 * the URI's own path.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    try {
	        String[] proj = { MediaStore.Images.Media.DATA };
	        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	    } catch (Exception e) {
	        return contentUri.getPath();
	    }
	}
	
	/** Writes the camera's thumbnail as a JPEG in the cache folder; returns its path, or "" if it can't. */
	private String saveThumbnail(Bitmap photo) {
	    // The fixed name means each saved thumbnail overwrites the one before.
	    File file = new File(getCacheDir(), "voucher.jpg");
	    try {
	        FileOutputStream out = new FileOutputStream(file);
	        // JPEG at quality 90 out of 100.
	        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
	        out.close();
	        return file.getPath();
	    } catch (IOException e) {
	        return "";
	    }
	}
	
	/**
	 * For each row whose spinner and amount field are both visible, appends "item,user,amount,"
	 * with user read from the stored preference "user", and adds the amount to total_desglose.
	 * Example: items A and B with amounts 100 and 50 for user u give "A,u,100,B,u,50," and a total
	 * of 150. Any visible amount failing the number check returns "-1" at once; with no visible
	 * rows the result is "" and the total 0.
	 */
	public String getCadena(){
    Spinner spiner_desglose;
    EditText edit_importe;

		String res = "";
    // Reset here so repeated calls do not add onto the previous sum.
    total_desglose = 0;
    String user = new Util(getApplicationContext()).getPreference("user");
    for(int i = 0; i < ids_desgloses.length; i++){
        spiner_desglose = (Spinner) findViewById(ids_desgloses[i]);
        edit_importe = (EditText) findViewById(ids_importes[i]);
        Log.i("Importe: "+ edit_importe.getVisibility(), " Importe: " + edit_importe.getText());
        if(spiner_desglose.getVisibility() == View.VISIBLE && edit_importe.getVisibility() == View.VISIBLE){
            res += spiner_desglose.getSelectedItem().toString() + "," + user + "," + edit_importe.getText().toString() + ",";
			if(Util.isValidNumber(edit_importe.getText().toString()))
				total_desglose += Integer.parseInt(edit_importe.getText().toString());
			else
				return "-1";
        }
    }
		return res;
	}
	
	 /**
	  * The result arrives in onActivityResult under CAMERA_REQUEST.
	  */
	 public void takePhoto() {
         Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
         cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
         startActivityForResult(cameraIntent, CAMERA_REQUEST); 
	 }
}
