/*
 * Reads the tags of every file in fnxApps/vidtomp3/mp3 under external storage into AudioInfo rows.
 * onCreate loads an ad and starts GetAllSavedMP3SdCardAudio, whose fetchAudio runs off the UI
 * thread; onPostExecute copies the result into searchTempList and binds an AdapterSaveMP3 to list.
 * list is the adapter's live data: filter clears and refills it from searchTempList, and the
 * dialog actions look up the tapped row by its position in list, so they act on the row as
 * currently filtered.
 */
package com.fenteno.anyvideoconverter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenteno.adapters.AdapterSaveMP3;
import com.fenteno.anyac.R;
import com.fenteno.utils.ADI;
import com.fenteno.utils.AudioInfo;
import com.fenteno.utils.TimeUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the audio files saved under fenteNo/vidtomp3/mp3 on external storage, newest first. Rows
 * can be searched by title, and tapping a row opens an action dialog.
 */
public class SavedAudio extends AppCompatActivity {

    private SearchView mSearch;
    private ListView listV;
    /**
     * The rows the adapter shows; after a search it holds only the matches, so dialog positions
     * index into it.
     */
    private List<AudioInfo> list;
    /**
     * Every loaded entry, filled once after loading; filter rebuilds list from it and delete
     * removes from both.
     */
    private List<AudioInfo> searchTempList;
    /**
     * Stays null until loading finds at least one file.
     */
    private AdapterSaveMP3 adapter;
    private AdView mAdView;
    private ProgressBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_audio);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(null);
        actionBar.setHomeButtonEnabled(true);
        //ad code
        ADI.adjustAdContainer(this);
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Created before the load starts, since onPostExecute and filter both use it.
        searchTempList = new ArrayList<>();
        listV = (ListView) findViewById(R.id.listView1);
        bar = (ProgressBar) findViewById(R.id.marker_progress);
        // The menu and search can exist before this load finishes; filter returns early until the
        // adapter has been made.
        new GetAllSavedMP3SdCardAudio().execute();

        listener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.saved_audio, menu);
        searchList(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The Home/Up button closes this screen.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            // Home closes the screen and the item still goes on to the default handler.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    private void listener() {
        listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // position is the row's index in list, which every dialog action uses.
                mp3ConvertDialog(position);
            }


        });

    }

    /**
     * Opens a non-cancelable action dialog for the tapped row; only its buttons close it, and
     * listenerOnButtons binds each to the row's position.
     */
    private void mp3ConvertDialog(final int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dilog_audio_save);
        dialog.setCancelable(false);
        dialog.show();

        listenerOnButtons(dialog, position);

    }

    /**
     * By view id, buttonSaveMP3 opens the file, buttonCopyAudio shares it, buttonPlay deletes it,
     * buttonInfo shows its tags and buttonDismiss only closes the dialog.
     */
    private void listenerOnButtons(final Dialog dialog, final int position) {

        View btnOpen = dialog.findViewById(R.id.buttonSaveMP3);
        btnOpen.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                File file = new File(list.get(position).getPath());
                intent.setDataAndType(Uri.fromFile(file), "audio/*");
                startActivity(intent);
                dialog.dismiss();
            }
        });

        View btnShare = dialog.findViewById(R.id.buttonCopyAudio);
        btnShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                File file = new File(list.get(position).getPath());
                if (file != null) {


                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("audio/*");
                    // The file Uri goes in EXTRA_STREAM, and the chooser titled Share via lets the
                    // user pick the receiving app.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    startActivity(Intent.createChooser(intent, "Share via"));


                }
                dialog.dismiss();
            }
        });

        View btnDelete = dialog.findViewById(R.id.buttonPlay);
        btnDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                File file = new File(list.get(position).getPath());
                if (file != null) {
                    if (file.delete()) {
                        // The row is removed, from the shown list and from the full set that
                        // searches rebuild it from, only when the file was actually deleted.
                        // Otherwise the dialog just closes.
                        searchTempList.remove(list.remove(position));
                        // Both lists hold the same AudioInfo instances, so the entry returned by
                        // the int overload list.remove(position) is found by the object overload
                        // on searchTempList; the adapter is notified because it reads list
                        // directly.
                        adapter.notifyDataSetChanged();

                        Toast.makeText(SavedAudio.this,
                                getString(R.string.dlt_success), Toast.LENGTH_SHORT)
                                .show();
                    }

                }
                dialog.dismiss();
            }
        });

        View btnInfo = dialog.findViewById(R.id.buttonInfo);
        btnInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The action dialog closes before the tag dialog opens, so the two are never shown
                // together.
                dialog.dismiss();
                showMetaData(list.get(position).getPath());
            }
        });

        View btnDismiss = dialog.findViewById(R.id.buttonDismiss);
        btnDismiss.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Reads one file's tags on the UI thread and shows them in a dialog titled with the file name,
     * with the embedded cover as its view when present. The picture is decoded before release
     * frees the retriever. Duration goes to TimeUtils.toFormattedTime as milliseconds, and bitrate
     * is shown in kb/s by integer division: 128000 gives 128 kb/s, 127999 gives 127 kb/s.
     */
    protected void showMetaData(String path) {
        MediaMetadataRetriever mData = new MediaMetadataRetriever();
        mData.setDataSource(path);

        String album = mData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String artist = mData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String dur = mData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String bitrate = mData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        String genre = mData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        String year = mData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        final byte[] art = mData.getEmbeddedPicture();
        Bitmap songImage = null;
        if (null != art) {
            songImage = BitmapFactory.decodeByteArray(art, 0, art.length);
        }
        try {
            mData.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Missing tags read "unknown", as in the list.
        String info = "Album: " + orUnknown(album)
                + "\nArtist: " + orUnknown(artist)
                + "\nDuration: " + (dur != null ? TimeUtils.toFormattedTime(Integer.valueOf(dur)) : "unknown")
                + "\nBitrate: " + (bitrate != null ? Integer.valueOf(bitrate) / 1000 + " kb/s" : "unknown")
                + "\nGenre: " + orUnknown(genre)
                + "\nYear: " + orUnknown(year);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(new File(path).getName())
                .setMessage(info)
                .setPositiveButton("Close", null);
        if (songImage != null) {
            ImageView cover = new ImageView(this);
            cover.setImageBitmap(songImage);
            cover.setAdjustViewBounds(true);
            builder.setView(cover);
        }
        builder.show();
    }

    /**
     * Substitutes unknown for a missing tag.
     */
    private static String orUnknown(String value) {
        return value != null ? value : "unknown";
    }

    /**
     * Builds one AudioInfo per readable file, sorted newest first by modification time. Each file
     * gets its own retriever, and any exception while reading one file, such as setDataSource
     * failing on a file it cannot read, skips only that file. Missing album, duration or title
     * become unknown, and a missing picture leaves the bitmap null. Returns an empty list when the
     * folder is missing or unlistable, since listFiles then gives null.
     */
    public ArrayList<AudioInfo> fetchAudio() {

        final ArrayList<AudioInfo> arrayList = new ArrayList<>();
        final File file = new File(Environment.getExternalStorageDirectory()
                + "/fnxApps/vidtomp3/mp3");

        final File[] audioFiles = file.listFiles();

        if (audioFiles != null) {
            // newest first
            Arrays.sort(audioFiles, new Comparator<File>() {
                @Override
                public int compare(File object1, File object2) {
                    // Reverses the ascending Long comparison: files modified at 100 and 200
                    // compare as -1, times -1 gives 1, so the file at 200 sorts first.
                    return (Long.valueOf((object1.lastModified()))
                            .compareTo(object2.lastModified())) * -1;
                }
            });
            for (File audioFile : audioFiles) {
                try {
                    AudioInfo info = new AudioInfo();

                    MediaMetadataRetriever mData = new MediaMetadataRetriever();
                    mData.setDataSource(audioFile.getAbsolutePath());

                    String dur, path, title, album, type = null;
// path
                    path = audioFile.getPath();
                    info.setPath(path);
// album name
                    album = mData
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    if (album != null) {
                        info.setAlbum(album);
                    } else {
                        info.setAlbum("unknown");
                    }
// duration
                    dur = mData
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (dur != null) {
                        // The duration tag is in milliseconds; a value that is not a number throws
                        // here and the outer catch drops the whole file.
                        info.setDur(TimeUtils.toFormattedTime(Integer
                                .valueOf(dur)));
                    } else {
                        info.setDur("unknown");
                    }
// title
                    title = mData
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    if (title != null) {
                        // The title is what search matches, so a file with no title tag is found
                        // only by queries contained in unknown, such as kno.
                        info.setTitile(title);
                    } else {
                        info.setTitile("unknown");
                    }
// type
                    String fileName = audioFile.getName();
                    // The type is the text after the last dot. "a.mp3" and "a.b.mp3" give "mp3". A
                    // name with no dot throws on index 1, which is caught, and the type becomes
                    // "unknown".
                    String[] str = fileName.split("\\.");
                    try {
                        type = str[Math.max(1, str.length - 1)];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (type != null) {
                        info.setTyp(type);
                    } else {
                        info.setTyp("unknown");
                    }
// bitmap
                    final byte[] art = mData.getEmbeddedPicture();
                    Bitmap songImage = null;
                    if (null != art) {
                        // decodeByteArray returns null for bytes it cannot decode, which leaves
                        // the row as if it had no picture.
                        songImage = BitmapFactory.decodeByteArray(art, 0,
                                art.length);
                        info.setBmp(songImage);

                    } else {
                        info.setBmp(null);
                    }

                    arrayList.add(info);
                    mData.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return arrayList;
    }

    /**
     * Restyles the SearchView's own child views by resource id: a custom search icon, a white hint
     * with the serch_aud text, and no magnifier icon in the field. The query listener then filters
     * on each change and on submit, lower-casing the text with the default locale.
     */
    private void searchList(Menu menu) {
        MenuItem item = menu.findItem(R.id.item3);
        mSearch = (SearchView) MenuItemCompat.getActionView(item);

        Drawable icn = getResources().getDrawable(R.drawable.ic_search);

        ImageView imSearch = (ImageView) mSearch
                .findViewById(R.id.search_button);
        imSearch.setImageDrawable(icn);

        TextView txtSearch = (TextView) mSearch
                .findViewById(R.id.search_src_text);
        txtSearch.setHintTextColor(Color.WHITE);
        txtSearch.setHint(R.string.serch_aud);

        ImageView iconClose = (ImageView) mSearch
                .findViewById(R.id.search_mag_icon);
        iconClose.setImageDrawable(null);

        mSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // the first query callback is ignored
            private boolean mSearchChecker = true;

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (mSearchChecker) {
                    mSearchChecker = false;
                    return true;
                } else {
                    filter(query.toLowerCase(Locale.getDefault()));
                    // Returning false after filtering leaves the default submit handling to the
                    // SearchView.
                    return false;
                }

            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if (mSearchChecker) {
                    mSearchChecker = false;
                    return true;
                } else {
                    filter(newText.toLowerCase(Locale.getDefault()));
                    return false;
                }

            }
        });

    }

    /**
     * Rebuilds list in place, because the adapter holds that same object, from the full
     * searchTempList: an empty query restores every entry in load order, otherwise only entries
     * whose lower-cased title contains the query remain. For example, rock keeps Rock Anthem and
     * drops Blues. Lower-casing again here makes direct callers match the same way as the search
     * box.
     */
    public void filter(String value) {
        // Until the load has made the adapter there is nothing to filter.
        if (adapter == null) {
            return;
        }
        value = value.toLowerCase(Locale.getDefault());
        if (list.size() > 0) {
            list.clear();
        }

        if (value.length() == 0) {
            if (searchTempList.size() > 0) {
                list.addAll(searchTempList);
            }

        } else {

            for (AudioInfo listAudio : searchTempList) {
                if (listAudio.getTitile()
                        .toLowerCase(Locale.getDefault()).contains(value)) {
                    list.add(listAudio);
                }
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }


    /**
     * doInBackground assigns list from fetchAudio, and onPostExecute, back on the UI thread,
     * copies it into searchTempList and creates the adapter over list itself. An empty result
     * leaves the adapter null, so the list stays blank and filter does nothing; the progress bar
     * is hidden in both cases.
     */
    private class GetAllSavedMP3SdCardAudio extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            list = fetchAudio();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (list != null && list.size() > 0) {
                searchTempList.addAll(list);
                adapter = new AdapterSaveMP3(SavedAudio.this,
                        R.layout.row_audio_saved, list);
                listV.setAdapter(adapter);
            }
            bar.setVisibility(View.GONE);
        }
    }

}
