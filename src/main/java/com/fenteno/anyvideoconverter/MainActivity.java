/*
 * Gates startup on storage permission, then shows a video list or grid and runs one-time setup.
 * onCreate builds the UI through initUI when the permission is held or the explanation dialog was
 * answered on an earlier run; otherwise it shows that dialog, whose OK requests the permission,
 * and the result relaunches the activity so the check runs again. initUI adds a fragment, lets
 * init start InitFFMPEG on first launch, and configures the shared image loader. onRestart counts
 * restarts in preferences and opens an animated rating dialog on the third.
 */
package com.fenteno.anyvideoconverter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenteno.anyac.R;
import com.fenteno.crk.SetupFFmpeg;
import com.fenteno.utils.MySharePrefrences;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity {

	private Context mContext;

	// Request code for the permission request
	private static final int MY_PERMISSIONS = 100;

	// Our Permissions
	private String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Configures the ImageLoader singleton: worker threads at NORM_PRIORITY - 2, which is 3; one
	 * decoded size per image in memory; MD5-hashed disk-cache file names; and LIFO queueing, so
	 * the most recently requested images load first.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = MainActivity.this;
		// checking permission
		if (permissionsEnabled(this, permissions) || MySharePrefrences.isPermissionDialogShown(this)) {
			// Reached when permissionsEnabled returns true, or when it returned false (after
			// showing its snackbar) but the dialog was answered on an earlier run; in that case
			// the UI is built without the permission.
			initUI(savedInstanceState);
		} else {
			// do permission stuff
			showPermissionAlert();
		}
	}

	private void initUI(Bundle savedInstanceState) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(null);
		actionBar.setDisplayShowHomeEnabled(false);
		setContentView(R.layout.activity_main);

		// isToShowList reads the preference of the same name, true by default, to pick the list
		// over the grid. The fragment is added only on a fresh start, since after recreation the
		// fragment manager restores the one already in the container and another add would stack a
		// second.
		if (isToShowList()) {
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction().add(R.id.container, new VideoListFragment()).commit();
			}
		} else {
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction().add(R.id.container, new VideoGridFragment()).commit();
			}
		}

		init();
		initImageLoader(getApplicationContext());
	}

	private boolean isToShowList() {
		SharedPreferences preferences = getSharedPreferences("isToShowList", Context.MODE_PRIVATE);
		return preferences.getBoolean("isToShowList", true);
	}


	/**
	 * Blocks a second rate dialog while one is open; set after rateDilog runs and cleared by each
	 * of its buttons.
	 */
	private boolean isShown = false;
	// Set once the activity is destroyed; it ends the rate dialog's animation thread.
	private volatile boolean destroyed = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		boolean shouldShow = showRate();
		if (shouldShow && !isShown) {
			rateDilog();
			isShown = true;
		}
	}

	/**
	 * Advances the stored counter while it is below 5 and reports whether it now equals 3. From 0,
	 * restarts store 1, 2, 3, and the third returns true; counting then stops at 5. Later stores
	 * -1, so the fourth restart after it (0, 1, 2, 3) shows the dialog again; Rate and No thanks
	 * store 10, which is never incremented and never 3.
	 */
	private boolean showRate() {
		SharedPreferences preferences = getSharedPreferences("rate", Context.MODE_PRIVATE);
		int rateCount = preferences.getInt("rate", 0);

		// count restarts up to 5; the rate dialog shows on the third
		if (rateCount < 5) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("rate", ++rateCount);
			editor.commit();
		}

		return (rateCount == 3);
	}

	/**
	 * Rate animation frame, 0 to 3; changed only by runnables posted to the UI thread and never
	 * reset, so a reopened dialog resumes from the frame where the last one stopped.
	 */
	private int imageIndex = 0;

	@SuppressWarnings("ResourceType")
	private void rateDilog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dilog_rate);
		dialog.setCancelable(false);
		dialog.show();

		final ImageView img = (ImageView) dialog.findViewById(R.id.imageView1);
		final Button btnRate = (Button) dialog
				.findViewById(R.id.button1);
		Button btnLater = (Button) dialog
				.findViewById(R.id.button2);
		Button btnNothanks = (Button) dialog
				.findViewById(R.id.button3);

		final Handler mHandler = new Handler();
		// Every 500 ms this posts a frame change through the handler, so setImageResource runs on
		// the UI thread. The frames cycle frst, scnd, thrd, fth, then wrap back to index 0. It
		// stops once the dialog is dismissed or the activity destroyed.
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (dialog.isShowing() && !destroyed) {
					try {
						Thread.sleep(500);
						mHandler.post(new Runnable() {
							@SuppressWarnings("ResourceType")
							@Override
							public void run() {
								if (imageIndex == 0) {
									++imageIndex;
									img.setImageResource(R.drawable.frst);
								} else if (imageIndex == 1) {
									++imageIndex;
									img.setImageResource(R.drawable.scnd);
								} else if (imageIndex == 2) {
									++imageIndex;
									img.setImageResource(R.drawable.thrd);
								} else if (imageIndex == 3) {
									imageIndex = 0;
									img.setImageResource(R.drawable.fth);
								}

							}
						});
					} catch (Exception e) {
					}
				}
			}
		});

		t.start();

		btnRate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences rate_preferences = getSharedPreferences("rate", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = rate_preferences.edit();
				// 10 is above the counting limit of 5, so showRate leaves it alone and never
				// returns true again.
				editor.putInt("rate", 10);
				editor.commit();

				Uri uri = Uri.parse("market://details?id="
						+ getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Without a store app only the dialog closes.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				isShown = false;
				dialog.dismiss();
			}
		});

		btnLater.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences rate_preferences = getSharedPreferences("rate", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = rate_preferences.edit();
				// -1 restarts the count one step below zero.
				editor.putInt("rate", -1);
				editor.commit();
				isShown = false;
				dialog.dismiss();
			}
		});

		btnNothanks.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences rate_preferences = getSharedPreferences("rate", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = rate_preferences.edit();
				editor.putInt("rate", 10);
				editor.commit();
				isShown = false;
				dialog.dismiss();

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS: {
				// Grant values are not read here. Equal array lengths, which an interrupted
				// request with two empty arrays also gives, finish this instance and start a new
				// one whose onCreate repeats the check; since OK has already stored the shown
				// flag, the new instance builds its UI whether or not storage was granted.
				if (permissions.length == grantResults.length) {
					finish();
					startActivity(new Intent(MainActivity.this, MainActivity.class));
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Returns true only when every requested permission is granted, and true for an empty array.
	 * Otherwise it shows an indefinite snackbar at the top of the content view whose Allow action
	 * requests the permissions field, not the passed array, with code MY_PERMISSIONS, and returns
	 * false.
	 */
	public boolean permissionsEnabled(Activity activity, String[] requestPermissions) {
		int permissionsAvailable = 0;
		for (int i = 0; i < requestPermissions.length; i++) {
			// check if having permission
			if (ContextCompat.checkSelfPermission(activity, requestPermissions[i]) == PackageManager.PERMISSION_GRANTED) {
				++permissionsAvailable;
			}
		}

		if (permissionsAvailable == requestPermissions.length) {
			return true;
		} else {

			Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please allow storage permission.", Snackbar.LENGTH_INDEFINITE)
					.setAction("Allow", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// request permission
							ActivityCompat.requestPermissions(MainActivity.this, permissions, MY_PERMISSIONS);
						}
					});
			// get snackbar view
			View snackbarView = snackbar.getView();

			// show the snackbar at the top of the screen
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
			params.gravity = Gravity.TOP;
			snackbarView.setLayoutParams(params);
			snackbar.show();

			return false;
		}
	}

	private void showPermissionAlert() {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage(buildString());
		builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ActivityCompat.requestPermissions(MainActivity.this, permissions, MY_PERMISSIONS);
				//local prefrence
				MySharePrefrences.setPermissionDialogShown(mContext, true);
			}
		});

		AlertDialog alertDialog = builder1.create();
		alertDialog.show();
		alertDialog.setCancelable(false);
		// The message view exists only after show(). Setting the text again as SPANNABLE with
		// LinkMovementMethod is what lets a tap on the Privacy Policy span open its link.
		TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
		messageText.setMovementMethod(LinkMovementMethod.getInstance());
		messageText.setText(buildString(), TextView.BufferType.SPANNABLE);
	}

	/**
	 * Each span range is counted back from the current end, so the offset must equal the length of
	 * the text just appended: 20 characters for the bold heading, 15 for Media & Storage and 14
	 * for Privacy Policy. SPAN_EXCLUSIVE_EXCLUSIVE keeps later appends outside each span.
	 */
	private SpannableStringBuilder buildString() {
		SpannableStringBuilder sb = new SpannableStringBuilder();

		sb.append("PERMISSIONS REQUIRED");
		StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
		sb.setSpan(boldSpan, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.append("\n");

		sb.append("Any Audio Converter access to the following.");
		sb.append("\n");
		sb.append("\n");

		sb.append("Media & Storage");
		StyleSpan styleBoldItalic = new StyleSpan(Typeface.BOLD_ITALIC);
		sb.setSpan(styleBoldItalic, sb.length() - 15, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.append("\n");

		sb.append("Any Audio Converter access your SD Card to save extracted audio from video, and play in future.");
		sb.append("\n");
		sb.append("\n");

		sb.append("Privacy Policy");
		String url = "http://www.apps.example/privacy/aac.html";
		sb.setSpan(new URLSpan(url), sb.length() - 14, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return sb;
	}

	/**
	 * Starts the setup when firstTime is unset or second_update still reads its default 1. A fresh
	 * install runs it; afterwards the flags read true and 2 and it is skipped; a device with
	 * firstTime but no second_update runs it once more.
	 */
	private void init() {

		SharedPreferences mPreferences = getSharedPreferences(
				"first_time", Context.MODE_PRIVATE);
		boolean firstTime = mPreferences.getBoolean("firstTime", false);

		SharedPreferences sPreferences = getSharedPreferences(
				"second_update", Context.MODE_PRIVATE);
		int secondUpdate = sPreferences.getInt("second_update", 1); // 1 until the setup has run for this version

		if (!firstTime || (secondUpdate == 1)) {

			// first time task
			new InitFFMPEG().execute("");

			// record the fact that the app has been started at least once

			SharedPreferences.Editor editor = mPreferences.edit();
			// Both flags are written right after the task starts, not when it ends, so a failed or
			// interrupted copy is not retried on a later launch.
			editor.putBoolean("firstTime", true);
			editor.commit();

			SharedPreferences.Editor editor_second = sPreferences.edit();
			editor_second.putInt("second_update", 2); // 2 put it now
			editor_second.commit();
		}
	}

	/**
	 * Shows a non-cancelable progress dialog, copies the assets and starts the SetupFFmpeg service
	 * on a worker thread, then closes the dialog. Failures in either step are printed and
	 * swallowed, and onPostExecute still runs with a null result, so the dialog closes after a
	 * failure too.
	 */
	private class InitFFMPEG extends AsyncTask<String, Void, String> {
		private ProgressDialog mmDialog;

		@Override
		protected String doInBackground(String... params) {
			try {
				copyAssets();

				// starting our service
				Intent service = new Intent(MainActivity.this,
						SetupFFmpeg.class);
				startService(service);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPreExecute() {
			try {
				mmDialog = new ProgressDialog(MainActivity.this);
				mmDialog.setTitle("Please wait");
				mmDialog.setMessage("FFmpeg firt time initiliaztion.");
				mmDialog.setCancelable(false);
				mmDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				mmDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies each entry at the root of the assets into the app's external files directory under
	 * the same name, overwriting earlier copies. An entry that cannot be opened or written, such
	 * as a subdirectory, is logged and skipped.
	 */
	private void copyAssets() {
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("");
		} catch (IOException e) {
			Log.e("tag", "Failed to get asset file list.", e);
		}
		for (String filename : files) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open(filename);
				File outFile = new File(getExternalFilesDir(null), filename);
				out = new FileOutputStream(outFile);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			} catch (IOException e) {
				Log.e("tag", "Failed to copy asset file: " + filename, e);
			}
		}
	}

	/**
	 * Writes only the count read on each pass, up to 1024 bytes, until read returns -1; neither
	 * stream is closed here.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

}
