/*
 * Stand-in for MyID3 (org.cmc.music), which no registry serves: a small replacement that reads and
 * writes MP3 ID3 tags through mp3agic.
 */
package org.cmc.music.common;

public class ID3WriteException extends Exception {
	public ID3WriteException(String message, Throwable cause) {
		super(message, cause);
	}
}
