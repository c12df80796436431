/*
 * Checks the album grid activity, which is opened with an album id and name as string extras and
 * lists that album's photos. Helpers open an album and wait for its first photos, select photos
 * through long click and clicks, and read album contents straight from the photo index for
 * comparison. The move tests follow the whole path: the move button starts AllAlbumActivity for a
 * result, that result is fed back, and the grid reloads without the moved photos. They also cover
 * a pick for the album the photos are already in, a pick with no album, and a photo that has a
 * copy with the same md5.
 */
package com.galdarix.homecloud.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ListView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.entity.ImageFileInfo;
import com.galdarix.homecloud.photo.helper.PhotoIndexHelper;
import com.galdarix.homecloud.transmission.download.Downloads;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * One album's photos: loaded by the album's kind, downloaded into the transfer list, moved to
 * another album picked in AllAlbumActivity.
 */
public class PhotoGridActivityTest extends PhotoTestCase {

	/**
	 * Three photos with distinct names, so each has its own md5; the newest, c, comes first in the
	 * grid, which the tests rely on when they take item 0.
	 */
	@Before
	public void photos() throws Exception {
		photo("My Pictures/a.jpg", 1500000000000L);
		photo("My Pictures/b.jpg", 1500100000000L);
		photo("My Pictures/c.jpg", 1500200000000L);
	}

	/**
	 * Replaced by every call to open(), so helpers always read the grid of the activity opened
	 * last.
	 */
	private GridView mGrid;

