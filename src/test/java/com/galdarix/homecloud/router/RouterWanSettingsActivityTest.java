package com.galdarix.homecloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.entity.PppoeInfo;
import com.galdarix.homecloud.entity.WanInfo;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.utils.Constants;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * WAN settings outside the wizard (filled from the router, saved for dhcp, pppoe and static) and
 * the WAN status screen.
 */
public class RouterWanSettingsActivityTest extends RouterTestCase {

	private RouterConfigHelper mHelper;

	@Before
	public void login() throws Exception {
		mHelper = RouterConfigHelper.newInstance(app());
		app().setToken(mHelper.login("admin", "admin"));
	}

	private RouterWanSettingsActivity open(final int checked) throws Exception {
		Intent intent = new Intent(app(), RouterWanSettingsActivity.class);
		intent.putExtra(Constants.IntentKey.IS_ROUTER_INITIAL, false);
		RouterWanSettingsActivity activity = Robolectric.buildActivity(RouterWanSettingsActivity.class, intent).setup().get();
		final RadioGroup type = (RadioGroup) activity.findViewById(R.id.router_conn_type);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return type.getCheckedRadioButtonId() == checked;
			}
		});
		return activity;
	}

	/**
	 * The activity finishes first, then the toast is drained from the main looper before it is
	 * checked.
	 */
	private void saved(final RouterWanSettingsActivity activity) throws Exception {
		activity.findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.wan_config_success), ShadowToast.getTextOfLatestToast());
	}

	private static void type(RouterWanSettingsActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void staticAddressIsCheckedAndSaved() throws Exception {
		RouterWanSettingsActivity activity = open(R.id.dhcp);
		assertEquals(activity.getString(R.string.wan_settings), activity.getTitle().toString());
		((RadioGroup) activity.findViewById(R.id.router_conn_type)).check(R.id.static_ip);
		// Switching to static with every field empty disables OK.
		assertFalse(activity.findViewById(R.id.ok).isEnabled());
		// 300 is above 255, so the first address is invalid. The other three fields are valid, so
		// the error is caused only by this one field.
		type(activity, R.id.ip_address, "300.1.1.1");
		type(activity, R.id.netmask, "255.255.255.0");
		type(activity, R.id.gateway, "10.1.1.1");
		type(activity, R.id.dns, "8.8.8.8");
		activity.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.invalid_ip_address), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		type(activity, R.id.ip_address, "10.1.1.20");
		saved(activity);
		WanInfo wan = mHelper.getConnectInfo();
		assertEquals("static", wan.protocol);
		// For static, info holds the address, netmask, gateway and DNS in that order.
		assertEquals(Arrays.asList("10.1.1.20", "255.255.255.0", "10.1.1.1", "8.8.8.8"), wan.info);
	}

	@Test
	public void currentPppoeIsShownAndDhcpSaved() throws Exception {
		// PPPoE is set on the router first, so the screen opens on the pppoe radio with the
		// account filled in.
		PppoeInfo pppoe = new PppoeInfo();
		pppoe.username = "user@isp";
		pppoe.password = "dialup";
		mHelper.setWanConnectInfo("pppoe", pppoe);
		RouterWanSettingsActivity activity = open(R.id.pppoe);
		assertEquals("user@isp", ((EditText) activity.findViewById(R.id.pppoe_account)).getText().toString());
		// With pppoe chosen, an empty password disables OK.
		type(activity, R.id.pppoe_password, "");
		assertFalse(activity.findViewById(R.id.ok).isEnabled());

		((RadioGroup) activity.findViewById(R.id.router_conn_type)).check(R.id.dhcp);
		// Switching to dhcp enables OK even though the PPPoE password is still empty, because dhcp
		// needs no fields.
		assertTrue(activity.findViewById(R.id.ok).isEnabled());
		saved(activity);
		assertEquals("dhcp", mHelper.getConnectInfo().protocol);
	}

	@Test
	public void pppoeIsSaved() throws Exception {
		RouterWanSettingsActivity activity = open(R.id.dhcp);
		((RadioGroup) activity.findViewById(R.id.router_conn_type)).check(R.id.pppoe);
		type(activity, R.id.pppoe_account, "user@isp");
		type(activity, R.id.pppoe_password, "dialup");
		saved(activity);
		WanInfo wan = mHelper.getConnectInfo();
		assertEquals("pppoe", wan.protocol);
		// For pppoe, info holds the account at index 0 and the password at index 1.
		assertEquals("user@isp", wan.info.get(0));
		assertEquals("dialup", wan.info.get(1));
	}

	@Test
	public void wanStatusIsShown() throws Exception {
		// Status is filled asynchronously, so the test waits until the receive-rate text is
		// non-empty.
		final WanInfoActivity activity = Robolectric.buildActivity(WanInfoActivity.class).setup().get();
		final TextView rx = (TextView) activity.findViewById(R.id.currxrate);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rx.getText().length() > 0;
			}
		});
		assertEquals("0kbit", rx.getText().toString());
		assertEquals(activity.getString(R.string.connected), text(activity, R.id.connected_status));
		assertEquals("dhcp", text(activity, R.id.protocol));
		assertEquals("eth0", text(activity, R.id.ifname));
		assertEquals("10.0.0.2", text(activity, R.id.ipaddr));
		assertEquals("10.0.0.1", text(activity, R.id.dns));
	}

	private static String text(WanInfoActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
