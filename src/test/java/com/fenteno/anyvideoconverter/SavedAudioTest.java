/*
 * Runs the saved-audio screen under Robolectric. Two videos are converted to MP3 from the main
 * screen, and the saved list is then opened with its loading task held back. One test then checks
 * the row contents, search filtering and each action of a row's dialog. The steps share one list
 * and one search view, so each check relies on the state the earlier ones left.
 */
package com.fenteno.anyvideoconverter;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenteno.AppRun;
import com.fenteno.anyac.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.Phone;
import host.ShadowMetadataRetriever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMetadataRetriever.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedAudioTest {

	@Test
	public void savedAudioListsSearchesPlaysSharesShowsInfoAndDeletes() throws Exception {
		MainActivity main = AppRun.start(AppRun.videos("First.mp4", "1", "Second.mp4", "2"));
		AppRun.convert(AppRun.tapVideo(main, 0, R.id.buttonSaveMP3));
		AppRun.tags(AppRun.savedAudio("Second_1.mp3"));
		AppRun.convert(AppRun.tapVideo(main, 1, R.id.buttonSaveMP3));
		File first = AppRun.savedAudio("First_2.mp3");
		AppRun.tags(first);

		shadowOf(main).clickMenuItem(R.id.item4);
		// Installed before the screen opens, so that the screen's AsyncTask load queues here
		// instead of running. The two queries below are typed while the load is held, and runAll
		// then lets it finish.
		PausedExecutorService load = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(load);
		final SavedAudio saved = AppRun.open(SavedAudio.class, shadowOf(main).getNextStartedActivity());
		SearchView search = AppRun.find(saved.getWindow().getDecorView(), SearchView.class);
		search.setQuery("x", false);
		search.setQuery("sECOND", false); // typed before the list has loaded
		load.runAll();
		final ListView list = (ListView) saved.findViewById(R.id.listView1);
		// Waits up to 20 seconds for both rows. Both appear even though "sECOND" was typed, so a
		// query entered before loading does not narrow the loaded list.
		assertTrue(Phone.waitFor(() -> list.getChildCount() == 2, 20000));
		View row = list.getChildAt(0);
		assertEquals("First_2", AppRun.text(row, R.id.textViewpercentConvert));
		assertEquals("fenteNo", AppRun.text(row, R.id.textViewAlbum));
		assertEquals("mp3", AppRun.text(row, R.id.textViewTp));
		assertEquals("00:01", AppRun.text(row, R.id.textViewDr));
		assertEquals("Second_1", AppRun.text(list.getChildAt(1), R.id.textViewpercentConvert));

		// Lowercase "second" keeps Second_1, so matching ignores case; clearing the query brings
		// both rows back.
		search.setQuery("second", false);
		assertEquals(1, list.getAdapter().getCount());
		search.setQuery("", false);
		assertEquals(2, list.getAdapter().getCount());
		Phone.settle(0);

		tap(list, R.id.buttonSaveMP3);
		Intent play = shadowOf(saved).getNextStartedActivity();
		assertEquals(Uri.fromFile(first), play.getData());
		assertEquals("audio/*", play.getType());
		tap(list, R.id.buttonCopyAudio);
		Intent share = shadowOf(saved).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(first), share.getParcelableExtra(Intent.EXTRA_STREAM));

		tap(list, R.id.buttonInfo);
		Dialog info = ShadowDialog.getLatestDialog();
		String message = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.contains("Album: fenteNo") && message.contains("Artist: unknown"));
		assertNotNull(AppRun.find(info.findViewById(R.id.custom), ImageView.class).getDrawable());
		info.dismiss();

		// buttonPlay deletes the tapped file. Typing and then clearing a query afterwards still
		// gives one row, so the unfiltered list no longer holds the deleted entry.
		tap(list, R.id.buttonPlay);
		assertFalse(first.exists());
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		search.setQuery("s", false);
		search.setQuery("", false);
		assertEquals(1, list.getAdapter().getCount());
		tap(list, R.id.buttonDismiss);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Taps row 0, which is First_2 until it is deleted, then presses the given button of the
	 * newest dialog. settle(0) runs the main looper and started services at least once before the
	 * next assertion.
	 */
	private static void tap(ListView list, int button) {
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		Phone.settle(0);
	}
}
