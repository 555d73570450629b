/*
 * Binds a list of AudioInfo entries to list rows, one row per entry, each showing title, type,
 * duration, album and a cover image. getView inflates row_audio_saved for a new row and keeps its
 * views in a ViewHolder stored as the row's tag. A recycled row reuses that holder. Either way it
 * fills the views from the entry at the requested position, and an entry with no bitmap gets the
 * ic_ttt drawable.
 */
package com.fenteno.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenteno.anyac.R;
import com.fenteno.utils.AudioInfo;

import java.util.List;

public class AdapterSaveMP3 extends ArrayAdapter<AudioInfo> {

	private Context mTx;
	/**
	 * Same list object handed to the ArrayAdapter superclass, so the entries read here are the
	 * ones the adapter counts.
	 */
	private List<AudioInfo> list;

	public AdapterSaveMP3(Context context, int resource,
			List<AudioInfo> objects) {
		super(context, resource, objects);
		mTx = context;
		list = objects;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/** Create a new row view */
		ViewHolder holder = null;

		// A null convertView means no recycled row is available. attachToRoot is false so the
		// parent's layout params apply while the list view adds the row itself.
		if (convertView == null) {
			try {
				LayoutInflater inflater = (LayoutInflater) mTx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_audio_saved, parent,
						false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.textViewpercentConvert);
				holder.img=(ImageView) convertView.findViewById(R.id.imageViewCover);
				holder.typ=(TextView) convertView.findViewById(R.id.textViewTp);
				holder.dur=(TextView) convertView.findViewById(R.id.textViewDr);
				holder.album=(TextView) convertView.findViewById(R.id.textViewAlbum);
				// Storing the holder as the tag lets later calls with a recycled row skip the
				// findViewById lookups.
				convertView.setTag(holder);
				// The fade-in runs when a row is first created, not when a recycled row is
				// rebound.
				Animation animFadein = AnimationUtils.loadAnimation(mTx, R.anim.fade_in);
				holder.img.startAnimation(animFadein);
			} catch (Exception e) {
				System.out.println(e);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(list.get(position).getTitile());
		holder.typ.setText(list.get(position).getTyp());
		holder.dur.setText(list.get(position).getDur());
		holder.album.setText(list.get(position).getAlbum());
		// The fallback image is set explicitly because a recycled row would otherwise keep the
		// previous entry's cover.
		if(list.get(position).getBmp() != null){
			holder.img.setImageBitmap(list.get(position).getBmp());
		}else{
			holder.img.setImageResource(R.drawable.ic_ttt);	
		}
		
		return convertView;
	}

	private static class ViewHolder {
		TextView title;
		TextView typ;
		TextView dur;
		TextView album;
				ImageView img;
	}

}
