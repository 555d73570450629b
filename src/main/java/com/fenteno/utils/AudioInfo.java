/*
 * Mutable holder for one audio item's title, album, file path, duration, type and a Bitmap. Each
 * is stored and returned unchanged, with no checks.
 */
package com.fenteno.utils;

import android.graphics.Bitmap;

public class AudioInfo {
	private String titile;
	private String album;
	private String path;
	/**
	 * The duration is kept as a string, and nothing here converts or validates it.
	 */
	private String dur;
	private String typ;
	private Bitmap bmp;

	public String getTitile() {
		return titile;
	}
	public void setTitile(String titile) {
		this.titile = titile;
	}
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getDur() {
		return dur;
	}
	public void setDur(String dur) {
		this.dur = dur;
	}
	public Bitmap getBmp() {
		return bmp;
	}
	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}
	public String getTyp() {
		return typ;
	}
	/**
	 * The value passed as ext is stored in typ.
	 */
	public void setTyp(String ext) {
		this.typ = ext;
	}

}
