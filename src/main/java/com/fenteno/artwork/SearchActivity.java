package com.fenteno.artwork;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.fenteno.adapters.CustomArrayAdapter;
import com.fenteno.anyac.R;
import com.fenteno.utils.ImageInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user search images and returns the chosen image's download URL to the caller under the
 * extra key "URL", with RESULT_OK.
 */
public class SearchActivity extends AppCompatActivity {
	// The stored setting that holds the image search service's address.
	public static final String SEARCH_ADDRESS = "search_address";
	private GridView girdImageview;
 
	private EditText txtSearchText;
	private CustomArrayAdapter  cusadapter;
	private ArrayList<Object> listImages = null;
	private ArrayList<ImageInfo> list_images=null;
	private getImagesTask searchTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		capturingViews();
		listener();
		// This one list fills the grid and backs the click handler; each search clears and
		// refills it rather than replacing it.
		list_images = new ArrayList<ImageInfo>();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings)
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_md, R.anim.rot_in);
	}

	private void listener() {
	 
		txtSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// A search key press starts a new task once the previous one has shown its
					// results; earlier tasks are not cancelled.
					if (searchTask == null || searchTask.getStatus() == AsyncTask.Status.FINISHED) {
						searchTask = new getImagesTask();
						searchTask.execute();
					}
					handled = true;
				}
				return handled;
			}
		});

		girdImageview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				try {
					// The position indexes list_images directly, which holds because the grid
					// adapter is built from a copy of this list.
					String url = list_images.get(position).getDownloadURL();
					Intent resultIntent = new Intent();
					Bundle mBundle = new Bundle();
					mBundle.putString("URL", url);
					resultIntent.putExtras(mBundle);
					setResult(RESULT_OK, resultIntent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void capturingViews() {
		 
		girdImageview = (GridView) findViewById(R.id.gridView1);
		txtSearchText = (EditText) findViewById(R.id.editText1);
	}

	public ArrayList<Object> getImageList(JSONArray resultArray) {
		try {
			for (int i = 0; i < resultArray.length(); i++) {

				JSONObject obj = resultArray.getJSONObject(i);

				ImageInfo obec = new ImageInfo();

				// A missing key throws and ends this page's loop; entries added before it stay in
				// the list.
				obec.setThumbUrl(obj.getString("tbUrl"));
				obec.setDownloadURL(obj.getString("url"));
				list_images.add(obec);

			}
			return listImages;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void SetGridViewAdapter(ArrayList<ImageInfo> pictures) {
		cusadapter = new CustomArrayAdapter(SearchActivity.this,
				R.layout.grid_image, pictures);
		girdImageview.setAdapter(cusadapter);
	}

	public class getImagesTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog dialog;
		JSONObject json;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			dialog = ProgressDialog.show(SearchActivity.this, "",
					getString(R.string.pls_wt));

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Drops the previous search's results so a new query does not append to them.
			if (list_images.size() > 0) {
				list_images.clear();
			}

			// Nine pages of eight results (rsz=8), with start values 0, 8, ... 64, so up to 72
			// images.
			String address = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this)
					.getString(SEARCH_ADDRESS, "https://ajax.googleapis.com/ajax/services/search/images");
			for (int i = 0; i < 9; i++) {
				try {
					final String index = String.valueOf(i * 8);
					// The query is trimmed and URI-encoded so spaces and symbols survive in the
					// query string.
					final String final_url = String
							.format("%s?v=1.0&rsz=8&q=%s&start=%s", address,
									Uri.encode(txtSearchText.getText().toString()
											.trim()), index);

					URL url = new URL(final_url);
					URLConnection connection = url.openConnection();
					String line;
					StringBuilder builder = new StringBuilder();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(connection.getInputStream()));
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					reader.close();
					json = new JSONObject(builder.toString());
					JSONObject responseData = json.getJSONObject("responseData");
					JSONArray resultArray = responseData.getJSONArray("results");
					// Results are appended to list_images; the return value is not used.
					getImageList(resultArray);
				} catch (MalformedURLException e) {

					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			try {

				// With no results the adapter is not replaced. The grid gets a copy, so the next
				// search can clear and fill list_images off the main thread.
				if (list_images.size() > 0) {
					SetGridViewAdapter(new ArrayList<ImageInfo>(list_images));
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

		}
	}

}
