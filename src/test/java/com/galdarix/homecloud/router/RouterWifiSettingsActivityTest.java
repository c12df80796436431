package com.galdarix.homecloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.WifiConfigInfo;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.utils.Constants;
import com.galdarix.homecloud.test.RouterTestCase;

import stub.router.RouterStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Wi-Fi settings outside the set-up wizard, as the router settings screen starts them: one name
 * and password for both bands, or each band on its own.
 */
public class RouterWifiSettingsActivityTest extends RouterTestCase {

	private RouterConfigHelper mHelper;
	private RouterWifiSettingsActivity mActivity;

	@Before
	public void open() throws Exception {
		mHelper = RouterConfigHelper.newInstance(app());
		app().setToken(mHelper.login("admin", "admin"));
		Intent intent = new Intent(app(), RouterWifiSettingsActivity.class);
		intent.putExtra(Constants.IntentKey.IS_ROUTER_INITIAL, false);
		mActivity = Robolectric.buildActivity(RouterWifiSettingsActivity.class, intent).setup().get();
		// Band settings load in the background; once the 5G name reads HomeCloud_5G, the screen's
		// band data is ready.
		final TextView ssid5g = (TextView) mActivity.findViewById(R.id.wifi_5g_ssid);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "HomeCloud_5G".equals(ssid5g.getText().toString());
			}
		});
	}

	private void saved() throws Exception {
		mActivity.findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mActivity.isFinishing();
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mActivity.getString(R.string.wifi_config_success), ShadowToast.getTextOfLatestToast());
		// After saving, the screen starts the system Wi-Fi settings action.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());
	}

	@Test
	public void oneNameAndPasswordForBothBandsOnlyWhenFilledRight() throws Exception {
		assertEquals(mActivity.getString(R.string.wifi_settings), mActivity.getTitle().toString());
		EditText ssid = (EditText) mActivity.findViewById(R.id.ssid);
		EditText pwd = (EditText) mActivity.findViewById(R.id.password);
		EditText confirm = (EditText) mActivity.findViewById(R.id.confirm_password);
		// OK stays disabled until a shared name is typed; with no encryption chosen, the name
		// alone enables it.
		assertFalse(mActivity.findViewById(R.id.ok).isEnabled());
		ssid.setText("Home");
		assertTrue(mActivity.findViewById(R.id.ok).isEnabled());

		// Picking the encrypt option requires a password, so OK turns off again. It comes back
		// only for a password of at least eight characters that matches the confirmation:
		// "abc1234" has seven, and "abc12345" against "abc12346" do not match.
		mActivity.findViewById(R.id.encryption).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.encrypt).performClick();
		assertFalse(mActivity.findViewById(R.id.ok).isEnabled());
		pwd.setText("abc1234");
		confirm.setText("abc1234");
		assertFalse(mActivity.findViewById(R.id.ok).isEnabled());
		pwd.setText("abc12345");
		confirm.setText("abc12346");
		assertFalse(mActivity.findViewById(R.id.ok).isEnabled());
		confirm.setText("abc12345");
		assertTrue(mActivity.findViewById(R.id.ok).isEnabled());

		saved();
		// The shared name "Home" is saved with a band suffix, "Home_2G" and "Home_5G", each with
		// WPA2PSK+AES and the same key.
		for (String band : new String[] { "2G", "5G" }) {
			WifiConfigInfo info = mHelper.getWiFiInfo(band);
			assertEquals("Home_" + band, info.ssid);
			assertEquals("WPA2PSK+AES", info.encryption);
			assertEquals("abc12345", info.key);
		}
	}

	@Test
	public void oneBandIsSetOnItsOwn() throws Exception {
		// The 5G row starts the band screen for a result. The started intent carries the band's
		// current values, shown as HomeCloud_5G and 12345678.
		mActivity.findViewById(R.id.wifi_5g_setting).performClick();
		Intent advance = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		RouterWifiAdvanceSettingsActivity band = Robolectric.buildActivity(
				RouterWifiAdvanceSettingsActivity.class, advance).setup().get();
		EditText ssid = (EditText) band.findViewById(R.id.ssid);
		assertEquals("HomeCloud_5G", ssid.getText().toString());
		assertEquals("12345678", ((EditText) band.findViewById(R.id.password)).getText().toString());
		// An empty name disables OK on the band screen.
		ssid.setText("");
		assertFalse(band.findViewById(R.id.ok).isEnabled());
		ssid.setText("Media");
		((EditText) band.findViewById(R.id.confirm_password)).setText("87654321");
		// The confirmation alone now differs from the password, so OK stays off until the password
		// is changed to match.
		assertFalse(band.findViewById(R.id.ok).isEnabled());
		((EditText) band.findViewById(R.id.password)).setText("87654321");
		// Tapping the row toggles its checkbox.
		band.findViewById(R.id.hidden_ssid).performClick();
		assertTrue(((CheckBox) band.findViewById(R.id.cb_hidden_ssid)).isChecked());
		band.findViewById(R.id.ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(band).getResultCode());
		// Only the 5G band is changed by this result, so the later save leaves 2G at HomeCloud_2G.
		shadowOf(mActivity).receiveResult(advance, Activity.RESULT_OK, shadowOf(band).getResultIntent());

		saved();
		WifiConfigInfo info = mHelper.getWiFiInfo("5G");
		assertEquals("Media", info.ssid);
		assertTrue(info.hidden);
		assertEquals("87654321", info.key);
		assertEquals("HomeCloud_2G", mHelper.getWiFiInfo("2G").ssid);
	}

	@Test
	public void aBandSetOpenOpensAgainOpen() throws Exception {
		// Choosing no encryption and returning must carry that choice back. When the 5G band
		// screen is opened again, it shows no_encrypt and hides the password section.
		mActivity.findViewById(R.id.wifi_5g_setting).performClick();
		Intent advance = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		RouterWifiAdvanceSettingsActivity band = Robolectric.buildActivity(
				RouterWifiAdvanceSettingsActivity.class, advance).setup().get();
		band.findViewById(R.id.encryption).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.no_encrypt).performClick();
		band.findViewById(R.id.ok).performClick();
		shadowOf(mActivity).receiveResult(advance, Activity.RESULT_OK, shadowOf(band).getResultIntent());

		mActivity.findViewById(R.id.wifi_5g_setting).performClick();
		band = Robolectric.buildActivity(RouterWifiAdvanceSettingsActivity.class,
				shadowOf(mActivity).getNextStartedActivityForResult().intent).setup().get();
		assertEquals(band.getString(R.string.no_encrypt),
				((TextView) band.findViewById(R.id.encryption_text)).getText().toString());
		assertEquals(View.GONE, band.findViewById(R.id.pwd_content).getVisibility());
	}

	@Test
	public void aBandTheRouterDoesNotAnswerIsReported() throws Exception {
		// a router without a 5G radio answers that band with an error
		Field wifi = RouterStandIn.class.getDeclaredField("mWifi");
		// mWifi is a private map keyed by band name, so reflection is needed to drop the "5G"
		// entry before the screen loads.
		wifi.setAccessible(true);
		((Map<?, ?>) wifi.get(mRouter)).remove("5G");
		Intent intent = new Intent(app(), RouterWifiSettingsActivity.class);
		intent.putExtra(Constants.IntentKey.IS_ROUTER_INITIAL, false);
		final RouterWifiSettingsActivity activity = Robolectric.buildActivity(
				RouterWifiSettingsActivity.class, intent).setup().get();
		final String fail = activity.getString(R.string.request_fail);
		// The failed 5G request is reported with the request_fail toast.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return fail.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// With no 5G data, the 5G row shows wifi_5g_config_null instead of starting the band
		// screen.
		activity.findViewById(R.id.wifi_5g_setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.wifi_5g_config_null), ShadowToast.getTextOfLatestToast());

		// The 2G band can still be edited and returned. Saving is still refused with the same
		// wifi_5g_config_null toast while 5G data is missing.
		activity.findViewById(R.id.wifi_2g_setting).performClick();
		Intent advance = shadowOf(activity).getNextStartedActivityForResult().intent;
		RouterWifiAdvanceSettingsActivity band = Robolectric.buildActivity(
				RouterWifiAdvanceSettingsActivity.class, advance).setup().get();
		band.findViewById(R.id.ok).performClick();
		shadowOf(activity).receiveResult(advance, Activity.RESULT_OK, shadowOf(band).getResultIntent());
		activity.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.wifi_5g_config_null), ShadowToast.getTextOfLatestToast());
	}
}
