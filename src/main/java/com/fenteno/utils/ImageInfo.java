/*
 * Holds a thumbnail URL and a download URL for one image. It implements Serializable, so it can be
 * put into an Intent extra or a Bundle.
 */
package com.fenteno.utils;

import java.io.Serializable;

public class ImageInfo implements Serializable{
	private String thumb_url;
	private String downloadURL;
	
	public String getThumbUrl() {
		return thumb_url;
	}
	public void setThumbUrl(String thumb) {
		this.thumb_url = thumb;
	}
	public String getDownloadURL() {
		return downloadURL;
	}
	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

}
