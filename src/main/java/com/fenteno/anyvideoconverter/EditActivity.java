/*
 * Screen that shows a chosen video's cover, duration, output path and format, then starts its
 * conversion to an MP3 or AAC audio file and follows its progress. onCreate reads the video
 * details, audio metadata, AAC flag and codec from the launching intent, fills the views, wires
 * the buttons and registers a receiver for the "OnComplete" broadcast. The convert button hands
 * the video file, a numbered title and metadata to ExtractMP3, with this activity as the progress
 * listener. Progress calls update the bar and percentage text, and the completion broadcast stores
 * the produced file and reveals the play and share controls that use it.
 */
package com.fenteno.anyvideoconverter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteno.anyac.R;
import com.fenteno.helpmp3.ExtractMP3;
import com.fenteno.utils.ADI;
import com.fenteno.utils.VidsDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;

public class EditActivity extends AppCompatActivity implements ExtractMP3.MP3ConvertProgress{
	private ImageView imgCover,imgShare;
	private Button btnConvert,btnPlay;
	private ProgressBar seekBar;
	private TextView txtViewFileConvertercent,txtViewFileMaxPercent,txtViewPath,txtViewFileType,txtViewFileDur;
	private VidsDetails details;
	private AudioMetaData metaData;
	/**
	 * Set from the "isAudio" extra; when true the output is AAC, no bitrate is passed, and the
	 * cover shows a placeholder icon.
	 */
	private boolean isAAC=false;
	/**
	 * Stays null until the completion broadcast delivers the produced file's path; the play and
	 * share handlers both read it.
	 */
	private File audioFile;
	private LinearLayout btnDivider;
	/**
	 * Expected as a bitrate value and a bitrate type separated by whitespace, for example "192k
	 * VBR".
	 */
	private String codec=null;
	private InterstitialAd mInterstitial;
	private AdView mAdView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		ActionBar aB=getSupportActionBar();
		aB.setTitle(null);
		aB.setHomeButtonEnabled(true);
		ADI.adjustAdContainer(this);
		// Look up the AdView as a resource and load a request.
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		capturingViews();
		listenerBtns();
		// The extra keys must match those used by the activity that starts this screen; details
		// stays null if the extra is absent, and then no values are filled in.
		details=(VidsDetails) getIntent().getSerializableExtra("VideoDetailes");
		metaData=(AudioMetaData) getIntent().getSerializableExtra("AudioMetaData");
		isAAC=getIntent().getBooleanExtra("isAudio", false);
		codec=getIntent().getStringExtra("Codec");
		if(details!=null){
			setValues();
		}
		// Play and its divider stay hidden until the receiver reports a finished file.
		btnPlay.setVisibility(View.GONE);
		btnDivider.setVisibility(View.GONE);
		// The receiver unregisters itself after the first broadcast that carries extras, or when
		// the screen is destroyed before one came.
		registerReceiver(receiver, new IntentFilter("OnComplete"));
		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdUnitId(getResources().getString(R.string.ads_intertial));
		AdRequest aRequest = new AdRequest.Builder().build();
		mInterstitial.loadAd(aRequest);

