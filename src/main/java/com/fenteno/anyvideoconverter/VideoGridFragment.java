/*
 * Lists the device's videos in a grid, with a title search, a switch to a list layout and an
 * action dialog for each video. onActivityCreated wires the views and listeners, then starts a
 * background load. When the load finishes, it fills list, copies it into searchTempList and builds
 * the adapter over list itself. filter later rewrites list in place from searchTempList, so the
 * adapter sees each change through the same object. A tap opens the dialog only while the shared
 * Singleton reports no conversion running, and each dialog button launches a screen or player for
 * that video and closes the dialog.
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
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteno.adapters.VidsAdapterGrid;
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

public class VideoGridFragment extends Fragment{
	private GridView listV;
	private VidsAdapterGrid adapter;
	private ProgressBar bar;
	private SearchView mSearch;
	/**
	 * list is the exact object the adapter displays, replaced by the background load and narrowed
	 * by filter; searchTempList keeps the full loaded set that filter rebuilds from.
	 */
	private List<VidsDetails>list,searchTempList;
	private AdView mAdView;
	private RelativeLayout relChangeGrid;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Without this call the framework never invokes onCreateOptionsMenu for this fragment, so
		// no search box or menu items would appear.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_vid_grid, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		ADI.adjustAdContainer(getActivity());
		mAdView = (AdView) getView().findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		relChangeGrid = (RelativeLayout) getView().findViewById(R.id.rel_change);
		listV = (GridView) getView().findViewById(R.id.gridView1);
		// The progress bar is looked up in the host activity's layout, not the fragment's view, so
		// hiding it affects the activity's own bar.
		bar = (ProgressBar) getActivity().findViewById(R.id.marker_progress);
		// Created before the load starts because onPostExecute adds the loaded videos into it.
		searchTempList = new ArrayList<VidsDetails>();
		listener();
		// The grid stays empty until the task's onPostExecute sets the adapter.
		new getAllSdCardVideo().execute();
	}

	
	/**
	 * Populate the menu in the action bar using xml
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		// Clearing first drops any items already in the menu, so only list_menu's items are shown.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.list_menu, menu);
		// This sets mSearch, which the item3 branch of onOptionsItemSelected relies on.
		searchList(menu);
		changeTextColor(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Handle action bar item clicks here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId()) {
		
		case R.id.item4:
			
			Intent intentSaved = new Intent(getActivity(), SavedAudio.class);
			startActivity(intentSaved);
			
			break;
			
		case R.id.item3: 
			 mSearch.setIconifiedByDefault(false);
			break;
			
		case R.id.item6:

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{ "feedback@mail.example"});
			i.putExtra(Intent.EXTRA_SUBJECT, "Video Converter Feedback");
			// If no app can take the chooser, the exception is swallowed and the tap does nothing.
			try {
			    startActivity(Intent.createChooser(i, "Send mail"));
			} catch (ActivityNotFoundException ex) {
			 
				
			}
			break;
			
		case R.id.item7:
			
			Intent intentHelp = new Intent(getActivity(), HelpUsedImageActivity.class);
			startActivity(intentHelp);
			
			break;
			
		case R.id.item8:
			// The store link is built from the app's own package name.
			Uri marketUri = Uri.parse("market://details?id="+getActivity().getPackageName());
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
			// Without a store app the tap does nothing.
			try {
				startActivity(marketIntent);
			} catch (ActivityNotFoundException ex) {
			}
			
			break;
		}
		// Every branch falls through to here, so the result is always the superclass's.
		return super.onOptionsItemSelected(item);
	}
	private void listener() 
	{
		relChangeGrid.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				VideoListFragment twoFragment = new VideoListFragment();
				// Swaps this fragment out of R.id.container for the list-layout fragment; the
				// commit is applied asynchronously.
				transaction.replace(R.id.container, twoFragment);
				transaction.commit();
				
				SharedPreferences preference = getActivity().getSharedPreferences("isToShowList", Context.MODE_PRIVATE);
    			SharedPreferences.Editor edit = preference.edit();
    			// Records the chosen layout under the key isToShowList, in a private preferences
    			// file of the same name.
    			edit.putBoolean("isToShowList",true);
    			edit.commit();
    			
				
				
			}
		});
		listV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if (!Singleton.getInstance().isMediaConverting() ) {
					
					// position indexes list, which filter may have narrowed, so it matches what
					// the grid currently shows.
					mp3ConvertDialog(list.get(position));
				}
				else
				{
					Toast.makeText(getActivity(), "Converting in process", Toast.LENGTH_LONG).show();
				}
				
			}
			
			
		});
		// The two true flags pause image loading both while scrolling and while flinging.
		listV.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
	}
	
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
			// Runs on a worker thread and assigns the field directly; onPostExecute reads it back
			// on the UI thread.
			list = new FetchVideoData().getVideos(getActivity());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// On a null or empty result the progress bar stays visible and the layout switch stays
			// hidden; a fragment no longer in its activity is left alone.
			if (list!=null && list.size()>0 && isAdded()) 
			{
				// addAll copies the element references, so clearing list in filter later leaves
				// this backup intact.
				searchTempList.addAll(list);
				// The adapter is handed list itself, not a copy, which is what lets filter update
				// the grid in place.
				adapter = new VidsAdapterGrid(getActivity(), R.layout.video_view_grid,list);
				listV.setAdapter(adapter);
				bar.setVisibility(View.GONE);
				relChangeGrid.setVisibility(View.VISIBLE);
				Animation animFadein = AnimationUtils.loadAnimation(getActivity(),R.anim.right_to_left);
       	     	relChangeGrid.startAnimation(animFadein);
			}
		}
	}
	
	/**
	 * Shows the mp3 convert dialog box
	 * @param vidDetail the selected video
	 */
	private void mp3ConvertDialog(VidsDetails vidDetail)
	{
		Dialog dialog=new Dialog(getActivity());
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.mp3_convert_dalog);
		dialog.show();
		listenerOnButtons(vidDetail,dialog);
	}
	
	private void changeTextColor(Menu menu)
	{
		// Three fixed ids are styled; each must exist in list_menu, otherwise mi is null and
		// getTitle throws.
		for (int i = 0; i < 3; i++) {
			MenuItem mi=null;
			if (i == 0) {
				mi = menu.findItem(R.id.item6);
			} else if (i == 1) {
				mi = menu.findItem(R.id.item7);
			} else if (i == 2) {

				mi = menu.findItem(R.id.item8);
			}
			String title = mi.getTitle().toString();
			Spannable newTitle = new SpannableString(title);
			// The span runs from 0 to the title's length, so the whole title takes the action bar
			// color.
			newTitle.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.act_bar_color)), 0, newTitle.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			mi.setTitle(newTitle);
}
		
		
	}
	
	/**
	 * Listener on the buttons of the convert mp3 dialog
	 * @param vidsDetails the selected video
	 * @param dialog the convert dialog
	 */
	private void listenerOnButtons(final  VidsDetails vidsDetails,final Dialog dialog)
	{
		dialog.findViewById(R.id.buttonSaveMP3).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent inttEditactivity = new Intent(getActivity(),EditActivity.class);
				// Passing the object as an extra requires VidsDetails to be Serializable or
				// Parcelable.
				inttEditactivity.putExtra("VideoDetailes", vidsDetails);
				startActivity(inttEditactivity);
				dialog.dismiss();
				
			}
		});
		
