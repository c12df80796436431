/*
 * Tests the people album against the face tags that PhotoIndexHelper keeps on the router. open
 * starts the activity with tag id -3 and the title People, and rows reads the tag names from the
 * list adapter. The adapter's first row is the unnamed entry; the later rows are the synced face
 * tags. The tests open a person's grid, open face training from the menu, create a person through
 * the add dialog and delete one by long press. They also check that the face-tag task hands on a
 * tag already kept locally.
 */
package com.galdarix.homecloud.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.AlbumTag;
import com.galdarix.homecloud.photo.helper.PhotoIndexAction;
import com.galdarix.homecloud.photo.helper.PhotoIndexAsyncTask;
import com.galdarix.homecloud.photo.helper.PhotoIndexHelper;
import com.galdarix.homecloud.support.utils.MyHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The people album: the router's face tags, creating and deleting a person, opening one, and the
 * way to face training.
 */
public class PeopleAlbumActivityTest extends PhotoTestCase {

	private PeopleAlbumActivity mActivity;
	private ListView mList;

	private void open() {
		Intent intent = new Intent(app(), PeopleAlbumActivity.class);
		// Ids travel as strings; -3 is the id the album tab passes when it opens the people album.
		intent.putExtra("com.galdarix.homecloud.photoindex.TAG_ID", "-3");
		intent.putExtra("com.galdarix.homecloud.photoindex.TAG_NAME", "People");
		mActivity = Robolectric.buildActivity(PeopleAlbumActivity.class, intent).setup().get();
		mList = (ListView) mActivity.findViewById(android.R.id.list);
	}

	private List<String> rows() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < mList.getAdapter().getCount(); i++) {
			names.add(((AlbumTag) mList.getAdapter().getItem(i)).tagname);
		}
		return names;
	}

	/**
	 * Waits on the adapter count because the list fills from a background sync.
	 */
	private void waitForRows(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mList.getAdapter().getCount() == count;
			}
		});
	}

	@Test
	public void listsTheRoutersPeopleAndOpensOnesPhotos() throws Exception {
		// createTag returns the new tag's id, which the grid intent must carry as a string.
		int ann = new PhotoIndexHelper(app()).createTag("Ann");
		open();
		// synced from ALBUM.getAllFaceTags after the unnamed row the table starts with
		waitForRows(2);
		assertEquals("People", mActivity.getTitle());
		// Row 0 is the unnamed entry, so the first person is at row 1.
		assertEquals("Ann", rows().get(1));

		mList.performItemClick(null, 1, 1);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(PhotoGridActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(String.valueOf(ann), intent.getStringExtra("com.galdarix.homecloud.photoindex.TAG_ID"));
		// The unnamed row also opens the grid, with tag id -4.
		mList.performItemClick(null, 0, 0);
		intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("-4", intent.getStringExtra("com.galdarix.homecloud.photoindex.TAG_ID"));

		shadowOf(mActivity).clickMenuItem(R.id.action_photo_training);
		intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(PhotoTrainingActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void createsAndDeletesAPersonOnTheRouter() throws Exception {
		open();
		shadowOf(mActivity).clickMenuItem(R.id.action_add_album);
		// The add dialog's view is the name field, and the positive button creates the person.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Bob");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Row 1 is the new person, and the router now has exactly one face tag.
		waitForRows(2);
		assertEquals("Bob", rows().get(1));
		List<AlbumTag> people = new PhotoIndexHelper(app()).getAllFaceTags();
		assertEquals(1, people.size());
		assertEquals("Bob", people.get(0).tagname);

		// A long press on row 1 asks for confirmation, and the positive button deletes the person.
		mList.getOnItemLongClickListener().onItemLongClick(mList, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the deletion's result reaches the list.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the unnamed row is left, and the router has no face tags.
		waitForRows(1);
		assertEquals(0, new PhotoIndexHelper(app()).getAllFaceTags().size());
	}

	@Test
	public void theFaceTagSyncHandsOnTagsAlreadyKeptToo() throws Exception {
		new PhotoIndexHelper(app()).createTag("Ann");
		open();
		// Ann is now in the local table too
		waitForRows(2);
		// The handler collects each message's obj, and the test waits for the first one.
		final List<Object> results = new ArrayList<Object>();
		new PhotoIndexAsyncTask(mActivity, new MyHandler(mActivity) {
			@Override
			public void handleMessage(Message msg) {
				results.add(msg.obj);
			}
		}, PhotoIndexAction.PHOTO_INDEX_GET_FACE_TAG, new PhotoIndexHelper(app())).execute("");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !results.isEmpty();
			}
		});
		// A tag kept both on the router and in the local table is still handed on, and only once:
		// the list holds Ann alone.
		assertEquals(1, ((List<?>) results.get(0)).size());
		assertEquals("Ann", ((AlbumTag) ((List<?>) results.get(0)).get(0)).tagname);
	}
}
