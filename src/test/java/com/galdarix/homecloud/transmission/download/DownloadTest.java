package com.galdarix.homecloud.transmission.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.test.RouterTestCase;
import com.galdarix.homecloud.test.ShadowExternalStorage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Downloads as the file screens start them: FileActionHelper enqueues, DownloadService (started by
 * the app) fetches from the router into HomeCloud/downloads.
 */
@Config(shadows = ShadowExternalStorage.class)
public class DownloadTest extends RouterTestCase {

	private File mDownloads;

	@Before
	public void login() throws Exception {
		mDownloads = new File(Environment.getExternalStorageDirectory(), "HomeCloud/downloads");
		app().setToken(RouterConfigHelper.newInstance(app()).login("admin", "admin"));
	}

	private byte[] onDisk(String path, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		File file = new File(mDisk, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return data;
	}

	/** The service the app asked for in its onCreate, built as Android builds it. */
	private void startService() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
				Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
				return;
			}
		}
		throw new AssertionError("the app did not start DownloadService");
	}

	private int status(final long id) {
		Cursor c = new DownloadManager(app().getContentResolver(), app().getPackageName())
				.query(new DownloadManager.Query().setFilterById(id));
		try {
			c.moveToFirst();
			return c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
		} finally {
			c.close();
		}
	}

	private void waitForStatus(final long id, final int status) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return status(id) == status;
			}
		});
	}

	@Test
	public void openedFileIsFetchedAndOpened() throws Exception {
		byte[] data = onDisk("docs/report.pdf", 300000);
		startService();
		long id = FileActionHelper.newInstance(app()).openCloudFile("/docs/report.pdf");
		app().addToDownloadList(id);
		waitForStatus(id, DownloadManager.STATUS_SUCCESSFUL);
		File local = new File(mDownloads, "report.pdf");
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
		// the app opens it when the DOWNLOAD_COMPLETE broadcast comes
		final Intent[] view = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				view[0] = shadowOf(app()).getNextStartedActivity();
				return view[0] != null;
			}
		});
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals(Uri.fromFile(local), view[0].getData());
	}
}
