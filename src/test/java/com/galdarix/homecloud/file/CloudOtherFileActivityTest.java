/*
 * Opens the category screens under Robolectric on files put on mDisk, and checks what each tap
 * starts. Videos show in CloudVideoFileActivity's grid. Docs, audio, other files and pictures show
 * in CloudOtherFileActivity, chosen by its CATEGORY extra. openCategory and openVideos build a
 * screen and wait for its item count, and openVideos also waits for the grid's first item view.
 * Streams are checked with played(), downloads by the URI column of the download rows, and
 * pictures by the extras passed to PictureBrowserActivity.
 */
package com.galdarix.homecloud.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.transmission.download.Downloads;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Browsing by category: the video grid and the doc / audio / picture / other lists.
 */
public class CloudOtherFileActivityTest extends FileTestCase {

	/**
	 * Each download row starts with this, followed by the URL-encoded path.
	 */
	private String prefix() {
		return "http://127.0.0.1/api/v1/download?token=" + app().getToken() + "&path=";
	}

	/**
	 * In these tests the ordinal picks the list: 1 audio, 2 doc, 3 other, 4 picture.
	 */
	private CloudOtherFileActivity openCategory(int ordinal, int count) throws Exception {
		Intent intent = new Intent(app(), CloudOtherFileActivity.class)
				.putExtra("com.galdarix.homecloud.file.CATEGORY", ordinal);
		CloudOtherFileActivity activity = Robolectric.buildActivity(CloudOtherFileActivity.class, intent)
				.setup().get();
		waitForItems((ListView) activity.findViewById(R.id.file_list), count);
		return activity;
	}

	@Test
	public void videoTapStreamsTheVideo() throws Exception {
		disk("My Videos/clip.mp4");
		disk("Trip/Tom & Jerry #1 +100%.mkv");
		// a.txt is written too, yet only the two videos are counted.
		disk("a.txt");
		CloudVideoFileActivity activity = Robolectric.buildActivity(CloudVideoFileActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.video_grid);
		waitForItems(grid, 2);
		assertEquals(activity.getString(R.string.video), activity.getTitle().toString());
		int clip = paths(grid).indexOf("/My Videos/clip.mp4");
		grid.performItemClick(null, clip, clip);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals("My Videos/clip.mp4", played(play));
		// & # % + in a name reach the router as part of the path
		int tom = paths(grid).indexOf("/Trip/Tom & Jerry #1 +100%.mkv");
		grid.performItemClick(null, tom, tom);
		assertEquals("Trip/Tom & Jerry #1 +100%.mkv", played(shadowOf(activity).getNextStartedActivity()));
	}

	/**
	 * Waits for the adapter count and then for the first laid-out child, because the callers read
	 * item views.
	 */
	private GridView openVideos(int count) throws Exception {
		CloudVideoFileActivity activity = Robolectric.buildActivity(CloudVideoFileActivity.class).setup().get();
		final GridView grid = (GridView) activity.findViewById(R.id.video_grid);
		waitForItems(grid, count);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid.getChildCount() > 0;
			}
		});
		return grid;
	}

	@Test
	public void videoDurationsLeaveTheAppsTimeZone() throws Exception {
		disk("clip.mp4");
		TimeZone zone = TimeZone.getDefault();
		// The default zone is moved nine hours ahead of UTC. The clip holds no media, so its
		// duration is zero, and it must show as zero with no zone offset added to it.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			GridView grid = openVideos(1);
			assertEquals("00 : 00 : 00",
					((TextView) grid.getChildAt(0).findViewById(R.id.video_duration)).getText().toString());
			// The default zone is still the one the test set, so building the grid did not reset
			// it.
			assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void videosAreListedInATurkishLocale() throws Exception {
		disk("clip.mp4");
		disk("Trip/walk.mkv");
		Locale locale = Locale.getDefault();
		// In Turkish, lowercasing "I" gives a dotless i, so name matching that uses the default
		// locale could miss files; both videos must still be found.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			openVideos(2);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void pullingMidGridScrollsAndDoesNotRefresh() throws Exception {
		// Sixteen videos make the grid taller than the screen, so after selecting the last one it
		// is no longer at its top.
		for (int i = 0; i < 16; i++) {
			disk("v" + i + ".mp4");
		}
		GridView grid = openVideos(16);
		grid.setSelection(15);
		idle();
		PtrFrameLayout ptr = (PtrFrameLayout) grid.getRootView().findViewById(R.id.ptr_frame);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// Presses at y 100, then moves and lifts at y 500, a 400-pixel pull down; mid-grid
			// this must scroll the grid rather than start a refresh.
			ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? 100 : 500, 0));
		}
		assertFalse(ptr.isRefreshing());
	}

	@Test
	public void audioListsItsFilesAndATapStreams() throws Exception {
		disk("My Audios/Rock & Roll.mp3");
		disk("clip.mp4");
		// One item is expected because clip.mp4 does not belong to the audio category.
		CloudOtherFileActivity activity = openCategory(1, 1);
		assertEquals(activity.getString(R.string.audio), activity.getTitle().toString());
		ListView list = (ListView) activity.findViewById(R.id.file_list);
		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals("audio/*", play.getType());
		assertEquals("My Audios/Rock & Roll.mp3", played(play));
	}

	@Test
	public void docsAndOtherFilesDownloadWhenTapped() throws Exception {
		disk("Docs/a.txt");
		disk("data.bin");
		CloudOtherFileActivity docs = openCategory(2, 1);
		ListView list = (ListView) docs.findViewById(R.id.file_list);
		assertEquals(Arrays.asList("/Docs/a.txt"), paths(list));
		list.performItemClick(null, 0, 0);
		// A doc tap shows the file_download_open toast, and the other-file tap below queues a
		// download too, so the rows hold both, in tap order.
		assertEquals(docs.getString(R.string.file_download_open), ShadowToast.getTextOfLatestToast());

		CloudOtherFileActivity other = openCategory(3, 1);
		list = (ListView) other.findViewById(R.id.file_list);
		assertEquals(Arrays.asList("/data.bin"), paths(list));
		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList(prefix() + "%2FDocs%2Fa.txt", prefix() + "%2Fdata.bin"),
				column(Downloads.ALL_DOWNLOADS_CONTENT_URI, Downloads.COLUMN_URI));
	}

	@Test
	public void pictureTapOpensTheBrowserAtThatPicture() throws Exception {
		disk("My Pictures/one.png");
		// two.png is made a minute older and is expected second, after one.png.
		disk("Trip/two.png").setLastModified(System.currentTimeMillis() - 60000);
		CloudOtherFileActivity activity = openCategory(4, 2);
		ListView list = (ListView) activity.findViewById(R.id.file_list);
		list.performItemClick(null, 1, 1);
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(PictureBrowserActivity.class.getName(), browse.getComponent().getClassName());
		// Tapping position 1 passes that index along with the whole picture list, so the browser
		// opens at two.png and can page to the others.
		assertEquals(1, browse.getIntExtra("com.galdarix.homecloud.image.POSITION", -1));
		List<CommonFileInfo> pictures = browse.getParcelableArrayListExtra("com.galdarix.homecloud.image.List");
		assertEquals("/My Pictures/one.png", pictures.get(0).path);
		assertEquals("/Trip/two.png", pictures.get(1).path);
	}
}
