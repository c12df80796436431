package com.galdarix.homecloud.transmission.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Uploads as the local file screens start them: FileActionHelper queues them through
 * UploadManager, UploadService (started by the app) hands them to UploadThread.
 */
public class UploadTest extends RouterTestCase {

	private File mPhone;

	@Before
	public void login() throws Exception {
		mPhone = mFolder.newFolder("phone");
		app().setToken(RouterConfigHelper.newInstance(app()).login("admin", "admin"));
	}

	private byte[] onPhone(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the bytes repeatable: the same size always gives the same
		// data.
		new Random(size).nextBytes(data);
		Files.write(new File(mPhone, name).toPath(), data);
		return data;
	}

	private void upload(String name, String folder) {
		FileActionHelper.newInstance(app()).uploadFile(
				Arrays.asList(new File(mPhone, name).getPath()), folder);
	}

	/** A column of the only upload. */
	private long column(String column) {
		// Assumes exactly one upload row; on an empty cursor moveToFirst fails and getLong throws.
		Cursor c = new UploadManager(app().getContentResolver()).query();
		try {
			c.moveToFirst();
			return c.getLong(c.getColumnIndexOrThrow(column));
		} finally {
			c.close();
		}
	}

	private void waitForColumn(final String column, final long value) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return column(column) == value;
			}
		});
	}

	@Test
	public void uploadedFileArrivesWithItsBytes() throws Exception {
		// the name goes URL-encoded in the Content-Disposition header
		byte[] data = onPhone("假期 photo.jpg", 200000);
		startServices(UploadService.class);
		upload("假期 photo.jpg", "/docs");
		waitForColumn("status", Uploads.STATUS_SUCCESS);
		assertArrayEquals(data, Files.readAllBytes(new File(mDisk, "docs/假期 photo.jpg").toPath()));
		assertEquals(data.length, column("offset_bytes"));
	}

	@Test
	public void pausedUploadResumesFromItsOffset() throws Exception {
		// 24 << 20 is 24 MiB and 4 << 20 is 4 MiB a second, so the whole body would take about six
		// seconds at the router, leaving time to pause midway.
		byte[] data = onPhone("clip.mp4", 24 << 20);
		// the sockets take several MB before the slow link holds the phone back
		mRouter.setLinkRate(4 << 20);
		startServices(UploadService.class);
		upload("clip.mp4", "/movies");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return column("offset_bytes") > 0;
			}
		});
		long id = column("_id");
		new UploadManager(app().getContentResolver()).pauseUpload(id);
		// what was sent before the pause has all arrived
		File remote = new File(mDisk, "movies/clip.mp4");
		long length;
		// Keeps waiting until the router's file stops growing across one 700 ms sleep; idling the
		// main looper lets main-thread work, such as the database update, run.
		do {
			length = remote.length();
			Thread.sleep(700);
			shadowOf(Looper.getMainLooper()).idle();
		} while (remote.length() != length);
		assertEquals(193, column("status"));
		long offset = column("offset_bytes");
		// The stored offset must equal the bytes on the router, because resuming continues from
		// there.
		assertEquals(offset, remote.length());
		assertTrue(offset + " of " + data.length, offset > 0 && offset < data.length);

		// a byte marked in the part already there stays: only the rest is sent
		RandomAccessFile mark = new RandomAccessFile(remote, "rw");
		mark.write(~data[0]);
		mark.close();
		// A rate of 0 removes the limit, so the rest arrives quickly.
		mRouter.setLinkRate(0);
		new UploadManager(app().getContentResolver()).resumeUpload(id);
		waitForColumn("status", Uploads.STATUS_SUCCESS);
		byte[] resumed = Files.readAllBytes(remote.toPath());
		assertEquals((byte) ~data[0], resumed[0]);
		resumed[0] = data[0];
		assertArrayEquals(data, resumed);
	}

	@Test
	public void badTokenFails() throws Exception {
		onPhone("notes.txt", 1000);
		app().setToken("not-a-token");
		startServices(UploadService.class);
		upload("notes.txt", "/docs");
		waitForColumn("status", Uploads.STATUS_UNKNOWN_ERROR);
		assertFalse(new File(mDisk, "docs/notes.txt").exists());
	}

	@Test
	public void pausedUploadPastTwoGigabytesResumesFromItsOffset() throws Exception {
		// a sparse file, paused with all but its last 1000 bytes sent
		RandomAccessFile big = new RandomAccessFile(new File(mPhone, "disk.img"), "rw");
		// 2L << 30 is 2147483648, one past Integer.MAX_VALUE, so the offset only fits in a long;
		// the file is 2147484648 bytes.
		big.setLength((2L << 30) + 1000);
		big.close();
		// The service is not started yet, so the row waits untouched while it is paused and
		// edited.
		upload("disk.img", "/backup");
		long id = column("_id");
		UploadManager manager = new UploadManager(app().getContentResolver());
		manager.pauseUpload(id);
		ContentValues values = new ContentValues();
		values.put("offset_bytes", 2L << 30);
		// A null selection updates every row, which here is the single upload.
		app().getContentResolver().update(Uploads.CONTENT_URI, values, null, null);
		manager.resumeUpload(id);
		startServices(UploadService.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Stops waiting at any status from STATUS_SUCCESS up; the next line requires
				// exactly STATUS_SUCCESS.
				return column("status") >= Uploads.STATUS_SUCCESS;
			}
		});
		assertEquals(Uploads.STATUS_SUCCESS, column("status"));
		// the last 1000 bytes, written at their offset
		assertEquals((2L << 30) + 1000, new File(mDisk, "backup/disk.img").length());
	}
}
