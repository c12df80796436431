package com.galdarix.homecloud.file;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.AdapterView;

import com.galdarix.homecloud.entity.BaseFileInfo;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Logged in to the router stand-in, with files put on its disk and on the phone.
 */
public abstract class FileTestCase extends RouterTestCase {

	// a 40x30 PNG
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAACgAAAAeCAIAAADRv8uKAAAAK0lEQVR4nO3NMQ0AAA"
			+ "gDsN3zLwpZyICjSf9m2hMRi8VisVgsFovFYvHfeAGcOgd9/Wl9SQAAAABJRU5ErkJggg==";

	@Before
	public void login() throws Exception {
		// Every test starts logged in; the token is part of each download and upload link the
		// tests check.
		app().setToken(RouterConfigHelper.newInstance(app()).login("admin", "admin"));
		// the "already downloaded" check looks here, not in a folder other runs have filled
		app().getSharedPreferences("com.galdarix.homecloud", Context.MODE_PRIVATE).edit()
				.putString("download_path", mFolder.newFolder("downloaded").getPath())
				.putInt("disk_status", 1).commit();
	}

	/** Puts a file on the router's disk, a PNG image when the name ends in .png. */
	protected File disk(String path) throws Exception {
		// The path is relative to the disk root; parent folders are made so nested paths like
		// "Trip/beach.png" work.
		File file = new File(mDisk, path);
		file.getParentFile().mkdirs();
		// Other files hold their own path as text, so reading one back names it: "beach & sea.mp3"
		// plays as "beach & sea.mp3".
		Files.write(file.toPath(), path.endsWith(".png") ? Base64.getDecoder().decode(PNG)
				: path.getBytes("UTF-8"));
		return file;
	}

	/** Puts a file on the phone. */
	protected String phone(String path) throws Exception {
		// Phone files live under "phone/", apart from the "downloaded" folder in the same root.
		File file = new File(mFolder.getRoot(), "phone/" + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), path.getBytes("UTF-8"));
		return file.getPath();
	}

	/** What the router sends for the link a view intent plays. */
	protected static String played(Intent play) throws Exception {
		// Reads the whole body over HTTP from the link in the intent's data.
		try (InputStream in = new URL(play.getData().toString()).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The paths of an adapter view's items (file infos). */
	protected static List<String> paths(AdapterView<?> view) {
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Every item must be a BaseFileInfo, or the cast fails.
			paths.add(((BaseFileInfo) view.getAdapter().getItem(i)).path);
		}
		return paths;
	}

	/**
	 * Waits for exactly this count; a larger count keeps waiting.
	 */
	protected void waitForItems(final AdapterView<?> view, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getAdapter().getCount() == count;
			}
		});
	}

	/** One column of a content uri's rows, in row order. */
	protected List<String> column(Uri uri, String column) {
		List<String> values = new ArrayList<String>();
		// Ordered by _id, so rows come in the order they were inserted.
		Cursor cursor = app().getContentResolver().query(uri, new String[] { column }, null, null, "_id");
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		return values;
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void idle() {
		// Runs what is queued on the main looper, such as toasts posted by background work.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
