/*
 * Checks changing the admin password from the general settings. Next stays disabled until all
 * three fields are filled. A mismatched confirmation is refused with a message, and a wrong old
 * password gets a failure message from the router with Next enabled again. The right old password
 * closes the screen and stores the new password in the app's preferences.
 */
package com.galdarix.homecloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.settings.GeneralSettingsActivity;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Changing the admin password outside the wizard, as the general settings start it.
 */
public class RouterAdminPwdModifyActivityTest extends RouterTestCase {

	@Test
	public void passwordIsChangedOnlyWithTheRightOldOne() throws Exception {
		RouterConfigHelper helper = RouterConfigHelper.newInstance(app());
		app().setToken(helper.login("admin", "admin"));
		GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
		// Starts the change screen the way the settings button does, and the test opens that
		// screen with the started intent.
		settings.onClickModifyPwd(null);
		final RouterAdminPwdModifyActivity activity = Robolectric.buildActivity(RouterAdminPwdModifyActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();

		EditText old = (EditText) activity.findViewById(R.id.old_admin_password);
		EditText pwd = (EditText) activity.findViewById(R.id.new_admin_password);
		EditText confirm = (EditText) activity.findViewById(R.id.confirm_admin_password);
		pwd.setText("secret");
		// The confirmation differs from the new password only in the case of its last letter.
		confirm.setText("secreT");
		assertFalse(activity.findViewById(R.id.next).isEnabled());
		old.setText("wrong");
		// Next becomes enabled once all three fields have text.
		assertTrue(activity.findViewById(R.id.next).isEnabled());
		activity.findViewById(R.id.next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Refused on the mismatch, and the screen stays open.
		assertEquals(activity.getString(R.string.pwd_unmatch), ShadowToast.getTextOfLatestToast());

		confirm.setText("secret");
		activity.findViewById(R.id.next).performClick();
		// Waits both for the failure message and for Next to be enabled again, after the router
		// rejects the wrong old password.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getString(R.string.modify_pwd_fail).equals(ShadowToast.getTextOfLatestToast())
						&& activity.findViewById(R.id.next).isEnabled();
			}
		});
		assertFalse(activity.isFinishing());

		old.setText("admin");
		activity.findViewById(R.id.next).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		// The new password is also kept in the app's preferences.
		assertEquals("secret", app().getSharedPreferences("com.galdarix.homecloud", Context.MODE_PRIVATE)
				.getString("password", null));
		// Logs in to the router again using the new password.
		helper.login("admin", "secret");
	}
}
