/*
 * Stand-in for the phone's MediaMetadataRetriever (a Robolectric shadow): it reads the tags,
 * duration, bitrate and embedded picture of the file itself with ffprobe and ffmpeg.
 */
package host;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowMetadataRetriever {
	private String path;
	private Map<String, String> values;

	@Implementation
	protected void setDataSource(String path) {
		if (!new File(path).isFile()) throw new IllegalArgumentException("No file " + path);
		this.path = path;
		values = null;
	}

	@Implementation
	protected String extractMetadata(int keyCode) {
		if (values == null) {
			values = new HashMap<>();
			String out = new String(Phone.run("ffprobe", "-v", "error", "-show_entries",
					"format=duration,bit_rate:format_tags=title,album,artist,genre,date", "-of", "default=nw=1", path));
			for (String line : out.split("\n")) {
				int eq = line.indexOf('=');
				if (eq > 0 && !line.substring(eq + 1).equals("N/A")) values.put(line.substring(0, eq).toLowerCase(), line.substring(eq + 1));
			}
		}
		switch (keyCode) {
			case MediaMetadataRetriever.METADATA_KEY_TITLE: return values.get("tag:title");
			case MediaMetadataRetriever.METADATA_KEY_ALBUM: return values.get("tag:album");
			case MediaMetadataRetriever.METADATA_KEY_ARTIST: return values.get("tag:artist");
			case MediaMetadataRetriever.METADATA_KEY_GENRE: return values.get("tag:genre");
			case MediaMetadataRetriever.METADATA_KEY_YEAR: return values.get("tag:date");
			case MediaMetadataRetriever.METADATA_KEY_BITRATE: return values.get("bit_rate");
			case MediaMetadataRetriever.METADATA_KEY_DURATION:
				String seconds = values.get("duration");
				return seconds == null ? null : String.valueOf(Math.round(Double.parseDouble(seconds) * 1000));
			// Keys not handled above, such as video width, height or mime type, give null in this
			// stub, whereas Android's retriever reports them for files that have them.
			default: return null;
		}
	}

	@Implementation
	protected byte[] getEmbeddedPicture() {
		byte[] picture = Phone.run("ffmpeg", "-v", "error", "-i", path, "-an", "-c:v", "copy", "-f", "image2pipe", "-");
		return picture.length == 0 ? null : picture;
	}

	@Implementation
	protected void release() {
		path = null;
		values = null;
	}
}
