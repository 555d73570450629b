package com.fenteno;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenteno.anyac.R;
import com.fenteno.anyvideoconverter.EditActivity;
import com.fenteno.anyvideoconverter.MainActivity;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a phone's launcher does, with videos that ffmpeg makes, for the tests. */
public final class AppRun {
	private AppRun() {
	}

	/** A folder with one video per name, each of the given seconds, the later ones newer. */
	public static File videos(String... namesAndSeconds) throws Exception {
		File dir = Files.createTempDirectory("videos").toFile();
		for (int i = 0; i < namesAndSeconds.length; i += 2) {
			File video = new File(dir, namesAndSeconds[i]);
			Phone.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi",
					"-i", "sine=frequency=440", "-t", namesAndSeconds[i + 1], "-c:v", "libx264", "-pix_fmt", "yuv420p",
					"-c:a", "aac", "-shortest", video.getPath());
			video.setLastModified(1_600_000_000_000L + i * 1000_000L);
		}
		return dir;
	}

	/** Starts MainActivity with storage granted and waits for the video list and the ffmpeg setup. */
	public static MainActivity start(File videos) throws Exception {
		Phone.boot(true);
		Phone.placeVideos(videos);
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Phone.waitFor(() -> list(activity).getChildCount() > 0
				&& new File(activity.getFilesDir(), "ffmpeg").canExecute(), 30000));
		return activity;
	}

	public static AdapterView<?> list(Activity activity) {
		View list = activity.findViewById(R.id.listView1);
		return (AdapterView<?>) (list != null ? list : activity.findViewById(R.id.gridView1));
	}

	/** Taps the row of the video list and then the dialog's button; returns the intent it started. */
	public static Intent tapVideo(MainActivity activity, int row, int button) {
		AdapterView<?> list = list(activity);
		list.performItemClick(list.getChildAt(row), row, row);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Opens the started activity as the phone would. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the conversion screen and, once it is laid out, taps Convert. */
	public static EditActivity tapConvert(Intent editIntent) {
		final EditActivity edit = open(EditActivity.class, editIntent);
		Phone.waitFor(() -> edit.findViewById(R.id.imageViewCover).getWidth() > 0, 5000);
		edit.findViewById(R.id.buttonProcess).performClick();
		return edit;
	}

	/** Taps Convert and waits until the conversion has completed and Play shows. */
	public static EditActivity convert(Intent editIntent) {
		final EditActivity edit = tapConvert(editIntent);
		assertTrue(Phone.waitFor(() -> edit.findViewById(R.id.buttonReset).getVisibility() == View.VISIBLE, 60000));
		return edit;
	}

	/** The ID3v2 tag of the MP3 file, once the app has written its album into it. */
	public static ID3v2 tags(File mp3) {
		final ID3v2[] tag = new ID3v2[1];
		assertTrue(Phone.waitFor(() -> {
			try {
				tag[0] = new Mp3File(mp3).getId3v2Tag();
				return tag[0] != null && tag[0].getAlbum() != null;
			} catch (Exception e) {
				return false;
			}
		}, 20000));
		return tag[0];
	}

	/** A one-colour PNG picture that ffmpeg makes. */
	public static File picture(File dir, String name, String colour) {
		File png = new File(dir, name);
		Phone.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=" + colour + ":s=64x64", "-frames:v", "1", png.getPath());
		return png;
	}

	/** Whether the centre of what the image view shows has about the given colour. */
	public static boolean shows(ImageView view, int colour) {
		Drawable d = view.getDrawable();
		if (d == null) return false;
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, 16, 16);
		d.draw(new Canvas(bitmap));
		int pixel = bitmap.getPixel(8, 8);
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((pixel >> shift & 0xFF) - (colour >> shift & 0xFF)) > 8) return false;
		}
		return true;
	}

	public static File savedAudio(String name) {
		return new File(Environment.getExternalStorageDirectory(), "fnxApps/vidtomp3/mp3/" + name);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The first view under root whose text is the given one, or null. */
	public static View withText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Whether a live thread runs code of one of the given class's inner classes. */
	public static boolean running(Class<?> outer) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(outer.getName() + "$")) return true;
			}
		}
		return false;
	}

	/** The first view under root of the given class, or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
