/*
 * Downloads an XML list of promotions and shows it in the activity's list view. onPreExecute shows
 * the header progress layout that the constructor looked up. doInBackground builds one PromoObject
 * per promocion element from its compania, nombre, fecha and desc children, and returns null when
 * no document could be loaded. onPostExecute hides the progress layout, then shows a toast for
 * null or binds the list to an ItemPromo adapter. Tapping an item opens a dialog with that row's
 * message text.
 */
package com.zalnonix.sitaemulti.webservice;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnonix.sitaemulti.PromosActivity;
import com.zalnonix.sitaemulti.configuration.Parametros;
import com.zalnonix.sitaemulti.util.ItemPromo;
import com.zalnonix.sitaemulti.util.PromoObject;
import com.zalnonix.sitaemulti.util.Util;
import com.zalnonix.sitaemultichoice.R;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoadXmlPromociones extends AsyncTask<Void, Integer, List<PromoObject>>{
		
	private PromosActivity mActivity;	//promos activity
	public static final String KEY_PROMOS = "promocion";
	public static final String KEY_COMPANIA = "compania";
	public static final String KEY_NOMBRE = "nombre";
	public static final String KEY_FECHA = "fecha";
	public static final String KEY_DESC = "desc";
	
	LinearLayout linlaHeaderProgress;
		
	public LoadXmlPromociones(PromosActivity a){		
		mActivity = a;
		// The layout is looked up once, here, so the task must be created after the activity's
		// content view containing it has been set.
		linlaHeaderProgress = (LinearLayout)mActivity.findViewById(R.id.linlaHeaderProgressPromos);
	}
	
	@Override
	protected void onPreExecute() {
		linlaHeaderProgress.setVisibility(View.VISIBLE);
		super.onPreExecute();
		
	}
	
	@Override
	protected List<PromoObject> doInBackground(Void... params) {
		List<PromoObject> promosList = new ArrayList<PromoObject>();
		Util util = new Util();
		// A null document is the only failure signal. It becomes a null list so that onPostExecute
		// can tell "unavailable" apart from an empty list.
		Document doc = util.getXmlFromUrl(Parametros.host("http://203.0.113.11/promociones/promociones.xml"));
		
		if(doc== null){
			promosList = null;
		}else{
			NodeList nl = doc.getElementsByTagName(KEY_PROMOS);
			
			for(int i = 0; i < nl.getLength(); i++){
				Element e = (Element) nl.item(i);
				// Each value comes from item(0), so only the first child with each tag is read.
				String compania = e.getElementsByTagName(KEY_COMPANIA).item(0).getTextContent();
				String nombre = e.getElementsByTagName(KEY_NOMBRE).item(0).getTextContent();
				String fecha = e.getElementsByTagName(KEY_FECHA).item(0).getTextContent();
				String desc = e.getElementsByTagName(KEY_DESC).item(0).getTextContent();
				PromoObject p = new PromoObject(compania,nombre,fecha,desc);
				promosList.add(p);
			}
		}
		return promosList;
	}
	

	@Override
	protected void onPostExecute(List<PromoObject> result) {
		super.onPostExecute(result);
		
		linlaHeaderProgress.setVisibility(View.GONE);
		if(result == null){					
			Toast.makeText(mActivity.getApplicationContext(), "Promociones no disponibles por el momento, intente más tarde", Toast.LENGTH_LONG).show();
				
		}else{					
			fillListActivity(result);					
		}		
	}
	
	
	private void fillListActivity(List<PromoObject> listData){
		
		ListView list = (ListView) mActivity.findViewById(R.id.listpromos);
		ItemPromo adapter = new ItemPromo(mActivity, listData);
		list.setAdapter(adapter); 
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			    // The text is taken from the clicked row's view rather than from listData, so the
			    // dialog shows exactly what the adapter rendered.
			    mActivity.createDialog("Promocom",((TextView) view.findViewById(R.id.message)).getText().toString(),"Cerrar",null);
			  }
			});
		
		// An empty list gets a placeholder PromoObject with compania "-1". It is added to the same
		// list object the adapter was given.
		if(listData.isEmpty()){
			PromoObject promo = new PromoObject();
			promo.setCompania("-1");
			listData.add(promo);
		}
		
	}

}
