/*
 * Tests downloads end to end against the router that RouterTestCase serves. The setup logs in and
 * stores the token. Each test writes seeded random bytes into the router's disk folder with onDisk
 * and starts the DownloadService the app asked to start. It then enqueues through
 * FileActionHelper. Progress is followed through the DownloadManager record, read by column, and
 * through the length of the local file. The pause and remove tests limit the router's link rate so
 * the transfer is still running when it is interrupted.
 */
package com.galdarix.homecloud.transmission.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Downloads as the file screens start them: FileActionHelper enqueues, DownloadService (started by
 * the app) fetches from the router into the chosen folder or HomeCloud/downloads.
 */
public class DownloadTest extends RouterTestCase {

	private File mDownloads;

	@Before
	public void login() throws Exception {
		// The default folder sits under external storage, which ShadowExternalStorage makes the
		// public directory resolve to.
		mDownloads = new File(Environment.getExternalStorageDirectory(), "HomeCloud/downloads");
		app().setToken(RouterConfigHelper.newInstance(app()).login("admin", "admin"));
	}

	private byte[] onDisk(String path, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable, and the returned copy is what the
		// tests compare against.
		new Random(size).nextBytes(data);
		File file = new File(mDisk, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return data;
	}

	private DownloadManager manager() {
		return new DownloadManager(app().getContentResolver(), app().getPackageName());
	}

	/** A column of the only download, or -1 when there is none. */
	private long column(String column) {
		// An empty query matches every download; the tests enqueue at most one, so the first row
		// is the one meant.
		Cursor c = manager().query(new DownloadManager.Query());
		try {
			return c.moveToFirst() ? c.getLong(c.getColumnIndexOrThrow(column)) : -1;
		} finally {
			c.close();
		}
	}

	private void waitForBytes() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A nonzero byte count means the thread has started writing, so a later pause or
				// remove lands mid-transfer.
				return column(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR) > 0;
			}
		});
	}

	/** Waits until the file stops growing: the download thread has stopped. */
	private void waitForStopped(File file) throws Exception {
		long length;
		do {
			length = file.length();
			// A file whose length does not change over 700 ms counts as stopped; the looper idles
			// so main-thread callbacks can run meanwhile.
			Thread.sleep(700);
			shadowOf(Looper.getMainLooper()).idle();
		} while (file.length() != length);
	}

	private void waitForStatus(final int status) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return column(DownloadManager.COLUMN_STATUS) == status;
			}
		});
	}

	@Test
	public void openedFileIsFetchedAndOpened() throws Exception {
		byte[] data = onDisk("docs/report.pdf", 300000);
		// startServices fails the test unless the app had already asked for exactly this service.
		startServices(DownloadService.class);
		long id = FileActionHelper.newInstance(app()).openCloudFile("/docs/report.pdf");
		// Registering the id is what makes the app open the file once the download completes.
		app().addToDownloadList(id);
		waitForStatus(DownloadManager.STATUS_SUCCESSFUL);
		File local = new File(mDownloads, "report.pdf");
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
		// the app opens it when the DOWNLOAD_COMPLETE broadcast comes
		final Intent[] view = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polled, because the completion broadcast is only handled as the main looper
				// runs.
				view[0] = shadowOf(app()).getNextStartedActivity();
				return view[0] != null;
			}
		});
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals(Uri.fromFile(local), view[0].getData());
	}

	@Test
	public void chosenFolderGetsTheFileAndASecondTapOpensIt() throws Exception {
		File chosen = new File(mFolder.getRoot(), "chosen/new");
		// The download_path preference replaces the default folder; "chosen/new" does not exist
		// yet, so the download has to create it.
		app().getSharedPreferences("com.galdarix.homecloud", Context.MODE_PRIVATE).edit()
				.putString("download_path", chosen.getPath()).commit();
		byte[] data = onDisk("docs/notes.pdf", 5000);
		startServices(DownloadService.class);
		FileActionHelper helper = FileActionHelper.newInstance(app());
		helper.openCloudFile("/docs/notes.pdf");
		waitForStatus(DownloadManager.STATUS_SUCCESSFUL);
		File local = new File(chosen, "notes.pdf");
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
		// With the file already present, the second tap opens it directly and returns -1 instead
		// of a new id.
		assertEquals(-1, helper.openCloudFile("/docs/notes.pdf"));
		assertEquals(Uri.fromFile(local), shadowOf(app()).getNextStartedActivity().getData());
		// Still one record, so the second tap queued nothing.
		assertEquals(1, manager().query(new DownloadManager.Query()).getCount());
	}

	@Test
	public void pausedDownloadResumesFromItsBytesRestartFetchesAllAndRemoveKeepsTheFile()
			throws Exception {
		// 3 MiB with the link rate limited, so the download can be paused partway.
		byte[] data = onDisk("movies/clip.mp4", 3 << 20);
		mRouter.setLinkRate(1 << 20);
		startServices(DownloadService.class);
		FileActionHelper.newInstance(app()).downloadFile("/movies/clip.mp4");
		final long id = column(DownloadManager.COLUMN_ID);
		waitForBytes();
		manager().pauseDownload(id);
		File local = new File(mDownloads, "clip.mp4");
		waitForStopped(local);
		assertEquals(DownloadManager.STATUS_PAUSED, column(DownloadManager.COLUMN_STATUS));
		long part = local.length();
		// A strictly partial file shows the pause stopped a transfer that had both started and not
		// finished.
		assertTrue(part > 0 && part < data.length);

		// a byte marked in the part already here stays: only the rest is fetched
		RandomAccessFile mark = new RandomAccessFile(local, "rw");
		// Flips the first byte on disk. A resume that fetched from offset 0 would overwrite it.
		mark.write(~data[0]);
		mark.close();
		mRouter.setLinkRate(0);
		manager().resumeDownload(id);
		waitForStatus(DownloadManager.STATUS_SUCCESSFUL);
		byte[] resumed = Files.readAllBytes(local.toPath());
		assertEquals((byte) ~data[0], resumed[0]);
		resumed[0] = data[0];
		// After putting back the marked byte, the rest must equal the source, so the resume
		// appended exactly the missing bytes.
		assertArrayEquals(data, resumed);

		// a restart fetches it all again
		manager().restartDownload(id);
		waitForStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The restart fetched from offset 0, so the marked byte was overwritten.
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));

		assertEquals(1, manager().remove(id));
		assertEquals(-1, column(DownloadManager.COLUMN_ID));
		// Removing a finished download's record leaves its file in place.
		assertTrue(local.exists());
	}

	@Test
	public void removedRunningDownloadStopsAndLeavesNoPart() throws Exception {
		onDisk("movies/clip.mp4", 2 << 20);
		mRouter.setLinkRate(1 << 20);
		startServices(DownloadService.class);
		FileActionHelper.newInstance(app()).downloadFile("/movies/clip.mp4");
		File local = new File(mDownloads, "clip.mp4");
		waitForBytes();
		assertEquals(1, manager().remove(column(DownloadManager.COLUMN_ID)));
		// Waits for the thread to stop before checking that the part file was deleted.
		waitForStopped(local);
		assertFalse(local.exists());
		assertEquals(-1, column(DownloadManager.COLUMN_ID));
	}

	@Test
	public void missingRemoteFileEndsFailed() throws Exception {
		startServices(DownloadService.class);
		FileActionHelper.newInstance(app()).downloadFile("/docs/gone.txt");
		waitForStatus(DownloadManager.STATUS_FAILED);
		// The failed download leaves no local file behind.
		assertFalse(new File(mDownloads, "gone.txt").exists());
	}
}
