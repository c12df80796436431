/*
 * Drives the format-disk dialog activity after logging in to the router, with one file placed in
 * the disk folder so that formatting has a visible effect. Cancel must finish the dialog and leave
 * the file in place. OK must finish it, show the success toast and remove the file. With the disk
 * folder gone, OK shows the no-disk toast instead.
 */
package com.galdarix.homecloud.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The format-disk dialog, started by intent.
 */
public class FormatDiskDialogActivityTest extends RouterTestCase {

	private File mFile;

	@Before
	public void login() throws Exception {
		// Logs in through the router helper and stores the returned token on the application
		// before any dialog is built.
		app().setToken(RouterConfigHelper.newInstance(app()).login("admin", "admin"));
		mFile = new File(mDisk, "My Documents/a.txt");
		// createNewFile returns false if the file already exists, so this also checks that each
		// test starts without it.
		assertTrue(mFile.createNewFile());
	}

	private FormatDiskDialogActivity open() {
		return Robolectric.buildActivity(FormatDiskDialogActivity.class,
				new Intent(app(), FormatDiskDialogActivity.class)).setup().get();
	}

	@Test
	public void okFormatsAndCancelDoesNot() throws Exception {
		FormatDiskDialogActivity dialog = open();
		dialog.findViewById(R.id.cancel).performClick();
		assertTrue(dialog.isFinishing());
		assertTrue(mFile.exists());

		final FormatDiskDialogActivity again = open();
		again.findViewById(R.id.ok).performClick();
		// OK finishes the dialog in the background, so the toast and the file are checked only
		// once the dialog is finishing.
		waitFor(() -> again.isFinishing());
		assertEquals(again.getString(R.string.format_success), ShadowToast.getTextOfLatestToast());
		assertFalse(mFile.exists());
	}

	@Test
	public void noDiskIsSaid() throws Exception {
		mFile.delete();
		// The file goes first and then each entry of the disk folder, because delete on a folder
		// succeeds only when it is empty. The assert then makes sure the disk folder itself is
		// gone.
		for (File folder : mDisk.listFiles()) {
			folder.delete();
		}
		assertTrue(mDisk.delete());
		final FormatDiskDialogActivity dialog = open();
		dialog.findViewById(R.id.ok).performClick();
		waitFor(() -> dialog.isFinishing());
		assertEquals(dialog.getString(R.string.no_disk), ShadowToast.getTextOfLatestToast());
	}
}
