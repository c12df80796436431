package com.galdarix.homecloud.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.test.RouterTestCase;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The router's transfer log, as the system log row of general settings opens it.
 */
public class SystemLogActivityTest extends RouterTestCase {

	private ListView mList;

	/** A download of path from the router, as the download service fetches it. */
	private void download(String path) throws Exception {
		// Only spaces are escaped in the path.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/api/v1/download?token="
				+ app().getToken() + "&path=" + path.replace(" ", "%20")).openConnection();
		InputStream in = c.getInputStream();
		// Reads to the end so each download completes before the next begins, which keeps their
		// log order.
		while (in.read() != -1) {
		}
		in.close();
	}

	/** An upload of one small file into folder, with the upload thread's headers. */
	private void upload(String name, String folder) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/api/v1/upload?token="
				+ app().getToken()).openConnection();
		c.setDoOutput(true);
		// The name and folder travel in this header unquoted, so a value containing ";" would
		// split it.
		c.setRequestProperty("Content-Disposition", "attachment; file=" + name + "; path=" + folder);
		OutputStream out = c.getOutputStream();
		out.write("hello".getBytes("UTF-8"));
		out.close();
		// Reading the response code sends the body and waits for the reply, so the upload is
		// logged before any download.
		assertEquals(200, c.getResponseCode());
	}

	private SystemLogActivity open() throws Exception {
		SystemLogActivity activity = Robolectric.buildActivity(SystemLogActivity.class).setup().get();
		mList = (ListView) activity.findViewById(R.id.log_list_view);
		return activity;
	}

	/**
	 * Runs the main looper a frame at a time until the condition holds: the pull-to-refresh
	 * animation posts itself until the clock moves on, which idle() alone never does.
	 */
	private void waitFrames(Callable<Boolean> condition) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Wall-clock limit, separate from the Robolectric clock advanced below.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// 16 ms is one frame at 60 per second.
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			// At most 100 tasks per frame, so a task that keeps reposting itself cannot hold the
			// loop.
			for (int i = 0; i < 100 && !looper.isIdle(); i++) {
				looper.runOneTask();
			}
			// Gives the loader thread time to run between frames.
			Thread.sleep(5);
		}
	}

	private int lines() {
		// getCount includes the load-more footer, so it is subtracted.
		return mList.getCount() - mList.getFooterViewsCount();
	}

	@Test
	public void logPagesLoadUntilTheRouterHasNoMore() throws Exception {
		app().setToken(RouterConfigHelper.newInstance(app()).login("admin", "admin"));
		// Written straight into the router's disk folder so the downloads have content.
		Files.write(new File(mDisk, "My Documents/a.txt").toPath(), "abc".getBytes("UTF-8"));
		// The upload goes first, so it is older than all 20 downloads: page one holds only
		// downloads.
		upload("b.txt", "/My Documents");
		// one page is 20 lines, and the upload is the 21st newest
		for (int i = 0; i < 20; i++) {
			download("/My Documents/a.txt");
		}

		SystemLogActivity activity = open();
		waitFrames(() -> lines() == 20);
		// The newest line comes first.
		assertTrue(((String) mList.getItemAtPosition(0)).endsWith("127.0.0.1 downloaded a.txt from /My Documents"));
		assertEquals(1, mList.getFooterViewsCount());

		// the load-more footer fetches the last page, which says there is no more
		mList.performItemClick(null, 20, 0);
		waitFrames(() -> lines() == 21);
		assertTrue(((String) mList.getItemAtPosition(20)).endsWith("127.0.0.1 uploaded b.txt to /My Documents"));
		// The footer is removed once the router says there is no more.
		assertEquals(0, mList.getFooterViewsCount());

		// a pull starts again from the first page
		final PtrFrameLayout ptr = (PtrFrameLayout) activity.findViewById(R.id.ptr_frame);
		// once the first refresh has closed its header
		waitFrames(() -> !ptr.isAutoRefresh());
		ptr.autoRefresh();
		// A refresh replaces the list instead of appending, so there are 20 lines and the footer
		// is back.
		waitFrames(() -> lines() == 20 && mList.getFooterViewsCount() == 1);
	}

	@Test
	public void failedLoadSaysSo() throws Exception {
		mRouter.stop();
		SystemLogActivity activity = open();
		waitFrames(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.get_log_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLogPathWithNoFolderIsListed() throws Exception {
		// a router whose log names a file by a path with no "/"
		answer("log", "{\"more\":false,\"logs\":[{\"host\":\"phone\",\"type\":1,\"filename\":\"a.txt\","
				+ "\"filepath\":\"a.txt\"}]}", new CountDownLatch(0));
		// answer's latch starts at zero, so the reply is not held.
		open();
		waitFrames(() -> lines() == 1);
		// With no "/", the folder part is empty and the line ends right after "from ".
		assertTrue(((String) mList.getItemAtPosition(0)).endsWith("phone downloaded a.txt from "));
	}
}
