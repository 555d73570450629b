/*
 * Stand-in for the phone's media store provider (authority "media"), which Robolectric lacks.
 * Video queries get one row per video file in external storage, read from the files themselves
 * (the duration from ffprobe); thumbnail queries with "video_id=N" get an image that ffmpeg makes
 * from that video.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {
	private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov", "m4v", "mpg", "ts", "flv");
	private static final String[] VIDEO_COLUMNS = {"_id", "_data", "_display_name", "datetaken", "_size", "duration"};
	private static final String[] THUMB_COLUMNS = {"_data", "video_id"};
	private static final Map<String, Long> DURATIONS = new ConcurrentHashMap<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		// Only the video media and thumbnail paths are handled. For video media, the selection and
		// its arguments are ignored and every video file is returned, whereas Android's provider
		// applies them as a WHERE clause.
		if (path.size() == 3 && path.get(1).equals("video") && path.get(2).equals("media")) {
			return cursor(projection == null ? VIDEO_COLUMNS : projection, sorted(videoRows(), sortOrder));
		}
		if (path.size() == 3 && path.get(1).equals("video") && path.get(2).equals("thumbnails")) {
			List<Map<String, Object>> rows = new ArrayList<>();
			Matcher m = Pattern.compile("video_id\\s*=\\s*(\\d+)").matcher(selection == null ? "" : selection);
			if (m.matches()) {
				for (Map<String, Object> video : videoRows()) {
					if (video.get("_id").toString().equals(m.group(1))) {
						File thumb = thumbnail((String) video.get("_data"), m.group(1));
						if (thumb != null) rows.add(row("_data", thumb.getPath(), "video_id", Long.valueOf(m.group(1))));
					}
				}
			}
			return cursor(projection == null ? THUMB_COLUMNS : projection, rows);
		}
		return new MatrixCursor(projection == null ? new String[0] : projection);
	}

	/** Every video under external storage; the id is its place in path order, from 1. */
	private List<Map<String, Object>> videoRows() {
		List<File> files = new ArrayList<>();
		collect(Environment.getExternalStorageDirectory(), files);
		Collections.sort(files);
		List<Map<String, Object>> rows = new ArrayList<>();
		// Ids here are positions in sorted path order and are recomputed on every query, so adding
		// a file can change another video's id. In Android, a row's id is fixed by the provider's
		// database.
		for (int i = 0; i < files.size(); i++) {
			File f = files.get(i);
			rows.add(row("_id", (long) (i + 1), "_data", f.getPath(), "_display_name", f.getName(),
					"datetaken", f.lastModified(), "_size", f.length(), "duration", duration(f)));
		}
		return rows;
	}

	/** The video's duration in milliseconds, asked of ffprobe once for each version of the file. */
	private static long duration(File f) {
		return DURATIONS.computeIfAbsent(f.getPath() + "|" + f.lastModified() + "|" + f.length(), key -> {
			String seconds = new String(Phone.run("ffprobe", "-v", "error", "-show_entries", "format=duration",
					"-of", "default=nw=1:nk=1", f.getPath())).trim();
			return seconds.isEmpty() || seconds.equals("N/A") ? 0 : Math.round(Double.parseDouble(seconds) * 1000);
		});
	}

	private static void collect(File dir, List<File> out) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory()) collect(f, out);
			else if (VIDEO_TYPES.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US))) out.add(f);
		}
	}

	/** The video's first frame, made once into DCIM/.thumbnails as the phone keeps them. */
	private static File thumbnail(String video, String id) {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails");
		dir.mkdirs();
		File thumb = new File(dir, "video_" + id + "_" + new File(video).lastModified() + ".jpg");
		if (!thumb.exists()) {
			Phone.run("ffmpeg", "-v", "error", "-y", "-i", video, "-frames:v", "1", "-vf", "scale=160:-2", thumb.getPath());
		}
		return thumb.exists() ? thumb : null;
	}

	/** Orders rows as a "column [ASC|DESC], ..." clause asks. */
	private static List<Map<String, Object>> sorted(List<Map<String, Object>> rows, String sortOrder) {
		if (sortOrder == null || sortOrder.trim().isEmpty()) return rows;
		Comparator<Map<String, Object>> order = null;
		for (String term : sortOrder.split(",")) {
			String[] words = term.trim().split("\\s+");
			final String column = words[0];
			Comparator<Map<String, Object>> c = (a, b) -> compare(a.get(column), b.get(column));
			if (words.length > 1 && words[1].equalsIgnoreCase("DESC")) c = c.reversed();
			order = order == null ? c : order.thenComparing(c);
		}
		rows.sort(order);
		return rows;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object a, Object b) {
		if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
		return ((Comparable) a).compareTo(b);
	}

	private static Map<String, Object> row(Object... pairs) {
		Map<String, Object> row = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
		return row;
	}

	private static Cursor cursor(String[] columns, List<Map<String, Object>> rows) {
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Map<String, Object> row : rows) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Insert always throws, and delete and update below change nothing and return 0, whereas
		// Android's media provider writes, removes or changes rows.
		throw new UnsupportedOperationException("The media store stand-in only answers queries");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
