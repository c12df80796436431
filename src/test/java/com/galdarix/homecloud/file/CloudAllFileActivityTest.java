/*
 * Drives CloudAllFileActivity under Robolectric against files written to mDisk with disk(), then
 * checks the list, the breadcrumbs, the dialogs and the toasts. Most tests call open() first,
 * which stores the activity and its file list in mActivity and mList. The helpers click, select,
 * waitForPath and waitForToast all read those two fields, so they only work after a test has set
 * them. File actions go through the selection toolbar buttons and their AlertDialogs. Each result
 * is checked against the adapter's paths, the real files under mDisk and the rows that column()
 * reads back from content URIs.
 */
package com.galdarix.homecloud.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.file.provider.CloudFile;
import com.galdarix.homecloud.transmission.download.Downloads;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Browsing the disk by folder and the file actions of the selection toolbar.
 */
public class CloudAllFileActivityTest extends FileTestCase {

	/**
	 * Set by open(), or directly by a test, and read by every helper; it stays null until a test
	 * builds the activity.
	 */
	private CloudAllFileActivity mActivity;
	private ListView mList;

	/**
	 * Waits for "/My Videos" because the root lists it even when a test wrote no files, so its
	 * arrival marks the end of the first load.
	 */
	private void open() throws Exception {
		mActivity = Robolectric.buildActivity(CloudAllFileActivity.class).setup().get();
		mList = (ListView) mActivity.findViewById(R.id.file_list);
		waitForPath("/My Videos");
	}

