/*
 * Lets the user set the tags for an audio file made from a video: title, album, artist, genre,
 * year, a cover image and a codec. onCreate finds the views, wires their listeners and fills the
 * fields from the VidsDetails extra: the video's MediaStore thumbnail, its title and the current
 * year. A cover can come from the gallery, or from a URL returned by SearchActivity. That URL is
 * downloaded on an AsyncTask into a file on external storage, then decoded on the UI thread. The
 * shared bitmap field always holds the latest cover, and the Process button packs it with the text
 * fields into AudioMetaData for EditActivity. Whether genre and year are shown is kept in activity
 * preferences under "ShowLess".
 */
package com.fenteno.anyvideoconverter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteno.anyac.R;
import com.fenteno.artwork.SearchActivity;
import com.fenteno.utils.VidsDetails;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class MP3Edit extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mp3_edit);
		capturingViews();
		listenerOnViews();

		// btnProcess forwards this same extra under the same key to EditActivity. If it is absent,
		// the fields stay empty and no thumbnail is loaded.
		details = (VidsDetails) getIntent().getSerializableExtra(
				"VideoDetailes");
		if (details != null) {
			setValues();
		}

		// "ShowLess" is set to true by moreOptns and false by lessOptns, so the form reopens as
		// the user last left it. With no stored value, getBoolean returns false and genre and year
		// stay hidden.
		if (!showLess()) {// show minimal options
			imgMoreOptns.setVisibility(View.VISIBLE);
			imgLessOptns.setVisibility(View.GONE);
			edtGenre.setVisibility(View.GONE);
			edtYr.setVisibility(View.GONE);
		} else {// show all options
			imgMoreOptns.setVisibility(View.GONE);
			imgLessOptns.setVisibility(View.VISIBLE);
			edtGenre.setVisibility(View.VISIBLE);
			edtYr.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mp3_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		// Artwork search opens only when there is a connected network; offline, the item falls
		// through to the superclass. SearchActivity's answer comes back in onActivityResult under
		// Download_PICTURE.
		if (id == R.id.search_artwork && isNetworkAvailable()) {
			startActivityForResult(new Intent(this, SearchActivity.class), Download_PICTURE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private ImageView imgCover, imgChangeCover;
	private ImageView imgMoreOptns, imgLessOptns, imgChangeBitrate;
	private EditText edtTitle, edtAlbum, edtArtist, edtGenre, edtYr;
	private Button btnProcess, btnReset;
	private TextView txtViewCodec;
	private VidsDetails details;
	private Bitmap bitmap;
	/**
	 * The request codes let onActivityResult tell a gallery pick from an artwork search result.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int Download_PICTURE = 3;
	/**
	 * Only the pre-KitKat gallery path assigns this.
	 */
	private String selectedImagePath;
	private ProgressBar progressBarDownload;
	private ScrollView scrollView;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both branches scale the picked image to the cover view's current size and store it in
		// bitmap, which getMataData later encodes.
		if (resultCode == RESULT_OK && requestCode == SELECT_PICTURE) {
			Uri selectedImageUri = data.getData();
			// Before KitKat the URI is turned into a file path through MediaStore. From KitKat on,
			// the content is read through a file descriptor from the content resolver instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				selectedImagePath = getPath(selectedImageUri);
				Bitmap picked = BitmapFactory.decodeFile(selectedImagePath);
				// The image is stretched to the cover view's current size, so its aspect ratio is
				// not preserved. A file that is no image decodes to null and leaves the cover as it
				// was.
				if (picked != null) {
					bitmap = Bitmap.createScaledBitmap(picked, imgCover.getWidth(),
							imgCover.getHeight(), false);
					imgCover.setImageBitmap(bitmap);
				}
			}
			else {
				ParcelFileDescriptor parcelFileDescriptor;
				try {
					parcelFileDescriptor = getContentResolver()
							.openFileDescriptor(selectedImageUri, "r");
					FileDescriptor fileDescriptor = parcelFileDescriptor
							.getFileDescriptor();

					Bitmap picked = BitmapFactory
							.decodeFileDescriptor(fileDescriptor);
					parcelFileDescriptor.close();
					// A file that is no image decodes to null and leaves the cover as it was.
					if (picked != null) {
						bitmap = Bitmap.createScaledBitmap(picked,
								imgCover.getWidth(), imgCover.getHeight(), false);
						imgCover.setImageBitmap(bitmap);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// This check ignores resultCode, so any returned Intent with a "URL" string starts a
		// download. The progress bar stays visible until onPostExecute hides it.
		if (requestCode == Download_PICTURE && data != null) {
			String url = data.getStringExtra("URL");
			if (url != null) {

				progressBarDownload.setVisibility(View.VISIBLE);
				new DownloadArtwork().execute(url);
			}
		}
	}

	/**
	 * Downloads in the background and decodes on the UI thread; the two steps communicate only
	 * through the outer field file. downloadArtwork assigns that field before any network call. So
	 * if the URL is malformed, the file is never written, decoding yields null and the try_another
	 * toast appears.
	 */
	private class DownloadArtwork extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			downloadArtwork(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressBarDownload.setVisibility(View.INVISIBLE);
			// decodeFile returns null for a missing, empty or non-image file, which leads to the
			// else branch.
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bitmap != null) {
				bitmap = Bitmap.createScaledBitmap(bitmap,
						imgCover.getWidth(), imgCover.getHeight(), false);
				imgCover.setImageBitmap(bitmap);
			} else {
				Toast.makeText(MP3Edit.this,
						getString(R.string.try_another),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private boolean showLess() {
		return getPreferences(Context.MODE_PRIVATE).getBoolean("ShowLess",
				false);
	}

	/**
	 * Must run before listenerOnViews and setValues, which use these fields.
	 */
	private void capturingViews() {
		imgCover = (ImageView) findViewById(R.id.imageViewCover);
		imgChangeCover = (ImageView) findViewById(R.id.imageViewChangeCover);

		edtTitle = (EditText) findViewById(R.id.editTextTitle);
		edtAlbum = (EditText) findViewById(R.id.editTextAlbum);
		edtArtist = (EditText) findViewById(R.id.editTextAsrtist);
		edtGenre = (EditText) findViewById(R.id.editTextGenre);
		edtYr = (EditText) findViewById(R.id.editTextYr);

		imgChangeBitrate = (ImageView) findViewById(R.id.ImageView1);
		txtViewCodec = (TextView) findViewById(R.id.textViewBitRate);

		btnReset = (Button) findViewById(R.id.buttonReset);
		btnProcess = (Button) findViewById(R.id.buttonProcess);

		imgMoreOptns = (ImageView) findViewById(R.id.imageViewMoreOptns);
		imgLessOptns = (ImageView) findViewById(R.id.imageView2);
		progressBarDownload = (ProgressBar) findViewById(R.id.progressBar1);
		scrollView = (ScrollView) findViewById(R.id.scrl);
	}

	private void listenerOnViews() {
		imgChangeCover.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickImage();
			}
		});
		imgChangeBitrate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseBitrate(v);
			}
		});
		btnReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetAllValues();
			}
		});
		// The codec text is sent as displayed, either the layout's initial text or the last popup
		// choice. The activity then finishes, so Back does not return to this form.
		btnProcess.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MP3Edit.this, EditActivity.class);
				AudioMetaData metaData = getMataData();
				intent.putExtra("AudioMetaData", metaData);
				intent.putExtra("VideoDetailes", details);
				intent.putExtra("Codec", txtViewCodec.getText()
						.toString());
				startActivity(intent);
				MP3Edit.this.finish();
			}
		});
		imgMoreOptns.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				moreOptns();
			}
		});
		imgLessOptns.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lessOptns();
			}
		});
	}

	/**
	 * Clears the text fields only; the cover bitmap and codec text are kept, so a later Process
	 * still sends them.
	 */
	protected void resetAllValues() {
		edtTitle.setText("");
		edtAlbum.setText("");
		edtArtist.setText("");
		edtGenre.setText("");
		edtYr.setText("");
	}

	/**
	 * Editable.toString never returns null, so every field is set, and empty fields go through as
	 * empty strings. Whatever bitmap was set last (thumbnail, gallery pick or download) is sent as
	 * PNG bytes.
	 */
	protected AudioMetaData getMataData() {
		AudioMetaData metaData = new AudioMetaData();
		if (edtTitle.getText().toString() != null)
			metaData.setAudioTitle(edtTitle.getText().toString());
		if (edtAlbum.getText().toString() != null)
			metaData.setAudioAlbum(edtAlbum.getText().toString());
		if (edtArtist.getText().toString() != null)
			metaData.setAudioArtist(edtArtist.getText().toString());
		if (edtGenre.getText().toString() != null)
			metaData.setAudioGenre(edtGenre.getText().toString());
		if (edtYr.getText().toString() != null)
			metaData.setAudioYear(edtYr.getText().toString());
		if (bitmap != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, bos);
			byte[] bitmapdata = bos.toByteArray();
			if (bitmapdata != null) {
				metaData.setBytArray(bitmapdata);
			}
		}

		return metaData;
	}

	protected void moreOptns() {
		imgMoreOptns.setVisibility(View.GONE);
		imgLessOptns.setVisibility(View.VISIBLE);
		edtGenre.setVisibility(View.VISIBLE);
		edtYr.setVisibility(View.VISIBLE);

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("ShowLess", true);
		// commit writes synchronously, so the choice is saved before the scroll and any later
		// onCreate.
		editor.commit();
		// Scrolls to the bottom so the genre and year fields that were just shown come into view.
		scrollView.fullScroll(View.FOCUS_DOWN);
	}

	protected void lessOptns() {
		imgMoreOptns.setVisibility(View.VISIBLE);
		imgLessOptns.setVisibility(View.GONE);
		edtGenre.setVisibility(View.GONE);
		edtYr.setVisibility(View.GONE);
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("ShowLess", false);
		editor.commit();
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	protected void chooseBitrate(View v) {
		PopupMenu popup = new PopupMenu(MP3Edit.this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_main, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The chosen item's title becomes the codec string forwarded to EditActivity.
				// Returning false leaves the click unconsumed.
				txtViewCodec.setText(item.getTitle().toString());
				return false;
			}
		});
		popup.show();
	}

	protected void pickImage() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The chooser's result returns to onActivityResult with SELECT_PICTURE.
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				SELECT_PICTURE);
	}

	/**
	 * Reads the MediaStore DATA column for the URI. If the resolver returns no cursor, it falls
	 * back to the URI's own path; a null URI gives null.
	 */
	public String getPath(Uri uri) {
		String result = null;
		if (uri != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, projection, null,
					null, null);
			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				result = cursor.getString(column_index);
				cursor.close();
			} else {
				result = uri.getPath();
			}
		}
		return result;
	}

	URL urll = null;
	/**
	 * Written by downloadArtwork on the background thread and read by onPostExecute afterwards.
	 */
	File file;

	/**
	 * Creates the hidden artwork directory if needed and names each file by the current
	 * millisecond. Downloads made in different milliseconds therefore get distinct files.
	 */
	public void downloadArtwork(String urlString) {
		File directory = new File(Environment.getExternalStorageDirectory()
				+ "/northwindsoft/vidtomp3/.artwork/");
		if (!directory.exists()) {
			directory.mkdirs();
		}

		file = new File(Environment.getExternalStorageDirectory()
				+ "/northwindsoft/vidtomp3/.artwork/"
				+ System.currentTimeMillis() + ".jpg");

		// Each setup step that fails prints its error and returns early, leaving file pointing at
		// a path with nothing written.
		try {
			urll = new URL(urlString);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return;
		}
		URLConnection ucon = null;
		try {
			ucon = urll.openConnection();
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		// The read timeout gets TIMEOUT_CONNECTION (5000 ms) and the connect timeout gets
		// TIMEOUT_SOCKET (30000 ms).
		ucon.setReadTimeout(TIMEOUT_CONNECTION);
		ucon.setConnectTimeout(TIMEOUT_SOCKET);

		InputStream is = null;
		try {
			is = ucon.getInputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			try {
				inStream.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			return;
		}
		// Copies in 5 KB chunks until read returns -1 at end of stream.
		byte[] buff = new byte[5 * 1024];

		int len;
		try {
			while ((len = inStream.read(buff)) != -1) {
				outStream.write(buff, 0, len);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			outStream.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			outStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			inStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	private final int TIMEOUT_CONNECTION = 5000;// 5sec
	private final int TIMEOUT_SOCKET = 30000;// 30sec

	/**
	 * Looks up the video's thumbnail in MediaStore by the VIDEO_ID taken from details.
	 */
	private void setValues() {
		String thumbPath = null;
		String[] thumbColumns = { MediaStore.Video.Thumbnails.DATA,
				MediaStore.Video.Thumbnails.VIDEO_ID };

		int id = details.getId();

		Cursor thumbCursor = this.getContentResolver().query(
				MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
				thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id,
				null, null);

		// Only the first matching row is used; with no row, thumbPath stays null and the cover is
		// left unchanged.
		if (thumbCursor.moveToFirst()) {
			thumbPath = thumbCursor.getString(thumbCursor
					.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
		}

		thumbCursor.close();

		if (thumbPath != null) {
			try {
				bitmap = BitmapFactory.decodeFile(new File(thumbPath)
						.getAbsolutePath());
				// If decoding fails, bitmap is null and getWidth throws. The catch below swallows
				// that, and the view is not updated.
				int wdth = bitmap.getWidth();
				int hgt = bitmap.getHeight();

				// bitmap keeps the thumbnail at its own size for getMataData. The view loads the
				// same file separately through its URI.
				bitmap = Bitmap.createScaledBitmap(bitmap, wdth, hgt, false);
				imgCover.setImageURI(Uri.parse(thumbPath));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (details.getTitle() != null) {
			edtTitle.setText(details.getTitle());
			// Puts the cursor at the end of the prefilled title.
			edtTitle.setSelection(edtTitle.getText().length());
		}

		// The year field defaults to the current year as four digits, from the "yyyy" pattern.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");// Current
																	// year
		edtYr.setText(dateFormat.format(new Date()));
	}

}
