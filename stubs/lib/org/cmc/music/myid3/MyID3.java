/*
 * Stand-in for MyID3 (org.cmc.music), which no registry serves: a small replacement that reads and
 * writes MP3 ID3 tags through mp3agic.
 */
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;

public class MyID3 {

	/** Returns null for a file that holds no MP3 audio. */
	public MusicMetadataSet read(File file) throws IOException {
		try {
			return new MusicMetadataSet(new Mp3File(file));
		} catch (InvalidDataException | UnsupportedTagException e) {
			return null;
		}
	}

	/** Replaces the file's ID3v2 tag with one that holds the given tags and pictures. */
	public void update(File file, MusicMetadataSet set, MusicMetadata meta) throws IOException, ID3WriteException {
		Mp3File mp3 = set.mp3File;
		ID3v24Tag tag = new ID3v24Tag();
		if (meta.artist != null) tag.setArtist(meta.artist);
		if (meta.album != null) tag.setAlbum(meta.album);
		if (meta.songTitle != null) tag.setTitle(meta.songTitle);
		if (meta.genre != null) tag.setGenreDescription(meta.genre);
		if (meta.year != null) tag.setYear(meta.year);
		if (meta.pictureList != null) {
			for (ImageData image : meta.pictureList) {
				tag.setAlbumImage(image.imageData, mimeType(image), (byte) image.pictureType, image.description);
			}
		}
		mp3.removeId3v1Tag();
		mp3.setId3v2Tag(tag);
		File tagged = new File(file.getParentFile(), file.getName() + ".tagging");
		try {
			mp3.save(tagged.getPath());
		} catch (NotSupportedException e) {
			throw new ID3WriteException("Cannot write the tag of " + file, e);
		}
		if (!tagged.renameTo(file)) {
			tagged.delete();
			throw new IOException("Cannot replace " + file);
		}
	}

	private static String mimeType(ImageData image) {
		if (image.mimeType != null && !image.mimeType.isEmpty()) return image.mimeType;
		byte[] b = image.imageData;
		return b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' ? "image/png" : "image/jpeg";
	}
}
