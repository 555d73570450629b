/*
 * Fills a grid of image cells from ImageInfo thumbnail URLs using the AQuery library. Each cell's
 * ImageView is kept in a ViewHolder tag. The cached ic_pcs_load bitmap serves as a placeholder.
 * AQuery's shouldDelay picks between showing just the placeholder and starting the thumbnail
 * fetch.
 */
package com.fenteno.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.fenteno.anyac.R;
import com.fenteno.utils.ImageInfo;

import java.util.ArrayList;

public class CustomArrayAdapter extends ArrayAdapter<ImageInfo> 
{
	/**
	 * Cached per cell in the view tag. getView assigns iv when it creates a cell.
	 */
	static class ViewHolder
	{
		TextView tv;
		ImageView iv;
		CheckBox cb;
	}


	AQuery aq;
	/**
	 * Public and the same list given to the superclass, so it matches what the adapter reports for
	 * each position.
	 */
	public ArrayList<ImageInfo> listImages;
	public CustomArrayAdapter(Activity a, int layoutResourceId, ArrayList<ImageInfo> imageurllist)
	{
		super(a, layoutResourceId, imageurllist);
		listImages=imageurllist;
		aq = new AQuery(a);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder=null;

			if(convertView==null)
			{
				// With a null convertView, aq.inflate inflates grid_image into the parent.
				convertView=aq.inflate(convertView, R.layout.grid_image, parent);
				holder=new ViewHolder();
				holder.iv=(ImageView)convertView.findViewById(R.id.grid_imageView);
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();
			ImageInfo imageInfo = listImages.get(position);
			Bitmap emptyBm = aq.getCachedImage(R.drawable.ic_pcs_load);
			// While scrolling fast only the placeholder is shown
			if (aq.shouldDelay(position, convertView, parent, imageInfo.getThumbUrl())) {
				aq.id(holder.iv).image(emptyBm, -1.0F);
			}
			else {
				// Loads the thumbnail URL with memory and file caching, showing emptyBm as the
				// preset image until the download is displayed.
				aq.id(holder.iv).image(imageInfo.getThumbUrl(), true, true, 0, 0, emptyBm, 0, -1.0F);
			}

		} catch (Exception e) {
			// Any failure is only printed, and the view is still returned to the grid.
			e.printStackTrace();
		}
		return convertView;
	}
}
