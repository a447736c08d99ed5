/*
 * Adapts a list of promotions to list rows, filling each row's title, shortened description, date
 * and company image. A first element whose company is "-1" marks the whole list as a placeholder,
 * and every row then shows the empty-list layout instead. Dates are reformatted through Util and
 * compared against Util's next-day string to pick a color.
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

import java.util.List;

public class ItemPromo extends BaseAdapter {

	private Activity activity;
	private List<PromoObject> data;
	/**
	 * One inflater is shared by all instances, and each constructor replaces it with one from its
	 * own activity.
	 */
	private static LayoutInflater inflater=null;

	public ItemPromo(Activity a, List<PromoObject> d) {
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
		Util util = new Util();
		if(!data.get(0).getCompania().equals("-1")){
			if(convertView==null)
				vi = inflater.inflate(R.layout.list_promo_row, null);

			TextView title = (TextView)vi.findViewById(R.id.title);
			TextView artist = (TextView)vi.findViewById(R.id.artist);
			TextView duration = (TextView)vi.findViewById(R.id.duration);
			TextView mensaje = (TextView)vi.findViewById(R.id.message);
			ImageView image = (ImageView)vi.findViewById(R.id.list_image);

			PromoObject p = data.get(position);

			String cia = p.getCompania();
			String pnombre = p.getNombre();
			String pfecha = util.getFormattedDate(p.getFecha());
			String pdesc = p.getDesc();

			title.setText(pnombre);
			// Descriptions over 40 characters are cut for the short line, so 50 characters become
			// the first 40 plus "...", while the message field still gets the full text.
			if(pdesc.length() > 40)
				artist.setText(pdesc.substring(0, 40) + "...");
			else
				artist.setText( pdesc );
			duration.setText(pfecha);
			mensaje.setText( pdesc );

			// getCurrentDateNoFormat returns tomorrow as dd/MM/yyyy, so only a promotion whose raw
			// date string equals tomorrow is colored red.
			if(util.getCurrentDateNoFormat().equals(p.getFecha())){
				duration.setTextColor(Color.RED);
			}else{
				duration.setTextColor(vi.getResources().getColor(R.color.azul_claro));
			}

			// Company matching ignores case, and any unknown label falls back to the generic
			// recharge image.
			if(cia.equalsIgnoreCase("movistar"))
				image.setImageDrawable(vi.getResources().getDrawable(R.drawable.movistar));
			else if(cia.equalsIgnoreCase("nextel"))
				image.setImageDrawable(vi.getResources().getDrawable(R.drawable.nextel));
			else if(cia.equalsIgnoreCase("iusa / unefon"))
				image.setImageDrawable(vi.getResources().getDrawable(R.drawable.iusacell));
			else if(cia.equalsIgnoreCase("telcel"))
				image.setImageDrawable(vi.getResources().getDrawable(R.drawable.telcel));
			else
				image.setImageDrawable(vi.getResources().getDrawable(R.drawable.recarga));
		}else{
			if(convertView==null)
				vi = inflater.inflate(R.layout.empty_list_promos, null);
		}
		return vi;
	}
}