	/**
	 * The TAG_NAME extra becomes the title, for example "Album -2". The wait requires at least one
	 * photo, so opening an album that stays empty would never finish this call.
	 */
	private PhotoGridActivity open(String tagId) throws Exception {
		Intent intent = new Intent(app(), PhotoGridActivity.class);
		intent.putExtra("com.galdarix.homecloud.photoindex.TAG_ID", tagId);
		intent.putExtra("com.galdarix.homecloud.photoindex.TAG_NAME", "Album " + tagId);
		PhotoGridActivity activity = Robolectric.buildActivity(PhotoGridActivity.class, intent).setup().get();
		mGrid = (GridView) activity.findViewById(R.id.photo_grid_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mGrid.getAdapter().getCount() > 0;
			}
		});
		return activity;
	}

	/**
	 * Sorted so that comparisons do not depend on the order the grid shows the photos in.
	 */
	private List<String> shown() {
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < mGrid.getAdapter().getCount(); i++) {
			paths.add(((CommonFileInfo) mGrid.getAdapter().getItem(i)).path);
		}
		Collections.sort(paths);
		return paths;
	}

	/**
	 * Reads the album from the photo index directly, bypassing the UI, to confirm that a move
	 * really reached it.
	 */
	private List<String> inAlbum(String tagId) {
		List<String> paths = new ArrayList<String>();
		for (ImageFileInfo info : new PhotoIndexHelper(app()).filterImagesByTag(Arrays.asList(tagId))) {
			paths.add(info.path);
		}
		Collections.sort(paths);
		return paths;
	}

	private void moveToAlbum(String md5, int tagId) {
		// Asserting the helper's result stops the test here if setting up the album fails.
		assertTrue(new PhotoIndexHelper(app()).moveImageToTag(Arrays.asList(md5), -4, tagId));
	}

	/** Long-clicks the first position, then clicks the others: the selection. */
	private void select(int... positions) {
		// The listener is called directly with a null view; the long click enters selection mode
		// and picks the first position.
		mGrid.getOnItemLongClickListener().onItemLongClick(mGrid, null, positions[0], positions[0]);
		for (int i = 1; i < positions.length; i++) {
			// Once in selection mode, a plain click toggles the photo at that position.
			mGrid.performItemClick(null, positions[i], positions[i]);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the grid shows the photo at that position as picked. */
	private boolean marked(int position) {
		// Builds a fresh view for the position, with no view to reuse, so the checkbox reflects
		// the adapter's current selection state.
		return ((Checkable) mGrid.getAdapter().getView(position, null, mGrid)
				.findViewById(android.R.id.checkbox)).isChecked();
	}

	@Test
	public void eachAlbumKindLoadsItsPhotos() throws Exception {
		// Album -2 lists all three photos: c, b and a.
		assertEquals("Album -2", open("-2").getTitle());
		CommonFileInfo c = (CommonFileInfo) mGrid.getAdapter().getItem(0);
		assertEquals(Arrays.asList("/My Pictures/a.jpg", "/My Pictures/b.jpg", "/My Pictures/c.jpg"), shown());

		// After c moves to album 11, album 11 shows only c and album -2 shows only a and b.
		moveToAlbum(c.md5, 11);
		open("11");
		assertEquals(Arrays.asList("/My Pictures/c.jpg"), shown());
		open("-2");
		assertEquals(Arrays.asList("/My Pictures/a.jpg", "/My Pictures/b.jpg"), shown());

		// -4: the photos with a face given to nobody
		photo(".faces/a.jpg", 1500000000000L);
		// Links the face file to photo a, which makes a the only photo listed in album -4.
		mRouter.addFace("/.faces/a.jpg", "/My Pictures/a.jpg");
		PhotoGridActivity activity = open("-4");
		assertEquals(Arrays.asList("/My Pictures/a.jpg"), shown());

		// a tap opens the browser at that photo, in this album
		mGrid.performItemClick(null, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoBrowserActivity.class.getName(), intent.getComponent().getClassName());
		// The album id is passed on as a string, unchanged, so the browser pages through the same
		// album.
		assertEquals("-4", intent.getStringExtra("com.galdarix.homecloud.photoindex.TAG_ID"));
		assertEquals(0, intent.getIntExtra("com.galdarix.homecloud.image.POSITION", -1));
	}

	@Test
	public void selectedPhotosGoIntoTheTransferList() throws Exception {
		PhotoGridActivity activity = open("-2");
		// Selects positions 0 and 2, c and a, leaving b in the middle unmarked.
		select(0, 2);
		// Selecting photos shows the action toolbar; a finished download hides it again.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
		assertTrue(marked(0));
		assertFalse(marked(1));
		assertTrue(marked(2));
		activity.findViewById(R.id.action_download).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.add_to_download), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());

		List<String> queued = new ArrayList<String>();
		// Reads back every queued download; the router path of each file is the path query
		// parameter of its URI.
		Cursor c = app().getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI,
				new String[] { "uri" }, null, null, null);
		while (c.moveToNext()) {
			queued.add(Uri.parse(c.getString(0)).getQueryParameter("path"));
		}
		c.close();
		Collections.sort(queued);
		List<String> expected = Arrays.asList(((CommonFileInfo) mGrid.getAdapter().getItem(0)).path,
				((CommonFileInfo) mGrid.getAdapter().getItem(2)).path);
		Collections.sort(expected);
		assertEquals(expected, queued);
	}

	@Test
	public void movedPhotosLeaveTheGridForTheChosenAlbum() throws Exception {
		PhotoGridActivity activity = open("-2");
		// Item 1 is b, the middle photo by date.
		String moved = ((CommonFileInfo) mGrid.getAdapter().getItem(1)).path;
		select(1);
		activity.findViewById(R.id.action_move).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AllAlbumActivity.class.getName(), request.intent.getComponent().getClassName());

		AllAlbumActivity albums = Robolectric.buildActivity(AllAlbumActivity.class, request.intent).setup().get();
		ListView list = (ListView) albums.findViewById(android.R.id.list);
		// The fifth row of the picker is expected to return album 12.
		list.performItemClick(null, 4, 4);
		assertTrue(albums.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
		// the callers read the album as an int
		assertEquals(12, shadowOf(albums).getResultIntent()
				.getIntExtra("com.galdarix.homecloud.photoindex.TAG_ID", -1));

		// Hands the picker's result back to the grid, as the system would when AllAlbumActivity
		// finishes.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(albums).getResultIntent());
		// The move and reload happen after the result arrives, so the test waits for the grid to
		// drop from three photos to two.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mGrid.getAdapter().getCount() == 2;
			}
		});
		assertFalse(shown().contains(moved));
		assertEquals(Arrays.asList(moved), inAlbum("12"));
	}

	@Test
	public void moveToTheSameAlbumIsIgnored() throws Exception {
		open("-2");
		// Puts c into album 11, so album 11 opens with exactly one photo.
		moveToAlbum(((CommonFileInfo) mGrid.getAdapter().getItem(0)).md5, 11);
		PhotoGridActivity activity = open("11");
		select(0);
		activity.findViewById(R.id.action_move).performClick();
		// The result names album 11, the album the photo is already in.
		Intent same = new Intent().putExtra("com.galdarix.homecloud.photoindex.TAG_ID", 11);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, same);
		shadowOf(Looper.getMainLooper()).idle();
		// no move was sent (it would show its progress dialog) and the photo stays
		assertNull(ShadowDialog.getLatestDialog());
		// The photo is still in the grid and in album 11.
		assertEquals(1, mGrid.getAdapter().getCount());
		assertEquals(1, inAlbum("11").size());
	}

	@Test
	public void aMovedPhotoLeavesTheGridWithItsCopies() throws Exception {
		// the same picture twice: one md5, so the router moves both
		File copy = new File(mDisk, "Copies/a.jpg");
		copy.getParentFile().mkdirs();
		Files.copy(new File(mDisk, "My Pictures/a.jpg").toPath(), copy.toPath());
		// The newest date makes the copy item 0, so selecting position 0 picks it.
		copy.setLastModified(1500300000000L);
		PhotoGridActivity activity = open("-2");
		assertEquals("/Copies/a.jpg", ((CommonFileInfo) mGrid.getAdapter().getItem(0)).path);
		select(0);
		activity.findViewById(R.id.action_move).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().putExtra("com.galdarix.homecloud.photoindex.TAG_ID", 12));
		// The grid starts with four photos: the copy, c, b and a. Both the copy and the original a
		// leave, because they share one md5.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mGrid.getAdapter().getCount() < 4;
			}
		});
		assertEquals(Arrays.asList("/My Pictures/b.jpg", "/My Pictures/c.jpg"), shown());
	}

	@Test
	public void aPickThatMovedNothingDoesNotRideAlongWithTheNextMove() throws Exception {
		PhotoGridActivity activity = open("-2");
		select(0);
		activity.findViewById(R.id.action_move).performClick();
		// the picker comes back without an album
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent());
		// Item 1 is b; the first pick, c, must not be moved along with it.
		String second = ((CommonFileInfo) mGrid.getAdapter().getItem(1)).path;
		select(1);
		activity.findViewById(R.id.action_move).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().putExtra("com.galdarix.homecloud.photoindex.TAG_ID", 12));
		// Only b should leave the grid, so three photos turn into two.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mGrid.getAdapter().getCount() < 3;
			}
		});
		assertEquals(Arrays.asList(second), inAlbum("12"));
	}
}
