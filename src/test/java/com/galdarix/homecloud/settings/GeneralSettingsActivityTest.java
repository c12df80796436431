/*
 * Tests each row of the general settings screen after logging in, with the app's shared
 * preferences open for checks. Rows are found by their label through tapRow(), and each test then
 * checks preferences, files, caches, transfer providers or started intents. Screens started for a
 * result are built from the started intent, and their result is delivered back with receiveResult.
 * toast() polls because some actions post their toast from another thread.
 */
package com.galdarix.homecloud.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.file.PhotoSyncService;
import com.galdarix.homecloud.file.helper.FileActionHelper;
import com.galdarix.homecloud.router.RouterAdminPwdModifyActivity;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.utils.Constants;
import com.galdarix.homecloud.test.RouterTestCase;
import com.galdarix.homecloud.transmission.download.Downloads;
import com.galdarix.homecloud.transmission.upload.Uploads;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The general settings screen, row by row, as the more tab opens it.
 */
public class GeneralSettingsActivityTest extends RouterTestCase {

	private GeneralSettingsActivity mActivity;
	private SharedPreferences mSp;

	@Before
	public void open() throws Exception {
		app().setToken(RouterConfigHelper.newInstance(app()).login("admin", "admin"));
		mSp = app().getSharedPreferences("com.galdarix.homecloud", Context.MODE_PRIVATE);
		mActivity = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
	}

