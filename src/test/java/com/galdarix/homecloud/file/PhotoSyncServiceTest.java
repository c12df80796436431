/*
 * Checks photo sync from the photo_sync switch in the general settings through the camera
 * broadcast and the sync service to a file on the router's disk. MediaStoreProvider answers media
 * queries from the static sPictures list, which takePicture appends to before it sends the
 * NEW_PICTURE broadcast and a change notification. runStartedService starts the service for each
 * recorded start and destroys it once it stops itself, keeping one controller in mService across
 * calls. The tests check that a picture arrives byte for byte while sync is on, and that nothing
 * is uploaded once sync is turned off or the service is destroyed.
 */
package com.galdarix.homecloud.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.settings.GeneralSettingsActivity;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Photo sync: while it is on in the settings, a picture the camera adds to the media store is
 * uploaded to the router's "/My Pictures".
 */
public class PhotoSyncServiceTest extends RouterTestCase {

	/**
	 * The phone's media store: the pictures taken, newest first, each added now.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so it outlives each provider instance; login clears it so that no test sees an
		 * earlier test's pictures.
		 */
		static final List<String> sPictures = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			// The same three columns are returned whatever projection is asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED });
			// Walks the list backwards so the last picture taken is the first row. Every row's
			// date added is the current time in seconds.
			for (int i = sPictures.size() - 1; i >= 0; i--) {
				File picture = new File(sPictures.get(i));
				cursor.addRow(new Object[] { picture.getPath(), picture.getName(),
						System.currentTimeMillis() / 1000 });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The media store here is only read, so every write throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}
	}

	private File mCamera;
	private ServiceController<PhotoSyncService> mService;
	private int mStartId;

	@Before
	public void login() throws Exception {
		mCamera = mFolder.newFolder("DCIM");
		// Cleared before the provider is registered, so a query never lists pictures from an
		// earlier test.
		MediaStoreProvider.sPictures.clear();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		app().setToken(RouterConfigHelper.newInstance(app()).login("admin", "admin"));
	}

	/** Runs the sync service for each start the app asked for, as Android does; returns how many. */
	private int runStartedService() {
		int starts = 0;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// Starts of other services are drained from the queue but neither run nor counted.
			if (!intent.getComponent().getClassName().equals(PhotoSyncService.class.getName())) {
				continue;
			}
			// One service instance serves consecutive starts; a new one is created only after the
			// previous one stopped itself.
			if (mService == null) {
				mService = Robolectric.buildService(PhotoSyncService.class, intent).create();
			}
			// mStartId keeps growing across calls, so every start command gets a new id.
			mService.withIntent(intent).startCommand(0, ++mStartId);
			starts++;
			// A service that stopped itself is destroyed and forgotten, so the next start creates
			// a new one.
			if (shadowOf(mService.get()).isStoppedBySelf()) {
				mService.destroy();
				mService = null;
			}
		}
		return starts;
	}

	/** The camera saves a picture: it is in the media store and NEW_PICTURE is broadcast. */
	private byte[] takePicture(String name) throws Exception {
		// 50000 random bytes seeded by the name give each picture distinct, repeatable content
		// that the synced copy is compared with.
		byte[] data = new byte[50000];
		new Random(name.hashCode()).nextBytes(data);
		File picture = new File(mCamera, name);
		Files.write(picture.toPath(), data);
		// Added only after the file is written, so the provider never lists a file that is not yet
		// on disk.
		MediaStoreProvider.sPictures.add(picture.getPath());
		// The id is the picture's position counted from one, which is 1 for the first picture of a
		// test.
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				String.valueOf(MediaStoreProvider.sPictures.size()));
		// Robolectric registers the manifest's receivers by action only, so the broadcast goes
		// without the picture's uri and type
		app().sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE"));
		// Runs the main looper so the receiver handles the broadcast before the started services
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		// CameraEventReceiver starts the service
		assertEquals(1, runStartedService());
		// Notified only after the service has been started, so anything watching the images uri at
		// that point hears of the new picture.
		app().getContentResolver().notifyChange(uri, null);
		return data;
	}

	@Test
	public void pictureIsSyncedWhileOnAndNotAfterTurnedOff() throws Exception {
		ActivityController<GeneralSettingsActivity> settings = Robolectric
				.buildActivity(GeneralSettingsActivity.class).setup();
		// The first tap turns sync on, and the start it requests is run at once.
		settings.get().findViewById(R.id.photo_sync).performClick();
		runStartedService();

		byte[] data = takePicture("IMG_0001.jpg");
		final File synced = new File(mDisk, "My Pictures/IMG_0001.jpg");
		// The upload finishes in the background, so the test waits until the synced file has all
		// 50000 bytes and the success toast has been shown.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return synced.length() == 50000
						&& app().getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertArrayEquals(data, Files.readAllBytes(synced.toPath()));

		// The second tap turns sync off.
		settings.get().findViewById(R.id.photo_sync).performClick();
		runStartedService();
		takePicture("IMG_0002.jpg");
		// Leaves a second for a background upload to run, had one been started, before checking
		// that it did not happen.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(mDisk, "My Pictures/IMG_0002.jpg").exists());
		// IMG_0001.jpg is the only file in My Pictures.
		assertEquals(1, new File(mDisk, "My Pictures").list().length);
	}

	@Test
	public void noPictureIsSyncedAfterTheServiceIsDestroyed() throws Exception {
		Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get()
				.findViewById(R.id.photo_sync).performClick();
		runStartedService();
		// Android stops the service while sync is on; a gallery app then adds a picture
		mService.destroy();
		// The picture is added without the NEW_PICTURE broadcast, so only the change notification
		// could lead to a sync.
		File picture = new File(mCamera, "IMG_0003.jpg");
		Files.write(picture.toPath(), new byte[1000]);
		MediaStoreProvider.sPictures.add(picture.getPath());
		// Id 1 follows takePicture's numbering, since sPictures was cleared and this is its first
		// entry.
		app().getContentResolver().notifyChange(
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), null);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000);
		assertFalse(new File(mDisk, "My Pictures/IMG_0003.jpg").exists());
	}
}
