/*
 * Shows device videos as list rows with title, duration, size and type, plus a thumbnail fetched
 * asynchronously from the MediaStore. getView binds the text at once, records the row position in
 * the holder and starts one ThumbnailTask per call. The task queries the video thumbnails table by
 * the entry's id, asks the MediaStore to generate a micro thumbnail when no row exists, then
 * queries again. onPostExecute passes the file path to Universal Image Loader, but only if the
 * holder still shows the task's position, so results meant for rows since recycled are dropped.
 */
package com.fenteno.adapters;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenteno.anyac.R;
import com.fenteno.utils.VidsDetails;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class VidsAdapter extends ArrayAdapter<VidsDetails> {

	private Context mTx;
	private List<VidsDetails> list;
	/**
	 * The library's shared ImageLoader instance, passed into every ThumbnailTask.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	public VidsAdapter(Context context, int resource, List<VidsDetails> objects) {
		super(context, resource, objects);
		mTx = context;
		list = objects;
		// The ic_ic_v_bg drawable stands in while loading, for an empty URI and on failure. Loaded
		// images are cached in memory and on disk and drawn with a corner radius of 3.
		options=new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_ic_v_bg)
		.showImageForEmptyUri(R.drawable.ic_ic_v_bg)
		.showImageOnFail(R.drawable.ic_ic_v_bg)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(3))
		.build();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/** Create a new row view */
		ViewHolder holder = null;

		if (convertView == null) {
			try {
				LayoutInflater inflater = 
						(LayoutInflater) mTx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.video_view, parent, false);

				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.textViewTtle);
				holder.dur = (TextView) convertView.findViewById(R.id.textViewDurrr);
				holder.type=(TextView) convertView.findViewById(R.id.textViewType);
				holder.img=(ImageView) convertView.findViewById(R.id.imageViewFiletype);
				convertView.setTag(holder);
				// The fade-in runs when a row is first created, not when a recycled row is
				// rebound.
				Animation animFadein = AnimationUtils.loadAnimation(mTx, R.anim.fade_in);
				holder.img.setVisibility(View.VISIBLE);
				holder.img.startAnimation(animFadein);
			} catch (Exception e) {
				System.out.println(e);
			}
		} else {
			try {
				// If reading the tag throws, the recycled row is returned without being rebound.
				holder = (ViewHolder) convertView.getTag();
			} catch (Exception e) {
				e.printStackTrace();
				return convertView;
			}
		}
		try {
			holder.title.setText(list.get(position).getTitle());
			holder.dur.setText(list.get(position).getDuration());
			// Size and type are joined with " | ", so a size of "5 MB" and a type of "MP4" show as
			// "5 MB | MP4".
			holder.type.setText(list.get(position).getSize()+" | "+list.get(position).getType());

			// holder.position acts as a token that onPostExecute compares with its own position.
			// Once the holder is reused for a newer position, an older task's result no longer
			// matches and is ignored.
			holder.position = position;

			// From Honeycomb on, plain execute() runs tasks one after another on a single thread,
			// so the thread pool executor is used to load thumbnails in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new ThumbnailTask(position, holder,list,mTx,imageLoader,options).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new ThumbnailTask(position, holder,list,mTx,imageLoader,options).execute();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView title;
		TextView dur;
		TextView type;
		ImageView img;
		public int position;
	}

	/**
	 * A static nested class holds no reference to the adapter and receives everything it needs
	 * through its constructor.
	 */
	private static class ThumbnailTask extends AsyncTask<Void, Void, String> {
		private int mPosition;
		private ViewHolder mHolder;
		private List<VidsDetails> list;
		private Context cTx;
		private ImageLoader imLoader;
		private DisplayImageOptions optns;
		public ThumbnailTask(int position, ViewHolder holder,List<VidsDetails> lst,Context mTx,ImageLoader imageLoader,DisplayImageOptions options) {
			mPosition = position;
			mHolder = holder;
			list=lst;
			cTx=mTx;
			imLoader=imageLoader;
			optns=options;
		}

		@Override
		protected String doInBackground(Void... params) {
			String thumbPath = null;
			// Returns only thumbnail rows whose VIDEO_ID equals the entry's id.
			Cursor thumbCursor = getCursor(list,mPosition,cTx);
			if (thumbCursor.moveToFirst()) {
				thumbPath=thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
			} 
			else {
				// No thumbnail yet: let the media store generate one and query again
				createThumbnailes(list.get(mPosition).getId());
				// The first cursor is closed before its reference is replaced by the second query,
				// so it isn't left open.
				thumbCursor.close();
				thumbCursor = getCursor(list,mPosition,cTx);
				if (thumbCursor.moveToFirst())
					thumbPath=thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
			}
			thumbCursor.close();
			return thumbPath;
		}
		/**
		 * The selection is built by concatenating the int id, so id 42 gives "video_id=42" with no
		 * selection arguments.
		 */
		public Cursor getCursor(List<VidsDetails> videos,int mPosition,Context cTx) {
			String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA,MediaStore.Video.Thumbnails.VIDEO_ID};
			int id =videos.get(mPosition).getId(); 
			return cTx.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,thumbColumns,MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id, null,null);
		}
		/**
		 * getThumbnail with MICRO_KIND makes the media store create and record a thumbnail for the
		 * video. The returned bitmap is discarded, and only the new thumbnails row matters to the
		 * second query. inSampleSize 1 means the decoded bitmap is not downscaled.
		 */
		private void createThumbnailes(int id) {
			ContentResolver crThumb = cTx.getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, MediaStore.Video.Thumbnails.MICRO_KIND,options);

		}

		@Override
		protected void onPostExecute(String thumbPath) {
			// Runs on the UI thread after doInBackground and only touches the holder's image when
			// it still belongs to the task's position.
			if (mHolder.position == mPosition) {
				if (thumbPath != null) {
					imLoader.displayImage("file://"+thumbPath,mHolder.img,optns);
				} else {
					mHolder.img.setImageResource(R.drawable.ic_ic_v_bg);
				}
			}
		}
	}
}