	/** Taps the row that shows the given label. */
	private void tapRow(Activity activity, int label) {
		// The label is inside its row, so the first view showing the text is found and its parents
		// are climbed until a clickable one, the row itself, is reached.
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label),
				View.FIND_VIEWS_WITH_TEXT);
		View row = found.get(0);
		while (!row.isClickable()) {
			row = (View) row.getParent();
		}
		row.performClick();
	}

	/**
	 * Polls until any toast has been shown, then returns its text.
	 */
	private String toast() throws Exception {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast().toString();
	}

	@Test
	public void chosenDownloadFolderIsSavedAndShown() throws Exception {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		// first use saves the default folder
		assertEquals(Environment.getExternalStoragePublicDirectory("/HomeCloud/downloads").getAbsolutePath(),
				mSp.getString("download_path", ""));
		// One visible folder, which has a subfolder, and one hidden folder, so the listing is
		// expected to contain one row.
		assertTrue(new File(root, "Movies/New").mkdirs());
		assertTrue(new File(root, ".hidden").mkdirs());

		tapRow(mActivity, R.string.download_path);
		// The download row starts the folder picker for a result, and this intent is what the
		// picker is built from.
		Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		DownloadPathActivity path = Robolectric.buildActivity(DownloadPathActivity.class, intent).setup().get();
		assertEquals(path.getString(R.string.download_path), path.getTitle().toString());
		ListView list = (ListView) path.findViewById(R.id.local_directory_list);
		View ok = path.findViewById(R.id.ok);
		// hidden folders are not offered
		assertEquals(1, list.getCount());
		// tapping a row enters the folder, and OK waits for a check
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(root + "/Movies", ((TextView) path.findViewById(R.id.folder_path)).getText().toString());
		assertFalse(ok.isEnabled());
		// The main looper is run so the list redraws with the contents of Movies before row 0's
		// selector, now New, is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(0).findViewById(R.id.folder_item_selector).performClick();
		assertTrue(ok.isEnabled());
		ok.performClick();
		assertTrue(path.isFinishing());
		// OK saves the checked folder to preferences before finishing, so the value can be read
		// without delivering the result.
		assertEquals(root + "/Movies/New", mSp.getString("download_path", ""));

		// Delivering the result makes the settings screen show the path it reads back from
		// preferences.
		shadowOf(mActivity).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(root + "/Movies/New",
				((TextView) mActivity.findViewById(R.id.tv_download_location)).getText().toString());
	}

	@Test
	public void aFolderRemovedWhileListedOpensEmpty() throws Exception {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		File music = new File(root, "Music");
		assertTrue(music.mkdirs());
		tapRow(mActivity, R.string.download_path);
		DownloadPathActivity path = Robolectric.buildActivity(DownloadPathActivity.class,
				shadowOf(mActivity).getNextStartedActivityForResult().intent).setup().get();
		ListView list = (ListView) path.findViewById(R.id.local_directory_list);
		// another app removes the folder, then the user taps it
		assertTrue(music.delete());
		list.performItemClick(null, 0, 0);
		assertEquals(root + "/Music", ((TextView) path.findViewById(R.id.folder_path)).getText().toString());
		assertEquals(0, list.getCount());
	}

	@Test
	public void formatEmptiesTheDiskOnlyWhenConfirmed() throws Exception {
		// mDisk is the disk root set up by the base test case; the file sits one folder down.
		File file = new File(mDisk, "My Documents/a.txt");
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());

		tapRow(mActivity, R.string.format_disk);
		// Cancelling leaves the disk untouched; running the looper flushes any work the click
		// posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(file.exists());

		tapRow(mActivity, R.string.format_disk);
		// Confirming formats the disk in the background; once the success toast appears, the file
		// is gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(mActivity.getString(R.string.format_success), toast());
		assertFalse(file.exists());
	}

	@Test
	public void clearRowsDropKeywordsAndImageCaches() throws Exception {
		// The clear row removes the keyword key entirely, not just its values.
		mSp.edit().putStringSet("keyword", new HashSet<String>(Arrays.asList("holiday"))).commit();
		tapRow(mActivity, R.string.clear_keyword);
		assertFalse(mSp.contains("keyword"));
		assertEquals(mActivity.getString(R.string.clear_keyword_success), toast());

		// One entry is put in the image loader's memory cache and one file in its disk cache; the
		// cache row must clear both.
		ImageLoader loader = ImageLoader.getInstance();
		loader.getMemoryCache().put("thumb_1x1", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		File cached = new File(loader.getDiskCache().getDirectory(), "thumb");
		assertTrue(cached.createNewFile());
		tapRow(mActivity, R.string.clear_local_cache);
		assertNull(loader.getMemoryCache().get("thumb_1x1"));
		assertFalse(cached.exists());
		assertEquals(mActivity.getString(R.string.clear_cache_success), toast());
	}

	@Test
	public void modifyPasswordOpensTheChangeScreen() {
		tapRow(mActivity, R.string.modify_admin_pwd);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(RouterAdminPwdModifyActivity.class.getName(), intent.getComponent().getClassName());
		// The default of true means this passes only if the extra is present and set to false.
		assertFalse(intent.getBooleanExtra(Constants.IntentKey.IS_ROUTER_INITIAL, true));
	}

	/**
	 * Reads allowed_network_types from the first row the provider returns; the assertion fails if
	 * the query has no rows.
	 */
	private int allowedNetwork(Uri uri) {
		Cursor cursor = mActivity.getContentResolver().query(uri, null, null, null, null);
		try {
			assertTrue(cursor.moveToFirst());
			return cursor.getInt(cursor.getColumnIndexOrThrow("allowed_network_types"));
		} finally {
			cursor.close();
		}
	}

	@Test
	public void wlanOnlyIsSavedAndAppliedToQueuedTransfers() throws Exception {
		// One upload and one download are queued so both providers have a row; the download source
		// need not exist for the row to be queued.
		File local = mFolder.newFile("up.txt");
		FileActionHelper.newInstance(app()).uploadFile(Collections.singletonList(local.getPath()), "/");
		FileActionHelper.newInstance(app()).downloadFile(Collections.singletonList("/absent.txt"));

		// The wlan-only row stores 1 in allowed_network and writes 2 into every queued transfer
		// row. Clicking the checkbox again stores 0 and writes -1.
		mActivity.findViewById(R.id.only_wlan_down_and_uploade).performClick();
		assertEquals(1, mSp.getInt("allowed_network", 0));
		assertEquals(2, allowedNetwork(Downloads.ALL_DOWNLOADS_CONTENT_URI));
		assertEquals(2, allowedNetwork(Uploads.CONTENT_URI));

		mActivity.findViewById(R.id.cb_trans).performClick();
		assertEquals(0, mSp.getInt("allowed_network", 1));
		assertEquals(-1, allowedNetwork(Downloads.ALL_DOWNLOADS_CONTENT_URI));
		assertEquals(-1, allowedNetwork(Uploads.CONTENT_URI));
	}

	@Test
	public void photoSyncIsSavedAndStartsTheService() {
		// Earlier started services are cleared so the next one read is the service started by this
		// click.
		shadowOf(app()).clearStartedServices();
		mActivity.findViewById(R.id.photo_sync).performClick();
		assertTrue(mSp.getBoolean("photo_sync", false));
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(PhotoSyncService.class.getName(), service.getComponent().getClassName());
	}
}
