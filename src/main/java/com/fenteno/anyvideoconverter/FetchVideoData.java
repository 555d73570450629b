/*
 * Reads every video in external MediaStore storage, newest by date taken first, and turns each row
 * into a VidsDetails holding id, path, title, extension type, a size text and a formatted
 * duration. The size is reduced to whole KB, MB or GB by calcuateSize and the duration is
 * formatted by TimeUtils. If one row fails, the walk stops and the rows read so far are returned;
 * if the query itself fails, null is returned.
 */
package com.fenteno.anyvideoconverter;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.fenteno.utils.TimeUtils;
import com.fenteno.utils.VidsDetails;

import java.util.ArrayList;
import java.util.List;

public class FetchVideoData{
	private List<VidsDetails> list;
	private Cursor cursor;
	public List<VidsDetails> getVideos(FragmentActivity fa){
		try{
			list=new ArrayList<VidsDetails>();
			String[] projection = new String[] {MediaStore.Video.Media._ID,MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.DISPLAY_NAME,
					MediaStore.Video.Media.DATE_TAKEN,
					MediaStore.Video.Media.SIZE,
					MediaStore.Video.Media.DURATION};
			// Ordering by DATE_TAKEN descending puts the most recent videos first in the list.
			cursor=fa.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media.DATE_TAKEN+" DESC");
			if(cursor.moveToFirst()){
				try{
					do{
						VidsDetails vids=new VidsDetails();
						int id=cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
						vids.setId(id);
						String path=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
						vids.setPath(path);
						String title=cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
						// The type is the text after the last dot and the title the text before it,
						// so "a.b.mp4" yields title "a.b" and type "mp4". A name without a dot
						// leaves the type unset.
						String splitTitle[]=title.split("\\.");
						vids.setTitle(title.replaceFirst("\\.[^.]*$", ""));
						if(splitTitle.length>1){
							vids.setType(splitTitle[splitTitle.length-1]);
						}
						double size=getSize(cursor,MediaStore.Video.Media.SIZE);
						String s=calcuateSize(size);
						vids.setSize(s);
						// The duration column is read as an int of milliseconds and passed to
						// TimeUtils for display.
						String time=getTime(cursor,MediaStore.Video.Media.DURATION);
						vids.setDuration(time);
						list.add(vids);
					}while(cursor.moveToNext());
				}catch (Exception e){
					e.printStackTrace();
				}finally{
					cursor.close();
				}
			}
			if(cursor!=null){
				cursor.close();
			}
			return list;
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}


	private double getSize(Cursor cursor,String value){
		int index=cursor.getColumnIndexOrThrow(value);
		return cursor.getDouble(index);
	}
	private String getTime(Cursor cursor,String value){
		int time=getInt(cursor, value);
		return TimeUtils.toFormattedTime(time);
	}
	private int getInt(Cursor c,String value){
		int index=c.getColumnIndexOrThrow(value);
		return c.getInt(index);
	}

	/**
	 * Divides by 1024 per step and keeps only the digits before the dot, so 5,242,880 bytes gives
	 * 5120 KB, then 5.0 MB, shown as "5MB".
	 */
	private String calcuateSize(double bytes){
		String size="";
		double kb=bytes/1024;
		// The comparison is strict, so exactly 1,048,576 bytes (1024 KB) stays "1024KB" instead of
		// becoming "1MB".
		if(kb>1024){
			double mb=kb/1024;
			if(mb>1024){
				double gb=mb/1024;
				String s[]=String.valueOf(gb).split("\\.");
				size+=s[0]+"GB";
			}else{
				String s[]=String.valueOf(mb).split("\\.");
				size+=s[0]+"MB";
			}
		}else{
			String s[]=String.valueOf(kb).split("\\.");
			size+=s[0]+"KB";
		}
		return size;
	}
}
