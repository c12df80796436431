package com.galdarix.homecloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galdarix.homecloud.R;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.support.utils.Constants;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The router settings screen: its entries, restart, factory reset and the gateway address.
 */
public class RouterSettingActivityTest extends RouterTestCase {

	private RouterConfigHelper mHelper;
	private RouterSettingActivity mActivity;

	@Before
	public void open() throws Exception {
		mHelper = RouterConfigHelper.newInstance(app());
		app().setToken(mHelper.login("admin", "admin"));
		mActivity = Robolectric.buildActivity(RouterSettingActivity.class).setup().get();
	}

	/**
	 * Each call takes the next started intent out of the shadow's queue, so it returns the intent
	 * launched by this click, or null if nothing started.
	 */
	private Intent started(int id) {
		mActivity.findViewById(id).performClick();
		return shadowOf(mActivity).getNextStartedActivity();
	}

	@Test
	public void entriesOpenTheRouterScreensOutsideTheWizard() {
		// ids and screens are paired by index: entry i must open screens[i].
		int[] ids = { R.id.wifi_settings, R.id.wan_settings, R.id.wan_info, R.id.guest_mode,
				R.id.blacklist, R.id.modify_gateway_addr };
		Class<?>[] screens = { RouterWifiSettingsActivity.class, RouterWanSettingsActivity.class,
				WanInfoActivity.class, GuestModeActivity.class, RouterBlackListActivity.class,
				RouterModifyGatewayAddrActivity.class };
		for (int i = 0; i < ids.length; i++) {
			Intent intent = started(ids[i]);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Only the first two entries (Wi-Fi and WAN settings) carry IS_ROUTER_INITIAL, and it
			// is false. The others leave it out, and the default of false still passes the next
			// check.
			assertEquals(i < 2, intent.hasExtra(Constants.IntentKey.IS_ROUTER_INITIAL));
			assertFalse(intent.getBooleanExtra(Constants.IntentKey.IS_ROUTER_INITIAL, false));
		}
	}

	private void confirm(int id, int message, final int toast) throws Exception {
		mActivity.findViewById(id).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mActivity.getString(toast).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void restartEndsTheSession() throws Exception {
		// After a reboot the old session token is no longer accepted, so a helper request returns
		// null.
		confirm(R.id.restar_router, R.string.reboot_confirm, R.string.reboot_success);
		assertNull(mHelper.getWiFiInfo("2G"));
	}

	@Test
	public void factoryResetBringsBackTheDefaults() throws Exception {
		// The password and the 2G name are changed first so that the reset has something to undo.
		// Logging in again with admin/admin works only because the password was reset, and the 2G
		// name returns to the default HomeCloud_2G.
		mHelper.modifyPassword("secret", "admin");
		mHelper.setWiFiInfo("2G", true, "Mine", false, "none", "");
		confirm(R.id.recovery, R.string.factory_reset_confirm, R.string.factory_reset_success);
		app().setToken(mHelper.login("admin", "admin"));
		assertEquals("HomeCloud_2G", mHelper.getWiFiInfo("2G").ssid);
	}

	@Test
	public void gatewayAddressIsCheckedAndSet() throws Exception {
		final RouterModifyGatewayAddrActivity gateway = Robolectric.buildActivity(
				RouterModifyGatewayAddrActivity.class, started(R.id.modify_gateway_addr)).setup().get();
		((EditText) gateway.findViewById(R.id.gateway_addr)).setText("300");
		((EditText) gateway.findViewById(R.id.addr_d)).setText("1");
		// A third octet of 300 is out of range, so the screen shows invalid_ip_address and nothing
		// is sent.
		gateway.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(gateway.getString(R.string.invalid_ip_address), ShadowToast.getTextOfLatestToast());

		((EditText) gateway.findViewById(R.id.gateway_addr)).setText("2");
		gateway.findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return gateway.isFinishing();
			}
		});
		assertEquals(gateway.getString(R.string.router_modify_gateway_success), ShadowToast.getTextOfLatestToast());
		assertEquals("192.168.2.1", mRouter.getLanIp());
	}
}
