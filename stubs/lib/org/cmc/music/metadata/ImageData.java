/*
 * Stand-in for MyID3 (org.cmc.music), which no registry serves: a small replacement that reads and
 * writes MP3 ID3 tags through mp3agic.
 */
package org.cmc.music.metadata;

/** A picture to embed: its bytes, MIME type (empty to tell it from the bytes), description and ID3 picture type (3 is the front cover). */
public class ImageData {
	public final byte[] imageData;
	public final String mimeType;
	public final String description;
	public final int pictureType;

	public ImageData(byte[] imageData, String mimeType, String description, int pictureType) {
		this.imageData = imageData;
		this.mimeType = mimeType;
		this.description = description;
		this.pictureType = pictureType;
	}
}
