/*
 * Stand-in for the parts of a phone that Robolectric lacks, for the start command and the tests:
 * it registers the media store stand-in, grants storage, places videos in external storage, runs
 * the services the app starts (Robolectric only records them), lets the screen settle and saves it.
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Phone {
	private Phone() {
	}

	/** Registers the media store and, when asked, grants the storage permission. */
	public static void boot(boolean storageGranted) {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		if (storageGranted) {
			shadowOf((Application) RuntimeEnvironment.getApplication())
					.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	/** Copies each file of the folder into the phone's Movies folder, keeping its time. */
	public static void placeVideos(File folder) throws IOException {
		File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
		movies.mkdirs();
		File[] files = folder.listFiles();
		if (files == null) throw new IOException("No folder " + folder);
		for (File f : files) {
			if (f.isFile()) Files.copy(f.toPath(), new File(movies, f.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		}
	}

	/** Runs the services that the app started since the last call, as the phone would. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				Robolectric.buildService(c, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper and started services until the condition holds; false on timeout. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** Lets background work and the main looper run for the given time. */
	public static void settle(long millis) {
		waitFor(() -> false, millis);
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(Activity activity, File png) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}

	/** Runs a command of this machine and returns what it wrote to its standard output. */
	public static byte[] run(String... command) {
		try {
			Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = p.getInputStream()) {
				in.transferTo(out);
			}
			p.waitFor();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot run " + command[0], e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new byte[0];
		}
	}
}
