/*
 * Adapts a list of sale records, each a map of string fields, to list rows showing phone and id,
 * company and amount, date, result and comments. A first record whose "id" is "-1" marks the list
 * as a placeholder, and all rows then use the empty-row layout. The result field decides both the
 * result color and whether the authorization folio is shown.
 */
package com.zalnonix.sitaemulti.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnonix.sitaemultichoice.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private static LayoutInflater inflater=null;

	public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data=d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi=convertView;
		// Only element 0 is checked, so the sentinel must be the first record, and that record
		// needs an "id" key for this test to run.
		if(!data.get(0).get("id").equals("-1")){
			if(convertView==null)
				vi = inflater.inflate(R.layout.list_row, null);

			TextView title = (TextView)vi.findViewById(R.id.title);
			TextView artist = (TextView)vi.findViewById(R.id.artist);
			TextView duration = (TextView)vi.findViewById(R.id.duration);
			TextView resultado = (TextView)vi.findViewById(R.id.label_result);
			TextView mensaje = (TextView)vi.findViewById(R.id.message);
			ImageView image = (ImageView)vi.findViewById(R.id.list_image);

			HashMap<String, String> sale = data.get(position);

			String res = sale.get("res");
			String comp = sale.get("cia");

			title.setText(sale.get("cel") + " - ID: "+sale.get("id"));
			artist.setText(sale.get("cia") + " - $ "+sale.get("amount"));
			duration.setText(sale.get("date"));
			resultado.setText(sale.get("res"));
			// A result of "fracaso" in any case drops the folio. With comments "ok" and aut "123",
			// result "EXITO" gives "ok - Folio: 123", while result "Fracaso" gives just "ok".
			mensaje.setText(sale.get("comments") + (res.equalsIgnoreCase("fracaso")? "" : " - Folio: " + sale.get("aut")));

			if(res.equalsIgnoreCase("FRACASO")){
				resultado.setTextColor(Color.RED);
			}else{
				resultado.setTextColor(vi.getResources().getColor(R.color.azul_claro));
			}

			// Labels match ignoring case, and two different labels lead to the same image;
			// anything else gets the generic recharge image.
			if(comp.equalsIgnoreCase("movistar"))
				image.setImageDrawable(vi.getResources().getDrawable(R.drawable.movistar));
			else if(comp.equalsIgnoreCase("nextel"))
				image.setImageDrawable(vi.getResources().getDrawable(R.drawable.nextel));
			else if(comp.equalsIgnoreCase("iusa / unefon"))
				image.setImageDrawable(vi.getResources().getDrawable(R.drawable.iusacell));
			else if(comp.equalsIgnoreCase("telcel") || comp.equalsIgnoreCase("tae telcelcelex"))
				image.setImageDrawable(vi.getResources().getDrawable(R.drawable.telcel));
			else
				image.setImageDrawable(vi.getResources().getDrawable(R.drawable.recarga));
		}else{
			if(convertView==null)
				vi = inflater.inflate(R.layout.empty_list_row, null);
		}
		return vi;
	}
}
