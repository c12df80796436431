/*
 * Tests TransmissionActivity's download and upload tabs over records queued through
 * FileActionHelper. The setup enqueues four downloads and three uploads, then overwrites each
 * record's status through the content resolver so both groups have known contents. After that it
 * opens the screen the way HomeActivity's transfer menu item does. list finds the selected tab's
 * fragment by tag and forces a layout pass, and row turns a group and child pair into the
 * on-screen view. Tests tap those views, then read the status column back through column to see
 * what each tap wrote to the provider.
 */
package com.galdarix.homecloud.transmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdarix.homecloud.HomeActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.file.FileTestCase;
import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.support.utils.Utils;
import com.galdarix.homecloud.transmission.download.Downloads;
import com.galdarix.homecloud.transmission.upload.Uploads;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/**
 * The transfer list: downloads and uploads queued through the app's managers, in the states
 * the transfer services write.
 */
public class TransmissionActivityTest extends FileTestCase {

	private TransmissionActivity mActivity;

	@Before
	public void queueTransfers() throws Exception {
		FileActionHelper helper = FileActionHelper.newInstance(app());
		// Records get ids 1 to 4 in list order, which the state calls below depend on: a.txt is 1
		// and d.png is 4.
		helper.downloadFile(Arrays.asList("/a.txt", "/b.pdf", "/c.mp3", "/d.png"));
		state(Downloads.ALL_DOWNLOADS_CONTENT_URI, 1, Downloads.STATUS_RUNNING);
		// A failure code, so b.pdf stays in the in-progress group next to the running and paused
		// ones, giving that group three rows.
		state(Downloads.ALL_DOWNLOADS_CONTENT_URI, 2, 404);
		state(Downloads.ALL_DOWNLOADS_CONTENT_URI, 3, Downloads.STATUS_PAUSED_BY_APP);
		state(Downloads.ALL_DOWNLOADS_CONTENT_URI, 4, Downloads.STATUS_SUCCESS);
		// The uploads get ids 1 to 3 in their own table: x.txt running, y.txt failed, z.txt done.
		helper.uploadFile(Arrays.asList(phone("x.txt"), phone("y.txt"), phone("z.txt")), "/My Documents");
		state(Uploads.CONTENT_URI, 1, Uploads.STATUS_RUNNING);
		state(Uploads.CONTENT_URI, 2, Uploads.STATUS_UNKNOWN_ERROR);
		state(Uploads.CONTENT_URI, 3, Uploads.STATUS_SUCCESS);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The shadow's menu click runs the activity's menu handler, which starts
		// TransmissionActivity; that intent is then used to build it.
		shadowOf(home).clickMenuItem(R.id.action_transmission);
		mActivity = Robolectric.buildActivity(TransmissionActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/**
	 * Only the status column changes; every other field keeps what enqueueing wrote.
	 */
	private void state(Uri uri, long id, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		app().getContentResolver().update(ContentUris.withAppendedId(uri, id), values, null, null);
	}

	private ExpandableListView list() {
		// Fragments are tagged "download" for tab 0 and "upload" for tab 1, and both use the same
		// list view id.
		ExpandableListView list = (ExpandableListView) mActivity.getSupportFragmentManager()
				.findFragmentByTag(mActivity.getActionBar().getSelectedTab().getPosition() == 0
						? "download" : "upload").getView().findViewById(R.id.download_list_view);
		// Without a measure and layout pass the list creates no child views, so getChildAt would
		// return null. A height of 1600 leaves room for every header and row queued here.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		// Laying out again on every call picks up rows that changed after a click or a reload.
		list.layout(0, 0, 480, 1600);
		return list;
	}

	private View row(int group, int child) {
		ExpandableListView list = list();
		// The child index equals the flat position only while the list is unscrolled and its first
		// visible position is 0.
		return list.getChildAt(list.getFlatListPosition(
				ExpandableListView.getPackedPositionForChild(group, child)));
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.trans_item_title)).getText().toString();
	}

	@Test
	public void downloadsInProgressAndDoneWithTheStatusIconActions() throws Exception {
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, mActivity.getActionBar().getNavigationMode());
		assertEquals(0, mActivity.getActionBar().getSelectedTab().getPosition());
		ExpandableListView list = list();
		// The flat rows are header 0, the three in-progress rows 1 to 3, then the done header at
		// 4.
		assertEquals(mActivity.getString(R.string.trans_downloading) + " (3)",
				((TextView) list.getChildAt(0)).getText().toString());
		assertEquals(mActivity.getString(R.string.trans_download_success) + " (1)",
				((TextView) list.getChildAt(4)).getText().toString());
		assertEquals("d.png", title(row(1, 0)));

		// running pauses, failed restarts, paused resumes
		for (int child = 0; child < 3; child++) {
			row(0, child).findViewById(R.id.trans_item_status_icon).performClick();
		}
		// Values are in id order. The first record now holds the pause code, the failed and paused
		// ones now share one code, and the finished d.png keeps its own.
		assertEquals(Arrays.asList("193", "190", "190", "200"),
				column(Downloads.ALL_DOWNLOADS_CONTENT_URI, Downloads.COLUMN_STATUS));
		// Idling lets the list reload from the changed records before the first row's description
		// is read.
		idle();
		assertEquals(mActivity.getString(R.string.trans_pause),
				((TextView) row(0, 0).findViewById(R.id.trans_item_status_description)).getText().toString());

