package com.galdarix.homecloud.photo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galdarix.homecloud.HomeActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Logged in to the router stand-in, with photos put on its disk by the tests.
 */
abstract class PhotoTestCase extends RouterTestCase {

	@Before
	public void login() throws Exception {
		// Every router call in the tests uses this token.
		app().setToken(RouterConfigHelper.newInstance(app()).login("admin", "admin"));
	}

	/** The home screen on its photo tab (the disk is ready, so the tab is enabled). */
	protected HomeActivity openPhotoTab() {
		// commit() writes synchronously, so the home screen sees the ready disk when it is built.
		app().getSharedPreferences("com.galdarix.homecloud", Context.MODE_PRIVATE).edit()
				.putInt("disk_status", 1).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.rb_photo).performClick();
		// Runs the fragment transactions started by the click before the caller looks up tabs.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/** A photo on the router's disk (its name is its content, so each has its own md5). */
	protected void photo(String path, long mtime) throws Exception {
		File file = new File(mDisk, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(path.getBytes("UTF-8"));
		out.close();
		// The mtime sets a photo's place in newest-first order and its timeline day.
		file.setLastModified(mtime);
	}
}
