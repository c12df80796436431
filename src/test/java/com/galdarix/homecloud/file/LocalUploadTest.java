/*
 * Exercises the upload picks started from the home screen's upload menu. The kind grid starts an
 * album set for pictures, or a file list for videos, music and documents, and the chosen entries
 * become rows in the uploads provider. Before the home activity is built, LocalMedia is registered
 * under the "media" authority and given two pictures in bucket 7, one video, one song and two
 * files. Each test builds the screen the pick returned and waits for its adapter to fill. It then
 * checks the upload button, the toast and the queued path, target folder and host.
 */
package com.galdarix.homecloud.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.homecloud.HomeActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.support.utils.MyAsyncTask;
import com.galdarix.homecloud.transmission.upload.Uploads;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Upload picks: the upload dialog of the files tab, the phone's albums and files, and the
 * uploads they queue.
 */
public class LocalUploadTest extends FileTestCase {

	private HomeActivity mHome;

	@Before
	public void phoneMedia() throws Exception {
		// Registering comes before the inserts so that the MediaStore uris below resolve to
		// LocalMedia's tables.
		Robolectric.setupContentProvider(LocalMedia.class, "media");
		// Both pictures share bucket 7. That makes it the one album the album set shows, and it is
		// also the bucket id the reload test opens directly.
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/a.png", 7);
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/b.png", 7);
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/m.mp4", 0);
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/s.mp3", 0);
		media(MediaStore.Files.getContentUri("external"), "Docs/r.pdf", 0);
		media(MediaStore.Files.getContentUri("external"), "Docs/z.zip", 0);
		mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * Inserts one row into the uri's table. _data holds the phone path built by phone(path), which
	 * is what the uploads' path column is later compared with, and every row gets the display name
	 * Camera.
	 */
	private void media(Uri uri, String path, int bucket) throws Exception {
		ContentValues values = new ContentValues();
		values.put("_data", phone(path));
		values.put("title", path);
		values.put("bucket_id", bucket);
		values.put("bucket_display_name", "Camera");
		app().getContentResolver().insert(uri, values);
	}

	/** Picks a kind in the upload dialog; returns the screen it starts. */
	private Intent pickKind(int position) {
		// Opens the upload dialog from the options menu. The dialog's view is cast to the grid of
		// kinds, which must offer exactly four.
		shadowOf(mHome).clickMenuItem(R.id.action_upload);
		GridView kinds = (GridView) shadowOf(dialog()).getView();
		assertEquals(4, kinds.getAdapter().getCount());
		kinds.performItemClick(null, position, position);
		// Clicking a kind only asks the home activity to start a screen, so the returned intent is
		// what the test builds that screen from.
		return shadowOf(mHome).getNextStartedActivity();
	}

	/**
	 * Goes through the view's item click listener as a tap would, with the position used as the id
	 * too.
	 */
	private static void tap(AdapterView<?> view, int position) {
		view.performItemClick(null, position, position);
	}

	@Test
	public void picturesPickedInAnAlbumAreQueuedForMyPictures() throws Exception {
		LocalAlbumSetActivity albums = Robolectric.buildActivity(LocalAlbumSetActivity.class, pickKind(0))
				.setup().get();
		GridView albumGrid = (GridView) albums.findViewById(R.id.ablum_set_grid_view);
		// Only bucket 7 holds images, so the album set has a single album.
		waitForItems(albumGrid, 1);
		tap(albumGrid, 0);
		LocalAlbumActivity album = Robolectric.buildActivity(LocalAlbumActivity.class,
				shadowOf(albums).getNextStartedActivity()).setup().get();
		GridView photos = (GridView) album.findViewById(R.id.album_grid_view);
		waitForItems(photos, 2);

		// The upload button is enabled only while at least one photo is checked: a tap checks a
		// photo, and a second tap on the same photo unchecks it.
		View upload = album.findViewById(R.id.upload);
		assertFalse(upload.isEnabled());
		tap(photos, 0);
		assertTrue(upload.isEnabled());
		tap(photos, 0);
		assertFalse(upload.isEnabled());
		tap(photos, 1);
		// The row view is built fresh from the adapter, so the checked state comes from the
		// adapter and not from a view left over from earlier.
		assertTrue(((Checkable) photos.getAdapter().getView(1, null, photos)
				.findViewById(android.R.id.checkbox)).isChecked());
		upload.performClick();
		// Runs the pending work so the upload rows are written before they are read back.
		idle();
		assertTrue(album.isFinishing());
		assertEquals(album.getString(R.string.add_to_upload), ShadowToast.getTextOfLatestToast());
		// Only b.png, the photo left checked, is queued. It goes to /My Pictures, and its host is
		// the router's upload url carrying the current token.
		assertEquals(Arrays.asList(phone("DCIM/b.png")), column(Uploads.CONTENT_URI, "path"));
		assertEquals(Arrays.asList("/My Pictures"), column(Uploads.CONTENT_URI, "uri"));
		assertEquals(Arrays.asList("http://127.0.0.1/api/v1/upload?token=" + app().getToken()),
				column(Uploads.CONTENT_URI, "host"));
	}

	@Test
	public void videosMusicAndDocumentsGoToTheirFolders() throws Exception {
		// picked[kind - 1] is the single entry each kind should list: kind 1 is video, 2 audio and
		// 3 documents.
		String[] picked = { "Movies/m.mp4", "Music/s.mp3", "Docs/r.pdf" };
		for (int kind = 1; kind <= 3; kind++) {
			LocalFileActivity files = Robolectric.buildActivity(LocalFileActivity.class, pickKind(kind))
					.setup().get();
			ListView list = (ListView) files.findViewById(android.R.id.list);
			// documents by their extension: the zip is left out
			waitForItems(list, 1);
			View upload = files.findViewById(R.id.upload);
			assertFalse(upload.isEnabled());
			tap(list, 0);
			assertTrue(upload.isEnabled());
			upload.performClick();
			assertTrue(files.isFinishing());
			// Each pass adds one upload row, so the row added for kind k is read at index k - 1.
			assertEquals(phone(picked[kind - 1]), column(Uploads.CONTENT_URI, "path").get(kind - 1));
		}
		// The target folders follow the kinds in the same order.
		assertEquals(Arrays.asList("/My Videos", "/My Audios", "/My Documents"),
				column(Uploads.CONTENT_URI, "uri"));
	}

	/** Queues a task behind the app's background tasks; it waits for the latch, if any. */
	private static CountDownLatch queue(final CountDownLatch wait) {
		// ran is counted down once the wait ends, whether the latch opened or the ten seconds ran
		// out. An interrupt is swallowed and also lets it count down.
		final CountDownLatch ran = new CountDownLatch(1);
		new MyAsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					wait.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				ran.countDown();
				return null;
			}
		}.execute();
		return ran;
	}

	@Test
	public void aFolderPathShowsItsNameAndTheListFillsOnTheMainThread() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		// Queued before the file screen starts, so the screen's background work lines up behind
		// this task until hold is released.
		queue(hold);
		LocalFileActivity files = Robolectric.buildActivity(LocalFileActivity.class,
				pickKind(1).putExtra("com.galdarix.homecloud.file.PATH", "/a/b/")).setup().get();
		TextView location = (TextView) files.findViewById(R.id.title);
		assertEquals(View.VISIBLE, location.getVisibility());
		assertEquals("b", location.getText().toString());
		// the query has run, but the list the list view shows changes only on the main thread
		hold.countDown();
		// A second task with an already open latch runs after everything queued earlier, so once
		// it has run the file query has run too.
		assertTrue(queue(new CountDownLatch(0)).await(10, TimeUnit.SECONDS));
		ListView list = (ListView) files.findViewById(android.R.id.list);
		// The adapter is still empty because the main looper has not run yet; waitForItems then
		// lets the result reach it.
		assertEquals(0, list.getAdapter().getCount());
		waitForItems(list, 1);
	}

	@Test
	public void anAlbumReloadedAfterAMediaChangeListsEachPictureOnce() throws Exception {
		// Opens bucket 7 straight from its extra, without going through the album set.
		LocalAlbumActivity album = Robolectric.buildActivity(LocalAlbumActivity.class,
				new Intent().putExtra("com.galdarix.homecloud.album.BUCKET_ID", 7)).setup().get();
		GridView photos = (GridView) album.findViewById(R.id.album_grid_view);
		waitForItems(photos, 2);
		// A third picture in the same bucket. The reload must show three rows, not the two old
		// ones plus the three new ones.
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/c.png", 7);
		// what the loader's observer does when the media store changes
		album.getLoaderManager().getLoader(0).onContentChanged();
		waitForItems(photos, 3);
	}
}
