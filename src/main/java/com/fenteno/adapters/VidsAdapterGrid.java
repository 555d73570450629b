/*
 * Shows device videos as grid cells with duration, title and a thumbnail fetched asynchronously
 * from the MediaStore. getView binds the text at once, records the cell position in the holder and
 * starts one ThumbnailTask per call. The task looks up the entry's thumbnail path and, if none
 * exists, has the MediaStore generate a micro thumbnail before querying again. The result is
 * displayed through Universal Image Loader only while the holder still shows the task's position,
 * which keeps recycled cells from getting another video's image.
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

public class VidsAdapterGrid extends ArrayAdapter<VidsDetails> {

	private Context mTx;
	private List<VidsDetails> list;
	/**
	 * The library's shared ImageLoader instance, passed into every ThumbnailTask.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	public VidsAdapterGrid(Context context, int resource, List<VidsDetails> objects) {
		super(context, resource, objects);
		mTx = context;
		list = objects;
		// Like the list adapter's options but with a corner radius of 10 and a 200 ms delay before
		// each load starts.
		options=new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_ic_v_bg)
		.showImageForEmptyUri(R.drawable.ic_ic_v_bg)
		.showImageOnFail(R.drawable.ic_ic_v_bg)
		.delayBeforeLoading(200)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(10))
		.build();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		/** Create a new row view */
		ViewHolder holder = null;

		if (convertView == null) {
			try {
				LayoutInflater inflater = (LayoutInflater) mTx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.video_view_grid, parent,
						false);

				holder = new ViewHolder();

				holder.dur = (TextView) convertView
						.findViewById(R.id.textViewDur);
				holder.title = (TextView) convertView.findViewById(R.id.textViewDr);
				holder.img = (ImageView) convertView.findViewById(R.id.imageViewFiletype);
				convertView.setTag(holder);
				// The fade-in runs when a cell is first created, not when a recycled cell is
				// rebound.
				Animation animFadein = AnimationUtils.loadAnimation(mTx, R.anim.fade_in);
				holder.img.startAnimation(animFadein);
			} catch (Exception e) {
				System.out.println(e);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.dur.setText(list.get(position).getDuration());
		holder.title.setText(list.get(position).getTitle());
		// A reused holder gets the newer position here, so a task started for its earlier position
		// no longer matches in onPostExecute.
		holder.position = position;

		// From Honeycomb on, plain execute() serializes tasks on one thread, so the thread pool
		// executor lets thumbnails load in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ThumbnailTask(position, holder, list,mTx,imageLoader,options).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new ThumbnailTask(position, holder, list,mTx,imageLoader,options).execute();
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView dur;
		TextView title;
		ImageView img;
		public int position;
	}

	/**
	 * A static nested class holds no reference to the adapter and receives everything through its
	 * constructor.
	 */
	private static class ThumbnailTask extends AsyncTask<Void, Void, String> {
		private int mPosition;
		private ViewHolder mHolder;
		private List<VidsDetails> list;
		private Context cTx;
		private ImageLoader imLoader;
		private DisplayImageOptions optns;
		public ThumbnailTask(int position, ViewHolder holder, List<VidsDetails> lst, Context mTx, ImageLoader imageLoader, DisplayImageOptions options) {
			mPosition = position;
			mHolder = holder;
			list = lst;
			cTx = mTx;
			imLoader = imageLoader;
			optns = options;
		}

		@Override
		protected String doInBackground(Void... params) {
			String thumbPath = null;
			// Returns only thumbnail rows whose VIDEO_ID equals the entry's id.
			Cursor thumbCursor = getCursor(list, mPosition, cTx);
			if (thumbCursor.moveToFirst()) {
				thumbPath=thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
			} 
			else {
				// No thumbnail yet: let the media store generate one and query again
				createThumbnailes(list.get(mPosition).getId());
				// The first cursor is closed before its reference is replaced by the second query.
				thumbCursor.close();
				thumbCursor = getCursor(list, mPosition, cTx);
				if (thumbCursor.moveToFirst()) {
					thumbPath=thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
				}
			}
			thumbCursor.close();
			return thumbPath;
		}
		/**
		 * The selection is built by concatenating the int id, so id 7 gives "video_id=7" with no
		 * selection arguments.
		 */
		public Cursor getCursor(List<VidsDetails> videos, int mPosition, Context cTx) {
			String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA,MediaStore.Video.Thumbnails.VIDEO_ID};
			int id = videos.get(mPosition).getId();
			return cTx.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id, null,null);
		}
		/**
		 * getThumbnail with MICRO_KIND makes the media store create and record a thumbnail row for
		 * the video. The returned bitmap is discarded, since only the stored row is read back by
		 * the second query.
		 */
		private void createThumbnailes(int id) {
			ContentResolver crThumb = cTx.getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, MediaStore.Video.Thumbnails.MICRO_KIND,options);

		}

		@Override
		protected void onPostExecute(String thumbPath) {
			// Runs on the UI thread and applies the result only when the holder still belongs to
			// this task's position.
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
