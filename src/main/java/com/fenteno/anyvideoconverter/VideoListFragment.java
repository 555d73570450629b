/*
 * Lists the device's videos in a ListView, loads a banner ad, and offers search, a switch to a
 * grid view, and an action dialog for each video. onActivityCreated looks up the views and wires
 * the listeners, then starts a background task. That task fetches the videos into list, copies
 * them into searchTempList, and attaches a VidsAdapter. Search rebuilds list from searchTempList
 * and refreshes the adapter. Tapping a row opens a dialog whose buttons start the edit, audio or
 * playback screens for that video. The options menu is rebuilt each time it is created, and its
 * search view is restyled before its listener is attached.
 */
package com.fenteno.anyvideoconverter;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteno.adapters.VidsAdapter;
import com.fenteno.anyac.R;
import com.fenteno.questn.HelpUsedImageActivity;
import com.fenteno.utils.ADI;
import com.fenteno.utils.Singleton;
import com.fenteno.utils.VidsDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoListFragment extends Fragment
{
	/**
	 * Tapping this toggle swaps in the grid fragment. It stays hidden until videos have loaded.
	 */
	private RelativeLayout relChangeGrid;
	private ListView listV;
	private ProgressBar bar;
	private VidsAdapter adapter;
	/**
	 * The videos shown now. filter clears and refills this same list object, and row clicks index
	 * into it, so positions follow the filtered contents.
	 */
	private List<VidsDetails> list;
	private SearchView mSearch;
	/**
	 * The full set of loaded videos, kept apart so that filtering can always rebuild list from it.
	 */
	private List<VidsDetails> searchTempList;
	private AdView mAdView;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
	{
		// This must be set for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);	
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// The ad container is adjusted before the ad view is looked up and asked to load.
		ADI.adjustAdContainer(getActivity());
		mAdView = (AdView)getView().findViewById(R.id.adView);
		mAdView.loadAd(new AdRequest.Builder().build());
		relChangeGrid = (RelativeLayout) getView().findViewById(R.id.rel_change);
		listV = (ListView) getView().findViewById(R.id.listView1);
		// The progress bar is looked up in the activity's layout, not the fragment's view.
		bar = (ProgressBar) getActivity().findViewById(R.id.marker_progress);
		// This must exist before the task starts, because onPostExecute adds the loaded videos to
		// it.
		searchTempList = new ArrayList<VidsDetails>();
		// Views must be assigned before this call, since listener() sets click and scroll handlers
		// on relChangeGrid and listV.
		listener();
		new getAllSdCardVideo().execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// Clearing first stops the activity's items and this fragment's items from both appearing
		// when the menu is rebuilt.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.list_menu, menu);
		// Both helpers look up items by id, so they must run after the menu has been inflated.
		searchList(menu);
		changeTextColor(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case R.id.item8:
		{
			// The market scheme opens this app's own store page, found by its package name.
			Uri uri = Uri.parse("market://details?id="+getActivity().getPackageName()); 
			Intent goToMarket = new Intent(Intent.ACTION_VIEW,uri); 
			// Without a store app the tap does nothing.
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException ex) {}
			break;
		}
		case R.id.item3:
			// Turning off iconified-by-default expands the search field instead of leaving only
			// the icon.
			mSearch.setIconifiedByDefault(false);
			break;
			
		case R.id.item4:
			startActivity(new Intent(getActivity(),SavedAudio.class));
			break;
			
		case R.id.item7:
			startActivity(new Intent(getActivity(),HelpUsedImageActivity.class));
			break;
			
		case R.id.item6:
			   // The rfc822 type limits the chooser to email apps. Without one, the exception is
			   // caught and nothing happens.
			   Intent i = new Intent(Intent.ACTION_SEND);
			    i.setType("message/rfc822");
			    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
			    i.putExtra(Intent.EXTRA_SUBJECT, "Video Converter Feedback");
			    try {
			        startActivity(Intent.createChooser(i, "Send mail"));
			    } catch (ActivityNotFoundException ex) {}
			   break;	
		}
		// Every case falls through to the superclass result rather than returning true itself.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads the video list off the UI thread, then fills the list view on the UI thread.
	 */
	private class getAllSdCardVideo extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params)
		{
			// This assigns the shared field from a background thread. The UI reads it only after
			// onPostExecute runs.
			list = new FetchVideoData().getVideos(getActivity());
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// An empty or null result leaves the progress bar showing and the grid toggle hidden,
			// and a fragment no longer in its activity is left alone.
			if(list != null && list.size() > 0 && isAdded())
			{
			searchTempList.addAll(list);
			adapter = new VidsAdapter(getActivity(), R.layout.video_view,list);
			listV.setAdapter(adapter);
			bar.setVisibility(View.GONE);
			relChangeGrid.setVisibility(View.VISIBLE);
			Animation animFadein = AnimationUtils.loadAnimation(getActivity(),
		            R.anim.right_to_left);
			relChangeGrid.startAnimation(animFadein);
			}
		}
	}

	private void mp3ConvertDialog(VidsDetails vidsDetails)
	{
		// setContentView must come before listenerOnButtons, because that method finds the buttons
		// through the dialog.
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.mp3_convert_dalog);
		dialog.show();
		listenerOnButtons(vidsDetails,dialog);	
	}

	private void listener()
	{
		relChangeGrid.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					VideoGridFragment fragmentTwo = new VideoGridFragment();
					fragmentTransaction.replace(R.id.container, fragmentTwo);
					fragmentTransaction.commit();
					// The preference file and its key share the name isToShowList, and false is
					// stored there when the user switches to the grid.
					SharedPreferences preferences = getActivity().getSharedPreferences("isToShowList", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("isToShowList", false);
					editor.commit();
				}
				catch(Exception e)
				{e.printStackTrace();}
			}
		});

		listV.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				// While the shared converter flag is set, the dialog is not opened, so only one
				// conversion runs at a time.
				if(!Singleton.getInstance().isMediaConverting())
					mp3ConvertDialog(list.get(position));			
				else
					Toast.makeText(getActivity(), "Converting in process", Toast.LENGTH_LONG).show();
			}
		});

		// With both flags true, image loading pauses while the list is scrolled or flung and
		// resumes when it stops.
		listV.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),true, true));
	}

	/**
	 * Each action button starts its screen and then dismisses the dialog. The video is passed
	 * under the extra key VideoDetailes.
	 */
	private void listenerOnButtons(final VidsDetails vidsDetails,final Dialog dialog)
	{				
		dialog.findViewById(R.id.buttonSaveMP3).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(getActivity(),EditActivity.class);
				intent.putExtra("VideoDetailes", vidsDetails);
				startActivity(intent);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.buttonCopyAudio).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(getActivity(),EditActivity.class);
				intent.putExtra("VideoDetailes", vidsDetails);
				// This is the same screen as the save button, with the isAudio flag set to true.
				intent.putExtra("isAudio", true);
				startActivity(intent);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.buttonPlay).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The file's URI is passed, with a generic video type, so any video player can
				// offer to open it.
				intent.setDataAndType(Uri.fromFile(new File(vidsDetails.getPath())), "video/*");
				startActivity(intent);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.buttonDismiss).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		dialog.findViewById(R.id.imageViewEdit).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(getActivity(),MP3Edit.class);
				intent.putExtra("VideoDetailes", vidsDetails);
				startActivity(intent);
				dialog.dismiss();
			}
		});
	}

	protected void loadAnimEditText(final Dialog dialog)
	{
		final Animation animFadeinTitle = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_in);
		final Animation animFadeinAlbum = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_in);
		final Animation animFadeinAsrtist = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_in);
		final Animation animFadeinGenre = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_in);
		final Animation animFadeinYr = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fade_in);


		// The title field fades in at once. Each listener below starts the next field when its own
		// animation starts: title starts album, album starts artist, artist starts genre, genre
		// starts year.
		dialog.findViewById(R.id.editTextTitle).startAnimation(animFadeinTitle);
		animFadeinTitle.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				dialog.findViewById(R.id.editTextAlbum).startAnimation(animFadeinAlbum);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		animFadeinAlbum.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				dialog.findViewById(R.id.editTextAsrtist).startAnimation(animFadeinAsrtist);

			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		animFadeinAsrtist.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				dialog.findViewById(R.id.editTextGenre).startAnimation(animFadeinGenre);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		animFadeinGenre.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				dialog.findViewById(R.id.editTextYr).startAnimation(animFadeinYr);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	/**
	 * Only the three items item6, item7 and item8 are recoloured. If any of them is missing from
	 * the inflated menu, mi is null and getTitle throws.
	 */
	private void changeTextColor(Menu menu) 
	{
		for(int i=0; i<3; i++)
		{
			MenuItem mi=null;
			if(i==0)
				mi = menu.findItem(R.id.item6);
			else if(i==1)
				mi = menu.findItem(R.id.item7);
			else if(i==2)
				mi = menu.findItem(R.id.item8);
			String title = mi.getTitle().toString();

			Spannable newTitle = new SpannableString(title);
			// The span covers the whole title, from 0 to its length, so every character takes the
			// action bar colour.
			newTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.act_bar_color)), 0, newTitle.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			mi.setTitle(newTitle);
		}
	}

	protected void showPopUpMenu(View v, int ps) 
	{
		PopupMenu popupMenuCompat = new PopupMenu(getActivity(), v);
		MenuInflater inflater = popupMenuCompat.getMenuInflater();
		inflater.inflate(R.menu.popup_main, popupMenuCompat.getMenu());
		popupMenuCompat.setOnMenuItemClickListener (new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId())
				{
				}
				return false;
			}
		});

		popupMenuCompat.show(); // showing popup menu
	}
	
	private void searchList(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.item3);
		mSearch = (SearchView) MenuItemCompat.getActionView(item);
		// The default search button icon is replaced with the app's own drawable.
		Drawable icn= getResources().getDrawable(R.drawable.ic_search);
		ImageView imSearch = (ImageView) mSearch.findViewById(R.id.search_button);
		imSearch.setImageDrawable(icn);
		TextView txtSearch = ((TextView) mSearch.findViewById(R.id.search_src_text));   
		txtSearch.setHintTextColor(Color.WHITE);
		txtSearch.setHint(R.string.serch_vid);
		ImageView imgSearch = ((ImageView) mSearch.findViewById(R.id.search_mag_icon));
		// A null drawable removes the magnifier icon shown inside the expanded field.
		imgSearch.setImageDrawable(null);

		// The very first query event is swallowed without filtering
		mSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			private boolean firstEvent = true;
			@Override
			public boolean onQueryTextSubmit(String text)
			{
				if (firstEvent) {
					firstEvent = false;
					return true;
				}
				else
				{
					// Queries are lowercased here and again in filter. Matching ignores case
					// either way.
					filter(text.toLowerCase(Locale.getDefault()));
					return false;
				}
			}

			@Override
			public boolean onQueryTextChange(String text) 
			{		
				if (firstEvent) 
				{
					firstEvent = false;
					return true;
				}
				else
					filter(text.toLowerCase(Locale.getDefault()));
				return false;
			}
		});
	}

	/**
	 * Rebuilds list from searchTempList by case-insensitive substring match on the title. For
	 * example, the query "Cat" becomes "cat" and keeps a video titled "My Cat Video" ("my cat
	 * video").
	 */
	public void filter(String charText) 
	{
		// Until the loaded videos have an adapter there is nothing to filter.
		if(adapter == null)
			return;
		charText = charText.toLowerCase(Locale.getDefault());
		if(list.size() > 0)
			list.clear();
		// An empty query restores every loaded video.
		if (charText.length() == 0) 
		{
			if(searchTempList.size() > 0)
				list.addAll(searchTempList);
		} else 
		{
			for (VidsDetails video : searchTempList) 
			{
				if (video.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) 
					list.add(video);
			}
		}
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}

}