dialog.findViewById(R.id.buttonCopyAudio).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent inttEditactivity = new Intent(getActivity(),EditActivity.class);
				inttEditactivity.putExtra("VideoDetailes", vidsDetails);
				// The same screen as the save button, told apart only by the isAudio flag.
				inttEditactivity.putExtra("isAudio", true);
				startActivity(inttEditactivity);
				dialog.dismiss();
				
			}
		});
		
		
		dialog.findViewById(R.id.buttonPlay).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				// The video opens from its file path as a file Uri with a generic video type, so
				// any installed video player can handle it.
				intent.setDataAndType(Uri.fromFile(new File(vidsDetails.getPath())),"video/*");  
				startActivity(intent); 
				dialog.dismiss();
				
			}
		});
		dialog.findViewById(R.id.buttonDismiss).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.imageViewEdit).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the MP3 edit screen with the same VidsDetails extra key as EditActivity.
				Intent mp3Intent=new Intent(getActivity(),MP3Edit.class);
				mp3Intent.putExtra("VideoDetailes", vidsDetails);
				startActivity(mp3Intent);
				dialog.dismiss();
				
			}
		});
	}
	
	
	/**
	 * Intialize the SearchList 
	 */
	private void searchList(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.item3);
		// The search item's action view must be a support SearchView, or the cast fails.
		mSearch = (SearchView) MenuItemCompat.getActionView(item);
		Drawable icn = getResources().getDrawable( R.drawable.ic_search );
		ImageView imSearch = (ImageView) mSearch.findViewById(R.id.search_button);
		imSearch.setImageDrawable(icn);
		TextView txtSearch= (TextView)  mSearch.findViewById(R.id.search_src_text);
		txtSearch.setHintTextColor(Color.WHITE);
		txtSearch.setHint(R.string.serch_vid);
		ImageView imSearchIcn= (ImageView)  mSearch.findViewById(R.id.search_mag_icon);
		// A null drawable removes the magnifier icon inside the text field.
		imSearchIcn.setImageDrawable(null);

		mSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		       // the first query callback is ignored
		       private boolean firstEvent = true;

			@Override
			public boolean onQueryTextSubmit(String query) 
			{
				// firstEvent is shared by both callbacks, so only the very first event from either
				// one is dropped; returning true marks it handled.
				if (this.firstEvent)
				{
					this.firstEvent = false;
					return true;
				}  else {
					// The query is lowercased here and again in filter; both use the default
					// locale, so the second pass has no effect.
					filter(query.toLowerCase(Locale.getDefault()));
					return false;
				}
			}

			@Override
			public boolean onQueryTextChange(String newText) 
			{
				if (this.firstEvent)
				{
					this.firstEvent = false;
					return true;
				}  else {
					filter(newText.toLowerCase(Locale.getDefault()));
				    return false;
				}	
			}
		});
	}
	
	  public void filter(String charText) 
	  { 
		  // Until the loaded videos have an adapter there is nothing to filter.
		  if (adapter == null)
		  {return;}
		  charText = charText.toLowerCase(Locale.getDefault()); 
		  // list is emptied and refilled rather than replaced. For example, with stored titles
		  // "Beach Trip", "Birthday" and "Cat", the query "b" leaves the first two. An empty query
		  // restores all three.
		  if (list.size()>0) 
		  {list.clear();}
		  if (charText.length() == 0) 
		  {
			  if (searchTempList.size()> 0) 
			  { list.addAll(searchTempList); }
		  } 
		  else {
			  for (VidsDetails video : searchTempList) 
			  { 
				  // The match is a case-insensitive substring test, so "th" matches both
				  // "Birthday" and "Beach Trip"; there is no match on the start of the title
				  // alone.
				  if (video.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) 
				  {list.add(video);} 
			  } 
			 } 
		  // This makes the grid redraw from the rewritten list.
		  if (adapter != null) 
		  {adapter.notifyDataSetChanged();}
		  }
	
	
	 
}
