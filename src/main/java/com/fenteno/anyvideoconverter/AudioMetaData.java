package com.fenteno.anyvideoconverter;

import java.io.Serializable;

/**
 * The tags to write into a converted MP3. Serializable, so it travels in the "AudioMetaData"
 * extra; the cover travels as encoded image bytes.
 */
public class AudioMetaData implements Serializable {
	private String audioTitle;
	private String audioAlbum;
	private String audioArtist;
	private String audioGenre;
	private String audioYear;
	private byte[] bytArray;

	public String getAudioTitle() {
		return audioTitle;
	}
	public void setAudioTitle(String audioTitle) {
		this.audioTitle = audioTitle;
	}
	public String getAudioAlbum() {
		return audioAlbum;
	}
	public void setAudioAlbum(String audioAlbum) {
		this.audioAlbum = audioAlbum;
	}
	public String getAudioArtist() {
		return audioArtist;
	}
	public void setAudioArtist(String audioArtist) {
		this.audioArtist = audioArtist;
	}
	public String getAudioGenre() {
		return audioGenre;
	}
	public void setAudioGenre(String audioGenre) {
		this.audioGenre = audioGenre;
	}
	public String getAudioYear() {
		return audioYear;
	}
	public void setAudioYear(String audioYear) {
		this.audioYear = audioYear;
	}
	public byte[] getBytArray() {
		return bytArray;
	}
	public void setBytArray(byte[] bytArray) {
		this.bytArray = bytArray;
	}
}
