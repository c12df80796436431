/*
 * Checks the guest Wi-Fi screen, which loads the 2G guest settings from the router, refuses to
 * save until each field is valid, and writes the settings back. The first test fixes one field at
 * a time, so each save shows the next refusal message in turn: SSID, missing password, short
 * password, mismatched confirmation, then access time. It then reads the saved values back through
 * the config helper. The second test turns on guest Wi-Fi through the helper and checks that the
 * screen can turn it off.
 */
package com.galdarix.homecloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.WifiGuestInfo;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Guest Wi-Fi: read from the router, checked on save, written back.
 */
public class GuestModeActivityTest extends RouterTestCase {

	@Test
	public void guestWifiIsCheckedAndSaved() throws Exception {
		RouterConfigHelper helper = RouterConfigHelper.newInstance(app());
		app().setToken(helper.login("admin", "admin"));
		final GuestModeActivity activity = Robolectric.buildActivity(GuestModeActivity.class).setup().get();
		final EditText ssid = (EditText) activity.findViewById(R.id.ssid);
		// The settings arrive from the router after setup, so the test waits until the loaded SSID
		// is shown.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "HomeCloud_Guest".equals(ssid.getText().toString());
			}
		});
		CheckBox enabled = (CheckBox) activity.findViewById(R.id.cb_guest_switch);
		assertFalse(enabled.isChecked());
		assertEquals(activity.getString(R.string.no_limit),
				((TextView) activity.findViewById(R.id.time)).getText().toString());

		// Clicking the switch's row toggles the checkbox.
		activity.findViewById(R.id.guest_switch).performClick();
		assertTrue(enabled.isChecked());
		ssid.setText("");
		assertRefused(activity, R.string.none_ssid);
		ssid.setText("Visitors");
		activity.findViewById(R.id.encryption).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.encrypt).performClick();
		// Choosing encryption makes a password required.
		assertRefused(activity, R.string.none_pwd);
		EditText pwd = (EditText) activity.findViewById(R.id.password);
		EditText confirm = (EditText) activity.findViewById(R.id.confirm_password);
		// Seven characters are refused as too short; the eight-character "guest123" is saved
		// below.
		pwd.setText("guest12");
		confirm.setText("guest12");
		assertRefused(activity, R.string.short_pwd_length);
		pwd.setText("guest123");
		// The confirmation still holds the old seven-character value, so the two no longer match.
		assertRefused(activity, R.string.diff_pwd_confirmpwd);
		confirm.setText("guest123");
		((TextView) activity.findViewById(R.id.time)).setText("");
		assertRefused(activity, R.string.none_accesstime);
		activity.findViewById(R.id.access_time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// One hour and thirty minutes are saved as a timeout of 1 * 60 + 30 = 90.
		picker.updateTime(1, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		activity.findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals(activity.getString(R.string.router_message_save_success), ShadowToast.getTextOfLatestToast());
		WifiGuestInfo info = helper.getGuestMode("2G");
		assertTrue(info.enabled);
		assertEquals("Visitors", info.ssid);
		// Choosing encryption in the dialog is saved as "wpa2+AES".
		assertEquals("wpa2+AES", info.encryption);
		assertEquals("guest123", info.key);
		assertEquals(90, info.timeout);
	}

	@Test
	public void guestWifiIsTurnedOff() throws Exception {
		RouterConfigHelper helper = RouterConfigHelper.newInstance(app());
		app().setToken(helper.login("admin", "admin"));
		helper.setGuestMode("2G", true, "Visitors", "none", "none", 0);
		final GuestModeActivity activity = Robolectric.buildActivity(GuestModeActivity.class).setup().get();
		final CheckBox enabled = (CheckBox) activity.findViewById(R.id.cb_guest_switch);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the checkbox shows the enabled state loaded from the router.
				return enabled.isChecked();
			}
		});
		// Once guest Wi-Fi is turned off, saving needs none of the field checks.
		activity.findViewById(R.id.guest_switch).performClick();
		activity.findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertFalse(helper.getGuestMode("2G").enabled);
	}

	/**
	 * Clicks OK, drains the main looper so the refusal toast is shown, and checks that the screen
	 * stays open.
	 */
	private void assertRefused(GuestModeActivity activity, int toast) {
		activity.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