		// The interstitial is shown as soon as it finishes loading, with no user action needed.
		mInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if(mInterstitial.isLoaded()){
					mInterstitial.show();
				}
			}
		});
	}

	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver may already have unregistered itself, and a second unregister would throw
		// IllegalArgumentException.
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// Already unregistered by the completion broadcast.
		}
	}

	private void setValues(){
		String[] projection=new String[]{MediaStore.Video.Thumbnails.DATA,MediaStore.Video.Thumbnails.VIDEO_ID};
		int ID=details.getId();
		// Looks up the stored thumbnail for this video id; only the first matching row's file path
		// is used.
		Cursor cursor=getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Thumbnails.VIDEO_ID+"="+ID, null, null);
		String path=null;
		if(cursor.moveToFirst()){
			path=cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
		}
		cursor.close();
		// The cover is set only when a thumbnail exists: for AAC a placeholder icon, otherwise the
		// embedded art bytes from the metadata, falling back to the thumbnail file.
		if(path!=null){
			if(!isAAC){
				if(metaData!=null){
					if(metaData.getBytArray()!=null){
						Bitmap btmp=BitmapFactory.decodeByteArray(metaData.getBytArray(), 0, metaData.getBytArray().length);
						imgCover.setImageBitmap(btmp);
					}else{
						imgCover.setImageURI(Uri.parse(path));
					}
				}else{
					imgCover.setImageURI(Uri.parse(path));
				}
			}else{
				imgCover.setImageResource(R.drawable.ic_no_icon);
			}
		}
		if(details.getDuration()!=null)txtViewFileDur.setText(details.getDuration());
		if(details.getPath()!=null){
			// The shown path is built as external storage + "/fnxApps/vidtomp3/mp3/" + title +
			// ".aac" or ".mp3".
			File f=new File(Environment.getExternalStorageDirectory()+"/fnxApps/vidtomp3/mp3");
			if(isAAC){
				String pth=f.getAbsolutePath()+"/"+details.getTitle()+".aac";
				txtViewPath.setText(pth);
			}else{
				String pth=f.getAbsolutePath()+"/"+details.getTitle()+".mp3";
				txtViewPath.setText(pth);
			}
		}
		if(isAAC){
			txtViewFileType.setText("AAC");
		}else{
			txtViewFileType.setText("MP3");
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:finish();
		break;
		case R.id.item4:
			startActivity(new Intent(this,SavedAudio.class));
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void capturingViews(){
		imgCover=(ImageView)findViewById(R.id.imageViewCover);
		imgShare=(ImageView)findViewById(R.id.imageView1);
		seekBar=(ProgressBar)findViewById(R.id.seekBarConvertStatus);
		txtViewFileConvertercent=(TextView)findViewById(R.id.textViewpercentConvert);
		txtViewFileMaxPercent=(TextView)findViewById(R.id.textViewTp);
		txtViewPath=(TextView)findViewById(R.id.textViewRealPath);
		txtViewFileType=(TextView)findViewById(R.id.textViewMp3OrAAc);
		txtViewFileDur=(TextView)findViewById(R.id.textViewDurr);
		btnConvert=(Button)findViewById(R.id.buttonProcess);
		btnPlay=(Button)findViewById(R.id.buttonReset);
		btnDivider=(LinearLayout)findViewById(R.id.lin);
	}

	private void listenerBtns(){
		btnConvert.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// AAC conversion passes null for the bitrate type and value, so ExtractMP3
				// receives only the file, title and metadata.
				if(isAAC){
					File f=new File(details.getPath());
					int fileNumber=getMP3FileIncrementNumber();
					String fTitle=details.getTitle()+"_"+fileNumber;
					new ExtractMP3(EditActivity.this, f, null, null, fTitle, metaData);
					Toast.makeText(EditActivity.this, "Converting...", Toast.LENGTH_SHORT).show();
				}else{
					if(metaData!=null){
						File f=new File(details.getPath());
						int fileNumber=getMP3FileIncrementNumber();
						String fTitle=details.getTitle()+"_"+fileNumber;
						String btValue="128k";
						String btType="CBR";
						if(codec!=null){
							// For codec "192k VBR" the split gives btValue "192k" and btType
							// "VBR"; a codec with fewer than two tokens would throw here.
							btValue=codec.split("\\s+")[0];
							btType=codec.split("\\s+")[1];
						}
						new ExtractMP3(EditActivity.this, f, btType, btValue, fTitle, metaData);
						Toast.makeText(EditActivity.this, "Converting...", Toast.LENGTH_SHORT).show();
					}else{
						File f=new File(details.getPath());
						int fileNumber=getMP3FileIncrementNumber();
						String fTitle=details.getTitle()+"_"+fileNumber;
						// With no metadata from the intent, defaults are built and kept in the
						// field, and the conversion uses 128k CBR.
						metaData=getMataData(fTitle);
						new ExtractMP3(EditActivity.this, f, "CBR", "128k", fTitle, metaData);
						Toast.makeText(EditActivity.this, "Converting...", Toast.LENGTH_SHORT).show();
					}
				}
				// Disabling the button stops a second conversion from starting on this screen.
				btnConvert.setClickable(false);
			}
		});

		btnPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(audioFile), "audio/*");
				startActivity(intent);
			}
		});

		imgShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent(
						android.content.Intent.ACTION_SEND); 

				shareIntent.setType("audio/*");

				shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(audioFile));
				startActivity(Intent.createChooser(shareIntent,"Share via"));
			}
		});
	}
	/**
	 * Reads a persisted counter (0 if absent), stores it plus one and returns the new value, so
	 * the first call returns 1 and a title becomes e.g. "clip_1"; commit writes synchronously so
	 * the next call sees the update.
	 */
	private int getMP3FileIncrementNumber(){
		SharedPreferences pref=getSharedPreferences("MP3FileIncrementNumber", MODE_PRIVATE);
		int value=pref.getInt("MP3FileIncrementNumber", 0);
		SharedPreferences.Editor edt=pref.edit();
		value++;
		edt.putInt("MP3FileIncrementNumber", value);
		edt.commit();
		return value;
	}
	@Override
	public void progress(final int current, final int max) {
		try{
			seekBar.setMax(max);
			seekBar.setProgress(current);
			if(current>0){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Integer division truncates before formatting: current 37 of max 80 gives
						// 3700/80 = 46, shown as "46%".
						double d = current * 100/max;
						String per = new DecimalFormat("##").format(d);
						txtViewFileConvertercent.setText(per +"%");
						// Once current reaches max the percentage is replaced by "Completed" and
						// the max label is hidden.
						if(current==max){
							txtViewFileConvertercent.setText("Completed");
							txtViewFileMaxPercent.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Fills fixed default tag values and, when the video has a thumbnail, attaches it as PNG bytes
	 * for the cover art.
	 */
	public AudioMetaData getMataData(String fTitle){
		AudioMetaData amd=new AudioMetaData();
		amd.setAudioTitle(fTitle);
		amd.setAudioAlbum("fenteNo");
		amd.setAudioArtist("unknown");
		amd.setAudioGenre("My Style");
		amd.setAudioYear("2014");
		Bitmap bmp=getBtmp(details.getId());
		if(bmp!=null){
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 0 does not lower the image quality.
			bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
			byte[] bitmapdata = bos.toByteArray();
			if(bitmapdata!=null){
				amd.setBytArray(bitmapdata);
			}
		}
		return amd;
	}
	
	private Bitmap getBtmp(int id){
		String path=getThumbPath(id);
		// Videos without a stored thumbnail have no cover
		if(path==null){
			return null;
		}
		Bitmap bitmap=BitmapFactory.decodeFile(new File(path).getAbsolutePath());
		if(bitmap!=null){
			// The thumbnail is scaled to the cover view's current size, so this relies on that
			// view already being laid out.
			bitmap=Bitmap.createScaledBitmap(bitmap,imgCover.getWidth(), imgCover.getHeight(), false);
		}
		return bitmap;
	}


	private String getThumbPath(int id){
		String[] projection=new String[]{MediaStore.Video.Thumbnails.DATA,MediaStore.Video.Thumbnails.VIDEO_ID};
		Cursor cursor=getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Thumbnails.VIDEO_ID+"="+id, null, null);
		String path=null;
		if(cursor.moveToFirst()){
			path=cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
		}
		cursor.close();

		return path;
	}

	/**
	 * Handles the "OnComplete" broadcast: its "Audfile" extra becomes audioFile, play, divider and
	 * share become visible, and the receiver unregisters itself; a broadcast without extras is
	 * ignored and listening continues.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras=intent.getExtras();
			if(extras!=null){
				String audfile=extras.getString("Audfile");
				btnPlay.setVisibility(View.VISIBLE);
				btnDivider.setVisibility(View.VISIBLE);
				audioFile=new File(audfile);
				imgShare.setVisibility(View.VISIBLE);
				unregisterReceiver(receiver);
			}
		}
	};
}