	/**
	 * Reads the adapter's paths afresh on each check, so it also sees a list that was replaced
	 * after a reload or a change of folder.
	 */
	private void waitForPath(final String path) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return paths(mList).contains(path);
			}
		});
	}

	/**
	 * Looks the path up in the current adapter and passes the position as the id as well; indexOf
	 * gives -1 for a path not listed, so callers wait for the path to appear first.
	 */
	private void click(String path) {
		int position = paths(mList).indexOf(path);
		mList.performItemClick(null, position, position);
	}

	/** Starts a selection with a long press on the first path, then taps the others. */
	private void select(String... paths) {
		int position = paths(mList).indexOf(paths[0]);
		// Calls the long-click listener directly with a null view to enter selection mode on the
		// first path; the taps that follow through click() add the other paths.
		mList.getOnItemLongClickListener().onItemLongClick(mList, null, position, position);
		for (int i = 1; i < paths.length; i++) {
			click(paths[i]);
		}
	}

	/**
	 * Only the text of the latest toast is compared, so the expected toast must be the most recent
	 * one shown.
	 */
	private void waitForToast(final int resId) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mActivity.getString(resId).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void browsesFoldersWithBreadcrumbsBackAndPullToRefresh() throws Exception {
		// Docs sorts before the default "My ..." folders and notes.pdf comes after every folder,
		// which the order asserted below relies on.
		disk("Docs/a.txt");
		disk("Docs/Tom & Jerry.mp4");
		disk("notes.pdf");
		open();
		// folders first, then files
		assertEquals(Arrays.asList("/Docs", "/My Audios", "/My Documents", "/My Pictures", "/My Videos",
				"/notes.pdf"), paths(mList));

		click("/Docs");
		waitForPath("/Docs/a.txt");
		// Entering a folder adds a breadcrumb, so there are two children: child 0 for the root and
		// child 1 named after the folder.
		LinearLayout crumbs = (LinearLayout) mActivity.findViewById(R.id.folder_path_linear);
		assertEquals(2, crumbs.getChildCount());
		assertEquals("Docs", ((TextView) crumbs.getChildAt(1)).getText().toString());
		click("/Docs/Tom & Jerry.mp4");
		// played() fetches the view intent's link, and the body is the file's content, which
		// disk() wrote as its relative path; getting this text back shows that the right file is
		// streamed even with "&" in its name.
		assertEquals("Docs/Tom & Jerry.mp4", played(shadowOf(mActivity).getNextStartedActivity()));

		// b.txt is written after Docs was listed, so it only appears if the pull-to-refresh really
		// reloads the folder.
		disk("Docs/b.txt");
		PtrFrameLayout ptr = (PtrFrameLayout) mActivity.findViewById(R.id.ptr_frame);
		// the host's clock stands still while the looper idles, so the header moves at once
		ptr.setDurationToCloseHeader(0);
		ptr.autoRefresh(true);
		waitForPath("/Docs/b.txt");

		// Tapping the root crumb goes back to the top and drops the Docs crumb, which leaves one
		// child.
		crumbs.getChildAt(0).performClick();
		waitForPath("/notes.pdf");
		assertEquals(1, crumbs.getChildCount());
		// Back at the root finishes the activity instead of going up a folder.
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void newFolderIsCreatedOnceNamed() throws Exception {
		open();
		shadowOf(mActivity).clickMenuItem(R.id.action_new_folder);
		AlertDialog dialog = dialog();
		// The create button stays disabled until a name is typed.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) shadowOf(dialog).getView()).setText("Trip");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForPath("/Trip");
		assertTrue(new File(mDisk, "Trip").isDirectory());
		assertEquals(mActivity.getString(R.string.create_folder_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renameNeedsANewNameAndTheCacheFollows() throws Exception {
		// The file sits two levels deep so that the cache holds a row for /Docs/Sub, and the
		// rename must then rewrite both path and parent_path of that row.
		disk("Docs/Sub/c.txt");
		open();
		// the subfolder is cached once seen
		click("/Docs");
		waitForPath("/Docs/Sub");
		// Back from a subfolder returns to its parent instead of finishing the activity.
		mActivity.onBackPressed();
		waitForPath("/Docs");

		select("/Docs");
		mActivity.findViewById(R.id.action_rename).performClick();
		AlertDialog dialog = dialog();
		EditText name = (EditText) shadowOf(dialog).getView();
		// The field starts with the current name. The button stays off for that unchanged name and
		// for an empty one, and only a different, non-empty name turns it on.
		assertEquals("Docs", name.getText().toString());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		name.setText("");
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		name.setText("Papers");
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForPath("/Papers");
		waitForToast(R.string.rename_file_success);
		assertTrue(new File(mDisk, "Papers/Sub/c.txt").exists());
		assertTrue(column(CloudFile.CLOUD_FILE_CONTENT_URI, "path").contains("/Papers/Sub"));
		// Cached parent paths keep a trailing slash, so the parent of /Papers/Sub is stored as
		// "/Papers/".
		assertTrue(column(CloudFile.CLOUD_FILE_CONTENT_URI, "parent_path").contains("/Papers/"));
	}

	/** The path (or tag name) of the one row an id uri names. */
	private String byId(Uri uri, long id, String column) {
		// Appending the id as the last segment of the URI makes the provider answer for a single
		// row; the count check fails the test if the id matches no row or several.
		Cursor cursor = app().getContentResolver().query(ContentUris.withAppendedId(uri, id),
				new String[] { column }, null, null, null);
		try {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			return cursor.getString(0);
		} finally {
			cursor.close();
		}
	}

	@Test
	public void aCachedFileAndATagAreFoundByTheirIdUris() throws Exception {
		disk("notes.pdf");
		open();
		int notes = column(CloudFile.CLOUD_FILE_CONTENT_URI, "path").indexOf("/notes.pdf");
		// The _id is taken from the same position as the path, which holds because column() orders
		// both queries by _id.
		long id = Long.parseLong(column(CloudFile.CLOUD_FILE_CONTENT_URI, "_id").get(notes));
		assertEquals("/notes.pdf", byId(CloudFile.CLOUD_FILE_CONTENT_URI, id, "path"));
		// The tag tables are read by fixed ids 2 and 1, so these rows must exist before anything
		// has been tagged; the people tag is named with the app's unnamed string.
		assertEquals("Unclassified", byId(CloudFile.IMAGE_TAG_CONTENT_URI, 2, "tag_name"));
		assertEquals(mActivity.getString(R.string.unnamed),
				byId(CloudFile.PEOPLE_TAG_CONTENT_URI, 1, "tag_name"));
	}

	@Test
	public void deleteAsksFirstAndCancelKeepsTheFiles() throws Exception {
		disk("a.txt");
		disk("Old/b.txt");
		open();
		// A file and a folder are selected so that both kinds go through the same delete.
		select("/a.txt", "/Old");
		mActivity.findViewById(R.id.action_delete).performClick();
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// idle() runs the work pending on the main looper, so a delete started by the cancel would
		// be done before the file is checked.
		idle();
		assertTrue(new File(mDisk, "a.txt").exists());

		// The selection is still active after the cancel, so the toolbar button works a second
		// time without selecting again.
		mActivity.findViewById(R.id.action_delete).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.delete_file_success);
		assertFalse(new File(mDisk, "a.txt").exists());
		// Old still held b.txt, so the folder is removed together with its contents.
		assertFalse(new File(mDisk, "Old").exists());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !paths(mList).contains("/a.txt");
			}
		});
	}

	@Test
	public void partialDeleteFailureIsToldAndTheListReloads() throws Exception {
		disk("a.txt");
		disk("b.txt");
		open();
		select("/a.txt", "/b.txt");
		// b.txt goes away underneath, so the router stops at it
		new File(mDisk, "b.txt").delete();
		mActivity.findViewById(R.id.action_delete).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The failure toast shows even though a.txt, earlier in the selection, was deleted; the
		// list then reloads, so neither name stays.
		waitForToast(R.string.delete_file_fail);
		assertFalse(new File(mDisk, "a.txt").exists());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !paths(mList).contains("/a.txt") && !paths(mList).contains("/b.txt");
			}
		});
	}

	@Test
	public void moveGoesIntoTheFolderPicked() throws Exception {
		disk("song.mp3");
		disk("Music/x.txt");
		open();
		select("/song.mp3");
		mActivity.findViewById(R.id.action_move).performClick();
		// The move button starts the folder picker for a result. Robolectric does not launch it,
		// so the picker is built by hand from the intent that was recorded.
		Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		final CloudFolderActivity picker = Robolectric.buildActivity(CloudFolderActivity.class, pick).setup().get();
		final ListView folders = (ListView) picker.findViewById(R.id.fold_list_view);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Picker items carry names relative to the root, without a leading slash.
				return paths(folders).contains("Music");
			}
		});
		int music = paths(folders).indexOf("Music");
		folders.performItemClick(null, music, music);
		// onMove is called directly with a null view; it leaves a result intent on the picker,
		// which is fed back with the original request so the browser performs the move.
		picker.onMove(null);
		shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		waitForToast(R.string.move_file_success);
		assertTrue(new File(mDisk, "Music/song.mp3").exists());
		assertFalse(new File(mDisk, "song.mp3").exists());
	}

	@Test
	public void downloadQueuesTheFilesNotTheFolders() throws Exception {
		disk("a.txt");
		disk("b.pdf");
		open();
		// Two of the four selected items are folders; only the two files get download rows, in the
		// order they were selected.
		select("/a.txt", "/My Pictures", "/b.pdf", "/My Videos");
		mActivity.findViewById(R.id.action_download).performClick();
		idle();
		assertEquals(mActivity.getString(R.string.add_to_download), ShadowToast.getTextOfLatestToast());
		// Each row's URI carries the login token and the URL-encoded path, so "/a.txt" becomes
		// "%2Fa.txt".
		String prefix = "http://127.0.0.1/api/v1/download?token=" + app().getToken() + "&path=";
		assertEquals(Arrays.asList(prefix + "%2Fa.txt", prefix + "%2Fb.pdf"),
				column(Downloads.ALL_DOWNLOADS_CONTENT_URI, Downloads.COLUMN_URI));
	}

	@Test
	public void listFailureShowsTheErrorView() throws Exception {
		// The router is stopped before the activity is built so that the first listing fails, and
		// it is started again once the error text has shown.
		mRouter.stop();
		mActivity = Robolectric.buildActivity(CloudAllFileActivity.class).setup().get();
		final TextView text = (TextView) mActivity.findViewById(R.id.empty_text);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mActivity.getString(R.string.empty_error).equals(text.getText().toString());
			}
		});
		mRouter.start();
	}
}
