/*
 * Opens HomeActivity and checks the files tab: the storage rows built from the router's disk
 * answer and the category grid. openFilesTab() waits until either a storage row or the no-storage
 * view shows, so the same helper serves tests with a disk and without one. Before the tab opens, a
 * test changes what the router reports: it marks the disk as new, sets a fixed JSON answer held
 * back by a latch, or deletes mDisk. The checks then read the views directly: names, quota text,
 * progress, and whether the format button and the status are visible.
 */
package com.galdarix.homecloud.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdarix.homecloud.HomeActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.file.helper.FileActionHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The files tab of the home screen: the storage rows from disk_stat and the category grid.
 */
public class CloudFragmentTest extends FileTestCase {

	private HomeActivity mHome;

	/**
	 * Waits on either outcome because a test with no disk never gets a row.
	 */
	private LinearLayout openFilesTab() throws Exception {
		mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final LinearLayout storage = (LinearLayout) mHome.findViewById(R.id.storage_list);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return storage.getChildCount() > 0
						|| mHome.findViewById(R.id.no_storage).getVisibility() == View.VISIBLE;
			}
		});
		return storage;
	}

	@Test
	public void diskRowShowsUsedOfTotalAndGridOpensEachCategory() throws Exception {
		View row = openFilesTab().getChildAt(0);
		assertEquals(mHome.getString(R.string.hd_storage),
				((TextView) row.findViewById(R.id.storage_name)).getText().toString());
		String quota = ((TextView) row.findViewById(R.id.storage_quota)).getText().toString();
		// The quota reads used over total, each a number with a unit, as in "1.5 GB/20 GB"; the
		// real figures depend on the machine running the test, so only the shape is checked.
		assertTrue(quota, quota.matches("[0-9.]+ [KMGB]+/[0-9.]+ [KMGB]+"));
		long total = mDisk.getTotalSpace();
		// Progress is the used share of mDisk as a whole percent, for example 60 for 40 GB free
		// out of 100; the delta of 1 allows for rounding and for free space shifting between the
		// reads.
		assertEquals((total - mDisk.getFreeSpace()) * 100 / total,
				((ProgressBar) row.findViewById(R.id.storage_progress)).getProgress(), 1);
		assertEquals(View.GONE, row.findViewById(R.id.format).getVisibility());

		// all, video, then doc, audio, picture, other by their FileType ordinal
		GridView grid = (GridView) mHome.findViewById(R.id.category_grid);
		Class<?>[] screens = { CloudAllFileActivity.class, CloudVideoFileActivity.class,
				CloudOtherFileActivity.class, CloudOtherFileActivity.class,
				CloudOtherFileActivity.class, CloudOtherFileActivity.class };
		// -1 is also getIntExtra's default, so the first two screens must not need a category;
		// item 2, for example, opens CloudOtherFileActivity with category 2.
		int[] categories = { -1, -1, 2, 1, 4, 3 };
		for (int i = 0; i < screens.length; i++) {
			grid.performItemClick(null, i, i);
			Intent next = shadowOf(mHome).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(categories[i], next.getIntExtra("com.galdarix.homecloud.file.CATEGORY", -1));
		}
	}

	@Test
	public void newDiskIsFormattedWithItsButton() throws Exception {
		// The disk is marked as new before the tab opens, and old.txt is the data the format has
		// to wipe.
		mRouter.setNewDisk(true);
		final File old = disk("old.txt");
		View row = openFilesTab().getChildAt(0);
		TextView name = (TextView) row.findViewById(R.id.storage_name);
		assertEquals(mHome.getString(R.string.new_disk), name.getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.storage_status).getVisibility());

		// The click relabels the row at once, so the label and the hidden button are checked
		// straight away, while the removal of old.txt is waited for.
		row.findViewById(R.id.format).performClick();
		assertEquals(mHome.getString(R.string.format_success), name.getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.format).getVisibility());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !old.exists();
			}
		});
		// After the format, the storage state reports type 1 and the default folders, My Pictures
		// among them, are made again.
		assertEquals(1, FileActionHelper.newInstance(app()).getStorageState().get(0).type);
		assertTrue(new File(mDisk, "My Pictures").isDirectory());
	}

	@Test
	public void noDiskShowsNoStorage() throws Exception {
		// File.delete removes only files and empty folders, so this works while the default
		// folders are empty; assertTrue confirms that mDisk itself is gone.
		for (File folder : mDisk.listFiles()) {
			folder.delete();
		}
		assertTrue(mDisk.delete());
		assertEquals(0, openFilesTab().getChildCount());
		assertEquals(View.VISIBLE, mHome.findViewById(R.id.no_storage).getVisibility());
	}

	@Test
	public void storagesOfSizeZeroShowNoProgress() throws Exception {
		// Both disks answer with a total of 0; three rows appear in all, the third carrying the
		// USB storage name.
		answer("disk", "[{\"name\":\"sda1\",\"type\":1,\"total\":0,\"used\":0},"
				+ "{\"name\":\"sdb1\",\"type\":2,\"total\":0,\"used\":0}]", new CountDownLatch(0));
		LinearLayout storage = openFilesTab();
		assertEquals(3, storage.getChildCount());
		assertEquals(mHome.getString(R.string.usb_storage),
				((TextView) storage.getChildAt(2).findViewById(R.id.storage_name)).getText().toString());
		// With a total of 0, the first row's progress stays at 0.
		assertEquals(0, ((ProgressBar) storage.getChildAt(0).findViewById(R.id.storage_progress)).getProgress());
	}

	@Test
	public void leavingBeforeTheStoragesArriveIsNoCrash() throws Exception {
		// The latch holds back the disk answer until it is counted down, so the screen can be
		// destroyed before the rows arrive.
		CountDownLatch hold = new CountDownLatch(1);
		answer("disk", "[{\"name\":\"sda1\",\"type\":1,\"total\":100,\"used\":25},"
				+ "{\"name\":\"sdb1\",\"type\":2,\"total\":100,\"used\":50}]", hold);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		final LinearLayout storage = (LinearLayout) home.get().findViewById(R.id.storage_list);
		home.pause().stop().destroy();
		hold.countDown();
		// the rows still arrive, in the views the screen left behind
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return storage.getChildCount() == 3;
			}
		});
	}
}
