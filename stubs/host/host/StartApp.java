/*
 * The start command's harness, not a test: Robolectric plays the phone and starts MainActivity as
 * the launcher does, with the media store and metadata stand-ins, the videos of the folder that
 * -Dvideos names in external storage and storage granted. It runs what the app starts, lets the
 * screen settle, saves it as target/start.png and prints the titles that the video list shows.
 */
package host;

import android.content.Intent;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.fenteno.anyac.R;
import com.fenteno.anyvideoconverter.MainActivity;
import com.fenteno.utils.VidsDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMetadataRetriever.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.boot(true);
		String videos = System.getProperty("videos");
		if (videos != null && !videos.isEmpty()) Phone.placeVideos(new File(videos));

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Phone.waitFor(() -> videoList(activity) != null && videoList(activity).getAdapter() != null, 30000);
		Phone.settle(3000);

		File png = Phone.screenshot(activity, new File("target/start.png"));
		System.out.println("Screen saved: " + png.getAbsolutePath());
		AdapterView<?> list = videoList(activity);
		Adapter adapter = list == null ? null : list.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		System.out.println("Videos listed: " + count);
		for (int i = 0; i < count; i++) {
			System.out.println("  " + ((VidsDetails) adapter.getItem(i)).getTitle());
		}
	}

	private static AdapterView<?> videoList(MainActivity activity) {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(R.id.listView1);
		return list != null ? list : (AdapterView<?>) activity.findViewById(R.id.gridView1);
	}
}
