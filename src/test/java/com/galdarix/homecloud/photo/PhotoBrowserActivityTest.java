/*
 * Tests the photo browser opened for one album. open passes the photos, start position 0 and the
 * album's tag id, and keeps the pager for the checks. menu builds the options menu for a tag and
 * reports which of delete and move are visible. The tests check the menus of the reserved tags,
 * that delete takes photos out of an album until the browser closes, and that move sends a photo
 * to the album picked in AllAlbumActivity.
 */
package com.galdarix.homecloud.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.CommonFileInfo;
import com.galdarix.homecloud.entity.ImageFileInfo;
import com.galdarix.homecloud.photo.helper.PhotoIndexHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * An album's photo full screen: the menu by album, delete from the album, move to another.
 */
public class PhotoBrowserActivityTest extends PhotoTestCase {

	private ViewPager mPager;

	private PhotoBrowserActivity open(String tagId, List<? extends CommonFileInfo> photos) {
		Intent intent = new Intent(app(), PhotoBrowserActivity.class);
		intent.putExtra("com.galdarix.homecloud.image.POSITION", 0);
		// The photos are copied into an ArrayList because the extra needs one.
		intent.putParcelableArrayListExtra("com.galdarix.homecloud.image.List",
				new ArrayList<CommonFileInfo>(photos));
		intent.putExtra("com.galdarix.homecloud.photoindex.TAG_ID", tagId);
		PhotoBrowserActivity activity = Robolectric.buildActivity(PhotoBrowserActivity.class, intent).setup().get();
		mPager = (ViewPager) activity.findViewById(R.id.photo_browser_pager);
		return activity;
	}

	/**
	 * Returns "delete ", "move", "delete move" or an empty string; a single photo is enough for
	 * the menu to be built.
	 */
	private String menu(String tagId) {
		CommonFileInfo photo = new CommonFileInfo();
		photo.path = "/My Pictures/a.jpg";
		Menu menu = new RoboMenu(app());
		open(tagId, Arrays.asList(photo)).onCreateOptionsMenu(menu);
		return (menu.findItem(R.id.action_delete).isVisible() ? "delete " : "")
				+ (menu.findItem(R.id.action_move).isVisible() ? "move" : "");
	}

	@Test
	public void menuFollowsTheReservedAlbums() {
		// -1 offers only delete, -2 and -4 only move, and an ordinary album such as 11 offers
		// both.
		assertEquals("delete ", menu("-1"));
		assertEquals("move", menu("-2"));
		assertEquals("move", menu("-4"));
		assertEquals("delete move", menu("11"));
	}

	/**
	 * Reads an album's photos from the index by its tag id.
	 */
	private List<ImageFileInfo> album(String tagId) {
		return new PhotoIndexHelper(app()).filterImagesByTag(Arrays.asList(tagId));
	}

	@Test
	public void deleteTakesThePhotoOutOfTheAlbumAndTheLastOneCloses() throws Exception {
		// Two photos are indexed with their times in milliseconds.
		photo("My Pictures/a.jpg", 1500000000000L);
		photo("My Pictures/b.jpg", 1500100000000L);
		List<String> md5s = new ArrayList<String>();
		for (CommonFileInfo info : new PhotoIndexHelper(app()).getAllUnclassifiedPhoto()) {
			md5s.add(info.md5);
		}
		// Both photos are put into album 13 by their md5s.
		new PhotoIndexHelper(app()).moveImageToTag(md5s, -4, 13);
		final PhotoBrowserActivity activity = open("13", album("13"));
		assertEquals(2, mPager.getAdapter().getCount());

		// Delete takes the shown photo out of album 13 only; afterwards exactly one photo is
		// listed as unclassified.
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mPager.getAdapter().getCount() == 1;
			}
		});
		assertEquals(activity.getString(R.string.delete_from_tag_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, album("13").size());
		assertEquals(1, new PhotoIndexHelper(app()).getAllUnclassifiedPhoto().size());

		// Deleting the last photo finishes the browser and leaves album 13 empty.
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals(0, album("13").size());
	}

	@Test
	public void moveGoesToTheAlbumPickedInAllAlbums() throws Exception {
		photo("My Pictures/a.jpg", 1500000000000L);
		photo("My Pictures/b.jpg", 1500100000000L);
		// The unclassified photos are opened under tag -2, whose menu offers move.
		PhotoBrowserActivity activity = open("-2", new PhotoIndexHelper(app()).getAllUnclassifiedPhoto());
		// The title is the shown photo's file name, which is later matched against the moved
		// photo's path.
		String shown = activity.getTitle().toString();
		shadowOf(activity).clickMenuItem(R.id.action_move);
		// Move starts AllAlbumActivity for a result. The picked id comes back as an int extra,
		// unlike the string ids passed in.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AllAlbumActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("com.galdarix.homecloud.photoindex.TAG_ID", 12));
		// The moved photo leaves the pager, so one page remains.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mPager.getAdapter().getCount() == 1;
			}
		});
		assertEquals(activity.getString(R.string.move_photo_success), ShadowToast.getTextOfLatestToast());
		assertTrue(album("12").get(0).path.endsWith("/" + shown));
	}
}
