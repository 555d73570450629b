/*
 * Robolectric tests of the start screen: the storage prompt, the one-time ffmpeg install, and the
 * rate dialog counted in the "rate" preferences. They also cover the list and grid fragments
 * switched through "isToShowList", the title search, the menu and the per-video action dialog.
 * Phone.boot decides whether storage is granted. AppRun.start boots with storage and waits until
 * the list shows and the installed binary can run. Returns to the app are played through
 * ActivityController lifecycle steps, with Phone.settle running the work they post.
 */
package com.fenteno.anyvideoconverter;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.fenteno.AppRun;
import com.fenteno.anyac.R;
import com.fenteno.questn.HelpUsedImageActivity;
import com.fenteno.utils.MySharePrefrences;
import com.fenteno.utils.Singleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMetadataRetriever.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	@Test
	public void firstStartAsksForStorageAndRestartsAfterTheAnswer() {
		// Storage is not granted here, so the first start shows the permission alert.
		Phone.boot(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());

		// The "Allow" text requests the permission with code 100 but does not mark the dialog as
		// shown. Only the alert's positive button records that in MySharePrefrences and asks
		// again.
		AppRun.withText(activity.getWindow().getDecorView(), "Allow").performClick();
		assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertFalse(MySharePrefrences.isPermissionDialogShown(activity));

		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle(0);
		assertTrue(MySharePrefrences.isPermissionDialogShown(activity));
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

		// A denial finishes the screen and starts a new MainActivity through an intent.
		activity.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		// Once the alert was shown, the restart shows the videos even without storage.
		MainActivity restarted = AppRun.open(MainActivity.class, restart);
		assertTrue(restarted.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VideoListFragment);
		assertTrue(AppRun.withText(restarted.getWindow().getDecorView(), "Please allow storage permission.") != null);
	}

	@Test
	public void firstStartInstallsFfmpegOnce() throws Exception {
		MainActivity activity = AppRun.start(AppRun.videos("a.mp4", "1"));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VideoListFragment);
		assertTrue(new File(activity.getExternalFilesDir(null), "ffmpeg").isFile());
		assertTrue(new File(activity.getFilesDir(), "ffmpeg").canExecute());

		// The setup already ran in AppRun.start, so a second start must start no service.
		Robolectric.buildActivity(MainActivity.class).setup();
		Phone.settle(500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void rateDialogShowsOnTheThirdRestart() {
		Phone.boot(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The counter only advances on returns to the screen. The first two restarts show no
		// dialog, and the third does.
		restart(controller);
		restart(controller);
		assertNull(rateDialog());
		restart(controller);
		// "Later" stores -1, so it then takes four restarts, one more than at first, before the
		// dialog returns.
		rateDialog().findViewById(R.id.button2).performClick(); // Later
		assertEquals(-1, rateCount());
		for (int i = 0; i < 3; i++) restart(controller);
		assertNull(rateDialog());
		restart(controller);
		// "Rate" stores 10 and opens the store page for the app. After that, five more restarts
		// show nothing.
		rateDialog().findViewById(R.id.button1).performClick(); // Rate
		assertEquals(10, rateCount());
		Intent store = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("market://details?id=com.fenteno.anyac", store.getDataString());
		for (int i = 0; i < 5; i++) restart(controller);
		assertNull(rateDialog());

		ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
		// With the counter preset to 2, the next restart shows the dialog. "No thanks" also stores
		// 10.
		rate().edit().putInt("rate", 2).commit();
		restart(other);
		rateDialog().findViewById(R.id.button3).performClick(); // No thanks
		assertEquals(10, rateCount());
		assertNull(rateDialog());
		// The test waits until no MainActivity inner class runs on any thread, so that work cannot
		// race the next preset counter.
		assertTrue(Phone.waitFor(() -> !AppRun.running(MainActivity.class), 5000));
		rate().edit().putInt("rate", 2).commit();
		restart(other);
		// checkActivities(true) makes starting an unresolvable intent fail. Rate then finds no
		// store app, yet the counter still becomes 10.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		rateDialog().findViewById(R.id.button1).performClick(); // Rate, with no store app
		assertEquals(10, rateCount());
		rate().edit().putInt("rate", 2).commit();
		restart(other);
		// The last restart shows the dialog, and destroying the screen with it open must leave no
		// MainActivity inner-class thread.
		other.pause().stop().destroy();
		assertTrue(Phone.waitFor(() -> !AppRun.running(MainActivity.class), 5000));
	}

	private static void restart(ActivityController<MainActivity> controller) {
		// These are the steps of leaving the app and coming back, which run onRestart and
		// onResume. Settling lets the dialog post.
		controller.pause().stop().restart().resume();
		Phone.settle(0);
	}

	private static Dialog rateDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog counts only if it is showing and has button1, which tells the rate
		// dialog apart from others.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.button1) != null ? dialog : null;
	}

	private static android.content.SharedPreferences rate() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("rate", Context.MODE_PRIVATE);
	}

	private static int rateCount() {
		// Gives 0 while the counter has never been stored.
		return rate().getInt("rate", 0);
	}

	@Test
	public void listShowsNewestVideoFirstWithItsDetailsAndThumbnail() throws Exception {
		// AppRun.videos makes later arguments newer, so "Newest" must be the first row.
		MainActivity activity = AppRun.start(AppRun.videos("Older Clip.mp4", "2", "Newest.mp4", "3"));
		final AdapterView<?> list = AppRun.list(activity);
		assertEquals(2, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("Newest", AppRun.text(row, R.id.textViewTtle));
		// 3 seconds show as "00:03" in the mm:ss form of TimeUtils.
		assertEquals("00:03", AppRun.text(row, R.id.textViewDurrr));
		// The size in whole KB and the file type are joined by " | ".
		assertTrue(AppRun.text(row, R.id.textViewType).matches("\\d+KB \\| mp4"));
		assertEquals("Older Clip", AppRun.text(list.getChildAt(1), R.id.textViewTtle));
		final ImageView thumb = (ImageView) row.findViewById(R.id.imageViewFiletype);
		// The row's drawable must stop being a BitmapDrawable within 10 s, as the row's image is
		// replaced.
		assertTrue(Phone.waitFor(() -> !(thumb.getDrawable() instanceof BitmapDrawable), 10000));
	}

	@Test
	public void gridSwitchIsRememberedAtTheNextStart() throws Exception {
		MainActivity activity = AppRun.start(AppRun.videos("a.mp4", "1", "b.mp4", "2"));
		// rel_change switches to the grid, and the choice is stored, so the next MainActivity also
		// opens as a grid.
		activity.findViewById(R.id.rel_change).performClick();
		Phone.settle(0);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VideoGridFragment);

		final MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Phone.waitFor(() -> AppRun.list(next).getChildCount() == 2, 20000));
		// Grid cells show title and duration in their own views, newest first as in the list.
		assertEquals("b", AppRun.text(AppRun.list(next).getChildAt(0), R.id.textViewDr));
		assertEquals("00:02", AppRun.text(AppRun.list(next).getChildAt(0), R.id.textViewDur));
		assertEquals("file", AppRun.tapVideo(next, 0, R.id.buttonPlay).getData().getScheme());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(next).clickMenuItem(R.id.item8); // no store app: nothing happens
		next.findViewById(R.id.rel_change).performClick();
		Phone.settle(0);
		assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VideoListFragment);
		// Switching back to the list stores true under "isToShowList".
		assertTrue(next.getSharedPreferences("isToShowList", 0).getBoolean("isToShowList", false));
	}

	@Test
	public void searchFiltersVideosByTitle() throws Exception {
		MainActivity activity = AppRun.start(AppRun.videos("Beach Trip.mp4", "1", "birthday.mp4", "1", "Concert.mp4", "1"));
		SearchView search = AppRun.find(activity.getWindow().getDecorView(), SearchView.class);
		AdapterView<?> list = AppRun.list(activity);
		// "B" matches "Beach Trip" and "birthday" but not "Concert", and "bIRTH" matches
		// "birthday", so the filter ignores case. An empty query shows all three again.
		search.setQuery("x", false);
		search.setQuery("B", false);
		assertEquals(2, list.getAdapter().getCount());
		search.setQuery("bIRTH", false);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("birthday", ((com.fenteno.utils.VidsDetails) list.getAdapter().getItem(0)).getTitle());
		search.setQuery("", false);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void searchAndTurningBeforeTheVideosHaveLoaded() throws Exception {
		AppRun.start(AppRun.videos("Beach Trip.mp4", "1", "Concert.mp4", "1"));
		// The same check runs once in list mode and once in grid mode, chosen through the stored
		// preference.
		for (boolean showList : new boolean[] {true, false}) {
			RuntimeEnvironment.getApplication().getSharedPreferences("isToShowList", 0).edit()
					.putBoolean("isToShowList", showList).commit();
			PausedExecutorService scan = new PausedExecutorService();
			// With the executor overridden, AsyncTasks wait until runAll, so the test decides when
			// the video scan runs relative to typing and recreation.
			ShadowPausedAsyncTask.overrideExecutor(scan);
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			SearchView search = AppRun.find(controller.get().getWindow().getDecorView(), SearchView.class);
			search.setQuery("x", false);
			search.setQuery("B", false);
			scan.runAll();
			controller.recreate(); // the screen turns before the scanned videos show
			scan.runAll();
			Phone.settle(0);
			// After the recreation and the delayed scan, both scanned videos show.
			assertEquals(2, AppRun.list(controller.get()).getCount());
		}
	}

	@Test
	public void listMenuOpensSavedAudioHelpFeedbackAndRate() throws Exception {
		MainActivity activity = AppRun.start(AppRun.videos("a.mp4", "1"));
		shadowOf(activity).clickMenuItem(R.id.item4);
		assertEquals(SavedAudio.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.item7);
		assertEquals(HelpUsedImageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.item6);
		// The feedback mail sits in EXTRA_INTENT, as a chooser carries it, and its type is
		// "message/rfc822".
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		shadowOf(activity).clickMenuItem(R.id.item8);
		assertEquals("market://details?id=com.fenteno.anyac", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void tappedVideoOffersItsActions() throws Exception {
		MainActivity activity = AppRun.start(AppRun.videos("clip.mp4", "1"));
		Intent mp3 = AppRun.tapVideo(activity, 0, R.id.buttonSaveMP3);
		assertEquals(EditActivity.class.getName(), mp3.getComponent().getClassName());
		// The MP3 button sends isAudio false, and Copy Audio sends true. Each tap also closes the
		// dialog.
		assertFalse(mp3.getBooleanExtra("isAudio", false));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Intent aac = AppRun.tapVideo(activity, 0, R.id.buttonCopyAudio);
		assertTrue(aac.getBooleanExtra("isAudio", false));
		Intent play = AppRun.tapVideo(activity, 0, R.id.buttonPlay);
		assertEquals("video/*", play.getType());
		assertEquals("file", play.getData().getScheme());
		assertTrue(play.getDataString().endsWith("/clip.mp4"));
		Intent tags = AppRun.tapVideo(activity, 0, R.id.imageViewEdit);
		assertEquals(MP3Edit.class.getName(), tags.getComponent().getClassName());
		// Dismiss only closes the dialog and starts nothing.
		assertNull(AppRun.tapVideo(activity, 0, R.id.buttonDismiss));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// While the conversion flag is set, a tap shows a toast and opens no new dialog. The flag
		// lives in a static Singleton shared with later tests, so finally clears it.
		Singleton.getInstance().enableMediaConverting();
		try {
			Dialog before = ShadowDialog.getLatestDialog();
			AppRun.list(activity).performItemClick(null, 0, 0);
			assertEquals("Converting in process", ShadowToast.getTextOfLatestToast());
			assertEquals(before, ShadowDialog.getLatestDialog());
		} finally {
			Singleton.getInstance().disableMediaConverting();
		}
	}
}
