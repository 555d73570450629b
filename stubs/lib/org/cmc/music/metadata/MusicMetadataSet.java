/*
 * Stand-in for MyID3 (org.cmc.music), which no registry serves: a small replacement that reads and
 * writes MP3 ID3 tags through mp3agic.
 */
package org.cmc.music.metadata;

import com.mpatric.mp3agic.Mp3File;

/** What MyID3 read from one MP3 file. */
public class MusicMetadataSet {
	public final Mp3File mp3File;

	public MusicMetadataSet(Mp3File mp3File) {
		this.mp3File = mp3File;
	}
}
