/*
 * Tests the Album tab inside the photo tab of the home activity. The fragment is found as the
 * "Album" child of the "photo" fragment, and rows reads its DragSortListView rows as tag ids. The
 * seeded tags list as -3, -2 and 10 to 14, while -1 is stored but not shown. Dragging a row
 * changes both the list and the order the tag table reads back in. Removing a row asks for
 * confirmation first, and a confirmed removal persists when the tab is built again. Taps open the
 * album grid or the people album, and the menu opens search.
 */
package com.galdarix.homecloud.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.galdarix.homecloud.HomeActivity;
import com.galdarix.homecloud.entity.AlbumTag;
import com.galdarix.homecloud.file.provider.CloudFile;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Album tab: the albums seeded from pre_tags/pre_tag_ids, reordered by drag, removed with
 * confirmation, opened by a tap.
 */
public class PhotoAlbumFragmentTest extends PhotoTestCase {

	private HomeActivity mActivity;
	private PhotoAlbumFragment mAlbum;
	private DragSortListView mList;

	@Before
	public void openAlbumTab() {
		mActivity = openPhotoTab();
		mAlbum = (PhotoAlbumFragment) mActivity.getSupportFragmentManager().findFragmentByTag("photo")
				.getChildFragmentManager().findFragmentByTag("Album");
		mList = (DragSortListView) mAlbum.getView().findViewById(android.R.id.list);
	}

	private List<Integer> rows() {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < mList.getAdapter().getCount(); i++) {
			ids.add(((AlbumTag) mList.getAdapter().getItem(i)).tagid);
		}
		return ids;
	}

	@Test
	public void seededAlbumsButFavouritesAreListedAndDragReordersThem() {
		// -1 (favourites) is seeded but not listed; -4 (unnamed) is a people tag, not an album
		assertEquals(Arrays.asList(-3, -2, 10, 11, 12, 13, 14), rows());
		Cursor all = app().getContentResolver().query(CloudFile.IMAGE_TAG_CONTENT_URI,
				new String[] { "tag_id" }, "tag_id=?", new String[] { "-1" }, null);
		// The favourites tag -1 is still in the tag table, exactly once.
		assertEquals(1, all.getCount());
		all.close();

		// Moving row 0 (-3) to position 3 shifts -2, 10 and 11 up one place.
		mList.moveItem(0, 3);
		List<Integer> order = Arrays.asList(-2, 10, 11, -3, 12, 13, 14);
		assertEquals(order, rows());
		// the new order is kept: the table reads back in it
		Cursor c = app().getContentResolver().query(CloudFile.IMAGE_TAG_CONTENT_URI,
				new String[] { "tag_id" }, "tag_id!='-1'", null, null);
		List<Integer> stored = new ArrayList<Integer>();
		while (c.moveToNext()) {
			stored.add(c.getInt(0));
		}
		c.close();
		assertEquals(order, stored);
	}

	private AlertDialog remove(int which) {
		mList.removeItem(which);
		// The looper is advanced by one second so the confirmation posted after the removal is
		// showing before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(com.galdarix.homecloud.R.string.delete_album_confirm),
				shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void removeAsksFirstAndCancelKeepsTheAlbum() {
		// Row 2 is album 10; cancelling keeps it in place.
		remove(2).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(-3, -2, 10, 11, 12, 13, 14), rows());

		// Confirming drops 10 and leaves the rest in their order.
		remove(2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(-3, -2, 11, 12, 13, 14), rows());
	}

	@Test
	public void aRemovedAlbumStaysGoneWhenTheTabOpensAgain() {
		remove(2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Rebuilding the tab reads the albums again, so 10 must be gone from storage as well as
		// from the list.
		openAlbumTab();
		assertEquals(Arrays.asList(-3, -2, 11, 12, 13, 14), rows());
	}

	@Test
	public void tapOpensTheAlbumGridOrThePeopleAndSearchOpensSearch() {
		// Row 3 is tag 11, named Mountains; it opens the grid with its id and name as strings.
		mList.performItemClick(null, 3, 3);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(PhotoGridActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("11", intent.getStringExtra("com.galdarix.homecloud.photoindex.TAG_ID"));
		assertEquals("Mountains", intent.getStringExtra("com.galdarix.homecloud.photoindex.TAG_NAME"));

		// Row 0, tag -3, opens the people album instead of the grid.
		mList.performItemClick(null, 0, 0);
		intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(PeopleAlbumActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("-3", intent.getStringExtra("com.galdarix.homecloud.photoindex.TAG_ID"));

		// Search goes through the fragment's own options handler.
		mAlbum.onOptionsItemSelected(new RoboMenuItem(com.galdarix.homecloud.R.id.action_search));
		intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(PhotoSearchActivity.class.getName(), intent.getComponent().getClassName());
	}
}
