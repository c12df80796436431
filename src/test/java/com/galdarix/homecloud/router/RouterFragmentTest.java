package com.galdarix.homecloud.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galdarix.homecloud.HomeActivity;
import com.galdarix.homecloud.R;
import com.galdarix.homecloud.router.helper.RouterConfigHelper;
import com.galdarix.homecloud.test.RouterTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.Callable;

/**
 * The router tab of HomeActivity: signal, devices, Wi-Fi events and the way to the other screens.
 */
public class RouterFragmentTest extends RouterTestCase {

	@Test
	public void tabShowsSignalEventsAndDevicesGroupedAndOpensDetailAndSettings() throws Exception {
		mRouter.addStation("aa:bb:cc:00:00:01", "laptop", "192.168.1.10", "2G", 54, 27);
		mRouter.addStation("aa:bb:cc:00:00:02", "phone", "192.168.1.11", "5G", 300, 150);
		// this phone is the second station
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// Because this address matches the second station, the phone goes alone into group 0 and
		// the laptop into group 1, "Home devices (1)".
		shadowOf(wifi).setMacAddress("aa:bb:cc:00:00:02");
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		app().setToken(RouterConfigHelper.newInstance(app()).login("admin", "admin"));

		// with no disk status stored the home screen opens on the router tab
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final ExpandableListView list = (ExpandableListView) home.findViewById(R.id.conn_device_list_view);
		// The list fills from a background request, so the test polls until both groups are
		// present.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getExpandableListAdapter().getGroupCount() == 2;
			}
		});
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals("phone", name(adapter.getChildView(0, 0, false, null, list)));
		assertEquals("laptop", name(adapter.getChildView(1, 0, false, null, list)));
		assertEquals("Home devices (1)", name(adapter.getGroupView(1, true, null, list)));
		TextView events = (TextView) home.findViewById(R.id.unknown_device);
		assertEquals(View.VISIBLE, events.getVisibility());
		// One unknown_device_access line is shown for each station, in the order they were added,
		// joined by a newline.
		assertEquals(home.getString(R.string.unknown_device_access, "aa:bb:cc:00:00:01") + "\n"
				+ home.getString(R.string.unknown_device_access, "aa:bb:cc:00:00:02"), events.getText().toString());
		TextView signal = (TextView) home.findViewById(R.id.wifi_signal_2g);
		// Index 1 of getCompoundDrawables() is the top drawable; it is non-null only once a 2G
		// signal icon has been set.
		assertNotNull(signal.getCompoundDrawables()[1]);

		// flat positions: "This phone", phone, "Home devices", laptop
		list.performItemClick(null, 3, 0);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(RouterDeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("aa:bb:cc:00:00:01", detail.getStringExtra("mac"));
		assertEquals("laptop", detail.getStringExtra("host"));
		assertEquals("192.168.1.10", detail.getStringExtra("ip_addr"));
		assertEquals("2G", detail.getStringExtra("band"));
		// connected_time is sent as a String holding a number, and parseLong fails the test if it
		// is not numeric. The rates are read as long extras.
		Long.parseLong(detail.getStringExtra("connected_time"));
		assertEquals(54, detail.getLongExtra("rxrate", 0));
		assertEquals(27, detail.getLongExtra("txrate", 0));

		// clickMenuItem returns true only if the menu item was handled.
		assertTrue(shadowOf(home).clickMenuItem(R.id.action_router_setting));
		assertEquals(RouterSettingActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Both child and group rows of this adapter are plain TextViews, so the cast holds for either.
	 */
	private static String name(View row) {
		return ((TextView) row).getText().toString();
	}
}
