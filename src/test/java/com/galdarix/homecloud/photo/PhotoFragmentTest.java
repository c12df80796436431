/*
 * Checks the home screen's photo tab, which shows Timeline and Album through action-bar tabs, each
 * backed by a child fragment tagged with the tab's name. Each test opens the tab with the disk
 * marked ready and drains the main looper after each tab change, because the fragment switches
 * only take effect once it runs. The timeline test puts four photos on the router's disk, waits
 * for the day headers to load, then checks the grouping, the tap that opens the picture browser,
 * and that thumbnails reach the image loader's memory cache.
 */
package com.galdarix.homecloud.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.galdarix.homecloud.HomeActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.file.PictureBrowserActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;


/**
 * The photo tab of the home screen: its Timeline and Album tabs, and the timeline.
 */
public class PhotoFragmentTest extends PhotoTestCase {

	/**
	 * Set by open() and used by the assertions that follow it.
	 */
	private HomeActivity mHome;
	/**
	 * The tab fragments live in the photo fragment's child manager, not in the activity's own
	 * manager, so this is where they are looked up by tag.
	 */
	private FragmentManager mTabs;

	private void open() {
		mHome = openPhotoTab();
		mTabs = mHome.getSupportFragmentManager().findFragmentByTag("photo").getChildFragmentManager();
	}

	@Test
	public void albumTabIsSelectedAndEachTabShowsItsFragment() {
		open();
		ActionBar bar = mHome.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(2, bar.getTabCount());
		assertEquals("Timeline", bar.getTabAt(0).getText());
		// Album, the second tab, starts out selected, not the first tab.
		assertEquals(bar.getTabAt(1), bar.getSelectedTab());
		Fragment album = mTabs.findFragmentByTag("Album");
		assertTrue(album instanceof PhotoAlbumFragment && album.isVisible());
		// Timeline, added first, is shown only until Album is selected
		assertFalse(mTabs.findFragmentByTag("Timeline").isVisible());

		bar.getTabAt(0).select();
		// Tab selection commits a fragment transaction, which does not run until the main looper
		// is drained.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mTabs.findFragmentByTag("Timeline") instanceof PhotoTimelineFragment);
		assertTrue(mTabs.findFragmentByTag("Timeline").isVisible());
		// Switching away detaches the Album fragment rather than removing it, so this same
		// instance is shown again below.
		assertTrue(album.isDetached());

		bar.getTabAt(1).select();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(album.isVisible());
		assertTrue(mTabs.findFragmentByTag("Timeline").isDetached());
	}

	@Test
	public void turnedOnThePhotoTabTheScreenKeepsOnePairOfTabs() {
		// Builds its own controller so that recreate() is available; the disk flag must still be
		// set or the photo tab is not enabled.
		app().getSharedPreferences("com.galdarix.homecloud", Context.MODE_PRIVATE).edit()
				.putInt("disk_status", 1).commit();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().findViewById(R.id.rb_photo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// as when the phone is turned: saved, destroyed and made again
		home.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		ActionBar bar = home.get().getActionBar();
		// After the save, destroy and rebuild, there are still exactly two tabs, and Album is
		// still the selected one.
		assertEquals(2, bar.getTabCount());
		assertEquals(bar.getTabAt(1), bar.getSelectedTab());
	}

	@Test
	public void timelineGroupsPhotosByDayNewestFirstAndOpensTheTappedOne() throws Exception {
		// a1 and a2 are one second apart, so they share a day; b is 100,000,000 ms (about 28
		// hours) later and c is far earlier, which makes three days.
		photo("My Pictures/a1.jpg", 1500000000000L);
		photo("My Pictures/a2.jpg", 1500000001000L);
		photo("My Pictures/b.jpg", 1500100000000L);
		photo("Old/c.jpg", 1400000000000L);
		open();
		mHome.getActionBar().getTabAt(0).select();
		shadowOf(Looper.getMainLooper()).idle();
		PhotoTimelineFragment timeline = (PhotoTimelineFragment) mTabs.findFragmentByTag("Timeline");
		final StickyGridHeadersGridView grid = (StickyGridHeadersGridView) timeline.getView()
				.findViewById(R.id.photo_timeline_grid_view);
		final StickyGridHeadersBaseAdapter days = ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter())
				.getWrappedAdapter();
		// The days are filled in after the grid is shown, so the test waits for the first header
		// before counting.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return days.getNumHeaders() > 0;
			}
		});
		assertEquals(3, days.getNumHeaders());
		// Each header must show its day in this pattern, formatted in the JVM's default zone.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long[] newestFirst = { 1500100000000L, 1500000000000L, 1400000000000L };
		int[] counts = { 1, 2, 1 };
		for (int i = 0; i < 3; i++) {
			assertEquals(counts[i], days.getCountForHeader(i));
			TextView header = (TextView) days.getHeaderView(i, null, grid);
			assertEquals(day.format(new Date(newestFirst[i])), header.getText().toString());
		}

		// three columns: a header row and a row of photos per day; c is first in the sixth row
		grid.performItemClick(null, 15, 15);
		// The extras carry one flat list for all days, newest first, so the position indexes that
		// list and not the grid.
		Intent intent = shadowOf(mHome).getNextStartedActivity();
		assertEquals(PictureBrowserActivity.class.getName(), intent.getComponent().getClassName());
		List<CommonFileInfo> list = intent.getParcelableArrayListExtra("com.galdarix.homecloud.image.List");
		assertEquals("/My Pictures/b.jpg", list.get(0).path);
		assertEquals("/My Pictures/a2.jpg", list.get(1).path);
		// The default of -1 makes the lookup throw if the position extra is missing.
		int position = intent.getIntExtra("com.galdarix.homecloud.image.POSITION", -1);
		assertEquals("/Old/c.jpg", list.get(position).path);
		PictureBrowserActivity browser = Robolectric.buildActivity(PictureBrowserActivity.class, intent)
				.setup().get();
		// The browser's title is the file name of the photo at the given position.
		assertEquals("c.jpg", browser.getTitle());

		// the thumbnails come through the image loader from the router
		final String thumbnail = app().getHost() + "/api/v1/download?token=" + app().getToken()
				+ "&path=" + URLEncoder.encode("/My Pictures/b.jpg", "UTF-8");
		// The memory cache keys of Universal Image Loader are the URI followed by "_" and the
		// target size, so a prefix match finds b's thumbnail whatever size it was decoded at.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (String key : ImageLoader.getInstance().getMemoryCache().keys()) {
					if (key.startsWith(thumbnail + "_")) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
