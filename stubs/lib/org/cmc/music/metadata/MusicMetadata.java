/*
 * Stand-in for MyID3 (org.cmc.music), which no registry serves: a small replacement that reads and
 * writes MP3 ID3 tags through mp3agic.
 */
package org.cmc.music.metadata;

import java.util.Vector;

/** The tags to write; a tag left null is not written. */
public class MusicMetadata {
	public String artist, album, songTitle, genre, year;
	public Vector<ImageData> pictureList;

	public MusicMetadata(String name) {
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public void setPictureList(Vector<ImageData> pictureList) {
		this.pictureList = pictureList;
	}
}
