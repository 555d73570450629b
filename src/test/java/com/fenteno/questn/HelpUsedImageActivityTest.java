/*
 * Checks the help screen reached from the main menu, and the height of the ad container on two
 * screen sizes.
 */
package com.fenteno.questn;

import android.widget.ImageView;
import android.widget.ListView;

import com.fenteno.AppRun;
import com.fenteno.anyac.R;
import com.fenteno.anyvideoconverter.MainActivity;
import com.fenteno.anyvideoconverter.SavedAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpUsedImageActivityTest {

	@Test
	public void helpShowsEachLineWithItsIcon() {
		Phone.boot(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.item7);
		HelpUsedImageActivity help = AppRun.open(HelpUsedImageActivity.class, shadowOf(main).getNextStartedActivity());
		Phone.settle(0);
		ListView list = (ListView) help.findViewById(R.id.listView1);
		String[] lines = help.getResources().getStringArray(R.array.help_array);
		// The adapter must hold every help line, while the loop below compares only the rows
		// currently laid out, since getChildCount counts only visible children.
		assertEquals(lines.length, list.getCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(lines[i], AppRun.text(list.getChildAt(i), R.id.textView1));
			assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.imageView1)).getDrawable());
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void adContainerIs90dpOnLargeScreens() {
		assertEquals(adHeightInDp(), 90);
	}

	@Test
	@Config(qualifiers = "normal")
	public void adContainerIs50dpOnNormalScreens() {
		assertEquals(adHeightInDp(), 50);
	}

	/**
	 * Converts the container's fixed pixel height back to dp. At a density of 1.5, a 90dp layout
	 * gives 135 px, and 135 / 1.5 rounds to 90. The qualifiers on each test pick which layout
	 * resource is inflated.
	 */
	private static int adHeightInDp() {
		SavedAudio screen = Robolectric.buildActivity(SavedAudio.class).setup().get();
		float density = screen.getResources().getDisplayMetrics().density;
		return Math.round(screen.findViewById(R.id.frmAdContainer).getLayoutParams().height / density);
	}
}