		// a finished download opens by its type
		list.performItemClick(row(1, 0), list.getFlatListPosition(
				ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		Intent open = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The type comes from the .png extension.
		assertEquals("image/*", open.getType());
		assertTrue(open.getData().toString(), open.getData().toString().endsWith("/downloaded/d.png"));
	}

	@Test
	public void multiSelectDeleteRemovesTheRecordsAndTheNextSelectionStartsEmpty() throws Exception {
		ExpandableListView list = list();
		long first = ExpandableListView.getPackedPositionForChild(0, 0);
		// The packed position doubles as the item id; the long click starts selection mode with
		// a.txt selected.
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getFlatListPosition(first), first);
		View delete = mActivity.findViewById(R.id.delete);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.toolbar).getVisibility());
		assertTrue(delete.isEnabled());
		// a tap in the selection adds the done row
		long done = ExpandableListView.getPackedPositionForChild(1, 0);
		// In selection mode a tap adds the row to the selection instead of opening the file.
		list.performItemClick(row(1, 0), list.getFlatListPosition(done), 0);
		delete.performClick();
		idle();
		assertEquals(Arrays.asList("b.pdf", "c.mp3"), Arrays.asList(title(row(0, 0)), title(row(0, 1))));
		// Records 1 (a.txt) and 4 (d.png) are gone, which shows both selected rows were deleted.
		assertEquals(Arrays.asList("2", "3"), column(Downloads.ALL_DOWNLOADS_CONTENT_URI, "_id"));

		list = list();
		// The first row is now b.pdf, id 2.
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getFlatListPosition(first), first);
		assertTrue(delete.isEnabled());
		delete.performClick();
		// Only id 2 is removed, so nothing from the earlier selection carried over. The check runs
		// without idling, so the record is deleted during the click itself.
		assertEquals(Arrays.asList("3"), column(Downloads.ALL_DOWNLOADS_CONTENT_URI, "_id"));
	}

	@Test
	public void uploadTabShowsTheUploadsAndPausesOrResumes() throws Exception {
		mActivity.getActionBar().selectTab(mActivity.getActionBar().getTabAt(1));
		// The tab switch runs its fragment change through the main looper.
		idle();
		ExpandableListView list = list();
		// The upload rows are header 0, two in-progress rows at 1 and 2, and the done header at 3.
		assertEquals(mActivity.getString(R.string.trans_uploading) + " (2)",
				((TextView) list.getChildAt(0)).getText().toString());
		assertEquals(mActivity.getString(R.string.trans_upload_success) + " (1)",
				((TextView) list.getChildAt(3)).getText().toString());
		assertEquals(Arrays.asList("x.txt", "y.txt", "z.txt"),
				Arrays.asList(title(row(0, 0)), title(row(0, 1)), title(row(1, 0))));

		row(0, 0).findViewById(R.id.trans_item_status_icon).performClick();
		row(0, 1).findViewById(R.id.trans_item_status_icon).performClick();
		// x.txt now holds the pause code and the failed y.txt the restart code; z.txt keeps its
		// done status.
		assertEquals(Arrays.asList("193", "190", "200"), column(Uploads.CONTENT_URI, "status"));
	}

	@Test
	public void sizesPastTwoGigabytesShowWhole() throws Exception {
		ContentValues values = new ContentValues();
		// 3 GiB is 3221225472 bytes, past the largest int (2147483647), so any int on the way
		// would overflow.
		values.put(Downloads.COLUMN_TOTAL_BYTES, 3L << 30);
		values.put(Downloads.COLUMN_CURRENT_BYTES, 1L << 30);
		app().getContentResolver().update(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, 1),
				values, null, null);
		values = new ContentValues();
		// Upload records keep their sizes in total_bytes and offset_bytes.
		values.put("total_bytes", 3L << 30);
		values.put("offset_bytes", 1L << 30);
		app().getContentResolver().update(ContentUris.withAppendedId(Uploads.CONTENT_URI, 1), values, null, null);
		idle();
		// The expected text uses the same formatter, so the test checks that whole values reach
		// it, not how they are formatted.
		String size = Utils.formatBytes(1L << 30) + "/" + Utils.formatBytes(3L << 30);
		for (int tab = 0; tab < 2; tab++) {
			mActivity.getActionBar().selectTab(mActivity.getActionBar().getTabAt(tab));
			idle();
			View row = row(0, 0);
			assertEquals(size, ((TextView) row.findViewById(R.id.trans_item_size)).getText().toString());
			// 1073741824 * 100 / 3221225472 is 33.3, which truncates to 33.
			assertEquals(33, ((ProgressBar) row.findViewById(R.id.trans_item_progress)).getProgress());
		}
	}
}
