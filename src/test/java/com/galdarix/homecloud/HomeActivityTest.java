/*
 * Drives HomeActivity under Robolectric after logging in as admin. Each test writes disk_status
 * before building the activity, so that value decides which tab opens first and whether the file
 * and photo tabs are enabled. An idle of the main looper after each build or tap lets posted
 * fragment transactions and toasts run before titles and fragments are checked.
 */
package com.galdarix.homecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galdarix.homecloud.file.CloudFragment;
import com.galdarix.homecloud.photo.PhotoFragment;
import com.galdarix.homecloud.router.RouterFragment;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.settings.MoreFragment;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen after a login: the first tab by the disk state, the five tabs and the exit on
 * back.
 */
public class HomeActivityTest extends RouterTestCase {

	/**
	 * Package of the other app that the smart home entry looks for. Installing it partway through
	 * the test switches that entry from showing a dialog to launching the app.
	 */
	private static final String UPLUS = "com.galdarix.uhome.uplus";

	@Before
	public void logIn() throws Exception {
		// Runs before each test, so HomeActivity starts with a token already set on the app
		// object.
		app().setToken(RouterConfigHelper.newInstance(app()).login("admin", "admin"));
	}

	/**
	 * The preference is committed before the activity is built because the activity reads it
	 * during setup(), which takes it through create, start and resume.
	 */
	private HomeActivity open(int diskStatus) {
		app().getSharedPreferences("com.galdarix.homecloud", Context.MODE_PRIVATE).edit()
				.putInt("disk_status", diskStatus).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
		idle();
		return home;
	}

	private void idle() {
		// Runs the work queued on the main looper, such as fragment commits and toasts posted by a
		// tap, so the checks that follow see its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks a tab in three ways: the activity title matches the tab's string, the fragment under
	 * the tag is of the expected class, and that fragment is visible. A missing fragment fails the
	 * isInstance check before its visibility is read.
	 */
	private void assertTab(HomeActivity home, int titleId, String tag, Class<?> fragmentClass) {
		assertEquals(app().getString(titleId), home.getTitle().toString());
		Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(tag);
		assertTrue(fragmentClass.isInstance(fragment));
		assertTrue(fragment.isVisible());
	}

	@Test
	public void readyDiskOpensFilesTab() {
		HomeActivity home = open(1);
		assertEquals(R.id.rb_filelist, ((RadioGroup) home.findViewById(R.id.homecloud_main_tab))
				.getCheckedRadioButtonId());
		assertTab(home, R.string.title_homecloud, "file", CloudFragment.class);
	}

	@Test
	public void diskNotReadyDisablesFileTabsAndOpensRouter() {
		// States are paired by index with their expected toasts: -1 expects storage_type_a, 0
		// expects storage_type_c and 3 expects storage_type_b.
		int[] states = { -1, 0, 3 };
		int[] toasts = { R.string.storage_type_a, R.string.storage_type_c, R.string.storage_type_b };
		for (int i = 0; i < states.length; i++) {
			HomeActivity home = open(states[i]);
			assertFalse(home.findViewById(R.id.rb_filelist).isEnabled());
			assertFalse(home.findViewById(R.id.rb_photo).isEnabled());
			assertTab(home, R.string.title_router, "router", RouterFragment.class);
			assertEquals(app().getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void eachTabShowsItsFragmentAndTitle() {
		HomeActivity home = open(1);
		home.findViewById(R.id.rb_photo).performClick();
		idle();
		assertTab(home, R.string.title_photo, "photo", PhotoFragment.class);
		// The file fragment can still be found under its tag but is no longer visible once another
		// tab is chosen.
		assertFalse(home.getSupportFragmentManager().findFragmentByTag("file").isVisible());
		home.findViewById(R.id.rb_router).performClick();
		idle();
		assertTab(home, R.string.title_router, "router", RouterFragment.class);
		home.findViewById(R.id.rb_more).performClick();
		idle();
		assertTab(home, R.string.title_settings, "more", MoreFragment.class);
		home.findViewById(R.id.rb_filelist).performClick();
		idle();
		assertTab(home, R.string.title_homecloud, "file", CloudFragment.class);
	}

	@Test
	public void smartHomeOffersDownloadOrOpensTheOtherAppAndKeepsTheTab() {
		HomeActivity home = open(1);
		home.findViewById(R.id.rb_more).performClick();
		// The other app is not installed yet, so this tap raises the not-installed dialog, and the
		// more tab stays checked and shown.
		home.findViewById(R.id.rb_smart_home).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app().getString(R.string.no_uplus_dialog_title),
				shadowOf(dialog).getTitle().toString());
		assertTrue(((RadioButton) home.findViewById(R.id.rb_more)).isChecked());
		assertTab(home, R.string.title_settings, "more", MoreFragment.class);

		PackageInfo info = new PackageInfo();
		info.packageName = UPLUS;
		shadowOf(app().getPackageManager()).installPackage(info);
		ComponentName welcome = new ComponentName(UPLUS, UPLUS + ".ui.activity.WelcomeActivity");
		// Both the package and the activity component are registered, so the launch intent for
		// that activity can resolve.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(welcome);
		home.findViewById(R.id.rb_smart_home).performClick();
		// No idle is needed here, because the launch is already recorded when the click returns.
		assertEquals(welcome, shadowOf(home).getNextStartedActivity().getComponent());
		assertTrue(((RadioButton) home.findViewById(R.id.rb_more)).isChecked());
	}

	@Test
	public void backTwiceClosesEveryScreen() {
		// A second screen is opened first, to show that the second back press also finishes
		// activities other than HomeActivity.
		LoginActivity other = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		HomeActivity home = open(1);
		// The first press only shows the exit_confirm_info toast, and the activity keeps running
		// until the second press.
		home.onBackPressed();
		idle();
		assertEquals(app().getString(R.string.exit_confirm_info), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		idle();
		assertTrue(home.isFinishing());
		assertTrue(other.isFinishing());
	}
}
