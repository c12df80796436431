/*
 * Tests the more tab that a logged-in user reaches and the firmware update screen it leads to,
 * against the router that RouterTestCase serves on 127.0.0.1. openMoreTab fills in and submits
 * LoginActivity's form and waits for login to finish. It then starts HomeActivity from the intent
 * login started and taps the more tab, and the first two tests start from that screen. click taps
 * a view and hands back whatever activity intent the tap started. The failure test stops the
 * router before anything is built, so the update request has nothing to reach.
 */
package com.galdarix.homecloud.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.homecloud.HomeActivity;
import com.galdarix.homecloud.LoginActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The more tab as a logged-in user reaches it, and the firmware update it leads to.
 */
public class MoreFragmentTest extends RouterTestCase {

	/** Logs in through LoginActivity (which stores the firmware state) and opens the more tab. */
	private HomeActivity openMoreTab() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText("admin");
		((EditText) login.findViewById(R.id.password)).setText("admin");
		login.findViewById(R.id.login).performClick();
		// waitFor idles the main looper between checks, so the login result computed off the main
		// thread gets delivered; finishing is the sign that login is done.
		waitFor(() -> login.isFinishing());
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// HomeActivity is built from the very intent login started, so it receives whatever extras
		// login put there.
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		activity.findViewById(R.id.rb_more).performClick();
		// The tab click commits a fragment change through the main looper; without idling, the
		// more tab's views would not exist yet for findViewById.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Returns null when the tap started no activity, and every caller dereferences the result, so
	 * a row that opens nothing fails the test with an exception.
	 */
	private Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void rowsOpenTheirScreens() throws Exception {
		HomeActivity home = openMoreTab();
		// 1.0.0 is the installed version the router reported at login.
		assertEquals("1.0.0", ((TextView) home.findViewById(R.id.current_rom_ver)).getText().toString());
		assertEquals(GeneralSettingsActivity.class.getName(), click(home, R.id.general_settings).getComponent().getClassName());
		assertEquals(FeedbackActivity.class.getName(), click(home, R.id.encryption).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), click(home, R.id.about).getComponent().getClassName());
		Intent update = click(home, R.id.rom_update);
		assertEquals(FrimwareUpdateActivity.class.getName(), update.getComponent().getClassName());
		// the stand-in offers 1.1.0 over 1.0.0
		assertFalse(update.getBooleanExtra("isLatestVersion", true));
	}

	@Test
	public void updateInstallsTheOfferedFirmwareThenHidesTheButton() throws Exception {
		Intent intent = click(openMoreTab(), R.id.rom_update);
		// The activity is built from the more tab's own intent, so it sees the same
		// isLatestVersion extra that the previous assertion checked.
		final FrimwareUpdateActivity update = Robolectric.buildActivity(FrimwareUpdateActivity.class, intent).setup().get();
		assertEquals("1.1.0", ((TextView) update.findViewById(R.id.version)).getText().toString());
		assertEquals("Faster transfers", ((TextView) update.findViewById(R.id.version_description)).getText().toString());
		update.findViewById(R.id.update).performClick();
		// The update request finishes off the main thread; the toast only shows once waitFor has
		// run the looper after the reply.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(update.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
		// On success the screen closes itself.
		assertTrue(update.isFinishing());

		// the next login finds 1.1.0 installed and nothing newer
		intent = click(openMoreTab(), R.id.rom_update);
		// Because the second login read 1.1.0 as installed, the more tab now marks the intent as
		// already latest.
		assertTrue(intent.getBooleanExtra("isLatestVersion", false));
		FrimwareUpdateActivity latest = Robolectric.buildActivity(FrimwareUpdateActivity.class, intent).setup().get();
		// With nothing newer on offer, the update button is hidden instead of only disabled.
		assertEquals(View.GONE, latest.findViewById(R.id.update).getVisibility());
	}

	@Test
	public void updateFailureIsSaidAndTheButtonComesBack() throws Exception {
		mRouter.stop();
		// The intent carries no isLatestVersion extra, so the screen runs on whatever default it
		// applies for that extra.
		final FrimwareUpdateActivity update = Robolectric.buildActivity(FrimwareUpdateActivity.class,
				new Intent(app(), FrimwareUpdateActivity.class)).setup().get();
		final TextView button = (TextView) update.findViewById(R.id.update);
		button.performClick();
		// no second tap can start a second update while this one runs
		assertFalse(button.isEnabled());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(update.getString(R.string.update_fail), ShadowToast.getTextOfLatestToast());
		// The button text goes back to the plain update label only after the failure is handled,
		// and that may come after the toast, so the test waits for it separately.
		waitFor(() -> update.getString(R.string.update).equals(button.getText().toString()));
		assertTrue(button.isEnabled());
		// A failed update keeps the screen open so the user can retry.
		assertFalse(update.isFinishing());
	}
}
