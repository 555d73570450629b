/*
 * Pins the formatting rules for the durations and file sizes that the video list shows.
 */
package com.fenteno.utils;

import android.os.Environment;

import com.fenteno.anyvideoconverter.FetchVideoData;
import com.fenteno.anyvideoconverter.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Phone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void timeIsMinutesAndSecondsThenHours() {
		// Milliseconds are cut down to whole seconds, and minutes stay two digits below an hour.
		// From one hour on, the hour appears unpadded: 43325000 ms is 12 h, 2 min and 5 s.
		assertEquals("00:00", TimeUtils.toFormattedTime(999));
		assertEquals("01:05", TimeUtils.toFormattedTime(65000));
		assertEquals("59:59", TimeUtils.toFormattedTime(3599999));
		assertEquals("1:00:00", TimeUtils.toFormattedTime(3600000));
		assertEquals("12:02:05", TimeUtils.toFormattedTime(43325000));
	}

	@Test
	public void videoSizesUseWhole1024BasedUnits() throws Exception {
		Phone.boot(true);
		File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
		dir.mkdirs();
		long[] sizes = {2047, 1024L * 1024, 1024L * 1024 * 3 / 2, 1024L * 1024 * 1024 * 3};
		for (int i = 0; i < sizes.length; i++) {
			try (RandomAccessFile f = new RandomAccessFile(new File(dir, "v" + i + ".mp4"), "rw")) {
				f.setLength(sizes[i]);
			}
		}
		List<VidsDetails> videos = new FetchVideoData().getVideos(Robolectric.buildActivity(MainActivity.class).get());
		Map<String, String> byTitle = new HashMap<>();
		for (VidsDetails v : videos) byTitle.put(v.getTitle(), v.getSize());
		assertEquals("1KB", byTitle.get("v0"));
		// Exactly 1 MiB still shows as 1024KB, so the unit switches only above it. 1.5 MiB
		// truncates to 1MB.
		assertEquals("1024KB", byTitle.get("v1"));
		assertEquals("1MB", byTitle.get("v2"));
		assertEquals("3GB", byTitle.get("v3"));
	}
}
