/*
 * Checks face training, where a grid lists the faces not yet given to anyone and a tap opens a
 * context menu of people. Picking a person gives the face to them, so the face leaves the grid and
 * its photo joins that person's album. Each test puts two faces on the disk, each linked to its
 * own photo, and opens the activity only once both faces are listed. With no person in the index,
 * a tap shows a message instead of the menu.
 */
package com.galdarix.homecloud.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.ImageFileInfo;
import com.galdarix.homecloud.photo.helper.PhotoIndexHelper;
import com.galdarix.homecloud.support.lib.yalantis.contextmenu.ContextMenuDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Face training: the unrecognised faces, each given to a person picked in the context menu.
 */
public class PhotoTrainingActivityTest extends PhotoTestCase {

	private PhotoTrainingActivity mActivity;
	private GridView mFaces;

	@Before
	public void faces() throws Exception {
		// Face 1 is linked to photo a and face 2 to photo b, so the photo that joins an album
		// shows which face was given away.
		photo("My Pictures/a.jpg", 1500000000000L);
		photo("My Pictures/b.jpg", 1500100000000L);
		photo(".faces/1.jpg", 1500000000000L);
		photo(".faces/2.jpg", 1500100000000L);
		mRouter.addFace("/.faces/1.jpg", "/My Pictures/a.jpg");
		mRouter.addFace("/.faces/2.jpg", "/My Pictures/b.jpg");
	}

	/**
	 * Waits for both faces, so both must still be unassigned when the activity opens.
	 */
	private void open(Intent intent) throws Exception {
		mActivity = Robolectric.buildActivity(PhotoTrainingActivity.class, intent).setup().get();
		mFaces = (GridView) mActivity.findViewById(R.id.photo_sticker_grid);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mFaces.getAdapter().getCount() == 2;
			}
		});
	}

	@Test
	public void aFaceGivenToAPersonLeavesTheGrid() throws Exception {
		int ann = new PhotoIndexHelper(app()).createTag("Ann");
		// through the people album, which brings Ann into the local people table
		Intent intent = new Intent(app(), PeopleAlbumActivity.class);
		final PeopleAlbumActivity people = Robolectric.buildActivity(PeopleAlbumActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the people list to finish loading before its training menu item is
				// used.
				return ((ListView) people.findViewById(android.R.id.list)).getAdapter().getCount() == 2;
			}
		});
		shadowOf(people).clickMenuItem(R.id.action_photo_training);
		// Opens training with the intent that the people screen started, so the activity gets the
		// same extras it would in the app.
		open(shadowOf(people).getNextStartedActivity());

		// Position 1 is face 2, linked to photo b.
		mFaces.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ContextMenuDialogFragment menu = (ContextMenuDialogFragment) mActivity.getSupportFragmentManager()
				.findFragmentByTag("TagMenuFragment");
		ViewGroup names = (ViewGroup) menu.getView().findViewById(R.id.wrapper_text);
		// the close entry, then the people
		assertEquals(2, names.getChildCount());
		assertEquals("Ann", ((TextView) names.getChildAt(1)).getText().toString());
		// The entry after the close entry is Ann.
		names.getChildAt(1).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mFaces.getAdapter().getCount() == 1;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mActivity.getString(R.string.photo_training_success), ShadowToast.getTextOfLatestToast());
		// Face 1 is the one left, which confirms that position 1 was face 2.
		assertEquals("/.faces/1.jpg", mFaces.getAdapter().getItem(0));
		// the face's photo is now in Ann's album
		List<ImageFileInfo> photos = new PhotoIndexHelper(app()).filterImagesByTag(Arrays.asList(String.valueOf(ann)));
		// Face 2 belonged to photo b, so giving it to Ann puts b in her album.
		assertEquals("/My Pictures/b.jpg", photos.get(0).path);
		assertFalse(new PhotoIndexHelper(app()).getPhotoSticker().contains("/.faces/2.jpg"));
	}

	@Test
	public void withNoPersonATapSaysNoAlbumCreated() throws Exception {
		open(new Intent(app(), PhotoTrainingActivity.class));
		// With no person created, the tap shows a message and adds no menu fragment.
		mFaces.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mActivity.getString(R.string.no_album_created), ShadowToast.getTextOfLatestToast());
		assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("TagMenuFragment"));
	}
}
