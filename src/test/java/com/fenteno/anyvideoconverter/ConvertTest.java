/*
 * Robolectric tests that drive whole conversions through the app. AppRun builds real videos with
 * the host ffmpeg and starts MainActivity. Each test taps a row and a dialog button, opens the
 * started EditActivity or MP3Edit, and waits for Play to show. The file in the saved-audio folder
 * is then checked with mp3agic tags or ffprobe. Some tests replace or delete the installed ffmpeg
 * to steer what FFmpegHandler reads or whether it can start. The Singleton conversion flag is
 * app-wide, so tests wait for it, or for worker threads, before judging the outcome.
 */
package com.fenteno.anyvideoconverter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.fenteno.AppRun;
import com.fenteno.anyac.R;
import com.fenteno.artwork.SearchActivity;
import com.fenteno.helpmp3.ExtractMP3;
import com.fenteno.utils.Singleton;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import host.ImageSearchServer;
import host.Phone;
import host.ShadowMetadataRetriever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics lets AppRun.shows draw a drawable into a real bitmap and compare its pixel
 * colour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMetadataRetriever.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertTest {

	@Test
	public void convertsToMp3WithTheDefaultTags() throws Exception {
		MainActivity main = AppRun.start(AppRun.videos("Song Clip.mp4", "3"));
		EditActivity edit = AppRun.convert(AppRun.tapVideo(main, 0, R.id.buttonSaveMP3));
		View screen = edit.getWindow().getDecorView();
		assertEquals("MP3", AppRun.text(screen, R.id.textViewMp3OrAAc));
		assertEquals("Completed", AppRun.text(screen, R.id.textViewpercentConvert));
		ProgressBar progress = (ProgressBar) edit.findViewById(R.id.seekBarConvertStatus);
		// For the 3 s clip both the max and the final progress are 3, so the bar runs in seconds
		// and is full on completion.
		assertEquals(3, progress.getMax());
		assertEquals(3, progress.getProgress());

		// The first conversion of "Song Clip" is saved as "Song Clip_1.mp3", and the title tag
		// takes that name without its extension.
		File mp3 = AppRun.savedAudio("Song Clip_1.mp3");
		ID3v2 tag = AppRun.tags(mp3);
		assertEquals("Song Clip_1", tag.getTitle());
		// These are the values written when the tags were never edited on MP3Edit.
		assertEquals("fenteNo", tag.getAlbum());
		assertEquals("unknown", tag.getArtist());
		assertEquals("My Style", tag.getGenreDescription());
		assertEquals("2014", tag.getYear());
		assertNotNull(tag.getAlbumImage());
		// The MP3 button gives a constant 128 kb/s file. In FFmpegHandler a bitrate without "VBR"
		// adds only -b:a, with no -abr.
		assertFalse(new Mp3File(mp3).isVbr());
		assertEquals(128, new Mp3File(mp3).getBitrate());
		// The tags may be written after Play shows, so the test waits until no ExtractMP3 inner
		// class runs on any thread before it goes on.
		assertTrue(Phone.waitFor(() -> !AppRun.running(ExtractMP3.class), 5000));

		// The started intent carries the actual share intent in EXTRA_INTENT, as a chooser does,
		// and it streams the saved file.
		edit.findViewById(R.id.imageView1).performClick();
		Intent share = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(mp3), share.getParcelableExtra(Intent.EXTRA_STREAM));
		edit.findViewById(R.id.buttonReset).performClick();
		Intent play = shadowOf(edit).getNextStartedActivity();
		assertEquals(Uri.fromFile(mp3), play.getData());
		assertEquals("audio/*", play.getType());
	}

	@Test
	public void copiesTheAudioAsAac() throws Exception {
		// Copy Audio passes no bitrate, so FFmpegHandler uses "-acodec copy" and the file keeps
		// the video's AAC stream.
		MainActivity main = AppRun.start(AppRun.videos("Clip.mp4", "2"));
		EditActivity edit = AppRun.convert(AppRun.tapVideo(main, 0, R.id.buttonCopyAudio));
		assertEquals("AAC", AppRun.text(edit.getWindow().getDecorView(), R.id.textViewMp3OrAAc));
		edit.findViewById(R.id.buttonReset).performClick();
		File aac = new File(shadowOf(edit).getNextStartedActivity().getData().getPath());
		// The file lands in the same saved-audio folder. The part after "Clip_" is not fixed here,
		// so the name is matched by pattern.
		assertEquals(AppRun.savedAudio("x").getParentFile(), aac.getParentFile());
		assertTrue(aac.getName(), aac.getName().matches("Clip_.+\\.aac"));
		// ffprobe prints only the stream's codec name, which shows the stream was copied rather
		// than encoded to MP3.
		assertEquals("aac", new String(Phone.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name",
				"-of", "default=nw=1:nk=1", aac.getPath())).trim());
	}

	@Test
	public void progressAndSuffixComeFromFfmpegsLines() throws Exception {
		MainActivity main = AppRun.start(AppRun.videos("Talk.mp4", "1"));
		File ffmpeg = new File(main.getFilesDir(), "ffmpeg");
		// The script stands in for the binary. It prints a Duration line, an Audio stream line and
		// a progress line, then walks to its last argument, the output path, and creates it empty
		// so the conversion ends with exit code 0.
		Files.write(ffmpeg.toPath(), ("#!/bin/sh\n"
				+ "echo '  Duration: 00:00:10.60, start: 0.000000, bitrate: 1 kb/s'\n"
				+ "echo '  Stream #0:0: Audio: vorbis, 44100 Hz, stereo, 160 kb/s'\n"
				+ "echo 'size=       1kB time=00:00:05.50 bitrate=   1kbits/s'\n"
				+ "for last; do :; done; : > \"$last\"\n").getBytes());
		// 10.60 s rounds up to 11, 5.50 s stays 5: 5 * 100 / 11 is 45 %.
		EditActivity edit = AppRun.convert(AppRun.tapVideo(main, 0, R.id.buttonCopyAudio));
		assertEquals("45%", AppRun.text(edit.getWindow().getDecorView(), R.id.textViewpercentConvert));
		// The copy's suffix and extension come from the Audio line: vorbis, stereo, 160 kb/s gives
		// "_stereo_160k.ogg" in place of ".aac".
		assertTrue(AppRun.savedAudio("Talk_stereo_160k.ogg").exists());
	}

	@Test
	public void noConversionWhenTheOutputLiesBesideTheVideo() throws Exception {
		MainActivity main = AppRun.start(AppRun.videos("Dup.mp4", "1"));
		// An existing file with this name beside the video in Movies must stop the MP3 conversion
		// before it starts.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Movies/Dup_CBR-128k.mp3").createNewFile());
		EditActivity edit = AppRun.tapConvert(AppRun.tapVideo(main, 0, R.id.buttonSaveMP3));
		// Two seconds give any wrongly started conversion time to set the flag or write the file
		// that the next asserts look for.
		Phone.settle(2000);
		assertFalse(Singleton.getInstance().isMediaConverting());
		assertFalse(AppRun.savedAudio("Dup_1.mp3").exists());
		assertEquals(View.GONE, edit.findViewById(R.id.buttonReset).getVisibility());

		// Nor when ffmpeg cannot start; and a screen left before its conversion ends listens no more.
		assertTrue(new File(main.getFilesDir(), "ffmpeg").delete());
		// The receiver count is taken before the second screen opens, so after that screen is
		// destroyed the count must be back at this value.
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
		ActivityController<EditActivity> aac = Robolectric.buildActivity(EditActivity.class,
				AppRun.tapVideo(main, 0, R.id.buttonCopyAudio)).setup();
		aac.get().findViewById(R.id.buttonProcess).performClick();
		// With the binary deleted, ProcessBuilder.start throws, FFmpegHandler reports
		// processNotStartedCheck(false) and returns, and the flag must clear.
		assertTrue(Phone.waitFor(() -> !Singleton.getInstance().isMediaConverting(), 5000));
		aac.pause().stop().destroy();
		assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void tagEditorConvertsWithTheChosenTagsCoverAndBitrate() throws Exception {
		MainActivity main = AppRun.start(AppRun.videos("Road.mp4", "2"));
		// The edit icon of the row's dialog opens MP3Edit, the tag editor. Its title starts as the
		// video name without extension, and its year as the current year.
		Intent editTags = AppRun.tapVideo(main, 0, R.id.imageViewEdit);
		MP3Edit edit = AppRun.open(MP3Edit.class, editTags);
		View form = edit.getWindow().getDecorView();
		assertEquals("Road", AppRun.text(form, R.id.editTextTitle));
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), AppRun.text(form, R.id.editTextYr));
		ImageView cover = (ImageView) edit.findViewById(R.id.imageViewCover);
		// A width of 160 matches the 160x120 test video, so the first cover is the video's
		// thumbnail.
		assertEquals(160, cover.getDrawable().getIntrinsicWidth()); // the video's thumbnail

		assertEquals(View.GONE, edit.findViewById(R.id.editTextGenre).getVisibility());
		edit.findViewById(R.id.imageViewMoreOptns).performClick();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.editTextYr).getVisibility());
		// A fresh MP3Edit opens with the genre field shown after it was expanded in another, so
		// the expanded state outlives the screen. imageView2 collapses it again for the next one.
		MP3Edit again = AppRun.open(MP3Edit.class, editTags);
		assertEquals(View.VISIBLE, again.findViewById(R.id.editTextGenre).getVisibility());
		again.findViewById(R.id.imageView2).performClick();
		assertEquals(View.GONE, AppRun.open(MP3Edit.class, editTags).findViewById(R.id.editTextGenre).getVisibility());

		// Reset empties the text fields, year included.
		edit.findViewById(R.id.buttonReset).performClick();
		assertEquals("", AppRun.text(form, R.id.editTextTitle));
		assertEquals("", AppRun.text(form, R.id.editTextYr));

		edit.findViewById(R.id.ImageView1).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView choices = AppRun.find(popup.getContentView(), ListView.class);
		// The fourth entry of the bitrate popup is "192k VBR", and the label shows the choice.
		choices.performItemClick(null, 3, 3);
		assertEquals("192k VBR", AppRun.text(form, R.id.textViewBitRate));

		edit.findViewById(R.id.imageViewChangeCover).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		File pictures = Files.createTempDirectory("pictures").toFile();
		File notAnImage = new File(pictures, "notes.png");
		Files.write(notAnImage.toPath(), "notes".getBytes());
		// A file that is not an image leaves the thumbnail cover in place, still 160 wide. Only
		// the real green PNG replaces it.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAnImage)));
		assertEquals(160, cover.getDrawable().getIntrinsicWidth());
		File green = AppRun.picture(pictures, "green.png", "0x00FF00");
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(green)));
		assertTrue(AppRun.shows(cover, Color.GREEN));

		// Each pair holds a field id and an index into the value array, so every tag gets a value.
		for (int[] field : new int[][] {{R.id.editTextTitle, 0}, {R.id.editTextAlbum, 1}, {R.id.editTextAsrtist, 2},
				{R.id.editTextGenre, 3}, {R.id.editTextYr, 4}}) {
			((EditText) edit.findViewById(field[0])).setText(new String[] {"My Song", "My Album", "Me", "Chill", "2020"}[field[1]]);
		}
		// Convert closes the editor and starts EditActivity with the chosen tags. That intent is
		// converted and checked below.
		edit.findViewById(R.id.buttonProcess).performClick();
		assertTrue(edit.isFinishing());
		AppRun.convert(shadowOf(edit).getNextStartedActivity());
		File mp3 = AppRun.savedAudio("Road_1.mp3");
		ID3v2 tag = AppRun.tags(mp3);
		assertEquals("My Song", tag.getTitle());
		assertEquals("My Album", tag.getAlbum());
		assertEquals("Me", tag.getArtist());
		assertEquals("Chill", tag.getGenreDescription());
		assertEquals("2020", tag.getYear());
		assertNotNull(tag.getAlbumImage());
		// The VBR choice makes FFmpegHandler add "-abr 1", so the file reads as variable bitrate.
		assertTrue(new Mp3File(mp3).isVbr());
	}

	@Test
	public void emptyTagsGetDefaults() throws Exception {
		MainActivity main = AppRun.start(AppRun.videos("Quiet.take.mp4", "1"));
		MP3Edit edit = AppRun.open(MP3Edit.class, AppRun.tapVideo(main, 0, R.id.imageViewEdit));
		// After Reset every tag field is empty. The title then falls back to the file name without
		// its last extension, "Quiet.take", and the album and artist fall back to defaults. The
		// artist default here differs from the direct MP3 conversion.
		edit.findViewById(R.id.buttonReset).performClick();
		edit.findViewById(R.id.buttonProcess).performClick();
		AppRun.convert(shadowOf(edit).getNextStartedActivity());
		ID3v2 tag = AppRun.tags(AppRun.savedAudio("Quiet.take_1.mp3"));
		assertEquals("Quiet.take", tag.getTitle());
		assertEquals("fenteNo", tag.getAlbum());
		assertEquals("MyAudio", tag.getArtist());
	}

	@Test
	public void artworkSearchSetsTheCover() throws Exception {
		File images = Files.createTempDirectory("images").toFile();
		AppRun.picture(images, "cover red.png", "red");
		AppRun.picture(images, "cover blue.png", "blue");
		AppRun.picture(images, "other.png", "yellow");
		// A local image search server holds three one-colour PNGs. SearchActivity reads its
		// address from the default preferences, so the address is set before the screens start.
		ImageSearchServer server = new ImageSearchServer(images, 0).start();
		try {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString(SearchActivity.SEARCH_ADDRESS, "http://127.0.0.1:" + server.port() + "/search/images").commit();
			MainActivity main = AppRun.start(AppRun.videos("Road.mp4", "1"));
			MP3Edit edit = AppRun.open(MP3Edit.class, AppRun.tapVideo(main, 0, R.id.imageViewEdit));
			shadowOf(edit).clickMenuItem(R.id.search_artwork);
			ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
			final SearchActivity search = AppRun.open(SearchActivity.class, request.intent);
			EditText query = (EditText) search.findViewById(R.id.editText1);
			query.setText("RED");
			query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			final GridView grid = (GridView) search.findViewById(R.id.gridView1);
			// Only "cover red.png" may answer "RED". The grid must show exactly one cell, and its
			// image must be red.
			assertTrue(Phone.waitFor(() -> grid.getChildCount() == 1
					&& AppRun.shows((ImageView) grid.getChildAt(0), Color.RED), 20000));

			grid.performItemClick(grid.getChildAt(0), 0, 0);
			assertTrue(search.isFinishing());
			Intent result = shadowOf(search).getResultIntent();
			// The chosen result returns the picture's URL with its space percent-encoded.
			assertTrue(result.getStringExtra("URL").endsWith("/images/cover%20red.png"));
			shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, result);
			final ImageView cover = (ImageView) edit.findViewById(R.id.imageViewCover);
			// The cover loads from the URL after the result arrives, so the test polls for red
			// rather than checking at once.
			assertTrue(Phone.waitFor(() -> AppRun.shows(cover, Color.RED), 20000));
		} finally {
			// The server stops in finally, so a failed assert leaves no server running.
			server.stop();
		}
	}
}
